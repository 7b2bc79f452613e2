/*
 * Holds the name of the item set to delete, defaulting to a localized string, and blocks a run
 * while that name is blank after trimming.
 */
package com.selmevik.workflow.core.execution.operations;

import java.util.ArrayList;
import java.util.List;

public class DeleteItemSetOperation extends Operation {

    @Override
    public String getName() {
        return iu.getString("DeleteItemSetOperation.Property.Name");
    }

    public String itemSetName = iu.getString("DeleteItemSetOperation.Property.ItemSetName");

    @Override
    public List<String> getPrerequisites(PrerequisitesActivity activity) {
        List<String> prerequisites = new ArrayList<>();
        if (itemSetName.trim().length() == 0) {
            prerequisites.add(iu.getString("DeleteItemSetOperation.Prerequisites.NameCannotBeBlank"));
        }
        return prerequisites;
    }

}
