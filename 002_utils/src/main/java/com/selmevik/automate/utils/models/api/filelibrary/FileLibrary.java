/*
 * Holds one file library as an API model: its id, name and description, creator, epoch-millisecond
 * timestamps and a map of FileLibraryFile entries, plus permission data from UserPermissionModel.
 * Fields are read and written through plain accessors, and clone() returns a copy whose file map
 * can be edited without touching this library's map.
 */
package com.selmevik.automate.utils.models.api.filelibrary;

import com.selmevik.automate.utils.api.internal.permission.UserPermissionModel;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class FileLibrary extends UserPermissionModel implements Serializable, Cloneable {
    
    @Schema(description = "File Library ID",
            example = "11111111-1111-1111-1111-111111111111")
    private String id;
    
    @Schema(description = "File Library Name",
            example = "Sample File Library")
    private String name;
    
    @Schema(description = "File Library Description",
            example = "Sample description")
    private String description;
    
    @Schema(description = "File Library Created By",
            example = "jsmith@example.com")
    private String createdBy;
    
    @Schema(description = "File Library Created Date (Epoch)",
            example = "1641034800000")
    private long createdDate;
    
    @Schema(description = "File Library Last Changed Date (Epoch)",
            example = "1641034800000")
    private long lastStateChangedDate;
    
    @Schema(description = "Library File Details")
    private Map<String, FileLibraryFile> files;
    
    public FileLibrary() {
        
    }
    
    @Override
    public FileLibrary clone() {
        // The superclass clone is called with no try block, so it must not declare
        // CloneNotSupportedException.
        FileLibrary clonedObject = (FileLibrary) super.clone();
        
        // -- Copy object content
        clonedObject.files = new HashMap<>();
        // A null map becomes an empty one in the copy, so a clone never has a null files field.
        if(files!=null) {
            clonedObject.files.putAll(files);
        }

        return clonedObject;
    }
    
    public String getId() {
        return id;
    }
    
    public void setId(String id) {
        this.id = id;
    }
    
    public String getName() {
        return name;
    }
    
    public void setName(String name) {
        this.name = name;
    }
    
    public String getCreatedBy() {
        return createdBy;
    }
    
    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }
    
    public long getCreatedDate() {
        return createdDate;
    }
    
    public void setCreatedDate(long createdDate) {
        this.createdDate = createdDate;
    }
    
    public long getLastStateChangedDate() {
        return lastStateChangedDate;
    }
    
    public void setLastStateChangedDate(long lastStateChangedDate) {
        this.lastStateChangedDate = lastStateChangedDate;
    }
    
    public Map<String, FileLibraryFile> getFiles() {
        return files;
    }
    
    public void setFiles(Map<String, FileLibraryFile> files) {
        this.files = files;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }
    
}
