// Stand-in for the Nuix engine API (the real library is not available here).
package nuix;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;

import nuix.profile.ImagingProfile;
import nuix.profile.OcrProfile;

/**
 * Exports, OCR, logical images, case subsets and printed-PDF imports of the stand-in engine. Jobs
 * run in the calling thread and come back finished. Products "native" and "text" write each item's
 * file and text under the export folder ("NATIVE" and "TEXT", or the product's "path"), named by
 * the product's "naming" (guid, md5, document_id, item_name, item_name_with_path), and natives with
 * "regenerateStored" are also copied into the case's binary store; printed
 * products (pdf, tiff, thumbnail) and OCR only record a printed page on the item. A load file
 * lists each document's ID and files (loadfile.xml for EDRM types, else a Concordance loadfile.dat).
 */
public class StandInExporter implements BatchExporter, MultipleItemExporter, LogicalImageExporter, OcrProcessor, SingleItemImporter {
    private static final Map<String, String> PRODUCT_FOLDERS = Map.of("native", "NATIVE", "text", "TEXT");

    private final File directory;
    private final Map<String, Map<?, ?>> products = new LinkedHashMap<>();
    private String loadFileType;
    private Map<?, ?> numberingOptions;
    private Map<String, Object> parallelSettings = new HashMap<>();
    private ItemEventCallback callback;

    StandInExporter(File directory) {
        this.directory = directory;
    }

    @Override
    public void addProduct(String product, Map<?, ?> options) {
        products.put(product, options);
    }

    /**
     * Only the load file type is kept; its options are ignored in this stub, unlike Nuix, which
     * applies them to the load file it writes.
     */
    @Override
    public void addLoadFile(String type, Map<?, ?> options) {
        loadFileType = type;
    }

    @Override
    public void setNumberingOptions(Map<?, ?> options) {
        numberingOptions = options;
    }

    /**
     * Traversal options are ignored in this stub, so exactly the given items are exported, unlike
     * Nuix, which uses them to choose which related items go into the export.
     */
    @Override
    public void setTraversalOptions(Map<?, ?> options) {
    }

    @Override
    public Map<String, Object> getParallelProcessingSettings() {
        return parallelSettings;
    }

    /**
     * The settings are kept and returned but change nothing in this stub, since every job runs in
     * the calling thread.
     */
    @Override
    public void setParallelProcessingSettings(Map<?, ?> settings) {
        parallelSettings = new HashMap<>();
        settings.forEach((key, value) -> parallelSettings.put(key.toString(), value));
    }

    /** Imaging and production profiles shape printed images, which the stand-in does not render. */
    @Override
    public void setImagingProfileObject(ImagingProfile profile) {
    }

    @Override
    public void setProductionProfile(String profileName) {
    }

    @Override
    public void whenItemEventOccurs(ItemEventCallback itemEventCallback) {
        callback = itemEventCallback;
    }

    @Override
    public ExportProcessingJob exportItemsAsync(List<Item> items) throws IOException {
        StandInProductionSet numbering = new StandInProductionSet(null, "export");
        if (numberingOptions != null) {
            numbering.setNumberingOptions(numberingOptions);
        }
        numbering.addItems(items, new HashMap<>());
        return exportItemsAsync(numbering, items);
    }

    @Override
    public ExportProcessingJob exportItemsAsync(ProductionSet productionSet, List<Item> items) throws IOException {
        Job job = new Job();
        job.total = items.size();
        Map<String, Map<String, String>> documents = new LinkedHashMap<>();
        for (Item item : items) {
            StandInItem standInItem = (StandInItem) item;
            ProductionSetItem entry = ((StandInProductionSet) productionSet).find(standInItem);
            String documentId = entry == null ? item.getGuid() : entry.getDocumentNumber().toString();
            Map<String, String> files = new LinkedHashMap<>();
            Throwable failure = null;
            try {
                for (Map.Entry<String, Map<?, ?>> product : products.entrySet()) {
                    String written = export(standInItem, documentId, product.getKey(), product.getValue());
                    if (written != null) {
                        files.put(product.getKey(), written);
                    }
                }
            } catch (IOException | RuntimeException e) {
                failure = e;
                job.failed++;
            }
            documents.put(documentId, files);
            job.count(0);
            event(item, "native", job, failure);
        }
        if (loadFileType != null) {
            writeLoadFile(documents);
        }
        history(items, loadFileType == null ? (products.containsKey("native") || products.containsKey("text")
                ? "Item load format" : "Export to generate printed images") : loadFileType + " load format");
        job.finish();
        return job;
    }

