package com.selnelor.esync;

import com.selnelor.esync.exceptions.RenameException;
import com.selnelor.esync.exceptions.ShutdownException;
import com.selnelor.esync.exceptions.StartupException;
import com.selnelor.esync.exceptions.SyncConfigurationException;
import com.selnelor.esync.filesystem.FileAttributes;
import com.selnelor.esync.filesystem.OutboundProcessor;
import com.selnelor.esync.repository.InboundProcessor;
import com.selnelor.util.Crypto;
import com.sun.xml.ws.developer.ServerSideException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.nio.file.attribute.FileTime;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.apache.chemistry.opencmis.client.api.CmisObject;
import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.client.api.DocumentType;
import org.apache.chemistry.opencmis.client.api.Folder;
import org.apache.chemistry.opencmis.client.api.ObjectType;
import org.apache.chemistry.opencmis.client.api.Property;
import org.apache.chemistry.opencmis.client.util.FileUtils;
import org.apache.chemistry.opencmis.commons.PropertyIds;
import org.apache.chemistry.opencmis.commons.SessionParameter;
import org.apache.chemistry.opencmis.commons.data.ContentStream;
import org.apache.chemistry.opencmis.commons.enums.BaseTypeId;
import org.apache.chemistry.opencmis.commons.enums.BindingType;
import org.apache.chemistry.opencmis.commons.enums.VersioningState;
import org.apache.chemistry.opencmis.commons.exceptions.CmisBaseException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisConnectionException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisContentAlreadyExistsException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisPermissionDeniedException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisRuntimeException;
import org.apache.chemistry.opencmis.commons.exceptions.CmisStorageException;
import org.apache.chemistry.opencmis.commons.impl.IOUtils;
import org.apache.chemistry.opencmis.commons.impl.MimeTypes;
import org.apache.chemistry.opencmis.commons.impl.dataobjects.ContentStreamImpl;
import org.apache.chemistry.opencmis.commons.impl.json.JSONArray;
import org.apache.chemistry.opencmis.commons.impl.json.JSONObject;
import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is the repository for information about a single synchronisation
 * between a Repository folder and a FileSystem directory.
 */
public class ESync {

    /**
     * The Logger.
     */
    private static final Logger logger = LoggerFactory.getLogger(ESync.class);

    /**
     * The Configuration for this synchronisation.
     */
    private SyncConfiguration syncConfig;

    /**
     * The Outbound Processor for this synchronisation, i.e. from FileSystem to Repository.
     */
    private OutboundProcessor outboundProcessor;

    /**
     * The Inbound Processor for this synchronisation, i.e. from Repository to FileSystem.
     */
    private InboundProcessor inboundProcessor;

    /**
     * Whether or not shutdown has been called.
     */
    private boolean shutdown = false;

    /**
     * Used to encyrpt or decrypt the repository user's password.
     */
    private String passPhrase;

    private boolean newSynchroniser = false;

    /**
     * Configure ESync with the Configuration.
     */
    public ESync (SyncConfiguration syncConfig, String passPhrase) {

        // The configuration gets a back reference before anything can fail, so it points at this
        // instance even if construction throws.
        syncConfig.setESync(this);
        this.syncConfig = syncConfig;
        this.passPhrase = passPhrase;

        logger.info("Initialising [{}]", syncConfig.getName());

        // Set Up the Parameters from the Configuration.

        String decryptedPassword = syncConfig.getRepositoryPassword();
        try {
            // If decryption fails the stored value is used as given, so a plain-text password in
            // the configuration still works.
            decryptedPassword = Crypto.decrypt(syncConfig.getRepositoryPassword() , this.passPhrase);
        } catch (Exception e) {
        }
        Map<String, String> params = new HashMap<String, String>();
        String decryptedProxyPassword = syncConfig.getProxyPassword();
        // Proxy settings are only added when a proxy password is present; the proxy user alone is
        // not enough.
        if (decryptedProxyPassword != null) {
            try {
                decryptedProxyPassword = Crypto.decrypt(syncConfig.getProxyPassword() , this.passPhrase);
            } catch (Exception e) {
            }
            params.put(SessionParameter.PROXY_PASSWORD, decryptedProxyPassword);
            params.put(SessionParameter.PROXY_USER, syncConfig.getProxyUserName());
        }

        params.put(SessionParameter.USER, syncConfig.getRepositoryUserName());
        params.put(SessionParameter.PASSWORD, decryptedPassword);

        if (syncConfig.getRepositoryId() != null) {
            params.put(SessionParameter.REPOSITORY_ID, syncConfig.getRepositoryId());
        }

        Map<String, String> parameters = getRepositoryWebServiceParameters(syncConfig.getRepositoryURL());
        // User values go in after the binding defaults, so they win on any shared key.
        parameters.putAll(params);

        try {
            inboundProcessor = new InboundProcessor(this, parameters, syncConfig.getRepositorySyncPath());
        } catch (ShutdownException se) {
            logger.error(se.getLocalizedMessage());
            // Each startup failure shuts down whatever was already built before throwing, and
            // later startup calls on this instance are then refused.
            shutdown();
            throw new StartupException("Failed to create ESync [" + syncConfig.getName() + "].");
        } catch (CmisConnectionException ce) {
            logger.error("Unable to establish a connection to the Repository. Check that " +
                    "your machine is able to reach the Repository and that the URL [{}] is correct.",
                    syncConfig.getRepositoryURL());
            shutdown();
            throw new StartupException("Failed to create ESync [" + syncConfig.getName() + "].");
        } catch (CmisPermissionDeniedException de) {
            logger.error("The user {} does not have Permission to sync Folder [{}] or the Folder does not exist.",
                    parameters.get(SessionParameter.USER),
                    getPathAsString(syncConfig.getRepositorySyncPath()));
            shutdown();
            throw new StartupException("Failed to create ESync [" + syncConfig.getName() + "].");
        } catch (CmisObjectNotFoundException confe) {
            logger.error("Unable to locate the Repository Sync Root Folder [{}].",
                    getPathAsString(syncConfig.getRepositorySyncPath()));
            shutdown();
            throw new StartupException("Failed to create ESync [" + syncConfig.getName() + "].");
        } catch (CmisRuntimeException re) {
            // Its hard to get to this error via Web Services, we have to trawl
            // through the Error chain looking for the associated Exception
            Throwable t = re.getCause();
            boolean foundException = false;
            while (t != null) {
                if (t instanceof ServerSideException) {
                    ServerSideException sse = (ServerSideException) t;
                    if (sse.toString().contains("CmisPermissionDeniedException")) {
                        logger.error("The user {} does not have Permission to sync Folder [{}] or the Folder does not exist.",
                                parameters.get(SessionParameter.USER),
                                getPathAsString(syncConfig.getRepositorySyncPath()));
                        foundException = true;
                        break;
                    }
                }
                t = t.getCause();
            }
            // Any other runtime failure is logged with its full stack trace.
            if (foundException == false) {
                logger.error(re.getLocalizedMessage(), re);
            }
            shutdown();
            throw new StartupException("Failed to create ESync [" + syncConfig.getName() + "].");
        }

        try {
            outboundProcessor = new OutboundProcessor(this, syncConfig.getFileSystemSyncPath());
        } catch (IOException ioe) {
            logger.error("Problem while initiating the OuboundProcessor.");
            shutdown();
            throw new StartupException("Failed to create ESync [" + syncConfig.getName() + "].");
        }

        // This must follow creation of both processors because it enables or disables each of
        // them.
        setSyncDirection(syncConfig.getSyncDirection());

        // Unfiling is turned off here when the repository cannot do it, so deleteFromRepository
        // never tries to unfile on such a repository.
        if (syncConfig.isUnfilingEnabled() && !inboundProcessor.isUnfilingSupported()) {
            logger.warn("Tried to set unfile instead of delete but the Repository does not support unfiling. Ignored");
            syncConfig.enableUnfiling(false);
        }
    }

    /**
     * Returns the Relationship between Outbound and Inbound.
     * @return The SyncDirectionEnum.
     */
    public SyncDirectionEnum getSyncDirection () {
        return getSyncConfiguration().getSyncDirection();
    }

