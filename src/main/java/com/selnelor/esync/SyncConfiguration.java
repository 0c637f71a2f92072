package com.selnelor.esync;

import com.selnelor.esync.exceptions.SyncConfigurationException;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.chemistry.opencmis.commons.enums.BaseTypeId;
import org.apache.chemistry.opencmis.commons.impl.json.JSONArray;
import org.apache.chemistry.opencmis.commons.impl.json.JSONObject;
import org.apache.commons.codec.binary.Base64;

/**
 * The SyncConfiguration class is how you configure the synchronization between
 * the file system and a single repository.
 * <p>
 * Use the proper fully qualified paths for the file system and repository
 * paths. The file system path is taken on the local file system where this
 * eSync instance is running. The repository path is the fully qualified path inside
 * the repository.
 * </p>
 * <p>
 * The configuration JSONObject needs at least the following fields configured
 * (strings):
 * [repositoryUrl] - e.g. http://cmis.alfresco.com/alfresco/service/cmis
 * [repositoryRoot] - The root in the repository where synchronization takes place.
 * [fileSystemRoot] - The root in the file system where synchronization takes place.
 * [name] - The name for the syncConfiguration
 * [repositoryUserName] - The user name to authenticate with the repository
 * [repositoryPassword] - The password for the user name, may be an empty string
 * </p>
 * <p>
 * Optional syncConfiguration fields are:
 * [id] - The id for the syncConfiguration
 * [syncDirection] - One of the values defined in SyncDirectionEnum, the default is bi-directional
 * [repositoryId] - The id of the repository to sync with
 * [enabled] - Boolean to enable or disable this syncConfiguration, default is enabled (true)
 * [inboundSyncSeconds] - Number of seconds between inbound synchronize, default 20
 * [outboundSyncSeconds] - Number of seconds between outbound synchronize, default 20
 * [repositoryDeleteEnabled] - Is delete on the repository enabled, default true
 * [unfilingEnabled] - Unfile instead of delete, default false
 * [proxyUserName] - Proxy server user name
 * [proxyPassword] - Proxy server password
 * [ignorePatterns] - JSONArray of patterns to ignore, each base64 encoded in a
 * JSONObject
 * [mimeMappings] - JSONArray of mappings from document type to mime type
 * [defaultDocumentType] - The default type to use for created documents, default is [cmis:document]
 * [defaultFolderType] - The default folder type, default is [cmis:folder]
 * [acceptAllCerts] - Accept all certificates, default false
 * </p>
 * <p>
 * The eSync Configuration could be a JSON String like this:
 * <pre>
 * {
 * "name":"Finance",
 * "id":"A1000001",
 * "syncDirection":"TO_REPOSITORY",
 * "repositoryUrl":"http://cmis.alfresco.com/alfresco/service/cmis",
 * "repositoryId":"12345678-abcd-90ef-1234-567890123456",
 * "repositoryRoot":"/Sites/sitename/documentLibrary/finance",
 * "fileSystemRoot":"/Users/sampleuser/local/finance",
 * "repositoryUserName":"sampleuser",
 * "repositoryPassword":"&lt;password&gt;",
 * "enabled":true,
 * "inboundSyncSeconds":30,
 * "outboundSyncSeconds":30,
 * "repositoryDeleteEnabled":true,
 * "unfilingEnabled":false,
 * "proxyUserName":"puser",
 * "proxyPassword":"&lt;proxy-password&gt;",
 * "ignorePatterns":[
 * {"base64":"XC5EU19TdG9yZQ=="},
 * {"base64":"XC5kc19zdG9yZQ=="}
 * ],
 * "mimeMappings":[
 * {
 * "documentType":"C:masterdocument",
 * "mimeTypes":"application/master, text/master, application/draft"
 * }
 * ],
 * "defaultDocumentType":"C:testdocument",
 * "defaultFolderType":"C:testfolder",
 * "acceptAllCerts":true
 * }
 * </pre>
 * </p>
 */
public class SyncConfiguration {

    /**
     * Set through setESync by the owning instance. The type setters and mime mapping validation
     * call into it, so they need it to be set first.
     */
    private transient ESync eSync;

    /**
     * Optional id for this SyncConfiguration
     */
    private String id;

    /**
     * Mandatory name for this SyncConfiguration
     */
    private String name;

    /**
     * Mandatory url to the CMIS repository endpoint,
     * e.g http://something/alfresco/service/cmis
     */
    private String repositoryURL;

    /**
     * Optional id of the repository to sync with
     */
    private String repositoryId;

