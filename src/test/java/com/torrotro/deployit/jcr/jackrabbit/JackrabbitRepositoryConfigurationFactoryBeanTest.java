/*
 * Checks that the Jackrabbit configuration built with the true flag accepts a home that does not
 * exist, and that the login module's adminId comes out as jcr_admin.
 */
package com.torrotro.deployit.jcr.jackrabbit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.torrotro.deployit.TestSettings;
import com.torrotro.deployit.XlpJcrRepositoryConfig;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JackrabbitRepositoryConfigurationFactoryBeanTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    /**
     * The refusal of a missing home without autoInitialize is JackrabbitRecoveryTest's.
     */
    @Test
    public void missingHomeIsAcceptedWithAutoInitializeAndNotCreatedAndAdminIdIsForced() throws Exception {
        // A home inside the temporary folder that is never created.
        File home = new File(temp.getRoot(), "missing");
        XlpJcrRepositoryConfig config = new XlpJcrRepositoryConfig(TestSettings.withHome(home));
        // The shipped XML names adminId admin.
        assertEquals("jcr_admin", new JackrabbitRepositoryConfigurationFactoryBean(config, true).getObject()
                .getSecurityConfig().getLoginModuleConfig().getParameters().getProperty("adminId"));
        // getObject() only parses the configuration and makes no folder, so the home is still
        // absent.
        assertFalse(home.exists());
    }
}
