/*
 * Holds the settings for OCR of case items chosen by a search query, with options to replace text,
 * produce searchable PDFs, tag failed items and untag successful ones. It extends the query-based
 * utilization class, but returns null as its scope query and overrides getVolume to return 0.
 * getPrerequisites only checks the native OCR licence, and only for interactive or unattended
 * runs.
 */
package com.selmevik.workflow.core.execution.operations;

import com.selmevik.automate.utils.licence.ModuleType;
import com.selmevik.automate.utils.utilization.OperationType;
import com.selmevik.licence.services.metrics.Activity;
import com.selmevik.workflow.core.execution.annotations.ExcludeFromPrintableOptions;
import com.selmevik.workflow.core.execution.workflow.Feature;
import com.selmevik.workflow.core.execution.workflow.WorkflowExecution;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class NativeOcrItemsOperation extends NuixQueryMimeTypeVolumesUtilizationOperation {

    public String scope;
    public boolean replaceText;
    public boolean createSearchablePdf;
    @ExcludeFromPrintableOptions
    public boolean tagFailedItems;
    @ExcludeFromPrintableOptions
    public String failedItemTagName;
    @ExcludeFromPrintableOptions
    public boolean untagSuccessfulItems;

    public NativeOcrItemsOperation() {
        super();
        // Default scope selects PDF items that have no indexed content.
        scope = "mime-type:application/pdf AND NOT content:*";
        replaceText = false;
        createSearchablePdf = false;
        tagFailedItems = true;
        // Default tag for failed items uses pipe separators, which give a nested tag path. Both
        // tagging and untagging default to on.
        failedItemTagName = "Selmevik|Failed Items|OCR";
        untagSuccessfulItems = true;
    }

    /**
     * No scope query is supplied to the inherited utilization code.
     */
    @Override
    public String getUtilizationScopeQuery() {
        return null;
    }

    @Override
    public String getName() {
        return iu.getString("NativeOcrItemsOperation.Property.Name");
    }

    @Override
    public List<String> getPrerequisites(PrerequisitesActivity activity) {
        List<String> result = new ArrayList<>();
        // Unlike the image-folder variant, this has no path checks. The licence is verified only
        // when the workflow actually runs, interactively or unattended.
        if (activity == PrerequisitesActivity.RUN_INTERACTIVE || activity == PrerequisitesActivity.RUN_UNATTENDED) {
            if (!getModuleLicensed(ModuleType.NATIVE_OCR)) {
                result.add(iu.getString("SelmevikLicenseResource.Info.OperationRequiresPremiumEdition"));
            }
        }

        return result;
    }

    @Override
    public Set<Feature> getRequiredFeatures() {
        Set<Feature> result = new HashSet<>();
        return result;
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
