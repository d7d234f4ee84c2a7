package com.torrotro.xlplatform.jackrabbit.config;

import java.util.Properties;

import org.apache.jackrabbit.core.config.ConfigurationException;
import org.apache.jackrabbit.core.config.RepositoryConfig;
import org.apache.jackrabbit.core.config.RepositoryConfigurationParser;
import org.xml.sax.InputSource;

/**
 * Parses the Jackrabbit configuration shipped as repository.xml. Unlike RepositoryConfig.create,
 * it does not run init(), so the repository home is not created here.
 */
public class JackrabbitSettings {

    public static RepositoryConfig parse(Properties variables) throws ConfigurationException {
        InputSource xml = new InputSource(JackrabbitSettings.class.getResourceAsStream("/repository.xml"));
        return new RepositoryConfigurationParser(variables).parseRepositoryConfig(xml);
    }
}
