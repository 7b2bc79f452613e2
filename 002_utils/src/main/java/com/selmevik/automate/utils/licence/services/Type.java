/*
 * Enumerates session event kinds: start, metrics, end and ping.
 */
package com.selmevik.automate.utils.licence.services;

public enum Type {
    SESSION_START,
    SESSION_METRICS,
    SESSION_END,
    SESSION_PING
}
