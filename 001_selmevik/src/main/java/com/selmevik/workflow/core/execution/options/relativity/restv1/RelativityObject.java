/*
 * Gson-mapped object that pairs an artifact ID with its list of field values, read from the JSON
 * keys ArtifactID and FieldValues. An absent key leaves artifactID at 0 and fieldValues null. The
 * fields are public as well as reachable through the getters and setters.
 */
package com.selmevik.workflow.core.execution.options.relativity.restv1;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class RelativityObject {

    @SerializedName("ArtifactID")
    public long artifactID;
    @SerializedName("FieldValues")
    public List<RelativityFieldValue> fieldValues;

    public long getArtifactID() {
        return artifactID;
    }

    public void setArtifactID(long artifactID) {
        this.artifactID = artifactID;
    }

    public List<RelativityFieldValue> getFieldValues() {
        return fieldValues;
    }

    public void setFieldValues(List<RelativityFieldValue> fieldValues) {
        this.fieldValues = fieldValues;
    }

}
