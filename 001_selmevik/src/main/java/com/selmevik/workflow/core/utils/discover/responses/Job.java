/*
 * Holds one job as a bean: a status text, a finish date kept as text rather than a parsed date,
 * and the list of its stages.
 */
package com.selmevik.workflow.core.utils.discover.responses;

import java.util.List;

/**
 * An RPF job: status, finish date (null while running) and its stages.
 */
public class Job {
    private String status;
    private String dateFinished;
    private List<Stage> stages;

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getDateFinished() {
        return dateFinished;
    }

    public void setDateFinished(String dateFinished) {
        this.dateFinished = dateFinished;
    }

    /**
     * Returns the stored list itself, not a copy, so changes made to it show in the job.
     */
    public List<Stage> getStages() {
        return stages;
    }

    public void setStages(List<Stage> stages) {
        this.stages = stages;
    }
}
