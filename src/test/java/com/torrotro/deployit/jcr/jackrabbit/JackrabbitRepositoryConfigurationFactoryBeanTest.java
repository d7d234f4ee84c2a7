package com.torrotro.deployit.jcr.jackrabbit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import com.torrotro.deployit.TestSettings;
import com.torrotro.deployit.XlpJcrRepositoryConfig;

import java.io.File;

import javax.jcr.RepositoryException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JackrabbitRepositoryConfigurationFactoryBeanTest {
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void missingHomeIsRefusedUnlessAutoInitializedAndAdminIdIsForced() throws Exception {
        File home = new File(temp.getRoot(), "missing");
        XlpJcrRepositoryConfig config = new XlpJcrRepositoryConfig(TestSettings.withHome(home));
        try {
            new JackrabbitRepositoryConfigurationFactoryBean(config, false);
            fail("a missing home was accepted");
        } catch (RepositoryException e) {
            assertEquals("Jackrabbit home dir " + home.getAbsolutePath() + " does not exist. Please run the XL Deploy server with -setup -reinitialize to reinitialize the XL Deploy repository.", e.getMessage());
        }

        // The shipped XML names adminId admin.
        assertEquals("jcr_admin", new JackrabbitRepositoryConfigurationFactoryBean(config, true).getObject()
                .getSecurityConfig().getLoginModuleConfig().getParameters().getProperty("adminId"));
        assertFalse(home.exists());
    }
}
