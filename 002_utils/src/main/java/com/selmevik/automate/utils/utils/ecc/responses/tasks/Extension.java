/*
 * One file extension entry with a collectAll flag. The flag defaults to false when missing, and
 * the extension text is stored as given, with no case or dot handling.
 */
package com.selmevik.automate.utils.utils.ecc.responses.tasks;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Extension {
    private String extension;
    private boolean collectAll;

    public String getExtension() {
        return extension;
    }

    public void setExtension(String extension) {
        this.extension = extension;
    }

    public boolean isCollectAll() {
        return collectAll;
    }

    public void setCollectAll(boolean collectAll) {
        this.collectAll = collectAll;
    }
}
