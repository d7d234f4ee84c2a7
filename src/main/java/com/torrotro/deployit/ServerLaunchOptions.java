package com.torrotro.deployit;

/**
 * The server's command-line options: none, or -recovery.
 */
public class ServerLaunchOptions {
    private final boolean recovery;

    private ServerLaunchOptions(boolean recovery) {
        this.recovery = recovery;
    }

    /**
     * Throws IllegalArgumentException for any argument other than a single -recovery.
     */
    public static ServerLaunchOptions parse(String... args) {
        if (args.length == 0 || (args.length == 1 && "-recovery".equals(args[0]))) {
            return new ServerLaunchOptions(args.length == 1);
        }
        throw new IllegalArgumentException("Unknown arguments: " + String.join(" ", args));
    }

    public boolean isRecovery() {
        return recovery;
    }
}
