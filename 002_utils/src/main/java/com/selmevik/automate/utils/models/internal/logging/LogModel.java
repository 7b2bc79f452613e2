/*
 * Serializable holder for a single log text whose getter and setter are both marked as Jackson
 * properties.
 */
package com.selmevik.automate.utils.models.internal.logging;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;

public class LogModel implements Serializable {

    private String log;

    @JsonProperty
    public String getLog() {
        return log;
    }

    @JsonProperty
    public void setLog(String log) {
        this.log = log;
    }
}
