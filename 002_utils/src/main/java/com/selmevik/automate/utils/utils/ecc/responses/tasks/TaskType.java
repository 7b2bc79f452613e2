/*
 * Maps the nine task type strings from JSON to constants, several of which contain spaces, such as
 * "Collect and Delete". Each annotated JSON name equals its description, so getDescription returns
 * the exact string Jackson reads and writes.
 */
package com.selmevik.automate.utils.utils.ecc.responses.tasks;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

@JsonIgnoreProperties(ignoreUnknown = true)
public enum TaskType {
    @JsonProperty("Collect")
    COLLECT("Collect"),
    /**
     * The JSON name keeps spaces and mixed case, so under default settings a response value of
     * "COLLECT_AND_DELETE" would not match this constant.
     */
    @JsonProperty("Collect and Delete")
    COLLECT_AND_DELETE("Collect and Delete"),
    @JsonProperty("Delete")
    DELETE("Delete"),
    @JsonProperty("Deploy")
    DEPLOY("Deploy"),
    @JsonProperty("Disk Image")
    DISK_IMAGE("Disk Image"),
    @JsonProperty("Launch Command")
    LAUNCH_COMMAND("Launch Command"),
    @JsonProperty("Network Capture")
    NETWORK_CAPTURE("Network Capture"),
    @JsonProperty("Relocate")
    RELOCATE("Relocate"),
    @JsonProperty("Survey")
    SURVEY("Survey");

    private final String description;

    TaskType(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
