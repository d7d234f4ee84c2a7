package com.torrotro.deployit.jcr;

import com.torrotro.deployit.exception.RuntimeIOException;

import javax.jcr.Credentials;
import javax.jcr.Repository;
import javax.jcr.RepositoryException;
import javax.jcr.Session;

/**
 * Runs callbacks in a session logged in with the template's credentials and logs it out after.
 * A RepositoryException reaches the caller as {@link RuntimeIOException}.
 */
public class JcrTemplate {
    private final Repository repository;
    private final Credentials credentials;
    private Session session;

    public JcrTemplate(Repository repository, Credentials credentials) {
        this.repository = repository;
        this.credentials = credentials;
    }

    /**
     * Opens the session at once, so bad credentials fail here; the next execute() runs in it.
     */
    public void login() {
        session = openSession();
    }

    public <T> T execute(JcrCallback<T> callback) {
        Session current = session != null ? session : openSession();
        session = null;
        try {
            return callback.doInJcr(current);
        } catch (RepositoryException e) {
            throw new RuntimeIOException("Repository operation failed: " + e.getMessage(), e);
        } finally {
            current.logout();
        }
    }

    private Session openSession() {
        try {
            return repository.login(credentials);
        } catch (RepositoryException e) {
            throw new RuntimeIOException("Unable to log into the repository: " + e.getMessage(), e);
        }
    }

    public interface JcrCallback<T> {
        T doInJcr(Session session) throws RepositoryException;
    }
}
