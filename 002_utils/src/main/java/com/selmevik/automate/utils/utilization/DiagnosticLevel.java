package com.selmevik.automate.utils.utilization;

/**
 * How much utilization data is sent to the licence server; the int form is the stored option value.
 */
public enum DiagnosticLevel {
    NONE,
    REQUIRED,
    OPTIONAL,
    ENHANCED;

    public int toInt() {
        return ordinal();
    }
}
