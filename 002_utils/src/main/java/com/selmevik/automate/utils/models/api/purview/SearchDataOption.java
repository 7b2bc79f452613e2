package com.selmevik.automate.utils.models.api.purview;

/**
 * Additional data options of a review set search.
 */
public enum SearchDataOption {

    ALL_VERSIONS("allVersions"),
    LINKED_FILES("linkedFiles");

    private final String value;

    SearchDataOption(final String value) {
        this.value = value;
    }

    /**
     * Gives the Microsoft Graph value, for example "allVersions".
     */
    @Override
    public String toString() {
        return value;
    }
}
