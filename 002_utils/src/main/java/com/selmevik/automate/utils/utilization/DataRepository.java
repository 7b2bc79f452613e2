/*
 * Carries a data repository's id, name and location as three strings in a serializable bean. Each
 * is null until set and is stored as given, with no checks or parsing.
 */
package com.selmevik.automate.utils.utilization;

import java.io.Serializable;

/**
 * Utilization record (table dataRepositoryV2)
 */
public class DataRepository implements Serializable {

    private String dataRepositoryId;
    private String dataRepositoryName;
    private String dataRepositoryLocation;

    public String getDataRepositoryId() {
        return dataRepositoryId;
    }

    public void setDataRepositoryId(String dataRepositoryId) {
        this.dataRepositoryId = dataRepositoryId;
    }

    public String getDataRepositoryName() {
        return dataRepositoryName;
    }

    public void setDataRepositoryName(String dataRepositoryName) {
        this.dataRepositoryName = dataRepositoryName;
    }

    public String getDataRepositoryLocation() {
        return dataRepositoryLocation;
    }

    public void setDataRepositoryLocation(String dataRepositoryLocation) {
        this.dataRepositoryLocation = dataRepositoryLocation;
    }
}
