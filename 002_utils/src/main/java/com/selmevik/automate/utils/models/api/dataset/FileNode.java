/*
 * Each node holds its own children list, so a tree is built by adding nodes to the parent's
 * getChildren list. Size and file count are set by callers and are not summed from the children
 * here.
 */
package com.selmevik.automate.utils.models.api.dataset;

import io.swagger.v3.oas.annotations.media.Schema;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A node of the data repository tree: client, matter or dataset, with its size and file count.
 */
public class FileNode implements Serializable {

    @Schema(description = "Name")
    private String name;

    @Schema(description = "Folder")
    private boolean folder;

    @Schema(description = "Path")
    private String path;

    @Schema(description = "Size")
    private long size;

    @Schema(description = "File Count")
    private long fileCount;

    /**
     * Starts as an empty ArrayList so a new node can take children at once; setChildren replaces
     * it with whatever it is given, null included.
     */
    @Schema(description = "Children")
    private List<FileNode> children = new ArrayList<>();

    public FileNode() {
    }

    /**
     * Path stays null and the counts stay 0 until they are set.
     */
    public FileNode(String name, boolean folder) {
        this.name = name;
        this.folder = folder;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean getFolder() {
        return folder;
    }

    public void setFolder(boolean folder) {
        this.folder = folder;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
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

    public List<FileNode> getChildren() {
        return children;
    }

    public void setChildren(List<FileNode> children) {
        this.children = children;
    }
}
