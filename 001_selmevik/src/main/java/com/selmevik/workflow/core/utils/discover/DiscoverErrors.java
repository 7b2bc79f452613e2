/*
 * Holds a list of DiscoverError entries, read from JSON under the "errors" key or built around one
 * error in code.
 */
package com.selmevik.workflow.core.utils.discover;

import java.util.ArrayList;
import java.util.List;

import org.nd4j.shade.jackson.annotation.JsonIgnoreProperties;
import org.nd4j.shade.jackson.annotation.JsonProperty;

/**
 * Any JSON properties other than errors are skipped rather than failing deserialization.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DiscoverErrors {
    @JsonProperty("errors")
    private List<DiscoverError> errors;

    /**
     * Leaves errors null until JSON or setErrors fills it.
     */
    public DiscoverErrors(){
        /*
        Default Constructor for JSON deserialization
         */
    }

    /**
     * Starts a fresh mutable list holding just the given error.
     */
    public DiscoverErrors(DiscoverError discoverError){
        errors = new ArrayList<>();
        errors.add(discoverError);
    }

    public List<DiscoverError> getErrors() {
        return errors;
    }

    public void setErrors(List<DiscoverError> errors) {
        this.errors = errors;
    }
}
