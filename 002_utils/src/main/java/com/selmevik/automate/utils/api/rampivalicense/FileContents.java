/*
 * Bean wrapping one string of file text for the API; it records no encoding or size.
 */
package com.selmevik.automate.utils.api.rampivalicense;

import io.swagger.v3.oas.annotations.media.Schema;
import java.io.Serializable;

/**
 * Text contents of an uploaded file.
 */
public class FileContents implements Serializable {

    @Schema(description = "Contents")
    private String contents;

    public String getContents() {
        return contents;
    }

    public void setContents(String contents) {
        this.contents = contents;
    }
}
