package com.selmevik.automate.utils.models.api.legalhold;

import com.selmevik.automate.utils.models.api.notice.NoticeConfiguration;
import com.selmevik.automate.utils.models.api.processingjob.Parameter;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Map;
import java.util.Set;

/**
 * Legal Hold Request Submission Object
 */
public class LegalHoldSubmission {
    /**
     * Kept as given; nothing here checks for null or blank.
     */
    @Schema(description = "Legal Hold Name", example = "Globex Legal Hold")
    private String name;

    @Schema(description = "Legal Hold Description", example = "Sample description")
    private String description;

    /**
     * The ID fields below are plain strings in UUID form, as in the examples, and are not parsed
     * here.
     */
    @Schema(description = "Client ID", example = "11111111-1111-1111-1111-111111111111")
    private String clientId;

    @Schema(description = "Matter ID", example = "11111111-1111-1111-1111-111111111111")
    private String matterId;

    @Schema(description = "Data Repository ID", example = "11111111-1111-1111-1111-111111111111")
    private String dataRepositoryId;

    @Schema(description = "SMTP Server ID", example = "11111111-1111-1111-1111-111111111111")
    private String smtpServerId;

    /**
     * Null when not sent. Otherwise ON_HOLD or ON_HOLD_RESPONSE.
     */
    @Schema(description = "Survey Notices Trigger", example = "ON_HOLD")
    private SurveyNoticesTrigger surveyNoticesTrigger;

    /**
     * Stored as any string; it is not checked to be a URL here.
     */
    @Schema(description = "Automate URL", example = "https://scheduler.example")
    private String schedulerUrl;

    /**
     * A Boolean wrapper, so null (not sent) stays distinct from false.
     */
    @Schema(description = "Enable login links", example = "true")
    private Boolean enableLoginLinks;

    /**
     * A Set, so a repeated ID in the request is kept once. For example, ["1111…","1111…"] becomes
     * a single entry.
     */
    @Schema(description = "Legal Hold Administrator IDs", example = "[\"11111111-1111-1111-1111-111111111111\",\"22222222-2222-2222-2222-222222222222\"]")
    private Set<String> administratorIds;

    @Schema(description = "Legal Hold Custodian IDs", example = "[\"11111111-1111-1111-1111-111111111111\",\"22222222-2222-2222-2222-222222222222\"]")
    private Set<String> custodianIds;

    /**
     * No example is given. Null means unset and is not the same as false.
     */
    @Schema(description = "Silent Legal Hold")
    private Boolean silent;

    @Schema(description = "Hold Notice Configuration")
    private NoticeConfiguration holdNoticeConfiguration;

    @Schema(description = "Relase Notice Configuration")
    private NoticeConfiguration releaseNoticeConfiguration;

    /**
     * Keyed by string. A repeated key keeps only one configuration.
     */
    @Schema(description = "Survey Notice Configurations")
    private Map<String, NoticeConfiguration> surveyNoticeConfigurations;

    /**
     * Parameters keyed by string. The map is stored as passed, without a copy.
     */
    @Schema(description = "Parameters")
    private Map<String, Parameter> parameters;

    /**
     * Keyed by string, like the notice and parameter maps above.
     */
    @Schema(description = "Collection Configurations")
    private Map<String, CollectionConfiguration> collectionConfigurations;

    /**
     * Get name.
     *
     * @return Name.
     */
    public String getName() {
        return name;
    }

    /**
     * Set name.
     *
     * @param name Name.
     */
    public void setName(String name) {
        this.name = name;
    }

    /**
     * Get description.
     *
     * @return Description.
     */
    public String getDescription() {
        return description;
    }

    /**
     * Set description.
     *
     * @param description Description.
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Get client ID.
     *
     * @return Client ID.
     */
    public String getClientId() {
        return clientId;
    }

    /**
     * Set client ID.
     *
     * @param clientId Client ID.
     */
    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    /**
     * Get matter ID.
     *
     * @return Matter ID.
     */
    public String getMatterId() {
        return matterId;
    }

    /**
     * Set matter ID.
     *
     * @param matterId Matter ID.
     */
    public void setMatterId(String matterId) {
        this.matterId = matterId;
    }

    /**
     * Get data repository ID.
     *
     * @return Data repository ID.
     */
    public String getDataRepositoryId() {
        return dataRepositoryId;
    }

    /**
     * Set data repository ID.
     *
     * @param dataRepositoryId Data repository ID.
     */
    public void setDataRepositoryId(String dataRepositoryId) {
        this.dataRepositoryId = dataRepositoryId;
    }

    /**
     * Get SMTP server ID.
     *
     * @return SMTP server ID.
     */
    public String getSmtpServerId() {
        return smtpServerId;
    }

    /**
     * Set SMTP server ID.
     *
     * @param smtpServerId SMTP server ID.
     */
    public void setSmtpServerId(String smtpServerId) {
        this.smtpServerId = smtpServerId;
    }

