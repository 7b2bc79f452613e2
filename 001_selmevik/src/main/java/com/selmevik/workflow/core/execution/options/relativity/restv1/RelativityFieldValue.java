package com.selmevik.workflow.core.execution.options.relativity.restv1;

import com.google.gson.annotations.SerializedName;

/**
 * One field value of an Object Manager object; the field is given by its artifact ID and name.
 */
public class RelativityFieldValue {
    @SerializedName("Field")
    private EligibleObject field;
    @SerializedName("Value")
    private Object value;

    public EligibleObject getField() {
        return field;
    }

    public Object getValue() {
        return value;
    }
}
