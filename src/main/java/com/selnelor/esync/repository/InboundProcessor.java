package com.selnelor.esync.repository;

import com.selnelor.esync.ESync;
import com.selnelor.esync.SyncDirectionEnum;
import com.selnelor.esync.exceptions.RenameException;
import com.selnelor.esync.exceptions.ShutdownException;
import com.selnelor.esync.filesystem.OutboundProcessor;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.chemistry.opencmis.client.api.CmisObject;
import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.client.api.Folder;
import org.apache.chemistry.opencmis.client.api.ItemIterable;
import org.apache.chemistry.opencmis.client.api.Property;
import org.apache.chemistry.opencmis.client.api.Repository;
import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.client.bindings.spi.StandardAuthenticationProvider;
import org.apache.chemistry.opencmis.client.runtime.SessionFactoryImpl;
import org.apache.chemistry.opencmis.commons.PropertyIds;
import org.apache.chemistry.opencmis.commons.SessionParameter;
import org.apache.chemistry.opencmis.commons.exceptions.CmisBaseException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;
import org.apache.chemistry.opencmis.commons.spi.AuthenticationProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handles Synchronising the Repository to the FileSystem
 *
 */
@SuppressWarnings("rawtypes")
public class InboundProcessor extends Thread {

    private static final Logger logger = LoggerFactory.getLogger(InboundProcessor.class);

    /**
     * The last state info of the items in the Repository. It's basically what we last saw during the last Sync Cycle.
     * It's a snapshot of the salient properties which changes to an object will change
     */
    private Map<Path, List<Property<?>>> snapshot = new ConcurrentHashMap<Path, List<Property<?>>>();

    /**
     * The working snapshot object. So we don't always create new instances
     */
    private Map<Path, List<Property<?>>> workingSnapshot = new ConcurrentHashMap<Path, List<Property<?>>>();

    private Folder repositorySyncFolder;
    private Path repositorySyncPath;
    
    private boolean enabled = false;

    private Map<String, String> parameters;

    private Session session = null;

    private String lastChangeLogToken = null;

    private int maxThreads = 20;
    
    private ESync eSync; 

    private boolean repositoryChangeCapabilitySupported = false;
    
    private boolean repositoryUnfilingSupported = false;

    protected static final String REPOSITORY_ID = SessionParameter.REPOSITORY_ID;

    /**
     * Copy-on-write because pool threads add and remove paths while other threads call
     * isProcessing.
     */
    private List<Path> currentlyProcessing = new CopyOnWriteArrayList<Path>();

    private boolean repositoryAvailable = true;

    /**
     * Gives the Repository connections their own certificate and host name checks, the standard ones if null
     */
    private AuthenticationProvider authenticationProvider = null;

    /**
     * This is the Processor for syncing from the Repository to the FileSystem
     * The FileSystem content will get updated by the Repository when there is
     * information on the Repository which the FileSystem does not have.
     * 
     * @param parameters
     *            The Repository Session Parameters
     */
    public InboundProcessor(ESync eSync, final Map<String, String> parameters, final Path repositorySyncPath) {
        this.eSync = eSync;
        this.parameters = parameters;
        this.repositorySyncPath = repositorySyncPath;
        
        // A connection failure while constructing becomes a ShutdownException.
        try {
            getNewSession();
        }
        catch(final CmisRuntimeException cre) {
            throw new ShutdownException(cre.getLocalizedMessage());
        }
        
        this.repositorySyncFolder = (Folder) session.getObjectByPath(getObjectPathAsString(this.repositorySyncPath));

        // Any changes capability other than "none" counts as supported.
        if(!"none".equals(getRepository().getCapabilities().getChangesCapability().value())) {
            this.repositoryChangeCapabilitySupported = true;
        }
        
        this.repositoryUnfilingSupported = session.getRepositoryInfo().getCapabilities().isUnfilingSupported();
        
        try {
            // A missing or non-integer esync.inbound.threads value gives 20 threads.
            this.maxThreads = Integer.parseInt(System.getProperty("esync.inbound.threads", "20"));
        }
        catch(final Exception e) {
            this.maxThreads = 20;
        }
    }
    
