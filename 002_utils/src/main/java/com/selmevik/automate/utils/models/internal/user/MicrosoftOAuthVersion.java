/*
 * Declares two constants, V1 and V2, with ordinals 0 and 1.
 */
package com.selmevik.automate.utils.models.internal.user;

public enum MicrosoftOAuthVersion {
    V1,
    V2
}
