/*
 * Runs OCR over the image and PDF files directly inside a source folder and writes text (and
 * optionally searchable PDF) output plus a CSV summary report. startTriggered evaluates
 * parameters, then does all work on a background thread: it prepares the destination folder and
 * report, calls scanImages to group files into OcrDocuments, and starts one thread per document. A
 * fair semaphore caps how many document threads run at once. Workers share atomic counters, the
 * report writer, the used-name set and the MIME volume map. Progress and volume reporting read
 * these counters and volumes while and after the run.
 */
package com.selmevik.workflow.core.execution.operations;

import com.selmevik.automate.utils.exceptions.ParameterException;
import com.selmevik.automate.utils.utilization.MimeTypeVolume;
import com.selmevik.automate.utils.utils.MimeTypeUtils;
import com.selmevik.automate.utils.utils.general.FileUtils;
import com.selmevik.automate.utils.utils.FormattingUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.workflow.ExecutionState;
import com.selmevik.workflow.core.execution.options.nativeocr.WorkersAssignmentMode;
import com.selmevik.workflow.core.execution.workflow.WorkflowExecution;
import com.selmevik.workflow.core.utils.ocr.OcrDocument;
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
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Holds per-run state set up by startTriggered and shared between the background thread and the
 * per-document worker threads; counters are atomic because several workers update them at once.
 */
public class NativeOcrImagesOperationImplementation extends NativeOcrImagesOperation {

  private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(NativeOcrImagesOperation.class);

  /**
   * Extensions are lowercased before lookup, so "JPG" matches "jpg"; any other extension is
   * reported as unsupported and never OCRed.
   */
  private final transient Set<String> supportedImageExtensions = new HashSet<>(Arrays.asList("bmp", "pnm", "png", "jfif", "jpg", "jpeg", "tiff", "tif", "pdf"));
  /**
   * Number of supported files found by scanImages. It counts files, not documents, so an assembled
   * three-page document adds three; it is the denominator of the progress fraction.
   */
  private transient long countFilesToProcess;
  /**
   * Incremented once per image file, including skipped and failed ones, so it reaches
   * countFilesToProcess when every file has been handled.
   */
  private transient AtomicLong countFilesProcessed;
  private transient AtomicLong countPagesProcessed;
  private transient AtomicLong countFilesProcessedSuccessfully;
  /**
   * Counted per image file, so a failed three-page document adds three.
   */
  private transient AtomicLong countFilesWithErrors;
  /**
   * Keyed by base name when pages are assembled and by full file name otherwise; insertion order
   * follows the scan, which is the order documents are started.
   */
  private transient Map<String, OcrDocument> ocrDocuments;
  /**
   * A TreeSet, so the warning lists each unsupported extension once, in sorted order.
   */
  private transient Set<String> unsupportedFileExtensions;
  /**
   * Plain long, written only by scanImages while it walks the folder on the background thread.
   */
  private transient long unsupportedFilesCount;
  /**
   * Counts skipped documents, not files: a skipped multi-page document adds one here but all its
   * pages to countFilesProcessed.
   */
  private transient AtomicLong imagesWithExistingTextFilesCount;
  /**
   * Keyed by MIME type; lookups and inserts are synchronized on the map itself because workers add
   * entries concurrently.
   */
  private transient Map<String, MimeTypeVolume> mimeTypeVolumes;
  /**
   * Lowercased base names already claimed by a document; a later document with the same name,
   * ignoring case, is failed instead of overwriting output.
   */
  private transient Set<String> usedFileNames;
  private transient Path destinationPath;
  private transient Path destinationPdfPath;
  private transient OcrUtils ocrUtils;
  /**
   * Shared by all workers; logResult synchronizes on it so rows from different threads never
   * interleave.
   */
  private transient BufferedWriter reportWriter;

