/*
 * Tests the Synchroniser against the repository server that RepositoryTestCase connects to:
 * connecting and failing to start, exporting its configuration, checking documents out and in,
 * unfiling on delete, and running the program's entry point. Each test builds its own Synchroniser
 * through connect or start, so the base class shuts it down after the test, and the tests that
 * start sync cycles poll with await instead of sleeping a fixed time.
 */
package com.selnelor.esync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.selnelor.esync.exceptions.StartupException;
import com.selnelor.util.Crypto;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.util.Map;
import java.util.UUID;

import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.client.runtime.SessionFactoryImpl;
import org.apache.chemistry.opencmis.commons.SessionParameter;
import org.apache.chemistry.opencmis.commons.enums.VersioningState;

import org.apache.chemistry.opencmis.commons.impl.json.JSONArray;
import org.apache.chemistry.opencmis.commons.impl.json.JSONObject;
import org.junit.Test;

public class ESyncTest extends RepositoryTestCase {

    @Test
    public void connectsToTheSyncFolder() {
        connect(SyncDirectionEnum.BI_DIRECTIONAL);

        // The inbound processor must resolve the configured repository path to the very Folder
        // that the base class created for this test.
        assertEquals(repositoryFolder.getId(), eSync.getInboundProcessor().getSyncFolder().getId());
        assertEquals("A1", eSync.getSyncConfiguration().getRepositoryId());
    }

    @Test
    public void unreachableRepositoryOrMissingFolderFailsToStart() {
        // Both failures must surface as StartupException from the constructor: first a server
        // address on port 1, which the test expects to be unreachable, then a repository path
        // under the test Folder that was never created.
        assertThrows(StartupException.class, () -> new ESync(new SyncConfiguration("test",
                "http://localhost:1/chemistry/services", localFolder.toString(), repositoryFolder.getPath(),
                "test", ""), PASS_PHRASE));
        assertThrows(StartupException.class, () -> new ESync(new SyncConfiguration("test", URL,
                localFolder.toString(), repositoryFolder.getPath() + "/missing", "test", ""), PASS_PHRASE));
    }

    @Test
    public void exportsTheConfigurationWithEncryptedPasswords() throws Exception {
        // The folders are created before connect so that the Synchroniser registers them while it
        // is built, and the toggle below then has a child Folder to carry along.
        Files.createDirectories(localFolder.resolve("a/b"));
        connect(SyncDirectionEnum.TO_REPOSITORY);
        eSync.addIgnorePattern(".*\\.tmp");
        eSync.toggleSync(localFolder.resolve("a"));

        JSONObject json = eSync.getJSONSyncConfiguration();

        // Toggling "a" switches off "a" and every registered Folder under it, so both entries are
        // exported with syncing false and paths relative to the local root.
        assertEquals("[{\"path\":\"a\",\"syncing\":false},{\"path\":\"a\\/b\",\"syncing\":false}]",
                ((JSONArray) json.get("paths")).toJSONString());
        // Ignore patterns are exported as Base64 text rather than as raw regular expressions.
        assertEquals("[{\"base64\":\"LipcLnRtcA==\"}]", ((JSONArray) json.get("ignorePatterns")).toJSONString());
        assertEquals("TO_REPOSITORY", json.get("syncDirection"));
        assertEquals(localFolder.toString(), json.get("fileSystemRoot"));
        assertEquals(repositoryFolder.getPath(), json.get("repositoryRoot"));
        // The JSON parser yields whole numbers as Long, which is why the expected value is 1L
        // rather than 1.
        assertEquals(1L, json.get("outboundSyncSeconds"));
        assertEquals("A1", json.get("repositoryId"));
        assertEquals("cmis:document", json.get("defaultDocumentType"));
        String password = (String) json.get("repositoryPassword");
        assertEquals("secret", Crypto.decrypt(password, PASS_PHRASE));
        // A different pass phrase must fail to decrypt rather than return wrong text.
        assertThrows(GeneralSecurityException.class, () -> Crypto.decrypt(password, "another pass phrase"));

        // An encrypted password is decrypted for the login and exported as it is.
        SyncConfiguration encrypted = new SyncConfiguration("test", URL, localFolder.toString(),
                repositoryFolder.getPath(), "test", password);
        assertEquals(password, new ESync(encrypted, PASS_PHRASE).getJSONSyncConfiguration().get("repositoryPassword"));
    }

