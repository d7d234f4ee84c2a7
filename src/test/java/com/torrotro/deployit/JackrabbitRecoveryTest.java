/*
 * Tests recovery against a real repository in a temporary folder. withAdmin boots the repository,
 * runs a check on the root as jcr_admin, saves and destroys it. Data is therefore written,
 * recovery runs and results are read in three separate boots of the same home. The second test
 * checks that a home that does not exist is refused rather than created.
 */
package com.torrotro.deployit;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.torrotro.deployit.exception.RuntimeIOException;
import com.torrotro.deployit.jcr.JackrabbitRepositoryFactoryBean;
import com.torrotro.deployit.jcr.JcrTemplate;
import com.torrotro.deployit.upgrade.RawRepositoryImpl;

import java.io.File;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.SimpleCredentials;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JackrabbitRecoveryTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * recover() leaves Jackrabbit's version recovery property set for the JVM, and a new repository
     * does not boot with it.
     */
    @After
    public void clearRecoveryProperty() {
        System.clearProperty("org.apache.jackrabbit.version.recovery");
    }

    @Test
    public void addsBothMixinsToNodesOfRegisteredTypesOnly() throws Exception {
        ServerConfigFile configFile = TestSettings.withHome(new File(temp.getRoot(), "repo"));
        // configure trims the space after the comma; test.Unregistered is not listed, so node c
        // must be left alone.
        configFile.setProperty("repository.types", "test.Repaired, test.Other");
        XlpJcrRepositoryConfig config = Server.configure(configFile);
        withAdmin(config, root -> {
            for (String[] node : new String[][]{{"a", "test.Repaired"}, {"b", "test.Repaired"}, {"c", "test.Unregistered"}}) {
                root.addNode(node[0]).setProperty(RawRepositoryImpl.TYPE_PROPERTY, node[1]);
            }
        });

        // The first withAdmin destroyed its repository in finally, so recovery opens the home on
        // its own.
        new JackrabbitRecovery(ServerLaunchOptions.parse("-recovery"), configFile, config).recover();

        withAdmin(config, root -> {
            // In JCR, mix:versionable has mix:referenceable as a supertype, so these checks cover
            // both mixins: a and b have them, and c lacks even the base one.
            assertTrue(root.getNode("a").isNodeType("mix:versionable"));
            assertTrue(root.getNode("b").isNodeType("mix:versionable"));
            assertFalse(root.getNode("c").isNodeType("mix:referenceable"));
        });
    }

    @Test
    public void refusesMissingHomeWithoutCreatingIt() {
        File home = new File(temp.getRoot(), "missing");
        ServerConfigFile configFile = TestSettings.withHome(home);
        try {
            new JackrabbitRecovery(ServerLaunchOptions.parse("-recovery"), configFile, Server.configure(configFile)).recover();
            // AssertionError is not a RuntimeIOException, so it escapes the catch and fails the
            // test.
            throw new AssertionError("recovery ran on a missing home");
        } catch (RuntimeIOException e) {
            assertTrue(e.getCause().getMessage().startsWith("Jackrabbit home dir " + home.getAbsoluteFile() + " does not exist. "));
        }
        // The refusal must leave no directory behind.
        assertFalse(home.exists());
    }

    private static void withAdmin(XlpJcrRepositoryConfig config, RootCheck check) throws Exception {
        JackrabbitRepositoryFactoryBean factory = Server.bootRepository(config);
        try {
            new JcrTemplate(factory.getObject(), new SimpleCredentials("jcr_admin", "jcr_admin".toCharArray())).execute(session -> {
                check.on(session.getRootNode());
                session.save();
                return null;
            });
        } finally {
            // Destroyed even when the check fails, so the next boot of the same home finds it
            // closed.
            factory.destroy();
        }
    }

    private interface RootCheck {
        void on(Node root) throws RepositoryException;
    }
}
