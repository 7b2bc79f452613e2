/*
 * Plain bean with a getter and a setter per field and no logic, so every value is stored as given.
 */
package com.selmevik.workflow.core.utils.discover.responses;

/**
 * The S3 location and temporary credentials that an import job gives for uploading its files.
 */
public class FileTransferLocationInformation {
    /**
     * The endpoint is kept as text, and no URL parsing or check happens here.
     */
    private String regionEndpoint;
    private String bucketName;
    /**
     * A key prefix inside the bucket; nothing here joins it to file names or adds a separator.
     */
    private String rootPrefix;
    /**
     * The three credential fields are plain strings, and the default toString of Object is kept,
     * so printing the bean shows none of their values.
     */
    private String accessKey;
    private String secretAccessKey;
    private String token;

    public String getRegionEndpoint() {
        return regionEndpoint;
    }

    public void setRegionEndpoint(String regionEndpoint) {
        this.regionEndpoint = regionEndpoint;
    }

    public String getBucketName() {
        return bucketName;
    }

    public void setBucketName(String bucketName) {
        this.bucketName = bucketName;
    }

    public String getRootPrefix() {
        return rootPrefix;
    }

    public void setRootPrefix(String rootPrefix) {
        this.rootPrefix = rootPrefix;
    }

    public String getAccessKey() {
        return accessKey;
    }

    public void setAccessKey(String accessKey) {
        this.accessKey = accessKey;
    }

    public String getSecretAccessKey() {
        return secretAccessKey;
    }

    public void setSecretAccessKey(String secretAccessKey) {
        this.secretAccessKey = secretAccessKey;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }
}
