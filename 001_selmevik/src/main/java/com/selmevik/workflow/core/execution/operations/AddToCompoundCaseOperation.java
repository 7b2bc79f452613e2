/*
 * Holds the settings for adding existing cases as children of a compound case. These are a list of
 * child case locations and a flag to skip reopening the compound case afterwards. normalize cleans
 * the location list in place before it is used.
 */
package com.selmevik.workflow.core.execution.operations;

import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

public class AddToCompoundCaseOperation extends Operation {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(AddToCompoundCaseOperation.class);
    public List<String> childCaseLocations = new ArrayList<String>();
    public boolean skipReloadingCompoundCase = false;

    @Override
    public String getName() {
        return iu.getString("AddToCompoundCaseOperation.Property.Name");
    }

    @Override
    public void normalize() {
        // A LinkedHashSet drops duplicates but keeps first-seen order, so [" a ", "", "a", "b"]
        // becomes [a, b]. Entries that are blank after trimming are skipped.
        LinkedHashSet<String> normalizedLocations = new LinkedHashSet<String>();
        for (String location : childCaseLocations) {
            String normalizedLocation = location.trim();
            if (normalizedLocation.length() > 0) {
                normalizedLocations.add(normalizedLocation);
            }
        }
        // The list is cleared and refilled rather than reassigned, so anything holding this same
        // list object sees the normalized result.
        childCaseLocations.clear();
        childCaseLocations.addAll(normalizedLocations);
    }
}
