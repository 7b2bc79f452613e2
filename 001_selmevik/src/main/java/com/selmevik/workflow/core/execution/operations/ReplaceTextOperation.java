/*
 * Settings holder for replacing item text from files in a folder. It requires the folder and at
 * least one of MD5 or GUID matching.
 */
package com.selmevik.workflow.core.execution.operations;

import java.util.ArrayList;
import java.util.List;

public class ReplaceTextOperation extends Operation {
    /**
     * The default scope selects PDF items whose content field holds no text.
     */
    public String scope = "mime-type:application/pdf AND NOT content:*";
    public boolean matchItemsByMD5 = true;
    public boolean matchItemsByGUID = true;
    public String sourceTextFilesFolder = "";

    @Override
    public String getName() {
        return iu.getString("ReplaceTextOperation.Property.Name");
    }

    @Override
    public List<String> getPrerequisites(PrerequisitesActivity activity) {
        List<String> prerequisites = new ArrayList<>();

        // Each failed check adds its own message, so one run can report both problems at once.
        if (!matchItemsByMD5 && !matchItemsByGUID) {
            prerequisites.add(iu.getString("ReplaceTextOperation.Prerequisites.AtLeastOneMatchMustBeSelected"));
        }

        if (sourceTextFilesFolder.trim().length() == 0) {
            prerequisites.add(iu.getString("ReplaceTextOperation.Prerequisites.SourceTextFilesMustBeSpecified"));
        }

        return prerequisites;
    }
}
