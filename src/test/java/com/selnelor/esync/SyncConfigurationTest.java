/*
 * Tests how a sync configuration is read from JSON, checked and used. A configuration with every
 * field drives a real upload, is written back to JSON and is read in again. A configuration
 * missing any mandatory field is refused, and invalid types leave the earlier setting in place.
 * The repository id decides which repository the session opens. Each test uses the repository and
 * local folders, helpers and constants it inherits from RepositoryTestCase.
 */
package com.selnelor.esync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.selnelor.esync.exceptions.SyncConfigurationException;

import java.util.Arrays;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.apache.chemistry.opencmis.commons.impl.json.JSONObject;
import org.apache.chemistry.opencmis.commons.impl.json.parser.JSONParser;
import org.junit.Test;

public class SyncConfigurationTest extends RepositoryTestCase {

    /**
     * Builds a fresh object on every call, so a test can change one copy and still compare against
     * an untouched one. The repository URL and both roots come from the test fixture. The mime
     * mapping lists two types in one comma-separated string, and the ignore pattern is given under
     * a base64 key.
     */
    private JSONObject fullConfiguration() throws Exception {
        return (JSONObject) new JSONParser().parse("{\"name\":\"Finance\", \"id\":\"F1\","
                + "\"syncDirection\":\"TO_REPOSITORY\", \"repositoryUrl\":\"" + URL + "\", \"repositoryId\":\"A1\","
                + "\"repositoryRoot\":\"" + repositoryFolder.getPath() + "\", \"fileSystemRoot\":\"" + localFolder + "\","
                + "\"repositoryUserName\":\"test\", \"repositoryPassword\":\"secret\", \"enabled\":true,"
                + "\"inboundSyncSeconds\":1, \"outboundSyncSeconds\":1, \"repositoryDeleteEnabled\":false,"
                + "\"unfilingEnabled\":true, \"proxyUserName\":\"puser\", \"proxyPassword\":\"psecret\","
                + "\"ignorePatterns\":[{\"base64\":\"LipcLnRtcA==\"}],"
                + "\"mimeMappings\":[{\"documentType\":\"ComplexType\", \"mimeTypes\":\"text/html, text/plain\"}],"
                + "\"defaultDocumentType\":\"VersionableType\", \"defaultFolderType\":\"cmis:folder\","
                + "\"acceptAllCerts\":true}");
    }

    @Test
    public void aJsonConfigurationWithEveryFieldIsUsed() throws Exception {
        // Both defaults are read before the ESync is built, so the assertSame checks below compare
        // the values from before construction with those after it.
        SSLSocketFactory socketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
        HostnameVerifier hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
        eSync = new ESync(new SyncConfiguration(fullConfiguration()), PASS_PHRASE);
        // Accepting all certificates is for the repository's connections, not the process's.
        assertSame(socketFactory, HttpsURLConnection.getDefaultSSLSocketFactory());
        assertSame(hostnameVerifier, HttpsURLConnection.getDefaultHostnameVerifier());
        eSync.startup();
        write("a/page.txt", "text");
        write("a/data.bin", "data");
        write("a/ignored.tmp", "ignored");

        await("the files are uploaded", () -> find("a/page.txt") != null && find("a/data.bin") != null);
        // page.txt is expected to get the type mapped for text/plain. data.bin has no mime mapping
        // set up here, so it is expected to fall back to defaultDocumentType.
        assertEquals("ComplexType", find("a/page.txt").getType().getId());
        assertEquals("VersionableType", find("a/data.bin").getType().getId());
        // Checked only once the two files written alongside it have arrived in the repository.
        assertNull(find("a/ignored.tmp"));
        JSONObject json = eSync.getJSONSyncConfiguration();
        JSONObject expected = fullConfiguration();
        // Values are compared as text, so a number read back as another numeric type, or an array,
        // still matches its written form. The id, both passwords, outboundSyncSeconds,
        // defaultFolderType and mimeMappings are left out of this list. The mime mappings are
        // checked through readBack instead.
        for (String key : Arrays.asList("name", "syncDirection", "repositoryUrl", "repositoryId", "repositoryRoot",
                "fileSystemRoot", "repositoryUserName", "enabled", "inboundSyncSeconds", "repositoryDeleteEnabled",
                "unfilingEnabled", "proxyUserName", "ignorePatterns", "defaultDocumentType", "acceptAllCerts")) {
            assertEquals(key, String.valueOf(expected.get(key)), String.valueOf(json.get(key)));
        }
        // Reading the written JSON back shows that the mime mapping survives the round trip. Both
        // entries of the comma-separated list, including the one after the space, resolve to
        // ComplexType.
        SyncConfiguration readBack = new SyncConfiguration(json);
        assertEquals("ComplexType", readBack.getDocumentType("text/html"));
        assertEquals("ComplexType", readBack.getDocumentType("text/plain"));
    }

    @Test
    public void aMissingMandatoryFieldIsNamed() throws Exception {
        for (String field : Arrays.asList("name", "repositoryUrl", "fileSystemRoot", "repositoryRoot",
                "repositoryUserName", "repositoryPassword")) {
            // A fresh copy each time, so exactly one mandatory field is missing per case. The
            // message must name that field in brackets, for example [repositoryUrl].
            JSONObject json = fullConfiguration();
            json.remove(field);
            SyncConfigurationException e = assertThrows(SyncConfigurationException.class,
                    () -> new SyncConfiguration(json));
            assertTrue(e.getMessage(), e.getMessage().contains("[" + field + "]"));
        }
    }

    @Test
    public void aMissingOrWrongTypeIsRefusedAndTheOldOneStays() {
        // Setting a valid type first gives a known value that the refused calls below must leave
        // in place.
        SyncConfiguration config = connect(SyncDirectionEnum.NO_SYNC).getSyncConfiguration();
        config.setDocumentType("VersionableType");

        assertThrows(SyncConfigurationException.class, () -> config.setDocumentType("NoSuchType"));
        // A type that exists but has the wrong kind is refused too: a folder type as the document
        // type, and a document type as the folder type.
        assertThrows(SyncConfigurationException.class, () -> config.setDocumentType("cmis:folder"));
        assertThrows(SyncConfigurationException.class, () -> config.setFolderType("VersionableType"));
        assertThrows(SyncConfigurationException.class, () -> config.addMimeMappings("NoSuchType", "text/plain"));
        // The refused calls change nothing. The document type is still the one set above, the
        // folder type is still cmis:folder, and no mapping was added for the unknown type.
        assertEquals("VersionableType", config.getDocumentType());
        assertEquals("cmis:folder", config.getFolderType());
        assertTrue(config.getMimeMappings().isEmpty());
    }

    @Test
    public void theConfiguredRepositoryIsTheOneUsed() {
        SyncConfiguration config = newConfiguration();
        config.setRepositoryId("A1");
        // Only the repository with the configured id is expected to be opened.
        assertEquals("A1", new ESync(config, PASS_PHRASE).getInboundProcessor().getSession().getRepositoryInfo().getId());

        SyncConfiguration other = newConfiguration();
        other.setRepositoryId("B2");
        // An unknown id makes construction fail instead of opening some other repository, and the
        // configuration keeps the id it was given.
        assertThrows(RuntimeException.class, () -> new ESync(other, PASS_PHRASE));
        assertEquals("B2", other.getRepositoryId());
    }
}
