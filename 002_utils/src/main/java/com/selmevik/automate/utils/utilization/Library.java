/*
 * Holds a library's id and name as a serializable bean with plain accessors and no checks.
 * JobStart attaches one next to the job it starts.
 */
package com.selmevik.automate.utils.utilization;

import java.io.Serializable;

/**
 * Utilization record (table libraryV2)
 */
public class Library implements Serializable {

    private String libraryId;
    private String libraryName;

    public String getLibraryId() {
        return libraryId;
    }

    public void setLibraryId(String libraryId) {
        this.libraryId = libraryId;
    }

    public String getLibraryName() {
        return libraryName;
    }

    public void setLibraryName(String libraryName) {
        this.libraryName = libraryName;
    }
}
