// Stand-in for the Nuix engine API (the real library is not available here).
package nuix;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.FileAlreadyExistsException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.NavigableSet;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import com.nuix.storage.cases.exceptions.i;

import nuix.profile.ImagingProfileBuilder;
import nuix.profile.OcrProfileBuilder;
import nuix.profile.ProcessingProfileBuilder;
import nuix.profile.ProcessingProfileStore;
import nuix.profile.ProductionProfileStore;
import nuix.profile.StandInProfile;

/**
 * A stand-in case: a folder holding the case data (items, tags, item sets, production sets,
 * batch loads, history) in the file {@value #DATA_FILE}, written on close. While open, the folder's
 * lock file is held, so a second open fails with an IOException caused by {@link i}.
 */
public class StandInCase implements SimpleCase, CompoundCase, CaseStatistics, CaseNotesStore {
    static final String DATA_FILE = "case.standin";
    static final String LOCK_FILE = "case.lock";

    final File location;
    final StandInUtilities utilities;
    Data data;
    private final Map<String, StandInItem> byGuid = new HashMap<>();
    private FileChannel lockChannel;
    private FileLock lock;
    private boolean closed;
    private final Object writeAccess = new Object();

    static class Data implements Serializable {
        private static final long serialVersionUID = 1L;
        String name;
        String guid = UUID.randomUUID().toString().replace("-", "");
        String description;
        String investigator;
        String timeZone = DateTimeZone.getDefault().getID();
        boolean compound;
        final List<String> childCases = new ArrayList<>();
        final List<StandInItem> items = new ArrayList<>();
        final List<StandInItem> roots = new ArrayList<>();
        final Set<String> tags = new TreeSet<>();
        final List<StandInItemSet> itemSets = new ArrayList<>();
        final List<StandInProductionSet> productionSets = new ArrayList<>();
        final List<BatchLoad> batchLoads = new ArrayList<>();
        final List<Event> history = new ArrayList<>();
        final Map<String, Set<String>> clusterRuns = new LinkedHashMap<>();
        final List<String[]> notes = new ArrayList<>();
        final Map<String, String> repositories = new LinkedHashMap<>();
        final Map<String, Integer> repositoryCustodianLevels = new HashMap<>();
        final Set<String> loadedSources = new HashSet<>();
    }

    private StandInCase(File location, StandInUtilities utilities, Data data) {
        this.location = location;
        this.utilities = utilities;
        this.data = data;
        for (StandInItem item : data.items) {
            item.owner = this;
            byGuid.put(item.guid, item);
        }
        for (Event event : data.history) {
            event.owner = this;
        }
        for (BatchLoad batchLoad : data.batchLoads) {
            batchLoad.owner = this;
        }
        for (StandInItemSet itemSet : data.itemSets) {
            itemSet.owner = this;
        }
        for (StandInProductionSet productionSet : data.productionSets) {
            productionSet.owner = this;
        }
    }

    static StandInCase create(File location, Map<?, ?> options, StandInUtilities utilities) throws IOException {
        String[] existing = location.list();
        if (existing != null && existing.length > 0) {
            throw new FileAlreadyExistsException(location.getAbsolutePath());
        }
        Files.createDirectories(new File(location, "Stores/User Data/Metadata Profiles").toPath());
        Data data = new Data();
        data.name = options.get("name") == null ? location.getName() : options.get("name").toString();
        data.description = options.get("description") == null ? null : options.get("description").toString();
        data.investigator = options.get("investigator") == null ? null : options.get("investigator").toString();
        data.compound = Boolean.TRUE.equals(options.get("compound"));
        StandInCase nuixCase = new StandInCase(location, utilities, data);
        nuixCase.hold(lock(location));
        // The case description file: when the case was created and which product version saved it.
        Files.writeString(new File(location, "case.fbi2").toPath(), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<case><metadata>"
                + "<creation-date>" + new DateTime(DateTimeZone.UTC) + "</creation-date><saved-by-product name=\"Nuix\" version=\""
                + StandInUtilities.VERSION + "\"/></metadata></case>\n");
        nuixCase.history("openSession", null, null);
        nuixCase.save();
        return nuixCase;
    }

