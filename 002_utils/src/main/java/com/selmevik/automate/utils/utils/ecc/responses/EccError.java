/*
 * Maps the error body of an ECC API response through Jackson to a numeric code and a message,
 * ignoring any other JSON properties.
 */
package com.selmevik.automate.utils.utils.ecc.responses;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Error body of an ECC API response.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class EccError {

    /**
     * Primitive int, so a body without a code reads as 0.
     */
    private int code;

    private String message;

    public int getCode() {
        return code;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }
}
