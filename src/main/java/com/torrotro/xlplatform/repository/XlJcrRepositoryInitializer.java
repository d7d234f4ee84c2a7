package com.torrotro.xlplatform.repository;

import com.torrotro.deployit.JcrCredentials;
import com.torrotro.deployit.jcr.JcrTemplate;

import javax.jcr.Repository;

/**
 * Base initialization of a started repository: logs in once with the configured credentials and
 * out again, so a repository that refuses them fails here.
 */
public class XlJcrRepositoryInitializer {
    protected final XlRepositoryConfig xlRepositoryConfig;

    public XlJcrRepositoryInitializer(XlRepositoryConfig xlRepositoryConfig) {
        this.xlRepositoryConfig = xlRepositoryConfig;
    }

    public void init(Repository repository) {
        new JcrTemplate(repository, ((JcrCredentials) xlRepositoryConfig.credentials()).creds()).execute(session -> null);
    }
}
