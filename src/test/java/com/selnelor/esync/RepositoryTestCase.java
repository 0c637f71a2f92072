/*
 * Base class for the tests that need a live repository: for each test it creates a uniquely named
 * Folder under the repository root and a local temporary directory, builds a Synchroniser that
 * syncs one to the other, and shuts it down after the test. Shared helpers look objects up by
 * path, returning null when absent, write local files, create repository documents and poll a
 * condition until it holds or 30 seconds pass.
 */
package com.selnelor.esync;

import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.apache.chemistry.opencmis.client.api.CmisObject;
import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.client.api.Folder;
import org.apache.chemistry.opencmis.client.api.Session;
import org.apache.chemistry.opencmis.client.runtime.SessionFactoryImpl;
import org.apache.chemistry.opencmis.commons.PropertyIds;
import org.apache.chemistry.opencmis.commons.SessionParameter;
import org.apache.chemistry.opencmis.commons.data.ContentStream;
import org.apache.chemistry.opencmis.commons.exceptions.CmisObjectNotFoundException;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Runs each test against its own new Folder in the repository server on localhost:8080 and its own
 * local directory, syncing every second.
 */
public abstract class RepositoryTestCase {

    protected static final String URL = "http://localhost:8080/chemistry/services";

    protected static final String PASS_PHRASE = "test pass phrase";

    /**
     * Created on first use and shared by every test in the run, so only one login is made as user
     * "test".
     */
    private static Session session;

    /**
     * JUnit creates a fresh temporary directory for each test and deletes it afterwards, so no
     * local files are carried from one test to the next.
     */
    @Rule
    public TemporaryFolder temporaryFolder = new TemporaryFolder();

    protected Folder repositoryFolder;

    protected Path localFolder;

    protected ESync eSync;

    @Before
    public void createFolders() throws IOException {
        Map<String, String> properties = new HashMap<String, String>();
        properties.put(PropertyIds.OBJECT_TYPE_ID, "cmis:folder");
        // A random name keeps each test, and each run, in its own repository Folder even though
        // nothing removes these Folders.
        properties.put(PropertyIds.NAME, "esync-" + UUID.randomUUID());
        repositoryFolder = getSession().getRootFolder().createFolder(properties);
        localFolder = temporaryFolder.newFolder("local").toPath();
    }

    @After
    public void shutdownSynchroniser() {
        if (eSync != null) {
            // Null when a test never built a Synchroniser, for example when construction failed.
            eSync.shutdown();
        }
    }

    protected static Session getSession() {
        if (session == null) {
            Map<String, String> parameters = ESync.getRepositoryWebServiceParameters(URL);
            parameters.put(SessionParameter.USER, "test");
            parameters.put(SessionParameter.REPOSITORY_ID, "A1");
            session = SessionFactoryImpl.newInstance().createSession(parameters);
            // With caching off, each lookup asks the server again, which the polling in await
            // relies on to see changes made by the sync cycles.
            session.getDefaultContext().setCacheEnabled(false);
        }
        return session;
    }

    protected SyncConfiguration newConfiguration() {
        SyncConfiguration config = new SyncConfiguration("test", URL, localFolder.toString(),
                repositoryFolder.getPath(), "test", "secret");
        // One-second cycles in both directions keep the awaited changes well inside the 30-second
        // timeout.
        config.setInboundSyncSeconds(1);
        config.setOutboundSyncSeconds(1);
        return config;
    }

    /**
     * Creates a synchroniser of a new configuration in the direction, not yet started.
     */
    protected ESync connect(SyncDirectionEnum direction) {
        SyncConfiguration config = newConfiguration();
        config.setSyncDirection(direction);
        eSync = new ESync(config, PASS_PHRASE);
        return eSync;
    }

    /**
     * Returns the started Synchroniser so that tests can chain calls onto it.
     */
    protected ESync start(SyncDirectionEnum direction) {
        connect(direction).startup();
        return eSync;
    }

    /**
     * Returns the repository object at the path relative to the test Folder, or null.
     */
    protected CmisObject find(String relativePath) {
        return findByPath(repositoryFolder.getPath() + "/" + relativePath);
    }

    protected static CmisObject findByPath(String path) {
        try {
            return getSession().getObjectByPath(path);
        } catch (CmisObjectNotFoundException e) {
            // Absence is reported as null so that await conditions can simply compare against
            // null.
            return null;
        }
    }

    /**
     * Creates a document with the content in the repository Folder.
     */
    protected static Document createDocument(Folder folder, String name, String type, String content) {
        Map<String, String> properties = new HashMap<String, String>();
        properties.put(PropertyIds.OBJECT_TYPE_ID, type);
        properties.put(PropertyIds.NAME, name);
        // The versioning state is passed as null, leaving it to the repository.
        return folder.createDocument(properties, contentStream(name, content), null);
    }

    protected static ContentStream contentStream(String name, String content) {
        return getSession().getObjectFactory().createContentStream(name, content.length(), "text/plain",
                new ByteArrayInputStream(content.getBytes()));
    }

    protected Path write(String relativePath, String content) throws IOException {
        Path path = localFolder.resolve(relativePath);
        // Parent directories are created first so that nested relative paths such as "a/b.txt" can
        // be written.
        Files.createDirectories(path.getParent());
        return Files.write(path, content.getBytes());
    }

    /**
     * Whether the owner may write the file, as root may write any file.
     */
    protected static boolean isWritable(Path path) throws IOException {
        return Files.getPosixFilePermissions(path).contains(PosixFilePermission.OWNER_WRITE);
    }

    protected static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // Deadline of 30 seconds from now; with the 250 ms pause below, the condition is checked
        // about 120 times before the test fails.
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("Timed out waiting until " + what);
            }
            Thread.sleep(250);
        }
    }

    /**
     * Waits until a new file has reached the repository, so that a sync cycle has run since.
     */
    protected void awaitCycle() throws Exception {
        // A fresh name guarantees that the file cannot already be in the repository, so seeing it
        // there proves that an outbound cycle has run after this call.
        String name = "cycle-" + UUID.randomUUID() + ".txt";
        write(name, "cycle");
        await(name + " is uploaded", () -> find(name) != null);
    }
}
