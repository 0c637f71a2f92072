/*
 * Tests the inbound side, which carries repository changes onto the local file system. It covers
 * new folders and documents, content replacement, renames, deletes and check-outs, and stopping
 * the thread during a download. Local state is polled with await through read, which turns a
 * missing file into null.
 */
package com.selnelor.esync.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.selnelor.esync.RepositoryTestCase;
import com.selnelor.esync.SyncDirectionEnum;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.apache.chemistry.opencmis.client.api.Document;
import org.apache.chemistry.opencmis.client.api.Folder;
import org.junit.Test;

public class InboundProcessorTest extends RepositoryTestCase {

    /**
     * Returns null instead of throwing while the file is missing or unreadable, so await
     * conditions simply stay false until it appears.
     */
    private static String read(Path path) {
        try {
            return new String(Files.readAllBytes(path));
        } catch (IOException e) {
            return null;
        }
    }

    @Test
    public void repositoryChangesReachTheFileSystem() throws Exception {
        start(SyncDirectionEnum.FROM_REPOSITORY);
        Folder folder = repositoryFolder.createFolder(Map.of("cmis:name", "f", "cmis:objectTypeId", "cmis:folder"));
        repositoryFolder.createFolder(Map.of("cmis:name", "empty", "cmis:objectTypeId", "cmis:folder"));
        createDocument(folder, "versioned.txt", "VersionableType", "versioned");
        Document plain = createDocument(folder, "plain.txt", "cmis:document", "plain");
        Path versioned = localFolder.resolve("f/versioned.txt");
        Path local = localFolder.resolve("f/plain.txt");

        // The empty folder must be created locally too, not only folders that hold documents.
        await("the documents are downloaded", () -> "versioned".equals(read(versioned)) && "plain".equals(read(local))
                && Files.isDirectory(localFolder.resolve("empty")));
        // The versionable download is expected to be read-only and the plain one writable.
        assertFalse(isWritable(versioned));
        assertTrue(isWritable(local));

        // A one-second pause keeps the content change's modification time apart from the
        // creation's.
        Thread.sleep(1000);
        plain.setContentStream(contentStream("plain.txt", "changed"), true);
        await("the document is replaced", () -> "changed".equals(read(local)));

        plain.rename("renamed.txt");
        await("the document is renamed", () -> Files.exists(local.resolveSibling("renamed.txt")) && !Files.exists(local));

        ((Document) find("f/versioned.txt")).checkOut();
        ((Document) find("f/renamed.txt")).delete();
        // The versioned document was checked out in the step above. Its local copy must keep its
        // content while the deleted document's file is removed.
        await("the document is removed", () -> !Files.exists(local.resolveSibling("renamed.txt")));
        assertEquals("versioned", read(versioned));
    }

    @Test
    public void aShutdownDuringADownloadStopsTheThread() throws Exception {
        // 64 << 20 gives 67,108,864 one-byte characters, large enough that the download is still
        // running when shutdown is called. The document is created before start so the first
        // inbound pass picks it up.
        createDocument(repositoryFolder, "large.txt", "cmis:document", "x".repeat(64 << 20));
        start(SyncDirectionEnum.FROM_REPOSITORY);
        await("the download begins", () -> Files.exists(localFolder.resolve("large.txt")));

        eSync.shutdown();

        // Waits at most ten seconds for the inbound thread to end.
        eSync.getInboundProcessor().join(10000);
        assertFalse(eSync.getInboundProcessor().isAlive());
        // The download itself goes on; it ends before the next test.
        await("the download ends", () -> localFolder.resolve("large.txt").toFile().length() == 64 << 20);
    }
}
