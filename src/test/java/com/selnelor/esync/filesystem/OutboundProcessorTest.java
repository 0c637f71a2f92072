/*
 * Tests the outbound side, which carries local file changes into the repository. It covers
 * creates, content updates, renames and deletes, an update to a checked-out document, and a rename
 * the repository refuses. It also covers ignore patterns, folders with sync switched off, the
 * delete-source direction and a deletion made while no sync runs. Most tests start the background
 * sync and poll the repository with await. The checked-out case instead calls createInRepository
 * and updateInRepository directly under NO_SYNC, so no background run interferes.
 */
package com.selnelor.esync.filesystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.selnelor.esync.ESync;
import com.selnelor.esync.RepositoryTestCase;
import com.selnelor.esync.SyncDirectionEnum;
import com.selnelor.esync.exceptions.ShutdownException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.FileTime;
import java.util.stream.Stream;

import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.client.api.Folder;
import org.junit.Test;

public class OutboundProcessorTest extends RepositoryTestCase {

    @Test
    public void newChangedRenamedAndDeletedFilesReachTheRepository() throws Exception {
        // The document type is set before startup so the first upload already uses it.
        connect(SyncDirectionEnum.TO_REPOSITORY).getSyncConfiguration().setDocumentType("VersionableType");
        eSync.startup();

        // Writing into a/b requires both folders to exist in the repository before the document is
        // created there.
        Path file = write("a/b/new.txt", "first");
        await("the document is created", () -> find("a/b/new.txt") != null);
        Document document = (Document) find("a/b/new.txt");
        assertEquals("VersionableType", document.getType().getId());

        Files.write(file, "second".getBytes());
        // The modification time is pushed five seconds ahead so the edit is clearly later than the
        // upload.
        Files.setLastModifiedTime(file, FileTime.fromMillis(System.currentTimeMillis() + 5000));
        // "second" is six bytes, so a length of 6 means the new content arrived. One check-in is
        // expected to give the label 1.1.
        await("a new version is checked in", () -> ((Document) find("a/b/new.txt")).getContentStreamLength() == 6);
        assertEquals("1.1", ((Document) find("a/b/new.txt")).getVersionLabel());

        Files.move(file, file.resolveSibling("renamed.txt"));
        await("the document is renamed", () -> find("a/b/renamed.txt") != null);
        // The same version series shows the rename moved the existing document rather than
        // deleting it and creating a new one.
        assertEquals(document.getVersionSeriesId(), ((Document) find("a/b/renamed.txt")).getVersionSeriesId());

        Files.delete(file.resolveSibling("renamed.txt"));
        // The file goes first because Files.delete refuses a non-empty directory. Only b must
        // disappear from the repository; its parent a stays.
        Files.delete(file.getParent());
        await("the folder is deleted", () -> find("a/b") == null);
        assertNotNull(find("a"));
    }

    @Test
    public void aChangeToACheckedOutDocumentIsKeptForLater() throws Exception {
        connect(SyncDirectionEnum.NO_SYNC).getSyncConfiguration().setDocumentType("VersionableType");
        Path file = write("doc.txt", "first");
        // Under NO_SYNC nothing runs in the background, so these direct calls are the only ones
        // touching the document.
        eSync.createInRepository(file);
        ((Document) find("doc.txt")).checkOut();
        Files.write(file, "second".getBytes());
        FileTime edited = FileTime.fromMillis(System.currentTimeMillis() + 5000);
        Files.setLastModifiedTime(file, edited);

        eSync.updateInRepository(file);

        // The local modification time stays at the edited value, so the change still looks pending
        // and a later run can retry it.
        assertEquals(edited, Files.getLastModifiedTime(file));
        // toRealPath resolves links so the path can equal the targets read from /proc/self/fd,
        // where each entry of this Linux process links to one open file. No entry may point at the
        // synced file.
        String real = file.toRealPath().toString();
        try (Stream<Path> open = Files.list(Paths.get("/proc/self/fd"))) {
            assertTrue("the file is closed", open.noneMatch(fd -> real.equals(linkTarget(fd))));
        }
    }

