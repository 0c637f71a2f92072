package com.selnelor.esync.exceptions;

/**
 * Thrown when an object cannot be renamed in the Repository or on the FileSystem,
 * so that the caller can undo the matching rename on the other side.
 */
public class RenameException extends RuntimeException {

    /**
     * Changing this number makes instances serialised under the old number unreadable.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Creates the exception.
     * @param message What went wrong.
     * @param cause The failure of the rename.
     */
    public RenameException (String message, Throwable cause) {
        // The cause is kept so the log shows why the rename failed.
        super(message, cause);
    }
}
