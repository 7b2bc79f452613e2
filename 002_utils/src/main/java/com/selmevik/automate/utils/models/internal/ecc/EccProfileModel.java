/*
 * Carries the settings for connecting to an ECC server and deploying remote agents: server
 * address, login, accepted certificate fingerprints, scope, install and uninstall commands, retry
 * and timeout. It also holds an id, name, description, reported version and a Status. Everything
 * is plain fields with getters and setters; the only behaviour is the constructor, which creates a
 * Status, and clone. Boxed Boolean and Integer fields start as null, so callers can tell an unset
 * option from false or zero.
 */
package com.selmevik.automate.utils.models.internal.ecc;

import com.selmevik.automate.utils.api.response.Status;
import com.selmevik.automate.utils.models.api.collection.ecc.EccRemoteAgentDeploymentMethod;
import com.selmevik.automate.utils.models.api.collection.ecc.EccScope;
import io.swagger.v3.oas.annotations.media.Schema;
import java.io.Serializable;
import java.util.Set;

/**
 * An ECC profile: the ECC server, its credentials and how remote agents are deployed.
 */
public class EccProfileModel implements Serializable, Cloneable {

    @Schema(description = "Id")
    private String id;

    @Schema(description = "Name")
    private String name;

    @Schema(description = "Description")
    private String description;

    @Schema(description = "Server Url")
    private String serverUrl;

    @Schema(description = "Username")
    private String username;

    /**
     * Held in a plain String exactly as given, and getPassword returns it as is; nothing in this
     * class transforms it.
     */
    @Schema(description = "Password")
    private String password;

    /**
     * Set by the constructor, unlike the other object fields, which start as null.
     */
    @Schema(description = "Status")
    private Status status;

    @Schema(description = "Version")
    private String version;

    /**
     * Null until set; the set is held by reference, so changes made through the getter's result
     * change this profile.
     */
    @Schema(description = "Whitelisted Cert Fingerprints")
    private Set<String> whitelistedCertFingerprints;

    @Schema(description = "Sync With Ad")
    private Boolean syncWithAd;

    @Schema(description = "Ecc Scope")
    private EccScope eccScope;

    /**
     * As a Boolean wrapper it has three distinct states: null, true and false. Unboxing a null
     * into a boolean throws NullPointerException.
     */
    @Schema(description = "Deploy Before Collection")
    private Boolean deployBeforeCollection;

    @Schema(description = "Ecc Install Command")
    private String eccInstallCommand;

    @Schema(description = "Remove After Collection")
    private Boolean removeAfterCollection;

    @Schema(description = "Ecc Uninstall Command")
    private String eccUninstallCommand;

    @Schema(description = "Remote Agent Deployment Method")
    private EccRemoteAgentDeploymentMethod remoteAgentDeploymentMethod;

    /**
     * Stored as a plain String like password, and kept separate from the login password.
     */
    @Schema(description = "Remote Agent Password")
    private String remoteAgentPassword;

    @Schema(description = "Retry Command")
    private Boolean retryCommand;

    /**
     * Null until set; no unit or range is applied here.
     */
    @Schema(description = "Timeout")
    private Integer timeout;

    public EccProfileModel() {
        // Gives every new profile its own Status, so getStatus is not null unless setStatus is
        // later passed null.
        status = new Status();
    }

    @Override
    public EccProfileModel clone() {
        try {
            // Object.clone copies fields only, so the clone shares the Status object and the
            // fingerprint set with the original. To keep the two apart, replace those objects
            // through setters on the clone.
            return (EccProfileModel) super.clone();
        } catch (CloneNotSupportedException e) {
            // This cannot normally occur, since the class implements Cloneable; wrapping it means
            // clone declares no checked exception.
            throw new IllegalStateException(e);
        }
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

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getServerUrl() {
        return serverUrl;
    }

    public void setServerUrl(String serverUrl) {
        this.serverUrl = serverUrl;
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

    public Set<String> getWhitelistedCertFingerprints() {
        return whitelistedCertFingerprints;
    }

    public void setWhitelistedCertFingerprints(Set<String> whitelistedCertFingerprints) {
        this.whitelistedCertFingerprints = whitelistedCertFingerprints;
    }

    public Boolean getSyncWithAd() {
        return syncWithAd;
    }

    public void setSyncWithAd(Boolean syncWithAd) {
        this.syncWithAd = syncWithAd;
    }

    public EccScope getEccScope() {
        return eccScope;
    }

    public void setEccScope(EccScope eccScope) {
        this.eccScope = eccScope;
    }

    public Boolean getDeployBeforeCollection() {
        return deployBeforeCollection;
    }

    public void setDeployBeforeCollection(Boolean deployBeforeCollection) {
        this.deployBeforeCollection = deployBeforeCollection;
    }

    public String getEccInstallCommand() {
        return eccInstallCommand;
    }

    public void setEccInstallCommand(String eccInstallCommand) {
        this.eccInstallCommand = eccInstallCommand;
    }

    public Boolean getRemoveAfterCollection() {
        return removeAfterCollection;
    }

    public void setRemoveAfterCollection(Boolean removeAfterCollection) {
        this.removeAfterCollection = removeAfterCollection;
    }

    public String getEccUninstallCommand() {
        return eccUninstallCommand;
    }

    public void setEccUninstallCommand(String eccUninstallCommand) {
        this.eccUninstallCommand = eccUninstallCommand;
    }

    public EccRemoteAgentDeploymentMethod getRemoteAgentDeploymentMethod() {
        return remoteAgentDeploymentMethod;
    }

    public void setRemoteAgentDeploymentMethod(EccRemoteAgentDeploymentMethod remoteAgentDeploymentMethod) {
        this.remoteAgentDeploymentMethod = remoteAgentDeploymentMethod;
    }

    public String getRemoteAgentPassword() {
        return remoteAgentPassword;
    }

    public void setRemoteAgentPassword(String remoteAgentPassword) {
        this.remoteAgentPassword = remoteAgentPassword;
    }

    public Boolean getRetryCommand() {
        return retryCommand;
    }

    public void setRetryCommand(Boolean retryCommand) {
        this.retryCommand = retryCommand;
    }

    public Integer getTimeout() {
        return timeout;
    }

    public void setTimeout(Integer timeout) {
        this.timeout = timeout;
    }
}
