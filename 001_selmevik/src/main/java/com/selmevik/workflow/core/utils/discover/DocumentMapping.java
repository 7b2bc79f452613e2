package com.selmevik.workflow.core.utils.discover;

import java.util.Map;

/**
 * What the load file says about one exported item: its GUID and document ID, the native and text
 * paths relative to the export folder, and the metadata fields sent to Discover.
 */
public class DocumentMapping {
    private String guid;
    private String docId;
    private String nativePath;
    private String textPath;
    private Map<String, String> fields;

    public String getGuid() {
        return guid;
    }

    public void setGuid(String guid) {
        this.guid = guid;
    }

    public String getDocId() {
        return docId;
    }

    public void setDocId(String docId) {
        this.docId = docId;
    }

    public String getNativePath() {
        return nativePath;
    }

    public void setNativePath(String nativePath) {
        this.nativePath = nativePath;
    }

    public String getTextPath() {
        return textPath;
    }

    public void setTextPath(String textPath) {
        this.textPath = textPath;
    }

    public Map<String, String> getFields() {
        return fields;
    }

    public void setFields(Map<String, String> fields) {
        this.fields = fields;
    }

    public String getDocIdBasedNativePath() {
        return getDocIdBasedPath(nativePath);
    }

    public String getDocIdBasedTextPath() {
        return getDocIdBasedPath(textPath);
    }

    /**
     * The same folder and extension with the document ID as file name, for example
     * "NATIVE/0001/<guid>.msg" with DocID ABC-0001 gives "NATIVE/0001/ABC-0001.msg". Without a
     * document ID the path is kept as it is.
     */
    private String getDocIdBasedPath(String path) {
        if (path == null || docId == null || docId.isEmpty()) {
            return path;
        }
        int nameStart = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\')) + 1;
        int extensionStart = path.lastIndexOf('.');
        String extension = extensionStart >= nameStart ? path.substring(extensionStart) : "";
        return path.substring(0, nameStart) + docId + extension;
    }
}
