/*
 * Describes one file or folder of a dataset by its path relative to the dataset. IDs are
 * name-based UUIDs of the dataset ID and the path, so they can be recomputed at any time, and
 * rootFileId links an entry to its top-level folder by the same scheme. datasetId must be set
 * before computeId and the two-argument setRelativePath, because both build IDs from it.
 */
package com.selmevik.automate.utils.models.api.dataset;

import com.fasterxml.jackson.annotation.JsonIgnore;
import io.swagger.v3.oas.annotations.media.Schema;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A file of a dataset.
 */
public class FileInfo implements Serializable, Cloneable {

    @Schema(description = "Id")
    private String id;

    @Schema(description = "Dataset Id")
    private String datasetId;

    @Schema(description = "Root File Id")
    private String rootFileId;

    @Schema(description = "Name")
    private String name;

    @Schema(description = "Relative Path")
    private String relativePath;

    @Schema(description = "Directory")
    private Boolean directory;

    @Schema(description = "Size")
    private long size;

    /**
     * incrementFileCount raises it one at a time, and FileUploadHistory.addFileInfo sums it across
     * entries.
     */
    @Schema(description = "File Count")
    private long fileCount;

    @Schema(description = "Metadata")
    private List<String> metadata;

    @Schema(description = "Hashes")
    private Map<String, String> hashes;

    @Schema(description = "Added By")
    private String addedBy;

    @Schema(description = "Added Date")
    private Long addedDate;

    @Schema(description = "Upload Duration")
    private long uploadDuration;

    /**
     * A shallow copy: it shares the metadata list and hashes map with the original, so changing
     * the contents of one changes both, while replacing either through a setter does not.
     */
    @Override
    public FileInfo clone() {
        try {
            return (FileInfo) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDatasetId() {
        return datasetId;
    }

    public void setDatasetId(String datasetId) {
        this.datasetId = datasetId;
    }

    public String getRootFileId() {
        return rootFileId;
    }

    public void setRootFileId(String rootFileId) {
        this.rootFileId = rootFileId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRelativePath() {
        return relativePath;
    }

    public Boolean getDirectory() {
        return directory;
    }

    public void setDirectory(Boolean directory) {
        this.directory = directory;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public long getFileCount() {
        return fileCount;
    }

    public void setFileCount(long fileCount) {
        this.fileCount = fileCount;
    }

    public List<String> getMetadata() {
        return metadata;
    }

    public void setMetadata(List<String> metadata) {
        this.metadata = metadata;
    }

    public Map<String, String> getHashes() {
        return hashes;
    }

    public void setHashes(Map<String, String> hashes) {
        this.hashes = hashes;
    }

    public String getAddedBy() {
        return addedBy;
    }

    public void setAddedBy(String addedBy) {
        this.addedBy = addedBy;
    }

    public Long getAddedDate() {
        return addedDate;
    }

    public void setAddedDate(Long addedDate) {
        this.addedDate = addedDate;
    }

    public long getUploadDuration() {
        return uploadDuration;
    }

    public void setUploadDuration(long uploadDuration) {
        this.uploadDuration = uploadDuration;
    }

    /**
     * Stores the path unchanged: backslashes stay, and rootFileId is not recomputed.
     */
    public void setRelativePath(String relativePath) {
        this.relativePath = relativePath;
    }

    /**
     * Sets the path with forward slashes. When computeRoot is true, rootFileId names the file's
     * top folder (the first path element), or stays null for a file at the top.
     */
    public void setRelativePath(String relativePath, boolean computeRoot) {
        // A null path throws NullPointerException. Example: dataset d with a\b\c.txt gives
        // a/b/c.txt, whose first slash is at 1, so rootFileId becomes computeId(d, a), the same ID
        // computeId() gives the entry at path a. c.txt has no slash and /c.txt has its slash at 0,
        // so both leave null.
        this.relativePath = relativePath.replace('\\', '/');
        if (computeRoot) {
            int slash = this.relativePath.indexOf('/');
            this.rootFileId = slash > 0 ? computeId(datasetId, this.relativePath.substring(0, slash)) : null;
        }
    }

    /**
     * The ID is a name-based UUID of the dataset ID and the relative path, so one path always
     * gets the same ID.
     */
    public void computeId() {
        this.id = computeId(datasetId, relativePath);
    }

    private static String computeId(String datasetId, String relativePath) {
        // The parts are joined with a slash, so a null dataset ID or path enters the key as the
        // text null rather than failing. nameUUIDFromBytes makes a version 3 UUID from an MD5 hash
        // of the UTF-8 bytes.
        return UUID.nameUUIDFromBytes((datasetId + "/" + relativePath).getBytes(StandardCharsets.UTF_8)).toString();
    }

    public void incrementFileCount() {
        fileCount++;
    }

    @JsonIgnore
    public boolean isRoot() {
        // True for any entry whose rootFileId was never set, not only top-level ones, unless
        // setRelativePath ran with computeRoot.
        return rootFileId == null;
    }
}