    /**
     * Set the synchronisation direction.
     * @param syncDirection The SyncDirectionEnum.
     */
    public void setSyncDirection (SyncDirectionEnum syncDirection) {

        switch (syncDirection) {
            case FROM_REPOSITORY:
                outboundProcessor.setEnabled(false);
                inboundProcessor.setEnabled(true);
                break;
            case TO_REPOSITORY:
                outboundProcessor.setEnabled(true);
                inboundProcessor.setEnabled(false);
                break;
            // Both directions are enabled for this mode as for bi-directional; deleting the source
            // is left to the processors.
            case TO_REPOSITORY_DELETE_SOURCE: // Fall through.
            case BI_DIRECTIONAL:
                outboundProcessor.setEnabled(true);
                inboundProcessor.setEnabled(true);
                break;
            case NO_SYNC:
                outboundProcessor.setEnabled(false);
                inboundProcessor.setEnabled(false);
                break;
        }
        getSyncConfiguration().setSyncDirection(syncDirection);
        // The base snapshot is no longer valid.
        inboundProcessor.clearSnapshots();
        outboundProcessor.clearSnapshots();
    }

    /**
     * Returns the InboundProcessor for this synchronisation.
     * @return The InboundProcessor.
     */
    public InboundProcessor getInboundProcessor () {
        return inboundProcessor;
    }

    /**
     * Returns the OutboundProcessor for this synchronisation.
     * @return The OutboundProcessor.
     */
    public OutboundProcessor getOutboundProcessor () {
        return outboundProcessor;
    }

    /**
     * Shuts down both the Inbound and Outbound Processing Threads.
     * Note that if shutdown has been called this CANNOT be reversed.
     */
    public void shutdown () {

        logger.warn("Terminating [{}].", syncConfig.getName());
        if (outboundProcessor != null) {
            outboundProcessor.shutdown();
        }
        if (inboundProcessor != null) {
            inboundProcessor.shutdown();
        }
        // Serialisation happens after both processors are stopped, so the written snapshots are
        // not changed while being saved.
        serialise();
        // Once set, startup and setEnabled throw ShutdownException; no method in this class clears
        // the flag.
        shutdown = true;
        logger.warn("Terminated [{}]...", syncConfig.getName());
    }

    /**
     * Starts up both the Inbound and Outbound Processing Threads. If shutdown
     * has previously been called we throw a ShutdownException as this action
     * cannot be reversed.
     */
    public void startup () {

        if (shutdown) {
            throw new ShutdownException("Unable to start [" + syncConfig.getName() +
                    "] because it has been shutown.");
        }

        // Snapshots are restored before the processors start so the first cycle compares against
        // saved state rather than an empty base.
        deserialise();

        if (inboundProcessor != null) {
            inboundProcessor.startup();
        }
        if (outboundProcessor != null) {
            outboundProcessor.startup();
        }
    }

    /**
     * See whether a Synchroniser is NEW or, has been restarted after changes
     * to the configuration or synchronised folder structures.
     * @param id The id of the current Configuration.
     * @param serFileName The name of the serialisation file.
     * @param name The name of the Synchroniser.
     * @return true if the synchroniser is NEW and false otherwise.
     */
    public static boolean testIfNewSynchroniser (String id, String serFileName, String name) {

        // A null id means no configuration has recorded a serialisation name yet; with no matching
        // .ser file either, there is no earlier sync state to rely on.
        if (id == null && (!Files.exists(Paths.get(serFileName + ".ser")))) {
            // This is probably a new Synchroniser.
            // We treat all situations as though the Repository is empty.
            return true;
        }
        else if (id != null && !id.equals(serFileName)) {
            logger.info("You have changed either the Repository Sync Folder or " +
                    "the FileSystem Sync Directory between restarts.");
            logger.info("Synchroniser [{}] will be treated as a NEW Synchroniser", name);
            return true;
        }
        return false;
    }

    /**
     * Re-create the set of OuboundProcessor's and InboundProcessor's working and
     * base snapshots from the last serialisation point.
     */
    @SuppressWarnings("unchecked")
    private void deserialise () {

        // We will write to a new name.
        try {
            String serialiseName = getSerFileName(outboundProcessor.getSyncPath(), inboundProcessor.getSyncPath(), getName());
            // This test must run before setId below, because it compares against the id stored
            // before this start.
            newSynchroniser = testIfNewSynchroniser(syncConfig.getId(), serialiseName, getName());
            syncConfig.setId(serialiseName);
            // An older file named after the synchroniser is moved to the hash name only when no
            // hash-named file exists yet, so current state is never overwritten.
            if ((!Files.exists(Paths.get(serialiseName + ".ser"))) && Files.exists(Paths.get(getName() + ".ser"))) {
                // The Serialiser file has changed name at least one of the sync paths has been changed.
                // Try and rename the old file with the current file name.
                try {
                    Files.move(Paths.get(getName() + ".ser"), Paths.get(serialiseName + ".ser"));
                    logger.info("Renamed serialised file for [{}] from [{}] -> [{}].",
                        new Object[]{getName(), getName() + ".ser", serialiseName + ".ser"});
                } catch (IOException ignore) {
                    logger.error("Error renaming serialised file for [{}] from [{}] -> [{}].",
                            new Object[]{getName(), getName() + ".ser", serialiseName + ".ser"});
                    // If the move fails the old name-based file is read instead, so the earlier
                    // snapshots are still loaded this time.
                    serialiseName = getName();
                    logger.error("The serialiser file will be named [{}].", serialiseName + ".ser");
                }
            }

            // A missing or unreadable file lands in the catch below and both processors simply
            // keep their empty snapshots.
            InputStream buffer = new BufferedInputStream(new FileInputStream(serialiseName + ".ser"));
            try {
                ObjectInput  input = new ObjectInputStream (buffer);

                // Read in the snapshots.
                Map<String, FileAttributes> outboundSnapshot = (Map<String, FileAttributes>)input.readObject();
                Map<String, List<Property<?>>> inboundSnapshot = (Map<String, List<Property<?>>>)input.readObject();

                getOutboundProcessor().setSnapshotFromSerialisation(outboundSnapshot);
                getInboundProcessor().setSnapshotFromSerialisation(inboundSnapshot);

            } finally {
                buffer.close();
            }


        } catch (Exception ignore) {
        }

    }

    /**
     * Persist the working and base snapshots for the InboundProcessor and OuboundProcessor
     * to a file on disk. Once serialised we should be able to reinitialses the File Attribute
     * information for the Outbound Processor and the CMIS properties for the Inbound
     * Processor without needing to make the initial calls back to the FileSystem/Repository.
     */
    private void serialise () {

        // Do nothing unless the inbound snapshot is available.
        if (getInboundProcessor() == null ||
            getInboundProcessor().getSnapshot().isEmpty()) {
            return;
        }

        // Serialise the Outbound and Inbound snapshots to a file
        // named after the hash of the sync paths.
        String serialiseName = getSerFileName(outboundProcessor.getSyncPath(), inboundProcessor.getSyncPath(), getName()) + ".ser";
        Map<String, FileAttributes> os = getOutboundProcessor().getSnapshotForSerialisation();
        Map<String, List<Property<?>>> is = getInboundProcessor().getSnapshotForSerialisation();

        ObjectOutput output = null;
        try {

            OutputStream buffer = new BufferedOutputStream(new FileOutputStream(serialiseName));
            output = new ObjectOutputStream(buffer);
            // The outbound map is written first, matching the read order in deserialise.
            output.writeObject(os);
            output.writeObject(is);

        } catch(Exception ioe){
        } finally {
            if (output != null) {
                try {
                    output.close();
                } catch (Exception ignore){
                }
            }
        }
    }

    /**
     * Convenience method to retrieve the name of the seriliser name.
     * @param fileSystemPath The Inward FileSystem Path.
     * @param repositoryPath The Outward Repository Path.
     * @param name The Name of the Synchroniser.
     * @return The serialised file/id name for a unique combination of each.
     */
    public static String getSerFileName (Path fileSystemPath, Path repositoryPath, String name) {

        // The two sync paths are joined with no separator, so different path pairs that
        // concatenate to the same text share one serialisation file.
        String digestString = (fileSystemPath.toString() + repositoryPath.toString());
        byte[] data = digestString.getBytes();

        MessageDigest md;
        try {
            md = MessageDigest.getInstance("SHA-256");
            md.update(data, 0, data.length);
            // SHA-256 gives 32 bytes, so the name is always 64 lower-case hex characters, which
            // stays stable across restarts for as long as both sync paths are unchanged.
            digestString = convertBytesToHex(md.digest());
        } catch (NoSuchAlgorithmException nsae) {
            logger.error("Problem creating serialiser file name.", nsae);
            // On failure the synchroniser name is used instead, the same name deserialise falls
            // back to when it cannot rename an old file.
            return name;
        }

        return digestString;
    }

