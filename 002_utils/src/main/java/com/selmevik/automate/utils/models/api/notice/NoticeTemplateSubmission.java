package com.selmevik.automate.utils.models.api.notice;

import io.swagger.v3.oas.annotations.media.Schema;
import java.io.Serializable;
import java.util.List;

/**
 * Schema of a notice template as submitted (documentation only: the endpoints read a NoticeTemplate).
 */
public class NoticeTemplateSubmission implements Serializable {

    @Schema(description = "Survey Form Options")
    private List<FormOption> surveyFormOptions;

    public List<FormOption> getSurveyFormOptions() {
        return surveyFormOptions;
    }

    public void setSurveyFormOptions(List<FormOption> surveyFormOptions) {
        this.surveyFormOptions = surveyFormOptions;
    }
}
