/*
 * Maps each structure to a short string that toString returns, and forValue does the reverse, so
 * "pst" gives LOOSE_FILES_AND_PST and no match gives null. Only CONDENSED_DIRECTORY keeps the TEXT
 * and PDF_REPLACEMENT formats through normalizeFields.
 */
package com.selmevik.automate.utils.models.api.purview;

public enum ExportStructure {

    NONE("none"),
    LOOSE_FILES_AND_PST("pst"),
    CONDENSED_DIRECTORY("directory");

    private final String value;

    ExportStructure(final String value) {
        this.value = value;
    }

    public static ExportStructure forValue(final String value) {
        for (final var option : values()) {
            if (option.value.equals(value)) {
                return option;
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return value;
    }

}
