package com.selmevik.workflow.core.utils.brainspace;

import java.util.List;

/**
 * A Brainspace tag of a dataset: id, name, type (SINGLE_CHOICE, MULTI_CHOICE...) and choices.
 */
public class BrainspaceTagDefinition {
    private Long id;
    private String name;
    private String tagType;
    private List<BrainspaceTagChoice> choices;

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getTagType() {
        return tagType;
    }

    public List<BrainspaceTagChoice> getChoices() {
        return choices;
    }
}
