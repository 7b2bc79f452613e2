package com.selmevik.workflow.core.utils.relativity;

import org.nd4j.shade.jackson.annotation.JsonIgnoreProperties;
import org.nd4j.shade.jackson.annotation.JsonProperty;

/**
 * An error body returned by Relativity: its message and error type.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class RelativityError {
    @JsonProperty("Message")
    private String message;
    @JsonProperty("ErrorType")
    private String errorType;

    public String getMessage() {
        return message;
    }

    public String getErrorType() {
        return errorType;
    }

    public void setErrorType(String errorType) {
        this.errorType = errorType;
    }
}