    /**
     * The mandatory absolute path to the file system location to sync
     */
    private Path fileSystemSyncPath;

    /**
     * The mandatory absolute path to the repository location to sync
     */
    private Path repositorySyncPath;

    /**
     * The mandatory user name for authentication with the repository
     */
    private String repositoryUserName;

    /**
     * The mandatory password for authentication with the repository
     */
    private String repositoryPassword;

    /**
     * Optional proxy user name if using server behind proxy and it needs proxy authentication
     */
    private String proxyUserName;

    /**
     * Optional proxy password if using server behind proxy and user name
     */
    private String proxyPassword;

    /**
     * How many seconds between inbound synchronize
     */
    private long inboundSyncSeconds = 20;

    /**
     * How many seconds between outbound synchronize
     */
    private long outboundSyncSeconds = 20;

    /**
     * Set this to true in order to unfile documents instead of deleting them
     */
    private boolean unfileInsteadOfDelete = false;

    /**
     * Is delete enabled on the repository
     */
    private boolean repositoryDeleteEnabled = true;

    /**
     * Set this to true to let the sync process run, set it to false to shut it down
     */
    private boolean enabled = true;

    /**
     * Do we synchronize from the repository, to the repository, or both ways
     */
    private SyncDirectionEnum syncDirection = SyncDirectionEnum.BI_DIRECTIONAL;

    /**
     * Ignore patterns as regular expressions. Files in the file system
     * matching any pattern in this map will be ignored
     * <p>
     * Keep in mind that the map key value is the pattern string not the regex evaluation
     * version of that String.
     * </p>
     */
    private Map<String, Pattern> ignorePatterns = new HashMap<>();

    /**
     * Document type mapped to the mime types it is used for
     */
    private Map<String, Collection<String>> mimeMappings = new HashMap<>();

    /**
     * What is the default document type to use when no mime type matches anything
     * in the mime mappings
     */
    private String defaultDocumentType = "cmis:document";

    /**
     * What is the default folder type to use when creating folders
     */
    private String defaultFolderType = "cmis:folder";

    /**
     * Accept all certificates, use with care
     */
    private boolean acceptAllCerts = false;

    /**
     * Statically hold a default configuration object to get default values from
     */
    private static transient SyncConfiguration DEFAULTS = new SyncConfiguration();

    /**
     * Used only to build DEFAULTS, so every field keeps its declared default and name, URL and
     * paths stay null.
     */
    private SyncConfiguration() {

    }

    /**
     * Get the default values for SyncConfiguration objects.
     *
     * @return the default configuration
     */
    public static SyncConfiguration getDefaults() {
        return DEFAULTS;
    }


    /**
     * Checks only that each mandatory key is present and not null. An empty string passes, so an
     * empty name or root is accepted here, and a non-string value fails at the cast with
     * ClassCastException rather than with a configuration message. Returns the same object so the
     * constructor can chain on it.
     */
    private JSONObject validateConfiguration(final JSONObject config) {
        String value;

        value = (String) config.get("name");
        if (value == null) {
            throw new SyncConfigurationException(
                    "Missing -The [name] element is maditory.");
        }
        value = (String) config.get("repositoryUrl");
        if (value == null) {
            throw new SyncConfigurationException(
                    "Missing - The [repositoryUrl] element is mandatory.");
        }
        value = (String) config.get("fileSystemRoot");
        if (value == null) {
            throw new SyncConfigurationException(
                    "Missing - The [fileSystemRoot] element is mandatory.");
        }
        value = (String) config.get("repositoryRoot");
        if (value == null) {
            throw new SyncConfigurationException(
                    "Missing - The [repositoryRoot] element is mandatory.");
        }
        value = (String) config.get("repositoryUserName");
        if (value == null) {
            throw new SyncConfigurationException(
                    "Missing - The [repositoryUserName] element is mandatory");
        }
        value = (String) config.get("repositoryPassword");
        if (value == null) {
            throw new SyncConfigurationException(
                    "Missing -The [repositoryPassword] element is mandatory. Can "
                            + "be an empty string if [repositoryUserName] does not require a password.");
        }
        return config;
    }

