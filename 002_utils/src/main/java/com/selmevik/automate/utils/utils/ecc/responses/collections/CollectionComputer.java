/*
 * One computer in a collection response, holding its name, its ID and the jobs run on it. It is
 * read from JSON with unknown properties ignored. toString prints the job list through each job's
 * own toString.
 */
package com.selmevik.automate.utils.utils.ecc.responses.collections;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CollectionComputer {

    private String computerName;
    private String computerId;
    /**
     * Holds exactly the list that was set, or null if the JSON had no jobs field.
     */
    private List<CollectionJob> jobs;

    public String getComputerName() {
        return computerName;
    }

    public void setComputerName(String computerName) {
        this.computerName = computerName;
    }

    public String getComputerId() {
        return computerId;
    }

    public void setComputerId(String computerId) {
        this.computerId = computerId;
    }

    public List<CollectionJob> getJobs() {
        return jobs;
    }

    public void setJobs(List<CollectionJob> jobs) {
        this.jobs = jobs;
    }

    @Override
    public String toString() {
        return "CollectionComputer{" +
            "computerName='" + computerName + '\'' +
            ", computerId='" + computerId + '\'' +
            ", jobs=" + jobs +
            '}';
    }
}
