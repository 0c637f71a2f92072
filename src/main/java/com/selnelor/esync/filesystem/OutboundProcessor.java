package com.selnelor.esync.filesystem;

import com.selnelor.esync.ESync;
import com.selnelor.esync.SyncDirectionEnum;
import com.selnelor.esync.exceptions.RenameException;

import java.io.IOException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles Synchronising the FileSystem to the Repository
 *
 */
public class OutboundProcessor extends Thread {

    private static final Logger logger = LoggerFactory.getLogger(OutboundProcessor.class);

    /**
     * The last state info of the items in the FileSystem, keyed by the path relative to the sync path.
     * It's what we last saw during the last Sync Cycle.
     */
    private Map<Path, FileAttributes> snapshot = new ConcurrentHashMap<Path, FileAttributes>();

    /**
     * The working snapshot of the current Sync Cycle
     */
    private Map<Path, FileAttributes> workingSnapshot = new ConcurrentHashMap<Path, FileAttributes>();

    private Path fileSystemSyncPath;

    private boolean enabled = false;

    private ESync eSync;

    /**
     * The Folders under the sync path and whether or not each of them is syncing
     */
    private Map<Path, Boolean> syncFolders = new ConcurrentHashMap<Path, Boolean>();

    private List<Path> currentlyProcessing = new CopyOnWriteArrayList<Path>();

