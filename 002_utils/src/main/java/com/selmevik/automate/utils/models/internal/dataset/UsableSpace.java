/*
 * Tracks two optional space limits for a repository and reduces both as space is taken, so the
 * smaller remaining limit can be read as the effective one. A null limit means that limit is not
 * set, and both the effective calculation and takeSpace skip it.
 */
package com.selmevik.automate.utils.models.internal.dataset;

import com.fasterxml.jackson.annotation.JsonIgnore;
import io.swagger.v3.oas.annotations.media.Schema;
import java.io.Serializable;

/**
 * Usable space of a repository: what the file system reports and what the quota allows.
 */
public class UsableSpace implements Serializable {

    @Schema(description = "File System Usable Space")
    private Long fileSystemUsableSpace;

    @Schema(description = "Quota Usable Space")
    private Long quotaUsableSpace;

    public UsableSpace() {
    }

    public UsableSpace(Long fileSystemUsableSpace, Long quotaUsableSpace) {
        this.fileSystemUsableSpace = fileSystemUsableSpace;
        this.quotaUsableSpace = quotaUsableSpace;
    }

    /**
     * Long values are immutable and takeSpace reassigns the fields, so taking space from the copy
     * leaves the original unchanged.
     */
    public UsableSpace(UsableSpace other) {
        this.fileSystemUsableSpace = other.getFileSystemUsableSpace();
        this.quotaUsableSpace = other.getQuotaUsableSpace();
    }

    public Long getFileSystemUsableSpace() {
        return fileSystemUsableSpace;
    }

    public void setFileSystemUsableSpace(Long fileSystemUsableSpace) {
        this.fileSystemUsableSpace = fileSystemUsableSpace;
    }

    public Long getQuotaUsableSpace() {
        return quotaUsableSpace;
    }

    public void setQuotaUsableSpace(Long quotaUsableSpace) {
        this.quotaUsableSpace = quotaUsableSpace;
    }

    /**
     * The lower of the two limits that are set, or null when neither is.
     */
    @JsonIgnore
    public Long getEffectiveUsableSpace() {
        // For example, file system 500 and quota 300 give 300, and file system null with quota 300
        // also gives 300. @JsonIgnore keeps Jackson from writing this derived value as a property.
        if (fileSystemUsableSpace == null) {
            return quotaUsableSpace;
        }
        if (quotaUsableSpace == null) {
            return fileSystemUsableSpace;
        }
        return Math.min(fileSystemUsableSpace, quotaUsableSpace);
    }

    public void takeSpace(long size) {
        // No floor is applied: with 100 left, takeSpace(150) leaves -50. Unset limits stay null.
        if (fileSystemUsableSpace != null) {
            fileSystemUsableSpace -= size;
        }
        if (quotaUsableSpace != null) {
            quotaUsableSpace -= size;
        }
    }
}
