/*
 * Holds the settings of an OCR operation that runs on remote workers: either a named OCR profile
 * or a set of individual OCR settings, chosen by useOcrProfile. The getDisplay getters split the
 * fields into two mutually exclusive groups: the profile name on one side, every manual setting on
 * the other. getDisplaySplitWorkAt follows splitWork instead. The constructor fills defaults such
 * as profile "Default", a scope of PDFs with no content and a 90-minute timeout. getPrerequisites
 * compares executionContext.nuixVersion against fixed version thresholds and returns one localized
 * message for each unmet condition.
 */
package com.selmevik.workflow.core.execution.operations;

import com.selmevik.automate.utils.nuix.Version;
import com.selmevik.automate.utils.utilization.OperationType;
import com.selmevik.licence.services.metrics.Activity;
import com.selmevik.workflow.core.execution.annotations.ExcludeFromPrintableOptions;
import com.selmevik.workflow.core.execution.options.ocr.Quality;
import com.selmevik.workflow.core.execution.options.ocr.Rotation;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public class OcrOperation extends NuixQueryMimeTypeVolumesUtilizationOperation implements RemoteWorkerBasedOperation {
    @ExcludeFromPrintableOptions
    public boolean useOcrProfile;
    @ExcludeFromPrintableOptions
    public String ocrProfileName;

    /**
     * Returns true exactly when the profile is used, while the getters below return the opposite,
     * so only one of the two groups is ever true at a time.
     */
    public boolean getDisplayOcrProfileName() {
        return useOcrProfile;
    }

    public boolean getDisplayReplaceText() {
        return !useOcrProfile;
    }

    public boolean getDisplayQuality() {
        return !useOcrProfile;
    }

    public boolean getDisplayRotation() {
        return !useOcrProfile;
    }

    public boolean getDisplayDeskew() {
        return !useOcrProfile;
    }

    public boolean getDisplayLanguages() {
        return !useOcrProfile;
    }

    public boolean getDisplayUpdatePdf() {
        return !useOcrProfile;
    }

    public boolean getDisplayUpdateDuplicateItems() {
        return !useOcrProfile;
    }

    public boolean getDisplayClearCacheOnCompletion() {
        return !useOcrProfile;
    }

    public boolean getDisplayCustomCacheDirectory() {
        return !useOcrProfile;
    }

    public boolean getDisplayTimeoutMinutes() {
        return !useOcrProfile;
    }

    /**
     * Unboxes splitWork, so a null splitWork throws a NullPointerException here.
     */
    public boolean getDisplaySplitWorkAt() {
        return this.splitWork;
    }

    /**
     * Query selecting the items to process; the default matches mime-type application/pdf AND NOT
     * content:*, that is, PDFs that have no content value.
     */
    public String scope;

    @ExcludeFromPrintableOptions
    public boolean replaceText;
    @ExcludeFromPrintableOptions
    public Quality quality;
    @ExcludeFromPrintableOptions
    public Rotation rotation;
    @ExcludeFromPrintableOptions
    public boolean deskew;
    @ExcludeFromPrintableOptions
    public List<String> languages;
    @ExcludeFromPrintableOptions
    public boolean updatePdf;
    @ExcludeFromPrintableOptions
    public boolean updateDuplicateItems;
    @ExcludeFromPrintableOptions
    public boolean clearCacheOnCompletion;
    @ExcludeFromPrintableOptions
    public String customCacheDirectory;
    @ExcludeFromPrintableOptions
    public int timeoutMinutes;
    @ExcludeFromPrintableOptions
    public Boolean tagFailedItems;
    @ExcludeFromPrintableOptions
    public String failedItemTagName;
    @ExcludeFromPrintableOptions
    public Boolean untagSuccessfulItems;


    @ExcludeFromPrintableOptions
    public int splitWorkAt;
    public Boolean splitWork;

    public Boolean differentiateProfile;

    public OcrOperation() {
        this.useOcrProfile = true;
        this.ocrProfileName = "Default";
        this.scope = "mime-type:application/pdf AND NOT content:*";
        this.replaceText = true;
        // A mutable ArrayList, so languages can be added or removed after construction; it starts
        // with English and French.
        this.languages = new ArrayList<String>();
        this.languages.add("English");
        this.languages.add("French");
        this.deskew = true;
        this.rotation = Rotation.AUTO;
        this.quality = Quality.HIGH_QUALITY;
        this.updateDuplicateItems = false;
        this.clearCacheOnCompletion = true;
        this.customCacheDirectory = "";
        this.timeoutMinutes = 90;
        this.updatePdf = false;
        this.tagFailedItems = true;
        this.failedItemTagName = "Selmevik|Failed Items|OCR";
        this.untagSuccessfulItems = true;
        this.splitWork = true;
        this.splitWorkAt = 100000;
        this.differentiateProfile = true;
    }

    @Override
    public String getName() {
        return iu.getString("OcrOperation.Property.Name");
    }

    @Override
    public List<String> getPrerequisites(Operation.PrerequisitesActivity activity) {
        List<String> prerequisites = new ArrayList<>();

        // Checks run only for the two run activities; any other activity gets an empty list.
        if (activity == Operation.PrerequisitesActivity.RUN_INTERACTIVE || activity == Operation.PrerequisitesActivity.RUN_UNATTENDED) {
            // EnumSet.range includes every Quality constant declared from DOC_ARCHIVING_ACCURACY
            // through FIELD_LEVEL_RECOGNITION, in enum declaration order; those qualities require
            // version 7.4.0 or later.
            final EnumSet<Quality> abbyProfileQualities = EnumSet.range(Quality.DOC_ARCHIVING_ACCURACY, Quality.FIELD_LEVEL_RECOGNITION);
            if (abbyProfileQualities.contains(this.quality) && this.executionContext.nuixVersion.compareTo(new Version("7.4.0")) < 0) {
                prerequisites.add(iu.getFormattedString("OcrOperation.Prerequisites.UpdateNuixVersionSevenFourOrNewer", this.quality.toString()));
            }

            // The checks are independent and can add several messages. For example, version 6.5.0
            // with a profile and a quality in that range gets the 7.4.0, 7.0.0 and 7.8.7 messages.
            // Version 7.5.0 with a profile gets only the 7.8.7 one.
            if (this.executionContext.nuixVersion.compareTo(new Version("7.0.0")) < 0) {
                prerequisites.add(iu.getString("OcrOperation.Prerequisites.UpdateNuixVersionSevenOrNewer"));
            }

            // With a profile, the minimum is 7.8.7; without a profile, a message is added when the
            // version is 8.0.0 or later.
            if (this.useOcrProfile) {
                if (this.executionContext.nuixVersion.compareTo(new Version("7.8.7")) < 0) {
                    prerequisites.add(iu.getString("OcrOperation.Prerequisites.UpdateNuixVersionSevenEightSevenOrNewer"));
                }
            } else {
                if (this.executionContext.nuixVersion.compareTo(new Version("8.0.0")) >= 0) {
                    prerequisites.add(iu.getString("OcrOperation.Prerequisites.UpdateNuixVersionEightOrNewer"));
                }
            }
        }

        return prerequisites;
    }

    @Override
    public String getUtilizationScopeQuery() {
        return null;
    }

    @Override
    public String getProcessingJobGuid() {
        return null;
    }

    /**
     * OCR is reported both as the utilization operation type here and as the licence metrics
     * activity below.
     */
    @Override
    public OperationType getOperationType() {
        return OperationType.OCR;
    }

    @Override
    public Activity getActivity() {
        return Activity.OCR;
    }
}
