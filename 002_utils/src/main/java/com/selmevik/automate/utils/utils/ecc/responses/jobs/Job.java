/*
 * Maps an ECC job through Jackson: one task of a collection on one computer, with its status, case
 * and collection names, begin time, destination and byte counts. updateDetails copies the progress
 * fields of a newer copy into this object in place. Anyone holding this instance therefore sees
 * the latest state without swapping references.
 */
package com.selmevik.automate.utils.utils.ecc.responses.jobs;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.selmevik.automate.utils.utils.ecc.responses.tasks.TaskType;

/**
 * An ECC job: one task of a collection on one computer, with its progress.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Job {

    private Integer id;

    private TaskType taskType;

    private JobStatus status;

    private String caseName;

    private String collectionName;

    /**
     * The begin time is kept as the raw string from the response, and nothing here parses it.
     */
    private String beginTime;

    private String destination;

    /**
     * Both byte counts are boxed Long and stay null when missing. A progress ratio such as 250 of
     * 1000 bytes (25 percent) needs both values checked for null first.
     */
    private Long bytesCollected;

    private Long bytesToCollect;

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public TaskType getTaskType() {
        return taskType;
    }

    public void setTaskType(TaskType taskType) {
        this.taskType = taskType;
    }

    public JobStatus getStatus() {
        return status;
    }

    public void setStatus(JobStatus status) {
        this.status = status;
    }

    public String getCaseName() {
        return caseName;
    }

    public void setCaseName(String caseName) {
        this.caseName = caseName;
    }

    public String getCollectionName() {
        return collectionName;
    }

    public void setCollectionName(String collectionName) {
        this.collectionName = collectionName;
    }

    public String getBeginTime() {
        return beginTime;
    }

    public void setBeginTime(String beginTime) {
        this.beginTime = beginTime;
    }

    public String getDestination() {
        return destination;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public Long getBytesCollected() {
        return bytesCollected;
    }

    public void setBytesCollected(Long bytesCollected) {
        this.bytesCollected = bytesCollected;
    }

    public Long getBytesToCollect() {
        return bytesToCollect;
    }

    public void setBytesToCollect(Long bytesToCollect) {
        this.bytesToCollect = bytesToCollect;
    }

    /**
     * Takes the progress reported by ECC from a newer copy of this job.
     */
    public void updateDetails(Job job) {
        // Copies every field except id and taskType, so the job's identity and task type stay as
        // first read. Any field that is null in the newer copy overwrites the value here with
        // null.
        this.status = job.status;
        this.caseName = job.caseName;
        this.collectionName = job.collectionName;
        this.beginTime = job.beginTime;
        this.destination = job.destination;
        this.bytesCollected = job.bytesCollected;
        this.bytesToCollect = job.bytesToCollect;
    }
}
