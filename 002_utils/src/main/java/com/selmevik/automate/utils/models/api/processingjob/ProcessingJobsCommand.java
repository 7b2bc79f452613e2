/*
 * Holds one Command to apply to a list of job IDs.
 */
package com.selmevik.automate.utils.models.api.processingjob;

import io.swagger.v3.oas.annotations.media.Schema;
import java.io.Serializable;
import java.util.List;

/**
 * One command for several jobs.
 */
public class ProcessingJobsCommand implements Serializable {

    /**
     * Because this is a List, order is kept and an ID may appear twice; nothing here rejects a
     * null or empty list.
     */
    @Schema(description = "Job Ids")
    private List<String> jobIds;

    @Schema(description = "Command")
    private Command command;

    public List<String> getJobIds() {
        return jobIds;
    }

    public void setJobIds(List<String> jobIds) {
        this.jobIds = jobIds;
    }

    public Command getCommand() {
        return command;
    }

    public void setCommand(Command command) {
        this.command = command;
    }
}
