/*
 * Runs the server's startup and shutdown sequence. main reads the command-line options and
 * conf/server.conf, registers the configured types, and then either runs a recovery and returns or
 * builds a Server. The constructor boots the repository, passes it to a garbage collection service
 * that it subscribes to the event bus, and schedules that service's collector. A JVM shutdown hook
 * later calls stop(), which ends these in turn: the event first, then the scheduler, then the
 * repository.
 */
package com.torrotro.deployit;

import com.torrotro.deployit.event.ShutdownEvent;
import com.torrotro.deployit.jcr.JackrabbitRepositoryFactoryBean;
import com.torrotro.deployit.jcr.jackrabbit.JackrabbitRepositoryConfigurationFactoryBean;
import com.torrotro.deployit.jcr.jackrabbit.JackrabbitRepositoryInitializer;
import com.torrotro.deployit.plugin.api.reflect.Descriptor;
import com.torrotro.deployit.plugin.api.reflect.DescriptorRegistry;
import com.torrotro.deployit.plugin.api.reflect.Type;
import com.torrotro.deployit.service.gc.JackrabbitGarbageCollectionService;
import com.torrotro.xlplatform.repository.XlRepositoryConfig;

import java.io.File;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import nl.javadude.t2bus.EventBus;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts the server from conf/server.conf: boots the repository, creating it on a first start, and
 * runs the data store garbage collector on a schedule until it is stopped. With -recovery it runs
 * {@link JackrabbitRecovery} instead and exits.
 */
public class Server {
    private final EventBus eventBus = new EventBus();
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
    final JackrabbitRepositoryFactoryBean factory;
    final JackrabbitGarbageCollectionService garbageCollectionService;

    /**
     * The first collection runs one interval after construction; with 3600, that is an hour later.
     */
    Server(XlRepositoryConfig repositoryConfig, long gcIntervalSeconds) throws Exception {
        factory = bootRepository(repositoryConfig);
        garbageCollectionService = new JackrabbitGarbageCollectionService(factory.getObject());
        // Registered before any run is scheduled, so stop()'s ShutdownEvent can reach a collection
        // in progress.
        eventBus.register(garbageCollectionService);
        scheduler.scheduleWithFixedDelay(garbageCollectionService::runGarbageCollector, gcIntervalSeconds, gcIntervalSeconds, TimeUnit.SECONDS);
    }

    /**
     * Registers a Descriptor for each name in repository.types and gives the repository settings.
     */
    static XlpJcrRepositoryConfig configure(ServerConfigFile configFile) {
        // Names are split on commas and trimmed, so "test.Repaired, test.Other" gives two
        // descriptors; an empty or missing property yields one blank name, which is skipped.
        for (String name : configFile.getProperty("repository.types", "").split(",")) {
            if (!name.isBlank()) {
                DescriptorRegistry.register(new Descriptor(new Type(name.trim())));
            }
        }
        return new XlpJcrRepositoryConfig(configFile);
    }

    /**
     * Returns an already initialized factory; the caller ends it with destroy(), as stop() and the
     * tests do.
     */
    static JackrabbitRepositoryFactoryBean bootRepository(XlRepositoryConfig repositoryConfig) throws Exception {
        JackrabbitRepositoryFactoryBean factory = new JackrabbitRepositoryFactoryBean(
                new JackrabbitRepositoryConfigurationFactoryBean(repositoryConfig, true).getObject(),
                new JackrabbitRepositoryInitializer(repositoryConfig));
        factory.initialize();
        return factory;
    }

    /**
     * Posts a ShutdownEvent, so a running collection skips its next phase, waits for that
     * collection to end and shuts the repository down.
     */
    void stop() throws InterruptedException {
        // The event goes out first so a running collection sees it; shutdown() blocks new runs,
        // awaitTermination waits for the running one, and only then is the repository destroyed.
        eventBus.post(new ShutdownEvent());
        scheduler.shutdown();
        scheduler.awaitTermination(1, TimeUnit.HOURS);
        factory.destroy();
    }

    public static void main(String[] args) throws Exception {
        ServerLaunchOptions options;
        try {
            options = ServerLaunchOptions.parse(args);
        } catch (IllegalArgumentException e) {
            // The return after exit lets the compiler treat options as assigned below.
            System.err.println(e.getMessage() + "\nUsage: Server [-recovery]");
            System.exit(1);
            return;
        }
        ServerConfigFile configFile = new ServerConfigFile(new File("conf/server.conf"));
        XlpJcrRepositoryConfig repositoryConfig = configure(configFile);
        if (options.isRecovery()) {
            new JackrabbitRecovery(options, configFile, repositoryConfig).recover();
            return;
        }
        // A missing gc.interval.seconds makes Long.parseLong throw NumberFormatException before
        // the repository boots.
        Server server = new Server(repositoryConfig, Long.parseLong(configFile.getProperty("gc.interval.seconds")));
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                server.stop();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }));
        // main returns here, but the scheduler's non-daemon thread keeps the JVM running until the
        // shutdown hook stops it.
        logger.info("Server is up, repository at {}", repositoryConfig.repositoryConfig().getProperty("rep.home"));
    }

    private static final Logger logger = LoggerFactory.getLogger(Server.class);
}
