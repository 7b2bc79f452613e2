package com.selmevik.automate.utils.models.api.userservice;

import io.swagger.v3.oas.annotations.media.Schema;
import java.io.Serializable;

/**
 * Schema of a user service as returned (documentation only: the endpoints return the internal UserService models).
 */
public class UserService implements Serializable {

    @Schema(description = "Id")
    private String id;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
