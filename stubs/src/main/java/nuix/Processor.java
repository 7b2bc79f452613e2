// Stand-in for the Nuix engine API (the real library is not available here).
package nuix;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.Set;

import nuix.profile.ProcessingProfile;

public interface Processor {
    Map<String, Object> getProcessingSettings();
    void setProcessingSettings(Map<?, ?> settings);
    Map<String, Object> getParallelProcessingSettings();
    void setParallelProcessingSettings(Map<?, ?> settings);
    Map<String, Object> getMimeTypeProcessingSettings(String mimeType);
    void setMimeTypeProcessingSettings(String mimeType, Map<?, ?> settings);
    void setPasswordDiscoverySettings(Map<?, ?> settings);
    ProcessingProfile getProcessingProfile();
    void setProcessingProfile(String profileName);
    void setProcessingProfileObject(ProcessingProfile profile);
    void addKeyStore(File keyStore, Map<?, ?> options);
    void addPasswordList(String name, List<char[]> passwords);
    EvidenceContainer newEvidenceContainer(String name);
    void newEvidenceRepository(String location, Map<?, ?> options);
    List<EvidenceContainer> rescanEvidenceRepositories(boolean rescan);
    void addChildItems(Item parent, List<File> files) throws IOException;
    void reloadItemsFromSourceData(Set<Item> items) throws IOException;
    List<File> replaceItemsFromSourceData(String sourceFolder) throws IOException;
    void whenItemProcessed(ProcessedItemCallback callback);
    LoadProcessingJob processAsync() throws IOException;

    interface ProcessedItemCallback {
        void itemProcessed(ProcessedItem processedItem);
    }
}
