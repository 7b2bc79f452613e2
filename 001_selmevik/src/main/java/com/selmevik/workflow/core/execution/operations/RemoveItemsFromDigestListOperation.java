/*
 * Holds the settings for removing the digests of scoped items from a named digest list, and blocks
 * a run when the list name is blank.
 */
package com.selmevik.workflow.core.execution.operations;

import java.util.ArrayList;
import java.util.List;

public class RemoveItemsFromDigestListOperation extends Operation {
    public String scope = "";
    public String digestListName = "";

    @Override
    public String getName() {
        return iu.getString("RemoveItemsFromDigestListOperation.Property.Name");
    }

    @Override
    public List<String> getPrerequisites(PrerequisitesActivity activity) {
        List<String> prerequisites = new ArrayList<>();

        // A whitespace-only name is trimmed to empty and reported the same as a missing one.
        if (digestListName.trim().length() == 0) {
            prerequisites.add(iu.getString("RemoveItemsFromDigestListOperation.Prerequisites.DigestListNameMustBeSpecified"));
        }

        return prerequisites;
    }
}
