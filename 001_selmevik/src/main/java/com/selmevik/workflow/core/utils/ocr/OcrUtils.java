/*
 * Runs the Tesseract command-line engine over images and PDF files. For each input it writes a
 * text file and, if asked, a searchable PDF, and returns status, messages, duration and page count
 * as an OcrResult. The constructor reads the engine options from workflow parameters, logs the
 * engine version and runs a test OCR, so a constructed instance has already shown that the engine
 * runs. PDFs are rendered page by page in worker threads. Each page goes through the image path
 * (optional fixed rotation, deskew and orientation detection, then one Tesseract process), and the
 * per-page outputs in a temp subfolder are merged in page order. A caller-supplied Semaphore
 * limits concurrent pages across calls, and close() deletes the instance temp folder unless
 * cleanup is turned off.
 */
package com.selmevik.workflow.core.utils.ocr;

import com.selmevik.automate.utils.exceptions.ParameterException;
import com.selmevik.automate.utils.utils.general.ExceptionUtils;
import com.selmevik.automate.utils.utils.FormattingUtils;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.workflow.core.execution.operations.Operation;
import com.selmevik.workflow.core.execution.options.nativeocr.LogLevel;
import com.selmevik.workflow.core.execution.options.nativeocr.OcrEngineModes;
import com.selmevik.workflow.core.execution.options.nativeocr.PageSegmentationMode;
import com.selmevik.workflow.core.execution.options.nativeocr.Rotation;
import com.selmevik.workflow.core.nuix.ExecutionContext;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.io.IOUtils;
import org.apache.pdfbox.multipdf.PDFMergerUtility;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.tools.imageio.ImageIOUtil;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Holds one set of engine options for its whole lifetime. Per-call state lives in locals, temp
 * subfolders and the objects passed in. The option fields are written only by the constructor and
 * the two setters, so one instance can serve several calls at once.
 */
public class OcrUtils implements AutoCloseable {

	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(OcrUtils.class);
	/**
	 * Resolves localized messages from the WorkflowText bundle; it is transient, so it is not part
	 * of serialized state.
	 */
	protected transient InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");

	/**
	 * Seconds allowed for one top-level call when no per-file timeout is configured. Each call
	 * measures elapsed time from its startEpoch, so 600 means 600000 ms for all pages and
	 * processes of that call together.
	 */
	private final static int OCR_DEFAULT_TIMEOUT_S = 600;
	/**
	 * Upper bound on how long cleanUpIncompleteFile keeps retrying a delete that fails.
	 */
	private final static long CLEANUP_TIMEOUT_MS = 1000;
	/**
	 * Resolution used to write temporary PNG images, and to render PDF pages before per-page
	 * scaling; a rasterize DPI parameter replaces it.
	 */
	private final static int DEFAULT_RASTERIZE_DPI = 300;
	/**
	 * Form feed added to the text of every page after the first when per-page text files are
	 * merged.
	 */
	private final static String PAGE_BREAK = "\f";

	// Parameters
	private Path engineBinaries;
	/**
	 * Each ...Enabled flag is set only when its parameter evaluated to a non-null value, and only
	 * enabled options are added to the Tesseract command line.
	 */
	private boolean userWordsFileEnabled;
	private String userWordsFile;
	private boolean userPatternsFileEnabled;
	private String userPatternsFile;
	private boolean dpiEnabled;
	private Integer dpi;
	private boolean rasterizePdfDpiEnabled;
	private Integer rasterizePdfDpi;
	private boolean logLevelEnabled;
	private LogLevel logLevel;
	private boolean languagesEnabled;
	private String languages;
	private boolean psmEnabled;
	private PageSegmentationMode psm;
	private boolean oemEnabled;
	private OcrEngineModes oem;
	/**
	 * When set, the config file path is appended as a positional argument after the other options.
	 */
	private boolean ocrEngineConfigFileEnabled;

	private String ocrEngineConfigFile;
	private boolean timeoutPerFileEnabled;
	private Integer timeoutPerFile;
	/**
	 * Root for all temporary files of this instance. Per-call subfolders are created beneath it,
	 * and close() deletes it as a whole.
	 */
	private Path tempPath;
	/**
	 * When true, partial text and PDF outputs of a timed-out or empty OCR run stay on disk instead
	 * of being deleted.
	 */
	private boolean keepIncompleteFiles;
	private boolean dontCleanUpOnClose;
	/**
	 * Enables repeated skew measurement and correction before OCR.
	 */
	private boolean deskew;
	/**
	 * Null means no fixed rotation and no orientation detection.
	 */
	private Rotation rotation;
	/**
	 * Effective time budget in seconds per call: the per-file timeout parameter, or the 600 s
	 * default.
	 */
	private transient int timeoutS;

	/**
	 * Extracts the angle from the orientation output Tesseract writes, which has lines such as
	 * "Rotate: 90".
	 */
	private final Pattern rotationPattern = Pattern.compile("Rotate: (\\d+)");

	/**
	 * Reads each parameter in its own try block, so a ParameterException for one option only logs
	 * a warning and leaves that option at its default. The final test() call throws IOException
	 * when the engine executable is missing or the test OCR does not succeed, and then no instance
	 * is returned.
	 */
	public OcrUtils(ExecutionContext executionContext, Operation operation, Path defaultTempFolder)
			throws IOException {

		// Engine path
		String ocrEngineBinariesFolderString = null;
		try {
			ocrEngineBinariesFolderString = executionContext
					.evalStringParameter("{wfn_native_ocr_engine_binaries_folder}", operation);
		} catch (final ParameterException e) {
			LOGGER.warn("Cannot read ocrEngineBinariesFolder from parameter", e);
		}
		// A missing or unreadable parameter falls back to a fixed install folder.
		if (ocrEngineBinariesFolderString == null) {
			// Fallback to default path
			ocrEngineBinariesFolderString = "C:\\Program Files\\Selmevik\\OCR";
		}
		engineBinaries = Paths.get(ocrEngineBinariesFolderString);
		// Runs before the other options are read, so the version is logged even if later
		// parameters fail.
		logEngineVersion();

		// User words
		try {
			userWordsFile = executionContext.evalStringParameter("{wfn_native_ocr_user_words_file}", operation);
			if (userWordsFile != null) {
				userWordsFileEnabled = true;
			}
		} catch (final ParameterException e) {
			LOGGER.warn("Cannot read userWordsFile from parameter", e);
		}

		// User patterns
		try {
			userPatternsFile = executionContext.evalStringParameter("{wfn_native_ocr_user_patterns_file}",
					operation);
			if (userPatternsFile != null) {
				userPatternsFileEnabled = true;
			}
		} catch (final ParameterException e) {
			LOGGER.warn("Cannot read userPatternsFile from parameter", e);
		}

		// DPI
		try {
			dpi = executionContext.evalIntParameter("{wfn_native_ocr_dpi}", operation);
			if (dpi != null) {
				dpiEnabled = true;
			}
		} catch (final ParameterException e) {
			LOGGER.warn("Cannot read dpi from parameter", e);
		}

		// Rasterize PDF DPI
		try {
			rasterizePdfDpi = executionContext.evalIntParameter("{wfn_native_ocr_rasterize_pdf_dpi}", operation);
			if (rasterizePdfDpi != null) {
				rasterizePdfDpiEnabled = true;
			}
		} catch (final ParameterException e) {
			LOGGER.warn("Cannot read rasterizePdfDpi from parameter", e);
		}

		// Log level
		logLevel = LogLevel.ERROR;
		// ERROR is only the in-memory default. logLevelEnabled stays false, so no --loglevel
		// option is passed, and isLogLevelError() treats the instance as error-level anyway.
		try {
			final String logLevelString = executionContext.evalStringParameter("{wfn_native_ocr_log_level}",
					operation);
			if (logLevelString != null) {
				// The parameter text must match a LogLevel constant name exactly; the same holds
				// for the psm and oem enums below.
				logLevel = LogLevel.valueOf(logLevelString);
				logLevelEnabled = true;
			}
		} catch (final ParameterException e) {
			LOGGER.warn("Cannot read logLevel from parameter", e);
		}

		// Languages
		try {
			languages = executionContext.evalStringParameter("{wfn_native_ocr_languages}", operation);
			if (languages != null) {
				languagesEnabled = true;
			}
		} catch (final ParameterException e) {
			LOGGER.warn("Cannot read languages from parameter", e);
		}

		// PSM
		try {
			final String psmString = executionContext.evalStringParameter("{wfn_native_ocr_psm}", operation);
			if (psmString != null) {
				psm = PageSegmentationMode.valueOf(psmString);
				psmEnabled = true;
			}
		} catch (final ParameterException e) {
			LOGGER.warn("Cannot read psm from parameter", e);
		}

		// OEM
		try {
			final String oemString = executionContext.evalStringParameter("{wfn_native_ocr_oem}", operation);
			if (oemString != null) {
				oem = OcrEngineModes.valueOf(oemString);
				oemEnabled = true;
			}
		} catch (final ParameterException e) {
			LOGGER.warn("Cannot read oem from parameter", e);
		}

		// Config file
		try {
			ocrEngineConfigFile = executionContext.evalStringParameter("{wfn_native_ocr_engine_config_file}",
					operation);
			if (ocrEngineConfigFile != null) {
				ocrEngineConfigFileEnabled = true;
			}
		} catch (final ParameterException e) {
			LOGGER.warn("Cannot read ocrEngineConfigFile from parameter", e);
		}

		// Timeout
		try {
			timeoutPerFile = executionContext.evalIntParameter("{wfn_native_ocr_timeout_per_file}", operation);
			if (timeoutPerFile != null) {
				timeoutPerFileEnabled = true;
			}
		} catch (final ParameterException e) {
			LOGGER.warn("Cannot read timeoutPerFile from parameter", e);
		}

		// Temp folder
		try {
			final String ocrTempFolder = executionContext
					.evalStringParameter("{wfn_native_ocr_temp_folder}", operation);
			if (ocrTempFolder != null) {
				// Appends a UTC timestamp with milliseconds as a subfolder, so each instance built
				// with a configured temp folder gets its own root, and close() removes only that
				// root.
				tempPath = Paths.get(ocrTempFolder + "/"
						+ FormattingUtils.dateTimeToInternationalDateTimeMillisString(DateTime.now(DateTimeZone.UTC)));
			}
		} catch (final ParameterException e) {
			LOGGER.warn("Cannot read ocrTempFolder from parameter", e);
		}
		// Without a configured folder, the caller's default folder itself becomes the root, and
		// close() deletes that folder.
		if (tempPath == null) {
			tempPath = defaultTempFolder;
		}

		// Don't clean up temp folder on close()
		try {
			final Boolean dontCleanUpOnCloseBool = executionContext
					.evalBooleanParameter("{wfn_native_ocr_dont_clear_temp}", operation);
			if (dontCleanUpOnCloseBool != null) {
				dontCleanUpOnClose = dontCleanUpOnCloseBool;
			}
		} catch (final ParameterException e) {
			LOGGER.warn("Cannot read dontCleanUpOnClose from parameter", e);
		}

		// Deskew
		try {
			final Boolean deskewBool = executionContext
					.evalBooleanParameter("{wfn_native_ocr_deskew}", operation);
			if (deskewBool != null) {
				deskew = deskewBool;
			}
		} catch (final ParameterException e) {
			LOGGER.warn("Cannot read deskew from parameter", e);
		}

		// Rotation
		try {
			final String rotationString = executionContext
					.evalStringParameter("{wfn_native_ocr_rotate}", operation);
			// An empty string is treated as no rotation, the same as null.
			if (rotationString != null && rotationString.length() > 0) {
				rotation = Rotation.valueOf(rotationString);
			} else {
				rotation = null;
			}
		} catch (final ParameterException e) {
			LOGGER.warn("Cannot read rotation from parameter", e);
		}

		// timeoutPerFile is non-null whenever its flag is set, so the two checks just choose
		// between the parameter and the default.
		if (timeoutPerFileEnabled && timeoutPerFile != null) {
			timeoutS = timeoutPerFile.intValue();
		} else {
			timeoutS = OCR_DEFAULT_TIMEOUT_S;
		}

		// Basic check
		test();
	}

