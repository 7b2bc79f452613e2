/*
 * A mutable bean holding the case, computer and configuration IDs plus a location and a name, used
 * as an argument when a collection is run by configuration. Jackson can build it through the
 * no-argument constructor and setters. Because the fields are primitives or immutable Strings, a
 * clone is fully independent of the original.
 */
package com.selmevik.automate.utils.utils.ecc.responses.collections;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * When it is read from JSON, properties the class does not declare are skipped instead of failing
 * the mapping.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CollectionByConfiguration implements Cloneable {

    private int caseId;
    private String computerId;
    private int configurationId;

    private String location;
    private String name;

    public CollectionByConfiguration(int caseId, String computerId, int ConfigurationId, String location, String name) {
        this.caseId = caseId;
        this.computerId = computerId;
        this.configurationId = ConfigurationId;
        this.location = location;
        this.name = name;
    }

    public CollectionByConfiguration() {

    }

    /**
     * Since the class implements Cloneable, super.clone cannot throw here, so the null return is
     * unreachable.
     */
    public CollectionByConfiguration clone() {
        try {
            return (CollectionByConfiguration) super.clone();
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
}
