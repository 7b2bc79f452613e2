/*
 * Graph directory object model that adds an optional deletion time, held as epoch milliseconds.
 */
package com.selmevik.automate.utils.models.internal.purview;

import io.swagger.v3.oas.annotations.media.Schema;

public class DirectoryObject extends MicrosoftGraphObject {
    @Schema(description = "Deleted Date (Epoch)", example = "1641034800000")
    private Long deletedDate;

    public Long getDeletedDate() {
        return deletedDate;
    }

    public void setDeletedDate(Long deletedDate) {
        this.deletedDate = deletedDate;
    }

    /**
     * Bean setter for the JSON property deletedDateTime; it converts an ISO-8601 instant through
     * parseDateTime, and null stays null.
     */
    public void setDeletedDateTime(String deletedDateTime) {
        this.deletedDate = parseDateTime(deletedDateTime);
    }
}
