/*
 * Starts a Jackrabbit repository as soon as it is constructed and exposes it through the
 * XlRepositoryFactory methods. Callers construct it, call initialize to run the supplied
 * initializer on the already running repository, use getObject, and finally call destroy to shut
 * it down. getObject returns the same instance every time, matching isSingleton. A startup failure
 * surfaces as RepositoryException from the constructor, leaving no instance to destroy.
 */
package com.torrotro.deployit.jcr;

import com.torrotro.deployit.jcr.jackrabbit.JackrabbitRepositoryInitializer;
import com.torrotro.xlplatform.XlRepositoryFactory;
import com.torrotro.xlplatform.repository.XlJcrRepositoryInitializer;

import javax.annotation.PostConstruct;
import javax.jcr.Repository;
import javax.jcr.RepositoryException;

import org.apache.jackrabbit.api.JackrabbitRepository;
import org.apache.jackrabbit.core.ExtendedRepositoryImpl;
import org.apache.jackrabbit.core.config.RepositoryConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link XlRepositoryFactory} that starts a Jackrabbit repository and runs the given {@link XlJcrRepositoryInitializer} on it.
 *
 */
public class JackrabbitRepositoryFactoryBean implements XlRepositoryFactory {

    private final XlJcrRepositoryInitializer xlJcrRepositoryInitializer;
    private final JackrabbitRepository repository;


    public JackrabbitRepositoryFactoryBean(RepositoryConfig repositoryConfig, JackrabbitRepositoryInitializer xlJcrRepositoryInitializer) throws RepositoryException {
        this.xlJcrRepositoryInitializer = xlJcrRepositoryInitializer;
        logger.info("Starting JCR repository");
        repository = ExtendedRepositoryImpl.create(repositoryConfig);
        logger.debug("Started JCR repository");
    }

    @PostConstruct
    public void initialize() {
        xlJcrRepositoryInitializer.init(repository);
    }

    public @Override Repository getObject() {
        return repository;
    }

    /**
     * Stops the repository started in the constructor, which is the same instance getObject hands
     * out.
     */
    public void destroy() {
        repository.shutdown();
    }

    public Class<Repository> getObjectType() {
        return Repository.class;
    }

    public boolean isSingleton() {
        return true;
    }

    private static final Logger logger = LoggerFactory.getLogger(JackrabbitRepositoryFactoryBean.class);
}
