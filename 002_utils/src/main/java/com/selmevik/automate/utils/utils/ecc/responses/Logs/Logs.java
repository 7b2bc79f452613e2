/*
 * Wraps the ECC log entries that Jackson reads from a response. The list is null when the JSON has
 * no logs field.
 */
package com.selmevik.automate.utils.utils.ecc.responses.Logs;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import java.util.List;

/**
 * A page of ECC log entries.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Logs {

    private List<Log> logs;

    public List<Log> getLogs() {
        return logs;
    }

    public void setLogs(List<Log> logs) {
        this.logs = logs;
    }
}
