/*
 * A mutable bean for a collection run by path. It adds file and folder path arrays and an
 * autodetect string to the same case, computer, configuration, location and name fields as the
 * configuration variant. It is built either through one of its constructors or by Jackson through
 * the no-argument constructor and setters. Unknown JSON properties are ignored.
 */
package com.selmevik.automate.utils.utils.ecc.responses.collections;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CollectionByPath implements Cloneable {

    private int caseId;
    private String computerId;
    private int configurationId;

    /**
     * Stored as the array reference passed in, so later changes to the caller's array show up
     * here.
     */
    private String[] files;

    private String[] folders;

    private String location;
    private String name;

    private String autodetect;

    public CollectionByPath(int caseId, String computerId, int configurationId, String[] files, String[] folders, String location, String name, String autodetect) {
        this.caseId = caseId;
        this.computerId = computerId;
        this.configurationId = configurationId;
        this.files = files;
        this.folders = folders;
        this.location = location;
        this.name = name;
        this.autodetect = autodetect;
    }

    /**
     * Identical to the full constructor except that autodetect is set to an empty string instead
     * of being supplied.
     */
    public CollectionByPath(int caseId, String computerId, int configurationId, String[] files, String[] folders, String location, String name) {
        this.caseId = caseId;
        this.computerId = computerId;
        this.configurationId = configurationId;
        this.files = files;
        this.folders = folders;
        this.location = location;
        this.name = name;
        this.autodetect = "";
    }

    /**
     * Leaves every field at its default, so autodetect is null here, unlike after the
     * seven-argument constructor.
     */
    public CollectionByPath() {

    }

    /**
     * A shallow copy: the clone shares the same files and folders arrays, so changing an element
     * through one object is visible through the other. The null branch cannot run because the
     * class implements Cloneable.
     */
    public CollectionByPath clone() {
        try {
            return (CollectionByPath) super.clone();
        } catch (CloneNotSupportedException e) {
            return null; //Won't happen
        }
    }

    public int getCaseId() {
        return caseId;
    }

    public void setCaseId(int caseId) {
        this.caseId = caseId;
    }

    public String getComputerId() {
        return computerId;
    }

    public void setComputerId(String computerId) {
        this.computerId = computerId;
    }

    public int getConfigurationId() {
        return configurationId;
    }

    public void setConfigurationId(int configurationId) {
        this.configurationId = configurationId;
    }

    public String[] getFiles() {
        return files;
    }

    public void setFiles(String[] files) {
        this.files = files;
    }

    public String[] getFolders() {
        return folders;
    }

    public void setFolders(String[] folders) {
        this.folders = folders;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAutodetect() {
        return autodetect;
    }

    public void setAutodetect(String autodetect) {
        this.autodetect = autodetect;
    }
}
