package org.apache.jackrabbit.core;

import javax.jcr.RepositoryException;

import org.apache.jackrabbit.core.config.RepositoryConfig;

/**
 * The project's own {@link RepositoryImpl}: the configuration is parsed without init(), so
 * create() runs it, making the home's folders, before the repository starts.
 */
public class ExtendedRepositoryImpl extends RepositoryImpl {

    protected ExtendedRepositoryImpl(RepositoryConfig repositoryConfig) throws RepositoryException {
        super(repositoryConfig);
    }

    public static ExtendedRepositoryImpl create(RepositoryConfig repositoryConfig) throws RepositoryException {
        repositoryConfig.init();
        return new ExtendedRepositoryImpl(repositoryConfig);
    }
}
