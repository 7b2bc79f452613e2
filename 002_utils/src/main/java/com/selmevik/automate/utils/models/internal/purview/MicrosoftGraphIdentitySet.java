/*
 * Plain holder for a Graph identity set: application, device and user identities plus a map of
 * other properties. parseUsername in MicrosoftGraphObject binds a JSON object into it and reads
 * only the user slot; the class itself has no logic.
 */
package com.selmevik.automate.utils.models.internal.purview;

import java.util.Map;

public class MicrosoftGraphIdentitySet {
    private MicrosoftGraphIdentity application;
    private MicrosoftGraphIdentity device;
    private MicrosoftGraphIdentity user;
    /**
     * Holds any further identity-set properties as loosely typed values.
     */
    private Map<String, Object> additionalProperties;

    public MicrosoftGraphIdentity getApplication() {
        return application;
    }

    public void setApplication(MicrosoftGraphIdentity application) {
        this.application = application;
    }

    public MicrosoftGraphIdentity getDevice() {
        return device;
    }

    public void setDevice(MicrosoftGraphIdentity device) {
        this.device = device;
    }

    public MicrosoftGraphIdentity getUser() {
        return user;
    }

    public void setUser(MicrosoftGraphIdentity user) {
        this.user = user;
    }

    public Map<String, Object> getAdditionalProperties() {
        return additionalProperties;
    }

    public void setAdditionalProperties(Map<String, Object> additionalProperties) {
        this.additionalProperties = additionalProperties;
    }
}
