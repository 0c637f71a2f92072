package com.selnelor.esync.exceptions;

/**
 * Thrown when a Synchroniser cannot run, because it has been shut down or no
 * Repository session could be opened.
 */
public class ShutdownException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    /**
     * Creates the exception.
     * @param message What went wrong.
     */
    public ShutdownException (String message) {
        // Carries only a message, since there is no underlying failure to chain.
        super(message);
    }
}
