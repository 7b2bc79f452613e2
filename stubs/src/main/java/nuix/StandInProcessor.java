// Stand-in for the Nuix engine API (the real library is not available here).
package nuix;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import com.nuix.filetype.MimeType;

import nuix.profile.ProcessingProfile;

/**
 * Loads evidence into a stand-in case. Saved evidence containers, added child items and
 * replacements are queued and done by {@link #processAsync()}, which runs the load in the calling
 * thread and returns the finished job: each container becomes a root item holding an item per
 * file and folder (folders keep their tree), all in one batch load.
 */
public class StandInProcessor implements Processor {
    private final StandInCase nuixCase;
    private final List<Container> containers = new ArrayList<>();
    private final Map<StandInItem, List<File>> childItems = new LinkedHashMap<>();
    private final Map<StandInItem, File> replacements = new LinkedHashMap<>();
    private final List<StandInItem> reloads = new ArrayList<>();
    private Map<String, Object> processingSettings = new HashMap<>();
    private Map<String, Object> parallelSettings = new HashMap<>();
    private final Map<String, Map<String, Object>> mimeTypeSettings = new HashMap<>();
    private ProcessingProfile profile;
    private ProcessedItemCallback callback;

    StandInProcessor(StandInCase nuixCase) {
        this.nuixCase = nuixCase;
    }

    private static Map<String, Object> copy(Map<?, ?> map) {
        Map<String, Object> result = new HashMap<>();
        if (map != null) {
            map.forEach((key, value) -> result.put(key.toString(), value));
        }
        return result;
    }

    @Override
    public Map<String, Object> getProcessingSettings() {
        return processingSettings;
    }

    @Override
    public void setProcessingSettings(Map<?, ?> settings) {
        processingSettings = copy(settings);
    }

    @Override
    public Map<String, Object> getParallelProcessingSettings() {
        return parallelSettings;
    }

    @Override
    public void setParallelProcessingSettings(Map<?, ?> settings) {
        parallelSettings = copy(settings);
    }

    @Override
    public Map<String, Object> getMimeTypeProcessingSettings(String mimeType) {
        return mimeTypeSettings.get(mimeType);
    }

    @Override
    public void setMimeTypeProcessingSettings(String mimeType, Map<?, ?> settings) {
        mimeTypeSettings.put(mimeType, copy(settings));
    }

    /**
     * The settings are dropped in this stub and no password discovery takes place, while Nuix
     * applies these settings during processing.
     */
    @Override
    public void setPasswordDiscoverySettings(Map<?, ?> settings) {
    }

    @Override
    public ProcessingProfile getProcessingProfile() {
        return profile;
    }

    @Override
    public void setProcessingProfile(String profileName) {
        profile = (ProcessingProfile) nuixCase.utilities.getProcessingProfileStore().getProfile(profileName);
        if (profile == null) {
            throw new IllegalArgumentException("Unknown processing profile " + profileName);
        }
        setProcessingProfileObject(profile);
    }

    @Override
    public void setProcessingProfileObject(ProcessingProfile processingProfile) {
        profile = processingProfile;
        processingSettings = copy(processingProfile.getProcessingSettings());
        parallelSettings = copy(processingProfile.getParallelProcessingSettings());
    }

    /** Key stores and password lists open encrypted files; the stand-in reads no encrypted files. */
    @Override
    public void addKeyStore(File keyStore, Map<?, ?> options) {
    }

    @Override
    public void addPasswordList(String name, List<char[]> passwords) {
    }

    @Override
    public EvidenceContainer newEvidenceContainer(String name) {
        return new Container(name);
    }

    @Override
    public void newEvidenceRepository(String location, Map<?, ?> options) {
        File folder = new File(location);
        if (!folder.isDirectory()) {
            throw new IllegalStateException("Evidence repository " + location + " is not a folder");
        }
        nuixCase.data.repositories.put(folder.getAbsolutePath(), String.valueOf(options.get("charset")));
        if (options.get("custodianLevel") != null) {
            nuixCase.data.repositoryCustodianLevels.put(folder.getAbsolutePath(), Integer.parseInt(options.get("custodianLevel").toString()));
        }
    }

