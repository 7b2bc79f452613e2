package com.selmevik.workflow.core.utils.brainspace;

/**
 * A Brainspace dataset or group: its id and name.
 */
public class BrainspaceObject {
    private Integer id;
    private String name;

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
