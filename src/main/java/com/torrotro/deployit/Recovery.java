package com.torrotro.deployit;

/**
 * A recovery run of the server, started with -recovery instead of the server itself.
 */
public abstract class Recovery {
    protected final ServerLaunchOptions launchOptions;
    protected final ServerConfigFile serverConfigFile;

    protected Recovery(ServerLaunchOptions launchOptions, ServerConfigFile serverConfigFile) {
        this.launchOptions = launchOptions;
        this.serverConfigFile = serverConfigFile;
    }

    public abstract void recover();
}
