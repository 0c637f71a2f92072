package com.selnelor.esync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import com.selnelor.esync.exceptions.StartupException;
import com.selnelor.util.Crypto;

import java.nio.file.Files;
import java.security.GeneralSecurityException;

import org.apache.chemistry.opencmis.commons.impl.json.JSONArray;
import org.apache.chemistry.opencmis.commons.impl.json.JSONObject;
import org.junit.Test;

public class ESyncTest extends RepositoryTestCase {

    @Test
    public void connectsToTheSyncFolder() {
        connect(SyncDirectionEnum.BI_DIRECTIONAL);

        assertEquals(repositoryFolder.getId(), eSync.getInboundProcessor().getSyncFolder().getId());
        assertEquals("A1", eSync.getSyncConfiguration().getRepositoryId());
    }

    @Test
    public void unreachableRepositoryOrMissingFolderFailsToStart() {
        assertThrows(StartupException.class, () -> new ESync(new SyncConfiguration("test",
                "http://localhost:1/chemistry/services", localFolder.toString(), repositoryFolder.getPath(),
                "test", ""), PASS_PHRASE));
        assertThrows(StartupException.class, () -> new ESync(new SyncConfiguration("test", URL,
                localFolder.toString(), repositoryFolder.getPath() + "/missing", "test", ""), PASS_PHRASE));
    }

    @Test
    public void exportsTheConfigurationWithEncryptedPasswords() throws Exception {
        Files.createDirectories(localFolder.resolve("a/b"));
        connect(SyncDirectionEnum.TO_REPOSITORY);
        eSync.addIgnorePattern(".*\\.tmp");
        eSync.toggleSync(localFolder.resolve("a"));

        JSONObject json = eSync.getJSONSyncConfiguration();

        assertEquals("[{\"path\":\"a\",\"syncing\":false},{\"path\":\"a\\/b\",\"syncing\":false}]",
                ((JSONArray) json.get("paths")).toJSONString());
        assertEquals("[{\"base64\":\"LipcLnRtcA==\"}]", ((JSONArray) json.get("ignorePatterns")).toJSONString());
        assertEquals("TO_REPOSITORY", json.get("syncDirection"));
        assertEquals(localFolder.toString(), json.get("fileSystemRoot"));
        assertEquals(repositoryFolder.getPath(), json.get("repositoryRoot"));
        assertEquals(1L, json.get("outboundSyncSeconds"));
        assertEquals("A1", json.get("repositoryId"));
        assertEquals("cmis:document", json.get("defaultDocumentType"));
        String password = (String) json.get("repositoryPassword");
        assertEquals("secret", Crypto.decrypt(password, PASS_PHRASE));
        assertThrows(GeneralSecurityException.class, () -> Crypto.decrypt(password, "another pass phrase"));

        // An encrypted password is decrypted for the login and exported as it is.
        SyncConfiguration encrypted = new SyncConfiguration("test", URL, localFolder.toString(),
                repositoryFolder.getPath(), "test", password);
        assertEquals(password, new ESync(encrypted, PASS_PHRASE).getJSONSyncConfiguration().get("repositoryPassword"));
    }
}
