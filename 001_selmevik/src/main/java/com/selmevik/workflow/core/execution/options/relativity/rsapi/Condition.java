package com.selmevik.workflow.core.execution.options.relativity.rsapi;

import java.util.List;

/**
 * Body of an RSAPI QueryResult request: the condition text and the fields to return.
 */
public class Condition {
    private String condition;
    private List<String> fields;

    public String getCondition() {
        return condition;
    }

    public void setCondition(String condition) {
        this.condition = condition;
    }

    public List<String> getFields() {
        return fields;
    }

    public void setFields(List<String> fields) {
        this.fields = fields;
    }
}