    /**
     * Every file or folder directly inside a repository that was not loaded yet becomes a new queued
     * container. With a custodian level N above 0, items get as custodian the name of their folder
     * or file N levels below the repository.
     */
    @Override
    public List<EvidenceContainer> rescanEvidenceRepositories(boolean rescan) {
        List<EvidenceContainer> found = new ArrayList<>();
        for (Map.Entry<String, String> repository : nuixCase.data.repositories.entrySet()) {
            File[] entries = new File(repository.getKey()).listFiles();
            if (entries == null) {
                continue;
            }
            Arrays.sort(entries);
            for (File entry : entries) {
                boolean queued = containers.stream().anyMatch(c -> c.files.contains(entry));
                if (!queued && !nuixCase.data.loadedSources.contains(entry.getAbsolutePath())) {
                    Container container = new Container(entry.getName());
                    container.addFile(entry);
                    container.custodianLevel = nuixCase.data.repositoryCustodianLevels.getOrDefault(repository.getKey(), -1);
                    if (!"null".equals(repository.getValue())) {
                        container.setEncoding(repository.getValue());
                    }
                    found.add(container);
                    containers.add(container);
                }
            }
        }
        return found;
    }

    @Override
    public void addChildItems(Item parent, List<File> files) {
        childItems.computeIfAbsent((StandInItem) parent, p -> new ArrayList<>()).addAll(files);
    }

    @Override
    public void reloadItemsFromSourceData(Set<Item> items) {
        for (Item item : items) {
            reloads.add((StandInItem) item);
        }
    }

    /** Files in the folder (and below) named by an item's GUID or MD5 replace that item's data. */
    @Override
    public List<File> replaceItemsFromSourceData(String sourceFolder) throws IOException {
        List<File> matched = new ArrayList<>();
        List<File> files = new ArrayList<>();
        collect(new File(sourceFolder), files);
        for (File file : files) {
            String key = file.getName().contains(".") ? file.getName().substring(0, file.getName().lastIndexOf('.')) : file.getName();
            for (StandInItem item : nuixCase.data.items) {
                if (key.equalsIgnoreCase(item.guid) || key.equalsIgnoreCase(item.md5)) {
                    replacements.put(item, file);
                    matched.add(file);
                }
            }
        }
        return matched;
    }

    private static void collect(File file, List<File> files) throws IOException {
        File[] children = file.listFiles();
        if (children == null) {
            throw new IOException("Cannot list " + file);
        }
        Arrays.sort(children);
        for (File child : children) {
            if (child.isDirectory()) {
                collect(child, files);
            } else {
                files.add(child);
            }
        }
    }

    @Override
    public void whenItemProcessed(ProcessedItemCallback processedItemCallback) {
        callback = processedItemCallback;
    }

    @Override
    public LoadProcessingJob processAsync() throws IOException {
        StandInExporter.Job job = new StandInExporter.Job();
        Object workers = parallelSettings.get("workerCount");
        StandInCase.BatchLoad batchLoad = new StandInCase.BatchLoad(nuixCase, job.getJobGuid(),
                workers == null ? nuixCase.utilities.workers() : Integer.parseInt(workers.toString()));
        List<StandInItem> loaded = new ArrayList<>();
        synchronized (nuixCase) {
            for (Container container : containers) {
                StandInItem root = new StandInItem(nuixCase, UUID.randomUUID().toString(), container.name, MimeType.EVIDENCE, null);
                root.batchLoad = batchLoad;
                root.custodian = container.custodian;
                root.evidenceMetadata = container.metadata;
                root.date = System.currentTimeMillis();
                nuixCase.add(root);
                loaded.add(root);
                for (File file : container.files) {
                    load(root, file, container.charset(), loaded, job);
                    nuixCase.data.loadedSources.add(file.getAbsolutePath());
                }
                for (Map.Entry<String, Map<String, Object>> source : container.sources.entrySet()) {
                    StandInItem item = new StandInItem(nuixCase, UUID.randomUUID().toString(), source.getKey(), MimeType.UNKNOWN, root);
                    item.properties.putAll(source.getValue());
                    nuixCase.add(item);
                    loaded.add(item);
                    processed(item, job);
                }
                for (StandInItem item : loaded.subList(loaded.indexOf(root), loaded.size())) {
                    if (container.custodianLevel > 0 && item.getPathNames().size() > container.custodianLevel) {
                        item.custodian = item.getPathNames().get(container.custodianLevel);
                    }
                }
            }
            for (Map.Entry<StandInItem, List<File>> entry : childItems.entrySet()) {
                for (File file : entry.getValue()) {
                    load(entry.getKey(), file, StandardCharsets.UTF_8, loaded, job);
                }
            }
            for (Map.Entry<StandInItem, File> replacement : replacements.entrySet()) {
                replacement.getKey().readSource(replacement.getValue(), StandardCharsets.UTF_8);
                processed(replacement.getKey(), job);
            }
            for (StandInItem item : reloads) {
                if (item.sourcePath != null && new File(item.sourcePath).exists()) {
                    item.readSource(new File(item.sourcePath), StandardCharsets.UTF_8);
                }
                processed(item, job);
            }
            for (StandInItem item : loaded) {
                item.batchLoad = batchLoad;
            }
            if (!loaded.isEmpty()) {
                nuixCase.data.batchLoads.add(batchLoad);
            }
            nuixCase.history("loadData", null, loaded).end = System.currentTimeMillis();
            containers.clear();
            childItems.clear();
            replacements.clear();
            reloads.clear();
            nuixCase.save();
        }
        job.finish();
        return job;
    }

