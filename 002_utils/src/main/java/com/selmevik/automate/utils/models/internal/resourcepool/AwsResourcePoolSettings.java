/*
 * Serializable, Cloneable bean of AWS pool settings: credentials, region, the instance ids to use,
 * a tag name and value, a launch template id and a cap on concurrent instances. Accessors read and
 * write the fields directly, and clone returns a shallow field-by-field copy made through
 * Object.clone.
 */
package com.selmevik.automate.utils.models.internal.resourcepool;

import io.swagger.v3.oas.annotations.media.Schema;
import java.io.Serializable;
import java.util.Set;

/**
 * AWS settings of a cloud resource pool.
 */
public class AwsResourcePoolSettings implements Serializable, Cloneable {

    @Schema(description = "Access Key")
    private String accessKey;

    @Schema(description = "Secret Key")
    private String secretKey;

    @Schema(description = "Region")
    private String region;

    /**
     * A Set, so each instance id is held once; clone copies only the reference, so an original and
     * its clone share this set.
     */
    @Schema(description = "Instance Ids")
    private Set<String> instanceIds;

    @Schema(description = "Tag Name")
    private String tagName;

    @Schema(description = "Tag Value")
    private String tagValue;

    @Schema(description = "Launch Template Id")
    private String launchTemplateId;

    /**
     * Boxed Integer, so a missing cap reads null rather than 0.
     */
    @Schema(description = "Max Concurrent Instances")
    private Integer maxConcurrentInstances;

    /**
     * The covariant return type spares callers a cast. String fields act independently after
     * cloning because Strings are immutable, but instanceIds remains one shared set.
     */
    @Override
    public AwsResourcePoolSettings clone() {
        try {
            return (AwsResourcePoolSettings) super.clone();
        } catch (CloneNotSupportedException e) {
            // Cannot occur while the class implements Cloneable; wrapping it in an unchecked
            // exception keeps clone free of a throws clause.
            throw new IllegalStateException(e);
        }
    }

    public String getAccessKey() {
        return accessKey;
    }

    public void setAccessKey(String accessKey) {
        this.accessKey = accessKey;
    }

    public String getSecretKey() {
        return secretKey;
    }

    public void setSecretKey(String secretKey) {
        this.secretKey = secretKey;
    }

    public String getRegion() {
        return region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public Set<String> getInstanceIds() {
        return instanceIds;
    }

    public void setInstanceIds(Set<String> instanceIds) {
        this.instanceIds = instanceIds;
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

    public String getLaunchTemplateId() {
        return launchTemplateId;
    }

    public void setLaunchTemplateId(String launchTemplateId) {
        this.launchTemplateId = launchTemplateId;
    }

    public Integer getMaxConcurrentInstances() {
        return maxConcurrentInstances;
    }

    public void setMaxConcurrentInstances(Integer maxConcurrentInstances) {
        this.maxConcurrentInstances = maxConcurrentInstances;
    }
}