    static StandInCase open(File location, StandInUtilities utilities, boolean lock) throws IOException {
        File dataFile = new File(location, DATA_FILE);
        if (!dataFile.isFile()) {
            throw new IOException("No case found at " + location.getAbsolutePath());
        }
        // The lock comes before the data, so a case that its holder is closing is read as it saves it.
        FileLock held = lock ? lock(location) : null;
        Data data;
        try (InputStream in = Files.newInputStream(dataFile.toPath()); ObjectInputStream objects = new ObjectInputStream(in)) {
            data = (Data) objects.readObject();
        } catch (ClassNotFoundException | IOException e) {
            if (held != null) {
                held.channel().close();
            }
            throw new IOException("Cannot read case " + location.getAbsolutePath(), e);
        }
        StandInCase nuixCase = new StandInCase(location, utilities, data);
        if (held != null) {
            nuixCase.hold(held);
            nuixCase.history("openSession", null, null);
        }
        return nuixCase;
    }

    private void hold(FileLock held) {
        lock = held;
        lockChannel = held.channel();
    }

    private static FileLock lock(File location) throws IOException {
        FileChannel channel = new RandomAccessFile(new File(location, LOCK_FILE), "rw").getChannel();
        FileLock lock;
        try {
            lock = channel.tryLock();
        } catch (OverlappingFileLockException e) {
            lock = null;
        }
        if (lock == null) {
            channel.close();
            throw new IOException("Case " + location.getAbsolutePath() + " is in use", new i("The case is already open"));
        }
        return lock;
    }

