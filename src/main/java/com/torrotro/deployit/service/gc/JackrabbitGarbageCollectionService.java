/*
 * Reclaims unreferenced binary data from a Jackrabbit repository's data store by running the
 * collector's mark and sweep phases under a logged-in session. Each step sits in its own
 * try/finally, so the collector is closed and the session logged out even when a phase fails.
 * runGarbageCollector and onShutdown share two static flags. One keeps runs from overlapping. The
 * other is set when a ShutdownEvent arrives through the bus subscription and makes a run skip any
 * phase not yet started.
 */
package com.torrotro.deployit.service.gc;

import com.torrotro.deployit.event.ShutdownEvent;

import java.util.concurrent.atomic.AtomicBoolean;

import javax.jcr.Repository;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.SimpleCredentials;

import nl.javadude.t2bus.Subscribe;

import org.apache.jackrabbit.api.management.DataStoreGarbageCollector;
import org.apache.jackrabbit.core.RepositoryImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JackrabbitGarbageCollectionService implements GarbageCollectionService {

	private static final Logger logger = LoggerFactory.getLogger(JackrabbitGarbageCollectionService.class);
	/**
	 * Static, so only one run proceeds at a time across all instances; runGarbageCollector clears
	 * it in its outer finally.
	 */
	private static final AtomicBoolean isInProgress = new AtomicBoolean(false);
	/**
	 * Static and never cleared here: once a shutdown event has arrived, every later run skips both
	 * phases.
	 */
	private static final AtomicBoolean isShutdownRequested = new AtomicBoolean(false);
	private Repository repository;

    public JackrabbitGarbageCollectionService(Repository jcrRepository) {
        this.repository = jcrRepository;
    }

    public void runGarbageCollector() {
		// compareAndSet lets exactly one caller move the flag from false to true; any concurrent
		// caller logs and returns at once.
		if (!isInProgress.compareAndSet(false, true)) {
			logger.info("Garbage collector is already running");
			return;
		}
		logger.info("Garbage collector starting");
		Session garbageCollectionSession;
		try {
			garbageCollectionSession = repository.login(new SimpleCredentials("anonymous", "".toCharArray()));
            try {
                // The repository must be a Jackrabbit RepositoryImpl, or the cast throws
                // ClassCastException, which the RepositoryException handler does not catch.
                DataStoreGarbageCollector gc = ((RepositoryImpl) repository).createDataStoreGarbageCollector();
                try {
                    if (!isShutdownRequested.get()) {
                        logger.info("Garbage collector mark phase starting");
                        gc.mark();
                        logger.info("Garbage collector mark phase ended");
                    }
                    // Checked again so that a shutdown arriving during marking still skips the
                    // sweep.
                    if (!isShutdownRequested.get()) {
                        logger.info("Garbage collector sweep phase starting");
                        gc.sweep();
                        logger.info("Garbage collector sweep phase ended");
                    }
                } finally {
                    gc.close();
                }
            } finally {
                garbageCollectionSession.logout();
            }
			logger.info("Garbage collector completed");
		} catch (RepositoryException exc) {
			logger.error("Cannot run the garbage collector", exc);
		} finally {
			// Runs on success, on RepositoryException or on any other throw, so a failed run does
			// not block later ones.
			isInProgress.set(false);
		}		
	}	

	@Subscribe
	public void onShutdown(ShutdownEvent sde) {
		isShutdownRequested.set(true);
	}	


}
