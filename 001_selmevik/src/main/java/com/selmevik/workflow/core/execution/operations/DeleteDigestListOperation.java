/*
 * Holds the settings for deleting a named digest list from one or more storage locations and
 * checks them before a run. A new instance targets all three locations. getPrerequisites reports a
 * blank name, an empty location set, or the local-computer location on a non-Windows OS, and sets
 * requiresCase from whether the case location is chosen.
 */
package com.selmevik.workflow.core.execution.operations;

import com.selmevik.workflow.core.utils.digestlist.DigestLocation;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DeleteDigestListOperation extends Operation {

    @Override
    public String getName() {
        return iu.getString("DeleteDigestListOperation.Property.Name");
    }

    public String digestListName = "";

    public Set<DigestLocation> digestLocations = new HashSet<>();

    public DeleteDigestListOperation() {
        digestLocations.add(DigestLocation.CASE);
        digestLocations.add(DigestLocation.LOCAL_COMPUTER);
        digestLocations.add(DigestLocation.USER);
    }

    @Override
    public List<String> getPrerequisites(PrerequisitesActivity activity) {
        List<String> prerequisites = new ArrayList<>();
        if (digestListName.trim().length() == 0) {
            prerequisites.add(iu.getString("DeleteDigestListOperation.Prerequisites.DigestListNameMustBeSpecified"));
        }
        if (digestLocations.isEmpty()) {
            prerequisites.add(iu.getString("DeleteDigestListOperation.Prerequisites.MinimumOneLocation"));
        }
        if (digestLocations.contains(DigestLocation.LOCAL_COMPUTER) &&
                !System.getProperty("os.name").contains("Windows")) {
            prerequisites.add(iu.getFormattedString("DeleteDigestListOperation.Prerequisites.LocationNotSupported",
                    DigestLocation.LOCAL_COMPUTER));
        }
        // requiresCase is set here as a side effect, so it matches the location set only after
        // this method has run.
        requiresCase = digestLocations.contains(DigestLocation.CASE);
        return prerequisites;
    }

}
