package com.selmevik.automate.utils.models.api.notice;

import io.swagger.v3.oas.annotations.media.Schema;
import java.io.Serializable;
import java.util.List;

/**
 * Schema of a notice template as submitted (documentation only: the endpoints read a NoticeTemplate).
 */
public class NoticeTemplateSubmission implements Serializable {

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

    @Schema(description = "Survey Form Options")
    private List<FormOption> surveyFormOptions;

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

    public List<FormOption> getSurveyFormOptions() {
        return surveyFormOptions;
    }

    public void setSurveyFormOptions(List<FormOption> surveyFormOptions) {
        this.surveyFormOptions = surveyFormOptions;
    }
}