    /**
     * Returns null when an entry cannot be read, for example one closed between listing and
     * reading. A null never equals the real path.
     */
    private static String linkTarget(Path link) {
        try {
            return Files.readSymbolicLink(link).toString();
        } catch (IOException e) {
            return null;
        }
    }

    @Test
    public void aRenameTheRepositoryRefusesIsUndone() throws Exception {
        start(SyncDirectionEnum.TO_REPOSITORY);
        Path file = write("name.txt", "content");
        await("the document is created", () -> find("name.txt") != null);

        // The test expects the repository to refuse this name; the process then restores the old
        // local name.
        Files.move(file, file.resolveSibling("bad:name.txt"));

        await("the rename is undone", () -> Files.exists(file) && !Files.exists(file.resolveSibling("bad:name.txt")));
        // After another cycle the repository document must still exist under its old name, so the
        // failed rename did not turn into a deletion.
        awaitCycle();
        assertNotNull(find("name.txt"));
    }

    @Test
    public void ignoredFilesAndSwitchedOffFoldersStayOutBothWays() throws Exception {
        start(SyncDirectionEnum.BI_DIRECTIONAL);
        // The Java literal yields the regex .*\.tmp, so it matches any name ending in .tmp,
        // whether local or remote.
        eSync.addIgnorePattern(".*\\.tmp");
        Path kept = write("off/kept.txt", "kept");
        write("ignored.tmp", "ignored");
        createDocument(repositoryFolder, "remote.tmp", "cmis:document", "ignored");
        // The folder is synced once first, so switching it off later leaves an existing repository
        // copy that must stay untouched.
        await("the folder is synced", () -> find("off/kept.txt") != null);

        // Switches sync off for the off folder. The delete, the new local file and the new remote
        // document below must each stay on their own side.
        eSync.toggleSync(localFolder.resolve("off"));
        Files.delete(kept);
        write("off/new.txt", "new");
        createDocument((Folder) find("off"), "remote.txt", "cmis:document", "remote");
        awaitCycle();
        awaitCycle();
        assertNull(find("ignored.tmp"));
        assertFalse(Files.exists(localFolder.resolve("remote.tmp")));
        assertNotNull(find("off/kept.txt"));
        assertNull(find("off/new.txt"));
        assertFalse(Files.exists(localFolder.resolve("off/remote.txt")));

        eSync.toggleSync(localFolder.resolve("off"));
        // Toggling again switches the folder back on, and the new files then cross in both
        // directions.
        await("the folder syncs again", () -> find("off/new.txt") != null
                && Files.exists(localFolder.resolve("off/remote.txt")));
    }

    @Test
    public void deleteSourceKeepsTheRepositoryCopy() throws Exception {
        start(SyncDirectionEnum.TO_REPOSITORY_DELETE_SOURCE);
        Path file = write("moved.txt", "content");

        // Moved means uploaded and then removed locally. After another cycle the repository copy
        // must remain, so removing the source is not synced as a deletion.
        await("the file is moved", () -> find("moved.txt") != null && !Files.exists(file));
        awaitCycle();
        assertNotNull(find("moved.txt"));
    }

    @Test
    public void aDeletionWhileStoppedIsSyncedAfterARestart() throws Exception {
        start(SyncDirectionEnum.BI_DIRECTIONAL);
        Path gone = write("gone.txt", "gone");
        write("kept.txt", "kept");
        // Two snapshot entries mean the inbound side knows both files before the stop.
        await("both are synced", () -> eSync.getInboundProcessor().getSnapshot().size() == 2);
        eSync.shutdown();
        // A stopped instance cannot be started again, so a new one is built from the same
        // configuration below.
        assertThrows(ShutdownException.class, eSync::startup);

        Files.delete(gone);
        // Without the repository side, which restores files it still holds.
        eSync.getSyncConfiguration().setSyncDirection(SyncDirectionEnum.TO_REPOSITORY);
        eSync = new ESync(eSync.getSyncConfiguration(), PASS_PHRASE);
        eSync.startup();

        await("the deletion is synced", () -> find("gone.txt") == null);
        assertNotNull(find("kept.txt"));
    }
}
