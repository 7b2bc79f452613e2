/*
 * Holds a key record as three strings, an id, a key and an IV seed, with getters and setters that
 * store and return each value as given, without decoding or checking it; the class is
 * Serializable, so all three fields are written along with it.
 */
package com.selmevik.automate.utils.models.api.securitypolicy;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;

/**
 * Symmetric Key.
 */
public class SymmetricKey implements Serializable {

    @Schema(description = "ID", example = "AQAAANCMnd8BFdERjHoAwE/Cl+sBAAAAtSgWLWN8U02fPfE7xSe+wAAAAAACAAAAAAAQZgAAAAEAACAAAADdinxpTNV3/GpstfK1EFZpIV/Bi9MdJEegzc9Ssbs7QQAAAAAOgAAAAAIAACAAAACiha4GNdfUwNsxBoPtfD6rlCB1ro6KVLt7umf5mJToFTAAAACFeutHkrJYenTqrnOytHfVbSnxbJ19wWAm734nBF17VBjiRh+CkkvtWNGDrGjrib9AAAAA346/WrXe8bF3mQZACfLylNsJ+RsQ3Opepda5JzHkHUTuMZ6leIiHLeLgf5cd70mc0ibit05QgTq6e0X+KHNMJg==")
    private String id;

    @Schema(description = "Key", example = "I9n26VrW+FOqWeKoLUA0l89VUX2S0UPaWPboqtm+ad0=")
    private String key;

    /**
     * Kept beside the key as its own field; nothing here derives one from the other.
     */
    @Schema(description = "IV Seed", example = "clbxOS7A23NuTM7MgxwGEg==")
    private String ivSeed;

    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getKey() {
        return this.key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getIvSeed() {
        return this.ivSeed;
    }

    public void setIvSeed(String ivSeed) {
        this.ivSeed = ivSeed;
    }
}
