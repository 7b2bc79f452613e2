/*
 * Replaces the inherited code, title and message in JSON with a key and an optional map of string
 * values.
 */
package com.selmevik.automate.utils.api.response;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.Map;

/**
 * Hides the three inherited fields from JSON, so only key, values and redirectUrl are written; the
 * constructors here leave code at 0 and title and message null.
 */
@JsonIgnoreProperties({"code", "message", "title"})
public class TranslationResponseStatus extends ResponseStatus implements Serializable {

    @Schema(description = "Response Key", example = "sampleKey")
    private String key;

    @Schema(description = "Response Values", example = "{\"exception\":\"com.sun.mail.util.MailConnectException\"}")
    private Map<String, String> values;

    public TranslationResponseStatus() {
    }

    public TranslationResponseStatus(String key) {
        this.key = key;
    }

    public TranslationResponseStatus(String key, Map<String, String> values) {
        this.key = key;
        this.values = values;
    }

    @JsonProperty
    public String getKey() {
        return key;
    }

    @JsonProperty
    @JsonInclude(JsonInclude.Include.NON_NULL)
    public Map<String, String> getValues() {
        return values;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setValues(Map<String, String> values) {
        this.values = values;
    }
}
