/*
 * FormOption holds one of these nine element kinds in its type field.
 */
package com.selmevik.automate.utils.models.api.notice;

/**
 * Form Element Type Enum
 */
public enum FormElementType {
    CHECKBOX,
    DATA_UPLOAD,
    DATE,
    DROPDOWN,
    HEADER,
    INPUT,
    NUMBER,
    TEXTAREA,
    TIME;
}
