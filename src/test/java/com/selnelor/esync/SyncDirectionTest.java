/*
 * Checks what each sync direction lets through. Each test writes a local file and creates a
 * repository document, then watches which side each one reaches. Fixed sleeps and awaitCycle calls
 * give the background sync time to act before an absence or an unchanged date is asserted.
 * Disabling and enabling are checked to stop and resume syncing regardless of the direction set.
 */
package com.selnelor.esync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.GregorianCalendar;

import org.junit.Test;

public class SyncDirectionTest extends RepositoryTestCase {

    @Test
    public void fromRepositoryLeavesLocalChangesOut() throws Exception {
        start(SyncDirectionEnum.FROM_REPOSITORY);
        write("local.txt", "local");
        createDocument(repositoryFolder, "remote.txt", "cmis:document", "remote");

        await("the document is downloaded", () -> Files.exists(localFolder.resolve("remote.txt")));
        // A fixed wait after the download gives the outbound side time to act if it would; the
        // local file must still be missing from the repository.
        Thread.sleep(2000);
        assertNull(find("local.txt"));
    }

    @Test
    public void biDirectionalSyncsBothWaysOnce() throws Exception {
        start(SyncDirectionEnum.BI_DIRECTIONAL);
        write("local.txt", "local");
        createDocument(repositoryFolder, "remote.txt", "cmis:document", "remote");

        await("both are synced", () -> find("local.txt") != null && Files.exists(localFolder.resolve("remote.txt")));
        // Both modification dates are kept so that two more cycles can show neither document is
        // written again, meaning a synced file does not bounce back to the side it came from.
        GregorianCalendar uploaded = find("local.txt").getLastModificationDate();
        GregorianCalendar remote = find("remote.txt").getLastModificationDate();
        awaitCycle();
        awaitCycle();
        assertEquals(uploaded, find("local.txt").getLastModificationDate());
        assertEquals(remote, find("remote.txt").getLastModificationDate());
    }

    @Test
    public void noSyncAndDisabledSyncNothing() throws Exception {
        start(SyncDirectionEnum.NO_SYNC);
        write("local.txt", "local");
        createDocument(repositoryFolder, "remote.txt", "cmis:document", "remote");
        Path remote = localFolder.resolve("remote.txt");
        // Waits a fixed time so that any sync would have run by now.
        Thread.sleep(2500);
        assertNull(find("local.txt"));
        assertFalse(Files.exists(remote));

        // Disabling comes before the direction change, so even with BI_DIRECTIONAL set nothing may
        // move while disabled.
        eSync.disable();
        eSync.setSyncDirection(SyncDirectionEnum.BI_DIRECTIONAL);
        Thread.sleep(2500);
        assertNull(find("local.txt"));
        assertFalse(Files.exists(remote));

        // Enabling alone then syncs both files created earlier, using the direction set while
        // disabled.
        eSync.enable();
        await("both are synced", () -> find("local.txt") != null && Files.exists(remote));
    }
}
