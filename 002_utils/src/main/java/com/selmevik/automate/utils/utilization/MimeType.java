/*
 * Describes one mime type as a serializable bean keyed by mimeTypeId, with its type, kind and
 * preferred extension. MimeTypeVolume rows refer to it by that id.
 */
package com.selmevik.automate.utils.utilization;

import java.io.Serializable;

/**
 * Utilization record (table mimeTypeV2)
 */
public class MimeType implements Serializable {

    private String mimeTypeId;
    /**
     * Type, kind and extension are free strings; no format or leading dot is enforced on any of
     * them.
     */
    private String fileType;
    private String fileKind;
    private String filePreferredExtension;

    public String getMimeTypeId() {
        return mimeTypeId;
    }

    public void setMimeTypeId(String mimeTypeId) {
        this.mimeTypeId = mimeTypeId;
    }

    public String getFileType() {
        return fileType;
    }

    public void setFileType(String fileType) {
        this.fileType = fileType;
    }

    public String getFileKind() {
        return fileKind;
    }

    public void setFileKind(String fileKind) {
        this.fileKind = fileKind;
    }

    public String getFilePreferredExtension() {
        return filePreferredExtension;
    }

    public void setFilePreferredExtension(String filePreferredExtension) {
        this.filePreferredExtension = filePreferredExtension;
    }
}
