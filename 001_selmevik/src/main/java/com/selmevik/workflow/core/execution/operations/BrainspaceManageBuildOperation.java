/*
 * Declares the settings of an operation that can wait for a dataset build already in progress,
 * submit a new build, and wait for that build to finish. It also supplies the checks made before
 * the workflow may run it. The implementation subclass reads the three toggles and the two
 * minute-based timeouts. Prerequisite problems come back as a list of messages, which is empty
 * when nothing blocks the run.
 */
package com.selmevik.workflow.core.execution.operations;

import com.selmevik.automate.utils.licence.ModuleType;
import com.selmevik.workflow.core.execution.annotations.ExcludeFromPrintableOptions;

import java.util.ArrayList;
import java.util.List;

public class BrainspaceManageBuildOperation extends Operation {

    public boolean waitForPreviousBuild;

    @ExcludeFromPrintableOptions
    public int waitForPreviousBuildTimeout;

    /**
     * Returns the wait toggle itself. When waiting is off, the implementation never reads this
     * timeout, since it is used only inside the wait branch.
     */
    public boolean getDisplayWaitForPreviousBuildTimeout() {
        return waitForPreviousBuild;
    }

    public boolean buildDataset;

    public boolean waitForBuildToComplete;

    @ExcludeFromPrintableOptions
    public int waitForBuildToCompleteTimeout;

    public boolean getDisplayWaitForBuildToCompleteTimeout() {
        return waitForBuildToComplete;
    }

    /**
     * Defaults: no case is needed, a build is submitted, and both waits are on with 60-minute
     * limits.
     */
    public BrainspaceManageBuildOperation() {

        requiresCase = false;

        buildDataset = true;

        waitForPreviousBuild = true;
        waitForPreviousBuildTimeout = 60;
        waitForBuildToComplete = true;
        waitForBuildToCompleteTimeout = 60;
    }

    @Override
    public String getName() {
        return iu.getString("BrainspaceBuildDataset.Property.Name");
    }

    @Override
    public List<String> getPrerequisites(PrerequisitesActivity activity) {

        List<String> prerequisites = new ArrayList<>();

        boolean detectedBrainspaceDatasetOperation = false;

        // Scans from the start of the workflow and stops at this operation. Only a
        // BrainspaceUseDatasetOperation placed earlier counts; one placed after this operation
        // still produces the message below.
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

        // The licence check applies only to interactive or unattended runs, so other activities
        // can report only the ordering problem.
        if ((activity == PrerequisitesActivity.RUN_INTERACTIVE || activity == PrerequisitesActivity.RUN_UNATTENDED) && !getModuleLicensed(ModuleType.REVIEW_ADVANCED)) {
            prerequisites.add(iu.getString("SelmevikLicenseResource.Info.OperationRequiresPremiumEdition"));
        }

        return prerequisites;

    }

}
