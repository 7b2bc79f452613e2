/*
 * Gives computers from two sources one shape so they can be listed side by side: one constructor
 * maps an ECC Computer, the other a ComputerModel. Each constructor fills only the fields its
 * source has, so presence is set only by the first and managedBy only by the second. Attributes
 * start as an empty map in every case.
 */
package com.selmevik.automate.utils.models.internal.collection;

import com.selmevik.automate.utils.utils.ecc.responses.computers.Computer;
import com.selmevik.automate.utils.utils.ecc.responses.computers.Presence;
import io.swagger.v3.oas.annotations.media.Schema;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A computer that can be chosen for a collection: an ECC computer or an Active Directory computer.
 */
public class ViewableCollectionComputer implements Serializable {

    @Schema(description = "Id")
    private String id;

    @Schema(description = "Name")
    private String name;

    @Schema(description = "Platform")
    private ComputerPlatform platform;

    @Schema(description = "Presence")
    private Presence presence;

    @Schema(description = "Managed By")
    private String managedBy;

    /**
     * Starts as an empty HashMap so callers can put entries without a null check, though
     * setAttributes can replace it with any map, null included.
     */
    @Schema(description = "Attributes")
    private Map<String, String> attributes = new HashMap<>();

    public ViewableCollectionComputer() {
    }

    public ViewableCollectionComputer(Computer computer) {
        // String.valueOf turns the source id, whatever its type, into text, because this class
        // keeps ids as strings.
        this.id = String.valueOf(computer.getId());
        this.name = computer.getName();
        // The platform is fixed to ECC here rather than read from the source, and managedBy stays
        // null.
        this.platform = ComputerPlatform.ECC;
        this.presence = computer.getPresence();
    }

    public ViewableCollectionComputer(ComputerModel computer) {
        this.id = computer.getId();
        this.name = computer.getName();
        // Here the platform comes from the model itself, and presence is left null.
        this.platform = computer.getPlatform();
        this.managedBy = computer.getManagedBy();
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ComputerPlatform getPlatform() {
        return platform;
    }

    public void setPlatform(ComputerPlatform platform) {
        this.platform = platform;
    }

    public Presence getPresence() {
        return presence;
    }

    public void setPresence(Presence presence) {
        this.presence = presence;
    }

    public String getManagedBy() {
        return managedBy;
    }

    public void setManagedBy(String managedBy) {
        this.managedBy = managedBy;
    }

    public Map<String, String> getAttributes() {
        return attributes;
    }

    public void setAttributes(Map<String, String> attributes) {
        this.attributes = attributes;
    }
}
