/*
 * Runs OCR over the items matched by a scope query and writes the recognised text, and optionally
 * a searchable PDF, back into the case. startTriggered evaluates parameters, opens a CSV summary
 * report, and then does the heavy work on a background thread under case write access. That work
 * searches, tags and groups the items, then runs one worker thread per group with a fair semaphore
 * capping concurrency. handleOcrItem OCRs one group and applies the result to every item in it.
 * Atomic counters and a concurrent failed-item set are shared between workers and feed the
 * progress text, the final log lines and the tagging of failed items.
 */
package com.selmevik.workflow.core.execution.operations;

import com.selmevik.automate.utils.exceptions.ParameterException;
import com.selmevik.automate.utils.utilization.MimeTypeVolume;
import com.selmevik.automate.utils.utils.MimeTypeUtils;
import com.selmevik.automate.utils.utils.general.ExceptionUtils;
import com.selmevik.automate.utils.utils.general.FileUtils;
import com.selmevik.automate.utils.utils.FormattingUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.workflow.ExecutionState;
import com.selmevik.workflow.core.execution.options.nativeocr.WorkersAssignmentMode;
import com.selmevik.workflow.core.execution.workflow.WorkflowExecution;
import com.selmevik.workflow.core.utils.nuix.NuixUtils;
import com.selmevik.workflow.core.utils.ocr.OcrResult;
import com.selmevik.workflow.core.utils.ocr.OcrStatus;
import com.selmevik.workflow.core.utils.ocr.OcrUtils;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import nuix.Binary;
import nuix.BinaryData;
import nuix.BulkAnnotater;
import nuix.Item;
import nuix.MutablePrintedImage;
import nuix.PrintedPage;
import nuix.SingleItemImporter;
import nuix.Text;

import org.apache.pdfbox.tools.imageio.ImageIOUtil;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Every run-scoped field is transient and is created or reset in startTriggered, so
 * getPercentageComplete and getPrintablePercentageComplete must tolerate nulls and zeros before
 * the run starts.
 */
public class NativeOcrItemsOperationImplementation extends NativeOcrItemsOperation{
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(NativeOcrItemsOperation.class);

    /**
     * Matched by exact string against the item type's preferred extension. Items whose extension
     * is in this set are OCRed from their native file. Any other item is rendered to page images
     * first.
     */
    private final transient Set<String> supportedImageExtensions = new HashSet<>(Arrays.asList("bmp", "pnm", "png",
            "jfif", "jpg", "jpeg", "tiff", "tif", "pdf"));

    /**
     * Used when the optional separator parameter is absent or evaluates to null.
     */
    private static final String DEFAULT_SEPARATOR = "---";

    /**
     * Denominator of the progress fraction. It stays 0 until the search finishes, which keeps
     * getPercentageComplete from dividing by zero.
     */
    private transient long itemsInScopeCount;

    /**
     * Incremented by worker threads. It is reported as a warning at the end of the run when it is
     * above zero.
     */
    private transient AtomicLong countItemsWithoutStoredBinary;
    /**
     * Advanced by the full group size in each worker's finally block, so a group of three
     * duplicates moves progress by three items whether it succeeded or not.
     */
    private transient AtomicLong countItemsProcessed;
    /**
     * Passed into the OCR utility, which advances it per page. It is shown in the progress text
     * and the final log.
     */
    private transient AtomicLong countPagesProcessed;
    /**
     * Advanced by the whole group size when a group succeeds.
     */
    private transient AtomicLong countItemsProcessedSuccessfully;

    /**
     * A concurrent set, because worker threads add whole groups to it at the same time.
     * handleFailedItems reads it after all workers are done.
     */
    private transient Set<Item> failedItems;
    /**
     * Computed in handleFailedItems as the in-scope items that carried the failed tag before this
     * run and did not fail in it.
     */
    private transient Set<Item> itemsToUntag;

    /**
     * A random per-run tag applied to every in-scope item. It scopes the utilization query and the
     * untag search, and cleanUp removes it and deletes it.
     */
    private transient String tempTag;

    /**
     * Placed between an item's existing text and its OCR text in append mode.
     */
    private transient String effectiveSeparator;

    /**
     * Key is the MD5 digest, or the GUID when no digest exists. Each list is OCRed once, and the
     * result is copied to all of its items.
     */
    private transient Map<String, List<Item>> digestItems;

    private transient Map<String, MimeTypeVolume> mimeTypeVolumes;

    /**
     * Shown in the progress text during the search and digest stages. It is set to null before OCR
     * starts, so only the counters are shown from then on.
     */
    private transient String stageName;

