/*
 * Wraps a single FileInfo so it can be queued for a batch insert; the no-argument constructor
 * leaves fileInfo null until setFileInfo runs.
 */
package com.selmevik.automate.utils.models.internal.dataset;

import com.selmevik.automate.utils.models.api.dataset.FileInfo;
import io.swagger.v3.oas.annotations.media.Schema;
import java.io.Serializable;

/**
 * A file info queued for a batch insert.
 */
public class BatchFileInfoModel implements Serializable {

    @Schema(description = "File Info")
    private FileInfo fileInfo;

    public BatchFileInfoModel() {
    }

    /**
     * Stores the given FileInfo reference as is.
     */
    public BatchFileInfoModel(FileInfo fileInfo) {
        this.fileInfo = fileInfo;
    }

    public FileInfo getFileInfo() {
        return fileInfo;
    }

    public void setFileInfo(FileInfo fileInfo) {
        this.fileInfo = fileInfo;
    }
}
