/*
 * Declares the settings for removing items from a named item set, and blocks a run when that name
 * is blank. The Implementation subclass performs the removal.
 */
package com.selmevik.workflow.core.execution.operations;

import java.util.ArrayList;
import java.util.List;

public class RemoveFromItemSetOperation extends Operation {
    public String scope = "flag:audited";
    public String itemSetName = "All Items";
    public boolean removeDuplicates = true;

    @Override
    public String getName() {
        return iu.getString("RemoveFromItemSetOperation.Property.Name");
    }

    @Override
    public List<String> getPrerequisites(PrerequisitesActivity activity) {
        List<String> prerequisites = new ArrayList<>();

        // Trimming first means a name made only of spaces is also reported as missing.
        if (itemSetName.trim().length() == 0) {
            prerequisites.add(iu.getString("RemoveFromItemSetOperation.Prerequisites.ItemSetNameMustBeSpecified"));
        }

        return prerequisites;
    }
}
