/*
 * Holds one name-value setting of an operation, tied to that operation by operationId; Operation
 * keeps a list of these.
 */
package com.selmevik.automate.utils.utilization;

import java.io.Serializable;

/**
 * Utilization record (table operationSettingV2)
 */
public class OperationSetting implements Serializable {

    private String operationId;
    private String settingName;
    /**
     * Values are strings whatever the setting's kind, so numbers and flags are stored as text.
     */
    private String settingValue;

    public String getOperationId() {
        return operationId;
    }

    public void setOperationId(String operationId) {
        this.operationId = operationId;
    }

    public String getSettingName() {
        return settingName;
    }

    public void setSettingName(String settingName) {
        this.settingName = settingName;
    }

    public String getSettingValue() {
        return settingValue;
    }

    public void setSettingValue(String settingValue) {
        this.settingValue = settingValue;
    }
}
