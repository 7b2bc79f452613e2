package com.selmevik.automate.utils.utils.azure;

import java.util.Map;

/**
 * A blob of an Azure storage container listing: its name and its listed properties
 */
public class AzureBlob {

    private String name;
    private Map<String, String> properties;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Map<String, String> getProperties() {
        return properties;
    }

    public void setProperties(Map<String, String> properties) {
        this.properties = properties;
    }
}