    /**
     * Get the path of the CMIS Repository content which is to be synced.
     * 
     * @return The CMIS relative path
     */
    public Path getSyncPath() {
        return repositorySyncPath;
    }

    /**
     * Get the path as String with forward slashes, as used by cmis:path.
     * 
     * @param path
     *            The path
     * @return The preferred path for Cmis
     */
    public static String getObjectPathAsString(final Path path) {
        // Backslashes become forward slashes, so docs\a.txt becomes docs/a.txt.
        return path.toString().replace('\\', '/'); 
    }
    
    /**
     * Get a new CMIS Session with caching disabled
     * 
     * @return The new session
     */
    public Session getNewSession() {
        // The provider has to be set before getRepository, since getRepositories is given
        // authenticationProvider.
        if(eSync.getSyncConfiguration().getAcceptAllCerts()) {
            acceptSelfSignedCertificates();
        }
        
        session = getRepository().createSession();
        // With caching off, each lookup and child listing goes to the server, so modification
        // dates compared in the diff are current.
        session.getDefaultContext().setCacheEnabled(false);
        
        return session;
    }

    /**
     * Get the current session
     * 
     * @return The current session
     */
    public Session getSession() {
        return session;
    }
    
    private Repository getRepository() {
        // Find the configured Repository, or the first one if none is configured
        final SessionFactoryImpl sessionFactory = SessionFactoryImpl.newInstance();
        
        // The configured Repository Id wins. Without one the first Repository is taken, and its Id
        // is written back so later sessions use the same one. No match returns null.
        String repoId = parameters.get(REPOSITORY_ID);
        List<Repository> repos = sessionFactory.getRepositories(parameters, null, authenticationProvider, null);
        for (final Repository repo : repos) {
            if (repoId != null && !repoId.equals(repo.getId()))
                continue;
            
            // Alter the Session Configuration, set the Repo Id as this is now known
            eSync.getSyncConfiguration().setRepositoryId(repo.getId());

            return repo;
        }
        
        return null;
    }

    /**
     * Signal to the thread to stop.
     */
    public void shutdown() {
        logger.warn("Terminating...");
        // The interrupt ends the run loop at its next check, including one made during a sleep or
        // while waiting for the pool.
        interrupt();
        logger.warn("Teminated...");
    }

    /**
     * Get the snapshot information of the Repository Data
     * 
     * @return The snapshot image
     */
    public Map<Path, List<Property<?>>> getSnapshot() {
        return snapshot;
    }

