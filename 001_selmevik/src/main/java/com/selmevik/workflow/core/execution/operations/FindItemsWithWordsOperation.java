/*
 * Holds the settings for an operation that splits each item's text into words, counts the words
 * whose length falls in a range, and tags items whose count falls in a range. The constructor
 * turns on failed-item tagging and unique-word counting by default.
 */
package com.selmevik.workflow.core.execution.operations;

import com.selmevik.workflow.core.execution.annotations.ExcludeFromPrintableOptions;

@SuppressWarnings("unused")
public class FindItemsWithWordsOperation extends Operation {
    public FindItemsWithWordsOperation() {
        super();

        this.tagFailedItems = true;
        this.failedItemTagName = "Selmevik|Failed Items|Find Items with Words";

        this.countUniqueWordsOnly = true;
    }

    @Override
    public String getName() { return iu.getString("FindItemsWithWordsOperation.Property.Name"); }

    public String scope = "path-guid:{last_evidence_guid} AND content:*";

    /**
     * The default splits on any run of characters that are not ASCII letters or digits, so "a-b
     * c" yields the tokens a, b and c.
     */
    public String splitRegex = "[^a-zA-Z0-9]+";
    public int minWordLength = 3;
    public int maxWordLength = 20;
    public int minWordCount = 5;
    public int maxWordCount = 1000000000;
    public Boolean countUniqueWordsOnly;

    public Boolean tagFailedItems;
    @ExcludeFromPrintableOptions public String failedItemTagName;

    public String responsiveTagName = "Analysis|Items with Words";
}
