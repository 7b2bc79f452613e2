/*
 * Wraps a single mime type string as a serializable body; the field is null until setMimeType is
 * called, and nothing here checks its format.
 */
package com.selmevik.automate.utils.models.api.processingjob;

import io.swagger.v3.oas.annotations.media.Schema;
import java.io.Serializable;

/**
 * A mime type whose icon is asked for.
 */
public class OperationMimeType implements Serializable {

    @Schema(description = "Mime Type")
    private String mimeType;

    public String getMimeType() {
        return mimeType;
    }

    public void setMimeType(String mimeType) {
        this.mimeType = mimeType;
    }
}
