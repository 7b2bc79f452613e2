/*
 * Lists the kinds of value a Parameter reports through getType.
 */
package com.selmevik.automate.utils.models.api.processingjob;

enum ParameterType {
    TEXT,
    TEXT_MASKED,
    TEXT_PROTECTED,
    INTEGER,
    BOOLEAN,
    DATE,
    DATE_TIME,
    DATA_SET,
    LEGAL_HOLD,
    LOCK,
}
