/*
 * Holds the settings for assigning custom metadata from a metadata file to items in a search
 * scope. The constructor supplies defaults, including a ";" separator and a field length limit of
 * 10000, and getPrerequisites reports when no file is given.
 */
package com.selmevik.workflow.core.execution.operations;

import java.util.ArrayList;
import java.util.List;

public class AssignCustomMetadataOperation extends Operation {
    public String scope;
    public boolean appendToPreviousMetadata;
    public String metadataFile;
    public String separator;
    public int maxFieldsLength;

    public AssignCustomMetadataOperation() {
        scope = "path-guid:{last_evidence_guid} AND flag:audited";
        appendToPreviousMetadata = false;
        metadataFile = "";
        separator = ";";
        maxFieldsLength = 10000;
    }

    @Override
    public String getName() {
        return iu.getString("AssignCustomMetadataOperation.Property.Name");
    }

    @Override
    public List<String> getPrerequisites(PrerequisitesActivity activity) {
        List<String> prerequisites = new ArrayList<String>();

        // A blank or whitespace-only path counts as missing, which is also the constructor's
        // default.
        if (metadataFile.trim().length() == 0) {
            prerequisites.add(iu.getString("AssignCustomMetadataOperation.Prerequisites.MetadataFileMustBeSpecified"));
        }

        return prerequisites;
    }
}
