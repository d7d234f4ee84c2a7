package com.torrotro.deployit.exception;

/**
 * Unchecked wrapper for a failure of the repository or of other I/O.
 */
public class RuntimeIOException extends RuntimeException {
    public RuntimeIOException(String message, Throwable cause) {
        super(message, cause);
    }
}