    /**
     * Resets the counters, evaluates the scope and the separator, and creates the temp tag on the
     * calling thread. It then starts startTriggerThread for the search, OCR, report and tagging
     * work, and returns without waiting for it.
     */
    @Override
    public void startTriggered() throws Exception {
        executionContext.closeAllTabs();

        countItemsProcessed = new AtomicLong(0);
        countItemsWithoutStoredBinary = new AtomicLong(0);
        countItemsProcessedSuccessfully = new AtomicLong(0);
        countPagesProcessed = new AtomicLong(0);
        mimeTypeVolumes = new HashMap<>();

        failedItems = ConcurrentHashMap.newKeySet();

        // Replaces parameter placeholders in the scope query before it is logged and searched.
        scope = executionContext.evalParameters(scope, this);

        // The random UUID makes the tag unique to this run, so cleanUp cannot strip a tag that
        // another run is still using.
        tempTag = "_Selmevik_Internal_OCR_" + UUID.randomUUID().toString();
        addExecutionLog("Scope query: " + scope);
        addExecutionLog(iu.getFormattedString("OcrOperation.Log.TextModifications", replaceText ? "Overwrite" : "Append text"));
        if (createSearchablePdf) {
            addExecutionLog(iu.getString("NativeOcrItemsOperation.Log.CreatePdfs"));
        }

        // An unset or unresolvable separator parameter throws ParameterException. That exception
        // is swallowed here, leaving effectiveSeparator null for the default below.
        try {
            effectiveSeparator = executionContext.evalParametersIfSet("{native_ocr_separator}", this);
        }catch (ParameterException e){
            //The separator parameter is optional
        }

        if(effectiveSeparator == null){
            effectiveSeparator = DEFAULT_SEPARATOR;
        }else{
            addExecutionLog(iu.getFormattedString("NativeOcrItemsOperation.Log.CustomSeparator", effectiveSeparator));
        }

        // Any Throwable on this thread, including one rethrown from the write-access block, ends
        // up in the outer catch. That catch records it and sets the execution state to ERROR.
        startTriggerThread = new Thread(() -> {
            try {
                // The file name includes the evaluated date-time. The exists check below only
                // matters when the evaluated name is already taken, in which case the new rows are
                // appended.
                String reportLocation = executionContext.evalParameters("{case_folder}/Stores/Reports/ocr_summary_report_{date_time}.csv", this);

                Path reportFile = Paths.get(reportLocation);
                Path reportFolder = reportFile.getParent();
                if (!Files.exists(reportFolder)) {
                    Files.createDirectories(reportFolder);
                }

                // Whether the file existed is captured before it is opened. Opening with CREATE
                // makes it exist, and this flag decides between writing the header and writing a
                // separator line.
                boolean reportFileExists = Files.exists(reportFile);
                StandardOpenOption openOption;
                if (reportFileExists) {
                    openOption = StandardOpenOption.APPEND;
                } else {
                    openOption = StandardOpenOption.CREATE;
                }
                try (BufferedWriter reportWriter = new BufferedWriter(new OutputStreamWriter(Files.newOutputStream(reportFile, openOption), StandardCharsets.UTF_8))) {
                    addExecutionLog(iu.getFormattedString("NativeOcrItemsOperation.Log.ReportFile", reportFile));
                    // A new file gets the CSV header. An existing file gets a "---" line, so this
                    // run's rows are visibly split from the earlier ones.
                    if (!reportFileExists) {
                        logHeader(reportWriter);
                    } else {
                        reportWriter.append("---\n");
                    }

                    // OCR temp files go under an OCRTemp folder in the case location. The OcrUtils
                    // resource is closed once the OCR stage ends, before failed items are handled.
                    try (OcrUtils ocrUtils = new OcrUtils(executionContext, this,
                            Paths.get(executionContext.nuixCase.getLocation().toString()).resolve("OCRTemp"))) {
                        WorkersAssignmentMode workersAssignment = null;
                        Double workersPerCore = null;
                        Integer workersCount = null;

                        // An unknown mode name makes valueOf throw IllegalArgumentException. A
                        // parameter error does the same. Both are only logged, and the defaults
                        // below then fill any value still null.
                        try {
                            String workersAssignmentString = executionContext.evalStringParameter("{wfn_native_ocr_workers_assignment_mode}", this);
                            if (workersAssignmentString != null) {
                                workersAssignment = WorkersAssignmentMode.valueOf(workersAssignmentString);
                            }
                            if (WorkersAssignmentMode.PREDETERMINED.equals(workersAssignment)) {
                                workersCount = executionContext.evalIntParameter("{wfn_native_ocr_predetermined_worker_count}", this);
                            } else if (WorkersAssignmentMode.PER_CPU_CORE.equals(workersAssignment)) {
                                workersPerCore = executionContext.evalDoubleParameter("{wfn_native_ocr_workers_per_cpu_core}", this);
                            }
                        } catch (ParameterException | IllegalArgumentException e) {
                            LOGGER.warn("Cannot read workersAssignment from parameter", e);
                        }

                        // The defaults are per-CPU-core mode, 0.90 workers per core, and 1 worker
                        // for predetermined mode.
                        if (workersAssignment == null) {
                            workersAssignment = WorkersAssignmentMode.PER_CPU_CORE;
                        }
                        if (workersPerCore == null) {
                            workersPerCore = 0.90;
                        }
                        if (workersCount == null) {
                            workersCount = 1;
                        }
                        // In per-core mode the worker count is floor(cores × ratio), with a floor
                        // of one. For example, 8 cores × 0.90 = 7.2 gives 7 workers, and 1 core ×
                        // 0.90 = 0.9 floors to 0, which is raised to 1.
                        final int effectiveWorkers;
                        if (workersAssignment.equals(WorkersAssignmentMode.PREDETERMINED)) {
                            effectiveWorkers = workersCount;
                        } else {
                            int cores = Runtime.getRuntime().availableProcessors();
                            addExecutionLog(iu.getFormattedString("NativeOcrImagesOperation.Log.CpuCores", cores));
                            Double weightedWorkers = cores * workersPerCore;
                            weightedWorkers = Math.floor(weightedWorkers);
                            //We need at least one worker
                            effectiveWorkers = Math.max(1, weightedWorkers.intValue());
                        }
                        // Fetched once and shared by all workers to import the generated
                        // searchable PDFs.
                        SingleItemImporter pdfPrintImporter = executionContext.nuixUtilities.getPdfPrintImporter();
                        // The write-access callback catches its own exceptions. This holder
                        // carries any such exception out, so it can be rethrown on the operation
                        // thread after write access ends.
                        AtomicReference<Exception> exception = new AtomicReference<>();
                        executionContext.nuixCase.withWriteAccess(() -> {
                            try {
                                // Excluded items are filtered out of the scope by adding
                                // has-exclusion:0 to the query.
                                String itemsToSearchQuery = NuixUtils.addAndQuery(scope, "has-exclusion:0");
                                LOGGER.info("Searching for items in scope: " + itemsToSearchQuery);
                                if (stopRequested) {
                                    trackStopped();
                                    return;
                                }
                                stageName = iu.getString("NativeOcrItemsOperation.Stage.SearchingItems");
                                // The search is unsorted, so the order in which groups are built
                                // and processed is not defined.
                                Set<Item> itemsInScope = executionContext.nuixCase.searchUnsorted(itemsToSearchQuery);
                                itemsInScopeCount = itemsInScope.size();
                                LOGGER.info("Got " + itemsInScopeCount + " items");
                                addExecutionLog(iu.getNumeralString("OcrOperation.Log.ScopeCount", itemsInScopeCount));
                                // All in-scope items get the temp tag before OCR.
                                // getUtilizationScopeQuery and the untag search in
                                // handleFailedItems depend on that tag.
                                if (itemsInScopeCount > 0) {
                                    LOGGER.info("Tagging " + itemsInScopeCount + " items with tag " + tempTag);
                                    executionContext.nuixUtilities.getBulkAnnotater().addTag(tempTag, itemsInScope);
                                }
                                if (stopRequested) {
                                    trackStopped();
                                    return;
                                }

                                stageName = iu.getString("NativeOcrItemsOperation.Stage.ScanningDigest");
                                LOGGER.info("Mapping items to MD5");
                                // Grouping by MD5 means identical content is OCRed once. For
                                // example, three items with one digest form a single group: the
                                // first item is OCRed, and the resulting text is written to all
                                // three.
                                digestItems = new HashMap<>();
                                for (Item item : itemsInScope) {
                                    String key = item.getDigests().getMd5();
                                    // Items with no MD5 are keyed by their own GUID, so each
                                    // becomes a group of one and is never merged with another
                                    // item.
                                    if (key == null) {
                                        key = item.getGuid();
                                    }
                                    List<Item> keyItems = digestItems.computeIfAbsent(key, s -> new ArrayList<>());
                                    keyItems.add(item);
                                }
                                if (stopRequested) {
                                    trackStopped();
                                    return;
                                }

                                stageName = null;

                                // Tracks running workers by sequence number. Each worker removes
                                // itself in its finally block, and the wait loop below runs until
                                // the map is empty.
                                Map<Long, Thread> activeThreads = new ConcurrentHashMap<>();
                                AtomicLong threadsCount = new AtomicLong();
                                // Holds one permit per allowed worker, and fairness makes waiters
                                // acquire in arrival order. The same semaphore is also passed into
                                // the OCR calls.
                                Semaphore semaphore = new Semaphore(effectiveWorkers, true);

                                addExecutionLog(iu.getFormattedString("NativeOcrImagesOperation.Log.OcrWorkers", effectiveWorkers));

                                // When a stop is requested, no new groups start, while groups
                                // already running continue until the wait loop below.
                                for (List<Item> items : digestItems.values()) {
                                    if (stopRequested) {
                                        break;
                                    }

                                    //Do OCR
                                    Long threadId = threadsCount.getAndIncrement();
                                    // The finally block always counts the group, releases the
                                    // permit taken before start, and deregisters the thread. This
                                    // holds even when handleOcrItem throws, so a failing group
                                    // cannot hold a slot or stall the wait loop.
                                    Thread thread = new Thread(() -> {
                                        try {
                                            handleOcrItem(items, ocrUtils, pdfPrintImporter, semaphore, reportWriter);
                                        } catch (Exception e) {
                                            LOGGER.error("Error handling item", e);
                                        } finally {
                                            countItemsProcessed.addAndGet(items.size());
                                            semaphore.release();
                                            activeThreads.remove(threadId);
                                        }
                                    });
                                    // The thread is registered before it starts, so it cannot
                                    // finish and remove itself before it is added. That ordering
                                    // keeps the map from holding a finished thread forever.
                                    activeThreads.put(threadId, thread);
                                    boolean acquired = false;
                                    // Blocks the dispatch loop in 100 ms polls until a worker slot
                                    // is free. With 2 workers, a third group waits here until one
                                    // of the first two releases its permit.
                                    do{
                                        acquired = semaphore.tryAcquire(100, TimeUnit.MILLISECONDS);
                                    }while(!acquired);
                                    thread.setName("OCR document handling");
                                    thread.start();
                                }
                                // Polls every 100 ms for all workers to finish, and exits early
                                // when a stop is requested.
                                while (activeThreads.size() > 0 && !stopRequested) {
                                    try {
                                        Thread.sleep(100);
                                    } catch (InterruptedException e) {
                                        // An interrupt while waiting is treated as a stop request,
                                        // so the remaining workers are interrupted just below.
                                        stopRequested = true;
                                    }
                                }
                                // On stop, the workers that are still running are interrupted, and
                                // the run is marked stopped without handling failed items.
                                if (stopRequested) {
                                    for (Thread activeThread : activeThreads.values()) {
                                        activeThread.interrupt();
                                    }
                                    trackStopped();
                                    return;
                                }
                            } catch (Exception e) {
                                exception.set(e);
                            }
                        });
                        // Rethrows the first exception captured inside the write-access block, so
                        // it reaches the outer catch and fails the operation.
                        if (exception != null && exception.get() != null) {
                            throw exception.get();
                        }

                        // The counts are logged only when above zero, and only after every worker
                        // has finished, so the totals are final.
                        if (countItemsWithoutStoredBinary.get() > 0) {
                            addWarning(iu.getNumeralString("NativeOcrItemsOperation.Log.ItemsWithoutBinaryData", countItemsWithoutStoredBinary.get()));
                        }
                        if (countPagesProcessed.get() > 0) {
                            addExecutionLog(iu.getNumeralString("NativeOcrImagesOperation.Log.OcrPages", countPagesProcessed.get()));
                        }
                        if (countItemsProcessedSuccessfully.get() > 0) {
                            addExecutionLog(iu.getNumeralString("NativeOcrItemsOperation.Log.SuccessOcrItems", countItemsProcessedSuccessfully.get()));
                        }
                        if (stopRequested) {
                            trackStopped();
                            return;
                        }

                    }

                    // Runs outside write access and after OcrUtils has been closed. A stop request
                    // returns before reaching this point, so failed-item tagging only happens on a
                    // full run.
                    handleFailedItems();
                    trackFinished();
                }
            } catch (Throwable e) {
                // The error is stored on the operation and the state becomes ERROR. The rest of
                // the run is skipped, and that includes tagging failed items.
                LOGGER.error("Operation unchecked exception", e);
                exception = e;
                executionState = ExecutionState.ERROR;
            }
        });
        startTriggerThread.setName("Selmevik - Operation " + this.getName());
        startTriggerThread.start();
    }

