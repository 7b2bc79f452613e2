/*
 * Holds one computer record that Jackson reads from JSON. The mapper uses the implicit no-argument
 * constructor and the setters to fill each field by property name, and callers then read the
 * fields through the getters. Three fields are enums, Presence, Purpose and PairingState, and each
 * enum's annotations decide which JSON strings map to its constants. The contact times and the OS
 * name stay raw strings with no parsing.
 */
package com.selmevik.automate.utils.utils.ecc.responses.computers;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * JSON properties that match no field here are skipped, so extra keys in a response do not make
 * the whole read fail.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Computer {
    private String name;
    private String fullName;
    private String description;
    /**
     * This is a primitive, so a response with no id leaves it at 0 rather than null; staging and
     * searchEnabled likewise default to false.
     */
    private int id;
    /**
     * The JSON key is the upper-case "UUID", not "uuid", so the mapping has to be named here.
     */
    @JsonProperty("UUID")
    private String uuid;
    /**
     * Set from strings such as "ONLINE" or "NEARLINE" through the constant annotations in
     * Presence.
     */
    private Presence presence;
    private Purpose purpose;
    private boolean staging;
    private PairingState pairingState;
    /**
     * Kept as the raw string from the response; no date format is applied or checked, and
     * lastContact is handled the same way.
     */
    private String firstContact;
    private String lastContact;
    private String osName;
    private String lastUser;
    private boolean searchEnabled;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public Presence getPresence() {
        return presence;
    }

    public void setPresence(Presence presence) {
        this.presence = presence;
    }

    public Purpose getPurpose() {
        return purpose;
    }

    public void setPurpose(Purpose purpose) {
        this.purpose = purpose;
    }

    public boolean isStaging() {
        return staging;
    }

    public void setStaging(boolean staging) {
        this.staging = staging;
    }

    public PairingState getPairingState() {
        return pairingState;
    }

    public void setPairingState(PairingState pairingState) {
        this.pairingState = pairingState;
    }

    public String getFirstContact() {
        return firstContact;
    }

    public void setFirstContact(String firstContact) {
        this.firstContact = firstContact;
    }

    public String getLastContact() {
        return lastContact;
    }

    public void setLastContact(String lastContact) {
        this.lastContact = lastContact;
    }

    public String getOsName() {
        return osName;
    }

    public void setOsName(String osName) {
        this.osName = osName;
    }

    public String getLastUser() {
        return lastUser;
    }

    public void setLastUser(String lastUser) {
        this.lastUser = lastUser;
    }

    public boolean isSearchEnabled() {
        return searchEnabled;
    }

    public void setSearchEnabled(boolean searchEnabled) {
        this.searchEnabled = searchEnabled;
    }
}
