/*
 * Enum with one constant, CODE, for printable option styles.
 */
package com.selmevik.automate.utils.workflow;

public enum PrintableOptionStyle {
    CODE
}
