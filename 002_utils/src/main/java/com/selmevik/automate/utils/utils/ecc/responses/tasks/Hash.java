/*
 * A hash type name paired with the list of hash entries it applies to. The type stays a free
 * string, and the list is null if the response omits it.
 */
package com.selmevik.automate.utils.utils.ecc.responses.tasks;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Hash {
    private String hashType;
    private List<HashInfo> hashes;

    public String getHashType() {
        return hashType;
    }

    public void setHashType(String hashType) {
        this.hashType = hashType;
    }

    public List<HashInfo> getHashes() {
        return hashes;
    }

    public void setHashes(List<HashInfo> hashes) {
        this.hashes = hashes;
    }
}
