/*
 * Holds the settings for matching case items against a text file of identifiers by MD5, GUID or
 * document ID and tagging the result, and checks them before a run.
 */
package com.selmevik.workflow.core.execution.operations;

import com.selmevik.automate.utils.nuix.Version;
import com.selmevik.workflow.core.execution.options.matchitems.MatchScope;

import java.util.ArrayList;
import java.util.List;

public class MatchItemsOperation extends Operation {
    public String scope = "";

    public boolean matchItemsByMD5 = true;
    public boolean matchItemsByGUID = true;
    public boolean matchItemsByDocID = true;

    public String sourceTextFile = "";

    public String tag = "Items of Interest";
    public MatchScope tagScope = MatchScope.MATCHES;

    public String getName() {
        return iu.getString("MatchItemsOperation.Property.Name");
    }

    public List<String> getPrerequisites(PrerequisitesActivity activity) {
        List<String> prerequisites = new ArrayList<>();

        // At least one of the three match kinds must be on.
        if (!matchItemsByMD5 && !matchItemsByGUID && !matchItemsByDocID) {
            prerequisites.add(iu.getString("MatchItemsOperation.Prerequisites.AtLeastOneMatchMustBeSelected"));
        }

        // Matching by DocID needs Nuix 7.4.0 or later; a compareTo result below zero means the
        // running version is older.
        if (matchItemsByDocID && executionContext.nuixVersion.compareTo(new Version("7.4.0")) < 0) {
            prerequisites.add(iu.getString("MatchItemsOperation.Prerequisites.UpdateToNuixVersion"));
        }

        // A blank or whitespace-only source file and tag are each reported separately.
        if(sourceTextFile.trim().length() == 0) {
            prerequisites.add(iu.getString("MatchItemsOperation.Prerequisites.SourceFileMustBeSpecified"));
        }

        if(tag.trim().length() == 0) {
            prerequisites.add(iu.getString("MatchItemsOperation.Prerequisites.TagCannotBeBlank"));
        }

        return prerequisites;
    }
}
