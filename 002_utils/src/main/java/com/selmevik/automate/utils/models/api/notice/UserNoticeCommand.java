package com.selmevik.automate.utils.models.api.notice;

import io.swagger.v3.oas.annotations.media.Schema;
import java.io.Serializable;

/**
 * A command from a notice recipient, with the survey form key it applies to.
 */
public class UserNoticeCommand implements Serializable {

    @Schema(description = "Command")
    private Command command;

    @Schema(description = "Survey Form Key")
    private String surveyFormKey;

    public Command getCommand() {
        return command;
    }

    public void setCommand(Command command) {
        this.command = command;
    }

    public String getSurveyFormKey() {
        return surveyFormKey;
    }

    public void setSurveyFormKey(String surveyFormKey) {
        this.surveyFormKey = surveyFormKey;
    }
}
