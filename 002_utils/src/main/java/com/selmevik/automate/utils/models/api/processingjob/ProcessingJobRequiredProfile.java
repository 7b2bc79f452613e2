/*
 * Names a profile file that a processing job needs, with its type and a flag for whether it is
 * missing. The flag can be set directly or derived from a map of profile names per type. Equality
 * rests on name and type only, so the flag does not affect set or map membership.
 */
package com.selmevik.automate.utils.models.api.processingjob;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.selmevik.automate.utils.models.api.filelibrary.LibraryNuixFileType;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public class ProcessingJobRequiredProfile implements Serializable {
    @Schema(description = "File Name", example = "Profile.xml")
    private String name;

    @Schema(description = "Profile Type")
    private LibraryNuixFileType profileType;

    @Schema(description = "Is profile missing?", example = "true")
    private boolean missing;

    public ProcessingJobRequiredProfile(){

    }

    public ProcessingJobRequiredProfile(String name, LibraryNuixFileType profileType) {
        this.name = name;
        this.profileType = profileType;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public LibraryNuixFileType getProfileType() {
        return profileType;
    }

    public void setProfileType(LibraryNuixFileType profileType) {
        this.profileType = profileType;
    }

    @JsonProperty("missing")
    public boolean getMissing() {
        return missing;
    }

    public void setMissing(boolean missing) {
        this.missing = missing;
    }

    /**
     * Looks up the name set for this profile's type and marks the profile missing when its name is
     * not in that set. For example, if the set for this type holds {Profile.xml}, a name of
     * Profile.xml gives false and any other name gives true. If the type is absent from the map,
     * get returns null and the contains call throws NullPointerException.
     */
    public void setMissing(Map<LibraryNuixFileType, Set<String>> requiredProfiles){
        this.missing = !requiredProfiles.get(profileType).contains(name);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ProcessingJobRequiredProfile that = (ProcessingJobRequiredProfile) o;
        return Objects.equals(name, that.name) && profileType == that.profileType;
    }

    @Override
    public int hashCode() {
        return Objects.hash(name, profileType);
    }
}
