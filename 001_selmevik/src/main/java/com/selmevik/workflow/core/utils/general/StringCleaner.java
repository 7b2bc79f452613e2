package com.selmevik.workflow.core.utils.general;

/**
 * Cleans user-entered text before it is used in names the engine writes to disk.
 */
public class StringCleaner {

    /**
     * Document IDs become file names, so every character other than letters, digits, '.', '-' and
     * '_' is replaced by '_' ("Case 1/A-" gives "Case_1_A-"); surrounding blanks are dropped first.
     */
    public static String cleanDocumentIdPrefix(String documentIdPrefix) {
        return documentIdPrefix.trim().replaceAll("[^A-Za-z0-9._-]", "_");
    }
}
