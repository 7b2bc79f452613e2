/*
 * Holds the user-set options for a metadata export step (item scope query, metadata profile name,
 * output path template, sort order and an optional path-depth limit) and checks before a run that
 * the chosen metadata profile exists. Only interactive and unattended runs are checked; any other
 * activity gets an empty list.
 */
package com.selmevik.workflow.core.execution.operations;

import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.utils.nuix.ProfileTypeNuix;
import com.selmevik.workflow.core.execution.annotations.ExcludeFromPrintableOptions;
import com.selmevik.workflow.core.execution.options.sorting.SortOrder;
import com.selmevik.workflow.core.utils.nuix.NuixUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class MetadataExportOperation extends Operation {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(MetadataExportOperationImplementation.class);

    public String scope = "path-guid:{last_evidence_guid} AND flag:audited AND has-exclusion:0";
    public String metadataProfile = "Default";
    public String exportLocation = "{case_folder}/Export/{case_name} - Metadata {date_time}.csv";
    public SortOrder sortOrder = SortOrder.NONE;

    @ExcludeFromPrintableOptions
    public boolean maxPathDepthOn = false;

    @ExcludeFromPrintableOptions
    public int maxPathDepthValue = 3;

    /**
     * Returns the on/off flag rather than the depth itself, so it tells whether maxPathDepthValue
     * applies at all.
     */
    public boolean getDisplayMaxPathDepthValue() {
        return maxPathDepthOn;
    }

    @Override
    public String getName() {return iu.getString("MetadataExportOperation.Property.Name");}

    @Override
    public List<String> getPrerequisites(PrerequisitesActivity activity) {
        List<String> prerequisites = new ArrayList<>();
        if (activity == PrerequisitesActivity.RUN_INTERACTIVE || activity == PrerequisitesActivity.RUN_UNATTENDED) {
            try {
                Set<String> metadataProfileNames = NuixUtils.getMetadataProfileNames(executionContext.nuixCase, executionContext.nuixUtilities);
                // Unattended runs also accept the workflow execution's own metadata profiles, so a
                // profile supplied with the workflow passes even when the case lacks it.
                if (activity == PrerequisitesActivity.RUN_UNATTENDED) {
                    metadataProfileNames.addAll(executionContext.workflowExecution.getNuixProfiles(ProfileTypeNuix.METADATA));
                }
                if (!metadataProfileNames.contains(metadataProfile)) {
                    prerequisites.add(iu.getFormattedString("MetadataExportOperation.Prerequisites.CannotFindMetadataProfile", metadataProfile));
                }
            } catch (Exception e) {
                // Any failure while checking becomes one message in the returned list instead of
                // propagating to the caller.
                LOGGER.error("Cannot check prerequisites.", e);
                prerequisites.add(e.getLocalizedMessage());
            }
        }
        return prerequisites;
    }
}
