/*
 * Reads the error_description field of an error JSON body through Jackson. Other fields, such as
 * error, are skipped by ignoreUnknown instead of failing the parse.
 */
package com.selmevik.automate.utils.models.internal.user;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import java.io.Serializable;

/**
 * An OAuth error response.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ErrorModel implements Serializable {

    @JsonProperty("error_description")
    private String errorDescription;

    public String getErrorDescription() {
        return errorDescription;
    }

    public void setErrorDescription(String errorDescription) {
        this.errorDescription = errorDescription;
    }
}
