/*
 * Runs the OCR configuration step on its own thread. Each enabled option from
 * ConfigureNativeOcrOperation is logged and published as a StaticParameter in the execution's
 * built-in parameters under a {wfn_native_ocr_...} key, and string options are first resolved
 * through evalParameters. A missing user-words, user-patterns or engine config file stops the run
 * with an IOException. After publishing, an OcrUtils is opened and closed with these options as a
 * test, and only then is the step marked finished. Any failure is caught and stored in exception,
 * and the state becomes ERROR.
 */
package com.selmevik.workflow.core.execution.operations;

import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.workflow.ExecutionState;
import com.selmevik.automate.utils.workflow.StaticParameter;
import com.selmevik.workflow.core.execution.options.nativeocr.WorkersAssignmentMode;
import com.selmevik.workflow.core.utils.ocr.OcrUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.UUID;

public class ConfigureNativeOcrOperationImplementation extends ConfigureNativeOcrOperation {

    /**
     * The logger is keyed to the parent class ConfigureNativeOcrOperation, so its entries carry
     * that class's name rather than this one's.
     */
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ConfigureNativeOcrOperation.class);

    @Override
    public void startTriggered() throws Exception {
        startTriggerThread = new Thread(() -> {
            try {
                addExecutionLog(iu.getFormattedString("ConfigureNativeOcrOperation.Log.WorkerAssignmentMode", workersAssignmentMode));
                // name() is called on the mode here, so a null workersAssignmentMode throws a
                // NullPointerException that the catch below turns into the ERROR state.
                executionContext.getExecutionBuiltInParameters().put(new StaticParameter("{wfn_native_ocr_workers_assignment_mode}", workersAssignmentMode.name()));

                // Only the setting that matches the mode is published. Numbers become strings by
                // concatenation, so workersPerCpuCore 0.8 is stored as "0.8" and a predetermined
                // count of 1 as "1".
                if (workersAssignmentMode.equals(WorkersAssignmentMode.PREDETERMINED)) {
                    addExecutionLog(iu.getFormattedString("ConfigureNativeOcrOperation.Log.PredeterminedWorkerCount", predeterminedWorkerCount));
                    executionContext.getExecutionBuiltInParameters().put(new StaticParameter("{wfn_native_ocr_predetermined_worker_count}", predeterminedWorkerCount + ""));
                }

                if (workersAssignmentMode.equals(WorkersAssignmentMode.PER_CPU_CORE)) {
                    addExecutionLog(iu.getFormattedString("ConfigureNativeOcrOperation.Log.WorkersPerCpuCore", workersPerCpuCore));
                    executionContext.getExecutionBuiltInParameters().put(new StaticParameter("{wfn_native_ocr_workers_per_cpu_core}", workersPerCpuCore + ""));
                }

                if (ocrEngineBinariesFolderEnabled) {
                    // The result of evalParameters overwrites the field itself, so after a run the
                    // operation holds the resolved path, and a later run would evaluate that
                    // resolved text again.
                    ocrEngineBinariesFolder = executionContext.evalParameters(ocrEngineBinariesFolder, this);
                    addExecutionLog(iu.getFormattedString("ConfigureNativeOcrOperation.Log.OcrEngineBinariesFolder", ocrEngineBinariesFolder));
                    executionContext.getExecutionBuiltInParameters().put(new StaticParameter("{wfn_native_ocr_engine_binaries_folder}", ocrEngineBinariesFolder));
                }

                if (userWordsFileEnabled) {
                    userWordsFile = executionContext.evalParameters(userWordsFile, this);
                    addExecutionLog(iu.getFormattedString("ConfigureNativeOcrOperation.Log.UserWordsFile", userWordsFile));
                    // The parameter is put before the existence check, so when the file is missing
                    // it is already published by the time the IOException is thrown.
                    executionContext.getExecutionBuiltInParameters().put(new StaticParameter("{wfn_native_ocr_user_words_file}", userWordsFile));
                    if (!Files.exists(Paths.get(userWordsFile))) {
                        // This IOException is thrown inside the thread and caught by the Throwable
                        // handler, so it never reaches the caller of startTriggered, and the
                        // options after it are not processed.
                        throw new IOException("File " + userWordsFile + " does not exist");
                    }
                }

                if (userPatternsFileEnabled) {
                    userPatternsFile = executionContext.evalParameters(userPatternsFile, this);
                    addExecutionLog(iu.getFormattedString("ConfigureNativeOcrOperation.Log.UserPatternsFile", userPatternsFile));
                    executionContext.getExecutionBuiltInParameters().put(new StaticParameter("{wfn_native_ocr_user_patterns_file}", userPatternsFile));
                    if (!Files.exists(Paths.get(userPatternsFile))) {
                        throw new IOException("File " + userPatternsFile + " does not exist");
                    }
                }

                if (dpiEnabled) {
                    addExecutionLog(iu.getFormattedString("ConfigureNativeOcrOperation.Log.Dpi", dpi));
                    executionContext.getExecutionBuiltInParameters().put(new StaticParameter("{wfn_native_ocr_dpi}", dpi + ""));
                }

                if (rasterizePdfDpiEnabled) {
                    addExecutionLog(iu.getFormattedString("ConfigureNativeOcrOperation.Log.RasterizePdfDpi", rasterizePdfDpi));
                    executionContext.getExecutionBuiltInParameters().put(new StaticParameter("{wfn_native_ocr_rasterize_pdf_dpi}", rasterizePdfDpi + ""));
                }

                if (logLevelEnabled) {
                    addExecutionLog(iu.getFormattedString("ConfigureNativeOcrOperation.Log.LogLevel", logLevel));
                    // Enum options are published by name(), while the log line formats the enum
                    // value itself.
                    executionContext.getExecutionBuiltInParameters().put(new StaticParameter("{wfn_native_ocr_log_level}", logLevel.name()));
                }

                if (languagesEnabled) {
                    languages = executionContext.evalParameters(languages, this);
                    addExecutionLog(iu.getFormattedString("ConfigureNativeOcrOperation.Log.Languages", languages));
                    // languages is passed on after parameter evaluation with no check on its
                    // format.
                    executionContext.getExecutionBuiltInParameters().put(new StaticParameter("{wfn_native_ocr_languages}", languages + ""));
                }

                if (psmEnabled) {
                    addExecutionLog(iu.getFormattedString("ConfigureNativeOcrOperation.Log.Psm", psm));
                    executionContext.getExecutionBuiltInParameters().put(new StaticParameter("{wfn_native_ocr_psm}", psm.name()));
                }

                if (oemEnabled) {
                    addExecutionLog(iu.getFormattedString("ConfigureNativeOcrOperation.Log.Oem", oem));
                    executionContext.getExecutionBuiltInParameters().put(new StaticParameter("{wfn_native_ocr_oem}", oem.name()));
                }

                if (ocrEngineConfigFileEnabled) {
                    ocrEngineConfigFile = executionContext.evalParameters(ocrEngineConfigFile, this);
                    addExecutionLog(iu.getFormattedString("ConfigureNativeOcrOperation.Log.OcrEngineConfigFile", ocrEngineConfigFile));
                    executionContext.getExecutionBuiltInParameters().put(new StaticParameter("{wfn_native_ocr_engine_config_file}", ocrEngineConfigFile + ""));
                    // The engine config file follows the same order as the user files: it is
                    // evaluated, published and only then checked for existence.
                    if (!Files.exists(Paths.get(ocrEngineConfigFile))) {
                        throw new IOException("File " + ocrEngineConfigFile + " does not exist");
                    }
                }

                if (timeoutPerFileEnabled) {
                    addExecutionLog(iu.getFormattedString("ConfigureNativeOcrOperation.Log.TimeoutPerFile", timeoutPerFile));
                    executionContext.getExecutionBuiltInParameters().put(new StaticParameter("{wfn_native_ocr_timeout_per_file}", timeoutPerFile + ""));
                }

                // Unlike the file options, the temp folder is not checked for existence here.
                if (ocrTempFolderEnabled) {
                    ocrTempFolder = executionContext.evalParameters(ocrTempFolder, this);
                    addExecutionLog(iu.getFormattedString("ConfigureNativeOcrOperation.Log.OcrTempFolder", ocrTempFolder));
                    executionContext.getExecutionBuiltInParameters().put(new StaticParameter("{wfn_native_ocr_temp_folder}", ocrTempFolder));
                }

                if(dontClearOcrTemp) {
                    addExecutionLog(iu.getString("ConfigureNativeOcrOperation.Log.DontClearOcrTemp"));
                }
                // This key is put on every run as "true" or "false", whatever the flag's value;
                // the flag only decides whether a log line is written.
                executionContext.getExecutionBuiltInParameters().put(new StaticParameter("{wfn_native_ocr_dont_clear_temp}", dontClearOcrTemp + ""));

                if(deskew) {
                    addExecutionLog(iu.getString("ConfigureNativeOcrOperation.Log.Deskew"));
                }
                // Always published as "true" or "false", like dontClearOcrTemp.
                executionContext.getExecutionBuiltInParameters().put(new StaticParameter("{wfn_native_ocr_deskew}", deskew + ""));

                // The rotate key is always set: to the rotation's name when rotate is on, and to
                // an empty string otherwise, so an empty value marks rotation as off.
                if(rotate) {
                    // The log uses rotation.toString() while the parameter uses name(); the two
                    // differ if Rotation overrides toString.
                    addExecutionLog(iu.getFormattedString("ConfigureNativeOcrOperation.Log.Rotation", rotation.toString()));
                    executionContext.getExecutionBuiltInParameters().put(new StaticParameter("{wfn_native_ocr_rotate}", rotation.name() + ""));
                } else {
                    executionContext.getExecutionBuiltInParameters().put(new StaticParameter("{wfn_native_ocr_rotate}", ""));
                }

                // Setting up OCR with the configured options validates them
                LOGGER.info("Testing OCR with all options");
                // The OcrUtils is opened and closed immediately. Constructing it with this
                // operation's options is the check, so an invalid option throws here, before
                // trackFinished. Its temp folder is an OCRTemp folder of its own under
                // java.io.tmpdir (other runs on the machine may test at the same time), not the
                // configured ocrTempFolder.
                try (OcrUtils ocrUtils = new OcrUtils(executionContext, this, Paths.get(System.getProperty("java.io.tmpdir")).resolve("OCRTemp-" + UUID.randomUUID()))) {
                    // Do nothing
                }
                // Reached only when constructing and closing OcrUtils did not throw.
                LOGGER.info("OCR tested successfully");

                // trackFinished is the last step, so a step that reports finished has passed every
                // file check and the OCR test.
                trackFinished();
            } catch (Throwable e) {
                LOGGER.error("Operation unchecked exception", e);
                exception = e;
                executionState = ExecutionState.ERROR;
            }
        });
        // The thread is named with a fixed prefix plus the display name from getName(), which
        // makes it identifiable in thread dumps.
        startTriggerThread.setName("Examplesoft - Operation " + getName());
        startTriggerThread.start();
    }

    @Override
    protected double getPercentageComplete() {
        // Nothing raises the value above 0. While NOT_STARTED, min(0, 0.9999) keeps it at 0; in
        // every other state, FINISHED included, max(0, 0.0001) lifts it to 0.0001.
        double percentageComplete = 0;
        if (executionState != ExecutionState.FINISHED) {
            percentageComplete = Math.min(percentageComplete, 0.9999);
        }
        if (executionState != ExecutionState.NOT_STARTED) {
            percentageComplete = Math.max(percentageComplete, 0.0001);
        }
        return percentageComplete;
    }

    @Override
    public String getPrintablePercentageComplete() {
        String result = "";
        // A NaN from getNormalizedPercentageComplete yields an empty string; otherwise the
        // fraction is shown as a percentage with two decimals, so 0.0001 prints as "0.01%".
        double percentageComplete = getNormalizedPercentageComplete();
        if (!Double.isNaN(percentageComplete)) {
            result = String.format("%.2f%%", percentageComplete * 100);
        }
        return result;
    }
}
