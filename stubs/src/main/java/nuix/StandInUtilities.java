// Stand-in for the Nuix engine API (the real library is not available here).
package nuix;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Supplier;

import com.nuix.filetype.MimeType;
import com.nuix.filetype.MimeTypeKind;

import nuix.profile.ImagingProfileStore;
import nuix.profile.OcrProfileBuilder;
import nuix.profile.OcrProfileStore;
import nuix.profile.ProcessingProfileBuilder;
import nuix.profile.ProcessingProfileStore;
import nuix.profile.ProductionProfileStore;
import nuix.profile.StandInProfile;

/**
 * The utilities of a stand-in engine: case factory, bulk annotation (tags, exclusions,
 * custodians, custom metadata), item set arithmetic, sorting, exporters and profile stores read
 * from the engine's user data folder ("Processing Profiles", "Metadata Profiles", ...).
 */
public class StandInUtilities implements Utilities, CaseFactory, BulkAnnotater, ItemUtility, ItemSorter, ItemTypeUtility {
    /**
     * This is a fixed version string, while Nuix reports the version of the engine that is
     * actually running.
     */
    public static final String VERSION = "9.10.0";

    private final Supplier<Licence> licence;
    final File userData;
    private final Agent agent = new Agent();

    public StandInUtilities(Supplier<Licence> licence, File userData) {
        this.licence = licence;
        this.userData = userData;
    }

    int workers() {
        Licence current = licence.get();
        return current == null || current.getWorkers() == null ? 1 : current.getWorkers();
    }

    @Override
    public Licence getLicence() {
        return licence.get();
    }

    @Override
    public CaseFactory getCaseFactory() {
        return this;
    }

    @Override
    public Case create(File directory, Map<?, ?> options) throws IOException {
        return StandInCase.create(directory.getAbsoluteFile(), options, this);
    }

    @Override
    public Case open(File directory) throws IOException {
        return StandInCase.open(directory.getAbsoluteFile(), this, true);
    }

    @Override
    public Case open(File directory, Map<?, ?> options) throws IOException {
        // This stub ignores the options map and opens the case as the one-argument form does,
        // whereas Nuix reads these options when it opens a case.
        return open(directory);
    }

    @Override
    public Case open(String directory) throws IOException {
        return open(new File(directory));
    }

    @Override
    public BulkAnnotater getBulkAnnotater() {
        return this;
    }

    private interface Annotation {
        void apply(StandInItem item);
    }

    private void annotate(Collection<Item> items, ItemEventCallback callback, String action, Object value, Annotation annotation) {
        long count = 0;
        for (Item item : items) {
            annotation.apply((StandInItem) item);
            if (callback != null) {
                callback.itemProcessed(new StandInExporter.Event(item, action, ++count, null));
            }
        }
        if (!items.isEmpty()) {
            Map<String, Object> details = new HashMap<>();
            details.put("action", action);
            details.put("value", String.valueOf(value));
            ((StandInItem) items.iterator().next()).owner.history("annotation", details, items);
        }
    }

    @Override
    public void addTag(String tag, Collection<Item> items) {
        addTag(tag, items, null);
    }

    @Override
    public void addTag(String tag, Collection<Item> items, ItemEventCallback callback) {
        annotate(items, callback, "addTag", tag, item -> item.tags.add(tag));
    }

    @Override
    public void removeTag(String tag, Collection<Item> items) {
        annotate(items, null, "removeTag", tag, item -> item.tags.remove(tag));
    }

    @Override
    public void exclude(String reason, Collection<Item> items) {
        exclude(reason, items, null);
    }

    @Override
    public void exclude(String reason, Collection<Item> items, ItemEventCallback callback) {
        annotate(items, callback, "exclude", reason, item -> item.exclusion = reason);
    }

    @Override
    public void include(Collection<Item> items) {
        annotate(items, null, "include", null, item -> item.exclusion = null);
    }

    @Override
    public void assignCustodian(String custodian, Collection<Item> items) {
        annotate(items, null, "assignCustodian", custodian, item -> item.custodian = custodian);
    }

    @Override
    public void putCustomMetadata(String field, Object value, Collection<Item> items, ItemEventCallback callback) {
        annotate(items, callback, "putCustomMetadata", field, item -> item.customMetadata.put(field, value));
    }

    @Override
    public void removeCustomMetadata(String field, Collection<Item> items, ItemEventCallback callback) {
        annotate(items, callback, "removeCustomMetadata", field, item -> item.customMetadata.remove(field));
    }

    @Override
    public ItemUtility getItemUtility() {
        return this;
    }

    @Override
    public Set<Item> union(Collection<Item> a, Collection<Item> b) {
        Set<Item> result = new LinkedHashSet<>(a);
        result.addAll(b);
        return result;
    }

    @Override
    public Set<Item> intersection(Collection<Item> a, Collection<Item> b) {
        Set<Item> result = new LinkedHashSet<>(a);
        result.retainAll(new LinkedHashSet<>(b));
        return result;
    }

    @Override
    public Set<Item> difference(Collection<Item> a, Collection<Item> b) {
        Set<Item> result = new LinkedHashSet<>(a);
        result.removeAll(new LinkedHashSet<>(b));
        return result;
    }

    /** Each item's family: its top-level item with all descendants (an item above top level stands alone). */
    @Override
    public Set<Item> findFamilies(Collection<Item> items) {
        Set<Item> result = new LinkedHashSet<>();
        for (Item item : items) {
            result.addAll(item.getTopLevelItem() == null ? List.of(item) : item.getFamily());
        }
        return result;
    }

