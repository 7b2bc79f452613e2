/*
 * Holds the settings a client submits for an ECC profile: the server URL and login, the
 * certificate fingerprints to accept, AD sync and scope, and optional agent install and removal
 * steps with their deployment method, password, retry flag and timeout. Each getter returns its
 * field as stored and each setter stores its argument as given, so the object is a plain mutable
 * carrier. The @Schema annotations only supply OpenAPI descriptions and examples and play no part
 * at runtime. Fields use boxed types, so any value a submission leaves out reads back as null
 * rather than false or zero.
 */
package com.selmevik.automate.utils.models.api.collection.ecc;

import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.Set;

/**
 * Flags and numbers are kept as Boolean and Integer so that "not supplied" (null) stays distinct
 * from an explicit false or 0; callers that unbox them must handle null.
 */
public class EccProfileSubmission implements Serializable, Cloneable {

  private static final LoggerWrapper LOGGER =
      LogManagerUtils.getLogger(EccProfileSubmission.class);

  @Schema(description = "ECC Profile Name", example = "Internal ECC Server")
  private String name;
  @Schema(description = "ECC Server URL", example = "https://ecc.local")
  private String serverUrl;
  @Schema(description = "ECC Profile Username", example = "administrator")
  private String username;
  @Schema(description = "ECC Profile Password", example = "I7pG9ph0V6KZTkb7iyBW9hQAgSaGTHBA")
  private String password;
  @Schema(description = "ECC Profile Name", example = "Internal ECC Server")
  private String description;
  /**
   * As a Set, a fingerprint repeated in the submitted array is kept once; the strings are stored
   * as given, with no case or format normalisation here.
   */
  @Schema(description = "ECC Whitelisted Certificates Fingerprints (SHA-512)", example = "[\"e62dd01ca608c10402d07714cfd626bfc6b1001e5a16ca039d1050a71f73ee24\",\"d5129635a050f63dd607ffa9271eefaab597c0975809765dad253973fc554d25\"]")
  private Set<String> whitelistedCertFingerprints;
  /**
   * Null when the submission omits it; unboxing the getter's result straight to boolean would then
   * throw a NullPointerException.
   */
  @Schema(description = "Is Sync with AD Enabled?", example = "true")
  private Boolean syncWithAd;
  /**
   * One of the EccScope constants AD, ECC or AD_ECC, or null when not given.
   */
  @Schema(description = "ECC Scope")
  private EccScope eccScope;
  @Schema(description = "Deploy ECC Agent Prior to Starting Collection?", example = "true")
  private Boolean deployBeforeCollection;
  /**
   * The command is stored as raw text; the {computername} token in the schema example is kept
   * literally by this class and is not replaced here.
   */
  @Schema(description = "ECC Agent Deployment Command", example = "powershell -command write 'Installing on {computername}'")
  private String eccInstallCommand;
  @Schema(description = "Remove ECC Agent After Collection Completes?", example = "true")
  private Boolean removeAfterCollection;
  @Schema(description = "ECC Agent Removal Command", example = "powershell -command write 'Uninstalling from {computername}'")
  private String eccUninstallCommand;
  /**
   * EccRemoteAgentDeploymentMethod currently has only the CMD constant, so this is either CMD or
   * null.
   */
  @Schema(description = "ECC Agent Deployment Method")
  private EccRemoteAgentDeploymentMethod remoteAgentDeploymentMethod;
  @Schema(description = "ECC Agent Deployment Password", example = "I7pG9ph0V6KZTkb7iyBW9hQAgSaGTHBA")
  private String remoteAgentPassword;
  @Schema(description = "Should ECC Agent Deployment Retry on Failure?", example = "true")
  private Boolean retryCommand;
  /**
   * Minutes according to the schema description; no range check is made, so zero, negative or null
   * values are stored as received.
   */
  @Schema(description = "ECC Agent Deployment Timeout (Minutes)", example = "5")
  private Integer timeout;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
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

  public String getDescription() {
    return description;
  }

  public void setDescription(String description) {
    this.description = description;
  }

  public Set<String> getWhitelistedCertFingerprints() {
    return whitelistedCertFingerprints;
  }

  /**
   * Stores the caller's set itself rather than a copy, so later changes to that set are seen
   * through getWhitelistedCertFingerprints.
   */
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

  public void setRemoteAgentDeploymentMethod(
      EccRemoteAgentDeploymentMethod remoteAgentDeploymentMethod) {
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

  /**
   * The value is stored unchecked, so zero or negative numbers pass through to whatever reads the
   * profile.
   */
  public void setTimeout(Integer timeout) {
    this.timeout = timeout;
  }
}
