/*
 * Pairs each export format with the camel-case string that toString returns. forValue scans every
 * constant for an exact match, so "fileInfo" gives FILE_INFO, while no match or null gives null.
 */
package com.selmevik.automate.utils.models.api.purview;

public enum ExportFormatOption {

    ORIGINAL_FILES("originalFiles"),
    FILE_INFO("fileInfo"),
    TAGS("tags"),
    TEXT("text"),
    PDF_REPLACEMENT("pdfReplacement");

    private final String value;

    ExportFormatOption(final String value) {
        this.value = value;
    }

    public static ExportFormatOption forValue(final String value) {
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
