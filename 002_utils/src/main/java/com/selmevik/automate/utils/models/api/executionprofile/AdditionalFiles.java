/*
 * Holds two maps of AdditionalFile entries keyed by string, files and fileParameters, with schema
 * annotations for the API description. clone builds a copy whose files map is new and
 * insertion-ordered and holds a clone of each entry, so changing an entry in the copy leaves the
 * original's entry as it was.
 */
package com.selmevik.automate.utils.models.api.executionprofile;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class AdditionalFiles implements Serializable, Cloneable {

    @Schema(description = "Files")
    private Map<String, AdditionalFile> files;

    @Schema(description = "File Parameters")
    private Map<String, AdditionalFile> fileParameters;

    public Map<String, AdditionalFile> getFiles() {
        return this.files;
    }

    public void setFiles(Map<String, AdditionalFile> files) {
        this.files = files;
    }

    public Map<String, AdditionalFile> getFileParameters() {
        return this.fileParameters;
    }

    public void setFileParameters(Map<String, AdditionalFile> fileParameters) {
        this.fileParameters = fileParameters;
    }

    @Override
    public AdditionalFiles clone() {
        try {
            AdditionalFiles clonedObject = (AdditionalFiles) super.clone();
            // A null files map in the source becomes an empty map in the copy, never null.
            clonedObject.files = new LinkedHashMap<>();
            if (files != null) {
                for (String key : files.keySet()) {
                    clonedObject.files.put(key, files.get(key).clone());
                }
            }
            return clonedObject;
        }
        catch (CloneNotSupportedException e) {
            // Cannot happen in practice: the class implements Cloneable and extends Object, so
            // Object.clone does not throw this.
            return null;
        }
    }

}