	/**
	 * Read by callers. The same flag is checked by cleanUpIncompleteFile on every timeout or empty
	 * result.
	 */
	public boolean getKeepIncompleteFiles() {
		return keepIncompleteFiles;
	}

	public void setKeepIncompleteFiles(final boolean keepIncompleteFiles) {
		this.keepIncompleteFiles = keepIncompleteFiles;
	}

	public boolean getDontCleanUpOnClose() {
		return dontCleanUpOnClose;
	}

	/**
	 * Also consulted by every temp-subfolder wrapper, not only by close(), so setting it keeps the
	 * per-call folders as well.
	 */
	public void setDontCleanUpOnClose(final boolean dontCleanUpOnClose) {
		this.dontCleanUpOnClose = dontCleanUpOnClose;
	}

	/**
	 * Drains the child's stderr on a separate thread while the caller waits, because a full pipe
	 * can stall the child process. Daemon status keeps the reader from holding the JVM open.
	 */
	private void readStandardErrorAsync(final Process process, final Set<String> messageLines) {
		final Thread readStandardErrorThread = new Thread(() -> {
			try (BufferedReader errorReader = new BufferedReader(
					new InputStreamReader(process.getErrorStream()))) {
				readErrorStream(errorReader, messageLines);
			} catch (final IOException e) {
				LOGGER.error("Cannot read standard error stream", e);
			}
		});
		readStandardErrorThread.setDaemon(true);
		readStandardErrorThread.setName("Selmevik OCR Stderr reader");
		readStandardErrorThread.start();
	}

	/**
	 * Same for stdout. Both readers add to the set they are given, which is why callers pass a
	 * concurrent set.
	 */
	private void readStandardOutAsync(final Process process, final Set<String> messageLines) {
		final Thread readStandardOutThread = new Thread(() -> {
			try (BufferedReader errorReader = new BufferedReader(
					new InputStreamReader(process.getInputStream()))) {
				readErrorStream(errorReader, messageLines);
			} catch (final IOException e) {
				LOGGER.error("Cannot read standard output stream", e);
			}
		});
		readStandardOutThread.setDaemon(true);
		readStandardOutThread.setName("Selmevik OCR Stdout reader");
		readStandardOutThread.start();
	}

	/**
	 * Reads until end of stream, which arrives when the process closes the pipe. Because the
	 * target is a Set, repeated identical lines are kept only once.
	 */
	private void readErrorStream(final BufferedReader reader, final Set<String> errorLines) throws IOException {
		String line;
		while ((line = reader.readLine()) != null) {
			errorLines.add(line);
		}
	}

	/**
	 * Proves the engine works end to end. It accepts the executable under either its .exe or its
	 * plain name, OCRs a bundled test image with searchable PDF output, and throws IOException on
	 * any status other than SUCCESS.
	 */
	public void test() throws IOException {
		if (!Files.exists(engineBinaries.resolve("tesseract.exe"))
				&& !Files.exists(engineBinaries.resolve("tesseract"))) {
			throw new IOException(iu.getFormattedString(
					"ConfigureNativeOcrOperation.Error.EngineNotFound", engineBinaries.toString()));
		}

		try (
				InputStream stream = getClass().getResourceAsStream("/images/testOcr.png")) {

			// The test image and output folder go to the system temp directory. ocrFile still
			// creates its working subfolder under tempPath.
			final Path tempImageFile = Files.createTempFile("_test_ocr_image", ".png");
			final Path tempOutputFolder = Files.createTempDirectory("_test_ocr_image");
			final Path tempOutputPath = tempOutputFolder.resolve("_test_ocr_image");

			try (final OutputStream outStream = new FileOutputStream(tempImageFile.toFile())) {
				byte[] buffer = new byte[8192];
				int bytesRead;
				while ((bytesRead = stream.read(buffer)) != -1) {
					outStream.write(buffer, 0, bytesRead);
				}

				// Run OCR
				final Semaphore semaphore = new Semaphore(1);
				// One path serves as both the text and the PDF base, so the outputs land at that
				// path plus .txt and .pdf inside tempOutputFolder, which is removed below.
				final OcrResult ocrResult = ocrFile(tempImageFile, tempOutputPath, true, tempOutputPath, semaphore);
				if (!ocrResult.getStatus().equals(OcrStatus.SUCCESS)) {
					throw new IOException("Cannot run OCR, " + ocrResult.getMessage());
				}
			} finally {
				// Delete temp image
				try {
					Files.deleteIfExists(tempImageFile);
				} catch (final IOException e) {
					LOGGER.warn("Cannot delete temp image", e);
				}
			}

			// Clean up
			try {
				FileUtils.deleteDirectory(tempOutputFolder.toFile());
			} catch (final IOException e) {
				LOGGER.warn("Cannot delete temp folder", e);
			}

			// Also removes any .txt or .pdf next to the temp image itself.
			final Path destinationTextFile = Paths.get(tempImageFile.toString() + ".txt");
			try {
				Files.deleteIfExists(destinationTextFile);
			} catch (final IOException e) {
				LOGGER.warn("Cannot delete temp file", e);
			}

			final Path destinationPdfFile = Paths.get(tempImageFile.toString() + ".pdf");
			try {
				Files.deleteIfExists(destinationPdfFile);
			} catch (final IOException e) {
				LOGGER.warn("Cannot delete temp file", e);
			}
		}
	}

	/**
	 * Runs the engine with --version, waits up to one second, and logs whatever lines the reader
	 * threads have collected by then. A slow engine or a failed start only costs these log lines;
	 * stdout and stderr lines may be interleaved in any order.
	 */
	public void logEngineVersion() {
		final List<String> commandLine = new ArrayList<>();
		final Set<String> messageLines = new CopyOnWriteArraySet<>();
		commandLine.add(engineBinaries.resolve("tesseract").toAbsolutePath().toString());
		commandLine.add("--version");

		final ProcessBuilder builder = new ProcessBuilder(commandLine);
		Process process = null;
		try {
			LOGGER.info("Running: " + FormattingUtils.encodeCommandLineForPrinting(commandLine));
			process = builder.start();
			readStandardErrorAsync(process, messageLines);
			readStandardOutAsync(process, messageLines);

			try {
				process.waitFor(1, TimeUnit.SECONDS);
			} catch (final InterruptedException e) {
				LOGGER.error("Cannot wait for process to complete");
			}
		} catch (final IOException e) {
			LOGGER.error("Cannot get OCR Engine Version");
		}
		// Iterates a snapshot of the set, so lines still arriving after the wait are not logged.
		for (final String line : messageLines) {
			LOGGER.info(line);
		}
	}

