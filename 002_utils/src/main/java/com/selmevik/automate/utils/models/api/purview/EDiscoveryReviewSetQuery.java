package com.selmevik.automate.utils.models.api.purview;

import com.selmevik.automate.utils.models.internal.purview.EDiscoveryObject;
import io.swagger.v3.oas.annotations.media.Schema;

/**
 * A saved query of a review set.
 */
public class EDiscoveryReviewSetQuery extends EDiscoveryObject {

    @Schema(description = "Content Query")
    private String contentQuery;

    public String getContentQuery() {
        return contentQuery;
    }

    public void setContentQuery(String contentQuery) {
        this.contentQuery = contentQuery;
    }
}