    /**
     * Builds a configuration from parsed JSON. A missing mandatory field throws
     * SyncConfigurationException before any field is set. A present field of the wrong JSON type
     * throws ClassCastException, and an unknown syncDirection throws IllegalArgumentException.
     * Optional fields that are absent or null keep their declared defaults.
     */
    public SyncConfiguration(final JSONObject config) {

        final JSONObject finalConfig = validateConfiguration(config);

        name = (String) finalConfig.get("name");
        repositoryURL = (String) finalConfig.get("repositoryUrl");
        fileSystemSyncPath = Paths.get((String) finalConfig
                .get("fileSystemRoot"));
        repositorySyncPath = Paths.get((String) finalConfig
                .get("repositoryRoot"));
        repositoryUserName = (String) finalConfig.get("repositoryUserName");
        repositoryPassword = (String) finalConfig.get("repositoryPassword");

        if (finalConfig.get("id") != null) {
            id = (String) finalConfig.get("id");
        }
        if (finalConfig.get("repositoryId") != null) {
            repositoryId = (String) finalConfig.get("repositoryId");
        }
        if (finalConfig.get("syncDirection") != null) {
            syncDirection = SyncDirectionEnum
                    .valueOf((String) finalConfig.get("syncDirection"));
        }
        if (finalConfig.get("enabled") != null) {
            enabled = (Boolean) finalConfig.get("enabled");
        }
        // JSON numbers come back as Long or Double, so the value is read through Number. A value
        // such as 30.9 is truncated to 30 seconds.
        if (finalConfig.get("inboundSyncSeconds") != null) {
            inboundSyncSeconds = ((Number) finalConfig
                    .get("inboundSyncSeconds")).longValue();
        }
        if (finalConfig.get("outboundSyncSeconds") != null) {
            outboundSyncSeconds = ((Number) finalConfig
                    .get("outboundSyncSeconds")).longValue();
        }
        if (finalConfig.get("repositoryDeleteEnabled") != null) {
            repositoryDeleteEnabled = (Boolean) finalConfig
                    .get("repositoryDeleteEnabled");
        }
        if (finalConfig.get("unfilingEnabled") != null) {
            unfileInsteadOfDelete = (Boolean) finalConfig
                    .get("unfilingEnabled");
        }
        if (finalConfig.get("proxyUserName") != null) {
            proxyUserName = (String) finalConfig.get("proxyUserName");
        }
        if (finalConfig.get("proxyPassword") != null) {
            proxyPassword = (String) finalConfig.get("proxyPassword");
        }

        // Each ignore pattern arrives Base64 encoded inside its own object so regex characters
        // survive the JSON. The decoded bytes are turned into text with the platform default
        // charset, and an invalid regex throws PatternSyntaxException. Two entries that decode to
        // the same text collapse into one map entry.
        JSONObject jo;
        JSONArray ips = (JSONArray) finalConfig.get("ignorePatterns");
        final Base64 base64 = new Base64();

        if (ips != null) {
            for (final Object obj : ips) {
                jo = (JSONObject) obj;

                final Pattern p = Pattern.compile(new String(base64
                        .decode((String) jo.get("base64"))));
                ignorePatterns.put(p.pattern(), p);
            }
        }
        // Mime types are one comma separated string per document type, split and trimmed. For
        // example "application/master, text/master" gives {application/master, text/master}. A
        // repeated documentType replaces the earlier entry instead of merging with it. These types
        // are not checked against the repository, unlike the setters.
        if (finalConfig.get("mimeMappings") != null) {
            final JSONArray ja = (JSONArray) finalConfig.get("mimeMappings");

            for (final Object obj : ja) {
                jo = (JSONObject) obj;

                final String documentType = (String) jo.get("documentType");
                final String mimeTypes = (String) jo.get("mimeTypes");
                final Collection<String> c = new HashSet<>();

                final String[] mt = mimeTypes.split(",");
                for (final String s : mt) {
                    c.add(s.trim());
                }
                mimeMappings.put(documentType, c);
            }
        }
        // Assigned directly: eSync is only set by setESync after construction, so the default
        // types are not checked against the repository, unlike the setters.
        if (finalConfig.get("defaultDocumentType") != null) {
            defaultDocumentType = (String) finalConfig.get("defaultDocumentType");
        }
        if (finalConfig.get("defaultFolderType") != null) {
            defaultFolderType = (String) finalConfig.get("defaultFolderType");
        }
        if (finalConfig.get("acceptAllCerts") != null) {
            acceptAllCerts = (Boolean) finalConfig.get("acceptAllCerts");
        }
    }