    /**
     * Processes one digest group on a worker thread. The first item is OCRed, and the text and
     * optional PDF are then applied to every item in the group. Success or failure is decided for
     * the group as a whole. The method ends by writing one report row per item. Exceptions from
     * the main steps are caught and turned into messages, so the group is still recorded.
     */
    private void handleOcrItem(List<Item> items, OcrUtils ocrUtils,
                               SingleItemImporter pdfPrintImporter, Semaphore semaphore,
                               BufferedWriter reportWriter){
        // The group is never empty, because each list is created when its first item is added. The
        // first item stands for the whole group.
        Item item = items.get(0);
        // The first item without a stored binary raises a one-time warning. Processing continues
        // anyway, and the binary is exported to a temp file below if needed.
        if (!item.getBinary().isStored()) {
            long incremented = countItemsWithoutStoredBinary.incrementAndGet();
            if (incremented == 1) {
                addWarning(iu.getString("NativeOcrItemsOperation.Warn.DetectedItemsWithoutBinaryData"));
            }
        }
        // The start of the first item's report duration, which covers all of its steps.
        long startEpoch = new DateTime(DateTimeZone.UTC).getMillis();
        List<String> tasks = new ArrayList<>();
        List<String> sameHashItemTasks = new ArrayList<>();
        // One accumulator per group member, holding only the time spent modifying text or
        // importing the PDF for that item. These become the durations of the duplicate rows.
        List<AtomicLong> itemsDuration = new ArrayList<>();
        List<String> messageLines = new ArrayList<>();
        for(int i = 0; i < items.size(); i++){
            itemsDuration.add(new AtomicLong(0));
        }
        boolean itemFailed = false;
        // Remains null when OCR is never reached, and then the Item Pages column is left empty.
        Integer pagesOcred = null;

        String itemCasePath = String.join("/", item.getPathNames());
        addOperationRunningLog(iu.getFormattedString("OperationStats.Processing", itemCasePath));
        String fileExtension = item.getType().getPreferredExtension();
        try{
            // The OCR output base path has no extension. The code later expects <guid>.txt and,
            // for searchable PDFs, <guid>.pdf next to it in the same per-item temp folder.
            Path itemTempPath = ocrUtils.getTempFolder(item.getGuid());
            Path destinationTextPath = itemTempPath.resolve(item.getGuid());
            Path destinationTextPathWithExtension = itemTempPath.resolve(item.getGuid() + ".txt");
            Path destinationPdfPathWithExtension = itemTempPath.resolve(item.getGuid() + ".pdf");
            if(!Files.exists(itemTempPath)){
                Files.createDirectories(itemTempPath);
            }
            if (supportedImageExtensions.contains(fileExtension)){
                //Images and PDFs are OCRed from their native file
                if(LOGGER.isDebugEnabled()) {
                    LOGGER.debug("OCRing item " + item.getGuid() + " from native file");
                }
                Binary itemBinary = item.getBinary();
                Path itemPath = itemBinary.getStoredPath();
                // A stored binary path is OCRed in place. Otherwise the binary is copied into the
                // temp folder as <guid>_original.<ext>, and the item fails if the copy throws.
                if (itemPath != null){
                    if(LOGGER.isDebugEnabled()) {
                        LOGGER.debug("Item " + item.getGuid() + " binary is stored to file");
                    }
                }else{
                    try {
                        tasks.add("Binary Export");
                        if(LOGGER.isDebugEnabled()) {
                            LOGGER.debug("Saving item " + item.getGuid() + " binary to file");
                        }
                        BinaryData binaryData = itemBinary.getBinaryData();
                        String fileName = item.getGuid() + "_original." + fileExtension;
                        itemPath = itemTempPath.resolve(fileName);
                        binaryData.copyTo(itemPath);
                        trackStats("export_binary", itemCasePath, fileExtension, false);
                    }catch (Exception e){
                        itemFailed = true;
                        trackStats("export_binary", itemCasePath, fileExtension, true);
                        LOGGER.warn("Cannot export item " + item.getGuid() + " binary");
                        if(!ocrUtils.isLogLevelOff()) {
                            messageLines.add("Cannot export binary: " + ExceptionUtils.getExceptionPrintableMessage(e, true));
                        }
                    }
                }
                if(!itemFailed) {
                    // The task labels differ by type. A PDF is recorded as rasterized and then
                    // OCRed, while an image is only OCRed.
                    if (fileExtension.equals("pdf")) {
                        tasks.add("Rasterize PDF");
                        tasks.add("OCR Image");
                    }else{
                        tasks.add("OCR Image");
                    }
                    // Any status other than SUCCESS fails the item. A non-empty message from the
                    // OCR result is kept for the report in either case.
                    OcrResult result = ocrUtils.ocrFile(itemPath, destinationTextPath, createSearchablePdf, destinationTextPath, semaphore, countPagesProcessed, itemTempPath);
                    if (result.getMessage() != null && result.getMessage().length() > 0) {
                        messageLines.add(result.getMessage());
                    }
                    pagesOcred = result.getPages();
                    itemFailed = !OcrStatus.SUCCESS.equals(result.getStatus());
                    trackStats("extract_text", itemCasePath, fileExtension, itemFailed);
                }
            }else{
                //If it's not an image or a PDF, we generate an image and OCR it
                List<Path> pagePaths = new ArrayList<>();
                if(LOGGER.isDebugEnabled()) {
                    LOGGER.debug("OCRing item " + item.getGuid() + " from printed image file");
                }
                try {
                    // A missing printed image is raised as an IOException, so it reaches the same
                    // catch as any rendering failure. In that catch the item is marked failed at
                    // the generate_image stage.
                    MutablePrintedImage printedImage = item.getPrintedImage();
                    if(printedImage == null){
                        throw new IOException("Printed image not available");
                    }
                    // The "Generate Printed Image" label is added only when no printed image
                    // existed yet. generate() is called either way.
                    if(printedImage.getInfo() == null || !printedImage.getInfo().wasPrinted()) {
                        tasks.add("Generate Printed Image");
                    }
                    printedImage.generate();
                    trackStats("generate_image", itemCasePath, fileExtension, false);
                    List<? extends PrintedPage> pages = printedImage.getPages();
                    if(LOGGER.isDebugEnabled()) {
                        LOGGER.debug("Saving item " + item.getGuid() + " pages");
                    }
                    // Pages are written as zero-padded PNG files numbered from 1, such as
                    // <guid>_001.png and <guid>_002.png. This keeps the file names in page order.
                    int pageId = 1;
                    for(PrintedPage page : pages){
                        Map<String, Object> options = new HashMap<>();
                        // Each page is rendered at 4× zoom and saved with 300 DPI metadata through
                        // PDFBox's ImageIOUtil.
                        options.put("zoom", 4.0);
                        Path printedPage = itemTempPath.resolve(item.getGuid() + "_" + String.format("%03d", pageId) + ".png");
                        ImageIOUtil.writeImage(page.getPageImage(options), printedPage.toString(), 300);
                        pageId++;
                        pagePaths.add(printedPage);
                    }
                    tasks.add("OCR Image");
                    List<OcrResult> results = ocrUtils.ocrImageFiles(pagePaths, destinationTextPath, createSearchablePdf, destinationTextPath, semaphore, countPagesProcessed, itemTempPath);
                    // The pages are OCRed as one document. Only the first result is read for its
                    // page count, status and message.
                    pagesOcred = results.get(0).getPages();
                    itemFailed = !OcrStatus.SUCCESS.equals(results.get(0).getStatus());
                    trackStats("extract_text", itemCasePath, fileExtension, itemFailed);
                    if (results.get(0).getMessage() != null && results.get(0).getMessage().length() > 0) {
                        messageLines.add(results.get(0).getMessage());
                    }
                }catch (Exception e){
                    itemFailed = true;
                    trackStats("generate_image", itemCasePath, fileExtension, true);
                    LOGGER.warn("Cannot generate image", e);
                    if(!ocrUtils.isLogLevelOff()) {
                        messageLines.add("Cannot generate image: " + ExceptionUtils.getExceptionPrintableMessage(e, true));
                    }
                }
            }
            // Text is updated only when the earlier steps succeeded. A missing .txt file after a
            // successful OCR is itself a failure.
            boolean replaceTextSuccessful = false;
            if(!itemFailed){
                try {
                    if (Files.exists(destinationTextPathWithExtension)) {
                        // In overwrite mode every group member gets exactly the OCR text. The file
                        // is read once, with its encoding detected automatically.
                        if (replaceText) {
                            tasks.add("Replace Text");
                            sameHashItemTasks.add("Replace Text");

                            int itemId = 0;
                            String ocrText = FileUtils.readFileWithAutodetectEncoding(destinationTextPathWithExtension.toFile());
                            for (Item sameHashItem : items) {
                                long itemStartEpoch = new DateTime(DateTimeZone.UTC).getMillis();
                                sameHashItem.modify(new ReplaceTextFromStringModifierCallback(ocrText));
                                long itemEndEpoch = new DateTime(DateTimeZone.UTC).getMillis();
                                itemsDuration.get(itemId).addAndGet((itemEndEpoch - itemStartEpoch));
                                itemId++;
                            }
                            replaceTextSuccessful = true;
                        }else {
                            //The following method allows to append text to an item
                            tasks.add("Append Text");
                            sameHashItemTasks.add("Append Text");
                            // In append mode the existing text comes first, then the separator and
                            // a newline, then the OCR text. For example, with "abc" and the
                            // default separator the result is "abc---\nOCR text". Empty or
                            // unavailable text is dropped, and so is the separator, leaving the
                            // OCR text alone.
                            StringBuilder mergedText = new StringBuilder();

                            //Get original text
                            Text itemText = item.getTextObject();
                            if (itemText != null && itemText.isAvailable()) {
                                String itemTextString = item.getTextObject().toString();
                                if (itemTextString.length() > 0) {
                                    mergedText.append(item.getTextObject().toString());
                                    mergedText.append(effectiveSeparator + "\n");
                                }
                            }

                            //Append OCR text to text above
                            String ocrText = FileUtils.readFileWithAutodetectEncoding(destinationTextPathWithExtension.toFile());
                            mergedText.append(ocrText);

                            int itemId = 0;
                            for (Item sameHashItem : items) {
                                long itemStartEpoch = new DateTime(DateTimeZone.UTC).getMillis();
                                sameHashItem.modify(new ReplaceTextFromStringModifierCallback(mergedText.toString()));
                                long itemEndEpoch = new DateTime(DateTimeZone.UTC).getMillis();
                                itemsDuration.get(itemId).addAndGet((itemEndEpoch - itemStartEpoch));
                                itemId++;
                            }
                            replaceTextSuccessful = true;
                        }
                    } else {
                        // The inner check is always true here. It keeps the "Text file missing"
                        // message tied to a successful OCR.
                        if(!itemFailed) {
                            if(!ocrUtils.isLogLevelOff()) {
                                messageLines.add("Text file missing");
                            }
                            LOGGER.error("Item " + item.getGuid() + " OCRed successfully but is missing text file " + destinationTextPathWithExtension);
                        }
                        itemFailed = true;
                    }
                }catch (Throwable e){
                    if(!ocrUtils.isLogLevelOff()) {
                        messageLines.add("Cannot update text: " + ExceptionUtils.getExceptionPrintableMessage(e, true));
                    }
                    LOGGER.error("Cannot update item " + item.getGuid() + " text", e);
                    itemFailed = true;
                }
                // The update_text stage is recorded as failed unless every item's text was
                // written.
                trackStats("update_text", itemCasePath, fileExtension, !replaceTextSuccessful);

            }
            // PDF import runs only when searchable PDFs were requested and nothing has failed so
            // far. Its stats are recorded only when it was attempted.
            if(createSearchablePdf){
                boolean replacePdfSuccessful = false;
                if(!itemFailed){
                    if(Files.exists(destinationPdfPathWithExtension)){
                        try {
                            tasks.add("Replace PDF");
                            sameHashItemTasks.add("Replace PDF");
                            int itemId = 0;
                            for(Item sameHashItem : items) {
                                long itemStartEpoch = new DateTime(DateTimeZone.UTC).getMillis();
                                // The same PDF file is imported for each group member. An
                                // exception on any one member fails the whole group, while members
                                // already imported keep their PDF.
                                pdfPrintImporter.importItem(sameHashItem, destinationPdfPathWithExtension.toFile());
                                long itemEndEpoch = new DateTime(DateTimeZone.UTC).getMillis();
                                itemsDuration.get(itemId).addAndGet((itemEndEpoch - itemStartEpoch));
                                itemId++;
                            }
                            replacePdfSuccessful = true;
                        }catch (Exception e) {
                            if(!ocrUtils.isLogLevelOff()) {
                                messageLines.add("Cannot import PDF: " + ExceptionUtils.getExceptionPrintableMessage(e, true));
                            }
                            LOGGER.error("Cannot import item " + item.getGuid() + " PDF", e);
                            itemFailed = true;
                        }
                    }else{
                        if(!itemFailed) {
                            if(!ocrUtils.isLogLevelOff()) {
                                messageLines.add("PDF file missing");
                            }
                            LOGGER.error("Item " + item.getGuid() + " OCRed successfully but is missing PDF file " + destinationPdfPathWithExtension);
                        }
                        itemFailed = true;
                    }
                    trackStats("update_pdf", itemCasePath, fileExtension, !replacePdfSuccessful);
                }
            }

        }catch (Exception e){
            // A last-resort catch for failures outside the per-step handlers, such as creating the
            // temp folder. The message is always added here, unlike the step handlers, which skip
            // it when logging is off.
            messageLines.add("Cannot handle item: " + ExceptionUtils.getExceptionPrintableMessage(e, true));
            itemFailed = true;
            trackStats("preparing_item", itemCasePath, fileExtension, true);
            LOGGER.warn("Cannot OCR item " + item.getGuid(), e);
        }
        OcrStatus ocrStatus;
        // The whole group is counted together. It is either all successful or all added to
        // failedItems.
        if(!itemFailed){
            ocrStatus = OcrStatus.SUCCESS;
            countItemsProcessedSuccessfully.addAndGet(items.size());
        }else{
            ocrStatus = OcrStatus.FAILED;
            failedItems.addAll(items);
        }

        long endEpoch = new DateTime(DateTimeZone.UTC).getMillis();
        // A single result object is reused for every report row. Its duration and message are
        // changed between rows, and the group's page count is shared by all of them.
        OcrResult ocrResult = new OcrResult(String.join("\n", messageLines), (endEpoch - startEpoch), ocrStatus, pagesOcred);

        // Row 0 is the OCRed item, with all tasks and the total elapsed time. The other rows list
        // only the tasks repeated per item, with that item's own modify and import time.
        int itemId = 0;
        for(Item sameHashItem : items) {
            String sameHashItemCasePath;
            if(itemId == 0){
                sameHashItemCasePath = itemCasePath;
            }else{
                sameHashItemCasePath = String.join("/", sameHashItem.getPathNames());
            }
            String effectiveTasks;
            if(itemId == 0){
                effectiveTasks = String.join(", ", tasks);
            }else{
                effectiveTasks = String.join(", ", sameHashItemTasks);
                // Index 0 also accumulates time, but row 0 keeps the full start-to-end duration
                // instead.
                ocrResult.setDuration(itemsDuration.get(itemId).get());
            }
            logResult(reportWriter, sameHashItem.getGuid(), sameHashItemCasePath, pagesOcred, ocrResult, effectiveTasks);
            // After row 0 is written, the message gets a "Duplicate of <guid>" prefix, so every
            // later row names the item whose OCR it reused. This happens only when the log level
            // is not error. The prefix is added once, because it only happens at index 0.
            if (!ocrUtils.isLogLevelError()  && itemId == 0) {
                String originalMessage = ocrResult.getMessage();
                String duplicateMessage = "Duplicate of " + item.getGuid();
                if (originalMessage != null && originalMessage.length() > 0) {
                    ocrResult.setMessage(duplicateMessage + "\n" + ocrResult.getMessage());
                } else {
                    ocrResult.setMessage(duplicateMessage);
                }
            }
            itemId++;
        }
    }