    @Test
    public void checksOutChecksInAndCancels() throws Exception {
        // The document type is set before startup so that the uploaded document is created as a
        // versionable type and can be checked out.
        connect(SyncDirectionEnum.BI_DIRECTIONAL).getSyncConfiguration().setDocumentType("VersionableType");
        eSync.startup();
        Path file = write("doc.txt", "first");
        await("the document is uploaded", () -> find("doc.txt") != null);

        assertNotNull(eSync.checkout(file));
        // Checking out must leave the local file writable by its owner so that it can be edited.
        assertTrue(isWritable(file));
        assertTrue(eSync.isCheckedOut(file));
        Files.write(file, "second".getBytes());
        Document checkedIn = eSync.checkin(file, VersioningState.MAJOR, "edited");
        // A major check-in of the first version yields version label 2.0.
        assertEquals("2.0", checkedIn.getVersionLabel());
        // Six bytes is the length of "second", which shows that the edited content reached the
        // repository.
        assertEquals(6, ((Document) find("doc.txt")).getContentStreamLength());
        assertFalse(eSync.isCheckedOut(file));

        // The file is awaited before the next checkout, as the test does not take it to be present
        // straight after check-in.
        await("the new version is downloaded", () -> Files.exists(file));
        eSync.checkout(file);
        eSync.cancelCheckout(file);
        assertFalse(eSync.isCheckedOut(file));
        // Once checkout is cancelled nothing is checked out, so check-in returns null.
        assertNull(eSync.checkin(file, VersioningState.MAJOR, null));

        // A check-in that the repository refuses leaves the file to the sync cycles.
        await("the document is downloaded again", () -> Files.exists(file));
        // A second session as user "other" checks the document out, so the check-in by the test
        // user below is refused by the repository.
        Map<String, String> parameters = ESync.getRepositoryWebServiceParameters(URL);
        parameters.put(SessionParameter.USER, "other");
        parameters.put(SessionParameter.REPOSITORY_ID, "A1");
        ((Document) SessionFactoryImpl.newInstance().createSession(parameters)
                .getObjectByPath(repositoryFolder.getPath() + "/doc.txt")).checkOut();
        assertNull(eSync.checkin(file, VersioningState.MAJOR, null));
        // The refused check-in must not leave the file marked as processing, or the sync cycles
        // would skip it from then on.
        assertFalse(eSync.isProcessing(file));
    }

    @Test
    public void unfilingLeavesTheDocumentUnfiled() throws Exception {
        start(SyncDirectionEnum.TO_REPOSITORY);
        // Unfiling has to be enabled before the file is written, so that deleting it later unfiles
        // the document instead of deleting it.
        assertTrue(eSync.enableUnfiling(true));
        Path file = write("doc.txt", "content");
        await("the document is uploaded", () -> find("doc.txt") != null);
        String id = find("doc.txt").getId();

        Files.delete(file);

        await("the document is unfiled", () -> find("doc.txt") == null);
        // The document is looked up by id because it can no longer be found by path; having no
        // parents shows that it was unfiled rather than deleted.
        assertTrue(((Document) getSession().getObject(id)).getParents().isEmpty());
    }

    @Test
    public void theProgramUploadsItsFolder() throws Exception {
        // The system property shortens the outbound cycle to one second, so the file is uploaded
        // within the await timeout.
        System.setProperty("esync.outbound.sync.seconds", "1");
        // A random name keeps a file from an earlier run from satisfying the await below.
        String name = "main-" + UUID.randomUUID() + ".txt";
        Files.createDirectories(Paths.get("c:/tmp/test"));
        Files.write(Paths.get("c:/tmp/test", name), "content".getBytes());

        ESync.main(new String[0]);

        String path = "/My_Folder-0-0/My_Folder-1-0/My_Folder-2-0/" + name;
        await("the file is uploaded", () -> findByPath(path) != null);
        // The uploaded document must take the type VersionableType.
        assertEquals("VersionableType", findByPath(path).getType().getId());
    }
}
