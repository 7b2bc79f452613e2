package com.selmevik.workflow.core.utils.brainspace;

/**
 * One choice of a Brainspace choice tag.
 */
public class BrainspaceTagChoice {
    private Long id;
    private String value;

    public BrainspaceTagChoice(String value) {
        this.value = value;
    }

    public Long getId() {
        return id;
    }

    public String getValue() {
        return value;
    }
}
