package com.selmevik.automate.utils.models.api.filelibrary;

import io.swagger.v3.oas.annotations.media.Schema;
import java.io.Serializable;

/**
 * Schema of a file library file as submitted (documentation only).
 */
public class FileLibraryFileSubmission implements Serializable {

    @Schema(description = "Name")
    private String name;

    @Schema(description = "Description")
    private String description;

    @Schema(description = "Nuix File Type")
    private LibraryNuixFileType nuixFileType;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public LibraryNuixFileType getNuixFileType() {
        return nuixFileType;
    }

    public void setNuixFileType(LibraryNuixFileType nuixFileType) {
        this.nuixFileType = nuixFileType;
    }
}
