// Stand-in for the Nuix engine API (the real library is not available here).
package nuix;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import nuix.profile.OcrProfile;

public interface OcrProcessor {
    Map<String, Object> getParallelProcessingSettings();
    void setParallelProcessingSettings(Map<?, ?> settings);
    void whenItemEventOccurs(ItemEventCallback callback);
    ExportProcessingJob processAsync(List<Item> items, Map<?, ?> options) throws IOException;
    ExportProcessingJob processAsync(List<Item> items, OcrProfile profile) throws IOException;
}
