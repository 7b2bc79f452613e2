// Stand-in for the Nuix engine API (the real library is not available here).
package nuix;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Set;

import nuix.profile.ImagingProfileBuilder;
import nuix.profile.OcrProfileBuilder;
import nuix.profile.ProcessingProfileBuilder;
import nuix.profile.ProcessingProfileStore;
import nuix.profile.ProductionProfileStore;

public interface Case {
    String getName();
    String getGuid();
    File getLocation();
    String getDescription();
    String getInvestigator();
    String getInvestigationTimeZone();
    void setInvestigationTimeZone(String timeZoneId);
    boolean isCompound();
    boolean isClosed();
    void close();

    List<Item> search(String query) throws IOException;
    List<Item> search(String query, Map<?, ?> options) throws IOException;
    Set<Item> searchUnsorted(String query) throws IOException;
    long count(String query) throws IOException;
    List<Item> getRootItems() throws IOException;
    List<BatchLoadDetails> getBatchLoads();
    Iterable<HistoryEvent> getHistory(Map<?, ?> options) throws IOException;
    CaseStatistics getStatistics();
    CaseNotesStore getCaseNotesStore();
    void withWriteAccess(Runnable runnable);

    Set<String> getAllTags();
    Set<String> getAllCustodians();
    boolean createTag(String tag) throws IOException;
    boolean deleteTag(String tag) throws IOException;
    NavigableSet<String> getCustomMetadataFields(String type);

    List<ItemSet> getAllItemSets();
    ItemSet findItemSetByName(String name);
    ItemSet createItemSet(String name, Map<?, ?> settings) throws IOException;
    void deleteItemSet(ItemSet itemSet) throws IOException;

    List<ProductionSet> getProductionSets() throws IOException;
    ProductionSet findProductionSetByName(String name) throws IOException;
    ProductionSet newProductionSet(String name, Map<?, ?> settings) throws IOException;

    List<ClusterRun> getClusterRuns();
    boolean generateClusterRun(String name, Set<Item> items, Map<?, ?> settings) throws IOException;
    boolean addToClusterRun(String name, Set<Item> items) throws IOException;

    MetadataProfileStore getMetadataProfileStore();
    ProcessingProfileStore getProcessingProfileStore();
    ProductionProfileStore getProductionProfileStore();
    ProcessingProfileBuilder getProcessingProfileBuilder();
    ImagingProfileBuilder getImagingProfileBuilder();
    OcrProfileBuilder getOcrProfileBuilder();
}