    /** Writes one product of an item and returns its path relative to the export folder, or null. */
    private String export(StandInItem item, String documentId, String product, Map<?, ?> options) throws IOException {
        if (!PRODUCT_FOLDERS.containsKey(product)) {
            if (!product.equals("xhtml_report")) {
                item.print();
            }
            return null;
        }
        if (product.equals("native") && item.sourcePath == null || product.equals("text") && item.text == null) {
            return null;
        }
        String folder = options.get("path") == null ? PRODUCT_FOLDERS.get(product) : options.get("path").toString();
        String extension = product.equals("text") ? "txt" : item.getOriginalExtension() != null ? item.getOriginalExtension() : item.type.d();
        String suffix = options.get("suffix") == null ? "" : options.get("suffix").toString();
        String base;
        switch (String.valueOf(options.get("naming"))) {
            case "md5":
                base = item.md5 == null ? item.guid : item.md5;
                break;
            case "document_id":
                base = documentId;
                break;
            case "item_name":
                base = stripExtension(item.name);
                break;
            case "item_name_with_path":
                base = String.join("/", item.getPathNames().subList(0, item.getPathNames().size() - 1)) + "/" + stripExtension(item.name);
                break;
            default:
                base = item.guid;
        }
        String relative = folder + "/" + base.replaceAll("[\\\\:*?\"<>|]", "_") + suffix + (extension == null ? "" : "." + extension);
        Path target = directory.toPath().resolve(relative);
        Files.createDirectories(target.getParent());
        if (product.equals("native")) {
            Files.copy(new File(item.sourcePath).toPath(), target, StandardCopyOption.REPLACE_EXISTING);
            if (Boolean.TRUE.equals(options.get("regenerateStored"))) {
                Files.createDirectories(item.storedBinary().getParentFile().toPath());
                Files.copy(target, item.storedBinary().toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } else {
            Files.write(target, item.text.getBytes(StandardCharsets.UTF_8));
        }
        return relative;
    }

    private static String stripExtension(String name) {
        return name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name;
    }

    private void writeLoadFile(Map<String, Map<String, String>> documents) throws IOException {
        Files.createDirectories(directory.toPath());
        if (loadFileType.startsWith("edrm")) {
            StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Root>\n<Batch>\n<Documents>\n");
            for (Map.Entry<String, Map<String, String>> document : documents.entrySet()) {
                xml.append("<Document DocID=\"").append(xml(document.getKey())).append("\">\n<Files>\n");
                for (Map.Entry<String, String> file : document.getValue().entrySet()) {
                    String path = file.getValue();
                    xml.append("<File FileType=\"").append(file.getKey().equals("native") ? "Native" : "Text").append("\">")
                            .append("<ExternalFile FilePath=\"").append(xml(path.substring(0, path.lastIndexOf('/'))))
                            .append("\" FileName=\"").append(xml(path.substring(path.lastIndexOf('/') + 1))).append("\"/></File>\n");
                }
                xml.append("</Files>\n</Document>\n");
            }
            xml.append("</Documents>\n</Batch>\n</Root>\n");
            Files.write(directory.toPath().resolve("loadfile.xml"), xml.toString().getBytes(StandardCharsets.UTF_8));
            return;
        }
        try (Writer writer = Files.newBufferedWriter(directory.toPath().resolve("loadfile.dat"), StandardCharsets.UTF_8)) {
            writer.write(dat("DOCID", "NATIVE", "TEXT"));
            for (Map.Entry<String, Map<String, String>> document : documents.entrySet()) {
                Map<String, String> files = document.getValue();
                writer.write(dat(document.getKey(), files.getOrDefault("native", ""), files.getOrDefault("text", "")));
            }
        }
    }

    private static String xml(String value) {
        return value.replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
    }

    private static String dat(String... fields) {
        StringBuilder line = new StringBuilder();
        for (String field : fields) {
            line.append(line.length() == 0 ? "" : "\u0014").append('\u00fe').append(field).append('\u00fe');
        }
        return line.append("\r\n").toString();
    }

    private void event(Item item, String stage, Job job, Throwable failure) {
        if (callback != null) {
            callback.itemProcessed(new Event(item, stage, job.getCurrentStageExportedItemsCount(), failure));
        }
    }

    private void history(Collection<Item> items, String target) {
        if (!items.isEmpty()) {
            Map<String, Object> details = new HashMap<>();
            details.put("target", target);
            ((StandInItem) items.iterator().next()).owner.history("export", details, items).end = System.currentTimeMillis();
        }
    }

    /** Exports the items, with the folders and containers above them, as a new case in the folder. */
    @Override
    public void exportItems(Collection<Item> items, String exportFolder, Map<?, ?> options) throws IOException {
        Set<String> keep = new LinkedHashSet<>();
        for (Item item : items) {
            for (Item pathItem : item.getPath()) {
                keep.add(pathItem.getGuid());
            }
        }
        if (!items.isEmpty()) {
            ((StandInItem) items.iterator().next()).owner.exportSubset(new File(exportFolder), keep);
        }
        Job job = new Job();
        for (Item item : items) {
            job.count(0);
            event(item, "native", job, null);
        }
    }

    /** A logical image is a folder "name.nli" holding the items' files under their path names. */
    @Override
    public void addItem(Item item) throws IOException {
        StandInItem standInItem = (StandInItem) item;
        if (standInItem.sourcePath != null && !standInItem.isContainer()) {
            Path target = directory.toPath().resolve(String.join("/", item.getPathNames()));
            Files.createDirectories(target.getParent());
            Files.copy(new File(standInItem.sourcePath).toPath(), target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    @Override
    public void close() throws IOException {
        Files.createDirectories(directory.toPath());
    }

    @Override
    public ExportProcessingJob processAsync(List<Item> items, Map<?, ?> options) {
        Job job = new Job();
        job.total = items.size();
        for (Item item : items) {
            ((StandInItem) item).print();
            ((StandInItem) item).properties.put("OCR Performed", true);
            job.count(0);
            event(item, "ocr", job, null);
        }
        history(items, "bulk OCR");
        job.finish();
        return job;
    }

    /**
     * The OCR profile is ignored in this stub, and the items are handled as with empty options,
     * unlike Nuix, which applies the profile's OCR settings.
     */
    @Override
    public ExportProcessingJob processAsync(List<Item> items, OcrProfile profile) {
        return processAsync(items, new HashMap<>());
    }

    /** Records the PDF's pages as the item's printed image. */
    @Override
    public void importItem(Item item, File file) throws IOException {
        try (PDDocument document = Loader.loadPDF(file)) {
            ((StandInItem) item).printedPages = document.getNumberOfPages();
        }
    }

    /** What one item went through, as the callbacks of exports, item sets and production sets report it. */
    static class Event implements ItemEventInfo {
        private final Item item;
        private final String stage;
        private final long stageCount;
        private final Throwable failure;

        Event(Item item, String stage, long stageCount, Throwable failure) {
            this.item = item;
            this.stage = stage;
            this.stageCount = stageCount;
            this.failure = failure;
        }

        @Override
        public Item getItem() {
            return item;
        }

        @Override
        public String getStage() {
            return stage;
        }

        @Override
        public long getStageCount() {
            return stageCount;
        }

        @Override
        public Throwable getFailure() {
            return failure;
        }
    }

    /** A processing job that ran in the calling thread; it is finished when the call that made it returns. */
    static class Job implements LoadProcessingJob, ExportProcessingJob {
        private final String guid = UUID.randomUUID().toString();
        private final AtomicLong items = new AtomicLong();
        private final AtomicLong bytes = new AtomicLong();
        private volatile boolean finished;
        long total;
        long failed;

        void count(long size) {
            items.incrementAndGet();
            bytes.addAndGet(size);
        }

        void finish() {
            finished = true;
        }

        @Override
        public String getJobGuid() {
            return guid;
        }

        @Override
        public boolean hasFinished() {
            return finished;
        }

        @Override
        public boolean hasPaused() {
            return false;
        }

        /**
         * Pause, resume, stop and abort do nothing in this stub because the job has already
         * finished when it is returned; in Nuix they act on a job that is still running.
         */
        @Override
        public void pause() {
        }

        @Override
        public void resume() {
        }

        @Override
        public void stop() {
        }

        @Override
        public void abort() {
        }

        /**
         * This returns at once in this stub, since the job is already finished, unlike Nuix, which
         * blocks until the job ends.
         */
        @Override
        public void waitUntilFinished() {
        }

        /** The stand-in has no remote workers to add. */
        @Override
        public AddedWorkers addWorkers(int count) {
            return new AddedWorkers() {
                @Override
                public int getCount() {
                    return 0;
                }

                @Override
                public InetAddress getAddress() {
                    return InetAddress.getLoopbackAddress();
                }
            };
        }

        @Override
        public long getItemsProcessed() {
            return items.get();
        }

        @Override
        public long getBytesProcessed() {
            return bytes.get();
        }

        @Override
        public long getJobSizeTotalBytes() {
            return bytes.get();
        }

        @Override
        public String getProcessingMode() {
            return "local";
        }

        @Override
        public String getCurrentStage() {
            return finished ? "finished" : "exporting";
        }

        @Override
        public long getCurrentStageExportedItemsCount() {
            return items.get();
        }

        @Override
        public long getTotalItemCount() {
            return total;
        }

        @Override
        public long getFailedItemCount() {
            return failed;
        }
    }
}
