/*
 * Describes one file in a file library: its ids, name and description, size, creator,
 * epoch-millisecond timestamps, a free-text file type, a LibraryNuixFileType classification, the
 * file content held as a String, and a list of AuditEvent entries. fileLibraryId links the file
 * back to the library whose FileLibrary.files map holds such objects. clone() returns a copy with
 * its own audit list, so appending events to one does not change the other.
 */
package com.selmevik.automate.utils.models.api.filelibrary;

import com.selmevik.automate.utils.models.api.audit.AuditEvent;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class FileLibraryFile implements Serializable, Cloneable {
    
    @Schema(description = "Library File ID",
            example = "11111111-1111-1111-1111-111111111111")
    private String id;
    
    @Schema(description = "File Library ID",
            example = "11111111-1111-1111-1111-111111111111")
    private String fileLibraryId;
    
    @Schema(description = "Library File Name",
            example = "Sample File Library")
    private String name;

    @Schema(description = "Library File Description",
            example = "Sample description")
    private String description;

    /**
     * Stored as given; nothing here ties it to the length of data.
     */
    @Schema(description = "File Size",
            example = "0")
    private long size;
    
    @Schema(description = "Library File Created By",
            example = "jsmith@example.com")
    private String createdBy;
    
    @Schema(description = "Library File Created Date (Epoch)",
            example = "1641034800000")
    private long createdDate;
    
    @Schema(description = "Library File Last Changed Date (Epoch)",
            example = "1641034800000")
    private long lastStateChangedDate;
    
    /**
     * A plain string, separate from nuixFileType and not checked against any set of values.
     */
    @Schema(description = "Library File Type")
    private String fileType;

    @Schema(description = "Library File Nuix Type")
    private LibraryNuixFileType nuixFileType;

    /**
     * The whole file content travels in this String; clone() shares it, which is harmless because
     * Strings cannot be changed.
     */
    @Schema(description = "File Data")
    private String data;
    
    /**
     * May be null; setAuditLog stores the given list itself rather than a copy.
     */
    @Schema(description = "Library File Audit Log")
    private List<AuditEvent> auditLog;
    
    public FileLibraryFile() {
        
    }
    
    @Override
    public FileLibraryFile clone() {
        try {
            // Object.clone copies every field by reference, so without the next steps the copy and
            // the source would append to one shared audit list.
            FileLibraryFile clonedObject = (FileLibraryFile) super.clone();
            
            // -- Copy object content
            clonedObject.setAuditLog(new ArrayList<>());
            if(auditLog!=null) {
                clonedObject.auditLog.addAll(this.auditLog);
            }

            return clonedObject;
        }
        catch(CloneNotSupportedException e) {
            return null;
        }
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
    
    public long getSize() {
        return size;
    }
    
    public void setSize(long size) {
        this.size = size;
    }
    
    public String getData() {
        return data;
    }
    
    public void setData(String data) {
        this.data = data;
    }
    
    public String getFileType() {
        return fileType;
    }
    
    public void setFileType(String fileType) {
        this.fileType = fileType;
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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getFileLibraryId() {
        return fileLibraryId;
    }

    public void setFileLibraryId(String fileLibraryId) {
        this.fileLibraryId = fileLibraryId;
    }

    public LibraryNuixFileType getNuixFileType() {
        return nuixFileType;
    }

    public void setNuixFileType(LibraryNuixFileType nuixFileType) {
        this.nuixFileType = nuixFileType;
    }
    
    public List<AuditEvent> getAuditLog() {
        return auditLog;
    }
    
    public void setAuditLog(List<AuditEvent> auditLog) {
        this.auditLog = auditLog;
    }
    
}