    /**
     * Get survey notices trigger.
     *
     * @return Survey notices trigger.
     */
    public SurveyNoticesTrigger getSurveyNoticesTrigger() {
        return surveyNoticesTrigger;
    }

    /**
     * Set survey notices trigger.
     *
     * @param surveyNoticesTrigger Survey notices trigger.
     */
    public void setSurveyNoticesTrigger(SurveyNoticesTrigger surveyNoticesTrigger) {
        this.surveyNoticesTrigger = surveyNoticesTrigger;
    }

    /**
     * Get scheduler URL.
     *
     * @return Scheduler URL.
     */
    public String getSchedulerUrl() {
        return schedulerUrl;
    }

    /**
     * Set scheduler URL.
     *
     * @param schedulerUrl Scheduler URL.
     */
    public void setSchedulerUrl(String schedulerUrl) {
        this.schedulerUrl = schedulerUrl;
    }

    /**
     * Get enable login links.
     *
     * @return Enable login links.
     */
    public Boolean getEnableLoginLinks() {
        return enableLoginLinks;
    }

    /**
     * Set enable login links.
     *
     * @param enableLoginLinks Enable login links.
     */
    public void setEnableLoginLinks(Boolean enableLoginLinks) {
        this.enableLoginLinks = enableLoginLinks;
    }

    /**
     * Get administrator IDs.
     *
     * @return Administrator IDs.
     */
    public Set<String> getAdministratorIds() {
        // Returns the stored set itself, so changes the caller makes show up in this submission.
        return administratorIds;
    }

    /**
     * Set administrator IDs.
     *
     * @param administratorIds Administrator IDs.
     */
    public void setAdministratorIds(Set<String> administratorIds) {
        // Keeps the caller's set by reference; no copy is taken.
        this.administratorIds = administratorIds;
    }

    /**
     * Get custodian IDs.
     *
     * @return Custodian IDs.
     */
    public Set<String> getCustodianIds() {
        return custodianIds;
    }

    /**
     * Set custodian IDs.
     *
     * @param custodianIds Custodian IDs.
     */
    public void setCustodianIds(Set<String> custodianIds) {
        this.custodianIds = custodianIds;
    }

    /**
     * Get silent.
     *
     * @return Silent.
     */
    public Boolean getSilent() {
        return silent;
    }

    /**
     * Set silent.
     *
     * @param silent Silent.
     */
    public void setSilent(Boolean silent) {
        this.silent = silent;
    }

    /**
     * Get hold notice configuration.
     *
     * @return Hold notice configuration.
     */
    public NoticeConfiguration getHoldNoticeConfiguration() {
        return holdNoticeConfiguration;
    }

    /**
     * Set hold notice configuration.
     *
     * @param holdNoticeConfiguration Hold notice configuration.
     */
    public void setHoldNoticeConfiguration(NoticeConfiguration holdNoticeConfiguration) {
        this.holdNoticeConfiguration = holdNoticeConfiguration;
    }

    /**
     * Get release notice configuration.
     *
     * @return Release notice configuration.
     */
    public NoticeConfiguration getReleaseNoticeConfiguration() {
        return releaseNoticeConfiguration;
    }

    /**
     * Set release notice configuration.
     *
     * @param releaseNoticeConfiguration Release notice configuration.
     */
    public void setReleaseNoticeConfiguration(NoticeConfiguration releaseNoticeConfiguration) {
        this.releaseNoticeConfiguration = releaseNoticeConfiguration;
    }

    /**
     * Get survey notice configurations.
     *
     * @return Survey notice configurations.
     */
    public Map<String, NoticeConfiguration> getSurveyNoticeConfigurations() {
        return surveyNoticeConfigurations;
    }

    /**
     * Set survey notice configurations.
     *
     * @param surveyNoticeConfigurations Survey notice configurations.
     */
    public void setSurveyNoticeConfigurations(Map<String, NoticeConfiguration> surveyNoticeConfigurations) {
        this.surveyNoticeConfigurations = surveyNoticeConfigurations;
    }

    /**
     * Get parameters.
     *
     * @return Parameters.
     */
    public Map<String, Parameter> getParameters() {
        return parameters;
    }

    /**
     * Set parameters.
     *
     * @param parameters Parameters.
     */
    public void setParameters(Map<String, Parameter> parameters) {
        this.parameters = parameters;
    }

    /**
     * Get collection configurations.
     *
     * @return Collection configurations.
     */
    public Map<String, CollectionConfiguration> getCollectionConfigurations() {
        return collectionConfigurations;
    }

    /**
     * Set collection configurations.
     *
     * @param collectionConfigurations Collection configurations.
     */
    public void setCollectionConfigurations(Map<String, CollectionConfiguration> collectionConfigurations) {
        this.collectionConfigurations = collectionConfigurations;
    }
}
