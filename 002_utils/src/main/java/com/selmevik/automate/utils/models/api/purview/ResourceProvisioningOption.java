package com.selmevik.automate.utils.models.api.purview;

/**
 * Provisioning options of a Microsoft 365 group.
 */
public enum ResourceProvisioningOption {

    TEAM("Team");

    private final String value;

    ResourceProvisioningOption(final String value) {
        this.value = value;
    }

    /**
     * Gives the Microsoft Graph value, for example "Team".
     */
    @Override
    public String toString() {
        return value;
    }
}