	/**
	 * Convenience overload that starts a fresh page counter.
	 */
	public OcrResult ocrFile(final Path sourceImage, final Path destinationText,
			final boolean createSearchablePdf, final Path destinationPdf, final Semaphore semaphore) {
		return ocrFile(sourceImage, destinationText, createSearchablePdf, destinationPdf, semaphore,
				new AtomicLong(0));
	}

	/**
	 * Wraps the call in a temp subfolder named after the destination file name and deletes it
	 * afterwards unless dontCleanUpOnClose is set. If the folder cannot be created, null is passed
	 * on as the temp folder.
	 */
	public OcrResult ocrFile(final Path sourceImage, final Path destinationText,
			final boolean createSearchablePdf, final Path destinationPdf, final Semaphore semaphore,
			final AtomicLong pagesProcessed) {

		Path tempFolder = null;
		try {
			tempFolder = getTempFolder(destinationText.getFileName().toString());
		} catch (final IOException e) {
			LOGGER.error("Cannot prepare temp folder", e);
		}

		try {
			return ocrFile(sourceImage, destinationText, createSearchablePdf, destinationPdf, semaphore,
					pagesProcessed, tempFolder);
		} finally {
			if (tempFolder != null && !dontCleanUpOnClose) {
				try {
					FileUtils.deleteDirectory(tempFolder.toFile());
				} catch (final IOException e) {
					LOGGER.error("Cannot delete temp folder", e);
				}
			}
		}
	}

	/**
	 * startEpoch taken here starts the time budget for everything below. The extension is
	 * lowercased before the check, so "scan.PDF" takes the PDF route; any other extension,
	 * including none, goes through the image route.
	 */
	public OcrResult ocrFile(final Path sourceImage, final Path destinationText,
			final boolean createSearchablePdf, final Path destinationPdf, final Semaphore semaphore,
			final AtomicLong pagesProcessed, final Path tempFolder) {

		long startEpoch = DateTime.now().getMillis();

		com.selmevik.automate.utils.utils.general.FileUtils
				.getFileNameWithoutExtension(sourceImage.getFileName().toString());

		// File type
		final String fileExtension = com.selmevik.automate.utils.utils.general.FileUtils
				.getFileExtension(sourceImage.getFileName().toString()).toLowerCase();
		if (fileExtension.equals("pdf")) {
			return ocrPdfFile(startEpoch, sourceImage, destinationText, createSearchablePdf, destinationPdf,
					semaphore, pagesProcessed, tempFolder);
		} else {
			return ocrImageFile(startEpoch, sourceImage, destinationText, createSearchablePdf,
					destinationPdf, pagesProcessed, tempFolder);
		}
	}

	/**
	 * True when no log level was configured, or when it is OFF, FATAL or ERROR. Callers then drop
	 * the messages of successful results, so only failures carry text.
	 */
	public boolean isLogLevelError() {
		return !logLevelEnabled || logLevel.equals(LogLevel.OFF)
				|| logLevel.equals(LogLevel.FATAL)
				|| logLevel.equals(LogLevel.ERROR);
	}

	/**
	 * Only an explicitly configured OFF counts. It clears messages even for failed results.
	 */
	public boolean isLogLevelOff() {
		return logLevelEnabled && logLevel.equals(LogLevel.OFF);
	}

	/**
	 * Standalone PDF entry point with its own start time and page counter.
	 */
	public OcrResult ocrPdfFile(final Path sourceImage, final Path destinationText,
			final boolean createSearchablePdf, final Path destinationPdf, final Semaphore semaphore) {
		return ocrPdfFile(DateTime.now().getMillis(), sourceImage, destinationText, createSearchablePdf,
				destinationPdf, semaphore, new AtomicLong(0));
	}

	/**
	 * Same temp-subfolder wrapping as ocrFile, for PDF input only.
	 */
	public OcrResult ocrPdfFile(final long startEpoch, final Path sourceImage,
			final Path destinationText, final boolean createSearchablePdf, final Path destinationPdf,
			final Semaphore semaphore, final AtomicLong pagesProcessed) {

		Path tempFolder = null;
		try {
			tempFolder = getTempFolder(destinationText.getFileName().toString());
		} catch (final IOException e) {
			LOGGER.error("Cannot prepare temp folder", e);
		}

		try {
			return ocrPdfFile(startEpoch, sourceImage, destinationText, createSearchablePdf, destinationPdf,
					semaphore, pagesProcessed, tempFolder);
		} finally {
			if (tempFolder != null && !dontCleanUpOnClose) {
				try {
					FileUtils.deleteDirectory(tempFolder.toFile());
				} catch (final IOException e) {
					LOGGER.error("Cannot delete temp folder", e);
				}
			}
		}
	}