    synchronized void save() throws IOException {
        File temp = new File(location, DATA_FILE + ".tmp");
        try (OutputStream out = Files.newOutputStream(temp.toPath()); ObjectOutputStream objects = new ObjectOutputStream(out)) {
            objects.writeObject(data);
        }
        Files.move(temp.toPath(), new File(location, DATA_FILE).toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }

    StandInItem item(String guid) {
        return byGuid.get(guid);
    }

    void add(StandInItem item) {
        data.items.add(item);
        byGuid.put(item.guid, item);
        if (item.parent == null) {
            data.roots.add(item);
        }
    }

    synchronized void remove(StandInItem item) {
        for (StandInItem child : new ArrayList<>(item.children)) {
            remove(child);
        }
        data.items.remove(item);
        data.roots.remove(item);
        byGuid.remove(item.guid);
        if (item.parent != null) {
            item.parent.children.remove(item);
        }
        for (StandInItemSet itemSet : data.itemSets) {
            itemSet.originals.remove(item.guid);
            itemSet.duplicates.remove(item.guid);
        }
        for (StandInProductionSet productionSet : data.productionSets) {
            productionSet.entries.removeIf(entry -> entry.guid.equals(item.guid));
        }
    }

    /** Writes a copy of this case holding only the given items (by GUID) as a new case in the folder. */
    void exportSubset(File folder, Set<String> keep) throws IOException {
        java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
        try (ObjectOutputStream objects = new ObjectOutputStream(bytes)) {
            objects.writeObject(data);
        }
        Data copy;
        try (ObjectInputStream objects = new ObjectInputStream(new java.io.ByteArrayInputStream(bytes.toByteArray()))) {
            copy = (Data) objects.readObject();
        } catch (ClassNotFoundException e) {
            throw new IOException(e);
        }
        copy.guid = UUID.randomUUID().toString().replace("-", "");
        copy.name = folder.getName();
        copy.history.clear();
        Files.createDirectories(folder.toPath());
        StandInCase subset = new StandInCase(folder, utilities, copy);
        for (StandInItem item : new ArrayList<>(copy.items)) {
            if (!keep.contains(item.guid) && subset.item(item.guid) != null) {
                subset.remove(item);
            }
        }
        subset.save();
    }

    /** Items of this case and, for a compound case, of its child cases. */
    List<StandInItem> allItems() {
        if (!data.compound) {
            return data.items;
        }
        List<StandInItem> all = new ArrayList<>(data.items);
        for (Case child : getChildCases()) {
            all.addAll(((StandInCase) child).allItems());
        }
        return all;
    }

    Event history(String type, Map<String, Object> details, Collection<? extends Item> affected) {
        Event event = new Event(type, details, affected);
        event.owner = this;
        synchronized (data.history) {
            data.history.add(event);
        }
        return event;
    }

    @Override
    public String getName() {
        return data.name;
    }

    @Override
    public String getGuid() {
        return data.guid;
    }

    @Override
    public File getLocation() {
        return location;
    }

    @Override
    public String getDescription() {
        return data.description;
    }

    @Override
    public String getInvestigator() {
        return data.investigator;
    }

    @Override
    public String getInvestigationTimeZone() {
        return data.timeZone;
    }

    @Override
    public void setInvestigationTimeZone(String timeZoneId) {
        data.timeZone = DateTimeZone.forID(timeZoneId).getID();
    }

    @Override
    public boolean isCompound() {
        return data.compound;
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    @Override
    public synchronized void close() {
        if (closed) {
            return;
        }
        closed = true;
        if (lock == null) {
            return;
        }
        history("closeSession", null, null).end = System.currentTimeMillis();
        try {
            save();
            lock.release();
            lockChannel.close();
        } catch (IOException e) {
            throw new IllegalStateException("Cannot save case " + location.getAbsolutePath(), e);
        }
    }

    @Override
    public List<Item> search(String query) throws IOException {
        return search(query, new HashMap<>());
    }

    /** Results are in case order; an "order" option starting with top-level-item-date sorts by that date. */
    @Override
    public List<Item> search(String query, Map<?, ?> options) throws IOException {
        // Options other than "order", such as a result limit, are ignored in this stub, unlike the
        // Nuix engine, which applies them to the search.
        List<Item> result = new ArrayList<>(searchUnsorted(query));
        Object order = options.get("order");
        if (order != null && order.toString().startsWith("top-level-item-date")) {
            Comparator<Item> byDate = Comparator.comparing(item -> item.getTopLevelItemDate() == null ? 0L : item.getTopLevelItemDate().getMillis());
            result.sort(order.toString().startsWith("top-level-item-date DESC") ? byDate.reversed() : byDate);
        }
        return result;
    }

    @Override
    public Set<Item> searchUnsorted(String query) throws IOException {
        Map<String, Object> details = new HashMap<>();
        details.put("searchString", query);
        Event event = history("search", details, null);
        StandInQuery.Matcher matcher = StandInQuery.parse(query);
        Set<Item> result = new LinkedHashSet<>();
        for (StandInItem item : allItems()) {
            if (matcher.matches(item)) {
                result.add(item);
            }
        }
        event.end = System.currentTimeMillis();
        return result;
    }

    @Override
    public long count(String query) throws IOException {
        return searchUnsorted(query).size();
    }

    @Override
    public List<Item> getRootItems() {
        return new ArrayList<>(data.roots);
    }

    @Override
    public List<BatchLoadDetails> getBatchLoads() {
        return new ArrayList<>(data.batchLoads);
    }

    /** Events by start date; option "order" = "start_date_descending" reverses them. */
    @Override
    public Iterable<HistoryEvent> getHistory(Map<?, ?> options) {
        List<HistoryEvent> events;
        synchronized (data.history) {
            events = new ArrayList<>(data.history);
        }
        events.sort(Comparator.comparing(HistoryEvent::getStartDate));
        if ("start_date_descending".equals(options.get("order"))) {
            java.util.Collections.reverse(events);
        }
        return events;
    }

    @Override
    public CaseStatistics getStatistics() {
        return this;
    }

    @Override
    public long getAuditSize(String query) throws IOException {
        long total = 0;
        for (Item item : searchUnsorted(query)) {
            total += item.isAudited() && item.getAuditedSize() != null ? item.getAuditedSize() : 0;
        }
        return total;
    }

    @Override
    public long getFileSize(String query) throws IOException {
        long total = 0;
        for (Item item : searchUnsorted(query)) {
            total += item.getFileSize() == null ? 0 : item.getFileSize();
        }
        return total;
    }

    @Override
    public CaseNotesStore getCaseNotesStore() {
        return this;
    }

    @Override
    public void addNote(String name, String owner, String text) {
        data.notes.add(new String[] {name, owner, text});
    }

    @Override
    public void withWriteAccess(Runnable runnable) {
        synchronized (writeAccess) {
            runnable.run();
        }
    }

    @Override
    public Set<String> getAllTags() {
        Set<String> tags = new TreeSet<>(data.tags);
        for (StandInItem item : data.items) {
            tags.addAll(item.tags);
        }
        return tags;
    }

    @Override
    public Set<String> getAllCustodians() {
        Set<String> custodians = new TreeSet<>();
        for (StandInItem item : data.items) {
            if (item.custodian != null) {
                custodians.add(item.custodian);
            }
        }
        return custodians;
    }

    @Override
    public boolean createTag(String tag) {
        return !getAllTags().contains(tag) && data.tags.add(tag);
    }

    @Override
    public boolean deleteTag(String tag) {
        boolean existed = data.tags.remove(tag);
        for (StandInItem item : data.items) {
            existed |= item.tags.remove(tag);
        }
        return existed;
    }

    @Override
    public NavigableSet<String> getCustomMetadataFields(String type) {
        // The type argument is ignored here: every custom metadata field name on any item of this
        // case is returned, whatever type is asked for, whereas Nuix returns only the fields of
        // the given type.
        NavigableSet<String> fields = new TreeSet<>();
        for (StandInItem item : data.items) {
            fields.addAll(item.customMetadata.keySet());
        }
        return fields;
    }

    @Override
    public List<ItemSet> getAllItemSets() {
        return new ArrayList<>(data.itemSets);
    }

    @Override
    public ItemSet findItemSetByName(String name) {
        for (StandInItemSet itemSet : data.itemSets) {
            if (itemSet.name.equals(name)) {
                return itemSet;
            }
        }
        return null;
    }

    @Override
    public ItemSet createItemSet(String name, Map<?, ?> settings) throws IOException {
        if (findItemSetByName(name) != null) {
            throw new IOException("Item set " + name + " already exists");
        }
        StandInItemSet itemSet = new StandInItemSet(this, name, settings);
        data.itemSets.add(itemSet);
        return itemSet;
    }

    @Override
    public void deleteItemSet(ItemSet itemSet) {
        data.itemSets.remove(itemSet);
    }

    @Override
    public List<ProductionSet> getProductionSets() {
        return new ArrayList<>(data.productionSets);
    }

    @Override
    public ProductionSet findProductionSetByName(String name) {
        for (StandInProductionSet productionSet : data.productionSets) {
            if (productionSet.name.equals(name)) {
                return productionSet;
            }
        }
        return null;
    }

    @Override
    public ProductionSet newProductionSet(String name, Map<?, ?> settings) throws IOException {
        if (findProductionSetByName(name) != null) {
            throw new IOException("Production set " + name + " already exists");
        }
        // The settings map is ignored, so nothing it holds, such as a description, reaches the new
        // production set, unlike Nuix, which applies those settings.
        StandInProductionSet productionSet = new StandInProductionSet(this, name);
        data.productionSets.add(productionSet);
        return productionSet;
    }

    @Override
    public List<ClusterRun> getClusterRuns() {
        List<ClusterRun> runs = new ArrayList<>();
        for (String name : data.clusterRuns.keySet()) {
            runs.add(new ClusterRun() {
                public String getName() {
                    return name;
                }

                public Set<ClusterRunItem> getItems() {
                    return getClusterRunItems(data.clusterRuns.get(name));
                }
            });
        }
        return runs;
    }

    /** One cluster per email thread: items whose subjects match once reply/forward prefixes are removed. */
    private Set<ClusterRunItem> getClusterRunItems(Set<String> guids) {
        Set<ClusterRunItem> clusterRunItems = new LinkedHashSet<>();
        for (String guid : guids) {
            StandInItem item = byGuid.get(guid);
            if (item == null) {
                continue;
            }
            Object subject = item.getProperties().get("Subject");
            String threadId = (subject == null ? item.getName() : subject.toString())
                    .replaceFirst("(?i)^((re|fw|fwd)\\s*:\\s*)+", "").trim().toLowerCase();
            clusterRunItems.add(new ClusterRunItem() {
                public String getClusterId() {
                    return threadId;
                }

                public Item getItem() {
                    return item;
                }

                public String getEndpointStatus() {
                    return null;
                }
            });
        }
        return clusterRunItems;
    }

    @Override
    public boolean generateClusterRun(String name, Set<Item> items, Map<?, ?> settings) {
        // The settings map is ignored. This stub only stores the items' GUIDs, and clusters are
        // formed later by reply/forward-stripped subject, whereas Nuix computes the clusters from
        // the given settings.
        if (data.clusterRuns.containsKey(name)) {
            return false;
        }
        data.clusterRuns.put(name, new LinkedHashSet<>());
        return addToClusterRun(name, items);
    }

    @Override
    public boolean addToClusterRun(String name, Set<Item> items) {
        Set<String> run = data.clusterRuns.get(name);
        if (run == null) {
            return false;
        }
        for (Item item : items) {
            run.add(item.getGuid());
        }
        return true;
    }

    @Override
    public MetadataProfileStore getMetadataProfileStore() {
        return new StandInMetadata(userData(), utilities.userData);
    }

    private File userData() {
        return new File(location, "Stores/User Data");
    }

    @Override
    public ProcessingProfileStore getProcessingProfileStore() {
        return StandInProfile.store(userData(), "Processing Profiles");
    }

    @Override
    public ProductionProfileStore getProductionProfileStore() {
        return StandInProfile.store(userData(), "Production Profiles");
    }

    @Override
    public ProcessingProfileBuilder getProcessingProfileBuilder() {
        return new StandInProfile.Builder();
    }

    @Override
    public ImagingProfileBuilder getImagingProfileBuilder() {
        return new StandInProfile.Builder();
    }

    @Override
    public OcrProfileBuilder getOcrProfileBuilder() {
        return new StandInProfile.Builder();
    }

    @Override
    public Processor createProcessor() {
        return new StandInProcessor(this);
    }

    @Override
    public List<Case> getChildCases() {
        List<Case> cases = new ArrayList<>();
        for (String child : data.childCases) {
            try {
                cases.add(open(new File(child), utilities, false));
            } catch (IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
        }
        return cases;
    }

    @Override
    public void addChildCase(Case childCase) {
        String path = childCase.getLocation().getAbsolutePath();
        if (data.childCases.contains(path)) {
            throw new DuplicateCaseException("Case " + path + " is already a child case");
        }
        data.childCases.add(path);
    }

    @Override
    public String toString() {
        return data.name + " (" + location + ")";
    }

    /** A batch load: the items one processing job added. */
    static class BatchLoad implements BatchLoadDetails, Serializable {
        private static final long serialVersionUID = 1L;
        transient StandInCase owner;
        final String batchId;
        final long loaded = System.currentTimeMillis();
        final HashMap<String, Object> parallelSettings = new HashMap<>();
        final HashMap<String, Object> dataSettings = new HashMap<>();
        final HashMap<String, Object> additionalSettings = new HashMap<>();

        BatchLoad(StandInCase owner, String batchId, int workers) {
            this.owner = owner;
            this.batchId = batchId;
            parallelSettings.put("Worker count", workers);
            dataSettings.put("Software version", StandInUtilities.VERSION);
            additionalSettings.put("system.processorCount", Runtime.getRuntime().availableProcessors());
            additionalSettings.put("system.memory", Runtime.getRuntime().maxMemory());
        }

        @Override
        public String getBatchId() {
            return batchId;
        }

        @Override
        public DateTime getLoaded() {
            return new DateTime(loaded);
        }

        @Override
        public Set<Item> getItems() {
            Set<Item> items = new LinkedHashSet<>();
            for (StandInItem item : owner.data.items) {
                if (item.batchLoad == this) {
                    items.add(item);
                }
            }
            return items;
        }

        @Override
        public String getOperatingSystem() {
            // This reports the operating system of the JVM running now, not of the machine that
            // did the load, unlike Nuix, which records the load machine's system.
            return System.getProperty("os.name");
        }

        @Override
        public Map<String, Object> getAdditionalSettings() {
            return additionalSettings;
        }

        @Override
        public Map<String, Object> getDataSettings() {
            return dataSettings;
        }

        @Override
        public Map<String, Object> getParallelProcessingSettings() {
            return parallelSettings;
        }
    }

    /** A history event, recorded by the stand-in for sessions, searches, loads, annotations and exports. */
    static class Event implements HistoryEvent, Serializable {
        private static final long serialVersionUID = 1L;
        transient StandInCase owner;
        final String type;
        final long start = System.currentTimeMillis();
        long end = start;
        final String user = System.getProperty("user.name");
        final HashMap<String, Object> details = new HashMap<>();
        final Set<String> affected = new LinkedHashSet<>();

        Event(String type, Map<String, Object> details, Collection<? extends Item> affected) {
            this.type = type;
            if (details != null) {
                this.details.putAll(details);
            }
            this.details.putIfAbsent("version", StandInUtilities.VERSION);
            if (affected != null) {
                for (Item item : affected) {
                    this.affected.add(item.getGuid());
                }
            }
        }

        @Override
        public String getTypeString() {
            return type;
        }

        @Override
        public DateTime getStartDate() {
            return new DateTime(start);
        }

        @Override
        public DateTime getEndDate() {
            return new DateTime(end);
        }

        @Override
        public User getUser() {
            return new User() {
                @Override
                public String getLongName() {
                    return user;
                }

                @Override
                public String toString() {
                    return user;
                }
            };
        }

        @Override
        public Map<String, Object> getDetails() {
            return details;
        }

        @Override
        public Set<Item> getAffectedItems() {
            Set<Item> items = new LinkedHashSet<>();
            for (String guid : affected) {
                if (owner.item(guid) != null) {
                    items.add(owner.item(guid));
                }
            }
            return items;
        }
    }
}
