/*
 * Settings holder for replacing case items with files from a source folder. It checks that a
 * folder is given and that at least one matching method is on. Only for real runs, it also checks
 * that Nuix is 7.2.0 or later.
 */
package com.selmevik.workflow.core.execution.operations;

import com.selmevik.automate.utils.nuix.Version;

import java.util.ArrayList;
import java.util.List;

public class ReplaceItemsOperation extends Operation implements WorkerBasedOperation {
    public String sourceFolder = "";
    public boolean keepOriginal = false;
    public boolean matchItemsByMD5 = true;
    public boolean matchItemsByGUID = true;

    @Override
    public String getName() {
        return iu.getString("ReplaceItemsOperation.Property.Name");
    }

    @Override
    public List<String> getPrerequisites(PrerequisitesActivity activity) {
        List<String> prerequisites = new ArrayList<>();

        if (sourceFolder.trim().length() == 0) {
            prerequisites.add(iu.getString("ReplaceItemsOperation.Prerequisites.SourceFolderMustBeSpecified"));
        }

        // Only interactive and unattended runs check the version; other activities skip it.
        if (activity == PrerequisitesActivity.RUN_INTERACTIVE || activity == PrerequisitesActivity.RUN_UNATTENDED) {
            Version requiredNuixVersion = new Version("7.2.0");
            int requiredVersionSatisfied = executionContext.nuixVersion.compareTo(requiredNuixVersion);
            if (requiredVersionSatisfied < 0) {
                prerequisites.add(iu.getString("ReplaceItemsOperation.Prerequisites.UpdateNuixToUseFeature"));
            }
        }

        if (!matchItemsByMD5 && !matchItemsByGUID) {
            prerequisites.add(iu.getString("ReplaceItemsOperation.Prerequisites.AtLeastOneMatchMustBeSelected"));
        }

        return prerequisites;
    }

    @Override
    public String getProcessingJobGuid() {
        return null;
    }
}
