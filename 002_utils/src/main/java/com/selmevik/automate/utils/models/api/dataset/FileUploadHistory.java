/*
 * Sums the uploads of one user into one dataset of one matter. The three-argument constructor
 * fills the identity from a FileInfo, a Dataset and a Matter, and addFileInfo then adds each
 * file's count and size and widens the first and last added dates. computeUniqueKey gives the same
 * key the constructor stores as id, so callers can look up an existing entry before creating one.
 */
package com.selmevik.automate.utils.models.api.dataset;

import com.selmevik.automate.utils.models.api.client.Matter;
import io.swagger.v3.oas.annotations.media.Schema;
import java.io.Serializable;

/**
 * Files uploaded by one user into one dataset, merged into one entry.
 */
public class FileUploadHistory implements Serializable {

    @Schema(description = "Id")
    private String id;

    @Schema(description = "Username")
    private String username;

    @Schema(description = "Dataset Id")
    private String datasetId;

    @Schema(description = "Dataset Name")
    private String datasetName;

    @Schema(description = "Matter Id")
    private String matterId;

    @Schema(description = "Matter Name")
    private String matterName;

    @Schema(description = "File Count")
    private long fileCount;

    @Schema(description = "Size")
    private long size;

    /**
     * Null until an added FileInfo carries an added date.
     */
    @Schema(description = "First Added Date")
    private Long firstAddedDate;

    @Schema(description = "Last Added Date")
    private Long lastAddedDate;

    public FileUploadHistory() {
    }

    public FileUploadHistory(FileInfo fileInfo, Dataset dataset, Matter matter) {
        // Counts start at 0 and dates at null; the FileInfo given here is not added, so it must
        // also be passed to addFileInfo to be counted.
        this.id = computeUniqueKey(fileInfo, dataset, matter);
        this.username = fileInfo.getAddedBy();
        this.datasetId = dataset.getId();
        this.datasetName = dataset.getName();
        this.matterId = matter.getId();
        this.matterName = matter.getName();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getDatasetId() {
        return datasetId;
    }

    public void setDatasetId(String datasetId) {
        this.datasetId = datasetId;
    }

    public String getDatasetName() {
        return datasetName;
    }

    public void setDatasetName(String datasetName) {
        this.datasetName = datasetName;
    }

    public String getMatterId() {
        return matterId;
    }

    public void setMatterId(String matterId) {
        this.matterId = matterId;
    }

    public String getMatterName() {
        return matterName;
    }

    public void setMatterName(String matterName) {
        this.matterName = matterName;
    }

    public long getFileCount() {
        return fileCount;
    }

    public void setFileCount(long fileCount) {
        this.fileCount = fileCount;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public Long getFirstAddedDate() {
        return firstAddedDate;
    }

    public void setFirstAddedDate(Long firstAddedDate) {
        this.firstAddedDate = firstAddedDate;
    }

    public Long getLastAddedDate() {
        return lastAddedDate;
    }

    public void setLastAddedDate(Long lastAddedDate) {
        this.lastAddedDate = lastAddedDate;
    }

    public static String computeUniqueKey(FileInfo fileInfo, Dataset dataset, Matter matter) {
        // Example: addedBy u, matter m1 and dataset d1 give u/m1/d1. A null addedBy enters the key
        // as null, and a null file, dataset or matter throws NullPointerException.
        return fileInfo.getAddedBy() + "/" + matter.getId() + "/" + dataset.getId();
    }

    public void addFileInfo(FileInfo fileInfo) {
        // Adds the FileInfo's own fileCount rather than 1 per call, so an entry with a count of 0
        // adds no files but still adds its size.
        fileCount += fileInfo.getFileCount();
        size += fileInfo.getSize();
        Long added = fileInfo.getAddedDate();
        // Entries with a null date are skipped here, though their count and size were still added.
        // Example: dates 5, 3 and 9 leave first 3 and last 9.
        if (added != null) {
            if (firstAddedDate == null || added < firstAddedDate) {
                firstAddedDate = added;
            }
            if (lastAddedDate == null || added > lastAddedDate) {
                lastAddedDate = added;
            }
        }
    }
}