    private void load(StandInItem parent, File file, Charset charset, List<StandInItem> loaded, StandInExporter.Job job) throws IOException {
        String name = file.getName();
        MimeType type = file.isDirectory() ? MimeType.DIRECTORY
                : MimeType.fromExtension(name.contains(".") ? name.substring(name.lastIndexOf('.') + 1) : "");
        StandInItem item = new StandInItem(nuixCase, UUID.randomUUID().toString(), name, type, parent);
        item.readSource(file, charset);
        nuixCase.add(item);
        loaded.add(item);
        processed(item, job);
        File[] children = file.isFile() && name.toLowerCase().endsWith(".nli") ? logicalImage(file, item) : file.listFiles();
        if (children != null) {
            Arrays.sort(children);
            for (File child : children) {
                load(item, child, charset, loaded, job);
            }
        }
    }

    /** A logical-image file (as the ConvertToNli replacement writes it) is a zip of its items' files: unpacked into the case, they become its children. */
    private File[] logicalImage(File file, StandInItem item) throws IOException {
        Path folder = new File(nuixCase.location, "logical-images/" + item.getGuid()).toPath();
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(file))) {
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                Path target = folder.resolve(entry.getName()).normalize();
                if (!entry.isDirectory() && target.startsWith(folder)) {
                    Files.createDirectories(target.getParent());
                    Files.copy(zip, target);
                }
            }
        }
        return folder.toFile().listFiles();
    }

    private void processed(StandInItem item, StandInExporter.Job job) {
        job.count(item.size == null ? 0 : item.size);
        if (callback != null) {
            callback.itemProcessed(new ProcessedItem() {
                @Override
                public List<String> getPath() {
                    return item.getPathNames();
                }

                @Override
                public String getMimeType() {
                    return item.type.getName();
                }

                @Override
                public boolean isCorrupted() {
                    // Fixed to false in this stub, as are isEncrypted and isDeleted just below. In
                    // Nuix these report what processing found for the item.
                    return false;
                }

                @Override
                public boolean isEncrypted() {
                    return false;
                }

                @Override
                public boolean isDeleted() {
                    return false;
                }
            });
        }
    }

    /** An evidence container: its files are queued on the processor when it is saved. */
    private class Container implements EvidenceContainer {
        private final String name;
        private final List<File> files = new ArrayList<>();
        private final Map<String, Map<String, Object>> sources = new LinkedHashMap<>();
        private String encoding;
        private String custodian;
        private int custodianLevel = -1;
        private HashMap<String, Object> metadata = new HashMap<>();

        Container(String name) {
            this.name = name;
        }

        private Charset charset() {
            try {
                return encoding == null ? StandardCharsets.UTF_8 : Charset.forName(encoding);
            } catch (IllegalArgumentException e) {
                return StandardCharsets.UTF_8;
            }
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public void addFile(File file) {
            files.add(file.getAbsoluteFile());
        }

        @Override
        public void addFile(String file) {
            addFile(new File(file));
        }

        /** A network source becomes an item named after it, its settings (secrets left out) as properties. */
        @Override
        public void addSource(String source, Map<?, ?> settings) {
            Map<String, Object> properties = new LinkedHashMap<>();
            settings.forEach((key, value) -> {
                if (!key.toString().matches("(?i).*(password|secret).*")) {
                    properties.put(key.toString(), value);
                }
            });
            sources.put(source, properties);
        }

        @Override
        public void setEncoding(String encoding) {
            this.encoding = encoding;
        }

        /**
         * The zip encoding is ignored in this stub and only the main encoding is kept. In Nuix it
         * sets the encoding used for names inside zip archives.
         */
        @Override
        public void setEncoding(String encoding, String zipEncoding) {
            this.encoding = encoding;
        }

        /** Dates are read from the files themselves, so the time zone changes nothing. */
        @Override
        public void setTimeZone(String timeZoneId) {
        }

        @Override
        public void setInitialCustodian(String initialCustodian) {
            custodian = initialCustodian;
        }

        @Override
        public void setCustomMetadata(Map<?, ?> customMetadata) {
            metadata = new HashMap<>();
            customMetadata.forEach((key, value) -> metadata.put(key.toString(), value));
        }

        @Override
        public void save() throws IOException {
            for (File file : files) {
                if (!file.exists()) {
                    throw new IOException("Evidence not found: " + file);
                }
            }
            containers.add(this);
        }
    }
}
