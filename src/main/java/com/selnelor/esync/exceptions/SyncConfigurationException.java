package com.selnelor.esync.exceptions;

/**
 * Thrown when a SyncConfiguration is incomplete or names a type that the
 * Repository does not hold.
 */
public class SyncConfigurationException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Creates the exception.
     * @param message What went wrong.
     */
    public SyncConfigurationException (String message) {
        // Carries only a message, since there is no underlying failure to chain.
        super(message);
    }
}
