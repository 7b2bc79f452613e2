/*
 * Serializable pairing of an ID with a list of LogEventModel entries. Both fields start null, and
 * the setters store what they are given without copying.
 */
package com.selmevik.automate.utils.models.internal.logging;

import java.io.Serializable;
import java.util.List;

public class ServerLogEventsModel implements Serializable {

    private String id;

    private List<LogEventModel> logs;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public List<LogEventModel> getLogs() {
        return logs;
    }

    public void setLogs(List<LogEventModel> logs) {
        this.logs = logs;
    }
}
