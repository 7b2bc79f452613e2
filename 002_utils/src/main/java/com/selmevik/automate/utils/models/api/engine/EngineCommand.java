/*
 * Pairs a Command with an optional job id and operation id, and prints them as one space-separated
 * line.
 */
package com.selmevik.automate.utils.models.api.engine;

import io.swagger.v3.oas.annotations.media.Schema;
import java.io.Serializable;

/**
 * A command for an engine, with the job and operation it applies to.
 */
public class EngineCommand implements Serializable {

    @Schema(description = "Command")
    private Command command;

    @Schema(description = "Job Id")
    private String jobId;

    @Schema(description = "Operation Id")
    private Integer operationId;

    public Command getCommand() {
        return command;
    }

    public void setCommand(Command command) {
        this.command = command;
    }

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public Integer getOperationId() {
        return operationId;
    }

    public void setOperationId(Integer operationId) {
        this.operationId = operationId;
    }

    @Override
    public String toString() {
        // Null job or operation ids are left out: STOP with job j1 and operation 3 prints STOP j1
        // 3, and STOP with only operation 3 prints STOP 3; a null command prints as null.
        return command + (jobId != null ? " " + jobId : "") + (operationId != null ? " " + operationId : "");
    }
}