    /**
     * The failed tag is applied only to items that failed in this run. The items to untag come
     * from the temp-tag search, so only in-scope items can lose the failed tag.
     */
    private void handleFailedItems() throws IOException {
        LOGGER.info("Handling failed items");
        if(failedItems.size() > 0){
            addWarning(iu.getNumeralString("NativeOcrItemsOperation.Warning.FailedToOcrItems", failedItems.size()));
        }

        if(tagFailedItems && failedItems.size() > 0){
            LOGGER.info("Tagging " + failedItems.size() + " items with tag " + failedItemTagName);
            BulkAnnotater bulkAnnotater = executionContext.nuixUtilities.getBulkAnnotater();
            bulkAnnotater.addTag(failedItemTagName, failedItems);
            addExecutionLog(iu.getNumeralFormattedString("OcrOperation.Log.TaggedFailedItem", failedItems.size(), failedItemTagName));
        }
        if(tagFailedItems && untagSuccessfulItems){
            // Matches items that were already tagged failed and are in this run's scope.
            String query = NuixUtils.addAndQuery("tag:\"" + failedItemTagName + "\"", "tag:" + tempTag);

            LOGGER.info("Searching: " + query);
            Set<Item> previouslyTaggedItems = executionContext.nuixCase.searchUnsorted(query);

            //Untag items that were tagged in previous runs and did not fail again
            itemsToUntag = executionContext.nuixUtilities.getItemUtility().difference(previouslyTaggedItems, failedItems);
            if(itemsToUntag.size() > 0){
                LOGGER.info("Untagging " + itemsToUntag.size() + " items with tag " + failedItemTagName);
                BulkAnnotater bulkAnnotater = executionContext.nuixUtilities.getBulkAnnotater();
                bulkAnnotater.removeTag(failedItemTagName, itemsToUntag);
                addExecutionLog(iu.getNumeralFormattedString("OcrOperation.Log.UntaggedFailedItem", itemsToUntag.size(), failedItemTagName));
            }
        }
    }

