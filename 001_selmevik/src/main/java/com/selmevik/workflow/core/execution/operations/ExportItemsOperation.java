/*
 * Holds the settings of an export-items step: which renditions to export, an export folder
 * template, a split setting, a metadata profile, a path layout, and options for tagging items that
 * fail. The workflow reads these public fields directly. getPrerequisites checks before a run that
 * the chosen metadata profile exists. The remaining overrides report a fixed operation type and
 * activity, no processing job, and the scope query used for utilization.
 */
package com.selmevik.workflow.core.execution.operations;

import com.selmevik.automate.utils.utilization.OperationType;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.utils.nuix.ProfileTypeNuix;
import com.selmevik.licence.services.metrics.Activity;
import com.selmevik.workflow.core.execution.annotations.ExcludeFromPrintableOptions;
import com.selmevik.workflow.core.execution.options.export.LegalExportType;
import com.selmevik.workflow.core.execution.options.exportitems.ExportPathType;
import com.selmevik.workflow.core.execution.options.legalexport.MailType;
import com.selmevik.workflow.core.utils.nuix.NuixUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Class for Export Items operation
 */
public class ExportItemsOperation extends NuixQueryMimeTypeVolumesUtilizationOperation implements RemoteWorkerBasedOperation {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ExportItemsOperationImplementation.class);

    /**
     * Default query selects items flagged as audited; getUtilizationScopeQuery returns it
     * unchanged.
     */
    public String scope = "flag:audited";

    public LegalExportType legalExportType = LegalExportType.XHTML_SUMMARY_REPORT;
    public MailType mailType = MailType.NATIVE;



    public String metadataProfile;
    public Boolean exportFileTypeNative;
    public Boolean exportFileTypeText;
    public Boolean exportFileTypePdf;
    public Boolean exportFileTypeImage;
    public Boolean exportFileTypeXhtmlReport;
    public Boolean exportFileTypeThumbnail;
    public String exportFolder;
    public ExportPathType exportPathType = ExportPathType.SINGLE_DIRECTORY;

    @ExcludeFromPrintableOptions
    public int exportSplitAt;
    public Boolean exportSplit;

    @ExcludeFromPrintableOptions
    public Boolean exportConsolidateSplits;

    public Boolean tagFailedItems;

    @ExcludeFromPrintableOptions
    public String failedItemTagName;

    @ExcludeFromPrintableOptions
    public Boolean untagSuccessfulItems;

    /**
     * Returns exportSplit, so the split size is marked for display only while splitting is
     * enabled.
     */
    public boolean getDisplayExportSplitAt() {
        return this.exportSplit;
    }

    /**
     * The failed-item tag name is marked for display only while tagFailedItems is set.
     */
    public boolean getDisplayFailedItemTagName() {
        return this.tagFailedItems;
    }

    /**
     * Shares tagFailedItems with getDisplayFailedItemTagName, so both options appear or hide
     * together.
     */
    public boolean getDisplayUntagSuccessfulItems() {
        return this.tagFailedItems;
    }

    /**
     * Defaults: native and text exports on; PDF, image, XHTML report and thumbnail off; split on
     * at 100000 without consolidation; failed-item tagging and untagSuccessfulItems both on.
     */
    public ExportItemsOperation() {
        this.exportFileTypeNative = true;
        this.exportFileTypeText = true;
        this.exportFileTypePdf = false;
        this.exportFileTypeImage = false;
        this.exportFileTypeXhtmlReport = false;
        this.exportFileTypeThumbnail = false;

        this.exportSplit = true;
        this.exportSplitAt = 100000;
        this.exportConsolidateSplits = false;

        // The default folder is a template containing braced tokens rather than a literal path.
        this.exportFolder = "{case_folder}/Export/Items {date_time}";

        this.metadataProfile = "Default";

        this.tagFailedItems = true;
        this.failedItemTagName = "Selmevik|Failed Items|Export Items|Item {date_time}";
        this.untagSuccessfulItems = true;
    }

    @Override
    public String getName() {
        return iu.getString("ExportItemsOperation.Property.Name");
    }

    @Override
    public List<String> getPrerequisites(PrerequisitesActivity activity) {
        List<String> prerequisites = new ArrayList<String>();
        // Only the two run modes check the metadata profile; any other activity gets an empty
        // list.
        if ((activity == PrerequisitesActivity.RUN_INTERACTIVE) || (activity == PrerequisitesActivity.RUN_UNATTENDED)) {
            try {
                Set<String> metadataProfileNames = NuixUtils.getMetadataProfileNames(executionContext.nuixCase, executionContext.nuixUtilities);
                // Unattended runs also accept metadata profiles supplied by the workflow
                // execution, on top of those found in the case.
                if (activity == PrerequisitesActivity.RUN_UNATTENDED) {
                    metadataProfileNames.addAll(executionContext.workflowExecution.getNuixProfiles(ProfileTypeNuix.METADATA));
                }
                // A missing profile yields one localized message naming it; an empty result means
                // nothing blocks the run.
                if (!metadataProfileNames.contains(this.metadataProfile)) {
                    prerequisites.add(iu.getFormattedString("ExportItemsOperation.Prerequisites.MissingMetadataProfile", this.metadataProfile));
                }
            } catch (Exception e) {
                // A failure while reading profile names is itself reported as a prerequisite, so
                // the list is non-empty in that case.
                LOGGER.error("Cannot check prerequisites.", e);
                prerequisites.add(e.getMessage());
            }
        }
        return prerequisites;
    }

    @Override
    public String getUtilizationScopeQuery() {
        return this.scope;
    }

    @Override
    public OperationType getOperationType() {
        return OperationType.NATIVE_EXPORT;
    }

    @Override
    public String getProcessingJobGuid() {
        return null;
    }

    @Override
    public Activity getActivity() {
        return Activity.EXPORT;
    }
}
