/*
 * Names the two output formats, JSON and plain text, as constants.
 */
package com.selmevik.automate.utils.utils.nuix;

public enum Format {
    JSON,
    TEXT,
}
