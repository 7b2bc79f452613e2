package com.selmevik.automate.utils.models.internal.purview;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import io.swagger.v3.oas.annotations.media.Schema;
import java.io.Serializable;

/**
 * Result of a long-running Microsoft Graph operation.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ResultInfo implements Serializable {

    @Schema(description = "Code")
    private String code;

    @Schema(description = "Message")
    private String message;

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