    /**
     * Unlike the JSON constructor, this reads the sync intervals from system properties. If a
     * property is missing, not an integer, or too large for an int, the interval falls back to 20.
     */
    public SyncConfiguration(final String name, final String repositoryURL,
            final String fileSystemSyncPath, final String repositorySyncPath,
            final String repositoryUserName, final String repositoryPassword) {
        this.name = name;
        this.repositoryURL = repositoryURL;
        this.fileSystemSyncPath = Paths.get(fileSystemSyncPath);
        this.repositorySyncPath = Paths.get(repositorySyncPath);
        this.repositoryUserName = repositoryUserName;
        this.repositoryPassword = repositoryPassword;

        try {
            inboundSyncSeconds = Integer.parseInt(System.getProperty(
                    "esync.inbound.sync.seconds", "20"));
        } catch (final Exception e) {
            inboundSyncSeconds = 20;
        }
        try {
            outboundSyncSeconds = Integer.parseInt(System.getProperty(
                    "esync.outbound.sync.seconds", "20"));
        } catch (final Exception e) {
            outboundSyncSeconds = 20;
        }
    }

    void setESync(final ESync eSync) {
        this.eSync = eSync;
    }

    public String getRepositoryId() {
        return repositoryId;
    }

    public void setRepositoryId(final String repositoryId) {
        this.repositoryId = repositoryId;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(final boolean enabled) {
        this.enabled = enabled;
    }

    public String getName() {
        return name;
    }

    public String getRepositoryUserName() {
        return repositoryUserName;
    }

    public String getRepositoryPassword() {
        return repositoryPassword;
    }

    public String getProxyUserName() {
        return proxyUserName;
    }

    public void setProxyUserName(final String user) {
        proxyUserName = user;
    }

    public String getProxyPassword() {
        return proxyPassword;
    }

    public void setProxyPassword(final String passwd) {
        proxyPassword = passwd;
    }

    public String getFolderType() {
        return defaultFolderType;
    }

    /**
     * Validates the new type as a folder type before storing it, so an invalid type leaves the old
     * value in place. Returns the previous default folder type.
     */
    public String setFolderType(final String folderType) {
        final String ret = defaultFolderType;
        eSync.checkValidType(folderType, BaseTypeId.CMIS_FOLDER);
        defaultFolderType = folderType;
        return ret;
    }

    public String getDocumentType() {
        return defaultDocumentType;
    }

    /**
     * Returns the first document type whose set contains the mime type exactly, with case and
     * spacing significant. If more than one type lists the same mime type, HashMap order decides
     * which one wins. Falls back to the default document type.
     */
    public String getDocumentType(final String mimeType) {
        for (final String docType : mimeMappings.keySet()) {
            final Collection<String> mimeCollection = mimeMappings.get(docType);

            if (mimeCollection.contains(mimeType)) {
                return docType;
            }
        }
        return defaultDocumentType;
    }

    /**
     * Validates before storing, like setFolderType, and returns the previous default document
     * type.
     */
    public String setDocumentType(final String documentType) {
        final String ret = defaultDocumentType;
        eSync.checkValidType(documentType, BaseTypeId.CMIS_DOCUMENT);
        defaultDocumentType = documentType;
        return ret;
    }

    public boolean isRepositoryDeleteEnabled() {
        return repositoryDeleteEnabled;
    }

    public void enableRepositoryDelete(final boolean deleteEnabled) {
        repositoryDeleteEnabled = deleteEnabled;
    }

    public void enableUnfiling(final boolean unfile) {
        unfileInsteadOfDelete = unfile;
    }

    public boolean isUnfilingEnabled() {
        return unfileInsteadOfDelete;
    }

    public String getRepositoryURL() {
        return repositoryURL;
    }

    public Path getFileSystemSyncPath() {
        return fileSystemSyncPath;
    }

    public Path getRepositorySyncPath() {
        return repositorySyncPath;
    }

    public void setSyncDirection(final SyncDirectionEnum syncDirection) {
        this.syncDirection = syncDirection;
    }

    public SyncDirectionEnum getSyncDirection() {
        return syncDirection;
    }

    /**
     * Keys are the pattern source text, so adding a pattern with the same text replaces the
     * existing one regardless of its flags.
     */
    public void addIgnorePatterns(final List<Pattern> ignorePatterns) {
        for (final Pattern p : ignorePatterns) {
            this.ignorePatterns.put(p.pattern(), p);
        }
    }

    public void addIgnorePattern(final String pattern) {
        final Pattern p = Pattern.compile(pattern);
        ignorePatterns.put(p.pattern(), p);
    }

    public void addIgnorePattern(final Pattern pattern) {
        ignorePatterns.put(pattern.pattern(), pattern);
    }

    public void removeIgnorePattern(final Pattern pattern) {
        ignorePatterns.remove(pattern.pattern());
    }

    /**
     * Compiles only to validate the string. Removal is by source text, and an invalid regex throws
     * PatternSyntaxException.
     */
    public void removeIgnorePattern(final String pattern) {
        final Pattern p = Pattern.compile(pattern);
        ignorePatterns.remove(p.pattern());
    }

    public void removeIgnorePatterns(final List<Pattern> ignorePatterns) {
        for (final Pattern p : ignorePatterns) {
            this.ignorePatterns.remove(p.pattern());
        }
    }

    public long getInboundSyncSeconds() {
        return inboundSyncSeconds;
    }

    public void setInboundSyncSeconds(final long syncSeconds) {
        inboundSyncSeconds = syncSeconds;
    }

    public long getOutboundSyncSeconds() {
        return outboundSyncSeconds;
    }

    public void setOutboundSyncSeconds(final long syncSeconds) {
        outboundSyncSeconds = syncSeconds;
    }

    /**
     * Returns a live view of the map values, so later adds and removes show through it.
     */
    public Collection<Pattern> getIgnorePatterns() {
        return ignorePatterns.values();
    }

    public Map<String, Collection<String>> getMimeMappings() {
        return mimeMappings;
    }

    /**
     * Every key is validated before the field is replaced, so one invalid type leaves the existing
     * mappings unchanged. The caller's map is stored as given, not copied.
     */
    public void setMimeMappings(
            final Map<String, Collection<String>> mimeMappings) {
        // check if documentType is valid for mimeMappings
        final Collection<String> documentTypes = mimeMappings.keySet();
        for (final String documentType : documentTypes) {
            eSync.checkValidType(documentType, BaseTypeId.CMIS_DOCUMENT);
        }
        this.mimeMappings = mimeMappings;
    }

    /**
     * New document types are validated and their collection is stored as given. For existing types
     * the mime types are merged into the stored collection without validation. A merge can fail if
     * that collection is unmodifiable.
     */
    public void addMimeMappings(
            final Map<String, Collection<String>> mimeMappings) {
        for (final String documentType : mimeMappings.keySet()) {
            final Collection<String> mappings = this.mimeMappings
                    .get(documentType);
            if (mappings == null) {
                eSync.checkValidType(documentType, BaseTypeId.CMIS_DOCUMENT);
                this.mimeMappings.put(documentType,
                        mimeMappings.get(documentType));
                continue;
            }

            for (final String mimeType : mimeMappings.get(documentType)) {
                mappings.add(mimeType);
            }
        }
    }

    /**
     * Validates the type even when it is already mapped. Values are split on commas and trimmed
     * the same way as in the JSON constructor.
     */
    public void addMimeMappings(final String documentType,
            final String mimeTypes) {
        eSync.checkValidType(documentType, BaseTypeId.CMIS_DOCUMENT);
        Collection<String> mappings = mimeMappings.get(documentType);
        if (mappings == null) {
            mappings = new HashSet<String>();
        }

        final String[] mt = mimeTypes.split(",");
        for (final String mimeType : mt) {
            mappings.add(mimeType.trim());
        }
        mimeMappings.put(documentType, mappings);
    }

    /**
     * A document type whose last mime type is removed is dropped entirely, so getDocumentType
     * falls back to the default for it.
     */
    public void removeMimeMappings(final String documentType,
            final String mimeTypes) {
        final Collection<String> mappings = mimeMappings.get(documentType);

        if (mappings == null) {
            return;
        }

        final String[] mt = mimeTypes.split(",");
        for (final String mimeType : mt) {
            mappings.remove(mimeType.trim());
        }
        if (mappings.isEmpty()) {
            mimeMappings.remove(documentType);
        }
    }

    /**
     * Unlike the string overload, values are removed without trimming, and a type left with an
     * empty collection stays in the map.
     */
    public void removeMimeMappings(
            final Map<String, Collection<String>> mimeMappings) {
        for (final String documentType : mimeMappings.keySet()) {
            final Collection<String> mappings = this.mimeMappings
                    .get(documentType);
            if (mappings == null) {
                continue;
            }

            for (final String mimeType : mimeMappings.get(documentType)) {
                mappings.remove(mimeType);
            }
        }
    }

    public void setId(final String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public boolean getAcceptAllCerts() {
        return acceptAllCerts;
    }

    public void setAcceptAllCerts(final boolean accept) {
        acceptAllCerts = accept;
    }
}
