/*
 * Serializable bean describing one licence source: identity and description, source and relay
 * types, server address and login, a filter, accepted certificate fingerprints, a Status, a
 * version string and a list of profiles. Every accessor reads or writes its field directly, and
 * the getters return the stored collections themselves rather than copies. setDefaults is the only
 * method with logic. It fills a null description and status so callers can read them without null
 * checks, but it must be called explicitly, since the implicit constructor leaves every field
 * null.
 */
package com.selmevik.automate.utils.models.internal.nuixlicensesource;

import com.selmevik.automate.utils.api.response.Status;
import com.selmevik.automate.utils.models.api.nuixlicensesource.RelayType;
import com.selmevik.automate.utils.models.api.nuixlicensesource.SourceType;
import io.swagger.v3.oas.annotations.media.Schema;
import java.io.Serializable;
import java.util.List;
import java.util.Set;

/**
 * A Nuix licence source (NMS or cloud licence server) with its credentials and state.
 */
public class NuixLicenseSourceModel implements Serializable {

    @Schema(description = "Id")
    private String id;

    @Schema(description = "Name")
    private String name;

    @Schema(description = "Description")
    private String description;

    @Schema(description = "Source Type")
    private SourceType sourceType;

    @Schema(description = "Relay Type")
    private RelayType relayType;

    @Schema(description = "Server Name")
    private String serverName;

    /**
     * Boxed Integer, so an unset port stays null instead of defaulting to 0.
     */
    @Schema(description = "Server Port")
    private Integer serverPort;

    @Schema(description = "Username")
    private String username;

    @Schema(description = "Password")
    private String password;

    @Schema(description = "Filter")
    private String filter;

    /**
     * Fingerprints of server certificates to accept; because this is a Set, adding the same
     * fingerprint twice stores it only once.
     */
    @Schema(description = "Whitelisted Cert Fingerprints")
    private Set<String> whitelistedCertFingerprints;

    @Schema(description = "Status")
    private Status status;

    @Schema(description = "Version")
    private String version;

    /**
     * Kept as a List, so profiles keep the order and duplicates they were given in.
     */
    @Schema(description = "Profiles")
    private List<String> profiles;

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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public SourceType getSourceType() {
        return sourceType;
    }

    public void setSourceType(SourceType sourceType) {
        this.sourceType = sourceType;
    }

    public RelayType getRelayType() {
        return relayType;
    }

    public void setRelayType(RelayType relayType) {
        this.relayType = relayType;
    }

    public String getServerName() {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public Integer getServerPort() {
        return serverPort;
    }

    public void setServerPort(Integer serverPort) {
        this.serverPort = serverPort;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getFilter() {
        return filter;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

    public Set<String> getWhitelistedCertFingerprints() {
        return whitelistedCertFingerprints;
    }

    public void setWhitelistedCertFingerprints(Set<String> whitelistedCertFingerprints) {
        this.whitelistedCertFingerprints = whitelistedCertFingerprints;
    }

    public Status getStatus() {
        return status;
    }

    public void setStatus(Status status) {
        this.status = status;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public List<String> getProfiles() {
        return profiles;
    }

    public void setProfiles(List<String> profiles) {
        this.profiles = profiles;
    }

    /**
     * Fills only missing values and never overwrites existing ones. A null description becomes an
     * empty string and a null status becomes a new Status, so a second call changes nothing.
     */
    public void setDefaults() {
        if (description == null) {
            description = "";
        }
        if (status == null) {
            status = new Status();
        }
    }
}
