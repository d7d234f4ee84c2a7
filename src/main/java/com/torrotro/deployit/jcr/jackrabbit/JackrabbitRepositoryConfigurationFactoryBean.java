/*
 * Produces the Jackrabbit RepositoryConfig parsed from the platform repository settings, after
 * checking the home directory and forcing the login module's adminId to jcr_admin. All work
 * happens in the constructor, and getObject only returns the stored result. With autoInitialize
 * false, a missing home directory fails construction with a RepositoryException that tells the
 * user how to reinitialize. With autoInitialize true, the missing directory is accepted.
 */
package com.torrotro.deployit.jcr.jackrabbit;

import com.torrotro.xlplatform.jackrabbit.config.JackrabbitSettings;
import com.torrotro.xlplatform.repository.XlRepositoryConfig;

import java.io.File;
import java.util.Properties;

import javax.jcr.RepositoryException;

import org.apache.jackrabbit.core.config.LoginModuleConfig;
import org.apache.jackrabbit.core.config.RepositoryConfig;
import org.springframework.beans.factory.FactoryBean;

public class JackrabbitRepositoryConfigurationFactoryBean implements FactoryBean<RepositoryConfig> {
    private RepositoryConfig repositoryConfig;

    public JackrabbitRepositoryConfigurationFactoryBean(final XlRepositoryConfig xlConfig, final boolean autoInitialize) throws RepositoryException {
        this.repositoryConfig = JackrabbitSettings.parse(xlConfig.repositoryConfig());
        File homeDirFile = new File(repositoryConfig.getHomeDir());
        if (!homeDirFile.exists()) {
            if (!autoInitialize) {
                throw new RepositoryException("Jackrabbit home dir " + homeDirFile + " does not exist. Please run the XL Deploy server with -setup -reinitialize to reinitialize the XL Deploy repository.");
            }
        }
        // Runs after the home directory check, so it is reached only when that check passes.
        overrideRepositoryAdminId(repositoryConfig);
    }

    private void overrideRepositoryAdminId(RepositoryConfig repositoryConfig) {
        LoginModuleConfig loginModuleConfig = repositoryConfig.getSecurityConfig().getLoginModuleConfig();
        Properties parameters = loginModuleConfig.getParameters();
        // Whatever the parsed settings hold, adminId ends as jcr_admin. For example, adminId=admin
        // is replaced, and a missing adminId (null) also compares unequal and is set.
        if (!"jcr_admin".equals(parameters.getProperty("adminId"))) {
            parameters.setProperty("adminId", "jcr_admin");
        }
    }

    public RepositoryConfig getObject() throws Exception {
        return repositoryConfig;
    }

    public Class<?> getObjectType() {
        return RepositoryConfig.class;
    }

    public boolean isSingleton() {
        return true;
    }
}
