/*
 * Lists six kinds of profile, each with a directory name, a file extension and a short lowercase
 * type key. Four kinds share ".xml", so the extension alone does not identify a kind.
 */
package com.selmevik.automate.utils.models.internal.executionprofile;

public enum NuixProfileType {
    CONFIGURATION_PROFILE("Configuration Profiles", ".npf", "configuration"),
    PRODUCTION_PROFILE("Production Profiles", ".xml", "production"),
    PROCESSING_PROFILE("Processing Profiles", ".xml", "processing"),
    METADATA_PROFILE("Metadata Profiles", ".profile", "metadata"),
    IMAGING_PROFILE("Imaging Profiles", ".xml", "imaging"),
    OCR_PROFILE("OCR Profiles", ".xml", "ocr");

    private final String profileDirectory;

    private final String profileExtension;

    private final String type;

    NuixProfileType(String profileDirectory, String profileExtension, String type) {
        this.profileDirectory = profileDirectory;
        this.profileExtension = profileExtension;
        this.type = type;
    }

    public String getProfileDirectory() {
        // Wraps the directory name in a fixed store path; for example, METADATA_PROFILE gives
        // "/Stores/User Data/Metadata Profiles/".
        return "/Stores/User Data/" + this.profileDirectory + "/";
    }

    public String getType() {
        return type;
    }

    public String getProfileExtension() {
        return profileExtension;
    }
}
