package com.selmevik.automate.utils.utils.ecc.responses.filter;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * One condition of an ECC filter request: a field and the value it must have.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Filter {

    private String field;

    private Object value;

    public Filter() {
    }

    public Filter(String field, Object value) {
        this.field = field;
        this.value = value;
    }

    public String getField() {
        return field;
    }

    public void setField(String field) {
        this.field = field;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }
}
