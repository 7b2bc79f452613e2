/*
 * Holds the settings for an OCR run over a folder of images instead of case items: source and text
 * destination folders, whether to skip images that already have text, optional page assembly by
 * regex, and optional searchable PDF output. The constructor sets the defaults, and
 * getPrerequisites checks the two required folders and the native OCR licence. The two display
 * getters tie dependent settings to their switches. For utilization reporting, getMimeTypeVolumes
 * returns null and getVolume returns 0.
 */
package com.selmevik.workflow.core.execution.operations;

import com.selmevik.automate.utils.licence.ModuleType;
import com.selmevik.automate.utils.utilization.MimeTypeVolume;
import com.selmevik.automate.utils.utilization.OperationType;
import com.selmevik.licence.services.metrics.Activity;
import com.selmevik.workflow.core.execution.annotations.ExcludeFromPrintableOptions;
import com.selmevik.workflow.core.execution.workflow.Feature;
import com.selmevik.workflow.core.execution.workflow.WorkflowExecution;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class NativeOcrImagesOperation extends NativeMimeTypeVolumesUtilizationOperation {

    /**
     * The assembly regex only applies when page assembly is on, so its display flag follows
     * assemblePagesEnabled.
     */
    public boolean getDisplayAssemblePagesRegex() {
        return assemblePagesEnabled;
    }

    /**
     * The PDF destination folder only applies when searchable PDFs are created.
     */
    public boolean getDisplayDestinationPdfFolder() {
        return createSearchablePdf;
    }

    public String sourceImagesFolder;
    public String destinationTextFolder;
    public boolean skipImagesWithExistingText;

    public boolean assemblePagesEnabled;
    @ExcludeFromPrintableOptions
    public String assemblePagesRegex;

    public boolean createSearchablePdf;

    @ExcludeFromPrintableOptions
    public String destinationPdfFolder;
    public boolean keepIncompleteFiles;

    public NativeOcrImagesOperation() {
        super();
        // requiresCase is cleared because input comes from sourceImagesFolder rather than from an
        // open case.
        requiresCase = false;
        sourceImagesFolder = "";
        destinationTextFolder = "";
        destinationPdfFolder = "";
        skipImagesWithExistingText = true;

        assemblePagesEnabled = false;
        // Default regex: group 1 captures everything up to and including a run of digits, and
        // group 2 captures an underscore followed by digits.
        assemblePagesRegex = "(.*\\d+)(_\\d+)";
        createSearchablePdf = false;
        keepIncompleteFiles = false;
    }

    @Override
    public String getName() {
        return iu.getString("NativeOcrImagesOperation.Property.Name");
    }

    @Override
    public List<String> getPrerequisites(PrerequisitesActivity activity) {
        // Each failing check adds one localized message. A blank folder counts as missing, so "
        // " trims to length 0 and is reported. The licence check runs only for interactive or
        // unattended runs, so other activities pass without the NATIVE_OCR module.
        List<String> result = new ArrayList<>();
        if (sourceImagesFolder.trim().length() == 0) {
            result.add(iu.getString("NativeOcrImagesOperation.Prerequisites.SourceImagesFolderMustBeSpecified"));
        }

        if (destinationTextFolder.trim().length() == 0) {
            result.add(iu.getString("NativeOcrImagesOperation.Prerequisites.DestinationTextFolderMustBeSpecified"));
        }

        if (activity == PrerequisitesActivity.RUN_INTERACTIVE || activity == PrerequisitesActivity.RUN_UNATTENDED) {
            if (!getModuleLicensed(ModuleType.NATIVE_OCR)) {
                result.add(iu.getString("SelmevikLicenseResource.Info.OperationRequiresPremiumEdition"));
            }
        }

        return result;
    }

    @Override
    public Set<Feature> getRequiredFeatures() {
        // No workflow features are required, and a new empty set is returned on each call.
        Set<Feature> result = new HashSet<>();
        return result;
    }

    @Override
    public List<MimeTypeVolume> getMimeTypeVolumes() {
        return null;
    }

    @Override
    public Activity getActivity() {
        return Activity.OCR;
    }

    @Override
    public OperationType getOperationType() {
        return OperationType.OCR;
    }

    @Override
    public long getVolume(WorkflowExecution workflowExecution) {
        return 0;
    }
}
