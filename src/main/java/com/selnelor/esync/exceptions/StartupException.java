package com.selnelor.esync.exceptions;

/**
 * Thrown when a Synchroniser cannot be created, for example when the Repository
 * cannot be reached or its sync Folder does not exist.
 */
public class StartupException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Creates the exception.
     * @param message What went wrong.
     */
    public StartupException (String message) {
        // Carries only a message, since there is no underlying failure to chain.
        super(message);
    }
}
