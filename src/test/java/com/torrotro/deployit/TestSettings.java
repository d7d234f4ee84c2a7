package com.torrotro.deployit;

import java.io.File;

/**
 * The shipped conf/server.conf with a repository home of the test's own.
 */
public class TestSettings {
    public static ServerConfigFile withHome(File home) {
        ServerConfigFile configFile = new ServerConfigFile(new File("conf/server.conf"));
        configFile.setProperty("repository.home", home.getPath());
        return configFile;
    }
}