	/**
	 * OCRs a PDF page by page in worker threads, then merges the per-page text, and the PDFs when
	 * asked, in page order into destinationText plus .txt and destinationPdf plus .pdf. A failed
	 * page does not stop the others: it sets the shared failure flag and adds a message, and the
	 * result is then FAILED with all messages joined.
	 */
	public OcrResult ocrPdfFile(final long startEpoch, final Path sourceImage,
			final Path destinationText, final boolean createSearchablePdf, final Path destinationPdf,
			final Semaphore semaphore, final AtomicLong pagesProcessed, final Path tempFolder) {

		// Base render resolution before per-page scaling.
		int rasterizeDpi = DEFAULT_RASTERIZE_DPI;
		if (rasterizePdfDpiEnabled) {
			rasterizeDpi = rasterizePdfDpi.intValue();
		}

		// Result variables (sync)
		OcrStatus status = OcrStatus.SUCCESS;
		// Shared with the page threads, so every add happens inside synchronized(messages).
		final List<String> messages = new ArrayList<>();
		final AtomicBoolean failure = new AtomicBoolean(false);
		// Stays null if the PDF cannot be opened; it is returned as the page count.
		Integer documentPages = null;
		PDDocument document = null;

		try {

			// Open PDF
			document = Loader.loadPDF(sourceImage.toFile());
			documentPages = document.getNumberOfPages();

			// Run
			final Semaphore internalSemaphore = new Semaphore(1);
			// Maps each thread id to the thread that was actually started. Each page thread
			// removes its own entry when it ends, and the wait loop below runs until the map is
			// empty.
			final Map<Long, Thread> activeThreads = new ConcurrentHashMap<>();
			final AtomicLong threadsCount = new AtomicLong();
			final int pdfPagesCount = document.getNumberOfPages();
			// Stops scheduling new pages once this thread is interrupted; Thread.interrupted()
			// also clears the flag.
			for (int pageId = 0; pageId < pdfPagesCount && !Thread.interrupted(); pageId++) {
				// Budget check. With timeoutS at 600, this throws once more than 600000 ms have
				// passed since startEpoch.
				if (timeoutS * 1000 < DateTime.now().getMillis() - startEpoch) {
					throw new TimeoutException("Timeout of " + timeoutS + " s exceeded");
				}

				final PDPage documentPage = document.getPage(pageId);
				final int finalPageId = pageId;
				final float height = documentPage.getMediaBox().getHeight();
				final float width = documentPage.getMediaBox().getWidth();
				// Lowers the DPI for pages whose longer side exceeds 1008 points, so that side
				// renders at the pixel size 1008 points would have at the base DPI. At 300 DPI, a
				// 612 x 792 page keeps 300 DPI. A 2016 x 1008 page gets ratio 2 and 150 DPI, so
				// its 2016-point side becomes 4200 px, the same as 1008 points at 300 DPI.
				final float maxDimension = Math.max(height, width);
				double overScaledRatio = 1.0;
				if (maxDimension > 1008.0) {
					overScaledRatio = maxDimension / 1008.0;
				}
				final float normalizedDpi = (float) (rasterizeDpi / overScaledRatio);
				// Per-page output base: "out_page3" for destination "out" and pageId 2. The merge
				// steps below rebuild these exact names.
				final Path tempDestinationText = tempFolder
						.resolve(destinationText.getFileName() + "_page" + (pageId + 1));

				// Both candidate threads do the same page. They differ only in which semaphore
				// handlePage releases, so the permit that was taken is the one returned.
				final Long threadId = threadsCount.getAndIncrement();
				final Path finalTempFolder = tempFolder;
				final AtomicBoolean finalFailure = failure;
				final Thread threadGlobal = new Thread(
						() -> handlePage(sourceImage, finalPageId, normalizedDpi, startEpoch, tempDestinationText,
								createSearchablePdf, finalTempFolder, pagesProcessed, messages, finalFailure,
								semaphore, threadId, activeThreads));
				final Thread threadInternal = new Thread(
						() -> handlePage(sourceImage, finalPageId, normalizedDpi, startEpoch, tempDestinationText,
								createSearchablePdf, finalTempFolder, pagesProcessed, messages, finalFailure,
								internalSemaphore, threadId, activeThreads));

				// Registered before any start, so the wait loop cannot see an empty map while a
				// page is still pending.
				activeThreads.put(threadId, threadInternal);

				// A private one-permit semaphore lets one page run without taking a permit from
				// the caller's semaphore. The other pages wait in 20 ms slices for a shared
				// permit, so the caller's semaphore bounds concurrency across calls while this
				// call still advances through its private permit. The map entry is switched to the
				// global thread before that thread can start.
				while (true) {
					if (internalSemaphore.tryAcquire()) {
						threadInternal.setName("OCR document handling");
						threadInternal.start();
						break;
					} else {
						activeThreads.put(threadId, threadGlobal);
						// Throws InterruptedException if this thread is interrupted while waiting,
						// which ends the call through the outer catch.
						boolean result = semaphore.tryAcquire(20, TimeUnit.MILLISECONDS);
						if (result) {
							threadGlobal.setName("OCR document handling");
							threadGlobal.start();
							break;
						}
					}
				}
			}

			// Only records that the budget ran out. Polling continues every 100 ms until every
			// page thread has removed itself, and an interrupt of this thread ends the waiting
			// early.
			boolean timeoutEncountered = false;
			while (activeThreads.size() > 0) {
				if (timeoutS * 1000 < DateTime.now().getMillis() - startEpoch) {
					timeoutEncountered = true;
				}
				try {
					Thread.sleep(100);
				} catch (final InterruptedException e) {
					break;
				}
			}

			// Interrupts any page threads still alive after an interruption or timeout; handlePage
			// checks its flag before and after rendering.
			boolean threadInterrupted = Thread.interrupted();
			if (threadInterrupted || timeoutEncountered) {
				for (final Thread activeThread : activeThreads.values()) {
					if (activeThread.isAlive()) {
						activeThread.interrupt();
					}
				}
			}

			if (timeoutEncountered) {
				throw new TimeoutException("Timeout of " + timeoutS + " s exceeded");
			}

			// Page threads load their own copies, so the main document is no longer needed for
			// merging.
			document.close();

			// Merge text
			boolean firstTextPage = true;
			// Destinations are given without an extension, and the suffixes are added here.
			final Path destinationTextWithExtension = Paths.get(destinationText.toAbsolutePath() + ".txt");
			final Path destinationPdfWithExtension = Paths.get(destinationPdf.toAbsolutePath() + ".pdf");
			// Output is built by appending, so any earlier file is deleted first.
			Files.deleteIfExists(destinationTextWithExtension);
			for (int pageId = 0; pageId < pdfPagesCount; pageId++) {
				if (timeoutS * 1000 < DateTime.now().getMillis() - startEpoch) {
					throw new TimeoutException("Timeout of " + timeoutS + " s exceeded");
				}

				final Path tempDestinationTextWithExtension = tempFolder
						.resolve(destinationText.getFileName() + "_page" + (pageId + 1) + ".txt");
				String pageText = "";
				// A page with no text file contributes an empty string and still gets its form
				// feed. Pages "A", missing and "C" give "A" + "\f" + "C\f", that is "A\fC\f".
				if (Files.exists(tempDestinationTextWithExtension)) {
					pageText = com.selmevik.automate.utils.utils.general.FileUtils
							.readFileWithAutodetectEncoding(tempDestinationTextWithExtension.toFile());
				}
				if (!firstTextPage) {
					pageText += PAGE_BREAK;
				}
				Files.write(destinationTextWithExtension, pageText.getBytes(), StandardOpenOption.CREATE,
						StandardOpenOption.APPEND);
				firstTextPage = false;
			}

			// Merge PDF
			if (createSearchablePdf) {
				final PDFMergerUtility pdfMergerUtility = new PDFMergerUtility();
				pdfMergerUtility.setDestinationFileName(destinationPdfWithExtension.toString());
				final Path pdfFolderParent = destinationPdfWithExtension.getParent();
				if (!Files.exists(pdfFolderParent)) {
					try {
						Files.createDirectories(pdfFolderParent);
					} catch (final IOException e) {
						LOGGER.warn("Cannot create PDF output folder", e);
					}
				}
				for (int pageId = 0; pageId < pdfPagesCount; pageId++) {
					if (timeoutS * 1000 < DateTime.now().getMillis() - startEpoch) {
						throw new TimeoutException("Timeout of " + timeoutS + " s exceeded");
					}

					final Path tempDestinationPdfWithExtension = tempFolder
							.resolve(destinationText.getFileName() + "_page" + (pageId + 1) + ".pdf");

					if (!Files.exists(tempDestinationPdfWithExtension)) {

						try (InputStream stream = getClass()
								.getResourceAsStream("/templates/pageError.pdf")) {
							Files.copy(stream, tempDestinationPdfWithExtension,
									StandardCopyOption.REPLACE_EXISTING);
						}

						LOGGER.error("Cannot add document " + sourceImage + " page " + (pageId + 1)
								+ " to searchable PDF");

						failure.set(true);
						synchronized (messages) {
							messages.add("Cannot add page " + (pageId + 1) + " to searchable PDF");
						}
					}

					// Sources are merged in the order added, which is page order.
					pdfMergerUtility.addSource(tempDestinationPdfWithExtension.toFile());
				}

				// Write PDF
				pdfMergerUtility.mergeDocuments(IOUtils.createTempFileOnlyStreamCache());
			}

		} catch (

		final Exception e) {
			// Any exception, including a timeout, marks the whole file FAILED and records its
			// printable message.
			failure.set(true);
			status = OcrStatus.FAILED;
			synchronized (messages) {
				messages.add(ExceptionUtils.getExceptionPrintableMessage(e, true));
			}
		} finally {
			if (document != null) {
				try {
					document.close();
				} catch (final IOException e) {
					LOGGER.error("Cannot close PDF document", e);
				}
			}
		}

		// On failure the status is FAILED and the messages are kept unless the level is OFF. On
		// success they are dropped when the level is ERROR or lower; with WARN configured, a
		// successful result keeps its messages.
		String effectiveMessage = String.join("\n", messages);
		final long endEpoch = DateTime.now().getMillis();
		if (failure.get()) {
			status = OcrStatus.FAILED;
		} else if (isLogLevelError()) {
			effectiveMessage = "";
		}
		if (isLogLevelOff()) {
			effectiveMessage = "";
		}

		// Duration runs from startEpoch, so on the ocrFile route it includes the time spent before
		// this method began.
		return new OcrResult(effectiveMessage.trim(), endEpoch - startEpoch, status, documentPages);
	}

	/**
	 * Renders one PDF page to an RGB image and OCRs it in memory into tempDestinationText plus
	 * .txt and .pdf. On a worker thread, errors set the shared failure flag and add a message. The
	 * finally block always releases the semaphore it was given and removes its map entry, which
	 * lets the scheduler and the wait loop move on.
	 */
	private void handlePage(Path sourceImage, int finalPageId, float normalizedDpi, long startEpoch,
			Path tempDestinationText, boolean createSearchablePdf, Path finalTempFolder,
			AtomicLong pagesProcessed, List<String> messages, AtomicBoolean finalFailure,
			Semaphore semaphore, Long threadId, Map<Long, Thread> activeThreads) {
		PDDocument localDocument = null;
		PDFRenderer localPdfRenderer = null;
		try {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("File " + sourceImage + " page " + (finalPageId + 1) + " exporting");
			}

			// Returns early before the costly load and render when interrupted; the finally block
			// still runs.
			if (Thread.interrupted()) {
				return;
			}

			// Each worker loads its own PDDocument from the file instead of using the caller's, so
			// no document object is shared between threads.
			localDocument = Loader.loadPDF(sourceImage.toFile());
			localPdfRenderer = new PDFRenderer(localDocument);
			final BufferedImage bufferedImage = localPdfRenderer
					.renderImageWithDPI(finalPageId, normalizedDpi, ImageType.RGB);

			if (Thread.interrupted()) {
				return;
			}

			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("File " + sourceImage + " page " + (finalPageId + 1) + " OCRing");
			}
			// Text and PDF share one base path, which matches the names the merge steps look for.
			// Non-empty OCR messages are stored with the page number as a prefix.
			final OcrResult result = ocrImageFile(startEpoch, null, bufferedImage, tempDestinationText,
					createSearchablePdf, tempDestinationText, finalTempFolder, pagesProcessed);

