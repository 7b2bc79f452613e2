/*
 * Holds an editable notice template, with permission data from UserPermissionModel, and answers
 * two questions about its survey form: whether it has any options, and whether any of them is a
 * data upload. The version string can be regenerated at random, so each change gets a new and
 * distinct version.
 */
package com.selmevik.automate.utils.models.api.notice;

import com.selmevik.automate.utils.api.internal.permission.UserPermissionModel;
import com.selmevik.automate.utils.models.api.processingjob.Parameter;
import io.swagger.v3.oas.annotations.media.Schema;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A legal hold notice template: subject, message, parameters and survey form.
 */
public class NoticeTemplate extends UserPermissionModel {

    @Schema(description = "Id")
    private String id;

    @Schema(description = "Name")
    private String name;

    @Schema(description = "Description")
    private String description;

    @Schema(description = "Type")
    private NoticeType type;

    @Schema(description = "Subject")
    private String subject;

    @Schema(description = "Message")
    private String message;

    @Schema(description = "Parameters")
    private Map<String, Parameter> parameters;

    @Schema(description = "Survey Form Options")
    private List<FormOption> surveyFormOptions;

    /**
     * Boxed Boolean, so it may be null as well as true or false; nothing here treats null as
     * either.
     */
    @Schema(description = "Enabled")
    private Boolean enabled;

    @Schema(description = "Version")
    private String version;

    /**
     * Relies entirely on UserPermissionModel's clone and casts the result back to this type.
     */
    @Override
    public NoticeTemplate clone() {
        return (NoticeTemplate) super.clone();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public NoticeType getType() {
        return type;
    }

    public void setType(NoticeType type) {
        this.type = type;
    }

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public Map<String, Parameter> getParameters() {
        return parameters;
    }

    public void setParameters(Map<String, Parameter> parameters) {
        this.parameters = parameters;
    }

    public List<FormOption> getSurveyFormOptions() {
        return surveyFormOptions;
    }

    public void setSurveyFormOptions(List<FormOption> surveyFormOptions) {
        this.surveyFormOptions = surveyFormOptions;
    }

    public Boolean getEnabled() {
        return enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * False for both a null list and an empty one, so callers need not check for null first.
     */
    public boolean hasSurveyFormOptions() {
        return surveyFormOptions != null && !surveyFormOptions.isEmpty();
    }

    /**
     * A notice needs a data repository when its survey asks for a data upload.
     */
    public boolean requiresDataRepository() {
        // Returns on the first DATA_UPLOAD option found; a null or empty list, or a list with no
        // such option, gives false. When the second option is a data upload, the loop stops there
        // without reading the rest.
        if (surveyFormOptions != null) {
            for (FormOption option : surveyFormOptions) {
                if (option.getType() == FormElementType.DATA_UPLOAD) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Gives the template a new version, so notices can tell which version they were built from.
     */
    public void resetVersion() {
        // Each call yields a fresh random UUID string, so in practice two resets never give the
        // same value; setVersion can still put back any given string.
        version = UUID.randomUUID().toString();
    }
}
