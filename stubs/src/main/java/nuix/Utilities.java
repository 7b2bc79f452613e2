// Stand-in for the Nuix engine API (the real library is not available here).
package nuix;

import nuix.profile.ImagingProfileStore;
import nuix.profile.OcrProfileBuilder;
import nuix.profile.OcrProfileStore;
import nuix.profile.ProcessingProfileBuilder;
import nuix.profile.ProcessingProfileStore;
import nuix.profile.ProductionProfileStore;

import java.util.Map;

public interface Utilities {
    Licence getLicence();
    CaseFactory getCaseFactory();
    BulkAnnotater getBulkAnnotater();
    ItemUtility getItemUtility();
    ItemSorter getItemSorter();
    ItemTypeUtility getItemTypeUtility();
    BatchExporter createBatchExporter(String exportDirectory);
    LogicalImageExporter createLogicalImageExporter(String exportDirectory, String name, Map<?, ?> options);
    OcrProcessor createOcrProcessor();
    MultipleItemExporter getCaseSubsetExporter();
    SingleItemImporter getPdfPrintImporter();
    WorkerAgent getWorkerAgent();
    MetadataProfileStore getMetadataProfileStore();
    ProcessingProfileStore getProcessingProfileStore();
    ProcessingProfileBuilder getProcessingProfileBuilder();
    ImagingProfileStore getImagingProfileStore();
    OcrProfileStore getOcrProfileStore();
    OcrProfileBuilder getOcrProfileBuilder();
    ProductionProfileStore getProductionProfileStore();
}