			if (result.getMessage() != null && result.getMessage().length() > 0) {
				synchronized (messages) {
					messages.add("Page " + (finalPageId + 1) + ": " + result.getMessage());
				}
			}
		} catch (final Throwable e) {
			// Catches Throwable, so errors from rendering also mark the page as failed and are
			// reported.
			LOGGER.error("File " + sourceImage + " page " + (finalPageId + 1) + " OCR error", e);
			finalFailure.set(true);
			synchronized (messages) {
				messages.add("Page " + (finalPageId + 1) + ": "
						+ ExceptionUtils.getExceptionPrintableMessage(e, true));
			}
		} finally {
			try {
				if (localDocument != null) {
					localDocument.close();
				}
			} catch (final IOException e) {
				LOGGER.error("File " + sourceImage + " page " + (finalPageId + 1)
						+ " cannot close PDF document", e);
			}
			semaphore.release();
			activeThreads.remove(threadId);
		}
	}

	/**
	 * Returns tempPath/name and creates it if needed. Concurrent calls with the same name share
	 * one folder.
	 */
	public Path getTempFolder(final String name) throws IOException {
		final Path tempSubfolder = tempPath.resolve(name);
		if (!Files.exists(tempSubfolder)) {
			Files.createDirectories(tempSubfolder);
		}

		return tempSubfolder;
	}

	/**
	 * Same temp-subfolder wrapping as ocrFile, for a list of images.
	 */
	public List<OcrResult> ocrImageFiles(final List<Path> sourceImages, final Path destinationText,
			final boolean createSearchablePdf, final Path destinationPdf, final Semaphore semaphore,
			final AtomicLong pagesProcessed) {

		Path tempFolder = null;
		try {
			tempFolder = getTempFolder(destinationText.getFileName().toString());
		} catch (final IOException e) {
			LOGGER.error("Cannot prepare temp folder", e);
		}

		try {
			return ocrImageFiles(sourceImages, destinationText, createSearchablePdf, destinationPdf,
					semaphore, pagesProcessed, tempFolder);
		} finally {
			if (tempFolder != null && !dontCleanUpOnClose) {
				try {
					FileUtils.deleteDirectory(tempFolder.toFile());
				} catch (final IOException e) {
					LOGGER.error("Cannot delete temp folder", e);
				}
			}
		}
	}

	/**
	 * Starts the time budget now.
	 */
	public List<OcrResult> ocrImageFiles(final List<Path> sourceImages, final Path destinationText,
			final boolean createSearchablePdf, final Path destinationPdf, final Semaphore semaphore,
			final AtomicLong pagesProcessed, final Path tempFolder) {
		return ocrImageFiles(DateTime.now().getMillis(), sourceImages, destinationText, createSearchablePdf,
				destinationPdf, semaphore, pagesProcessed, tempFolder);
	}

	/**
	 * OCRs a list of images concurrently, each into temp outputs named after its file name, then
	 * merges their texts into one .txt and, if asked, their PDFs into one .pdf in list order.
	 * Returns one result per image that stored one, in input order. Results are keyed by path, so
	 * duplicate paths share one result, and images with the same file name share temp outputs.
	 */
	public List<OcrResult> ocrImageFiles(final long startEpoch, final List<Path> sourceImages,
			final Path destinationText, final boolean createSearchablePdf, final Path destinationPdf,
			final Semaphore semaphore, final AtomicLong pagesProcessed, final Path tempFolder) {

		// Status for each image
		final Map<Path, OcrResult> sourceImagesResults = new ConcurrentHashMap<>();

		try {

			// Run
			final Semaphore internalSemaphore = new Semaphore(1);
			final Map<Long, Thread> activeThreads = new ConcurrentHashMap<>();
			final AtomicLong threadsCount = new AtomicLong();
			for (final Path sourceImage : sourceImages) {

				// Interruption stops scheduling, and images that never started get no result.
				if (Thread.interrupted()) {
					break;
				}
				if (timeoutS * 1000 < DateTime.now().getMillis() - startEpoch) {
					throw new TimeoutException("Timeout of " + timeoutS + " s exceeded");
				}

				// Temp base for one image, such as tempFolder/scan1.png, to which the engine
				// output adds .txt and .pdf.
				final Path tempDestinationText = tempFolder.resolve(sourceImage.getFileName());

				final Long threadId = threadsCount.getAndIncrement();
				final Path finalTempFolder = tempFolder;
				// The two threads do the same work and differ only in the semaphore they release,
				// as in the PDF route.
				final Thread threadGlobal = new Thread(() -> {
					try {
						final OcrResult result = ocrImageFile(startEpoch, sourceImage, null,
								tempDestinationText,
								createSearchablePdf, tempDestinationText, finalTempFolder, pagesProcessed);
						sourceImagesResults.put(sourceImage, result);
					} finally {
						semaphore.release();
						activeThreads.remove(threadId);
					}
				});
				final Thread threadInternal = new Thread(() -> {
					try {
						final OcrResult result = ocrImageFile(startEpoch, sourceImage, null,
								tempDestinationText,
								createSearchablePdf, tempDestinationText, finalTempFolder, pagesProcessed);
						sourceImagesResults.put(sourceImage, result);
					} finally {
						internalSemaphore.release();
						activeThreads.remove(threadId);
					}
				});
				// Registered before start so the wait loop does not finish early.
				activeThreads.put(threadId, threadInternal);

				// Same scheduling as for PDF pages: the private permit first, then 20 ms tries on
				// the caller's semaphore.
				while (true) {
					if (internalSemaphore.tryAcquire()) {
						threadInternal.setName("OCR document handling");
						threadInternal.start();
						break;
					} else {
						activeThreads.put(threadId, threadGlobal);
						boolean result = semaphore.tryAcquire(20, TimeUnit.MILLISECONDS);
						if (result) {
							threadGlobal.setName("OCR document handling");
							threadGlobal.start();
							break;
						}
					}
				}
			}

			// Keeps waiting until every image thread has removed itself; the timeout is only
			// recorded here.
			boolean timeoutEncountered = false;
			while (activeThreads.size() > 0) {
				if (timeoutS * 1000 < DateTime.now().getMillis() - startEpoch) {
					timeoutEncountered = true;
				}
				try {
					Thread.sleep(100);
				} catch (final InterruptedException e) {
					break;
				}
			}

			boolean threadInterrupted = Thread.interrupted();
			if (threadInterrupted || timeoutEncountered) {
				for (final Thread activeThread : activeThreads.values()) {
					if (activeThread.isAlive()) {
						activeThread.interrupt();
					}
				}
			}

			if (timeoutEncountered) {
				throw new TimeoutException("Timeout of " + timeoutS + " s exceeded");
			}

			// Merge text
			boolean firstTextPage = true;
			// Suffixes are added to the extensionless destinations, as in the PDF route.
			final Path destinationTextWithExtension = Paths.get(destinationText.toAbsolutePath() + ".txt");
			final Path destinationPdfWithExtension = Paths.get(destinationPdf.toAbsolutePath() + ".pdf");
			Files.deleteIfExists(destinationTextWithExtension);
			for (final Path sourceImage : sourceImages) {
				if (timeoutS * 1000 < DateTime.now().getMillis() - startEpoch) {
					throw new TimeoutException("Timeout of " + timeoutS + " s exceeded");
				}

				// Rebuilds the per-image text name from the file name. An image without text adds
				// an empty string, plus a form feed if it is not first.
				final Path tempDestinationTextWithExtension = tempFolder
						.resolve(sourceImage.getFileName() + ".txt");
				String pageText = "";
				if (Files.exists(tempDestinationTextWithExtension)) {
					pageText = com.selmevik.automate.utils.utils.general.FileUtils
							.readFileWithAutodetectEncoding(tempDestinationTextWithExtension.toFile());
				}
				if (!firstTextPage) {
					pageText += PAGE_BREAK;
				}
				Files.write(destinationTextWithExtension, pageText.getBytes(), StandardOpenOption.CREATE,
						StandardOpenOption.APPEND);
				firstTextPage = false;
			}

			// Merge PDF
			if (createSearchablePdf) {
				final PDFMergerUtility pdfMergerUtility = new PDFMergerUtility();
				pdfMergerUtility.setDestinationFileName(destinationPdfWithExtension.toString());
				final Path pdfFolderParent = destinationPdfWithExtension.getParent();
				if (!Files.exists(pdfFolderParent)) {
					try {
						Files.createDirectories(pdfFolderParent);
					} catch (final IOException e) {
						LOGGER.warn("Cannot create PDF output folder", e);
					}
				}
				// Adds one PDF per image in list order, substituting a generated or error page
				// where needed.
				for (final Path sourceImage : sourceImages) {
					if (timeoutS * 1000 < DateTime.now().getMillis() - startEpoch) {
						throw new TimeoutException("Timeout of " + timeoutS + " s exceeded");
					}

					final Path tempDestinationPdfWithExtension = tempFolder
							.resolve(sourceImage.getFileName() + ".pdf");

					// When the engine left no PDF for an image, builds one directly. It is a
					// Letter page (612 x 792 points) holding the image scaled to fit by width, or
					// by height if that is too tall, drawn from the lower-left corner. The page
					// holds only the image, no text layer.
					if (!Files.exists(tempDestinationPdfWithExtension)) {

						try (final PDDocument document = new PDDocument()) {
							final BufferedImage bufferedImage = ImageIO.read(sourceImage.toFile());

							float imageWidth = bufferedImage.getWidth();
							float imageHeight = bufferedImage.getHeight();
							float drawWidth = imageWidth;
							float drawHeight = imageHeight;

							final PDPage page = new PDPage(PDRectangle.LETTER);
							float pageWidth = page.getMediaBox().getWidth();
							float pageHeight = page.getMediaBox().getHeight();

							float scale = 1f;

							// First try to scale based on width
							scale = imageWidth / pageWidth;
							drawWidth = imageWidth / scale;
							drawHeight = imageHeight / scale;

							// If scaled height exceeds page height, scale based on height
							if (drawHeight > pageHeight) {
								scale = imageHeight / pageHeight;
								drawWidth = imageWidth / scale;
								drawHeight = imageHeight / scale;
							}

							document.addPage(page);

							final PDImageXObject image = PDImageXObject.createFromFile(sourceImage.toString(),
									document);
							final PDPageContentStream contentStream = new PDPageContentStream(document, page);
							try {
								contentStream.drawImage(image, 0, 0, drawWidth, drawHeight);
							} finally {
								contentStream.close();
							}

							document.save(tempDestinationPdfWithExtension.toString());
							document.close();
						} catch (final Exception e) {
							LOGGER.error("Cannot convert image to PDF", e);
						}
					}

					// If the conversion also failed, the bundled error page stands in. The image's
					// result, if present, becomes FAILED with "Cannot add searchable PDF" appended
					// after a comma.
					if (!Files.exists(tempDestinationPdfWithExtension)) {

						try (InputStream stream = getClass()
								.getResourceAsStream("/templates/pageError.pdf")) {
							Files.copy(stream, tempDestinationPdfWithExtension,
									StandardCopyOption.REPLACE_EXISTING);
						}

						LOGGER.error("Cannot add document " + sourceImage + " to searchable PDF");

						final OcrResult result = sourceImagesResults.get(sourceImage);
						if (result != null) {
							result.setStatus(OcrStatus.FAILED);
							String existingMessage = result.getMessage();
							if (existingMessage != null && existingMessage.length() > 0) {
								existingMessage += ", ";
								existingMessage += "Cannot add searchable PDF";
							} else {
								existingMessage = "Cannot add searchable PDF";
							}
							result.setMessage(existingMessage);
						}
					}

					pdfMergerUtility.addSource(tempDestinationPdfWithExtension.toFile());
				}

				// Write PDF
				pdfMergerUtility.mergeDocuments(IOUtils.createTempFileOnlyStreamCache());
			}

		} catch (final Exception e) {
			// An exception from scheduling, the timeout or merging is attached only to the first
			// image's result, appended to its message.
			final OcrResult result = sourceImagesResults.get(sourceImages.get(0));
			if (result != null) {
				result.setStatus(OcrStatus.FAILED);
				String existingMessage = result.getMessage();
				if (existingMessage != null && existingMessage.length() > 0) {
					existingMessage += ", ";
					existingMessage += ExceptionUtils.getExceptionPrintableMessage(e, true);
				} else {
					existingMessage = ExceptionUtils.getExceptionPrintableMessage(e, true);
				}
				result.setMessage(existingMessage);
			}
		}

		// Images without a stored result are left out, so the list can be shorter than the input.
		final List<OcrResult> results = new ArrayList<>();
		for (final Path sourceImage : sourceImages) {
			final OcrResult result = sourceImagesResults.get(sourceImage);
			if (result != null) {
				results.add(result);
			}
		}

		return results;
	}

	/**
	 * Single-image convenience overload with its own start time and counter.
	 */
	public OcrResult ocrImageFile(final Path sourceImage, final Path destinationText,
			final boolean createSearchablePdf, final Path destinationPdf) {
		return ocrImageFile(DateTime.now().getMillis(), sourceImage, destinationText, createSearchablePdf,
				destinationPdf, new AtomicLong(0));
	}

	/**
	 * Same temp-subfolder wrapping as ocrFile, for one image file.
	 */
	public OcrResult ocrImageFile(final long startEpoch, final Path sourceImage,
			final Path destinationText, final boolean createSearchablePdf, final Path destinationPdf,
			final AtomicLong pagesProcessed) {

		Path tempFolder = null;
		try {
			tempFolder = getTempFolder(destinationText.getFileName().toString());
		} catch (final IOException e) {
			LOGGER.error("Cannot prepare temp folder", e);
		}

		try {
			return ocrImageFile(startEpoch, sourceImage, destinationText, createSearchablePdf,
					destinationPdf,
					pagesProcessed, tempFolder);
		} finally {
			if (tempFolder != null && !dontCleanUpOnClose) {
				try {
					FileUtils.deleteDirectory(tempFolder.toFile());
				} catch (final IOException e) {
					LOGGER.error("Cannot delete temp folder", e);
				}
			}
		}
	}

	/**
	 * Path-only form of the core image method below.
	 */
	public OcrResult ocrImageFile(final long startEpoch, final Path sourceImage,
			final Path destinationText, final boolean createSearchablePdf, final Path destinationPdf,
			final AtomicLong pagesProcessed, final Path tempFolder) {
		return ocrImageFile(startEpoch, sourceImage, null,
				destinationText, createSearchablePdf, destinationPdf, tempFolder, pagesProcessed);
	}

	/**
	 * Accepts either an image file path or an in-memory image with a null path. It optionally
	 * rotates by a fixed angle, deskews, and detects orientation with Tesseract, then writes any
	 * changed image as PNG into tempFolder and OCRs the final file. totalAngle accumulates every
	 * correction, and each rotation starts from the original content, so the image is rotated once
	 * by the sum rather than step by step.
	 */
	public OcrResult ocrImageFile(final long startEpoch, Path sourceImagePath,
			BufferedImage sourceImageContent, final Path destinationText,
			final boolean createSearchablePdf, final Path destinationPdf, final Path tempFolder,
			final AtomicLong pagesProcessed) {

		if (sourceImagePath != null) {
			// Non-standard formats
			final String fileExtension = com.selmevik.automate.utils.utils.general.FileUtils
					.getFileExtension(sourceImagePath.getFileName().toString()).toLowerCase();
			// BMP input is read into memory and its path dropped, so it is written out as PNG
			// before OCR.
			if (fileExtension.equals("bmp")) {
				try {
					sourceImageContent = ImageIO.read(sourceImagePath.toFile());
				} catch (final IOException e) {
					LOGGER.warn("Cannot normalize BMP file", e);
				}
				sourceImagePath = null;
			}
		}
		// The file that will be OCRed. It stays the original path when nothing changes the image.
		Path image = sourceImagePath;

		int rasterizeDpi = DEFAULT_RASTERIZE_DPI;
		if (rasterizePdfDpiEnabled) {
			rasterizeDpi = rasterizePdfDpi.intValue();
		}

		// AUTO_DETECT enables orientation detection and is passed to ImageDeskew. The three fixed
		// rotations apply their angle first.
		boolean autoRotation = Rotation.AUTO_DETECT.equals(rotation);
		boolean angleRotation = Rotation.ROTATE_90_LEFT.equals(rotation)
				|| Rotation.ROTATE_90_RIGHT.equals(rotation)
				|| Rotation.ROTATE_180.equals(rotation);

		BufferedImage rotatedImage = null;
		double totalAngle = 0;
		// Records the applied corrections in the temp file name, for example "_d3_s1" for one
		// deskew step totalling 2.6 degrees.
		String label = "";
		boolean rotationPerformed = false;

		if (angleRotation) {
			// Rotation by angle
			try {
				if (sourceImageContent == null) {
					sourceImageContent = ImageIO.read(sourceImagePath.toFile());
				}

				// The image is rotated by the negated angle around its center.
				totalAngle += rotation.getAngle();
				LOGGER.info("Rotating image with " + totalAngle + " degrees");
				rotatedImage = ImageUtil.rotate(sourceImageContent, -totalAngle,
						sourceImageContent.getWidth() / 2, sourceImageContent.getHeight() / 2);
				label += "_r" + Math.round(rotation.getAngle());
				rotationPerformed = true;
			} catch (final Exception e) {
				LOGGER.warn("Cannot rotate image", e);
			}
		}

		boolean deskewError = false;
		if (deskew) {
			// Deskew-only sum, kept apart from totalAngle for the range check and the label.
			double deskewAngle = 0;
			try {
				if (sourceImageContent == null) {
					sourceImageContent = ImageIO.read(sourceImagePath.toFile());
				}
				if (rotatedImage == null) {
					rotatedImage = sourceImageContent;
				}

				// Deskew steps
				int deskewSteps = 0;
				// Each pass measures the skew of the current image, adds it to both sums and
				// rotates the original by the full total. It stops after six passes, when a pass
				// finds 0.5 degrees or less, or when the deskew sum leaves -180..180. Passes
				// finding 2.4 and then 0.2 degrees give one step and a deskew sum of 2.6, which
				// becomes "_d3_s1".
				for (int i = 0; i < 6; i++) {
					if (timeoutS * 1000 < DateTime.now().getMillis() - startEpoch) {
						throw new TimeoutException("Timeout of " + timeoutS + " s exceeded");
					}

					final ImageDeskew imageDeskew = new ImageDeskew(rotatedImage, autoRotation);
					final double skewAngle = imageDeskew.getSkewAngle();
					LOGGER.info("Run #" + i + " rotating image with " + skewAngle + " deg");
					totalAngle += skewAngle;
					deskewAngle += skewAngle;

					// Abort if rotated too much
					if (deskewAngle > 180 || deskewAngle < -180) {
						LOGGER.info(
								"Run #" + i + " total rotating " + deskewAngle + ". Aborting deskew.");
						deskewAngle = 0;
						rotatedImage = sourceImageContent;
						break;
					}

					if (Math.abs(skewAngle) > 0.5) {
						rotatedImage = ImageUtil.rotate(sourceImageContent, -totalAngle,
								sourceImageContent.getWidth() / 2,
								sourceImageContent.getHeight() / 2);
						deskewSteps++;
						rotationPerformed = true;
					} else {
						break;
					}
				}
				if (deskewSteps > 0) {
					label += "_d" + Math.round(deskewAngle) + "_s" + deskewSteps;
				}
			} catch (final Exception e) {
				LOGGER.warn("Cannot deskew image", e);
				// Skips orientation detection below.
				deskewError = true;
			}
		}

		try {
			// Writes the corrected image at rasterizeDpi only when a rotation or deskew step
			// actually ran. A failed write leaves image as the original path, or null for
			// in-memory input.
			if (rotatedImage != null && rotationPerformed) {
				image = tempFolder.resolve(destinationText.getFileName() + label + ".png");
				ImageIOUtil.writeImage(rotatedImage, image.toString(), rasterizeDpi);
			}
		} catch (final Exception e) {
			LOGGER.warn("Cannot write rotated / deskwed image", e);
		}

		// Orientation detection needs a file, so in-memory content is written out first. The
		// detected angle adds to totalAngle, and the original is re-rotated by the sum when that
		// angle exceeds 0.5 degrees.
		if (autoRotation && !deskewError) {
			// Auto rotation
			if (image == null) {
				try {
					image = tempFolder.resolve(destinationText.getFileName() + ".png");
					ImageIOUtil.writeImage(sourceImageContent, image.toString(), rasterizeDpi);
				} catch (final IOException e) {
					LOGGER.warn("Cannot write temp image", e);
				}
			}
			try {
				// Path-only input must be loaded before it can be rotated.
				if (sourceImageContent == null) {
					sourceImageContent = ImageIO.read(sourceImagePath.toFile());
				}
				final double rotationAngle = tesseractDetectRotation(startEpoch, image, destinationText,
						tempFolder);
				totalAngle += rotationAngle;

				if (Math.abs(rotationAngle) > 0.5) {
					rotatedImage = ImageUtil.rotate(sourceImageContent, -totalAngle,
							sourceImageContent.getWidth() / 2, sourceImageContent.getHeight() / 2);
					label += "_ar" + Math.round(rotationAngle);
					image = tempFolder.resolve(destinationText.getFileName() + label + ".png");
					ImageIOUtil.writeImage(rotatedImage, image.toString(), rasterizeDpi);
				}
			} catch (final IOException e) {
				LOGGER.warn("Cannot auto-rotate image", e);
			}
		}

		// In-memory content not yet on disk is written as a plain PNG.
		if (image == null) {
			try {
				image = tempFolder.resolve(destinationText.getFileName() + ".png");
				ImageIOUtil.writeImage(sourceImageContent, image.toString(), rasterizeDpi);
			} catch (final IOException e) {
				LOGGER.warn("Cannot write temp image", e);
			}
		}

		// Passes a null expectedPages, so the page count comes from the engine output; the engine
		// writes into the out subfolder of the instance root tempPath.
		return tesseractOcr(startEpoch, image, destinationText, createSearchablePdf, destinationPdf, null,
				tempPath, pagesProcessed);

	}

	/**
	 * Standalone overload with its own temp subfolder and counter, removed afterwards unless
	 * cleanup is off.
	 */
	public OcrResult tesseractOcr(final long startEpoch, final Path sourceImage,
			final Path destinationText, final boolean createSearchablePdf, final Path destinationPdf,
			final Integer expectedPages) {

		Path tempPath = null;
		try {
			tempPath = getTempFolder(destinationText.getFileName().toString());
		} catch (final IOException e) {
			LOGGER.error("Cannot prepare temp path", e);
		}

		try {
			return tesseractOcr(startEpoch, sourceImage, destinationText, createSearchablePdf, destinationPdf,
					expectedPages, tempPath, new AtomicLong(0));
		} finally {
			if (tempPath != null && !dontCleanUpOnClose) {
				try {
					FileUtils.deleteDirectory(tempPath.toFile());
				} catch (final IOException e) {
					LOGGER.error("Cannot delete temp folder", e);
				}
			}
		}
	}

	/**
	 * Runs one Tesseract process on an image file in tempPath/out, then moves the text, and the
	 * PDF when asked, to destinationText.txt and destinationPdf.pdf. The status becomes FAILED on
	 * timeout, empty text, a failed move, a nonzero exit code or any exception. The returned page
	 * count comes from expectedPages or from "Page N" output lines, and is added to pagesProcessed
	 * unless this thread was interrupted.
	 */
	public OcrResult tesseractOcr(final long startEpoch, final Path sourceImage,
			final Path destinationText, final boolean createSearchablePdf, final Path destinationPdf,
			Integer expectedPages, final Path tempPath, final AtomicLong pagesProcessed) {
		OcrStatus status = OcrStatus.SUCCESS;
		String message = null;

		// Filled by both reader threads and by this method's own messages.
		final Set<String> messageLines = new CopyOnWriteArraySet<>();

		try {
			// Prepare output
			final Path outputTempPath = tempPath.resolve("out");
			final Path tempDestinationWithoutExtension = outputTempPath
					.resolve(destinationText.getFileName().toString());
			final Path tempDestinationTextWithExtension = outputTempPath
					.resolve(destinationText.getFileName().toString() + ".txt");
			createFolderParentIfNotExists(tempDestinationTextWithExtension);

			final Path destinationTextWithExtension = Paths.get(destinationText.toAbsolutePath() + ".txt");

			final Path tempDestinationPdfWithExtension = outputTempPath
					.resolve(destinationText.getFileName().toString() + ".pdf");
			final Path destinationPdfWithExtension = Paths.get(destinationPdf.toAbsolutePath() + ".pdf");

			// Command line
			final List<String> commandLine = new ArrayList<>();
			commandLine.add(engineBinaries.resolve("tesseract").toAbsolutePath().toString());
			commandLine.add(sourceImage.toAbsolutePath().toString());
			// Tesseract takes an output base without extension and adds .txt or .pdf itself.
			commandLine.add(tempDestinationWithoutExtension.toAbsolutePath().toString());
			if (userWordsFileEnabled) {
				commandLine.add("--user-words");
				commandLine.add(userWordsFile);
			}
			if (userPatternsFileEnabled) {
				commandLine.add("--user-patterns");
				commandLine.add(userPatternsFile);
			}
			if (dpiEnabled) {
				commandLine.add("--dpi");
				commandLine.add("" + dpi);
			}
			if (logLevelEnabled) {
				commandLine.add("--loglevel");
				commandLine.add(logLevel.name());
			}
			if (languagesEnabled) {
				commandLine.add("-l");
				commandLine.add(languages);
			}
			if (psmEnabled) {
				commandLine.add("--psm");
				commandLine.add("" + psm.toTesseractOption());
			}
			if (oemEnabled) {
				commandLine.add("--oem");
				commandLine.add("" + oem.toTesseractOption());
			}
			if (ocrEngineConfigFileEnabled) {
				commandLine.add(ocrEngineConfigFile);
			}

			// Requests the PDF and text outputs explicitly through -c variables only when a
			// searchable PDF is wanted.
			if (createSearchablePdf) {
				commandLine.add("-c");
				commandLine.add("tessedit_create_pdf=1");
				commandLine.add("-c");
				commandLine.add("tessedit_create_txt=1");
			}

			// Run
			LOGGER.info("Running: " + FormattingUtils.encodeCommandLineForPrinting(commandLine));
			// The process runs in the folder of the source image.
			final ProcessBuilder builder = new ProcessBuilder(commandLine)
					.directory(sourceImage.toFile().getParentFile());

			final Process process = builder.start();
			readStandardErrorAsync(process, messageLines);
			readStandardOutAsync(process, messageLines);

			boolean processExited;
			// This local shadows the field and holds the same value.
			Integer timeoutS = null;
			if (timeoutPerFileEnabled) {
				timeoutS = timeoutPerFile;
			}
			if (timeoutS == null) {
				timeoutS = OCR_DEFAULT_TIMEOUT_S;
			}
			try {
				// Remaining budget: with 600 s and 590000 ms already used, the wait is at most
				// 10000 ms. Once the budget is spent, the wait does not block, and an unfinished
				// process counts as timed out.
				long remainingWorkTime = timeoutS * 1000 - (DateTime.now().getMillis() - startEpoch);
				processExited = process.waitFor(remainingWorkTime, TimeUnit.MILLISECONDS);
			} catch (final InterruptedException e) {
				LOGGER.error("Cannot wait for process to finish", e);
				// Stops the process and rethrows; the catch below turns this into FAILED.
				process.destroy();
				throw e;
			}

			// Kills a timed-out process and removes its partial outputs unless keepIncompleteFiles
			// is set.
			if (!processExited) {
				process.destroyForcibly();
				status = OcrStatus.FAILED;
				messageLines.add("Timeout of " + timeoutS + " s exceeded");
				// Clean up incomplete OCR files
				cleanUpIncompleteFile(tempDestinationTextWithExtension);
				cleanUpIncompleteFile(tempDestinationPdfWithExtension);
			}

			long textSize = 0;
			if (Files.exists(tempDestinationTextWithExtension)) {
				textSize = Files.size(tempDestinationTextWithExtension);
			}
			// A missing or empty text file fails the result. A non-empty one makes the page count
			// default to 1 when none was given.
			if (textSize == 0) {
				status = OcrStatus.FAILED;
				cleanUpIncompleteFile(tempDestinationTextWithExtension);
				cleanUpIncompleteFile(tempDestinationPdfWithExtension);
				messageLines.add("The OCR did not extract any text");
			} else {
				if (expectedPages == null) {
					expectedPages = 1;
				}
			}

			// Copy result
			if (Files.exists(tempDestinationTextWithExtension)) {
				// Deletes the previous destination first, because Files.move without options fails
				// if the target exists.
				try {
					createFolderParentIfNotExists(destinationTextWithExtension);
					Files.deleteIfExists(destinationTextWithExtension);
					Files.move(tempDestinationTextWithExtension, destinationTextWithExtension);
				} catch (final IOException e) {
					status = OcrStatus.FAILED;
					messageLines.add("Cannot move text file "
							+ ExceptionUtils.getExceptionPrintableMessage(e, true));
				}
			}

			// The PDF is moved only when it was requested and actually produced.
			if (createSearchablePdf) {
				if (Files.exists(tempDestinationPdfWithExtension)) {
					try {
						createFolderParentIfNotExists(destinationPdfWithExtension);
						Files.deleteIfExists(destinationPdfWithExtension);
						Files.move(tempDestinationPdfWithExtension, destinationPdfWithExtension);
					} catch (final IOException e) {
						status = OcrStatus.FAILED;
						messageLines.add("Cannot move PDF file "
								+ ExceptionUtils.getExceptionPrintableMessage(e, true));
					}
				}
			}

			// The exit-code message survives only when no output lines were collected, because the
			// joined lines replace it.
			if (processExited && process.exitValue() != 0) {
				status = OcrStatus.FAILED;
				message = "Process exit code " + process.exitValue();
			}

			if (messageLines.size() > 0) {
				message = String.join("\n", messageLines);
			}
		} catch (final Exception e) {
			status = OcrStatus.FAILED;
			message = ExceptionUtils.getExceptionPrintableMessage(e, true);
		}

		Integer maxPage = expectedPages;

		// Skipped when interrupted, so interrupted work adds no pages; Thread.interrupted() clears
		// the flag as it checks.
		if (!Thread.interrupted()) {

			// Setup values
			final Pattern pattern = Pattern.compile("Page (\\d+)");
			// Any engine line containing "Page N" can raise the page count. Once a "Page 0" line
			// is seen, that line and later ones are taken as zero-based and increased by one.
			// Lines "Page 0" and "Page 1" in that order give 1 and 2, so maxPage is 2.
			boolean page0Detected = false;

			// Iterate over messages
			for (final String line : messageLines) {
				Matcher matcher = pattern.matcher(line);
				if (matcher.find()) {
					final String pageNumber = matcher.group(1);
					try {
						Integer parsedPageNumber = Integer.parseInt(pageNumber);
						if (parsedPageNumber == 0) {
							page0Detected = true;
						}
						if (page0Detected) {
							parsedPageNumber++;
						}

						if (maxPage == null) {
							maxPage = parsedPageNumber;
						} else {
							maxPage = Math.max(maxPage, parsedPageNumber);
						}
					} catch (final NumberFormatException e) {
						LOGGER.error("Cannot parse page number " + pageNumber, e);
					}
				}
			}

			if (maxPage == null) {
				maxPage = 1;
			}

			// Adds to the counter shared across all pages and files of a run.
			pagesProcessed.addAndGet(maxPage);
		}

		// OFF clears every message, while error level clears messages only on success.
		if (isLogLevelOff()) {
			message = "";
		} else if (isLogLevelError() && status.equals(OcrStatus.SUCCESS)) {
			message = "";
		}

		final long endEpoch = DateTime.now().getMillis();
		return new OcrResult(message, endEpoch - startEpoch, status, maxPage);
	}

	/**
	 * Runs Tesseract with --psm 0 (orientation and script detection only), reads "Rotate: N" from
	 * the resulting .osd file, and returns N in degrees, or 0 when there is no such line. Any
	 * failure, including a timed-out process that left no file, is rethrown as IOException.
	 */
	public double tesseractDetectRotation(final long startEpoch, final Path sourceImage,
			final Path destinationText, final Path tempPath) throws IOException {
		try {
			// Prepare output
			final Path tempDestinationWithoutExtension = tempPath
					.resolve(destinationText.getFileName().toString() + "_ar");
			final Path tempDestinationWithExtension = tempPath
					.resolve(destinationText.getFileName().toString() + "_ar.osd");

			// Command line
			final List<String> commandLine = new ArrayList<>();
			commandLine.add(engineBinaries.resolve("tesseract").toAbsolutePath().toString());
			commandLine.add(sourceImage.toAbsolutePath().toString());
			commandLine.add(tempDestinationWithoutExtension.toAbsolutePath().toString());
			if (logLevelEnabled) {
				commandLine.add("--loglevel");
				commandLine.add(logLevel.name());
			}
			commandLine.add("--psm");
			commandLine.add("0");

			// Run
			LOGGER.info("Running: " + FormattingUtils.encodeCommandLineForPrinting(commandLine));
			final ProcessBuilder builder = new ProcessBuilder(commandLine)
					.directory(sourceImage.toFile().getParentFile());

			final Process process = builder.start();

			boolean processExited;
			Integer timeoutS = null;
			if (timeoutPerFileEnabled) {
				timeoutS = timeoutPerFile;
			}
			if (timeoutS == null) {
				timeoutS = OCR_DEFAULT_TIMEOUT_S;
			}
			try {
				long remainingWorkTime = timeoutS * 1000 - (DateTime.now().getMillis() - startEpoch);
				processExited = process.waitFor(remainingWorkTime, TimeUnit.MILLISECONDS);
			} catch (final InterruptedException e) {
				LOGGER.error("Cannot wait for process to finish", e);
				process.destroy();
				throw e;
			}

			if (!processExited) {
				process.destroyForcibly();
			}

			// The engine names its output from the base path plus .osd.
			if (!Files.exists(tempDestinationWithExtension)) {
				throw new IOException("Tesseract OSD file not found");
			}

			final String fileContents = com.selmevik.automate.utils.utils.general.FileUtils
					.readFileWithAutodetectEncoding(tempDestinationWithExtension.toFile());
			final Matcher matcher = rotationPattern.matcher(fileContents);
			if (!matcher.find()) {
				return 0;
			}
			final String rotationString = matcher.group(1);
			return Double.parseDouble(rotationString);
		} catch (final Exception e) {
			throw new IOException("Cannot detect rotation", e);
		}
	}

	/**
	 * Deletes a partial output file, retrying every 10 ms while the delete fails, and gives up
	 * after about one second. It does nothing when keepIncompleteFiles is set.
	 */
	private void cleanUpIncompleteFile(final Path filePath) throws InterruptedException {
		if (keepIncompleteFiles) {
			return;
		}

		long startCleanupEpoch = DateTime.now(DateTimeZone.UTC).getMillis();
		while (Files.exists(filePath)) {
			LOGGER.warn("Deleting incomplete OCR file " + filePath);
			try {
				Files.delete(filePath);
			} catch (final IOException e) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("Cannot delete incomplete OCR file " + filePath, e);
				}

				long currentEpoch = DateTime.now(DateTimeZone.UTC).getMillis();
				long elapsedTime = currentEpoch - startCleanupEpoch;
				if (elapsedTime > CLEANUP_TIMEOUT_MS) {
					return;
				}
				Thread.sleep(10);
			}
		}
	}

	/**
	 * A failure to create the folder is only logged; the later write or move then reports the
	 * error.
	 */
	private void createFolderParentIfNotExists(final Path filePath) {
		final Path parentPath = filePath.getParent();
		if (!Files.exists(parentPath)) {
			try {
				Files.createDirectories(parentPath);
			} catch (final IOException e) {
				LOGGER.warn("Cannot create folder " + parentPath, e);
			}
		}
	}

	/**
	 * Deletes the whole instance temp root unless dontCleanUpOnClose is set. With no configured
	 * temp folder, that root is the default folder passed to the constructor.
	 */
	@Override
	public void close() throws Exception {
		// Cleanup
		if (!dontCleanUpOnClose) {
			try {
				FileUtils.deleteDirectory(tempPath.toFile());
			} catch (final IOException e) {
				LOGGER.error("Cannot delete temp folder", e);
			}
		}
	}
}
