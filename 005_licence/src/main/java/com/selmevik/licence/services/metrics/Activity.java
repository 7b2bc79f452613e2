package com.selmevik.licence.services.metrics;

/**
 * Kind of volume reported in a session metrics event.
 */
public enum Activity {
    EXPORT,
    LOAD,
    OCR,
    TRANSFER
}
