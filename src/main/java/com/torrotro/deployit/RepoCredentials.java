package com.torrotro.deployit;

/**
 * Credentials of a repository, whatever kind of repository it is.
 */
public interface RepoCredentials {
}
