package com.torrotro.xlplatform.repository;

import com.torrotro.deployit.RepoCredentials;

import java.util.Properties;

/**
 * The configured repository: the credentials to log in with, and the variables (such as the
 * repository home) that its configuration is parsed with.
 */
public interface XlRepositoryConfig {
    RepoCredentials credentials();

    Properties repositoryConfig();
}