    /**
     * Helper method to convert a byte array to a Hex String.
     * @param data The data to convert.
     * @return Returns the Hex String from the byte array.
     */
    private static String convertBytesToHex (byte[] data) {

        StringBuffer sb = new StringBuffer();
        for (byte b : data) {
            // Adding 0x100 forces a three-digit hex string so substring(1) keeps exactly two
            // digits with a leading zero, e.g. byte 0x0A gives 0x10A, "10a", then "0a"; the 0xff
            // mask turns negative bytes into 0 to 255 first.
            sb.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1));
        }
        return sb.toString();
    }

    /**
     * Enables all synchronisation operations.
     */
    public void enable () {
        if (isEnabled()) {
            return;
        }
        setEnabled(true);
        if (logger.isDebugEnabled()) {
            logger.debug("Synchroniser [{}] has been enabled.", getName());
        }
    }

    /**
     * Disables all synchronisation operations.
     */
    public void disable () {
        if (!isEnabled()) {
            return;
        }
        setEnabled(false);
        if (logger.isDebugEnabled()) {
            logger.debug("Synchroniser [{}] has been disabled.", getName());
        }
    }

    /**
     * The ESync Enabled state. If this is set to FALSE no synchronisation operations
     * can occur.
     * @return true if the ESync is enabled and false otherwise.
     */
    public boolean isEnabled () {
        return syncConfig.isEnabled();
    }

    /**
     * Whether or not we can sync.
     * @param enabled Whether or not syncing is enabled.
     */
    private void setEnabled (boolean enabled) {
        if (shutdown) {
            throw new ShutdownException("Unable to " + (enabled ? "Start" : "Stop") + " Synchroniser [" +
                    syncConfig.getName() + "] because it has been shutown.");
        }
        syncConfig.setEnabled(enabled);
    }

    public boolean checkExistsInRepository (Path path) {

        Path repositoryPath = getRepositorySyncPath(path);
        try {
            inboundProcessor.getSession().getObjectByPath(InboundProcessor.getObjectPathAsString(repositoryPath));
            return true;
        } catch (CmisObjectNotFoundException confe) {
            return false;
        }
    }

    /**
     * Creates in the Repository the File that was created in the FileSystem if
     * it does not already exist or, the Document has not been checked out in the
     * Repository.
     * @param path The created File Path.
     */
    public void createInRepository (Path path) {

        Path repositoryPath = getRepositorySyncPath(path);
        CmisObject obj = null;
        try {
            obj = inboundProcessor.getSession().getObjectByPath(InboundProcessor.getObjectPathAsString(repositoryPath));
            // Ok we've found the Document in the Repository.
            // Check that we should overwrite it.
            // Only dates are used to determine this.
            if (shouldSync(path, obj)) {
                updateInRepository(path);
                return;
            }
        } catch (CmisObjectNotFoundException confe) {
        }

        Path repositoryParentPath = repositoryPath.getParent();
        try {

            File file = path.toFile();
            Folder f = getOrCreateRepositoryFolder(repositoryParentPath);

            Document doc = null;
            try {
                VersioningState versioningState = null;
                String mimeType = null;
                // Files.probeContentType can return null on some platforms, so the library's own
                // MIME lookup is used as a fallback.
                if ((mimeType = Files.probeContentType(path)) == null) {
                    // If probeContentType returns null then try and check the right
                    // Magic sub-library on the class-path.
                    mimeType = MimeTypes.getMIMEType(file);
                }
                doc = FileUtils.createDocumentFromFile(f.getId(), file, getSyncConfiguration().getDocumentType(mimeType), versioningState, inboundProcessor.getSession());
            } catch (CmisContentAlreadyExistsException ignore) {
                return;
            } catch (FileNotFoundException fne) {
                // The file is locked. Wait until it is available.
                outboundProcessor.removeEntryFromWorkingSnapshot(path);
                if (logger.isDebugEnabled()) {
                    logger.debug("Cannot currently upload Document [{}] to repository. Possibly in-use. Will try again on the next sync cycle...", getPathAsString(repositoryPath));
                }
                return;
            } catch (CmisStorageException cse) {
                // The file is locked. Wait until it is available.
                outboundProcessor.removeEntryFromWorkingSnapshot(path);
                if (logger.isDebugEnabled()) {
                    logger.debug("Cannot currently upload Document [{}] to repository. Possibly in-use. Will try again on the next sync cycle...", getPathAsString(repositoryPath));
                }
                return;
            }

            // Set the FileSystem Last Modified Time to be that of the repository.
            long lastModifiedTime = doc.getLastModificationDate().getTimeInMillis();
            file.setLastModified(lastModifiedTime);
            if (logger.isDebugEnabled()) {
                logger.debug("Created object [{}] in repository.", getPathAsString(repositoryPath));
            }

        } catch (CmisObjectNotFoundException confe) {
            logger.error("The parent Folder [{}] cannot be created in Repository.", getPathAsString(repositoryParentPath));
        } catch (Exception e) {
            logger.error("Error while creating repository object [{}]", getPathAsString(repositoryPath), e);
        }
    }

    /**
     * Updates in the Repository the File that was updated in the FileSystem if
     * the Document has not been checked out in the Repository. If the
     * Repository Document cannot be found we create it with set the associated
     * Content Stream.
     * @param path The updated FileSystem Path.
     */
    public void updateInRepository (Path path) {

        Path cmisPath = getRepositorySyncPath(path);
        CmisObject obj = null;
        try {
            obj = inboundProcessor.getSession().getObjectByPath(InboundProcessor.getObjectPathAsString(cmisPath));
            // A folder at this path cannot take a content stream, so it is skipped.
            if (!(obj instanceof Document)) {
                logger.info("Only Documents can be updated. [{}] is not a Document.", obj.getName());
                return;
            }
        } catch (CmisObjectNotFoundException confe) {
            // The Document does not exist.
            createInRepository(path);
            return;
        }

        if (logger.isDebugEnabled()) {
            logger.debug("Updating object [{}] in repository.", cmisPath);
        }
        Document document = (Document)obj;
        boolean versionable = ((DocumentType) document.getType()).isVersionable();
        ContentStream ccs = document.getContentStream();
        ContentStreamImpl impl;
        boolean updated = false;
        try {
            // The existing document's file name and MIME type are kept, those of the document and
            // the file where it has no content; only the size and bytes come from the local file.
            impl = new ContentStreamImpl(ccs == null ? document.getName() : ccs.getFileName(),
                    new BigInteger(Files.size(path) + ""),
                    ccs == null ? MimeTypes.getMIMEType(path.toFile()) : ccs.getMimeType(),
                    Files.newInputStream(path));
        } catch (IOException ioe) {
            logger.error("Error creating content stream for update to Document [{}].", cmisPath);
            return;
        }

        try {
            if (versionable) {

                // A document checked out by someone else is left alone so their working copy is
                // not overwritten.
                if (document.isVersionSeriesCheckedOut()) {
                    if (logger.isDebugEnabled()) {
                        logger.debug("Updating of object [{}] cancelled in repository as the Document is checked out.", cmisPath);
                    }
                    return;
                }

                Document pwc = null;
                try {
                    pwc = (Document)inboundProcessor.getSession().getObject(document.checkOut());
                } catch (CmisBaseException cbe) {
                    logger.error("Checkout failed for Document [{}]. Will try again next sync period.", cmisPath);
                    return;
                }
                // In the case where the checkin fails cancel the checkout and we'll try again next time around.
                try {
                    pwc.checkIn(false, null, impl, "Updated via eSync");
                    updated = true;
                } catch (CmisBaseException e) {
                    logger.error("Checkin failed for Document [{}], trying to cancel the checkout", cmisPath);
                    // The checkout is cancelled on a failed checkin so the document is not left
                    // locked until the next cycle.
                    pwc.cancelCheckOut();
                }
            }
            else {
                // Just overwrite the contents.
                document.setContentStream(impl, true);
                updated = true;
            }
        } finally {
            IOUtils.closeQuietly(impl);
            // Once updated set the last modified date the repository last modification.
            File f = path.toFile();
            // After an early return or failure the file keeps its time, so it is still seen as
            // newer than the Repository Document.
            if (updated) {
                f.setLastModified(document.getLastModificationDate().getTimeInMillis());
            }
        }
    }

    /**
     * Checkout a Document from the Repository.
     * 1. Checkout
     * 2. Create in FileSystem.
     * @param path The FileSystem path of the existing Document.
     * @return The checked out Document.
     */
    public Document checkout (Path path) {

        Path relativePath = getFileSystemSyncPath().relativize(path);
        Path rPath = getRepositorySyncPath().resolve(relativePath);

        CmisObject obj = null;
        try {
            obj = inboundProcessor.getSession().getObjectByPath(getPathAsString(rPath));

            if (!(obj instanceof Document)) {
                logger.error("Cannot checkout a object [{}], it does not identify a Document", getPathAsString(rPath));
                return null;
            }

            // Non versioned Documents cannot be checked out.
            if (((DocumentType) obj.getType()).isVersionable() == false) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Checkout of Document [{}] not possible. It's not a versioned Document in the Repository. Setting Writable on FileSystem.", getPathAsString(rPath));
                }
                return (Document)obj;
            }

            Document pwc = null;
            Document document = (Document)obj;
            // Only the latest version can be checked out, so an older version is swapped for it
            // first.
            if (document.isLatestVersion() == false) {
                document = document.getObjectOfLatestVersion(false);
            }
            pwc = (Document)inboundProcessor.getSession().getObject(document.checkOut());
            if (logger.isDebugEnabled()) {
                logger.debug("Checked out Document [{}].", getPathAsString(rPath));
            }
            // Download the PWC to the FileSystem
            outboundProcessor.setProcessing(path);
            createInFileSystem(pwc);
            outboundProcessor.removeProcessing(path);

            // Make the working copy writable.
            Path checkedOut = Paths.get(path.getParent().toString(), pwc.getName());
            checkedOut.toFile().setWritable(true, false);

            return pwc;
        } catch (CmisBaseException cbe) {
            logger.error("Unable to checkout Object [{}] from Repository", getPathAsString(rPath), cbe);
            return null;
        } finally {
            // The original file is made writable whether or not the checkout worked.
            path.toFile().setWritable(true, false);
        }
    }

    /**
     * Whether the Document associated with the File Path is checked out or not.
     * @param path The FileSystem Document Path.
     * @return true if the Document is checkout and false otherwise.
     */
    public boolean isCheckedOut (Path path) {

        Path rPath = getRepositorySyncPath(path);

        Document document = null;
        try {
            document = (Document)inboundProcessor.getSession().getObjectByPath(getPathAsString(rPath));
        } catch (CmisBaseException cbe) {
            return false;
        }

        if (document.isLatestVersion() == false) {
            document = document.getObjectOfLatestVersion(false);
        }

        if (document.isVersionSeriesCheckedOut()) {
            return true;
        }
        else {
            return false;
        }
    }

    /**
     * Checkin a Document to the Repository.
     * 1. Checkin.
     * 2. Delete the PWC in the FileSystem.
     * @param path The FileSystem path of the existing PWC.
     * @param checkinComment The comment for the Checkin.
     * @param versionState One of VersioningState.MAJOR or, VersioningState.MINOR is used.
     * @return The resulting Document.
     */
    public Document checkin (Path path, VersioningState versionState, String checkinComment) {

        Path rPath = getRepositorySyncPath(path);
        Document document = null;
        try {

            document = (Document)inboundProcessor.getSession().getObjectByPath(getPathAsString(rPath));
            if (((DocumentType) document.getType()).isVersionable() == false) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Checkin of Document [{}] not possible. It's not a versioned Document in the Repository. Setting Read Only on FileSystem.", getPathAsString(rPath));
                }
                return document;
            }

            // Try and get the latest version and checkin that.
            if (!document.isVersionSeriesCheckedOut()) {
                throw new Exception("The Document [" + getPathAsString(rPath) + "] is not checked out.");
            }

            // When given an older version, both the repository path and the local path move to the
            // latest version's name, which may be the working copy's name.
            if (document.isLatestVersion() == false) {
                document = document.getObjectOfLatestVersion(false);
                rPath = rPath.getParent().resolve(document.getName());
                path = path.getParent().resolve(document.getName());
            }
            ContentStream ccs = document.getContentStream();
            InputStream is = null;
            ContentStreamImpl impl = null;
            try {
                is = Files.newInputStream(path);
                impl = new ContentStreamImpl(ccs == null ? document.getName() : ccs.getFileName(),
                        new BigInteger(Files.size(path) + ""),
                        ccs == null ? MimeTypes.getMIMEType(path.toFile()) : ccs.getMimeType(),
                        is);
            } catch (IOException ioe) {
                throw new Exception("Error creating content stream for update to Document [" + getPathAsString(rPath) + "].");
            }

            boolean major = true;
            // Any state other than MAJOR, including MINOR and NONE, checks in as a minor version.
            if (versionState.equals(VersioningState.MAJOR) == false) {
                major = false;
            }
            if (checkinComment == null) {
                checkinComment = "Updated via eSync";
            }

            // Put replace the PWC in the FileSystem with the CheckedIn Document
            outboundProcessor.setProcessing(path);
            try {
                // The private working copy is checked in, whichever version the path gave.
                Document pwc = (Document)inboundProcessor.getSession().getObject(document.getVersionSeriesCheckedOutId());
                document = (Document)inboundProcessor.getSession().getObject(pwc.checkIn(major, null, impl, checkinComment));
            } finally {
                // Also when the check-in fails, the stream is closed and the path goes back to the
                // sync cycles.
                IOUtils.closeQuietly(is);
                outboundProcessor.removeProcessing(path);
            }
            if (logger.isDebugEnabled()) {
                logger.debug("Checked in Document [{}].", getPathAsString(rPath));
            }
            // Remove the PWC
            try {
                // The input stream is closed before deleting so the working copy file is not held
                // open and the delete can succeed on systems that lock open files.
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException ioe) {
                    }
                }
                // The local copy of the working copy is removed now that its content is in the
                // checked-in version.
                deleteFromFileSystem(getFileSystemSyncPath().resolve(getRepositorySyncPath().relativize(rPath)));
            } catch (Exception e) {
                logger.error("Problem removing PWC [{}] from File System.", getFileSystemSyncPath().resolve(getRepositorySyncPath().relativize(rPath)));
            }

            return document;

        } catch (Exception e) {
            logger.error("Problem checking in Document [{}].", getPathAsString(rPath), e);
            return null;
        } finally {
            // Ensure the file System attributes are set back to read only
            path.toFile().setWritable(false, true);
        }
    }

    /**
     * Cancel the checkout of a Document in the Repository and remove the PWC from the local FileSystem.
     * @param path The FileSystem path of the existing PWC.
     */
    public void cancelCheckout (Path path) {

        Path rPath = getRepositorySyncPath(path);
        try {

            Document document = (Document)inboundProcessor.getSession().getObjectByPath(getPathAsString(rPath));
            if (((DocumentType) document.getType()).isVersionable() == false) {
                if (logger.isDebugEnabled()) {
                    logger.debug("Cancel Checkout of Document [{}] not possible. It's not a versioned Document in the Repository. Setting Read Only on FileSystem.", getPathAsString(rPath));
                }
                return;
            }

            // Try and get the latest version and cancel the checkout of that.
            if (!document.isVersionSeriesCheckedOut()) {
                throw new Exception("The Document [" + getPathAsString(rPath) + "] is not checked out.");
            }

            if (document.isLatestVersion() == false) {
                document = document.getObjectOfLatestVersion(false);
                rPath = rPath.getParent().resolve(document.getName());
                path = path.getParent().resolve(document.getName());
            }
            // Cancel the checkout of the private working copy.
            ((Document)inboundProcessor.getSession().getObject(document.getVersionSeriesCheckedOutId())).cancelCheckOut();
            if (logger.isDebugEnabled()) {
                logger.debug("Check out for Document [{}] has been cancelled.", getPathAsString(rPath));
            }

            // Remove the PWC file from the FileSystem
            try {
                deleteFromFileSystem(getFileSystemSyncPath().resolve(getRepositorySyncPath().relativize(rPath)));
            } catch (Exception e) {
                logger.error("Problem removing PWC [{}] from File System.", getFileSystemSyncPath().resolve(getRepositorySyncPath().relativize(rPath)));
            }


        } catch (Exception e) {
            logger.error("Unable to cancel checkout for Document [{}].", getPathAsString(rPath));
        }  finally {
            // Ensure the file System attributes are set back to read only
            path.toFile().setWritable(false, false);
        }
    }

    /**
     * Set this Configuration to be able to Repository deletions.
     * @param deleteEnabled Whether or not to include repository deletions as part of the synchronisation.
     */
    public void enableRepositoryDelete (boolean deleteEnabled) {
        getSyncConfiguration().enableRepositoryDelete(deleteEnabled);
    }

    /**
     * Returns whether or not this Synchroniser will include repository deletes as part of the synchronisation process.
     * @return true if this Synchroniser allows delete and false otherwise.
     */
    public boolean isRepositoryDeleteEnabled () {
        return getSyncConfiguration().isRepositoryDeleteEnabled();
    }

    /**
     * Deletes or, Unfiles from the Repository the File that was deleted in the FileSystem.
     * @param path The deleted FileSystem Path.
     */
    public void deleteFromRepository (Path path) {

        Path repositoryPath = getRepositorySyncPath(path);
        // With repository delete disabled, local deletions are never sent to the repository.
        if (isRepositoryDeleteEnabled() == false) {
            return;
        }

        try {

            CmisObject obj = inboundProcessor.getSession().getObjectByPath(InboundProcessor.getObjectPathAsString(repositoryPath));

            // If Unfiling then if it supported.
            if (isUnfilingEnabled() && !(obj instanceof Folder)) {
                if (logger.isDebugEnabled()) {
                    logger.debug(((isUnfilingEnabled() ? "Unfiling" : "Deleting") + " Document [{}]."), repositoryPath);
                }
                Folder parent = (Folder)inboundProcessor.getSession().getObjectByPath(InboundProcessor.getObjectPathAsString(repositoryPath.getParent()));
                ((Document)obj).removeFromFolder(parent);
                if (logger.isDebugEnabled()) {
                    logger.debug(("Document [{}] " + (isUnfilingEnabled() ? "Unfiled" : "Deleted") + "."), repositoryPath);
                }
            }
            else {
                if (logger.isDebugEnabled()) {
                    logger.debug(("Deleting " + (obj instanceof Folder ? "Folder" : "Document") + " [{}]."), repositoryPath);
                }
                // Both branches make the same call, so folders and documents are deleted the same
                // way.
                if (obj instanceof Folder) {
                    FileUtils.delete(obj.getId(), inboundProcessor.getSession());
                }
                else {
                    FileUtils.delete(obj.getId(), inboundProcessor.getSession());
                }
                if (logger.isDebugEnabled()) {
                    logger.debug((obj instanceof Folder ? "Folder" : "Document") + " [{}] Deleted.", repositoryPath);
                }
            }
        } catch (CmisObjectNotFoundException confe) {
            if (logger.isDebugEnabled()) {
                logger.debug(("Cannot " + (isUnfilingEnabled() ? "Unfile" : "Delete") + " object [{}] as it does not exist."), repositoryPath);
            }
        }  catch (Exception e) {
            logger.error(("Error while " + (isUnfilingEnabled() ? "Unfiling" : "Deleting") + " object [{}]."), repositoryPath, e);
        }
    }

    /**
     * Creates a File System object from the Repository.
     * @see ESync#createInFileSystem(Document)
     * @see ESync#createInFileSystem(Folder)
     *
     * @param object The Document or, Folder to create.
     */
    public void createInFileSystem (CmisObject object) {

        if (object instanceof Folder) {
            createInFileSystem((Folder)object);
        }
        else {
            createInFileSystem((Document)object);
        }

    }

    /**
     * Updates a File System object from the Repository.
     * @see ESync#createInFileSystem(Document)
     * @see ESync#createInFileSystem(Folder)
     *
     * @param object The Document or, Folder to create.
     */
    public void updateInFileSystem (CmisObject object) {

        // An update fully replaces the local copy, so it reuses the create path.
        if (object instanceof Document) {
            createInFileSystem((Document)object);
        }
        else {
            createInFileSystem((Folder)object);
        }
    }

    /**
     * Delete an object from the FileSystem.
     * @param relativePath The relative path of the object to delete within the Synchronisation.
     */
    public void deleteFromFileSystem (Path relativePath) {

        // normalize removes "." and ".." parts that the resolved relative path might contain.
        Path path = outboundProcessor.getSyncPath().resolve(relativePath).normalize();
        if (!Files.exists(path)) {
            return;
        }

        try {
            if (Files.isDirectory(path)) {

                Files.walkFileTree(path, new SimpleFileVisitor<Path>() {
                    @Override
                    public FileVisitResult visitFile (Path file, BasicFileAttributes attrs) throws IOException {
                        // Synced files can be read-only, and deleting them can fail on some
                        // platforms, so each one is made writable first.
                        file.toFile().setWritable(true, false);
                        Files.delete(file);
                        if (logger.isDebugEnabled()) {
                            logger.debug("Deleted Document [{}] from file system.", file);
                        }
                        return FileVisitResult.CONTINUE;
                    }

                    @Override
                    public FileVisitResult visitFileFailed (Path file, IOException exc) throws IOException {
                        // Try Deleting!
                        Files.delete(file);
                        return FileVisitResult.CONTINUE;
                    }

                    @Override
                    public FileVisitResult postVisitDirectory(Path dir, IOException exc) throws IOException {
                        // A directory is only deleted after all its entries are gone; a failed
                        // listing aborts the walk and is logged by the outer catch.
                        if (exc == null) {
                            Files.delete(dir);
                            if (logger.isDebugEnabled()) {
                                logger.debug("Deleted Folder [{}] from file system.", dir);
                            }
                            return FileVisitResult.CONTINUE;
                        } else {
                            // directory iteration failed; propagate exception
                            throw exc;
                        }
                    }
                });
            }

            // After a directory walk the path no longer exists, so this branch only runs for a
            // plain file.
            if (Files.isRegularFile(path)) {
                path.toFile().setWritable(true, false);
                Files.delete(path);
                if (logger.isDebugEnabled()) {
                    logger.debug("Deleted Document [{}] from file system.", path);
                }
            }
            // A removal made here is not a local deletion to send to the Repository.
            outboundProcessor.removeEntryFromSnapshots(path);

        } catch (Exception e) {
            logger.error("Error deleting [{}] from file system.", path);
        }
    }

    /**
     * Whether or not a Document exists in the FileSystem.
     * @param document The Document to check exists in the FileSystem.
     * @return true if it does exist and false otherwise.
     */
    public boolean checkExistsInFileSystem (Document document) {

        Path documentRelativePath = inboundProcessor.getSyncRelativePath(document.getPaths());
        Path path = outboundProcessor.getSyncPath().resolve(documentRelativePath).normalize();
        if (!Files.exists(path)) {
            return false;
        }

        return true;
    }

    /**
     * Rename an Object in the Repository from one path to another.
     * @param from The From Path.
     * @param to The To Path.
     */
    public void renameInRepository (Path from, Path to) {
        Map<String, String> properties = new HashMap<String, String>();
        properties.put(PropertyIds.NAME, to.getFileName().toString());
        CmisObject obj = null;
        try {
            obj = getInboundProcessor().getSession().getObjectByPath(getPathAsString(from));
            // Only the name property changes, so a move to another parent folder is not done here.
            obj.updateProperties(properties, true);
            return;
        } catch (CmisBaseException cbe) {
            if (obj == null) {
                logger.error("Unable to rename [{}] To [{}] in Repository. Will UNDO the rename in the FileSystem.", from, to);
            }
            else {
                logger.error("Unable to rename {} [{}] To [{}] in Repository. Will UNDO the rename in the FileSystem.",
                        new Object[]{obj instanceof Document ? "Document" : "Folder", from, to});
            }
            // The thrown RenameException tells the caller to undo the matching rename on the file
            // system.
            throw new RenameException("Error during rename of repository object.", cbe);
        }
    }

    /**
     * Rename an Object in the FileSystem from one path to another.
     * @param from The From Path.
     * @param to The To Path.
     */
    public void renameOnFileSystem (Path from, Path to) {
        // If the object is READONLY then first set WRITABLE then once complete reset back to READ ONLY
        File f = from.toFile();
        File t = to.toFile();
        File tmp = t;
        // Writability is read before the change so a read-only file can be made read-only again
        // afterwards.
        boolean isWritable = Files.isWritable(from);
        try {
            f.setWritable(true, false);
            Files.move(from, to);
        } catch (Exception e) {
            logger.error("Unable to rename {} [{}] To [{}] on FileSystem. Will UNDO the rename in the Repository.",
                    new Object[]{Files.isDirectory(from) ? "Directory" : "File", from, to, e});
            // If the move fails the file is still at its old path, so read-only is put back there
            // instead of on the target.
            tmp = f;
            throw new RenameException("Error during rename of file system object.", e);
        } finally {
            if (!isWritable) {
                tmp.setWritable(false, false);
            }
        }
    }

    /**
     * Toggle the syncing of the specified Folder and its descendants.
     * @param dir The directory Path.
     */
    public void toggleSync (Path dir) {
        if (outboundProcessor != null) {
            outboundProcessor.toggleSync(dir);
        }
    }

    /**
     * Sets the specified Folder to be syncing or not syncing.
     * @param path The directory Path.
     * @param sync Set to sync (true) or, not sync (false).
     */
    public void setSyncPath(Path path, boolean sync) {
        if (outboundProcessor != null) {
            outboundProcessor.setSyncPath(path, sync);
        }
    }

    /**
     * Change the Outbound Synchronisation period in seconds.
     * @param syncSeconds The period in seconds.
     */
    public void setOutboundSyncSeconds (int syncSeconds) {
        getSyncConfiguration().setOutboundSyncSeconds(syncSeconds);
    }

    /**
     * Change the Inbound Synchronisation period in seconds.
     * @param syncSeconds The period in seconds.
     */
    public void setInboundSyncSeconds (int syncSeconds) {
        getSyncConfiguration().setInboundSyncSeconds(syncSeconds);
    }
    /**
     * Returns the FileSystem Root Path for the Synchronisation.
     * @return the FileSystem Root Path for the Synchronisation.
     */
    public Path getFileSystemSyncPath () {
        return syncConfig.getFileSystemSyncPath();
    }

    /**
     * Returns the Repository Root Path for the Synchronisation.
     * @return the Repository Root Path for the Synchronisation.
     */
    public Path getRepositorySyncPath () {
        return syncConfig.getRepositorySyncPath();
    }

    /**
     * Whether or not to unfile this Object from the Repository or, delete it.
     * @param unfile if supported and true we UNFILE otherwise delete.
     * @return whether unfiling is now enabled.
     */
    public boolean enableUnfiling (boolean unfile) {
        if (unfile && inboundProcessor.isUnfilingSupported()) {
            // This inner check repeats the outer condition and is always true when reached.
            if (unfile && inboundProcessor.isUnfilingSupported()) {
                getSyncConfiguration().enableUnfiling(true);
            }
        }
        else {
            getSyncConfiguration().enableUnfiling(false);
        }
        return getSyncConfiguration().isUnfilingEnabled();
    }

    /**
     * Returns whether this Synchroniser will UNFILE a Document from the Repository when
     * the Document is deleted in the FileSystem.
     */
    public boolean isUnfilingEnabled () {
        return getSyncConfiguration().isUnfilingEnabled();
    }
    /**
     * Returns the Configuration for this ESync instance.
     * @return the configuration.
     */
    public SyncConfiguration getSyncConfiguration () {
        return syncConfig;
    }

    /**
     * Returns the SyncConfiguration as a JSONObject.
     * @return The JSONObject representation of the configuration.
     */
    @SuppressWarnings("unchecked")
    public JSONObject getJSONSyncConfiguration () {

        SyncConfiguration sc = getSyncConfiguration();

        JSONObject config = new JSONObject();
        config.put("id", sc.getId());
        config.put("name", sc.getName());

        JSONArray paths = new JSONArray();
        if (getOutboundProcessor() != null) {
            Map<Path, Boolean> syncFolders = getOutboundProcessor().getSyncFolders();
            // A TreeSet gives the sync folders in sorted order so the output is stable.
            Set<Path> sortedPaths = new TreeSet<Path>(syncFolders.keySet());
            for (Path key : sortedPaths) {
                JSONObject path = new JSONObject();
                path.put("path", getFileSystemSyncPath().relativize(key).toString());
                path.put("syncing", syncFolders.get(key));
                paths.add(path);
            }
        }
        config.put("paths", paths);

        Base64 base64 = new Base64();
        JSONArray ignores = new JSONArray();
        for (Pattern pattern : sc.getIgnorePatterns()) {
            JSONObject ignore = new JSONObject();
            // Patterns are Base64 encoded so regex characters come through JSON unchanged.
            ignore.put("base64", new String(base64.encode(pattern.pattern().getBytes())));
            ignores.add(ignore);
        }
        config.put("ignorePatterns", ignores);
        config.put("fileSystemRoot", getFileSystemSyncPath().toString());
        config.put("repositoryRoot", getRepositorySyncPath().toString());
        config.put("inboundSyncSeconds", sc.getInboundSyncSeconds());
        config.put("outboundSyncSeconds", sc.getOutboundSyncSeconds());
        config.put("repositoryDeleteEnabled", sc.isRepositoryDeleteEnabled());
        config.put("unfilingSupported", inboundProcessor.isUnfilingSupported());
        config.put("unfilingEnabled", sc.isUnfilingEnabled());
        config.put("syncDirection", sc.getSyncDirection().toString());
        config.put("repositoryUrl", sc.getRepositoryURL());
        config.put("repositoryUserName", sc.getRepositoryUserName());
        config.put("enabled", sc.isEnabled());
        config.put("repositoryId", sc.getRepositoryId());
        String encryptedPassword = null;
        try {
            // If decryption works the stored value is already encrypted and is output as it is;
            // otherwise it is treated as plain text and encrypted for output.
            encryptedPassword = Crypto.decrypt(syncConfig.getRepositoryPassword() , passPhrase);
            encryptedPassword = syncConfig.getRepositoryPassword();
        } catch (Exception e) {
            try {
                encryptedPassword = Crypto.encrypt(sc.getRepositoryPassword(), passPhrase);
            } catch (Exception e1) {
            }
        }
        config.put("repositoryPassword", encryptedPassword);

        if (sc.getProxyUserName() != null) {
            config.put("proxyUserName", sc.getProxyUserName());
            try {
                encryptedPassword = Crypto.decrypt(syncConfig.getProxyPassword() , this.passPhrase);
                encryptedPassword = syncConfig.getProxyPassword();
            } catch (Exception e) {
                try {
                    encryptedPassword = Crypto.encrypt(sc.getProxyPassword(), passPhrase);
                } catch (Exception e1) {
                }
            }
            config.put("proxyPassword", encryptedPassword);
        }

        Map<String, Collection<String>> mimeMappings = sc.getMimeMappings();
        if (!mimeMappings.isEmpty()) {
            JSONArray ja = new JSONArray();
            for (String documentType : mimeMappings.keySet()) {
                Collection<String> mimeList = mimeMappings.get(documentType);
                JSONObject jo = new JSONObject();
                jo.put("documentType", documentType);
                jo.put("mimeTypes", String.join(", ", mimeList));
                ja.add(jo);
            }
            config.put("mimeMappings", ja);
        }

        config.put("defaultFolderType", syncConfig.getFolderType());
        config.put("defaultDocumentType", syncConfig.getDocumentType());

        if (syncConfig.getAcceptAllCerts()) {
            config.put("acceptAllCerts", true);
        }

        return config;
    }

    /**
     * Add an Ignore pattern to this Synchronisation. The Ignore Pattern will be compiled as part
     * of this method.
     * @param ignorePattern The Ignore pattern to compile and add.
     */
    public void addIgnorePattern (String ignorePattern) {
        syncConfig.addIgnorePattern(ignorePattern);
    }

    /**
     * Add an Ignore pattern to this Synchronisation. It is assumed the pattern has already been comuiled.
     * @param ignorePattern The compiled Ignore pattern to add.
     */
    public void addIgnorePattern (Pattern ignorePattern) {
        syncConfig.addIgnorePattern(ignorePattern);
    }

    /**
     * Add the Ignore patterns to this Synchronisation.
     * @param ignorePatterns The List of compiled Ignore patterns to add.
     */
    public void addIgnorePatterns (List<Pattern> ignorePatterns) {
        syncConfig.addIgnorePatterns(ignorePatterns);
    }

    /**
     * Get the collection of Ignore patterns set on this Synchronisation.
     * @return THe collection of Ignore patterns set on this Synchronisation.
     */
    public Collection<Pattern> getIgnorePatterns () {
        return syncConfig.getIgnorePatterns();
    }

    /**
     * Returns whether or not the path or, children of the path are in the
     * process of being updated/created in either the FileSystem or, the Repository.
     * @param path The path to test for processing.
     * @return true if the file/dir or any of its children are in the process of
     *          being updated/created and false in all other cases.
     */
    public boolean isProcessing (Path path) {
        if (outboundProcessor.isProcessing(path) || inboundProcessor.isProcessing(path)) {
            return true;
        }
        return false;
    }

    /**
     * Returns whether or not an object should be synced.
     * This is determine by comparing state between the local FileSystem and the repository.
     * @param object The local FileSystem Path or, the repository CmisObject.
     * @return true if should be synced and false otherwise.
     */
    public boolean shouldSync (Object object) {
        if (object instanceof Path) {
            return shouldSync((Path)object);
        }
        if (object instanceof CmisObject) {
            return shouldSync((CmisObject)object);
        }

        return false;
    }

    /**
     * Returns the given repository Path as a String as used by the CMIS API.
     * @param path The repository path
     * @return The path as a String.
     */
    public static String getPathAsString (Path path) {
        return InboundProcessor.getObjectPathAsString(path);
    }
    
    /**
     * Returns the name of the configuration which we use as the save file name.
     * @return the name of the configuration.
     */
    public String getName () {
        return syncConfig.getName();
    }

    /**
     * Returns the current configuration; the supplied object is not applied.
     * @param json - configuration object
     * @return The JSONObject representation of the configuration.
     */
    public JSONObject updateConfiguration (JSONObject json) {
        return getJSONSyncConfiguration();
    }

    /**
     * Returns the current configuration; the supplied object is not applied.
     * @param obj - configuration object
     * @return The JSONObject representation of the configuration.
     */
    public JSONObject setConfiguration (JSONObject obj) {
        return getJSONSyncConfiguration();
    }
    
    /**
     * Set the Proxy details on the configuration.
     * @param proxyUser The user name to use when accessing the Proxy.
     * @param proxyPassword The password to use when accessing the Proxy.
     */
    public void setProxyDetails (String proxyUser, String proxyPassword) {
        syncConfig.setProxyUserName(proxyUser);
        syncConfig.setProxyPassword(proxyPassword);
    }

    /**
     * Return the Hashmap for the WebServices Bindings.
     * @param url The base URL of the Repository web services.
     * @return The session parameters for the WebServices binding.
     */
    public static Map<String, String> getRepositoryWebServiceParameters (String url) {
        Map<String, String> parameters = new HashMap<String, String>();
        parameters.put(SessionParameter.COMPRESSION, "true");
        parameters.put(SessionParameter.BINDING_TYPE, BindingType.WEBSERVICES.value());
        parameters.put(SessionParameter.WEBSERVICES_REPOSITORY_SERVICE, url + "/RepositoryService?wsdl");
        parameters.put(SessionParameter.WEBSERVICES_NAVIGATION_SERVICE, url + "/NavigationService?wsdl");
        parameters.put(SessionParameter.WEBSERVICES_OBJECT_SERVICE, url + "/ObjectService?wsdl");
        parameters.put(SessionParameter.WEBSERVICES_VERSIONING_SERVICE, url + "/VersioningService?wsdl");
        parameters.put(SessionParameter.WEBSERVICES_DISCOVERY_SERVICE, url + "/DiscoveryService?wsdl");
        parameters.put(SessionParameter.WEBSERVICES_MULTIFILING_SERVICE, url + "/MultiFilingService?wsdl");
        parameters.put(SessionParameter.WEBSERVICES_RELATIONSHIP_SERVICE, url + "/RelationshipService?wsdl");
        parameters.put(SessionParameter.WEBSERVICES_ACL_SERVICE, url + "/ACLService?wsdl");
        parameters.put(SessionParameter.WEBSERVICES_POLICY_SERVICE, url + "/PolicyService?wsdl");
        return parameters;
    }

    /**
     * Whether or not this is a new Synchroniser which has no existing sync state.
     * @return true if this is a new Synchroniser and false otherwise.
     */
    public boolean isNewSynchroniser () {
        return newSynchroniser;
    }
    
    /**
     * Return the Root Folder of the ESync Instance.
     * @return The Repository sync Folder.
     */
    protected Folder getRepositorySyncFolder () {
        return inboundProcessor.getSyncFolder();
    }

    protected boolean shouldSync (Path path) {

        // It may be at creation time that the Outbound Processor deems it not to
        // sync for example in a DropBox style sync.
        if (outboundProcessor.isSyncing(path.getParent()) == false) {
            return false;
        }

        Path cmisPath = getRepositorySyncPath().resolve(outboundProcessor.getRelativePath(path));
        CmisObject object = null;
        try {
            // Could be called as a result of a path move so if still in
            // the Repository return true
            object = inboundProcessor.getSession().getObjectByPath(InboundProcessor.getObjectPathAsString(cmisPath));
        } catch (CmisObjectNotFoundException conf) {
            return true;
        } catch (Exception e) {
            // Create a new Binding as it probably means its timed out
            object = inboundProcessor.getNewSession().getObjectByPath(InboundProcessor.getObjectPathAsString(cmisPath));
        }
        if (object == null) {
            return true;
        }
        // If the Document is checked out we do not sync.
        if (object instanceof Document) {
            if (((Document)object).isVersionSeriesCheckedOut()) {
                // A checked-out document's entry is removed from the snapshots, so the file is
                // looked at again after the checkout ends.
                outboundProcessor.removeEntryFromSnapshots(path);
                return false;
            }
        }
        return shouldSync(path, object);
    }


    protected boolean shouldSync (CmisObject object) {
        CmisObject o = object;
        List<String> paths = null;
        BaseTypeId type = null;
        if (o instanceof Folder) {
            type = BaseTypeId.CMIS_FOLDER;
            paths = ((Folder)o).getPaths();
        }
        else if (o instanceof Document) {
            type = BaseTypeId.CMIS_DOCUMENT;
            paths = ((Document)o).getPaths();
            // A document version that is not filed has no paths, so the paths of the latest
            // version are used.
            if (paths.isEmpty()) {
                o = ((Document)o).getObjectOfLatestVersion(false);
                paths = ((Document)o).getPaths();
            }
        }
        else {
            return false;
        }

        Path path = outboundProcessor.getSyncPath().resolve(inboundProcessor.getSyncRelativePath(paths)).normalize();
        Path parent = path;
        switch (type) {

            case CMIS_DOCUMENT:
                // For a document the syncing check applies to its containing folder; a folder is
                // checked itself.
                parent = parent.getParent();
                break;
        }

        // Ensure we're syncing
        if (!outboundProcessor.isSyncing(parent)) {
            return false;
        }

        // Both times are cut to whole seconds, e.g. 1700000000999 ms and 1700000000001 ms compare
        // equal, so clocks with different precision do not cause needless syncs.
        long lastModifiedDate = o.getLastModificationDate().getTimeInMillis() / 1000;

        try {
            // A local file as new or newer than the repository object is not downloaded.
            if ((Files.getLastModifiedTime(path).toMillis() / 1000) >= lastModifiedDate) {
                return false;
            }
        } catch (NoSuchFileException nsfe) {
            // OK. We should sync this.
            return true;
        } catch (IOException ioe) {
            logger.error("", ioe);
            return false;
        }
        return true;
    }

    /**
     * Documents get synchronised to the Repository when the file has a lastModified date
     * greater than the lastModified date of the Repository object.
     * @param path The FileSystem path.
     * @param object The Repository object.
     * @return false if the file is not newer than the Repository object and true otherwise.
     */
    protected boolean shouldSync (Path path, CmisObject object) {

        long lastModifiedDate = object.getLastModificationDate().getTimeInMillis() / 1000;
        // TODO If this is a Folder capture its descendants to avoid reviewing them each time.
        // A deletion will have to remove these descendants however.
        try {
            // Here the check runs the other way: only a strictly newer local file is uploaded, so
            // equal seconds mean nothing to do.
            if ((Files.getLastModifiedTime(path).toMillis() / 1000) <= lastModifiedDate) {
                return false;
            }
        } catch (NoSuchFileException nsfee) {
            if (logger.isDebugEnabled()) {
                logger.debug("Document [{}] was removed from file system between snapshots.", path);
            }
            // A file removed between snapshots counts as needing a sync so the deletion is still
            // handled.
            return true;
        } catch (IOException ioe) {
            logger.error("", ioe);
            return false;
        }
        return true;
    }

    private Path getRepositorySyncPath (Path path) {
        return getRepositorySyncPath().resolve(getFileSystemSyncPath().relativize(path));
    }

    /**
     * Creates the Latest Version of this Document in the FileSystem.
     */
    private void createInFileSystem (Document document) {

        boolean versionable = ((DocumentType) document.getType()).isVersionable();
        boolean isWritable = true;
        if (document.isLatestVersion() == false) {
            document = document.getObjectOfLatestVersion(false);
        }
        // Resolve the relative path against the path of the Sync Directory.
        Path documentRelativePath = inboundProcessor.getSyncRelativePath(document.getPaths());
        Path path = outboundProcessor.getSyncPath().resolve(documentRelativePath).normalize();
        boolean created = false;
        Path file = null;

        try {
            getOrCreateFileSystemFolder(path.getParent());
        } catch (Exception e) {
            logger.error(e.getLocalizedMessage(), e);
            // Removing the entry makes the next inbound cycle retry this document.
            inboundProcessor.removeEntryFromWorkingSnapshot(getRepositorySyncPath().resolve(documentRelativePath));
            return;
        }

        try {
            // Set Writable prior to over writing the document as a subsequent deletion will be of the PWC including
            // setting READ ONLY.
            try {
                if (Files.exists(path)) {
                    file = path;
                    isWritable = Files.isWritable(file);
                    // An existing file is made writable before overwriting it; its earlier state
                    // is kept to decide whether it goes back to read-only.
                    file.toFile().setWritable(true, false);
                }
                else {
                    file = Files.createFile(path);
                    created = true;
                }
            } catch (FileAlreadyExistsException ignore) {
                file = path;
                isWritable = Files.isWritable(file);
                file.toFile().setWritable(true, false);
            }
            try {
                // A zero or negative content length skips the download and empties the file, and
                // the finally block still sets the timestamp.
                if (document.getContentStreamLength() <= 0) {
                    // Don't download an empty file.
                    Files.write(file, new byte[0]);
                    return;
                }
                FileUtils.download(document.getId(), file.toString(), inboundProcessor.getSession());
            } catch (NullPointerException npe) {
            }

            // Versioned Documents and files that were read only are left READONLY.
            if (versionable ||!isWritable) {
                // Versioned documents stay read-only so edits go through checkout; files that were
                // read-only before stay that way.
                file.toFile().setWritable(false, false);
            }
            if (logger.isDebugEnabled()) {
                logger.debug("Document [{}] " + (created ? "created" : "replaced") + ".", file);
            }
        } catch (Exception e) {
            logger.error("Error while downloading [{}] from Repository to Path [{}],", new Object[]{document.getName(), file, e});
        } finally {
            if (file != null) {
                try {
                    // The repository time is copied so the next outbound check does not see the
                    // file as newer.
                    Files.setLastModifiedTime(file, FileTime.from(document.getLastModificationDate().getTimeInMillis(), TimeUnit.MILLISECONDS));
                } catch (IOException ioe) {
                    logger.error("Exception setting last modified time on File [{}].", file, ioe);
                }
            }
        }
    }

    /**
     * synchronized stops two callers building the same folder path at once on this instance.
     */
    private synchronized Folder getOrCreateRepositoryFolder (Path path) {
        try {
            return FileUtils.getFolder(getPathAsString(path), inboundProcessor.getSession());
        } catch (Exception e) {
            Folder folder = getRepositorySyncFolder();
            // The sync root itself is returned and never created.
            if (getRepositorySyncPath().equals(path)) {
                return folder;
            }
            else {
                return createRepositoryFolder(folder, path);
            }
        }
    }

    private Folder createRepositoryFolder (Folder folder, Path path) {

        // Each missing part of the path is created one level at a time below the sync folder.
        Path relativePath = getRepositorySyncPath().relativize(path).normalize();
        Iterator<Path> it = relativePath.iterator();
        while (it.hasNext()) {
            Path p = it.next();
            Path folderPath = Paths.get(folder.getPath(),p.toString());
            try {
                folder = FileUtils.getFolder(getPathAsString(folderPath), inboundProcessor.getSession());
            } catch (CmisObjectNotFoundException confe) {
                try {
                    folder = FileUtils.createFolder(folder.getPath(),
                        getPathAsString(p), syncConfig.getFolderType(), inboundProcessor.getSession());
                } catch (CmisContentAlreadyExistsException e) {
                    // It exists now, so carry on from it.
                    folder = FileUtils.getFolder(getPathAsString(folderPath), inboundProcessor.getSession());
                }
            }
        }
        return folder;
    }


    /**
     * synchronized stops two callers creating the same local folder at once on this instance.
     */
    private synchronized Path getOrCreateFileSystemFolder (Path path) {
        try {
            if (Files.exists(path)) {
                return path;
            }
        } catch (Exception e) {
        }
        try {
            outboundProcessor.createFolder(path);
        } catch (IOException ioe) {
            logger.error("Error creating Folder [{}]", path, ioe);
        }
        return path;
    }

    public boolean ignorePatternMatch(Path path) {

        // Check the path against all of the ignore patterns that have been specified.
        for (Pattern pattern : syncConfig.getIgnorePatterns()) {
            // matches needs the whole path string to match, not just part of it.
            if (pattern.matcher(path.toString()).matches()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Is the Repository endpoint up and available and running?
     * @return true if it is up and false otherwise.
     */
    public boolean isRepositoryAvailable () {
        return inboundProcessor.isRepositoryAvailable();
    }

    /**
     * Is the FileSystem endpoint up and available?
     * @return true if it is up and false otherwise.
     */
    public boolean isFileSystemAvailable () {
        return outboundProcessor.isFileSystemAvailable();
    }

    private void createInFileSystem (Folder folder) {

        Path path = getFileSystemSyncPath().resolve(inboundProcessor.getRelativePath(Paths.get(folder.getPath())));
        try {
            if (!Files.exists(path)) {
                path = outboundProcessor.createFolder(path);
                // Set the last modification time to be that of the folder in the repository.
                Files.setLastModifiedTime(path, FileTime.from(folder.getLastModificationDate().getTimeInMillis(),
                        TimeUnit.MILLISECONDS));
                if (logger.isDebugEnabled()) {
                    logger.debug("Folder [" + path + "] created.");
                }
            }
            // We do not tag it as processing in case it is actually a normal file.
            if (!Files.isDirectory(path)) {
                throw new FileAlreadyExistsException("Error Path [" + path + "] is not a directory.");
            }
        } catch (FileAlreadyExistsException faee) {
            logger.error("Unable to create Folder because a normal file exists with this name [" + path +"].");
        } catch (Exception e) {
            logger.error("", e);
        }
    }

    /**
     * Checks the type is valid given the type's BaseTypeId.
     * @param type The type to check.
     * @param baseType The base type to checl against.
     * @throws SyncConfigurationException if either the type does not exist or, if
     *  the base type does not match the type.
     */
    void checkValidType (String type, BaseTypeId baseType) {

        ObjectType ot = null;
        try {
            ot = getInboundProcessor().getSession().getTypeDefinition(type);
        } catch (Exception ignore) {
            throw new SyncConfigurationException("The type [" + type + "] does not exist in the Repository.");
        }

        // A type definition whose id differs from the requested name passes without the base-type
        // check.
        if (ot.getId().equals(type)) {
            if (ot.getBaseTypeId().equals(baseType)) {
                return;
            }
            else {
                throw new SyncConfigurationException("The type [" + type  + "] exists but does not have " +
                        "a base type of [" + baseType + "]");
            }
        }
    }

    public Path getRepositoryPathAsFileSystemPath (Document document) {
        Path documentRelativePath = inboundProcessor.getSyncRelativePath(document.getPaths());
        return outboundProcessor.getSyncPath().resolve(documentRelativePath).normalize();
    }

    /**
     * Main method to start an ESync running.
     */
    public static void main (String[] args) throws Exception {

        SyncConfiguration sc;
        ESync s1;

        sc = new SyncConfiguration (
                "Test Sync",
                "http://localhost:8080/chemistry/services",
                "c:/tmp/test",
                "/My_Folder-0-0/My_Folder-1-0/My_Folder-2-0",
                "test",
                "");

        s1 = new ESync(sc, "This is a test password phrase");
        // Set to a versioned Document.
        sc.setDocumentType("VersionableType");
        s1.setSyncDirection(SyncDirectionEnum.TO_REPOSITORY);
        
        try {
            s1.startup();
        } catch (ShutdownException se) {
            logger.error(se.getLocalizedMessage());
            return;
        }
        System.out.println(s1.getJSONSyncConfiguration());

    }

}