    /**
     * Builds one CSV row: UTC time, GUID, CSV-encoded path, pages, duration in ms, localized
     * status, tasks and message. A null pages or duration value leaves its column empty.
     */
    private void logResult(BufferedWriter reportWriter,
                                       String itemGuid,
                                       String itemPath,
                                       Integer itemPages,
                                       OcrResult result,
                                       String tasks){
        try {
            StringBuilder stringBuilder = new StringBuilder();
            stringBuilder.append(FormattingUtils.dateTimeToExcelDateTimeString(new DateTime(DateTimeZone.UTC)));
            stringBuilder.append(",");
            stringBuilder.append(itemGuid);
            stringBuilder.append(",");
            stringBuilder.append(FormattingUtils.encodeForCsv(itemPath));
            stringBuilder.append(",");
            if (itemPages != null){
                stringBuilder.append(itemPages);
            }
            stringBuilder.append(",");
            if (result != null && result.getDuration() != null) {
                stringBuilder.append("" + result.getDuration());
            }
            stringBuilder.append(",");
            stringBuilder.append(result.getStatus().getLocalizedString());
            stringBuilder.append(",");
            if (result.getMessage() != null) {
                stringBuilder.append(FormattingUtils.encodeForCsv(tasks));
            }
            stringBuilder.append(",");
            if (result.getMessage() != null) {
                stringBuilder.append(FormattingUtils.encodeForCsv(result.getMessage()));
            }
            stringBuilder.append("\r\n");
            // Workers share one writer. Locking on it keeps each row whole, and the flush after
            // every row keeps the file current while the run is in progress.
            synchronized (reportWriter) {
                reportWriter.append(stringBuilder);
                reportWriter.flush();
            }
        } catch (IOException e) {
            LOGGER.warn("Error writing message to summary file.", e);
        }
    }

