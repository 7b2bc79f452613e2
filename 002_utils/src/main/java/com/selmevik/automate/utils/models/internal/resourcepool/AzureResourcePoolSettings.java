/*
 * Serializable, Cloneable bean of Azure pool settings: environment, tenant, app id and key,
 * subscription, region and resource group, network and subnet names, a custom VM image with its
 * login, VM type and size, disk size, a cap on concurrent instances, a set of VM names, and a tag
 * name and value. Accessors read and write the fields directly without checks. clone produces a
 * shallow copy through Object.clone. VmType is a nested enum with the values ON_DEMAND and SPOT.
 */
package com.selmevik.automate.utils.models.internal.resourcepool;

import io.swagger.v3.oas.annotations.media.Schema;
import java.io.Serializable;
import java.util.Set;

/**
 * Azure settings of a cloud resource pool.
 */
public class AzureResourcePoolSettings implements Serializable, Cloneable {

    @Schema(description = "Environment")
    private String environment;

    @Schema(description = "Tenant")
    private String tenant;

    @Schema(description = "App Id")
    private String appId;

    @Schema(description = "Key")
    private String key;

    @Schema(description = "Subscription Id")
    private String subscriptionId;

    @Schema(description = "Region")
    private String region;

    @Schema(description = "Resource Group Id")
    private String resourceGroupId;

    @Schema(description = "Network Name")
    private String networkName;

    @Schema(description = "Network Subnet Name")
    private String networkSubnetName;

    @Schema(description = "Custom Vm Image Id")
    private String customVmImageId;

    @Schema(description = "Custom Vm Username")
    private String customVmUsername;

    @Schema(description = "Custom Vm Password")
    private String customVmPassword;

    /**
     * Null when never set, like the other object fields.
     */
    @Schema(description = "Vm Type")
    private VmType vmType;

    @Schema(description = "Vm Size")
    private String vmSize;

    /**
     * Primitive int, unlike the boxed maxConcurrentInstances, so an unset disk size reads 0 and
     * cannot signal that it is absent.
     */
    @Schema(description = "Disk Size")
    private int diskSize;

    /**
     * Boxed Integer, so null can show that no cap was given.
     */
    @Schema(description = "Max Concurrent Instances")
    private Integer maxConcurrentInstances;

    /**
     * A Set, so duplicate VM names collapse to one; a clone shares this set with its source.
     */
    @Schema(description = "Vm Names")
    private Set<String> vmNames;

    @Schema(description = "Tag Name")
    private String tagName;

    @Schema(description = "Tag Value")
    private String tagValue;

    /**
     * Shallow copy: references to immutable Strings and enum values, and the int value, are
     * copied, so replacing the copy's key or password leaves the original unchanged. vmNames stays
     * one set shared by both objects.
     */
    @Override
    public AzureResourcePoolSettings clone() {
        try {
            return (AzureResourcePoolSettings) super.clone();
        } catch (CloneNotSupportedException e) {
            // Unreachable while the class implements Cloneable; the unchecked wrapper lets clone
            // omit the checked exception from its signature.
            throw new IllegalStateException(e);
        }
    }

    public String getEnvironment() {
        return environment;
    }

    public void setEnvironment(String environment) {
        this.environment = environment;
    }

    public String getTenant() {
        return tenant;
    }

    public void setTenant(String tenant) {
        this.tenant = tenant;
    }

    public String getAppId() {
        return appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getSubscriptionId() {
        return subscriptionId;
    }

    public void setSubscriptionId(String subscriptionId) {
        this.subscriptionId = subscriptionId;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getResourceGroupId() {
        return resourceGroupId;
    }

    public void setResourceGroupId(String resourceGroupId) {
        this.resourceGroupId = resourceGroupId;
    }

    public String getNetworkName() {
        return networkName;
    }

    public void setNetworkName(String networkName) {
        this.networkName = networkName;
    }

    public String getNetworkSubnetName() {
        return networkSubnetName;
    }

    public void setNetworkSubnetName(String networkSubnetName) {
        this.networkSubnetName = networkSubnetName;
    }

    public String getCustomVmImageId() {
        return customVmImageId;
    }

    public void setCustomVmImageId(String customVmImageId) {
        this.customVmImageId = customVmImageId;
    }

    public String getCustomVmUsername() {
        return customVmUsername;
    }

    public void setCustomVmUsername(String customVmUsername) {
        this.customVmUsername = customVmUsername;
    }

    public String getCustomVmPassword() {
        return customVmPassword;
    }

    public void setCustomVmPassword(String customVmPassword) {
        this.customVmPassword = customVmPassword;
    }

    public VmType getVmType() {
        return vmType;
    }

    public void setVmType(VmType vmType) {
        this.vmType = vmType;
    }

    public String getVmSize() {
        return vmSize;
    }

    public void setVmSize(String vmSize) {
        this.vmSize = vmSize;
    }

    public int getDiskSize() {
        return diskSize;
    }

    public void setDiskSize(int diskSize) {
        this.diskSize = diskSize;
    }

    public Integer getMaxConcurrentInstances() {
        return maxConcurrentInstances;
    }

    public void setMaxConcurrentInstances(Integer maxConcurrentInstances) {
        this.maxConcurrentInstances = maxConcurrentInstances;
    }

    public Set<String> getVmNames() {
        return vmNames;
    }

    public void setVmNames(Set<String> vmNames) {
        this.vmNames = vmNames;
    }

    public String getTagName() {
        return tagName;
    }

    public void setTagName(String tagName) {
        this.tagName = tagName;
    }

    public String getTagValue() {
        return tagValue;
    }

    public void setTagValue(String tagValue) {
        this.tagValue = tagValue;
    }

    /**
     * Referred to from outside as AzureResourcePoolSettings.VmType; a vmType field that was never
     * set is null rather than either value.
     */
    public enum VmType {
        ON_DEMAND, SPOT
    }
}
