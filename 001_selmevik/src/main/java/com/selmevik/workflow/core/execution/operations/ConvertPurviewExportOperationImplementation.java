/*
 * Converts a Purview export into an NLI file. It locates the export's load file, counts its data
 * rows as the item total, and runs an external converter whose output drives progress.
 * startTriggered does this on a background thread. runExternalApplication starts the process plus
 * two reader threads, and waitForIo must follow it so the counters and error state are final
 * before they are logged. The reader threads write processedItemsCount, itemsWithWarningsCount,
 * exception and executionState, which the progress methods and the finishing step read.
 */
package com.selmevik.workflow.core.execution.operations;

import au.com.bytecode.opencsv.CSVReader;

import com.selmevik.automate.utils.utils.general.ExceptionUtils;
import com.selmevik.automate.utils.utils.general.FileUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.workflow.ExecutionState;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class ConvertPurviewExportOperationImplementation extends ConvertPurviewExportOperation {

  private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ConvertPurviewExportOperation.class);

  private transient String stageName;

  /**
   * totalItemsCount is the number of data rows in the load file; the other two counters are
   * incremented by the stdout reader for "Progress" and "Warning" lines.
   */
  private transient long totalItemsCount;
  private transient long processedItemsCount;
  private transient long itemsWithWarningsCount;

  /**
   * Converter process started by runExternalApplication; waitForIo blocks until it exits.
   */
  private transient Process azCopyProcess;
  private transient Thread readStandardOutputThread;
  private transient Thread readStandardErrorThread;
  /**
   * Joined by waitForIo only when it is not null.
   */
  private transient Thread readLogFileThread;

  /**
   * Candidate converter paths, tried in order; the first one that exists is used.
   */
  private transient List<String> azCopyLocations = new ArrayList<>(Arrays.asList("C:\\Program Files\\Selmevik\\Automate\\bin\\ConvertToNLI\\ConvertToNli.exe",
                                                                                 "C:\\Work\\Dev\\rampiva-for-nuix\\dev-automate\\modules\\automate-installer\\Package\\bin\\ConvertToNli\\ConvertToNli.exe"));

  @Override
  protected void startTriggered()
    throws Exception {

    LOGGER.info("Starting execution");

    startTriggerThread = new Thread(() -> {

      try {

        purviewExportLocation = executionContext.evalParameters(purviewExportLocation, this);
        resultingNliLocation = executionContext.evalParameters(resultingNliLocation, this);

        stageName = iu.getString("ConvertPurviewExportOperation.Stage.ReadingLoadfile");

        String exportLoadfileName = "Export_load_file.csv";

        Path exportPath = Paths.get(purviewExportLocation);
        Path csvPath = exportPath.resolve(exportLoadfileName);

        // Support the case if Purview adds another subfolder nesting in the ZIP so let's make export loadfile processing agnostic
        // to the source folder structure

        if (!Files.exists(csvPath)) {

          // The fallback applies only when the export folder holds exactly one entry, e.g.
          // export\X\Export_load_file.csv when X is its sole child; with zero or several entries
          // csvPath is unchanged and the check below fails. Files.list throws an IOException if
          // the export folder itself is missing.
          try (Stream<Path> exportEntries = Files.list(exportPath)) {

            List<Path> exportEntryList = exportEntries.collect(Collectors.toList());

            if (exportEntryList.size() == 1) {

              Path exportSubPath = exportEntryList.get(0);

              csvPath = exportSubPath.resolve(exportLoadfileName);

            }

          }

        }

        if (!Files.exists(csvPath)) {

          throw new IOException(iu.getFormattedString("ConvertPurviewExportOperation.Error.CannotFindFile", exportLoadfileName));

        }

        addExecutionLog(iu.getFormattedString("ConvertPurviewExportOperation.Log.UsingLoadfile", csvPath.toString()));

        int columnsCount = 0;

        // The whole load file is read into memory first, with its encoding detected, and then
        // parsed from the string.
        String fileContents = FileUtils.readFileWithAutodetectEncoding(csvPath.toFile());

        List<String[]> rows = new ArrayList<>();

        int rowId = 0;

        totalItemsCount = 0;

        String[] header = null;

        try (CSVReader csvReader = new CSVReader(new StringReader(fileContents))) {

          String[] values = null;

          while ((values = csvReader.readNext()) != null) {

            // The first row is the header and fixes the column count; it is not counted as an
            // item.
            if (rowId == 0) {

              columnsCount = values.length;
              header = values;

            } else {

              // Each data row is fitted to the header width: with 5 header columns, a 3-value row
              // gets two null cells and a 7-value row loses its last two values.
              String[] listEntry = new String[columnsCount];

              System.arraycopy(values, 0, listEntry, 0, Math.min(columnsCount, values.length));

              rows.add(listEntry);

              totalItemsCount++;

            }

            rowId++;

          }

        }

        addExecutionLog(iu.getNumeralString("ConvertPurviewExportOperation.Log.ReadItems", totalItemsCount));

        stageName = iu.getString("ConvertPurviewExportOperation.Stage.WritingNli");

        // For example, C:\Data\purview.nli splits into the folder C:\Data and the name purview.nli
        // for the converter.
        Path nliPath = Paths.get(resultingNliLocation);

        runExternalApplication(csvPath.toString(), nliPath.getParent().toString(), nliPath.getFileName().toString());

        // Blocks until the converter and its readers finish, so the counts below are complete.
        waitForIo();

        if (processedItemsCount > 0) {

          addExecutionLog(iu.getNumeralString("ConvertPurviewExportOperation.ConverterFiles", processedItemsCount));

        }

        if (itemsWithWarningsCount > 0) {

          addWarning(iu.getNumeralString("ConvertPurviewExportOperation.FailedConverterFiles", itemsWithWarningsCount));

        }

        // The stderr reader may already have set ERROR while the process ran; in that case the run
        // is not marked finished.
        if (executionState != ExecutionState.ERROR) {

          trackFinished();

        }

      } catch (Exception e) {

        LOGGER.error("Operation unchecked exception", e);

        // The exception is replaced by a new Exception that carries only the printable message.
        String message = ExceptionUtils.getExceptionPrintableMessage(e);

        exception = new Exception(message);
        executionState = ExecutionState.ERROR;

      }

    });

    startTriggerThread.setName("Selmevik - Operation " + getName());
    startTriggerThread.start();

  }

  @Override
  protected double getPercentageComplete() {

    // Fraction of load-file rows the converter has reported done, e.g. 50 "Progress" lines for 200
    // rows gives 0.25; it is 0 while no rows are known.
    if (totalItemsCount > 0) {

      return (double) processedItemsCount / (double) totalItemsCount;

    }

    return 0;

  }

  /**
   * Builds "percent / stage" text, adding the separator only when a percentage comes before the
   * stage, then appends the localized processed-items text directly, e.g. "25.00% / Writing NLI"
   * followed by that text.
   */
  @Override
  public String getPrintablePercentageComplete() {

    String result = "";
    double percentageComplete = getNormalizedPercentageComplete();

    if (!Double.isNaN(percentageComplete)) {

      result = String.format("%.2f%%", percentageComplete * 100);

    }

    if (stageName != null && stageName.length() > 0) {

      if (result.length() > 0) {

        result += " / ";

      }

      result += stageName;

    }

    if (processedItemsCount > 0) {

      result += iu.getNumeralString("General.Progress.ItemsProcessed", processedItemsCount);

    }

    return result;

  }

  /**
   * Returns once the process and both reader threads are started; callers must call waitForIo to
   * wait for completion.
   */
  public void runExternalApplication(String sourceCsv, String destinationFolder, String exportName)
    throws IOException,
    InterruptedException {

    Path applicationPath = null;

    for (String location : azCopyLocations) {

      Path locationPath = Paths.get(location);

      if (Files.exists(locationPath)) {

        applicationPath = locationPath;

        break;

      }

    }

    // Fails before building the command when none of the candidate paths exists.
    if (applicationPath == null) {

      throw new IOException(iu.getString("ConvertPurviewExportOperation.Error.CannotFindConverter"));

    }

    List<String> commandLine = new ArrayList<>();

    // Arguments are the converter path, the "PurviewCsvToNli" mode, the source CSV, the
    // destination folder and the output file name.
    commandLine.add(applicationPath.toString());
    commandLine.add("PurviewCsvToNli");
    commandLine.add(sourceCsv);
    commandLine.add(destinationFolder);
    commandLine.add(exportName);

    ProcessBuilder builder = new ProcessBuilder(commandLine);

    azCopyProcess = builder.start();

    LOGGER.info("Application Running");

    BufferedReader standardInputReader = new BufferedReader(new InputStreamReader(azCopyProcess.getInputStream()));
    BufferedReader errorReader = new BufferedReader(new InputStreamReader(azCopyProcess.getErrorStream()));

    // Read applications outputs, typically need this to prevent buffers to fill up, causing blocking operations

    readStandardOutputThread = new Thread(() -> {

      try {

        readOutputStream(standardInputReader);

      } catch (IOException e) {

        LOGGER.error("Cannot read standard output stream", e);

        addWarning(iu.getFormattedString("General.Log.ExceptionMessage", e.getLocalizedMessage()));

      } finally {

        try {

          standardInputReader.close();

        } catch (IOException e) {

          LOGGER.error("Cannot close stream", e);

        }

      }

    });

    readStandardOutputThread.setName("azcopy stdout");
    readStandardOutputThread.start();

    // stderr is drained on its own thread as well; any non-blank line there marks the run as
    // failed.
    readStandardErrorThread = new Thread(() -> {

      try {

        readErrorStream(errorReader);

      } catch (IOException e) {

        LOGGER.error("Cannot read standard error stream", e);

        addWarning(iu.getFormattedString("General.Log.ExceptionMessage", e.getLocalizedMessage()));

      } finally {

        try {

          errorReader.close();

        } catch (IOException e) {

          LOGGER.error("Cannot close stream", e);

        }

      }

    });

    readStandardErrorThread.setName("azcopy stderr");
    readStandardErrorThread.start();

  }

  /**
   * Classifies stdout lines by prefix, and a line can match several checks. "DetailedWarning"
   * lines are not counted as warnings, because startsWith("Warning") fails on them. An interrupt
   * ends reading early and clears the interrupt flag.
   */
  public void readOutputStream(BufferedReader standardInputReader) throws IOException {

    LOGGER.info("Starting stdout reader");

    String line = "";

    while ((line = standardInputReader.readLine()) != null) {

      if (Thread.interrupted()) {

        return;

      }

      try {

        if (line.startsWith("Progress")) {

          processedItemsCount++;

        }

        if (line.startsWith("ExportPath,")) {

          // Logs the output path with the "ExportPath," prefix removed.
          addExecutionLog(iu.getFormattedString("ConvertPurviewExportOperation.Log.OutputNli", line.replace("ExportPath,", "")));

        }

        if (line.startsWith("Warning")) {

          itemsWithWarningsCount++;

          LOGGER.warn(line);

        }

        if (line.startsWith("DetailedWarning")) {

          LOGGER.warn(line);

        }

        if (line.startsWith("Unhandled Exception")) {

          LOGGER.error(line);

        }

      } catch (Exception e) {

        LOGGER.warn("Cannot parse azcopy");

      }

    }

    LOGGER.info("Finished reading stdout");

  }

  /**
   * Only the first non-blank stderr line becomes the exception, because later lines find the state
   * already set to ERROR; every line, blank or not, is logged.
   */
  public void readErrorStream(BufferedReader errorReader)
    throws IOException {

    LOGGER.info("Starting stderr reader");

    String line;

    while ((line = errorReader.readLine()) != null) {

      if (Thread.interrupted()) {

        return;

      }

      if (line.trim().length() > 0) {

        if (executionState != ExecutionState.ERROR) {

          exception = new Exception(line);

          executionState = ExecutionState.ERROR;

        }

      }

      LOGGER.warn(line);

    }

    LOGGER.info("Finished reading stderr");

  }

  /**
   * Waits for the process to exit, then joins the readers so all output has been handled; an
   * interrupt is logged and swallowed, and the caller continues with whatever counts exist.
   */
  private void waitForIo() {

    try {

      azCopyProcess.waitFor();

      readStandardOutputThread.join();
      readStandardErrorThread.join();
      if (readLogFileThread != null) {

        readLogFileThread.join();

      }

    } catch (InterruptedException e) {

      LOGGER.warn("Thread interrupted");

    }

  }

}
