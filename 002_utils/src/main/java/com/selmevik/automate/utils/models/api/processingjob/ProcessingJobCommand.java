/*
 * Carries a command for a processing job, with an optional operation ID and an optional
 * auto-archive flag, as a serializable bean with Swagger schema annotations.
 */
package com.selmevik.automate.utils.models.api.processingjob;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;

public class ProcessingJobCommand implements Serializable {
    @Schema(description = "Command")
    private Command command;
    /**
     * The Integer and Boolean wrapper types let these fields stay null when omitted, so a missing
     * value is not confused with 0 or false.
     */
    @Schema(description = "Operation ID", example = "5")
    private Integer operationId;
    @Schema(description = "Auto Archive", example = "true")
    private Boolean autoArchive;

    /**
     * The no-argument constructor leaves all three fields null.
     */
    public ProcessingJobCommand(){

    }

    public ProcessingJobCommand(Command command){
        this.command = command;
    }

    public Command getCommand() {
        return command;
    }

    public void setCommand(Command command) {
        this.command = command;
    }

    public Integer getOperationId() {
        return operationId;
    }

    public void setOperationId(Integer operationId) {
        this.operationId = operationId;
    }

    public Boolean getAutoArchive() {
        return autoArchive;
    }

    public void setAutoArchive(Boolean autoArchive) {
        this.autoArchive = autoArchive;
    }
}
