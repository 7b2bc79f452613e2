// Stand-in for the Nuix engine API (the real library is not available here).
package nuix;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import nuix.profile.ImagingProfile;

public interface BatchExporter {
    void addProduct(String product, Map<?, ?> options);
    void addLoadFile(String type, Map<?, ?> options);
    void setNumberingOptions(Map<?, ?> options);
    void setTraversalOptions(Map<?, ?> options);
    Map<String, Object> getParallelProcessingSettings();
    void setParallelProcessingSettings(Map<?, ?> settings);
    void setImagingProfileObject(ImagingProfile profile);
    void setProductionProfile(String profileName);
    void whenItemEventOccurs(ItemEventCallback callback);
    ExportProcessingJob exportItemsAsync(List<Item> items) throws IOException;
    ExportProcessingJob exportItemsAsync(ProductionSet productionSet, List<Item> items) throws IOException;
}
