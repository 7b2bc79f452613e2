package com.selmevik.automate.utils.models.api.notice;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.LinkedHashSet;

/**
 * Model representing a notice's survey elements.
 */
public class FormOption {
    /**
     * Primitive boolean, so an unset value reads as false rather than null.
     */
    @Schema(description = "Is Form Option Enabled?", example = "true")
    private boolean enabled;

    @Schema(description = "Is Form Option Optional?", example = "false")
    private boolean optional;

    @Schema(description = "Form Option Type")
    private FormElementType type;

    @Schema(description = "Form Option Key", example = "11111111-1111-1111-1111-111111111111")
    private String key;

    @Schema(description = "Form Option Title", example = "Relevant Section Title")
    private String title;

    @Schema(description = "Form Option Description", example = "Do you have any relevant data")
    private String description;

    @Schema(description = "Form Option Label", example = "RelevantData")
    private String label;

    /**
     * Braced placeholders name the parts, for example "{legal_hold_name} - {notice_subject} -
     * {custodian_name}".
     */
    @Schema(description = "Form Option Model Naming Pattern", example = "{legal_hold_name} - {notice_subject} - {custodian_name}")
    private String modelNamingPattern;

    @Schema(description = "Form Option Value", example = "Yes")
    private String value;

    /**
     * LinkedHashSet keeps the first-seen order and drops repeats. For example, Yes, No, Yes is
     * stored as Yes, No.
     */
    @Schema(description = "Form Option Allowed Values", example = "[\"Yes\",\"No\",\"Maybe\"]")
    private LinkedHashSet<String> allowedValues;

    /**
     * Constructor.
     */
    public FormOption() {
    }

    /**
     * Copy constructor.
     *
     * @param obj Form option to copy.
     */
    public FormOption(FormOption obj) {
        // obj must not be null. Strings and the enum are shared with obj because they cannot
        // change.
        enabled = obj.enabled;
        optional  = obj.optional;
        type = obj.type;
        key = obj.key;
        title = obj.title;
        description = obj.description;
        label = obj.label;
        modelNamingPattern = obj.modelNamingPattern;
        value = obj.value;
        // The set is copied, so editing one option's allowed values leaves the other unchanged.
        // Null stays null.
        if (obj.allowedValues != null) {
            allowedValues = new LinkedHashSet<>(obj.allowedValues);
        }

    }

    /**
     * Get enabled.
     *
     * @return Enabled.
     */
    public boolean getEnabled() {
        return enabled;
    }

    /**
     * Set enabled.
     *
     * @param enabled Enabled.
     */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Get optional.
     *
     * @return Optional.
     */
    public boolean getOptional() {
        return optional;
    }

    /**
     * Set optional.
     *
     * @param optional Optional.
     */
    public void setOptional(boolean optional) {
        this.optional = optional;
    }

    /**
     * Get type.
     *
     * @return Type.
     */
    public FormElementType getType() {
        return type;
    }

    /**
     * Set type.
     *
     * @param type Type.
     */
    public void setType(FormElementType type) {
        this.type = type;
    }

    /**
     * Get key.
     *
     * @return Key.
     */
    public String getKey() {
        return key;
    }

    /**
     * Set key.
     *
     * @param key Key.
     */
    public void setKey(String key) {
        this.key = key;
    }

    /**
     * Get title.
     *
     * @return Title.
     */
    public String getTitle() {
        return title;
    }

    /**
     * Set title.
     *
     * @param title Title.
     */
    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Get description.
     *
     * @return Description.
     */
    public String getDescription() {
        return description;
    }

    /**
     * Set description.
     *
     * @param description Description.
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Get label.
     *
     * @return Label.
     */
    public String getLabel() {
        return label;
    }

    /**
     * Set label.
     *
     * @param label Label.
     */
    public void setLabel(String label) {
        this.label = label;
    }

    /**
     * Get model naming pattern.
     *
     * @return Model naming pattern.
     */
    public String getModelNamingPattern() {
        return modelNamingPattern;
    }

    /**
     * Set model naming pattern.
     *
     * @param modelNamingPattern Model naming pattern.
     */
    public void setModelNamingPattern(String modelNamingPattern ) {
        this.modelNamingPattern = modelNamingPattern;
    }

    /**
     * Get value.
     *
     * @return Value.
     */
    public String getValue() {
        return value;
    }

    /**
     * Set value.
     *
     * @param value Value.
     */
    public void setValue(String value) {
        this.value = value;
    }

    /**
     * Get allowed Values.
     *
     * @return Allowed Values.
     */
    public LinkedHashSet<String> getAllowedValues() {
        // Returns the stored set itself, not a copy.
        return allowedValues;
    }

    /**
     * Set allowed Values.
     *
     * @param allowedValues Allowed Values.
     */
    public void setAllowedValues(LinkedHashSet<String> allowedValues) {
        // Keeps the caller's set by reference.
        this.allowedValues = allowedValues;
    }
}
