package com.selmevik.automate.utils.utils.ecc.responses.jobs;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import java.util.List;

/**
 * A page of ECC jobs, with the link to the next page.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Jobs {

    private List<Job> jobs;

    private String next;

    public List<Job> getJobs() {
        return jobs;
    }

    public void setJobs(List<Job> jobs) {
        this.jobs = jobs;
    }

    public String getNext() {
        return next;
    }

    public void setNext(String next) {
        this.next = next;
    }
}
