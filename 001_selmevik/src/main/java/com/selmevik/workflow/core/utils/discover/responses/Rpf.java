/*
 * Holds the list of jobs, which the getter returns as stored, not copied.
 */
package com.selmevik.workflow.core.utils.discover.responses;

import java.util.List;

public class Rpf {
    private List<Job> jobs;

    public List<Job> getJobs() {
        return jobs;
    }

    public void setJobs(List<Job> jobs) {
        this.jobs = jobs;
    }
}
