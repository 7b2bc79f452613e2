/*
 * Holds the settings for overlaying exported images into Relativity: the load file location, the
 * identity field and how it is identified, and two page-handling flags. Its prerequisite check
 * requires a Relativity connection operation and a workspace operation to appear no later than
 * this one in the workflow. It declares no required features.
 */
package com.selmevik.workflow.core.execution.operations;

import com.selmevik.workflow.core.execution.annotations.ExcludeFromPrintableOptions;
import com.selmevik.workflow.core.execution.options.userelativityworkspace.RelativityIdentifierType;
import com.selmevik.workflow.core.execution.workflow.Feature;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RelativityImagesOverlayOperation extends Operation {

    /**
     * The identity field defaults to an artifact id, and the load file location defaults to the
     * last-export-folder placeholder.
     */
    public RelativityImagesOverlayOperation() {
        requiresCase = false;
        loadfileLocation = "{last_export_folder}";
        identityField = "1003667";
        identityFieldType = RelativityIdentifierType.ARTIFACT_ID;
        detectExportInParts = true;
        stripSuffixFromFirstPage = true;
    }

    @Override
    public String getName() {
        return iu.getString("RelativityImagesOverlayOperation.Property.Name");
    }

    public String loadfileLocation;
    
    public String identityField;

    @ExcludeFromPrintableOptions
    public RelativityIdentifierType identityFieldType;
    
    @ExcludeFromPrintableOptions
    public boolean detectExportInParts;

    public boolean stripSuffixFromFirstPage;

    /**
     * Each missing kind of operation adds one message; an empty list means all prerequisites are
     * met.
     */
    @Override
    public List<String> getPrerequisites(PrerequisitesActivity activity) {
        List<String> prerequisites = new ArrayList<String>();

        boolean detectedConfigureRelativityConnectionOperation = false;
        boolean detectedSetRelativityWorkspaceOperation = false;
        // The scan follows workflow order and includes this operation itself, so operations placed
        // after it cannot satisfy the check.
        for (int i = 0; i < executionContext.workflowExecution.getWorkflow().operations.size(); i++) {
            Operation o = executionContext.workflowExecution.getWorkflow().operations.get(i);
            if (o instanceof ConfigureRelativityConnectionOperation) {
                detectedConfigureRelativityConnectionOperation = true;
            }
            if (o instanceof RelativitySetWorkspaceOperation) {
                detectedSetRelativityWorkspaceOperation = true;
            }
            // If this operation is not in the list, the whole workflow is scanned.
            if (o == this) {
                break;
            }
        }

        if (!detectedConfigureRelativityConnectionOperation) {
            prerequisites.add(iu.getString("ConfigureRelativityConnectionOperation.Prerequisites.Missing"));
        }
        if (!detectedSetRelativityWorkspaceOperation) {
            prerequisites.add(iu.getString("RelativitySetWorkspaceOperation.Prerequisites.Missing"));
        }

        return prerequisites;
    }

    @Override
    public Set<Feature> getRequiredFeatures() {
        // No features are required; the set is always returned empty.
        Set<Feature> features = new HashSet<Feature>();
        return features;
    }

}
