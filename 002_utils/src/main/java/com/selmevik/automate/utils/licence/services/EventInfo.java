package com.selmevik.automate.utils.licence.services;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Serializable;
import java.util.Map;

/**
 * A licence session event sent to the licence server.
 */
public class EventInfo implements Serializable {

    private long date;
    private String sessionId;
    private String subSessionId;
    private Type type;
    private Map<String, Object> properties;

    /**
     * Derived from the session, sub-session, type and date, so the same event keeps its id after
     * being stored or sent.
     */
    @JsonIgnore
    public String getId() {
        return sessionId + ":" + (subSessionId == null ? "" : subSessionId) + ":" + type + ":" + date;
    }

    public long getDate() {
        return date;
    }

    public void setDate(long date) {
        this.date = date;
    }

    public String getSessionId() {
        return sessionId;
    }

    public void setSessionId(String sessionId) {
        this.sessionId = sessionId;
    }

    public String getSubSessionId() {
        return subSessionId;
    }

    public void setSubSessionId(String subSessionId) {
        this.subSessionId = subSessionId;
    }

    public Type getType() {
        return type;
    }

    public void setType(Type type) {
        this.type = type;
    }

    public Map<String, Object> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, Object> properties) {
        this.properties = properties;
    }
}
