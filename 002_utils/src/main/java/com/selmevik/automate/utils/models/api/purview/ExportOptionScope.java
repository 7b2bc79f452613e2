/*
 * Export scope; SELECTED_QUERY makes isInvalid require a review set query ID.
 */
package com.selmevik.automate.utils.models.api.purview;

public enum ExportOptionScope {

    ENTIRE_REVIEW_SET,
    SELECTED_QUERY

}
