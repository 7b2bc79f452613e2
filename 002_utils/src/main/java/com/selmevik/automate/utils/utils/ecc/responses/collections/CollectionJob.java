/*
 * Maps one job of a launched ECC collection through Jackson. The mapped values are the job ID, the
 * task type, and the task's number together with the total task count of the collection.
 */
package com.selmevik.automate.utils.utils.ecc.responses.collections;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.selmevik.automate.utils.utils.ecc.responses.tasks.TaskType;

/**
 * A job of a launched ECC collection: its task and the task's place in the collection.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CollectionJob {

    /**
     * Boxed Integer, so a missing ID stays null, whereas the primitive taskNum and totalTasks read
     * as 0 when absent.
     */
    private Integer id;

    private TaskType taskType;

    private int taskNum;

    private int totalTasks;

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

    public int getTaskNum() {
        return taskNum;
    }

    public void setTaskNum(int taskNum) {
        this.taskNum = taskNum;
    }

    public int getTotalTasks() {
        return totalTasks;
    }

    public void setTotalTasks(int totalTasks) {
        this.totalTasks = totalTasks;
    }
}
