/*
 * Represents one named job parameter as exposed over the public API, holding its name, friendly
 * name, value, description, regex and min/max bounds as strings. It can be built empty, by copying
 * another instance, from a name and value, or from a workflow Parameter whose protected value is
 * read with a fallback to an empty string. Every type check builds a throwaway StaticParameter
 * from the current name and value. So the type, sensitivity and a missing friendly name are worked
 * out again on each call and never stored. The matching setters accept these derived properties
 * from JSON and discard them.
 */
package com.selmevik.automate.utils.models.api.processingjob;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.selmevik.automate.utils.exceptions.ParameterException;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.workflow.StaticParameter;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;

/**
 * Parameter public API model
 */
public class Parameter implements Serializable, Cloneable {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(Parameter.class);

    @Schema(description = "Parameter Mame", example = "{sample_param}")
    private String name;
    @Schema(description = "Parameter Friendly Name", example = "Sample Parameter")
    private String friendlyName;
    @Schema(description = "Parameter Value", example = "Value1234")
    private String value;
    @Schema(description = "Parameter Description", example = "This is a sample parameter")
    private String description;
    @Schema(description = "Parameter Regex", example = "\\w+")
    private String regex;
    @Schema(description = "Parameter Min Value", example = "0")
    private String min;
    @Schema(description = "Parameter Max Value", example = "99")
    private String max;

    public Parameter() {
    }

    /**
     * Copies all seven fields; a null friendly name stays null, so getFriendlyName keeps deriving
     * it from the name.
     */
    public Parameter(Parameter o) {
        name = o.name;
        friendlyName = o.friendlyName;
        value = o.value;
        description = o.description;
        regex = o.regex;
        min = o.min;
        max = o.max;
    }

    public Parameter(String name, String value) {
        this.name = name;
        this.value = value;
        // friendlyName is still null at this point, so getFriendlyName derives it from the name
        // and this line stores the result; a later setName does not update it.
        this.friendlyName = getFriendlyName();
    }

    public Parameter clone() {
        try {
            // Object.clone gives a field-by-field copy, which is enough here because every field
            // is an immutable String.
            return (Parameter) super.clone();
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }

    public Parameter(com.selmevik.automate.utils.workflow.Parameter parameter) {
        name = parameter.getName();
        friendlyName = parameter.getFriendlyName();

        try {
            // If reading the protected value throws, the value becomes an empty string rather than
            // null; ProcessingJob's masking leaves empty values as they are.
            value = parameter.getProtectedValue();
        } catch (ParameterException e) {
            value = "";
        }

        description = parameter.getDescription();
        regex = parameter.getRegex();
        min = parameter.getMin();
        max = parameter.getMax();
    }

    @Schema(description = "Parameter Type", example = "TEXT")
    public ParameterType getType() {
        if (isMasked()) {
            return ParameterType.TEXT_MASKED;
        }

        if (isProtected()) {
            return ParameterType.TEXT_PROTECTED;
        }

        if (isNumber()) {
            return ParameterType.INTEGER;
        }

        if (isDate()) {
            return ParameterType.DATE;
        }

        if (isDateTime()) {
            return ParameterType.DATE_TIME;
        }

        if (isBoolean()) {
            return ParameterType.BOOLEAN;
        }

        if (isDataSet()) {
            return ParameterType.DATA_SET;
        }

        if (isLegalHold()) {
            return ParameterType.LEGAL_HOLD;
        }

        if (isLock()) {
            return ParameterType.LOCK;
        }

        return ParameterType.TEXT;
    }

    @JsonIgnore
    public boolean isProtected() {
        // Each of these checks builds a new StaticParameter from the current name and value, so
        // the answer follows any change made through setName or setValue.
        return new StaticParameter(name, value).isProtected();
    }

    @JsonIgnore
    public boolean isMasked() {
        return new StaticParameter(name, value).isMasked();
    }

    @JsonIgnore
    public boolean isNumber() {
        return new StaticParameter(name, value).isNumber();
    }

    @JsonIgnore
    public boolean isBoolean() {
        return new StaticParameter(name, value).isBoolean();
    }

    @JsonIgnore
    public boolean isDate() {
        return new StaticParameter(name, value).isDate();
    }

    @JsonIgnore
    public boolean isDateTime() {
        return new StaticParameter(name, value).isDateTime();
    }

    @JsonIgnore
    public boolean isDataSet() {
        return new StaticParameter(name, value).isDataSet();
    }

    @JsonIgnore
    public boolean isLegalHold() {
        return new StaticParameter(name, value).isLegalHold();
    }

    @JsonIgnore
    public boolean isFile() {
        return new StaticParameter(name, value).isFile();
    }

    @JsonIgnore
    public boolean isLock() {
        return new StaticParameter(name, value).isLock();
    }

    @Schema(description = "Is Parameter Sensitive?", example = "false")
    public boolean isSensitive() {
        // True when either sensitivity check holds; it is not marked JsonIgnore, so it appears in
        // JSON output, while its setter ignores incoming values.
        return isMasked() || isProtected();
    }

    // for JSON deserialization
    public void setProtected(boolean protectedFlag) {
    }

    // for JSON deserialization
    public void setMasked(boolean maskedFlag) {
    }

    // for JSON deserialization
    public void setType(String type) {
    }

    // for JSON deserialization
    public void setSensitive(boolean sensitive) {
    }

    public String getFriendlyName() {
        // A null friendly name is derived from the name on every call through a temporary
        // StaticParameter and is not stored; an empty string counts as set and is returned
        // unchanged.
        if (friendlyName == null) {
            com.selmevik.automate.utils.workflow.Parameter dummyParameter = new StaticParameter(name, value);
            dummyParameter.setFriendlyNameFromName();
            return dummyParameter.getFriendlyName();
        }

        return friendlyName;
    }

    @JsonIgnore
    public String getFriendlyNameAndName() {
        // Only an empty friendly name yields the bare name; otherwise, for friendly name Sample
        // Parameter and name {sample_param}, the result is Sample Parameter / {sample_param}, with
        // a null friendly name first derived from the name.
        if(friendlyName != null && friendlyName.length() == 0) {
            return name;
        } else {
            return getFriendlyName() + " / " + name;
        }
    }

    public void setFriendlyName(String friendlyName) {
        this.friendlyName = friendlyName;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getRegex() {
        return regex;
    }

    public void setRegex(String regex) {
        this.regex = regex;
    }

    public String getMin() {
        return min;
    }

    public void setMin(String min) {
        this.min = min;
    }

    public String getMax() {
        return max;
    }

    public void setMax(String max) {
        this.max = max;
    }
}
