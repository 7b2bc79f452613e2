/*
 * Enumerates six profile kinds, from configuration through OCR, as constants.
 */
package com.selmevik.automate.utils.utils.nuix;

public enum ProfileTypeNuix {
    CONFIGURATION,
    PRODUCTION,
    PROCESSING,
    METADATA,
    IMAGING,
    OCR,
}
