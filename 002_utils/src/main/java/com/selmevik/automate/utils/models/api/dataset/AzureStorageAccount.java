/*
 * Holds the name, URL and key of an Azure storage account as a plain bean with a copy method, and
 * DataRepository keeps one and clones it along with itself.
 */
package com.selmevik.automate.utils.models.api.dataset;

import io.swagger.v3.oas.annotations.media.Schema;
import java.io.Serializable;

/**
 * Azure storage account that backs a data repository.
 */
public class AzureStorageAccount implements Serializable, Cloneable {

    @Schema(description = "Account Name")
    private String accountName;

    @Schema(description = "Account Url")
    private String accountUrl;

    @Schema(description = "Account Key")
    private String accountKey;

    /**
     * Object.clone copies the three String fields, and Strings are immutable, so setting a field
     * on the copy leaves the original unchanged.
     */
    @Override
    public AzureStorageAccount clone() {
        try {
            return (AzureStorageAccount) super.clone();
        } catch (CloneNotSupportedException e) {
            // This cannot happen while the class implements Cloneable, and wrapping it as
            // unchecked spares callers a catch.
            throw new IllegalStateException(e);
        }
    }

    public String getAccountName() {
        return accountName;
    }

    public void setAccountName(String accountName) {
        this.accountName = accountName;
    }

    public String getAccountUrl() {
        return accountUrl;
    }

    public void setAccountUrl(String accountUrl) {
        this.accountUrl = accountUrl;
    }

    public String getAccountKey() {
        return accountKey;
    }

    public void setAccountKey(String accountKey) {
        this.accountKey = accountKey;
    }
}
