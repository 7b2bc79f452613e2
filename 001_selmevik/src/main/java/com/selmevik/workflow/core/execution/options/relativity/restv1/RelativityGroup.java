/*
 * Read-only after construction, since there are no setters: name, keywords and notes are stored
 * exactly as passed, and none is checked for null.
 */
package com.selmevik.workflow.core.execution.options.relativity.restv1;

/**
 * A group to create, with its parameter-evaluated name, keywords and notes.
 */
public class RelativityGroup {
    private String name;
    private String keywords;
    private String notes;

    public RelativityGroup(String name, String keywords, String notes) {
        this.name = name;
        this.keywords = keywords;
        this.notes = notes;
    }

    public String getName() {
        return name;
    }

    public String getKeywords() {
        return keywords;
    }

    public String getNotes() {
        return notes;
    }
}