    /**
     * The header's eight columns match the field order written by logResult. Write errors are only
     * logged.
     */
    private void logHeader(BufferedWriter reportWriter){
        try {
            reportWriter.append("Time,Item GUID,Item Path,Item Pages,Duration (ms),Status,Tasks,Details");
            reportWriter.append("\r\n");
            reportWriter.flush();
        } catch (IOException e) {
            LOGGER.warn("Error creating new summary OCR file.", e);
        }
    }

    /**
     * Every in-scope item carries the temp tag from the search step until cleanUp, so this query
     * selects the items the run handled.
     */
    @Override
    public String getUtilizationScopeQuery() {
        return "tag:" + tempTag;
    }

    /**
     * Removes the per-run tag from any items still carrying it, then deletes the tag. An
     * IOException becomes a warning and does not fail cleanup.
     */
    @Override
    public void cleanUp(){
        super.cleanUp();
        try {
            LOGGER.info("Searching for tag:" + tempTag);
            Set<Item> taggedItems = executionContext.nuixCase.searchUnsorted("tag:" + tempTag);
            if(taggedItems.size() > 0) {
                LOGGER.info("Removing tag " + tempTag + " from " + taggedItems.size() + " items");
                executionContext.nuixUtilities.getBulkAnnotater().removeTag(tempTag, taggedItems);
            }
            LOGGER.info("Deleting tag" + tempTag);
            executionContext.nuixCase.deleteTag(tempTag);
        } catch (IOException  e) {
            LOGGER.error("Cannot delete tag", e);
            addWarning("Cannot remove tag " + tempTag + ", " + FormattingUtils.getExceptionPrintableMessage(e));
        }
    }

