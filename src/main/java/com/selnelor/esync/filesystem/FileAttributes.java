package com.selnelor.esync.filesystem;

import java.io.Serializable;
import java.nio.file.attribute.BasicFileAttributes;

/**
 * The salient attributes of a FileSystem object as recorded in the OutboundProcessor's
 * snapshots, which are serialised between restarts.
 */
public class FileAttributes implements Serializable {

    /**
     * Snapshots are serialised between restarts, so changing this number makes saved snapshots
     * unreadable.
     */
    private static final long serialVersionUID = 1L;

    private final long lastModifiedMillis;

    private final boolean directory;

    /**
     * The identity of the file on its file system, or null where the file system has none.
     */
    private final String fileKey;

    /**
     * Records the attributes of a FileSystem object.
     * @param attributes The attributes read from the FileSystem.
     */
    public FileAttributes (BasicFileAttributes attributes) {
        lastModifiedMillis = attributes.lastModifiedTime().toMillis();
        directory = attributes.isDirectory();
        // Kept as text so the attributes stay serialisable whatever object the file system returns
        // as its key.
        fileKey = attributes.fileKey() == null ? null : attributes.fileKey().toString();
    }

    /**
     * @return The last modified time in milliseconds.
     */
    public long getLastModifiedMillis () {
        return lastModifiedMillis;
    }

    /**
     * @return true if the object is a directory.
     */
    public boolean isDirectory () {
        return directory;
    }

    /**
     * Whether both attributes belong to the same file, whatever its name.
     * @param other The other attributes.
     * @return true if both have the same file key.
     */
    public boolean isSameFile (FileAttributes other) {
        // A null key never matches, not even another null key, so files without a key are never
        // taken as renamed.
        return fileKey != null && fileKey.equals(other.fileKey);
    }
}