    /**
     * This method is called when the thread runs. It repeatedly syncs the Repository to the FileSystem
     */
    public void run() {
        logger.info("Starting...");
        
        while (!Thread.currentThread().isInterrupted()) {
            if(enabled && eSync.isEnabled()) {
                final long startTime = System.currentTimeMillis();
                syncRepository();
                final long endTime = System.currentTimeMillis();
                
                // Get the time take to sync, if less than inboudn seconds, adjust sleep
                final long syncTime = (eSync.getSyncConfiguration().getInboundSyncSeconds() * 1000L) - (endTime - startTime); 
                try {
                    Thread.sleep(syncTime < 0 ? 0 : syncTime);
                } catch (final InterruptedException ignore) {
                    // Setting the flag again lets the while condition end the loop.
                    Thread.currentThread().interrupt();
                }
                continue;
            }
            
            try {
                Thread.sleep(eSync.getSyncConfiguration().getInboundSyncSeconds() * 1000L);
            } catch (final InterruptedException ignore) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private OutboundProcessor getOutboundProcessor() {
        return eSync.getOutboundProcessor();
    }
    
    /**
     * Sync the Repository content to the FileSystem by comparing the
     * current snapshot with the last one
     */
    private void syncRepository() {
        try {
            try {
                // Every cycle starts as available. Any early return below leaves the snapshot
                // unchanged, so the next cycle diffs against the same state.
                repositoryAvailable = true;
                this.repositorySyncFolder.refresh();
            }
            catch(final CmisRuntimeException cre) {
                repositoryAvailable = false;
                logger.error("The Repository is currently unavailable. It's possibly gone off line. Skipping this Sync Cycle.");
                return;
            }
            
            if (!eSync.isFileSystemAvailable()) {
                if(logger.isDebugEnabled()) {
                    logger.debug("The FileSystem is currently unavailable. Skipping this Sync Cycle");
                }
                return;
            }

            if(logger.isDebugEnabled()) {
                logger.debug("Syncing - [{}] -> [{}]", repositorySyncFolder.getPath(), getOutboundProcessor().getSyncPath());
            }
            try {
                // The empty relative path makes every key relative to the sync folder, such as
                // docs/a.txt.
                workingSnapshot = getSnapshot(repositorySyncFolder.getChildren(), Paths.get(""));
            }
            catch(final CmisBaseException cbe) {
                logger.error("Exception getting snapshot. {}", cbe.getMessage());
                repositoryAvailable = false;
                return; 
            }

            // The diff is taken against the last good snapshot. Processing may remove entries from
            // the working snapshot (failures, checked out documents, renames) before it becomes
            // the new master, and those are retried next cycle.
            final Map<String, Map<Path, List<Property<?>>>> diff = getSnapshotDiff(workingSnapshot);
            processAllCandidateObjects(diff);

            // Assign the working Snapshot to the Master Snapshot
            snapshot.clear();
            snapshot.putAll(workingSnapshot);
            workingSnapshot.clear();
        } 
        catch(final Exception e) {
            repositoryAvailable = false;
            logger.error("There was a problem while syncing the Repository. It may have gone off line. Skipping this Sync Cycle.", e);
        }
    }

    public boolean isRepositoryAvailable() {
        return repositoryAvailable;
    }
    
    /**
     * Remove an entry from the working Snapshot.
     * 
     * @param path
     *            The relative path of the file
     */
    public void removeEntryFromWorkingSnapshot(final Path path) {
        // An entry missing from the working snapshot is missing from the next master too, so the
        // next cycle sees it as added and creates it again.
        workingSnapshot.remove(path);
    }

    /**
     * Find the differences between the snapshot recorded against the current
     * snapshot
     * 
     * @param snapshot
     *            The current snapshot
     * @return A List Map of the Objects and their names which have Create,
     *         Delete or Update information
     */
    private Map<String, Map<Path, List<Property<?>>>> getSnapshotDiff(final Map<Path, List<Property<?>>> snapshot) {
        final Map<String, Map<Path, List<Property<?>>>> diff = new HashMap<String, Map<Path, List<Property<?>>>>();
        Map<Path, List<Property<?>>> create = new HashMap<Path, List<Property<?>>>();
        final Map<Path, List<Property<?>>> update = new HashMap<Path, List<Property<?>>>();
        final Map<Path, List<Property<?>>> delete = new HashMap<Path, List<Property<?>>>();
        final Map<Path, List<Property<?>>> sameObjects = new HashMap<Path, List<Property<?>>>();

        // Under TO_REPOSITORY_DELETE_SOURCE the diff has only a "delete" key, so nothing is
        // created or updated on the FileSystem.
        if(eSync.getSyncDirection() != SyncDirectionEnum.TO_REPOSITORY_DELETE_SOURCE) {
            // Determine all the new objects and container which have been modified 
            final Set<Path> nochange = new HashSet<Path>(this.snapshot.keySet());
            nochange.retainAll(snapshot.keySet());
            for (final Path obj : nochange) {
                // Check see if Date has changed!
                if (getLastModifiedMillis(snapshot.get(obj)) > getLastModifiedMillis(this.snapshot.get(obj))) {
                    update.put(obj, snapshot.get(obj));
                }
                else if(!Files.exists(eSync.getFileSystemSyncPath().resolve(obj))) {
                    create.put(obj, snapshot.get(obj));
                }
            }
    
            // New minus old: paths seen this cycle but not in the last snapshot, including entries
            // dropped from the snapshot earlier so they get retried.
            final Collection<Path> added = new HashSet<Path>(snapshot.keySet());
            added.removeAll(this.snapshot.keySet());
            for (final Path obj : added) {
                create.put(obj, snapshot.get(obj));
            }

            diff.put("create", create);
            diff.put("update", update);
        }
        
        // Determine the deleted objects
        final Collection<Path> deleted = new HashSet<Path>(this.snapshot.keySet());
        deleted.removeAll(snapshot.keySet());
        for (final Path obj : deleted) {
            delete.put(obj, this.snapshot.get(obj));
        }

        diff.put("delete", delete);
        
        detectAndHandleRename(create, delete);
        
        return diff;
    }

    /**
     * Get the snapshot of sync folder
     * 
     * @return The properties of the synced objects keyed by relative path
     */
    private Map<Path, List<Property<?>>> getSnapshot(final ItemIterable<CmisObject> children, final Path currentRelativePath) {
        final Map<Path, List<Property<?>>> snapshot = new ConcurrentHashMap<Path, List<Property<?>>>();
        final Path fsPath = eSync.getFileSystemSyncPath().resolve(currentRelativePath).normalize();
        // This is worked out once per folder level and applies to every direct child of that
        // folder.
        final boolean isSyncing = eSync.getOutboundProcessor().isSyncing(fsPath);
        
        for (final CmisObject object : children) {
            final Path path = currentRelativePath.resolve(object.getName());
            final Path childFsPath = fsPath.resolve(object.getName());
            if(eSync.ignorePatternMatch(childFsPath)) {
                // Removing the path from the last snapshot as well keeps an ignored, checked out
                // or busy object from reading as deleted. It comes back as a create once it is
                // picked up again.
                this.snapshot.remove(path);
                continue;
            }
            // Children are collected before this object's own checks, so a folder that is skipped
            // below still contributes its children.
            if (object instanceof Folder) {
                snapshot.putAll(getSnapshot(((Folder) object).getChildren(), path));
            }
            
            // If there is a PWC in the Snapshot, remove it and do not place in the working snapshot. Get next iteration
            if(object instanceof Document && ((Document) object).isVersionSeriesCheckedOut()) {
                this.snapshot.remove(path);
                continue;
            }

            // Skip objects which are currently being processed or not being synced
            if(eSync.isProcessing(childFsPath) || !isSyncing) {
                this.snapshot.remove(path);
                continue;
            }
            
            snapshot.put(path, object.getProperties());
        }

        return snapshot;
    }

    /**
     * Process the items which have been created, deleted or updated, using a
     * pool of up to maxThreads threads.
     * 
     * @param candidateObjects
     */
    private void processAllCandidateObjects(final Map<String, Map<Path, List<Property<?>>>> candidateObjects) {
        int numThreads = 0;
        for(final String action : candidateObjects.keySet()) {
            numThreads += candidateObjects.get(action).size();
        }
        
        // A zero-sized fixed pool would throw IllegalArgumentException, so an empty diff returns
        // here.
        if(numThreads < 1) {
            return;
        }
        
        // Pool size is the smaller of the candidate count and maxThreads. For example, 5
        // candidates with a limit of 20 gives 5 threads.
        final ExecutorService service = Executors.newFixedThreadPool(numThreads > maxThreads ? maxThreads : numThreads);

        for(final String action : candidateObjects.keySet()) {
            Map<Path, List<Property<?>>> candidate = candidateObjects.get(action);
            for(final Map.Entry<Path, List<Property<?>>> entry : candidate.entrySet()) {
                Runnable runnable = new Runnable() {
                    public void run() {
                        processCandidate(action, entry);
                    }
                };
                
                service.submit(runnable);
            }
        }
        
        service.shutdown();
        
        try {
            // Waiting for every task means the snapshot swap in syncRepository follows the
            // processing.
            service.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
        }
        catch (final InterruptedException e) {
            // Keep the interrupt of shutdown for the run loop.
            Thread.currentThread().interrupt();
        }
    }
    
    /**
     * Get the Top Level Folder which has been selected in the configuration
     * 
     * @return The sync folder
     */
    public Folder getSyncFolder() {
        return repositorySyncFolder;
    }

    /**
     * Return true if the Repository supports Cmis Changelog
     * 
     * @return true if supported
     */
    protected boolean getRepositoryChangeCapabilitySupported() {
        return repositoryChangeCapabilitySupported;
    }

    /**
     * A token which records the last run of the ChangeLog callback api
     * 
     * @return The token
     */
    protected String getLastChangeLogToken() {
        return lastChangeLogToken;
    }

    
    
    
    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Set if the Repository supports ChangeLog
     * 
     * @param support
     */
    protected void setRepositoryChangeCapabilitySupported(final boolean support) {
        this.repositoryChangeCapabilitySupported = support;
        logger.info(new StringBuilder().append("ChangeLog ").append(support ? "IS" : "IS NOT").append(" supported by Repository.").append(support ? "" : " Polling all content").toString());
    }

    public void setMaxThreads(final int maxThreads) {
        this.maxThreads = maxThreads;
    }

    /**
     * Based on the action type, get the FileSystem object and process it
     * accordingly
     * 
     * @param action
     *            The action to perform on the FileSystem
     * @param entry
     *            The Entry in the Map
     */
    private void processCandidate(final String action, final Map.Entry<Path, List<Property<?>>> entry) {
        final Path relativePath = entry.getKey();
        Path fsPath = eSync.getFileSystemSyncPath().resolve(relativePath).normalize();
        
        try {
            // The path is normalised the same way as in getSnapshot, so isProcessing and the skip
            // check there compare equal paths.
            currentlyProcessing.add(fsPath);

            if ("delete".equalsIgnoreCase(action)) {
                // Only delete from the FileSystem if the path is being synced
                if(eSync.getOutboundProcessor().isSyncing(fsPath)) {
                    eSync.deleteFromFileSystem(relativePath);
                }
                return;
            }
    
            // Get the Repository object path
            final Path path = eSync.getRepositorySyncPath().resolve(relativePath); 
            
            final CmisObject cmisObject = session.getObjectByPath(ESync.getPathAsString(path));
            // If we have found a PWC Then remove this object from both snapshots
            if(cmisObject instanceof Document && ((Document) cmisObject).isVersionSeriesCheckedOut()) {
                snapshot.remove(relativePath);
                workingSnapshot.remove(relativePath);
                return;
            }

            // See if we have to do anything with this object
            if(eSync.shouldSync(cmisObject)) {
                if ("create".equalsIgnoreCase(action)) {
                    eSync.createInFileSystem(cmisObject);
                }
                else if ("update".equalsIgnoreCase(action)) {
                    eSync.updateInFileSystem(cmisObject);
                }
                else if("same".equalsIgnoreCase(action)) {
                    // If the File does not exist create it.
                    if(cmisObject instanceof Folder || eSync.checkExistsInFileSystem((Document) cmisObject)) {
                        return;
                    }
    
                    eSync.createInFileSystem(cmisObject);
                }
                else {
                    logger.error("Unknown action [{}] for [{}]", action, path);
                }
            }
        }
        catch(final Exception e) {
            // Not recorded as synced, so the next Sync Cycle tries again.
            workingSnapshot.remove(relativePath);
            logger.error("Error while processing [{}] for [{}].", action, relativePath, e);
        }
        finally {
            // Always removed, even after an exception, so the path is never reported as busy for
            // good.
            currentlyProcessing.remove(fsPath);
        }
    }

    /**
     * It is possible that there are multiple processes which are processing the
     * FileSystem Object at the same time. This will check if it is processing an
     * object associated with the path
     * 
     * @param path
     *            The FileSystem Path of the Object to check if it is still being
     *            processed
     * @return true if the Path is being processed.
     */
    public boolean isProcessing(final Path path) {
        return currentlyProcessing.contains(path);
    }

    /**
     * Start the Processor
     */
    public void startup() {
        start();
    }

    /**
     * Get the relative path from a list of paths if it is a subfolder of the
     * Sync Folder. Return an empty path if not found
     * 
     * @param paths
     *            List of Repository paths with the Leading one being the
     *            deepest.
     * @return the Relative Path
     */
    public Path getSyncRelativePath(final List<String> paths) {
        final String syncFolder = getSyncFolder().getPath();

        for (final String p : paths) {
            // startsWith compares whole path elements, so /Sync2/a is not under /Sync. The first
            // listed path under the sync folder wins, and the empty path means none matched.
            if (Paths.get(p).startsWith(Paths.get(syncFolder))) {
                return getRelativePath(Paths.get(p));
            }
        }

        return Paths.get("");
    }

    /**
     * Strip out the leading portion of the Repository structure of the path
     * 
     * @param path The path to get the relative path for
     * @return The relative path of the path.
     */
    public Path getRelativePath(final Path path) {
        // Strips the sync path prefix. With a sync path of /Sites/docs, /Sites/docs/a/b.txt gives
        // a/b.txt.
        return getSyncPath().relativize(path);
    }

    /**
     * Get if unfiling of objects is supported
     * 
     * @return true if supported
     */
    public boolean isUnfilingSupported() {
        return repositoryUnfilingSupported;
    }
    
    /**
     * Set the Snapshot to being nothing...
     */
    public void clearSnapshots() {
        snapshot.clear();
        workingSnapshot.clear();
    }
    
    /**
     * Detect objects which were renamed in the Repository and rename the
     * corresponding entries on the FileSystem, removing them from the
     * create and delete lists
     * 
     * @param create The objects to be created
     * @param delete The objects to be deleted
     */
    private void detectAndHandleRename(final Map<Path, List<Property<?>>> create, final Map<Path, List<Property<?>>> delete) {
        // A rename needs at least one create and one delete. Under TO_REPOSITORY_DELETE_SOURCE the
        // create map stays empty, so this always returns there.
        if(create.isEmpty() || delete.isEmpty()) {
            return;
        }
        
        // If the Object Id of the snapShot and working Object Id matches, we have a rename
        final Map<Path, Path> renames = new HashMap<Path, Path>();
        
        for (final Path deletedPath : delete.keySet()) {
            for (final Path createdPath : create.keySet()) {
                // A rename is a path that vanished from the last snapshot and a path that appeared
                // in the working one, both carrying the same Object Id. The first matching created
                // path is taken, and break keeps each deleted path paired with only one created
                // path.
                if (getObjectId(snapshot.get(deletedPath)).equals(getObjectId(workingSnapshot.get(createdPath)))) {
                    renames.put(deletedPath, createdPath); 
                    break;
                }
            }
        }
        
        // No Rename determine
        if(renames.isEmpty()) {
            return;
        }
        
        // We need to prune the renames to remove nested objects and keep the top most
        final Map<Path, Path> remove = new HashMap<Path, Path>();
        // Only the topmost rename in each subtree is kept, because renaming a folder on the
        // FileSystem moves its children with it. With renames a -> b and a/x -> b/x, a/x goes into
        // remove, and the finally block later drops a/x from delete and b/x from create.
        final TreeSet<Path> remSet = new TreeSet<Path>(renames.keySet());
        for(final Path p : remSet) {
            for(final Iterator<Path> iter = renames.keySet().iterator(); iter.hasNext();) {
                final Path entry = iter.next();
                if(entry.startsWith(p) && !entry.equals(p)) {
                    remove.put(entry, renames.get(entry));
                    iter.remove();
                }
            }
        }
        
        for(final Path p : renames.keySet()) {
            // Rename on FileSystem unless it's a new file or new folder.
            final Path repoFromPath = eSync.getRepositorySyncPath().resolve(p);
            final Path repoToPath = eSync.getRepositorySyncPath().resolve(renames.get(p));
            
            logger.info("Rename detected in Repository From [{}] To [{}]. Will rename the corresponding entry on the FileSystem.",
                    ESync.getPathAsString(repoFromPath),
                    ESync.getPathAsString(repoToPath));
            
            final Path from = eSync.getFileSystemSyncPath().resolve(p);
            final Path to = eSync.getFileSystemSyncPath().resolve(renames.get(p));

            try {
                eSync.renameOnFileSystem(from, to);
            }
            catch(final RenameException re) {
                // When the FileSystem rename fails, the Repository object is renamed back to its
                // old name, so both sides again hold the old path.
                final CmisObject obj = session.getObjectByPath(ESync.getPathAsString(repoToPath));
                final Map<String, String> properties = new HashMap<String, String>();
                properties.put(PropertyIds.NAME, p.getFileName().toString());
        
                try {
                    obj.updateProperties(properties, true);

                    // Rename the object on the FileSystem to be the same as from the Repository
                    final File f = from.toFile();
                    // The file is made writable for everyone so its time can be set, then left not
                    // writable for everyone.
                    f.setWritable(true, false);
                    f.setLastModified(obj.getLastModificationDate().getTimeInMillis());
                    f.setWritable(false, false);
                    // The new path leaves the working snapshot and the old path returns with its
                    // last known properties, matching the name restored in the Repository.
                    workingSnapshot.remove(renames.get(p));
                    workingSnapshot.put(p, snapshot.get(p));
                }
                catch(final CmisBaseException cbe) {
                    logger.error("Failed to rename the Repository object", cbe);
                }
            }
            finally {
                // This runs whether or not either rename worked, so a detected rename is never
                // also handled as a delete plus a create. Nested renames under p are dropped the
                // same way.
                delete.remove(p);
                create.remove(renames.get(p));
                
                final Set<Path> deleteRemove = remove.keySet();
                for(final Path dr : deleteRemove) {
                    if(dr.startsWith(p)) {
                        delete.remove(dr);
                        create.remove(remove.get(dr));
                    }
                }
            }
        }
    }
    
    /**
     * Get the Last Modification Time from a snapshot entry
     * @param properties The properties to find the last modification for
     * @return -1 if Last Modification Date is not assigned
     */
    private long getLastModifiedMillis(final List<Property<?>> properties) {
        // -1 for a missing list or date, so any present date compares as newer.
        if(properties == null) {
            return -1;
        }
        
        for(final Property p : properties) {
            if(PropertyIds.LAST_MODIFICATION_DATE.equals(p.getDefinition().getId())) {
                return ((GregorianCalendar)p.getValue()).getTimeInMillis();
            }
        }
       
        return -1; 
    }
    
    /**
     * Get the Object Id of the Repository Object
     * @param propertyList The property list
     * @return The Object Id
     */
    private String getObjectId(final List<Property<?>> propertyList) {
        // An empty string is returned when the list or the Object Id property is missing.
        if(propertyList == null) {
            return "";
        }
        
        for(final Property p : propertyList) {
            if(PropertyIds.OBJECT_ID.equals(p.getDefinition().getId())) {
                return p.getValueAsString();
            }
        }
        
        return "";
    }

    /**
     * @return the eSync
     */
    public ESync getESync() {
        return eSync;
    }
    
    /**
     * Return the snapshot in a format suitable for serialisation
     * 
     * @return the snapshot
     */
    public Map<String, List<Property<?>>> getSnapshotForSerialisation() {
        // Paths are stored as strings and read back with Paths.get, which uses the platform
        // separator.
        final Map<String, List<Property<?>>> ss = new HashMap<String, List<Property<?>>>();
        for(final Path p : snapshot.keySet()) {
            ss.put(p.toString(), snapshot.get(p));
        }
        
        return ss;
    }
    
    public void setSnapshotFromSerialisation(final Map<String, List<Property<?>>> ss) {
        this.snapshot.clear();
        for(final String p : ss.keySet()) {
            snapshot.put(Paths.get(p), ss.get(p));
        }
    }

    /**
     * If CMIS server has Self Signed Certificates accept this, on the connections to the
     * Repository alone.
     */
    public void acceptSelfSignedCertificates(){
        // This trust manager accepts every certificate chain, and the verifier below accepts every
        // host name.
        TrustManager[] trustAllCerts = new TrustManager[]{
            new X509TrustManager() {
                public X509Certificate[] getAcceptedIssuers() {
                        return null;
                }
                public void checkServerTrusted(final X509Certificate[] certs, final String authType) throws CertificateException {}
                public void checkClientTrusted(final X509Certificate[] certs, final String authType) throws CertificateException {}
            }
        };

        try {
            SSLContext sc = SSLContext.getInstance("SSL");
            sc.init(null, trustAllCerts, new SecureRandom());

            // Create all-trusting host name verifier
            HostnameVerifier allHostsValid = new HostnameVerifier() {
                @Override
                public boolean verify(final String hostname, final SSLSession session) {
                    return true;
                }
            };

            // Install both for the Repository connections, leaving the defaults of the process alone
            authenticationProvider = new StandardAuthenticationProvider() {
                @Override
                public SSLSocketFactory getSSLSocketFactory() {
                    return sc.getSocketFactory();
                }
                @Override
                public HostnameVerifier getHostnameVerifier() {
                    return allHostsValid;
                }
            };
        }
        catch(final Exception e) {
            // Do nothing
        }
    }
}
