/*
 * Turns the server's settings into repository login credentials and the variables that
 * Jackrabbit's configuration is parsed with; each call reads the settings as they stand at that
 * moment.
 */
package com.torrotro.deployit;

import com.torrotro.xlplatform.repository.XlRepositoryConfig;

import java.io.File;
import java.util.Properties;

import javax.jcr.SimpleCredentials;

import org.apache.jackrabbit.core.config.RepositoryConfigurationParser;

/**
 * {@link XlRepositoryConfig} over the server's settings: repository.home, repository.username and
 * repository.password.
 */
public class XlpJcrRepositoryConfig implements XlRepositoryConfig {
    private final ServerConfigFile serverConfigFile;

    public XlpJcrRepositoryConfig(ServerConfigFile serverConfigFile) {
        this.serverConfigFile = serverConfigFile;
    }

    /**
     * The admin whose id JackrabbitRepositoryConfigurationFactoryBean forces; Jackrabbit gives it
     * its id as password.
     */
    public static RepoCredentials jcrAdminCredentials() {
        return new JcrCredentials(new SimpleCredentials("jcr_admin", "jcr_admin".toCharArray()));
    }

    public RepoCredentials credentials() {
        // An unset repository.password makes toCharArray throw NullPointerException.
        String password = serverConfigFile.getProperty("repository.password");
        return new JcrCredentials(new SimpleCredentials(serverConfigFile.getProperty("repository.username"), password.toCharArray()));
    }

    public Properties repositoryConfig() {
        Properties variables = new Properties();
        // Made absolute against the working directory, so a relative home such as repo means repo
        // under wherever the JVM was started.
        String home = new File(serverConfigFile.getProperty("repository.home")).getAbsolutePath();
        variables.setProperty(RepositoryConfigurationParser.REPOSITORY_HOME_VARIABLE, home);
        return variables;
    }
}
