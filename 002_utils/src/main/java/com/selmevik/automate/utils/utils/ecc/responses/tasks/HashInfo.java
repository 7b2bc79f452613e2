/*
 * One hash entry: the hash value, a micro hash and the file size.
 */
package com.selmevik.automate.utils.utils.ecc.responses.tasks;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class HashInfo {
    private String hashValue;
    /**
     * A boxed Long rather than a long, so a missing size stays null instead of becoming 0;
     * unboxing it without a null check throws.
     */
    private Long fileSize;
    private String microHash;

    public String getHashValue() {
        return hashValue;
    }

    public void setHashValue(String hashValue) {
        this.hashValue = hashValue;
    }

    public Long getFileSize() {
        return fileSize;
    }

    public void setFileSize(Long fileSize) {
        this.fileSize = fileSize;
    }

    public String getMicroHash() {
        return microHash;
    }

    public void setMicroHash(String microHash) {
        this.microHash = microHash;
    }
}
