/*
 * Loads a properties file once, in the constructor, and turns any read failure into an unchecked
 * RuntimeIOException that names the file; later lookups and setProperty calls are plain Properties
 * behavior.
 */
package com.torrotro.deployit;

import com.torrotro.deployit.exception.RuntimeIOException;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Properties;

/**
 * The server's settings, read from a properties file such as conf/server.conf.
 */
public class ServerConfigFile extends Properties {

    public ServerConfigFile(File file) {
        try (Reader reader = new FileReader(file)) {
            load(reader);
        } catch (IOException e) {
            throw new RuntimeIOException("Unable to read server config file " + file, e);
        }
    }
}
