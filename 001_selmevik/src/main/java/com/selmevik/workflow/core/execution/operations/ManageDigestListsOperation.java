/*
 * Holds the settings for combining two digest lists, A and B, with a DigestOperation into a named
 * result list stored at a DigestLocation, and checks them before a run.
 */
package com.selmevik.workflow.core.execution.operations;

import com.selmevik.workflow.core.utils.digestlist.DigestLocation;
import com.selmevik.workflow.core.utils.digestlist.DigestOperation;

import java.util.ArrayList;
import java.util.List;

public class ManageDigestListsOperation extends Operation {
    public String digestListA = "";
    public String digestListB = "";
    public String resultName = "";

    public DigestOperation digestOperation = DigestOperation.ADD;
    public DigestLocation resultLocation = DigestLocation.CASE;

    public boolean overwriteIfExists = false;

    public String getName() {
        return iu.getString("ManageDigestListsOperation.Property.Name");
    }

    public List<String> getPrerequisites(PrerequisitesActivity activity) {
        List<String> prerequisites = new ArrayList<>();

        // Each blank field adds its own message, so all problems are reported together.
        if(digestListA.trim().length() == 0) {
            prerequisites.add(iu.getString("ManageDigestListsOperation.Prerequisites.DigestListAMustBeSpecified"));
        }

        if(digestListB.trim().length() == 0) {
            prerequisites.add(iu.getString("ManageDigestListsOperation.Prerequisites.DigestListBMustBeSpecified"));
        }

        if(resultName.trim().length() == 0) {
            prerequisites.add(iu.getString("ManageDigestListsOperation.Prerequisites.ResultDigestListNameMustBeSpecified"));
        }

        // A LOCAL_COMPUTER result is accepted only when the os.name system property contains
        // "Windows".
        if(resultLocation == DigestLocation.LOCAL_COMPUTER && !System.getProperty("os.name").contains("Windows")) {
            prerequisites.add(iu.getFormattedString("ManageDigestListsOperation.Prerequisites.LocationNotSupported", DigestLocation.LOCAL_COMPUTER));
        }

        // getPrerequisites also sets requiresCase, so a case is required only when the result goes
        // to CASE.
        requiresCase = (resultLocation == DigestLocation.CASE);

        return prerequisites;
    }

}
