/*
 * Holds one named file's text contents as two strings, and can be cloned field for field.
 */
package com.selmevik.automate.utils.models.api.executionprofile;

import io.swagger.v3.oas.annotations.media.Schema;
import java.io.Serializable;

/**
 * A file added to an execution profile: its name and its contents.
 */
public class AdditionalFile implements Serializable, Cloneable {

    @Schema(description = "File Name")
    private String fileName;

    @Schema(description = "File Data")
    private String fileData;

    /**
     * Object.clone copies both references; because both are immutable Strings, the clone and the
     * original never affect each other. The catch cannot fire while the class implements
     * Cloneable.
     */
    @Override
    public AdditionalFile clone() {
        try {
            return (AdditionalFile) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileData() {
        return fileData;
    }

    public void setFileData(String fileData) {
        this.fileData = fileData;
    }
}
