/*
 * Carries one data set as a serializable bean: its id, name and type, plus the ids of a matter and
 * a data repository. It has no logic of its own, and each field is null until set.
 */
package com.selmevik.automate.utils.utilization;

import java.io.Serializable;

/**
 * Utilization record (table dataSetV2)
 */
public class DataSet implements Serializable {

    private String dataSetId;
    private String matterId;
    private String dataRepositoryId;
    private String dataSetName;
    /**
     * Holds one of the four DataSetType constants, or null.
     */
    private DataSetType dataSetType;

    public String getDataSetId() {
        return dataSetId;
    }

    public void setDataSetId(String dataSetId) {
        this.dataSetId = dataSetId;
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

    public String getDataSetName() {
        return dataSetName;
    }

    public void setDataSetName(String dataSetName) {
        this.dataSetName = dataSetName;
    }

    public DataSetType getDataSetType() {
        return dataSetType;
    }

    public void setDataSetType(DataSetType dataSetType) {
        this.dataSetType = dataSetType;
    }
}
