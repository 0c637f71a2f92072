package com.selnelor.esync;

/**
 * The direction of synchronization between the file system folder and the
 * repository folder.
 * <ul>
 * <li><em>FROM_REPOSITORY</em> - From the repository to the file system.</li>
 * <li><em>TO_REPOSITORY</em> - From the file system to the repository.</li>
 * <li><em>TO_REPOSITORY_DELETE_SOURCE</em> - From the file system to the
 * repository, removing the source from the file system.</li>
 * <li><em>BI_DIRECTIONAL</em> - Both ways.</li>
 * <li><em>NO_SYNC</em> - No synchronization.</li>
 * </ul>
 */
public enum SyncDirectionEnum {
    /**
     * Parsed from JSON with valueOf, so the constant names are the accepted configuration strings
     * and renaming one breaks existing configurations.
     */
    FROM_REPOSITORY, TO_REPOSITORY, TO_REPOSITORY_DELETE_SOURCE, BI_DIRECTIONAL, NO_SYNC
}
