/*
 * Evidence output settings for a task: where collected data goes, how it is compressed and split
 * into segments, and flags for overwriting, keeping full paths and validating the collection.
 * Jackson fills the object through the setters. The getters are in a different order from the
 * fields, which has no effect on mapping.
 */
package com.selmevik.automate.utils.utils.ecc.responses.tasks;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Evidence {
    private String destination;
    /**
     * A plain flag; because the getter is named isCredentials, Jackson still maps it to the
     * "credentials" key.
     */
    private boolean credentials;
    private boolean createFileSafe;
    private String compression;
    /**
     * The number carries no unit and must be read together with segmentSizeUnit, which is a free
     * string. A missing size reads as 0.
     */
    private int segmentSize;
    private String segmentSizeUnit;
    private boolean overwrite;
    private boolean maintainFullPath;
    /**
     * Like the other primitive flags here, it defaults to false when its key is absent, so a
     * missing key and false cannot be told apart.
     */
    private boolean validateCollection;

    public String getDestination() {
        return destination;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public boolean isCredentials() {
        return credentials;
    }

    public void setCredentials(boolean credentials) {
        this.credentials = credentials;
    }

    public boolean isCreateFileSafe() {
        return createFileSafe;
    }

    public void setCreateFileSafe(boolean createFileSafe) {
        this.createFileSafe = createFileSafe;
    }

    public String getCompression() {
        return compression;
    }

    public void setCompression(String compression) {
        this.compression = compression;
    }

    public int getSegmentSize() {
        return segmentSize;
    }

    public void setSegmentSize(int segmentSize) {
        this.segmentSize = segmentSize;
    }

    public String getSegmentSizeUnit() {
        return segmentSizeUnit;
    }

    public void setSegmentSizeUnit(String segmentSizeUnit) {
        this.segmentSizeUnit = segmentSizeUnit;
    }

    public boolean isValidateCollection() {
        return validateCollection;
    }

    public void setValidateCollection(boolean validateCollection) {
        this.validateCollection = validateCollection;
    }

    public boolean isOverwrite() {
        return overwrite;
    }

    public void setOverwrite(boolean overwrite) {
        this.overwrite = overwrite;
    }

    public boolean isMaintainFullPath() {
        return maintainFullPath;
    }

    public void setMaintainFullPath(boolean maintainFullPath) {
        this.maintainFullPath = maintainFullPath;
    }
}
