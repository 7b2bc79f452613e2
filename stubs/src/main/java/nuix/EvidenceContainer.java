// Stand-in for the Nuix engine API (the real library is not available here).
package nuix;

import java.io.File;
import java.io.IOException;
import java.util.Map;

public interface EvidenceContainer {
    String getName();
    void addFile(File file) throws IOException;
    void addFile(String file) throws IOException;
    void setEncoding(String encoding);
    void setEncoding(String encoding, String zipEncoding);
    void setTimeZone(String timeZoneId);
    void setInitialCustodian(String custodian);
    void setCustomMetadata(Map<?, ?> metadata);
    void save() throws IOException;

    // Network sources are the engine's own connectors: the stand-in records each source with its settings as one item.
    void addSource(String source, Map<?, ?> settings);
    default void addS3Bucket(Map<?, ?> settings) throws IOException {
        addSource("S3 bucket", settings);
    }
    default void addSharepointSite(Map<?, ?> settings) throws IOException {
        addSource("SharePoint site", settings);
    }
    default void addExchangeMailbox(Map<?, ?> settings) throws IOException {
        addSource("Exchange mailbox", settings);
    }
    default void addEnterpriseVault(Map<?, ?> settings) throws IOException {
        addSource("Enterprise Vault", settings);
    }
    default void addDocumentum(Map<?, ?> settings) throws IOException {
        addSource("Documentum", settings);
    }
    default void addSqlServer(Map<?, ?> settings) throws IOException {
        addSource("SQL Server", settings);
    }
    default void addOracle(Map<?, ?> settings) throws IOException {
        addSource("Oracle", settings);
    }
    default void addDropbox(Map<?, ?> settings) throws IOException {
        addSource("Dropbox", settings);
    }
    default void addSshServer(Map<?, ?> settings) throws IOException {
        addSource("SSH server", settings);
    }
    default void addTwitter(Map<?, ?> settings) throws IOException {
        addSource("Twitter", settings);
    }
    default void addMicrosoftGraph(Map<?, ?> settings) throws IOException {
        addSource("Microsoft Graph", settings);
    }
}
