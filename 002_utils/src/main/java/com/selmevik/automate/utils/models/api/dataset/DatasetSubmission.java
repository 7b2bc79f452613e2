package com.selmevik.automate.utils.models.api.dataset;

import io.swagger.v3.oas.annotations.media.Schema;
import java.io.Serializable;

/**
 * Schema of a dataset as submitted (documentation only: the endpoints read a Dataset).
 */
public class DatasetSubmission implements Serializable {

    @Schema(description = "Name")
    private String name;

    @Schema(description = "Matter Id")
    private String matterId;

    @Schema(description = "Data Repository Id")
    private String dataRepositoryId;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMatterId() {
        return matterId;
    }

    public void setMatterId(String matterId) {
        this.matterId = matterId;
    }

    public String getDataRepositoryId() {
        return dataRepositoryId;
    }

    public void setDataRepositoryId(String dataRepositoryId) {
        this.dataRepositoryId = dataRepositoryId;
    }
}