    /**
     * Only sets the flag. The operation thread checks it between stages and while dispatching and
     * waiting for workers, and interrupts any running workers once it sees it.
     */
    @Override
    public void stopTriggered() {
        stopRequested = true;
    }

    /**
     * The processed fraction is clamped to at most 0.9999 until the state is FINISHED, and to at
     * least 0.0001 once started. For example, 1000 of 1000 items gives 0.9999 before finish, and 0
     * of 1000 after start gives 0.0001.
     */
    @Override
    protected double getPercentageComplete(){
        double percentageComplete = 0;
        if(itemsInScopeCount > 0){
            percentageComplete = countItemsProcessed.get() * 1D / itemsInScopeCount;
        }

        if(executionState != ExecutionState.FINISHED){
            percentageComplete =  Math.min(percentageComplete, 0.9999);
        }

        if(executionState != ExecutionState.NOT_STARTED){
            percentageComplete =  Math.max(percentageComplete, 0.0001);
        }

        return percentageComplete;
    }

    /**
     * Joins the formatted percentage, the current stage name and the non-zero item and page counts
     * with " / ". A NaN percentage leaves that part out.
     */
    @Override
    public String getPrintablePercentageComplete() {
        String result = "";
        double percentageComplete = getNormalizedPercentageComplete();
        if(!Double.isNaN(percentageComplete)){
            result = String.format("%.2f%%", percentageComplete * 100);
        }
        if(stageName != null && stageName.length() > 0){
            if(result.length() > 0) {
                result += " / ";
            }
            result += stageName;
        }
        // The counters are null before the first start, so they are null-checked here.
        if(countItemsProcessed != null && countItemsProcessed.get() > 0){
            result += " / ";
            result += iu.getNumeralString("NativeOcrItemsOperation.Progress.ItemsProcessed", countItemsProcessed.get());
        }
        if(countPagesProcessed != null && countPagesProcessed.get() > 0){
            result += " / ";
            result += iu.getNumeralString("NativeOcrImagesOperation.Progress.PagesProcessed", countPagesProcessed.get());
        }
        return result;
    }

    /**
     * Records a success or failure for a processing stage under the MIME type mapped from the
     * extension. The path argument is not used.
     */
    private void trackStats(String stage, String path, String fileExtension, boolean failed){
        String mimeType = MimeTypeUtils.getInstance().getMimeType(fileExtension);
        trackItemProcessedFailed(mimeType, stage, failed);
    }

    /**
     * Returns the sum of the audited sizes of all MIME type volumes, or 0 when there are none.
     */
    @Override
    public long getVolume(WorkflowExecution workflowExecution) {
        long volume = 0L;
        for(MimeTypeVolume mimeTypeVolume : getMimeTypeVolumes()) {
            volume += mimeTypeVolume.getAuditedSize();
        }
        return volume;
    }
}
