/*
 * Runs the base platform initializer, then logs in with the JCR admin credentials to reset the
 * Everyone principal's access on the root node to a single read grant, and saves.
 * getSimpleCredentials narrows the platform credentials to SimpleCredentials. It throws
 * IllegalArgumentException for null credentials, for a type other than JcrCredentials, or when the
 * wrapped creds are not SimpleCredentials. setAccessControlOnRootNode changes only applicable root
 * policies that are JackrabbitAccessControlList and skips all others.
 */
package com.torrotro.deployit.jcr.jackrabbit;

import com.torrotro.deployit.JcrCredentials;
import com.torrotro.deployit.RepoCredentials;
import com.torrotro.deployit.XlpJcrRepositoryConfig;
import com.torrotro.deployit.jcr.JcrTemplate;
import com.torrotro.xlplatform.repository.XlJcrRepositoryInitializer;
import com.torrotro.xlplatform.repository.XlRepositoryConfig;

import javax.jcr.Credentials;
import javax.jcr.Repository;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.SimpleCredentials;
import javax.jcr.security.AccessControlEntry;
import javax.jcr.security.AccessControlManager;
import javax.jcr.security.AccessControlPolicy;
import javax.jcr.security.AccessControlPolicyIterator;
import javax.jcr.security.Privilege;

import org.apache.jackrabbit.api.security.JackrabbitAccessControlList;
import org.apache.jackrabbit.core.security.principal.EveryonePrincipal;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extends {@link XlJcrRepositoryInitializer} with setting rights for everyone on the root node.
 *
 */
public class JackrabbitRepositoryInitializer extends XlJcrRepositoryInitializer {

    public JackrabbitRepositoryInitializer(XlRepositoryConfig xlRepositoryConfig) {
        super(xlRepositoryConfig);
    }

    @Override
    public void init(Repository repository) {
        // The base initializer runs first, so whatever it sets up is in place before the admin
        // session opens.
        super.init(repository);

        // Uses the fixed admin credentials from XlpJcrRepositoryConfig, not the credentials held
        // in the repository config passed to the constructor.
        SimpleCredentials creds = getSimpleCredentials(XlpJcrRepositoryConfig.jcrAdminCredentials());

        new JcrTemplate(repository, creds).execute(session -> {
            setAccessControlOnRootNode(session);
            // Policies bound with setPolicy stay transient until this save.
            session.save();

            logger.debug("Initialized JCR repository");
            return null;
        });
    }

    private SimpleCredentials getSimpleCredentials(RepoCredentials credentials) {
        if (null == credentials) {
            throw new IllegalArgumentException("Credentials must be provided");
        }
        // The checks run in order: null, then the outer type, then the inner creds type. Each
        // failure gets its own message.
        if (!(credentials instanceof JcrCredentials)) {
            throw new IllegalArgumentException("Credentials must be of type JcrCredentials");
        }
        final Credentials jcrCreds = ((JcrCredentials) credentials).creds();
        if (!(jcrCreds instanceof SimpleCredentials)) {
            throw new IllegalArgumentException("Credentials must be set and be of type SimpleCredentials for JackRabbit");
        }
        return (SimpleCredentials) jcrCreds;
    }

    private void setAccessControlOnRootNode(final Session session) throws RepositoryException {
        // Setup access control
        AccessControlManager acm = session.getAccessControlManager();
        // Per JCR, getApplicablePolicies lists only policies not yet bound at "/". When the root
        // already has a bound list, this loop may find nothing to change.
        AccessControlPolicyIterator applicablePolicies = acm.getApplicablePolicies("/");
        while (applicablePolicies.hasNext()) {
            final AccessControlPolicy each = applicablePolicies.nextAccessControlPolicy();
            if (!(each instanceof JackrabbitAccessControlList)) continue;
            JackrabbitAccessControlList acl = (JackrabbitAccessControlList) each;

            Privilege readPrivilege = acm.privilegeFromName(Privilege.JCR_READ);
            EveryonePrincipal everyone = EveryonePrincipal.getInstance();

            // remove existing entries for Everyone
            AccessControlEntry[] accessControlEntries = acl.getAccessControlEntries();
            // Iterates over the array fetched before any removal, so each removal leaves the
            // loop's own entries intact.
            for (AccessControlEntry entry : accessControlEntries) {
                if (entry.getPrincipal().equals(everyone)) {
                    acl.removeAccessControlEntry(entry);
                }
            }
            // grant read access to Everyone
            acl.addEntry(everyone, new Privilege[]{readPrivilege}, true);

            logger.debug("Setting {} on root", acl);
            // The edited list takes effect on "/" only once it is bound here and the session is
            // saved.
            acm.setPolicy("/", acl);
        }
    }

    private static final Logger logger = LoggerFactory.getLogger(JackrabbitRepositoryInitializer.class);
}
