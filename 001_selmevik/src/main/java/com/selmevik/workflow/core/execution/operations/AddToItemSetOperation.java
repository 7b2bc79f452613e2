/*
 * Holds the settings for adding items to an item set: the set and batch names, the deduplication
 * method and key, which items to include, and the search scope. The constructor supplies the
 * defaults, and getPrerequisites reports when the item set name is missing.
 */
package com.selmevik.workflow.core.execution.operations;

import com.selmevik.workflow.core.execution.annotations.ExcludeFromPrintableOptions;
import com.selmevik.workflow.core.execution.options.itemset.DeduplicateBy;
import com.selmevik.workflow.core.execution.options.itemset.DeduplicationMethod;
import com.selmevik.workflow.core.execution.options.itemset.InclusionStrategy;

import java.util.ArrayList;
import java.util.List;

public class AddToItemSetOperation extends Operation {
    public String itemSetName;
    public String itemSetDescription;
    public String batchName;
    public DeduplicationMethod deduplicationMethod;
    public DeduplicateBy deduplicateBy;

    @ExcludeFromPrintableOptions
    public InclusionStrategy inclusionStrategy = InclusionStrategy.SELECTED_ITEMS;

    @ExcludeFromPrintableOptions
    public boolean createIfNotExists;

    public String scope;

    public AddToItemSetOperation() {
        deduplicationMethod = DeduplicationMethod.MD5;
        deduplicateBy = DeduplicateBy.FAMILY;
        // The default scope and batch name carry brace placeholders such as {last_evidence_guid}
        // and {date_time}, the same form that evalParameters resolves in the compound case
        // operation.
        scope = "path-guid:{last_evidence_guid} AND flag:audited";
        itemSetName = "All Items";
        batchName = "{date_time}";
        itemSetDescription = "";
        createIfNotExists = true;
    }

    @Override
    public String getName() {
        return iu.getString("AddToItemSetOperation.Property.Name");
    }

    @Override
    public List<String> getPrerequisites(PrerequisitesActivity activity) {
        List<String> prerequisites = new ArrayList<String>();

        // A name made only of whitespace counts as missing, and the returned list is empty when
        // the name is usable.
        if (itemSetName.trim().length() == 0) {
            prerequisites.add(iu.getString("AddToItemSetOperation.Prerequisites.ItemSetNameMustBeSpecified"));
        }

        return prerequisites;
    }
}
