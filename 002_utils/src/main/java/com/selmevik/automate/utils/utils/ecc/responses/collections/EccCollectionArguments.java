/*
 * Holds the case ID, configuration ID, location and optional folder, and turns them into the
 * request beans. Each builder call creates a new bean, filling the computer ID and name with empty
 * strings. Setters change what later builder calls produce.
 */
package com.selmevik.automate.utils.utils.ecc.responses.collections;

/*
    Holds the arguments for an ECC collection, either by configuration or by folder path.
 */
public class EccCollectionArguments {

    private int caseId;
    private int configurationId;
    private String location;
    private String folder;

    /**
     * Leaves folder null, so a path argument built afterwards carries a folders array holding one
     * null.
     */
    public EccCollectionArguments(int caseId, int configurationId, String location) {
        this.caseId = caseId;
        this.configurationId = configurationId;
        this.location = location;
    }

    public EccCollectionArguments(int caseId, int configurationId, String location, String folder) {
        this.caseId = caseId;
        this.configurationId = configurationId;
        this.location = location;
        this.folder = folder;
    }

    public CollectionByConfiguration getCollectionByConfigurationArgument() {
        return new CollectionByConfiguration(caseId, "", configurationId, location, "");
    }

    /**
     * Builds single-element arrays: the given folder, and one empty-string file entry rather than
     * an empty array. The seven-argument constructor sets autodetect to an empty string.
     */
    public CollectionByPath getCollectionByPathArgument() {
        String[] folders = {folder};
        String[] files = {""};
        return new CollectionByPath(caseId, "", configurationId, files, folders, location, "");
    }

    public int getCaseId() {
        return caseId;
    }

    public void setCaseId(int caseId) {
        this.caseId = caseId;
    }

    public int getConfigurationId() {
        return configurationId;
    }

    public void setConfigurationId(int configurationId) {
        this.configurationId = configurationId;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    public String getFolder() {
        return folder;
    }

    public void setFolder(String folder) {
        this.folder = folder;
    }
}
