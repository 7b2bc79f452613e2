// Stand-in for the Nuix engine API (the real library is not available here).
package nuix.profile;

import java.util.Map;

public interface ProcessingProfile extends Profile {
    Map<String, Object> getProcessingSettings();
    Map<String, Object> getParallelProcessingSettings();
    Map<String, Object> getMimeTypeProcessingSettings(String mimeType);
    Map<String, Object> getPasswordDiscoverySettings();
    Object getDisabledMimeTypes();
    String getKeysLocation();
}
