package com.selmevik.workflow.core.utils.discover;

import org.nd4j.shade.jackson.annotation.JsonIgnoreProperties;
import org.nd4j.shade.jackson.annotation.JsonProperty;

/**
 * One GraphQL error; only its message is read, other keys (locations, path...) are ignored.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DiscoverError {
    @JsonProperty("message")
    private String message;

    public DiscoverError() {
        /*
        Default Constructor for JSON deserialization
         */
    }

    public DiscoverError(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
