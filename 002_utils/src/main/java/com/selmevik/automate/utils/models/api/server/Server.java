/*
 * Models a managed server: identity, URL, status and error text, versions, maintenance state,
 * online timestamps, certificate fingerprints and tags, on top of whatever UserPermissionModel
 * carries. Within this class, setStatus is the only place onlineSince changes after construction,
 * so status updates should go through it. The copy constructor clones the fingerprint set and tag
 * map so the copy can be changed alone, while setDefaults fills a missing name and description.
 */
package com.selmevik.automate.utils.models.api.server;

import com.selmevik.automate.utils.api.internal.permission.UserPermissionModel;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * Server Model.
 */
public class Server extends UserPermissionModel implements Serializable {

    @Schema(description = "Server ID", example = "11111111-1111-1111-1111-111111111111")
    private String id;

    @Schema(description = "Server Name", example = "Server A")
    private String name;

    @Schema(description = "Server Description", example = "Sample description")
    private String description;

    @Schema(description = "Server URL", example = "https://serverA.local")
    private String url;

    @Schema(description = "Server Status")
    private ServerStatus status;

    @Schema(description = "Server Error Message", example = "Cannot connect to server")
    private String error;

    @Schema(description = "Server Version", example = "5.0.0-preview01")
    private String version;

    @Schema(description = "Server Java Version", example = "Eclipse Foundation 11.0.12+7 OpenJDK 64-Bit Server VM")
    private String javaVersion;

    @Schema(description = "Server Maintenance Status")
    private MaintenanceStatus maintenanceStatus;

    /**
     * Transient, so this and onlineLastSeen are skipped by Java serialization and read back as
     * null.
     */
    @Schema(description = "Server Online Since (Epoch)", example = "1641034800000")
    private transient Long onlineSince;

    @Schema(description = "Server Last Seen Online (Epoch)", example = "1641034800000")
    private transient Long onlineLastSeen;

    /**
     * Stored and returned as the same set object by its getter and setter; only the copy
     * constructor makes a separate set.
     */
    @Schema(description = "Server Whitelisted Certificates Fingerprints (SHA-512)", example = "[\"e62dd01ca608c10402d07714cfd626bfc6b1001e5a16ca039d1050a71f73ee24\",\"d5129635a050f63dd607ffa9271eefaab597c0975809765dad253973fc554d25\"]")
    private Set<String> whitelistedCertFingerprints;

    @Schema(description = "Server Tags", example = "{\"tagA\":\"valueA\"}")
    private Map<String, String> tags;

    public Server() {

    }

    /**
     * Creates a new server instance from a copy.
     *
     * @param copy {@link Server} to copy.
     */
    public Server(Server copy) {
        // Fields are copied directly, not through setStatus, so the copy keeps the original's
        // onlineSince time instead of stamping a new one.
        this.id = copy.id;
        this.name = copy.name;
        this.description = copy.description;
        this.url = copy.url;
        this.status = copy.status;
        this.error = copy.error;
        this.version = copy.version;
        this.javaVersion = copy.javaVersion;
        this.maintenanceStatus = copy.maintenanceStatus;
        this.onlineSince = copy.onlineSince;
        this.onlineLastSeen = copy.onlineLastSeen;
        // Fresh collections are made even when the source has none, so a copied server always has
        // a non-null fingerprint set and tag map.
        this.whitelistedCertFingerprints = new HashSet<>();

        if (copy.whitelistedCertFingerprints != null) {
            this.whitelistedCertFingerprints.addAll(copy.whitelistedCertFingerprints);
        }

        this.tags = new HashMap<>();

        if (copy.tags != null) {
            this.tags.putAll(copy.tags);
        }
    }

    public Set<String> getWhitelistedCertFingerprints() {
        return this.whitelistedCertFingerprints;
    }

    public void setWhitelistedCertFingerprints(Set<String> fingerprints) {
        this.whitelistedCertFingerprints = fingerprints;
    }

    public Long getOnlineSince() {
        return this.onlineSince;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getVersion() {
        return this.version;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }

    public String getUrl() {
        return this.url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    /**
     * Sets state of server and adjusts information depending on the state.
     *
     * @param status new {@link ServerStatus} of the server.
     */
    public void setStatus(ServerStatus status) {
        // Only INITIALIZED keeps an online-since time; any other status, including null, clears
        // it. Example: INITIALIZED at time T sets onlineSince to T in UTC epoch milliseconds, a
        // second INITIALIZED keeps T, ERROR then clears it, and a later INITIALIZED stamps a new
        // time.
        if (status == ServerStatus.INITIALIZED) {
            // The null check keeps repeated INITIALIZED updates from moving the start time
            // forward.
            if (this.onlineSince == null) {
                this.onlineSince = new DateTime(DateTimeZone.UTC).getMillis();
            }
        } else {
            this.onlineSince = null;
        }

        // Assigned after the timestamp logic, which looks only at the new status, not the old one.
        this.status = status;
    }

    public void setError(String error) {
        this.error = error;
    }

    public String getError() {
        return this.error;
    }

    public ServerStatus getStatus() {
        return this.status;
    }

    @Override
    public String toString() {
        return "server " + this.name + " (" + this.url + ")";
    }

    public MaintenanceStatus getMaintenanceStatus() {
        return this.maintenanceStatus;
    }

    public void setMaintenanceStatus(MaintenanceStatus maintenanceStatus) {
        this.maintenanceStatus = maintenanceStatus;
    }

    public String getDescription() {
        return this.description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Map<String, String> getTags() {
        return this.tags;
    }

    public void setTags(Map<String, String> tags) {
        this.tags = tags;
    }

    public Long getOnlineLastSeen() {
        return this.onlineLastSeen;
    }

    public void setOnlineLastSeen(Long onlineLastSeen) {
        this.onlineLastSeen = onlineLastSeen;
    }

    /**
     * Sets server name and description if unset.
     */
    public void setDefaults() {
        // Only null values are replaced; an empty name stays empty. With id "abc" and no name the
        // name becomes "Server abc", and with no id "Server null".
        if (getName() == null) {
            setName("Server " + getId());
        }

        if (getDescription() == null) {
            setDescription("");
        }
    }

    public String getJavaVersion() {
        return this.javaVersion;
    }

    public void setJavaVersion(String javaVersion) {
        this.javaVersion = javaVersion;
    }
}
