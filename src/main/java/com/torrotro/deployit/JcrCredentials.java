/*
 * Wraps a javax.jcr Credentials as RepoCredentials; JCR code casts back and reads it with creds().
 */
package com.torrotro.deployit;

import javax.jcr.Credentials;

/**
 * {@link RepoCredentials} that hold JCR credentials.
 */
public class JcrCredentials implements RepoCredentials {
    private final Credentials creds;

    public JcrCredentials(Credentials creds) {
        this.creds = creds;
    }

    public Credentials creds() {
        return creds;
    }
}
