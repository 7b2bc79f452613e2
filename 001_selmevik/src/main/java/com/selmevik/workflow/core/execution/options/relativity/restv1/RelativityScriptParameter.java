package com.selmevik.workflow.core.execution.options.relativity.restv1;

import com.google.gson.annotations.SerializedName;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class RelativityScriptParameter implements Serializable {
    /**
     * Transient, so Gson skips it. A Java-deserialized instance gets it as null because field
     * initializers are not rerun, and toDisplayValue then has nothing to format with.
     */
    protected transient InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");
    @SerializedName("Name")
    private String name;

    /**
     * Reads either Identifier or Id from JSON; Gson always writes Identifier.
     */
    @SerializedName(value = "Identifier", alternate = "Id")
    private String identifier;

    /**
     * Boxed, so a missing IsRequired stays null rather than false; callers must handle null.
     */
    @SerializedName("IsRequired")
    private Boolean isRequired;

    @SerializedName("Type")
    private String type;

    @SerializedName("PossibleValues")
    private List<PossibleScriptValue> possibleValues;

    /**
     * Gets name.
     *
     * @return Value of name.
     */
    public String getName() {
        return name;
    }

    /**
     * Sets new name.
     *
     * @param name New value of name.
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Gets identifier.
     *
     * @return Value of identifier.
     */
    public String getIdentifier() {
        return identifier;
    }

    /**
     * Sets new identifier.
     *
     * @param identifier New value of identifier.
     */
    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    /**
     * Gets required.
     *
     * @return Value of required.
     */
    public Boolean getRequired() {
        return isRequired;
    }

    /**
     * Sets new required.
     *
     * @param required New value of required.
     */
    public void setRequired(Boolean required) {
        isRequired = required;
    }

    /**
     * Gets type.
     *
     * @return Value of type.
     */
    public String getType() {
        return type;
    }

    /**
     * Sets new type.
     *
     * @param type New value of type.
     */
    public void setType(String type) {
        this.type = type;
    }

    /**
     * Gets possiblevalues
     *
     * @return value of possible values
     */
    public List<PossibleScriptValue> getPossibleValues() {
        return possibleValues;
    }

    /**
     * sets list of possible values
     *
     * @param possibleValues value for possible values
     */
    public void setPossibleValues(List<PossibleScriptValue> possibleValues) {
        this.possibleValues = possibleValues;
    }

    /***
     * String representation for exception display
     */
    public String toDisplayValue() {
        String toDisplay;
        // A null list and an empty list both fall back to the type. A null type prints as 'null',
        // e.g. type Text gives the argument 'Text'.
        if (possibleValues == null || possibleValues.size() == 0) {
            toDisplay = iu.getFormattedString("Relativity.Exception.Type", "'" + this.getType() + "'");
        } else {
            // Each entry is rendered with toDisplayString and joined with comma and space, so two
            // values give "A, B".
            List<String> possibleValuesArray = new ArrayList<>();
            for (PossibleScriptValue value : possibleValues) {
                possibleValuesArray.add(value.toDisplayString());
            }
            toDisplay = iu.getFormattedString("Relativity.Exception.PossibleValues", String.join(", ", possibleValuesArray));
        }
        return toDisplay;
    }

    @Override
    public String toString() {
        return "RelativityScriptParameter{" +
                "name='" + name + '\'' +
                ", identifier='" + identifier + '\'' +
                ", isRequired=" + isRequired +
                ", type='" + type + '\'' +
                ", possibleValues=" + possibleValues +
                '}';
    }
}
