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

    // Network sources: outside servers have no stand-in, so the stand-in refuses them.
    default void addS3Bucket(Map<?, ?> settings) throws IOException {
        throw new IOException("addS3Bucket: network sources are not available in the stand-in");
    }
    default void addSharepointSite(Map<?, ?> settings) throws IOException {
        throw new IOException("addSharepointSite: network sources are not available in the stand-in");
    }
    default void addExchangeMailbox(Map<?, ?> settings) throws IOException {
        throw new IOException("addExchangeMailbox: network sources are not available in the stand-in");
    }
    default void addEnterpriseVault(Map<?, ?> settings) throws IOException {
        throw new IOException("addEnterpriseVault: network sources are not available in the stand-in");
    }
    default void addDocumentum(Map<?, ?> settings) throws IOException {
        throw new IOException("addDocumentum: network sources are not available in the stand-in");
    }
    default void addSqlServer(Map<?, ?> settings) throws IOException {
        throw new IOException("addSqlServer: network sources are not available in the stand-in");
    }
    default void addOracle(Map<?, ?> settings) throws IOException {
        throw new IOException("addOracle: network sources are not available in the stand-in");
    }
    default void addDropbox(Map<?, ?> settings) throws IOException {
        throw new IOException("addDropbox: network sources are not available in the stand-in");
    }
    default void addSshServer(Map<?, ?> settings) throws IOException {
        throw new IOException("addSshServer: network sources are not available in the stand-in");
    }
    default void addTwitter(Map<?, ?> settings) throws IOException {
        throw new IOException("addTwitter: network sources are not available in the stand-in");
    }
    default void addMicrosoftGraph(Map<?, ?> settings) throws IOException {
        throw new IOException("addMicrosoftGraph: network sources are not available in the stand-in");
    }
}
