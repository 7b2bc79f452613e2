/*
 * Holds the options for adding the MD5 digests of items in a scope to a named digest list, and
 * validates them in getPrerequisites. The list is stored at the CASE location unless another is
 * chosen, and is created there only when createIfDoesntExist is set.
 */
package com.selmevik.workflow.core.execution.operations;

import com.selmevik.workflow.core.execution.annotations.ExcludeFromPrintableOptions;
import com.selmevik.workflow.core.utils.digestlist.DigestLocation;

import java.util.ArrayList;
import java.util.List;

public class AddItemsToDigestListOperation extends Operation {

    public String scope = "";
    public String digestListName = "";

    @ExcludeFromPrintableOptions
    public boolean createIfDoesntExist = false;

    public DigestLocation digestLocation = DigestLocation.CASE;

    @Override
    public String getName() {
        return iu.getString("AddItemsToDigestListOperation.Property.Name");
    }

    @Override
    public List<String> getPrerequisites(Operation.PrerequisitesActivity activity) {
        final List<String> prerequisites = new ArrayList<>();

        // The local-computer location is accepted only when the os.name system property contains
        // "Windows".
        if (digestLocation == DigestLocation.LOCAL_COMPUTER && !System.getProperty("os.name").contains("Windows")) {
            prerequisites.add(iu.getFormattedString("AddItemsToDigestListOperation.Prerequisites.LocationNotSupported", DigestLocation.LOCAL_COMPUTER));
        }
        // A name that is blank after trimming is rejected.
        if (digestListName.trim().length() == 0) {
            prerequisites.add(iu.getString("AddItemsToDigestListOperation.Prerequisites.DigestListNameMustBeSpecified"));
        }

        return prerequisites;
    }
}
