/*
 * Holds the settings of an OCR configuration step. Most optional settings pair a boolean flag with
 * a value field marked ExcludeFromPrintableOptions, and a getDisplay predicate returns that flag,
 * so the value only counts while the flag is on. The worker count is chosen by
 * workersAssignmentMode instead, which makes at most one of two numeric fields relevant. The
 * constructor fills every value with a default but leaves every flag off, and the implementing
 * subclass reads these fields when the step runs. The step declares no case requirement, no
 * prerequisites and no required features.
 */
package com.selmevik.workflow.core.execution.operations;

import com.selmevik.workflow.core.execution.annotations.ExcludeFromPrintableOptions;
import com.selmevik.workflow.core.execution.options.nativeocr.LogLevel;
import com.selmevik.workflow.core.execution.options.nativeocr.OcrEngineModes;
import com.selmevik.workflow.core.execution.options.nativeocr.PageSegmentationMode;
import com.selmevik.workflow.core.execution.options.nativeocr.Rotation;
import com.selmevik.workflow.core.execution.options.nativeocr.WorkersAssignmentMode;
import com.selmevik.workflow.core.execution.workflow.Feature;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ConfigureNativeOcrOperation extends Operation {

    /**
     * Selects how the worker count is set: PREDETERMINED uses predeterminedWorkerCount and
     * PER_CPU_CORE uses workersPerCpuCore.
     */
    public WorkersAssignmentMode workersAssignmentMode;
    @ExcludeFromPrintableOptions
    public int predeterminedWorkerCount;
    @ExcludeFromPrintableOptions
    public double workersPerCpuCore;

    public boolean ocrEngineBinariesFolderEnabled;
    @ExcludeFromPrintableOptions
    public String ocrEngineBinariesFolder;

    /**
     * equals is called on the constant rather than on the field, so a null mode makes both worker
     * predicates false instead of throwing.
     */
    public boolean getDisplayPredeterminedWorkerCount() {
        return WorkersAssignmentMode.PREDETERMINED.equals(workersAssignmentMode);
    }

    public boolean getDisplayWorkersPerCpuCore() {
        return WorkersAssignmentMode.PER_CPU_CORE.equals(workersAssignmentMode);
    }

    /**
     * Like the other getDisplay methods below, this returns its matching Enabled flag unchanged,
     * so the paired value field is relevant exactly when that flag is true.
     */
    public boolean getDisplayOcrEngineBinariesFolder() {
        return ocrEngineBinariesFolderEnabled;
    }

    public boolean userWordsFileEnabled;
    @ExcludeFromPrintableOptions
    public String userWordsFile;

    public boolean getDisplayUserWordsFile() {
        return userWordsFileEnabled;
    }

    public boolean userPatternsFileEnabled;
    @ExcludeFromPrintableOptions
    public String userPatternsFile;

    public boolean getDisplayUserPatternsFile() {
        return userPatternsFileEnabled;
    }

    public boolean dpiEnabled;
    @ExcludeFromPrintableOptions
    public int dpi;

    public boolean getDisplayDpi() {
        return dpiEnabled;
    }

    public boolean logLevelEnabled;
    @ExcludeFromPrintableOptions
    public LogLevel logLevel;

    public boolean getDisplayLogLevel() {
        return logLevelEnabled;
    }

    public boolean languagesEnabled;
    @ExcludeFromPrintableOptions
    public String languages;

    public boolean getDisplayLanguages() {
        return languagesEnabled;
    }

    public boolean psmEnabled;
    @ExcludeFromPrintableOptions
    public PageSegmentationMode psm;

    public boolean getDisplayPsm() {
        return psmEnabled;
    }

    public boolean oemEnabled;
    @ExcludeFromPrintableOptions
    public OcrEngineModes oem;

    public boolean getDisplayOem() {
        return oemEnabled;
    }

    public boolean ocrEngineConfigFileEnabled;
    @ExcludeFromPrintableOptions
    public String ocrEngineConfigFile;

    /**
     * This method and getDisplayOcrEngineConfigFile both return ocrEngineConfigFileEnabled, so
     * they always agree.
     */
    public boolean getDisplayOcrEngineConfigFileEnabled() {
        return ocrEngineConfigFileEnabled;
    }

    public boolean getDisplayOcrEngineConfigFile() {
        return ocrEngineConfigFileEnabled;
    }

    public boolean timeoutPerFileEnabled;
    @ExcludeFromPrintableOptions
    public int timeoutPerFile;

    public boolean getDisplayTimeoutPerFile() {
        return timeoutPerFileEnabled;
    }

    public boolean rasterizePdfDpiEnabled;
    @ExcludeFromPrintableOptions
    public int rasterizePdfDpi;

    public boolean getDisplayRasterizePdfDpi() {
        return rasterizePdfDpiEnabled;
    }

    public boolean ocrTempFolderEnabled;
    @ExcludeFromPrintableOptions
    public String ocrTempFolder;

    public boolean getDisplayOcrTempFolder() {
        return ocrTempFolderEnabled;
    }

    /**
     * Unlike the paired options, these two booleans have no value field and no getDisplay
     * predicate; the flag itself is the setting.
     */
    public boolean dontClearOcrTemp;
    public boolean deskew;

    /**
     * rotate acts as the Enabled flag for rotation, and getDisplayRotation returns it.
     */
    public boolean rotate;
    @ExcludeFromPrintableOptions
    public Rotation rotation;

    public boolean getDisplayRotation() {
        return rotate;
    }

    /**
     * Every Enabled flag, along with rotate, deskew and dontClearOcrTemp, starts false, so the
     * value defaults below are pre-filled but inactive until their flag is switched on;
     * requiresCase is set false for this step.
     */
    public ConfigureNativeOcrOperation() {
        this.requiresCase = false;
        // With PER_CPU_CORE as the default mode, workersPerCpuCore = 0.8 is the worker setting in
        // effect, while predeterminedWorkerCount = 1 stays unused until the mode changes.
        this.workersAssignmentMode = WorkersAssignmentMode.PER_CPU_CORE;
        this.predeterminedWorkerCount = 1;
        this.workersPerCpuCore = 0.8;
        this.ocrEngineBinariesFolderEnabled = false;
        // The folder and file defaults are Windows-style paths; when their flags are on, the
        // implementation passes them through parameter evaluation before using them.
        this.ocrEngineBinariesFolder = "C:\\Program Files\\Examplesoft\\OCR";
        this.userWordsFileEnabled = false;
        this.userWordsFile = "C:\\Profiles\\OCR_Words.txt";
        this.userPatternsFileEnabled = false;
        this.userPatternsFile = "C:\\Profiles\\OCR_Patterns.txt";
        this.dpiEnabled = false;
        this.dpi = 300;
        this.logLevelEnabled = false;
        this.logLevel = LogLevel.ERROR;
        this.languagesEnabled = false;
        this.languages = "eng+deu+fra";
        this.psmEnabled = false;
        this.psm = PageSegmentationMode._3_FULLY_AUTOMATIC_PAGE_SEGMENTATION_NO_OSD;
        this.oemEnabled = false;
        this.oem = OcrEngineModes._3_DEFAULT;
        this.ocrEngineConfigFileEnabled = false;
        this.ocrEngineConfigFile = "C:\\Profiles\\Tesseract.config";
        this.timeoutPerFileEnabled = false;
        this.timeoutPerFile = 600;
        this.rasterizePdfDpiEnabled = false;
        this.rasterizePdfDpi = 300;
        this.ocrTempFolderEnabled = false;
        this.ocrTempFolder = "C:\\Temp";
        this.dontClearOcrTemp = false;
        this.deskew = false;
        this.rotate = false;
        this.rotation = Rotation.AUTO_DETECT;
    }

    @Override
    public String getName() {
        // The display name comes from a resource key looked up through iu rather than from a
        // literal.
        return iu.getString("ConfigureNativeOcrOperation.Property.Name");
    }

    @Override
    public List<String> getPrerequisites(PrerequisitesActivity activity) {
        // Returns a fresh empty list on every call and does not consult the activity argument.
        List<String> prerequisites = new ArrayList<>();
        return prerequisites;
    }

    @Override
    public Set<Feature> getRequiredFeatures() {
        // Returns a fresh empty set, so no features are required for this step.
        Set<Feature> features = new HashSet<>();
        return features;
    }
}