    @Override
    public Set<Item> findTopLevelItems(Collection<Item> items) {
        Set<Item> result = new LinkedHashSet<>();
        for (Item item : items) {
            if (item.getTopLevelItem() != null) {
                result.add(item.getTopLevelItem());
            }
        }
        return result;
    }

    @Override
    public Set<Item> findDescendants(Collection<Item> items) {
        Set<Item> result = new LinkedHashSet<>();
        for (Item item : items) {
            result.addAll(item.getDescendants());
        }
        return result;
    }

    @Override
    public Set<Item> findItemsAndDescendants(Collection<Item> items) {
        return union(items, findDescendants(items));
    }

    @Override
    public ItemSorter getItemSorter() {
        return this;
    }

    /** Sorts by the expression's values (Comparable values in natural order, nulls first), then by position. */
    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public List<Item> sortItems(Collection<Item> items, ItemExpression<?> expression) {
        Map<Item, Object> values = new HashMap<>();
        for (Item item : items) {
            values.put(item, expression.evaluate(item));
        }
        Comparator<Item> byValue = (a, b) -> {
            Object x = values.get(a);
            Object y = values.get(b);
            if (x == null || y == null) {
                return x == null ? (y == null ? 0 : -1) : 1;
            }
            return x instanceof Comparable ? ((Comparable) x).compareTo(y) : x.toString().compareTo(y.toString());
        };
        List<Item> sorted = new ArrayList<>(items);
        sorted.sort(byValue.thenComparing(Item::getPosition));
        return sorted;
    }

    @Override
    public ItemTypeUtility getItemTypeUtility() {
        return this;
    }

    @Override
    public Set<ItemKind> getAllKinds() {
        return new LinkedHashSet<>(Arrays.asList(MimeTypeKind.values()));
    }

    @Override
    public Set<ItemType> getAllTypes() {
        return new LinkedHashSet<>(Arrays.asList(MimeType.values()));
    }

    @Override
    public BatchExporter createBatchExporter(String exportDirectory) {
        return new StandInExporter(new File(exportDirectory));
    }

    @Override
    public LogicalImageExporter createLogicalImageExporter(String exportDirectory, String name, Map<?, ?> options) {
        // Only the directory and name are used here; this stub ignores the options that Nuix reads
        // for a logical image export.
        return new StandInExporter(new File(exportDirectory, name + ".nli"));
    }

    @Override
    public OcrProcessor createOcrProcessor() {
        return new StandInExporter(null);
    }

    @Override
    public MultipleItemExporter getCaseSubsetExporter() {
        return new StandInExporter(null);
    }

    @Override
    public SingleItemImporter getPdfPrintImporter() {
        return new StandInExporter(null);
    }

    @Override
    public WorkerAgent getWorkerAgent() {
        return agent;
    }

    @Override
    public MetadataProfileStore getMetadataProfileStore() {
        return new StandInMetadata(userData);
    }

    @Override
    public ProcessingProfileStore getProcessingProfileStore() {
        return StandInProfile.store(userData, "Processing Profiles");
    }

    @Override
    public ProcessingProfileBuilder getProcessingProfileBuilder() {
        return new StandInProfile.Builder();
    }

    @Override
    public ImagingProfileStore getImagingProfileStore() {
        return StandInProfile.store(userData, "Imaging Profiles");
    }

    @Override
    public OcrProfileStore getOcrProfileStore() {
        return StandInProfile.store(userData, "OCR Profiles");
    }

    @Override
    public OcrProfileBuilder getOcrProfileBuilder() {
        return new StandInProfile.Builder();
    }

    @Override
    public ProductionProfileStore getProductionProfileStore() {
        return StandInProfile.store(userData, "Production Profiles");
    }

    /**
     * A worker agent offering this engine's workers to a worker broker. The stand-in's jobs run in
     * their own engine, so the broker never hands the agent a job.
     */
    private class Agent implements WorkerAgent, WorkerAgentStatus {
        private final String guid = UUID.randomUUID().toString();
        private InetSocketAddress broker;
        private int workers;

        @Override
        public boolean isRunning() {
            return broker != null;
        }

        @Override
        public void start(Map<?, ?> settings) throws IOException {
            Object address = settings.get("workerBrokerAddress");
            if (!(address instanceof InetSocketAddress)) {
                throw new IOException("No worker broker address");
            }
            broker = (InetSocketAddress) address;
            workers = settings.get("workerCount") == null ? workers() : Integer.parseInt(settings.get("workerCount").toString());
        }

        @Override
        public void stop() {
            broker = null;
        }

        @Override
        public WorkerAgentStatus getStatus() {
            return this;
        }

        @Override
        public InetSocketAddress getAddress() {
            return broker;
        }

        @Override
        public String getWorkerAgentGuid() {
            return guid;
        }

        @Override
        public int getFreeExportWorkerCount() {
            return isRunning() ? workers : 0;
        }

        @Override
        public int getFreeLoadWorkerCount() {
            return isRunning() ? workers : 0;
        }

        @Override
        public int getTotalExportWorkerCount() {
            return isRunning() ? workers : 0;
        }

        @Override
        public List<ProcessingJob> getProcessingJobs() {
            return new ArrayList<>();
        }
    }
}
