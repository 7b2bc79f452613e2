/*
 * Mutable Serializable bean with three String fields, each read and written directly through a
 * plain getter and setter and described to the OpenAPI schema by a Swagger @Schema annotation;
 * nothing is validated, so any field may be null.
 */
package com.selmevik.automate.utils.models.internal.logging;

import io.swagger.v3.oas.annotations.media.Schema;
import java.io.Serializable;

/**
 * Identifies one log: its component, ID and job.
 */
public class LogInfoModel implements Serializable {

    @Schema(description = "Id")
    private String id;

    @Schema(description = "Job Id")
    private String jobId;

    @Schema(description = "Component")
    private String component;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getJobId() {
        return jobId;
    }

    public void setJobId(String jobId) {
        this.jobId = jobId;
    }

    public String getComponent() {
        return component;
    }

    public void setComponent(String component) {
        this.component = component;
    }
}
