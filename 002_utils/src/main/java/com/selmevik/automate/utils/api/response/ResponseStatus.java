/*
 * Carries a numeric code, a title and a message for an API reply, plus an optional redirect URL
 * that only its setter fills. The three-argument constructor makes the message end in a period,
 * and toString joins the non-empty parts into one line.
 */
package com.selmevik.automate.utils.api.response;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;

public class ResponseStatus implements Serializable {

    @Schema(description = "Response Code", example = "400")
    private int code;

    @Schema(description = "Response Message", example = "Sample error response message")
    private String message;

    @Schema(description = "Response Title", example = "errorMessageId")
    private String title;

    @Schema(description = "Redirect URL", example = "https://example.com/logout")
    private String redirectUrl;

    public ResponseStatus() {
    }

    /**
     * Passes an empty title, which toString then leaves out.
     */
    public ResponseStatus(int code, String message) {
        this(code, "", message);
    }

    public ResponseStatus(int code, String title, String message) {
        this.code = code;
        this.message = message;
        // Adds a final period only to a non-empty message that lacks one: "Not found" becomes "Not
        // found.", while null, "" and "Done." stay as they are; setMessage below does not do this.
        if (this.message != null && this.message.length() > 0 && !this.message.endsWith(".")){
            this.message += ".";
        }
        this.title = title;
    }

    @JsonProperty
    public String getTitle() {
        return title;
    }

    @JsonProperty
    public int getCode() {
        return code;
    }

    @JsonProperty
    public String getMessage() {
        return message;
    }

    @JsonProperty
    public String getRedirectUrl() {
        return redirectUrl;
    }

    @JsonProperty
    public void setRedirectUrl(String redirectUrl) {
        this.redirectUrl = redirectUrl;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String toString() {
        String response = "";
        // A code of zero or less is left out. For example, code 400 with an empty title and the
        // message "Bad input." gives "Code 400, Bad input.".
        if (code > 0){
            response = "Code " + code;
        }
        if (title != null && title.length() > 0){
            if (response.length() > 0){
                response += ", ";
            }
            response += title;
        }
        if (message != null && message.length() > 0){
            if (response.length() > 0){
                response += ", ";
            }
            response += message;
        }
        return response;
    }

}
