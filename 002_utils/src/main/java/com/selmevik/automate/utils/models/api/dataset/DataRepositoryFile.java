/*
 * Builds one row of a folder listing. The Path constructor makes a folder row, while a row made
 * with the empty constructor collects plain files through addFile, summing count and size and
 * keeping the latest modification time. generateName then labels that row by its count.
 */
package com.selmevik.automate.utils.models.api.dataset;

import com.selmevik.automate.utils.api.response.Names;
import io.swagger.v3.oas.annotations.media.Schema;
import java.io.Serializable;
import java.nio.file.Path;
import java.nio.file.attribute.BasicFileAttributes;

/**
 * One entry of a data repository folder listing: a folder, or all plain files of the folder together.
 */
public class DataRepositoryFile implements Serializable {

    @Schema(description = "Name")
    private String name;

    @Schema(description = "Directory")
    private boolean directory;

    @Schema(description = "File Count")
    private long fileCount;

    @Schema(description = "Size")
    private long size;

    @Schema(description = "Last Modified")
    private Long lastModified;

    public DataRepositoryFile() {
    }

    /**
     * Throws NullPointerException for a path with no name elements, such as a root, because
     * getFileName returns null there; count, size and time keep their defaults.
     */
    public DataRepositoryFile(Path path) {
        this.name = path.getFileName().toString();
        this.directory = true;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean getDirectory() {
        return directory;
    }

    public void setDirectory(boolean directory) {
        this.directory = directory;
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

    public Long getLastModified() {
        return lastModified;
    }

    public void setLastModified(Long lastModified) {
        this.lastModified = lastModified;
    }

    public void addFile(BasicFileAttributes attributes) {
        fileCount++;
        size += attributes.size();
        long modified = attributes.lastModifiedTime().toMillis();
        // Keeps the newest time whatever the arrival order: files modified at 1000 and 2000 ms
        // leave 2000.
        if (lastModified == null || modified > lastModified) {
            lastModified = modified;
        }
    }

    /**
     * Names the aggregate entry after its file count.
     */
    public void generateName() {
        // Call after the last addFile; a count of 1 gives "1 file", 3 gives "3 files", and 0 gives
        // "0 files".
        name = fileCount == 1 ? "1 file" : fileCount + " files";
    }
}