  @Override
  public void startTriggered() throws Exception {
    // Parameters are evaluated here, before any path is built, so every later use sees the
    // resolved folder names.
    this.sourceImagesFolder = executionContext.evalParameters(this.sourceImagesFolder, this);
    this.destinationTextFolder = executionContext.evalParameters(this.destinationTextFolder, this);
    this.destinationPdfFolder = executionContext.evalParameters(this.destinationPdfFolder, this);

    // Close all open viewer tabs
    executionContext.closeAllTabs();

    // Counters are recreated on each start, so a rerun begins at zero and
    // getPrintablePercentageComplete finds them non-null from here on.
    countFilesProcessed = new AtomicLong(0);
    countFilesProcessedSuccessfully = new AtomicLong(0);
    countFilesWithErrors = new AtomicLong(0);
    countPagesProcessed = new AtomicLong(0);
    imagesWithExistingTextFilesCount = new AtomicLong(0);

    addExecutionLog(iu.getFormattedString("NativeOcrImagesOperation.Log.SourceFolder", this.sourceImagesFolder));
    addExecutionLog(iu.getFormattedString("NativeOcrImagesOperation.Log.DestinationFolder", this.destinationTextFolder));

    usedFileNames = new HashSet<>();

    destinationPath = Paths.get(this.destinationTextFolder);
    destinationPdfPath = Paths.get(this.destinationPdfFolder);
    if (createSearchablePdf) {
      // Fall back to the text folder when no PDF folder is given
      if (destinationPdfFolder.length() == 0) {
        destinationPdfFolder = destinationTextFolder;
        destinationPdfPath = destinationPath;
      }
      addExecutionLog(iu.getFormattedString("NativeOcrImagesOperation.Log.DestinationPdfFolder", destinationPdfFolder));
    }

    mimeTypeVolumes = new HashMap<>();

    if (assemblePagesEnabled) {
      addExecutionLog(iu.getFormattedString("NativeOcrImagesOperation.Log.AssemblePagesRegex", assemblePagesRegex));
    }

    // Everything after parameter setup runs on this thread so startTriggered returns immediately;
    // failures are caught at the end and turned into the ERROR state instead of propagating to the
    // caller.
    startTriggerThread = new Thread(() -> {
      try {
        // Check destination path and create it if doesn't exist
        if (Files.exists(destinationPath)) {
          // A regular file at the destination aborts the run through the outer Throwable handler.
          if (!Files.isDirectory(destinationPath)) {
            throw new IOException(iu.getString("NativeOcrImagesOperation.Error.DestinationPathIsFile"));
          }
        } else {
          try {
            LOGGER.info("Creating folder " + destinationPath);
            // createDirectories also creates any missing parent folders.
            Files.createDirectories(destinationPath);
          } catch (IOException ex) {
            LOGGER.error("Cannot create destination folder path", ex);
            throw ex;
          }
        }

        if (skipImagesWithExistingText) {
          addExecutionLog(iu.getString("NativeOcrImagesOperation.Log.SkipImagesWithExistingText"));
        }
        if (createSearchablePdf) {
          addExecutionLog(iu.getString("NativeOcrImagesOperation.Log.CreateSearchablePdf"));
        }

        // Prepare report
        Path reportFile = destinationPath.resolve("summary_report.csv");
        // Existence is checked before opening, because opening creates the file and the header
        // decision must reflect whether it was there before.
        boolean reportFileExists = Files.exists(reportFile);
        // An existing report is appended to, so repeated runs into the same folder accumulate
        // rows, with a "---" line separating each run.
        StandardOpenOption openOption;
        if (reportFileExists) {
          openOption = StandardOpenOption.APPEND;
        } else {
          openOption = StandardOpenOption.CREATE;
        }
        reportWriter = new BufferedWriter(new OutputStreamWriter(Files.newOutputStream(reportFile, openOption), StandardCharsets.UTF_8));
        // OCR temporary files go to an OCRTemp folder under the text destination; this helper and
        // the writer are released by closeUtils on every exit path.
        ocrUtils = new OcrUtils(executionContext, this, destinationPath.resolve("OCRTemp"));
        addExecutionLog(iu.getFormattedString("NativeOcrImagesOperation.Log.ReportFile", reportFile));
        if (!reportFileExists) {
          logHeader(reportWriter);
        } else {
          reportWriter.append("---\n");
        }

        if (keepIncompleteFiles) {
          addExecutionLog(iu.getString("NativeOcrImagesOperation.Log.KeepIncompleteFiles"));
          ocrUtils.setKeepIncompleteFiles(keepIncompleteFiles);
        }

        // Scan images
        LOGGER.info("Scanning for images");
        Path sourceImagesPath = Paths.get(sourceImagesFolder);
        // The report must already be open here, because scanImages writes an UNSUPPORTED row for
        // every skipped file while it scans.
        countFilesToProcess = scanImages(reportWriter, sourceImagesPath);

        if (unsupportedFilesCount > 0) {
          addWarning(iu.getNumeralFormattedString("NativeOcrImagesOperation.Log.UnsupportedSourceFilesCount", unsupportedFilesCount, String.join(", ", unsupportedFileExtensions)));
        }
        LOGGER.info("Detected " + countFilesToProcess + " images");
        addExecutionLog(iu.getNumeralString("NativeOcrImagesOperation.Log.ScopeCount", countFilesToProcess));

        WorkersAssignmentMode workersAssignment = null;
        Double workersPerCore = null;
        Integer workersCount = null;
        // A ParameterException or an unknown mode name leaves the unread values null so the
        // defaults below apply.
        try {
          // An unknown mode name makes valueOf throw IllegalArgumentException, which the catch
          // below absorbs.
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
        // Defaults: PER_CPU_CORE mode, 0.9 workers per core, and 1 worker if a predetermined count
        // could not be read.
        if (workersAssignment == null) {
          workersAssignment = WorkersAssignmentMode.PER_CPU_CORE;
        }
        if (workersPerCore == null) {
          workersPerCore = 0.9;
        }
        if (workersCount == null) {
          workersCount = 1;
        }

        int effectiveWorkers;
        if (workersAssignment.equals(WorkersAssignmentMode.PREDETERMINED)) {
          // The predetermined count is used exactly as given; only the per-core branch applies a
          // floor of one.
          effectiveWorkers = workersCount;
        } else {
          int cores = Runtime.getRuntime().availableProcessors();
          addExecutionLog(iu.getFormattedString("NativeOcrImagesOperation.Log.CpuCores", cores));
          // Example: 8 cores at 0.9 gives 7.2, floored to 7 workers; 1 core gives 0.9, floored to
          // 0, then raised to 1 by the max below.
          Double weightedWorkers = cores * workersPerCore;
          weightedWorkers = Math.floor(weightedWorkers);
          effectiveWorkers = weightedWorkers.intValue();
          effectiveWorkers = Math.max(1, effectiveWorkers);
        }

        // Keyed by a running sequence number; each worker removes its own entry in its finally
        // block, so the map size is the number of documents not yet finished.
        Map<Long, Thread> activeThreads = new ConcurrentHashMap<>();
        AtomicLong threadsCount = new AtomicLong();
        // Fair semaphore with one permit per worker: the loop below takes a permit before starting
        // each thread and the worker's finally returns it, so at most effectiveWorkers documents
        // run at once. The same semaphore is also handed to OcrUtils.
        Semaphore semaphore = new Semaphore(effectiveWorkers, true);
        addExecutionLog(iu.getFormattedString("NativeOcrImagesOperation.Log.OcrWorkers", effectiveWorkers));
        // Handle images, one thread per document limited by the semaphore
        for (final OcrDocument ocrDocument : ocrDocuments.values()) {
          // Stop requests are only noticed between documents; documents already started keep
          // running until interrupted below.
          if (stopRequested) {
            break;
          }
          Long threadId = threadsCount.getAndIncrement();
          Thread thread = new Thread(() -> {
            try {
              handleOcrDocument(ocrDocument, semaphore);
            } finally {
              semaphore.release();
              activeThreads.remove(threadId);
            }
          });
          // Registered before the thread starts, so the worker's remove in its finally always
          // follows this put and the wait loop cannot see an empty map too early.
          activeThreads.put(threadId, thread);
          boolean acquired;
          // Retries in 100 ms slices until a worker returns a permit; this loop does not look at
          // stopRequested.
          do {
            acquired = semaphore.tryAcquire(100, TimeUnit.MILLISECONDS);
          } while (!acquired);
          thread.setName("OCR document handling");
          thread.start();
        }

        // Polls until every worker has removed itself; an interrupt of this thread is treated as a
        // stop request.
        while (activeThreads.size() > 0 && !stopRequested) {
          try {
            Thread.sleep(100);
          } catch (InterruptedException e) {
            stopRequested = true;
          }
        }

        // On stop the remaining workers are interrupted and waited for, and the run ends as
        // stopped without the summary logs.
        if (stopRequested) {
          for (Thread activeThread : activeThreads.values()) {
            activeThread.interrupt();
          }
          while (activeThreads.size() > 0) {
            try {
              Thread.sleep(100);
            } catch (InterruptedException e) {
              // Keep waiting so the writer and OCR helper outlive the workers
            }
          }
          closeUtils();
          trackStopped();
          return;
        }

        // Closing first flushes and releases the report before the summary is logged.
        closeUtils();
        // Each summary line is logged only when its count is non-zero.
        if (countPagesProcessed.get() > 0) {
          addExecutionLog(iu.getNumeralString("NativeOcrImagesOperation.Log.OcrPages", countPagesProcessed.get()));
        }
        if (countFilesProcessedSuccessfully.get() > 0) {
          addExecutionLog(iu.getNumeralString("NativeOcrImagesOperation.Log.SuccessOcrFiles", countFilesProcessedSuccessfully.get()));
        }
        if (imagesWithExistingTextFilesCount.get() > 0) {
          addExecutionLog(iu.getNumeralString("NativeOcrImagesOperation.Log.SkipCount", imagesWithExistingTextFilesCount.get()));
        }
        if (countFilesWithErrors.get() > 0) {
          addWarning(iu.getNumeralString("NativeOcrImagesOperation.Warning.FailedToOcrFiles", countFilesWithErrors.get()));
        }
        // Marked finished last, so getPercentageComplete can report 100% only after all counts are
        // final.
        trackFinished();
      } catch (Throwable e) {
        LOGGER.error("Operation unchecked exception", e);
        exception = e;
        executionState = ExecutionState.ERROR;
        closeUtils();
      }
    });

    startTriggerThread.setName("Selmevik - Operation " + getName());
    startTriggerThread.start();
  }

  /**
   * Safe to call more than once: each field is nulled after closing, and a failure closing one
   * resource does not prevent closing the other.
   */
  private void closeUtils() {
    if (reportWriter != null) {
      try {
        reportWriter.close();
      } catch (IOException e) {
        LOGGER.warn("Cannot close report writer");
      }
      reportWriter = null;
    }
    if (ocrUtils != null) {
      try {
        ocrUtils.close();
      } catch (Exception e) {
        LOGGER.warn("Cannot close OCR utils");
      }
      ocrUtils = null;
    }
  }

  /**
   * Runs on a worker thread while the caller holds one semaphore permit; OCR output paths come
   * from the document's base name, and each image file ends with one report row unless the
   * document is skipped.
   */
  private void handleOcrDocument(OcrDocument ocrDocument, Semaphore semaphore) {
    for (Path path : ocrDocument.getImagePaths()) {
      addOperationRunningLog(iu.getFormattedString("OperationStats.Processing", path.toString()));
    }
    boolean fileNameOverload = false;
    // Checking and adding under one lock means exactly one document per lowercase name wins.
    // Workers run concurrently, so which one wins depends on thread timing, not scan order; e.g.
    // "Scan.png" and "scan.tif" cannot both be OCRed.
    synchronized (usedFileNames) {
      if (usedFileNames.contains(ocrDocument.getBaseName().toLowerCase())) {
        fileNameOverload = true;
      }
      usedFileNames.add(ocrDocument.getBaseName().toLowerCase());
    }
    if (ocrDocument.getImagePaths().size() == 1) {
      // Single-page document
      OcrResult result;
      Path destinationTextPath;
      Path destinationPdfFilePath;
      Path imageFilePath = ocrDocument.getImagePaths().get(0);
      String fileExtension = ocrDocument.getFileExtension();
      Path destinationTextPathWithExtension = null;
      Path destinationPdfPathWithExtension = null;
      if (!fileNameOverload) {
        // The extension-less paths are passed to ocrFile, while the .txt and .pdf paths are the
        // ones checked for existence and written to the report.
        destinationTextPath = destinationPath.resolve(ocrDocument.getBaseName());
        destinationPdfFilePath = destinationPdfPath.resolve(ocrDocument.getBaseName());
        destinationTextPathWithExtension = destinationPath.resolve(ocrDocument.getBaseName() + ".txt");
        destinationPdfPathWithExtension = destinationPdfPath.resolve(ocrDocument.getBaseName() + ".pdf");

        boolean nonEmptyTextFileExists = false;
        try {
          // Only a non-empty text file counts as existing output, so a zero-length file is OCRed
          // again; a failure reading its size is treated as no file.
          if (Files.exists(destinationTextPathWithExtension) && Files.size(destinationTextPathWithExtension) > 0) {
            nonEmptyTextFileExists = true;
          }
        } catch (Exception e) {
          LOGGER.error("Cannot get destination text file size", e);
        }
        // A skipped file advances progress and is tracked as not failed, but gets no report row
        // and no MIME volume.
        if (skipImagesWithExistingText && nonEmptyTextFileExists) {
          // Skip image
          countFilesProcessed.incrementAndGet();
          imagesWithExistingTextFilesCount.incrementAndGet();
          trackStats(imageFilePath, fileExtension, false);
          return;
        }
        // OCR this file
        result = ocrUtils.ocrFile(imageFilePath, destinationTextPath, createSearchablePdf, destinationPdfFilePath, semaphore, countPagesProcessed);
        // An output file absent after OCR leaves its report column empty rather than naming a file
        // that was not written.
        if (!Files.exists(destinationTextPathWithExtension)) {
          destinationTextPathWithExtension = null;
        }
        if (!Files.exists(destinationPdfPathWithExtension)) {
          destinationPdfPathWithExtension = null;
        }
        // Any status other than SUCCESS counts as an error.
        if (!OcrStatus.SUCCESS.equals(result.getStatus())) {
          countFilesWithErrors.incrementAndGet();
          trackStats(imageFilePath, fileExtension, true);
        } else {
          countFilesProcessedSuccessfully.incrementAndGet();
          trackStats(imageFilePath, fileExtension, false);
        }
      } else {
        // Base name already used by another file, fail this one
        result = new OcrResult("The image file has the same stem \"" + ocrDocument.getBaseName() + "\" as another file", null, OcrStatus.FAILED, null);
        countFilesWithErrors.incrementAndGet();
        trackStats(imageFilePath, fileExtension, true);
      }

      // For a single file, the file's page count fills both the file pages and document pages
      // columns, and the page index is 1 only when a count is known.
      Integer filePages = result.getPages();
      Integer fileIndex = null;
      if (filePages != null) {
        fileIndex = 1;
      }
      trackMimeTypeVolume(imageFilePath, result.getPages(), result);
      logResult(reportWriter, imageFilePath, filePages, fileIndex, ocrDocument.getBaseName(), filePages, destinationTextPathWithExtension, destinationPdfPathWithExtension, result);
      // Progress advances only after the report row has been written.
      countFilesProcessed.incrementAndGet();
    } else {
      // Multi-page document
      List<OcrResult> results;
      Path destinationTextPath;
      Path destinationPdfFilePath;
      Path destinationTextPathWithExtension = null;
      Path destinationPdfPathWithExtension = null;
      if (!fileNameOverload) {
        destinationTextPath = destinationPath.resolve(ocrDocument.getBaseName());
        destinationPdfFilePath = destinationPdfPath.resolve(ocrDocument.getBaseName());
        destinationTextPathWithExtension = destinationPath.resolve(ocrDocument.getBaseName() + ".txt");
        destinationPdfPathWithExtension = destinationPdfPath.resolve(ocrDocument.getBaseName() + ".pdf");

        boolean nonEmptyTextFileExists = false;
        try {
          if (Files.exists(destinationTextPathWithExtension) && Files.size(destinationTextPathWithExtension) > 0) {
            nonEmptyTextFileExists = true;
          }
        } catch (Exception e) {
          LOGGER.error("Cannot get destination text file size", e);
        }
        if (skipImagesWithExistingText && nonEmptyTextFileExists) {
          // Skip image
          countFilesProcessed.addAndGet(ocrDocument.getImagePaths().size());
          imagesWithExistingTextFilesCount.incrementAndGet();
          trackStats(ocrDocument.getImagePaths(), false);
          return;
        }

        // OCR this document
        results = ocrUtils.ocrImageFiles(ocrDocument.getImagePaths(), destinationTextPath, createSearchablePdf, destinationPdfFilePath, semaphore, countPagesProcessed);
        // With an empty result list the text path is left as is, but no rows are written in that
        // case because the loop below only writes rows for existing results.
        if ((results.size() > 0) && !Files.exists(destinationTextPathWithExtension)) {
          destinationTextPathWithExtension = null;
        }
        if (!Files.exists(destinationPdfPathWithExtension)) {
          destinationPdfPathWithExtension = null;
        }
        for (int i = 0; i < ocrDocument.getImagePaths().size(); i++) {
          Path imageFilePath = ocrDocument.getImagePaths().get(i);
          if (results.size() > i) {
            // Process result
            OcrResult result = results.get(i);
            if (!OcrStatus.SUCCESS.equals(result.getStatus())) {
              countFilesWithErrors.incrementAndGet();
              trackStats(imageFilePath, true);
            } else {
              countFilesProcessedSuccessfully.incrementAndGet();
              trackStats(imageFilePath, false);
            }
          }
        }
      } else {
        // Base name already used by another file, fail every page
        results = new ArrayList<>();
        // One shared failure result is reused for every page of the document.
        OcrResult result = new OcrResult("The image file has the same stem \"" + ocrDocument.getBaseName() + "\" as another file", null, OcrStatus.FAILED, null);

        for (Path imageFilePath : ocrDocument.getImagePaths()) {
          results.add(result);
          countFilesWithErrors.incrementAndGet();
        }
        trackStats(ocrDocument.getImagePaths(), true);
      }

      for (int i = 0; i < ocrDocument.getImagePaths().size(); i++) {
        Path imageFilePath = ocrDocument.getImagePaths().get(i);
        if (results.size() > i) {
          OcrResult result = results.get(i);
          // Each image row reports one file page and its 1-based position; e.g. the second image
          // of a three-page document has File Pages 1 and Page Index 2, with Document Pages taken
          // from that image's result.
          Integer documentPages = result.getPages();
          trackMimeTypeVolume(imageFilePath, 1, result);
          logResult(reportWriter, imageFilePath, 1, i + 1, ocrDocument.getBaseName(), documentPages, destinationTextPathWithExtension, destinationPdfPathWithExtension, result);
          countFilesProcessed.incrementAndGet();
        }
      }
    }
  }

  /**
   * Adds to the volume only for successful results: finds or creates the MimeTypeVolume under the
   * map lock, bumps its counts, adds the page count (one when unknown) and adds the source file
   * size to the audited, digest and physical totals.
   */
  private void trackMimeTypeVolume(Path sourceFile, Integer filePages, OcrResult result) {
    try {
      if (OcrStatus.SUCCESS.equals(result.getStatus())) {
        String fileExtension = FileUtils.getFileExtension(sourceFile.getFileName().toString()).toLowerCase();
        String mimeType = MimeTypeUtils.getInstance().getMimeType(fileExtension);
        MimeTypeVolume mimeTypeVolume = null;
        synchronized (mimeTypeVolumes) {
          mimeTypeVolume = mimeTypeVolumes.get(mimeType);
          if (mimeTypeVolume == null) {
            mimeTypeVolume = new MimeTypeVolume();
            mimeTypeVolume.setMimeTypeId(mimeType);
            mimeTypeVolumes.put(mimeType, mimeTypeVolume);
          }
        }
        mimeTypeVolume.incrementAuditedCount();
        mimeTypeVolume.incrementPhysicalCount();
        mimeTypeVolume.incrementItemsCount();
        if (filePages != null) {
          mimeTypeVolume.addPagesCount(filePages.intValue());
        } else {
          mimeTypeVolume.addPagesCount(1L);
        }
        // If the size cannot be read, the counts above are kept but no size is added.
        try {
          long size = Files.size(sourceFile);
          mimeTypeVolume.addAuditedSize(size);
          mimeTypeVolume.addDigestSize(size);
          mimeTypeVolume.addPhysicalSize(size);
        } catch (IOException e) {
          // Do nothing
        }
      }
    } catch (Exception e) {
      LOGGER.error("Cannot handle mime-type utilization", e);
    }
  }

  /**
   * Builds one CSV row in the same 13-column order as logHeader; null arguments leave their
   * columns empty, and file sizes are read when the row is written. The result must be non-null
   * because its status is read without a check.
   */
  private void logResult(BufferedWriter reportWriter, Path sourceFile, Integer filePages, Integer fileIndex, String documentName, Integer documentPages, Path destinationFile, Path destinationPdfFile, OcrResult result) {
    try {
      StringBuilder stringBuilder = new StringBuilder();
      // Timestamps are taken in UTC at the moment the row is written, not when OCR finished.
      stringBuilder.append(FormattingUtils.dateTimeToExcelDateTimeString(DateTime.now(DateTimeZone.UTC)));
      stringBuilder.append(",");
      if (sourceFile != null) {
        stringBuilder.append(FormattingUtils.encodeForCsv(sourceFile.toString()));
      }
      stringBuilder.append(",");
      if (sourceFile != null) {
        try {
          // An unreadable size leaves this column empty; the row is still written.
          stringBuilder.append("" + Files.size(sourceFile));
        } catch (IOException e) {
          // Do nothing
        }
      }
      stringBuilder.append(",");
      if (filePages != null) {
        stringBuilder.append(filePages);
      }
      stringBuilder.append(",");
      if (fileIndex != null) {
        stringBuilder.append(fileIndex);
      }
      stringBuilder.append(",");
      if (documentName != null) {
        stringBuilder.append(FormattingUtils.encodeForCsv(documentName));
      }
      stringBuilder.append(",");
      if (documentPages != null) {
        stringBuilder.append(documentPages);
      }
      stringBuilder.append(",");
      if (destinationFile != null) {
        stringBuilder.append(FormattingUtils.encodeForCsv(destinationFile.toString()));
      }
      stringBuilder.append(",");
      if (destinationFile != null) {
        try {
          stringBuilder.append("" + Files.size(destinationFile));
        } catch (IOException e) {
          // Do nothing
        }
      }
      stringBuilder.append(",");
      if (destinationPdfFile != null) {
        stringBuilder.append(FormattingUtils.encodeForCsv(destinationPdfFile.toString()));
      }
      stringBuilder.append(",");
      if (result != null && result.getDuration() != null) {
        stringBuilder.append("" + result.getDuration());
      }
      stringBuilder.append(",");
      // The status column holds the localized name, so its text depends on the active language.
      stringBuilder.append(result.getStatus().getLocalizedString());
      stringBuilder.append(",");
      if (result.getMessage() != null) {
        stringBuilder.append(FormattingUtils.encodeForCsv(result.getMessage()));
      }
      // CRLF line ends, matching the header.
      stringBuilder.append("\r\n");
      // Each row is written and flushed under the writer lock, so concurrent workers cannot
      // interleave rows and the report is current on disk after every file.
      synchronized (reportWriter) {
        reportWriter.append(stringBuilder);
        reportWriter.flush();
      }
    } catch (IOException e) {
      LOGGER.warn("Error writing message to summary file.", e);
    }
  }

  /**
   * Column names here must stay in the same order as the fields appended by logResult.
   */
  private void logHeader(BufferedWriter reportWriter) {
    try {
      reportWriter.append("Time,File Path,File Size (b),File Pages,Page Index,Document Name,Document Pages,Text Path,Text Size (b),PDF Path,Duration (ms),Status,Details");
      reportWriter.append("\r\n");
      reportWriter.flush();
    } catch (IOException e) {
      LOGGER.warn("Error creating new summary OCR file.", e);
    }
  }

  /**
   * Lists the source folder, writes report rows for unsupported files, groups supported files into
   * ocrDocuments and returns the number of supported files. An unreadable source folder throws,
   * which ends the run in the ERROR state.
   */
  private long scanImages(BufferedWriter reportWriter, Path sourcePath) throws IOException {
    unsupportedFilesCount = 0;
    unsupportedFileExtensions = new TreeSet<>();
    AtomicLong fileCount = new AtomicLong(0);
    Set<Path> imageFilePaths = new LinkedHashSet<>();
    // Depth 1 means only files directly in the source folder are considered; subfolders are
    // neither scanned nor reported.
    try (Stream<Path> paths = Files.find(sourcePath, 1, (path, attributes) -> attributes.isRegularFile())) {
      paths.forEach(path -> {
        String extension = FileUtils.getFileExtension(path.getFileName().toString()).toLowerCase();
        if (supportedImageExtensions.contains(extension)) {
          imageFilePaths.add(path);
          fileCount.incrementAndGet();
        } else {
          // Show warning
          LOGGER.warn("Detected unsupported file type: " + path.getFileName());
          unsupportedFilesCount++;
          unsupportedFileExtensions.add(extension);
          // Rows for unsupported files fill only the time, path, size, status and details columns.
          logResult(reportWriter, path, null, null, null, null, null, null, new OcrResult("Unsupported file extension " + extension, null, OcrStatus.UNSUPPORTED, null));
          trackStats(path, extension, true);
        }
      });
    } catch (IOException e) {
      LOGGER.warn("Path " + sourcePath.toString() + " is not valid", e);
      throw e;
    }

    Pattern pattern = null;
    if (assemblePagesEnabled) {
      // The regex is compiled once per scan and must define capture group 1, which becomes the
      // document's base name.
      pattern = Pattern.compile(assemblePagesRegex);
    }
    ocrDocuments = new LinkedHashMap<>();
    for (Path path : imageFilePaths) {
      String fileName = FileUtils.getFileNameWithoutExtension(path.getFileName().toString());
      String fileExtension = FileUtils.getFileExtension(path.getFileName().toString()).toLowerCase();
      if (assemblePagesEnabled) {
        Matcher matcher = pattern.matcher(fileName);
        String baseName;
        // find matches anywhere in the name; e.g. with "^(.*)_\d+$", "invoice_2" joins document
        // "invoice", while a name that does not match becomes its own document.
        if (matcher.find()) {
          baseName = matcher.group(1);
        } else {
          baseName = fileName;
        }
        OcrDocument ocrDocument = ocrDocuments.get(baseName);
        if (ocrDocument == null) {
          ocrDocument = new OcrDocument();
          ocrDocument.setBaseName(baseName);
          // The document's extension comes from its first file; later pages may have other
          // extensions.
          ocrDocument.setFileExtension(fileExtension);
          ocrDocuments.put(baseName, ocrDocument);
        }
        ocrDocument.getImagePaths().add(path);
      } else {
        OcrDocument ocrDocument = new OcrDocument();
        ocrDocument.setBaseName(fileName);
        ocrDocument.setFileExtension(fileExtension);
        ocrDocument.getImagePaths().add(path);
        // Keyed by full file name, so "a.png" and "a.jpg" become separate documents that share
        // base name "a" and meet in the duplicate-name check.
        ocrDocuments.put(path.getFileName().toString(), ocrDocument);
      }
    }
    // Sort each list
    if (assemblePagesEnabled) {
      for (OcrDocument ocrDocument : ocrDocuments.values()) {
        if (ocrDocument.getImagePaths().size() > 1) {
          // Sort
          Collections.sort(ocrDocument.getImagePaths(), (o1, o2) -> {
            // Get suffixes
            String fileName1 = FileUtils.getFileNameWithoutExtension(o1.getFileName().toString());
            // The page suffix is the name with the base name and all underscores removed. Example
            // for base "invoice": "invoice_10" gives 10 and "invoice_2" gives 2, so page 2 sorts
            // first; a bare "invoice" gives an empty suffix, read as 0.
            fileName1 = fileName1.replace(ocrDocument.getBaseName(), "");
            fileName1 = fileName1.replace("_","");
            String fileName2 = FileUtils.getFileNameWithoutExtension(o2.getFileName().toString());
            fileName2 = fileName2.replace(ocrDocument.getBaseName(), "");
            fileName2 = fileName2.replace("_","");
            if (fileName1.equals(fileName2)) {
              return 0;
            }
            boolean pageNumbersInteger = true;
            int fileName1Int = 0;
            if (fileName1.length() > 0) {
            try {
              fileName1Int = Integer.parseInt(fileName1);
            } catch (NumberFormatException e) {
              LOGGER.error("Cannot get page number from " + fileName1 + " for " + o1.getFileName().toString());
              pageNumbersInteger = false;
            }
            }
            int fileName2Int = 0;
            if (fileName2.length() > 0) {
            try {
              fileName2Int = Integer.parseInt(fileName2);
            } catch (NumberFormatException e) {
              LOGGER.error("Cannot get page number from " + fileName2 + " for " + o2.getFileName().toString());
              pageNumbersInteger = false;
            }
            }

            // If either suffix is not an integer, both are compared as strings instead, so "10"
            // would sort before "2".
            if (pageNumbersInteger) {
              return Integer.compare(fileName1Int, fileName2Int);
            } else {
              return fileName1.compareTo(fileName2);
            }
          });
        }
      }
    }

    return fileCount.get();
  }

  @Override
  public void stopTriggered() {
    // Only sets the flag; the background thread notices it between documents and in its wait loop.
    this.stopRequested = true;
  }

  @Override
  protected double getPercentageComplete() {
    double percentageComplete = 0.0;
    if (this.countFilesToProcess > 0) {
      percentageComplete = (double) this.countFilesProcessed.get() / (double) this.countFilesToProcess;
    }
    // Try to avoid 100% complete when not finished
    if (this.executionState != ExecutionState.FINISHED) {
      percentageComplete = Math.min(percentageComplete, 0.9999);
    }
    // Try to avoid 0% complete when running
    if (this.executionState != ExecutionState.NOT_STARTED) {
      percentageComplete = Math.max(percentageComplete, 0.0001);
    }
    return percentageComplete;
  }

  @Override
  public String getPrintablePercentageComplete() {
    String result = "";
    double percentageComplete = this.getNormalizedPercentageComplete();
    if (Double.isNaN(percentageComplete)) {
      // Do nothing
    } else {
      // Example: 0.25 becomes "25.00%"; a NaN value leaves the percentage part empty.
      result = String.format("%.2f%%", percentageComplete * 100.0);
    }
    // Null checks cover calls made before startTriggered has created the counters.
    if (countFilesProcessed != null && countFilesProcessed.get() > 0) {
      result = result + " / ";
      result = result + iu.getNumeralString("NativeOcrImagesOperation.Progress.FilesProcessed", countFilesProcessed.get());
    }
    if (countPagesProcessed != null && countPagesProcessed.get() > 0) {
      result = result + " / ";
      result = result + iu.getNumeralString("NativeOcrImagesOperation.Progress.PagesProcessed", countPagesProcessed.get());
    }
    return result;
  }

  /**
   * Records each page file under the "ocr" stage with the same failed flag, resolving the MIME
   * type from its lowercased extension.
   */
  private void trackStats(List<Path> paths, boolean failed) {
    String stage = "ocr";
    for (Path path : paths) {
      String fileExtension = FileUtils.getFileExtension(path.getFileName().toString()).toLowerCase();
      String mimeType = MimeTypeUtils.getInstance().getMimeType(fileExtension);
      trackItemProcessedFailed(mimeType, stage, failed);
    }
  }

  private void trackStats(Path path, boolean failed) {
    String fileExtension = FileUtils.getFileExtension(path.getFileName().toString()).toLowerCase();
    trackStats(path, fileExtension, failed);
  }

  private void trackStats(Path path, String fileExtension, boolean failed) {
    String stage = "ocr";
    String mimeType = MimeTypeUtils.getInstance().getMimeType(fileExtension);
    trackItemProcessedFailed(mimeType, stage, failed);
  }

  @Override
  public List<MimeTypeVolume> getMimeTypeVolumes() {
    return new ArrayList<>(mimeTypeVolumes.values());
  }

  @Override
  public long getVolume(WorkflowExecution workflowExecution) {
    long volume = 0;

    // Calculate volume for mime-types
    for (MimeTypeVolume mimeTypeVolume : getMimeTypeVolumes()) {
      volume += mimeTypeVolume.getAuditedSize();
    }

    return volume;
  }

}
