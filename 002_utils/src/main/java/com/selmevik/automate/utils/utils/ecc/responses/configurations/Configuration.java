/*
 * Maps an ECC collection configuration through Jackson to its ID, name and list of tasks, ignoring
 * unknown JSON properties.
 */
package com.selmevik.automate.utils.utils.ecc.responses.configurations;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.selmevik.automate.utils.utils.ecc.responses.tasks.Task;
import java.util.List;

/**
 * An ECC collection configuration and its tasks.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Configuration {

    private int id;

    private String name;

    /**
     * The list has no initial value, so it is null when the JSON has no tasks field; callers must
     * check before iterating.
     */
    private List<Task> tasks;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<Task> getTasks() {
        return tasks;
    }

    public void setTasks(List<Task> tasks) {
        this.tasks = tasks;
    }
}
