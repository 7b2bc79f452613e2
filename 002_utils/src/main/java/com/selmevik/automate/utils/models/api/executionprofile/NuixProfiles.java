/*
 * Holds six maps of named profiles, one per kind, each keyed by profile name with the profile text
 * as value; the schema examples show XML. Setters keep the caller's map and getters hand it back.
 * clone replaces every map with a new insertion-ordered copy, so adding or removing entries in the
 * copy leaves the original alone, and a null map becomes empty.
 */
package com.selmevik.automate.utils.models.api.executionprofile;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;

public class NuixProfiles implements Serializable, Cloneable {
    /**
     * Key is a profile name and value its text; the other five maps follow the same shape.
     */
    @Schema(description = "Configuration Profiles", example = "{\"Profile1\":\"<xml></node></xml>\"}")
    private Map<String,String> configurationProfiles;

    @Schema(description = "Metadata Profiles", example = "{\"Profile1\":\"<xml></node></xml>\"}")
    private Map<String,String> metadataProfiles;

    @Schema(description = "Processing Profiles", example = "{\"Profile1\":\"<xml></node></xml>\"}")
    private Map<String,String> processingProfiles;

    @Schema(description = "Production Profiles", example = "{\"Profile1\":\"<xml></node></xml>\"}")
    private Map<String,String> productionProfiles;

    @Schema(description = "Imaging Profiles", example = "{\"Profile1\":\"<xml></node></xml>\"}")
    private Map<String,String> imagingProfiles;

    @Schema(description = "OCR Profiles", example = "{\"Profile1\":\"<xml></node></xml>\"}")
    private Map<String,String> ocrProfiles;

    /**
     * Returns the stored map itself, or null when unset.
     */
    public Map<String, String> getConfigurationProfiles() {
        return this.configurationProfiles;
    }

    /**
     * Keeps the caller's map itself, so later changes by the caller show here.
     */
    public void setConfigurationProfiles(Map<String, String> configurationProfiles) {
        this.configurationProfiles = configurationProfiles;
    }

    public Map<String, String> getMetadataProfiles() {
        return this.metadataProfiles;
    }

    public void setMetadataProfiles(Map<String, String> metadataProfiles) {
        this.metadataProfiles = metadataProfiles;
    }

    public Map<String, String> getProcessingProfiles() {
        return this.processingProfiles;
    }

    public void setProcessingProfiles(Map<String, String> processingProfiles) {
        this.processingProfiles = processingProfiles;
    }

    public Map<String, String> getProductionProfiles() {
        return this.productionProfiles;
    }

    public void setProductionProfiles(Map<String, String> productionProfiles) {
        this.productionProfiles = productionProfiles;
    }

    public Map<String, String> getImagingProfiles() {
        return this.imagingProfiles;
    }

    public void setImagingProfiles(Map<String, String> imagingProfiles) {
        this.imagingProfiles = imagingProfiles;
    }

    public Map<String, String> getOcrProfiles() {
        return this.ocrProfiles;
    }

    public void setOcrProfiles(Map<String, String> ocrProfiles) {
        this.ocrProfiles = ocrProfiles;
    }

    /**
     * Copies the maps in a different order from the fields, which does not matter since each copy
     * is independent.
     */
    @Override
    public NuixProfiles clone() {
        try {
            // super.clone copies only references, so each map below is replaced; without that, the
            // copy and the original would share their maps.
            NuixProfiles clonedObject = (NuixProfiles) super.clone();
            // LinkedHashMap keeps the source's iteration order, and the String values need no
            // copying since they are immutable.
            clonedObject.configurationProfiles = new LinkedHashMap<>();
            if (this.configurationProfiles != null)
                clonedObject.configurationProfiles.putAll(this.configurationProfiles);
            clonedObject.processingProfiles = new LinkedHashMap<>();
            if (this.processingProfiles != null)
                clonedObject.processingProfiles.putAll(this.processingProfiles);
            clonedObject.productionProfiles = new LinkedHashMap<>();
            if (this.productionProfiles != null)
                clonedObject.productionProfiles.putAll(this.productionProfiles);
            clonedObject.metadataProfiles = new LinkedHashMap<>();
            if (this.metadataProfiles != null)
                clonedObject.metadataProfiles.putAll(this.metadataProfiles);
            clonedObject.imagingProfiles = new LinkedHashMap<>();
            if (this.imagingProfiles != null)
                clonedObject.imagingProfiles.putAll(this.imagingProfiles);
            clonedObject.ocrProfiles = new LinkedHashMap<>();
            if (this.ocrProfiles != null)
                clonedObject.ocrProfiles.putAll(this.ocrProfiles);
            return clonedObject;
        }
        catch (CloneNotSupportedException e) {
            // Cannot happen in practice: the class implements Cloneable and extends Object, so
            // Object.clone does not throw this.
            return null;
        }
    }

}
