/*
 * Maps one ECC log entry through Jackson to its date and description, ignoring unknown JSON
 * properties.
 */
package com.selmevik.automate.utils.utils.ecc.responses.Logs;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One ECC log entry.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Log {

    /**
     * The date is kept as raw text, and nothing here parses it.
     */
    private String date;

    private String description;

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
