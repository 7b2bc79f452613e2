/*
 * Holds the scope and root-tag settings of a dataset-related operation and checks, before it runs,
 * that a BrainspaceUseDatasetOperation comes earlier in the workflow. For interactive or
 * unattended runs it also checks that the REVIEW_ADVANCED module is licensed. Problems come back
 * as a list of messages.
 */
package com.selmevik.workflow.core.execution.operations;

import com.selmevik.automate.utils.licence.ModuleType;

import java.util.ArrayList;
import java.util.List;

public class BrainspacePropagateTagsOperation extends Operation {

    public String scope;
    public String nuixRootTag;

    public BrainspacePropagateTagsOperation() {

        // Unlike the build operation, this one requires a case. The defaults are the scope
        // flag:audited and the root tag Relevancy.
        requiresCase = true;

        scope = "flag:audited";
        nuixRootTag = "Relevancy";

    }

    @Override
    public String getName() {
        return iu.getString("BrainspacePropagateTagsOperation.Property.Name");
    }

    @Override
    public List<String> getPrerequisites(PrerequisitesActivity activity) {

        List<String> prerequisites = new ArrayList<>();

        boolean detectedBrainspaceDatasetOperation = false;

        // Same scan as in the build operation: only a dataset operation placed earlier counts, and
        // the message key is shared with that operation.
        for (int i = 0; i < executionContext.workflowExecution.getWorkflow().operations.size(); i++) {
            Operation o = executionContext.workflowExecution.getWorkflow().operations.get(i);
            if (o instanceof BrainspaceUseDatasetOperation) {
                detectedBrainspaceDatasetOperation = true;
                break;
            }
            if (o == this) {
                break;
            }
        }

        if (!detectedBrainspaceDatasetOperation) {
            prerequisites.add(iu.getString("BrainspaceBuildDataset.Prerequisites.MissingBrainspaceDatasetOperation"));
        }

        // Non-run activities skip the licence check and can report only the ordering problem.
        if ((activity == PrerequisitesActivity.RUN_INTERACTIVE || activity == PrerequisitesActivity.RUN_UNATTENDED) && !getModuleLicensed(ModuleType.REVIEW_ADVANCED)) {
            prerequisites.add(iu.getString("SelmevikLicenseResource.Info.OperationRequiresPremiumEdition"));
        }

        return prerequisites;

    }

}