    /**
     * This is the Processor for syncing from the FileSystem to the Repository.
     * The sync directory is created if it does not exist and all the Folders
     * under it are syncing.
     *
     * @param eSync
     *            The Synchroniser
     * @param fileSystemSyncPath
     *            The FileSystem directory to sync
     * @throws IOException
     *             if the directory cannot be created or read
     */
    public OutboundProcessor(final ESync eSync, final Path fileSystemSyncPath) throws IOException {
        // The sync directory is created first so that the walk below has a directory to read.
        this.eSync = eSync;
        this.fileSystemSyncPath = fileSystemSyncPath;

        Files.createDirectories(fileSystemSyncPath);
        // Directories are visited parent first, so each Folder takes the setting of its registered
        // parent; at startup all are syncing.
        Files.walkFileTree(fileSystemSyncPath, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult preVisitDirectory(final Path dir, final BasicFileAttributes attrs) {
                registerFolder(dir);
                return FileVisitResult.CONTINUE;
            }
        });
    }

    /**
     * Get the path of the FileSystem content which is to be synced.
     *
     * @return The FileSystem sync path as configured
     */
    public Path getSyncPath() {
        return fileSystemSyncPath;
    }

    /**
     * Strip out the leading sync path of the FileSystem path
     *
     * @param path The path to get the relative path for
     * @return The relative path of the path.
     */
    public Path getRelativePath(final Path path) {
        return fileSystemSyncPath.relativize(path);
    }

    /**
     * Signal to the thread to stop.
     */
    public void shutdown() {
        logger.warn("Terminating...");
        // Ends the loop in run, whether the thread is syncing or sleeping.
        interrupt();
        logger.warn("Teminated...");
    }

    /**
     * Start the Processor
     */
    public void startup() {
        start();
    }

    /**
     * Enable or disable the Sync Cycles of this Processor
     *
     * @param enabled true to sync
     */
    public void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * This method is called when the thread runs. It repeatedly syncs the FileSystem to the Repository
     */
    public void run() {
        logger.info("Starting...");

        // The loop ends only on interrupt, so each catch below sets the flag again after sleep has
        // cleared it.
        while (!Thread.currentThread().isInterrupted()) {
            if(enabled && eSync.isEnabled()) {
                final long startTime = System.currentTimeMillis();
                syncFileSystem();
                final long endTime = System.currentTimeMillis();

                // Get the time take to sync, if less than outbound seconds, adjust sleep
                final long syncTime = (eSync.getSyncConfiguration().getOutboundSyncSeconds() * 1000L) - (endTime - startTime);
                try {
                    Thread.sleep(syncTime < 0 ? 0 : syncTime);
                } catch (final InterruptedException ignore) {
                    Thread.currentThread().interrupt();
                }
                continue;
            }

            try {
                // While disabled the thread only polls, so enabling takes effect within one
                // interval.
                Thread.sleep(eSync.getSyncConfiguration().getOutboundSyncSeconds() * 1000L);
            } catch (final InterruptedException ignore) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Sync the FileSystem content to the Repository by comparing the
     * current snapshot with the last one
     */
    private void syncFileSystem() {
        // The snapshot is left as it was, so the changes are picked up by the next cycle that
        // runs.
        if(!isFileSystemAvailable() || !eSync.isRepositoryAvailable()) {
            if(logger.isDebugEnabled()) {
                logger.debug("The FileSystem or the Repository is currently unavailable. Skipping this Sync Cycle");
            }
            return;
        }

        if(logger.isDebugEnabled()) {
            logger.debug("Syncing - [{}] -> [{}]", fileSystemSyncPath, ESync.getPathAsString(eSync.getRepositorySyncPath()));
        }
        try {
            workingSnapshot = getSnapshot();

            // Example: last snapshot {a, b} and working {b, c} give added {c} and deleted {a}.
            final Map<Path, FileAttributes> added = new HashMap<Path, FileAttributes>(workingSnapshot);
            added.keySet().removeAll(snapshot.keySet());
            final Map<Path, FileAttributes> deleted = new HashMap<Path, FileAttributes>(snapshot);
            deleted.keySet().removeAll(workingSnapshot.keySet());

            // Renames are taken out first, or they would reach the Repository as a delete plus a
            // create.
            detectAndHandleRename(added, deleted);

            for(final Path path : deleted.keySet()) {
                // Only the top most deleted object is deleted in the Repository
                if(!deleted.containsKey(path.getParent())) {
                    final Path fsPath = fileSystemSyncPath.resolve(path);
                    // Forgets the sync settings of a deleted Folder and those under it, so a new
                    // Folder of that name takes its parent's setting.
                    removeEntries(syncFolders, fsPath.normalize());
                    eSync.deleteFromRepository(fsPath);
                }
            }

            for(final Map.Entry<Path, FileAttributes> entry : workingSnapshot.entrySet()) {
                final Path path = fileSystemSyncPath.resolve(entry.getKey());
                // Only files already in the last snapshot are compared, and only by modified time.
                final FileAttributes last = snapshot.get(entry.getKey());
                // Folders reach the Repository with their files
                if(entry.getValue().isDirectory()) {
                    continue;
                }
                if(added.containsKey(entry.getKey())) {
                    if(eSync.shouldSync(path)) {
                        eSync.createInRepository(path);
                    }
                }
                else if(last != null && last.getLastModifiedMillis() != entry.getValue().getLastModifiedMillis()) {
                    if(eSync.shouldSync(path)) {
                        eSync.updateInRepository(path);
                    }
                }
            }

            // Runs after the uploads, so a file created in this cycle is removed once it is in the
            // Repository.
            if(eSync.getSyncDirection() == SyncDirectionEnum.TO_REPOSITORY_DELETE_SOURCE) {
                removeUploadedFiles();
            }

            // Assign the working Snapshot to the Master Snapshot
            snapshot.clear();
            snapshot.putAll(workingSnapshot);
            workingSnapshot.clear();
        }
        catch(final Exception e) {
            logger.error("There was a problem while syncing the FileSystem. Skipping this Sync Cycle.", e);
        }
    }

    /**
     * Remove the files which are in the Repository from the FileSystem.
     */
    private void removeUploadedFiles() {
        for(final Map.Entry<Path, FileAttributes> entry : workingSnapshot.entrySet()) {
            final Path path = fileSystemSyncPath.resolve(entry.getKey());
            if(!entry.getValue().isDirectory() && eSync.checkExistsInRepository(path)) {
                // Passes the relative key, not the resolved path.
                eSync.deleteFromFileSystem(entry.getKey());
            }
        }
    }

    /**
     * Get the snapshot of the sync directory. Objects which are ignored, being processed or
     * not being synced are left out and removed from the last snapshot too.
     *
     * @return The attributes of the synced objects keyed by relative path
     * @throws IOException if the sync directory cannot be read
     */
    private Map<Path, FileAttributes> getSnapshot() throws IOException {
        final Map<Path, FileAttributes> working = new ConcurrentHashMap<Path, FileAttributes>();

        Files.walkFileTree(fileSystemSyncPath, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult preVisitDirectory(final Path dir, final BasicFileAttributes attrs) {
                // The sync directory itself is neither recorded nor registered.
                if(dir.equals(fileSystemSyncPath)) {
                    return FileVisitResult.CONTINUE;
                }
                registerFolder(dir);
                if(isSkipped(dir)) {
                    // A skipped Folder is dropped from the last snapshot too, so its contents are
                    // not seen as deleted and removed from the Repository; once it syncs again
                    // they are seen as added.
                    removeEntries(snapshot, getRelativePath(dir));
                    return FileVisitResult.SKIP_SUBTREE;
                }
                working.put(getRelativePath(dir), new FileAttributes(attrs));
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFile(final Path file, final BasicFileAttributes attrs) {
                if(isSkipped(file)) {
                    // A skipped file is dropped from the last snapshot too, so it is not seen as
                    // deleted.
                    snapshot.remove(getRelativePath(file));
                }
                else {
                    working.put(getRelativePath(file), new FileAttributes(attrs));
                }
                return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult visitFileFailed(final Path file, final IOException exc) {
                // Removed while walking. The next Sync Cycle sees it as it is then.
                return FileVisitResult.CONTINUE;
            }
        });

        return working;
    }

    private boolean isSkipped(final Path path) {
        // A path is left out when it matches an ignore pattern, is being processed or lies in a
        // Folder that is not syncing.
        return eSync.ignorePatternMatch(path) || eSync.isProcessing(path) || !isSyncing(path);
    }

    /**
     * Remove the entry of the path and the entries under it
     */
    private static <V> void removeEntries(final Map<Path, V> map, final Path path) {
        for(final Iterator<Path> iter = map.keySet().iterator(); iter.hasNext();) {
            // Path.startsWith compares whole name elements, so "a/bc" does not lie under "a/b".
            if(iter.next().startsWith(path)) {
                iter.remove();
            }
        }
    }

    /**
     * Detect objects which were renamed in the FileSystem, rename the corresponding
     * objects in the Repository and remove them from the added and deleted lists.
     * A rename which the Repository refuses is undone on the FileSystem.
     *
     * @param added The objects which were added
     * @param deleted The objects which were deleted
     */
    private void detectAndHandleRename(final Map<Path, FileAttributes> added, final Map<Path, FileAttributes> deleted) {
        // Iterates over a copy because removeEntries shrinks the map during the loop.
        for(final Path from : new ArrayList<Path>(deleted.keySet())) {
            // Skips entries already removed as the contents of a renamed Folder.
            if(!deleted.containsKey(from)) {
                continue;
            }
            // Changing this map is safe only because the loop breaks straight after removeEntries.
            for(final Path to : added.keySet()) {
                // If the File Key and the parent Folder match, we have a rename
                if(!Objects.equals(from.getParent(), to.getParent()) || !deleted.get(from).isSameFile(added.get(to))) {
                    continue;
                }
                final Path fsFrom = fileSystemSyncPath.resolve(from);
                final Path fsTo = fileSystemSyncPath.resolve(to);

                // A rename which came from the Repository is there already.
                if(!eSync.checkExistsInRepository(fsTo)) {
                    // Something the Repository never had is created instead.
                    if(!eSync.checkExistsInRepository(fsFrom)) {
                        // Leaving both entries in place makes the file a create and the old name a
                        // delete.
                        break;
                    }
                    logger.info("Rename detected in FileSystem From [{}] To [{}]. Will rename the corresponding object in the Repository.",
                            fsFrom, fsTo);
                    try {
                        // Both Repository paths are built from the relative paths under the
                        // Repository sync path.
                        eSync.renameInRepository(eSync.getRepositorySyncPath().resolve(from), eSync.getRepositorySyncPath().resolve(to));
                    }
                    catch(final RenameException re) {
                        try {
                            // Puts the object back under its old name when the Repository refuses
                            // the rename.
                            eSync.renameOnFileSystem(fsTo, fsFrom);
                        }
                        catch(final RenameException ignore) {
                            // Logged by renameOnFileSystem.
                        }
                    }
                }
                // The contents of a renamed Folder go with it.
                removeEntries(deleted, from);
                // Example: Folder x renamed to y gives deleted {x, x/f} and added {y, y/f}; x/f
                // never matches since its parent differs, and matching x removes all four entries.
                removeEntries(added, to);
                break;
            }
        }
    }

    /**
     * Is the FileSystem sync directory there?
     *
     * @return true if it is a directory
     */
    public boolean isFileSystemAvailable() {
        return Files.isDirectory(fileSystemSyncPath);
    }

    /**
     * Get the Folders under the sync path and whether or not each is syncing
     *
     * @return The syncing flags keyed by the Folder paths
     */
    public Map<Path, Boolean> getSyncFolders() {
        return syncFolders;
    }

    /**
     * Whether or not a Folder, or the Folder of a File, is being synced. A Folder
     * which has not been set takes the setting of its parent; the sync directory
     * itself is always synced.
     *
     * @param path
     *            The FileSystem path
     * @return true if it is being synced
     */
    public boolean isSyncing(final Path path) {
        final Path root = fileSystemSyncPath.normalize();
        // The nearest recorded ancestor decides. Example: with only /s/a set to false,
        // /s/a/b/f.txt is not syncing.
        for(Path p = path.normalize(); p != null && !p.equals(root); p = p.getParent()) {
            final Boolean syncing = syncFolders.get(p);
            if(syncing != null) {
                return syncing;
            }
        }
        return true;
    }

    /**
     * Switch the syncing of the Folder and the Folders under it on or off.
     *
     * @param dir
     *            The Folder path
     */
    public void toggleSync(final Path dir) {
        setSyncPath(dir, !isSyncing(dir));
    }

    /**
     * Set the syncing of the Folder and the Folders under it.
     *
     * @param path
     *            The Folder path
     * @param sync
     *            true to sync and false otherwise
     */
    public void setSyncPath(final Path path, final boolean sync) {
        final Path folder = path.normalize();
        // The Folder is recorded even if unknown, so it overrides its parent from now on.
        syncFolders.put(folder, sync);
        // Only recorded Folders beneath are overwritten; unrecorded ones inherit through isSyncing
        // anyway.
        for(final Path p : syncFolders.keySet()) {
            if(p.startsWith(folder)) {
                syncFolders.put(p, sync);
            }
        }
        logger.info("Syncing of [{}] is {}.", folder, sync ? "on" : "off");
    }

    /**
     * Record a Folder under the sync path with the setting of its parent, unless already recorded
     */
    private void registerFolder(final Path dir) {
        final Path folder = dir.normalize();
        if(!folder.equals(fileSystemSyncPath.normalize())) {
            // putIfAbsent keeps a setting made by setSyncPath; a new Folder copies the nearest
            // recorded ancestor.
            syncFolders.putIfAbsent(folder, isSyncing(folder));
        }
    }

    /**
     * Create a Folder and its parents on the FileSystem and record them
     *
     * @param path
     *            The Folder path
     * @return The path of the created Folder
     * @throws IOException
     *             if it cannot be created
     */
    public Path createFolder(final Path path) throws IOException {
        final Path folder = Files.createDirectories(path);
        // Registers from the new Folder up to the sync directory, which registerFolder leaves out.
        for(Path p = folder.normalize(); p != null && p.startsWith(fileSystemSyncPath.normalize()); p = p.getParent()) {
            registerFolder(p);
        }
        return folder;
    }

    /**
     * Mark a path as being processed, so the sync cycle leaves it and the paths under it alone.
     *
     * @param path
     *            The FileSystem path
     */
    public void setProcessing(final Path path) {
        // Stored normalised so that the prefix match in isProcessing works whatever form the
        // caller passes. Each add needs its own removeProcessing, as remove drops one occurrence
        // only.
        currentlyProcessing.add(path.normalize());
    }

    /**
     * End the processing of a path.
     *
     * @param path
     *            The FileSystem path
     */
    public void removeProcessing(final Path path) {
        currentlyProcessing.remove(path.normalize());
    }

    /**
     * Whether the path, or a path it lies under, is being processed.
     *
     * @param path
     *            The FileSystem path
     * @return true if the Path is being processed.
     */
    public boolean isProcessing(final Path path) {
        final Path p = path.normalize();
        for(final Path processing : currentlyProcessing) {
            // A path counts as processed if it lies under any processed path, compared by whole
            // name elements.
            if(p.startsWith(processing)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Set the Snapshot to being nothing...
     */
    public void clearSnapshots() {
        snapshot.clear();
        workingSnapshot.clear();
    }

    /**
     * Remove an entry from the working Snapshot, so the next Sync Cycle looks at it again.
     *
     * @param path
     *            The FileSystem path of the file
     */
    public void removeEntryFromWorkingSnapshot(final Path path) {
        // Snapshot keys are relative to the sync path.
        workingSnapshot.remove(getRelativePath(path));
    }

    /**
     * Remove an entry from both Snapshots.
     *
     * @param path
     *            The FileSystem path of the file
     */
    public void removeEntryFromSnapshots(final Path path) {
        snapshot.remove(getRelativePath(path));
        workingSnapshot.remove(getRelativePath(path));
    }

    /**
     * Return the snapshot in a format suitable for serialisation
     *
     * @return the snapshot
     */
    public Map<String, FileAttributes> getSnapshotForSerialisation() {
        final Map<String, FileAttributes> ss = new HashMap<String, FileAttributes>();
        for(final Path p : snapshot.keySet()) {
            // Keys become strings because Path is not serialisable.
            ss.put(p.toString(), snapshot.get(p));
        }

        return ss;
    }

    /**
     * Set the snapshot from its serialised format
     *
     * @param ss the snapshot
     */
    public void setSnapshotFromSerialisation(final Map<String, FileAttributes> ss) {
        this.snapshot.clear();
        for(final String p : ss.keySet()) {
            // Keys are relative, so a restored snapshot applies to the sync path configured now.
            snapshot.put(Paths.get(p), ss.get(p));
        }
    }
}
