/*
 * Gson model of a user record, with every field bound to a JSON key by @SerializedName and marked
 * @Expose, so a Gson that handles only exposed fields still reads and writes all of them. Besides
 * the empty constructor, two copy constructors build a user from an existing one. The first swaps
 * in a given client. The second keeps the source's client and can rewrite that client's ArtifactID
 * from a double to a long. Neither copy constructor copies artifactId, and both share the source's
 * nested objects by reference rather than copying them.
 */
package com.selmevik.workflow.core.execution.options.relativity.restv1;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

public class RelativityUser implements Serializable {

    /**
     * Held as a String, unlike the long ArtifactID that the second copy constructor writes into
     * the client's value map; it stays null in users built by either copy constructor.
     */
    @SerializedName("ArtifactID")
    @Expose
    private String artifactId;
    @SerializedName("AllowSettingsChange")
    @Expose
    private Boolean allowSettingsChange;
    /**
     * The client's keys live in its value map; after a plain Gson read, numbers in a Map<String,
     * Object> arrive as Double, which is what the second constructor converts.
     */
    @SerializedName("Client")
    @Expose
    private SecuredObject client;
    @SerializedName("DefaultFilterVisibility")
    @Expose
    private Boolean defaultFilterVisibility;
    @SerializedName("DocumentViewerProperties")
    @Expose
    private DocumentViewerProperties documentViewerProperties;
    @SerializedName("DisableOnDate")
    @Expose
    private Boolean disableOnDate;
    @SerializedName("EmailAddress")
    @Expose
    private String emailAddress;
    @SerializedName("EmailPreference")
    @Expose
    private String emailPreference;
    @SerializedName("FirstName")
    @Expose
    private String firstName;
    @SerializedName("ItemListPageLength")
    @Expose
    private Integer itemListPageLength;
    @SerializedName("LastName")
    @Expose
    private String lastName;
    @SerializedName("RelativityAccess")
    @Expose
    private Boolean relativityAccess;
    @SerializedName("SavedSearchDefaultsToPublic")
    @Expose
    private Boolean savedSearchDefaultsToPublic;
    @SerializedName("TrustedIPs")
    @Expose
    private String trustedIPs;
    @SerializedName("Type")
    @Expose
    private RelativityUserType type;
    @SerializedName("Keywords")
    @Expose
    private String keywords;
    @SerializedName("Notes")
    @Expose
    private String notes;

    /**
     * Copies every field except artifactId from user and uses the given client instead of user's;
     * user must not be null. Nested objects such as documentViewerProperties are shared, so
     * changing them through either user changes both.
     */
    public RelativityUser(RelativityUser user, SecuredObject client) {
        this.allowSettingsChange = user.allowSettingsChange;
        this.client = client;
        this.defaultFilterVisibility = user.defaultFilterVisibility;
        this.documentViewerProperties = user.documentViewerProperties;
        this.disableOnDate = user.disableOnDate;
        this.emailAddress = user.emailAddress;
        this.emailPreference = user.emailPreference;
        this.firstName = user.firstName;
        this.itemListPageLength = user.itemListPageLength;
        this.lastName = user.lastName;
        this.relativityAccess = user.relativityAccess;
        this.savedSearchDefaultsToPublic = user.savedSearchDefaultsToPublic;
        this.trustedIPs = user.trustedIPs;
        this.keywords = user.keywords;
        this.notes = user.notes;
        this.type = user.type;
    }

    /**
     * Copies every field except artifactId and keeps user's client object itself. With
     * fixClientSerialization true, user's client must be non-null and its getValue() must return a
     * non-null map, or a NullPointerException is thrown.
     */
    public RelativityUser(RelativityUser user, boolean fixClientSerialization) {
        this.allowSettingsChange = user.allowSettingsChange;
        this.client = user.client;
        // this.client and user.client are the same object, so replacing the value map here changes
        // the source user's client too.
        if (fixClientSerialization) {
            // Replace the client's artifact id (parsed as a double) with a long value
            Map<String, Object> clientValues = user.client.getValue();
            // When the map has no ArtifactID key, the client is left exactly as it was.
            if (clientValues.containsKey("ArtifactID")) {
                // String.valueOf turns a Double into text such as "1015432.0"; a value that is
                // already a Long gives "1015432", which parses to the same number.
                String artifactIdStr = String.valueOf(clientValues.get("ArtifactID"));
                // Example: "1015432.0" parses to 1015432.0 and the cast gives 1015432L. A fraction
                // is truncated toward zero, text that is not a number throws
                // NumberFormatException, and integers above 2^53 may already have lost precision
                // as a double.
                long artifactId = (long) Double.parseDouble(artifactIdStr);
                // The replacement map holds only ArtifactID, so any other keys the client's value
                // carried are dropped.
                Map<String, Object> values = new HashMap<>();
                values.put("ArtifactID", artifactId);
                this.client.setValue(values);
            }
        }
        this.defaultFilterVisibility = user.defaultFilterVisibility;
        this.documentViewerProperties = user.documentViewerProperties;
        this.disableOnDate = user.disableOnDate;
        this.emailAddress = user.emailAddress;
        this.emailPreference = user.emailPreference;
        this.firstName = user.firstName;
        this.itemListPageLength = user.itemListPageLength;
        this.lastName = user.lastName;
        this.relativityAccess = user.relativityAccess;
        this.savedSearchDefaultsToPublic = user.savedSearchDefaultsToPublic;
        this.trustedIPs = user.trustedIPs;
        this.keywords = user.keywords;
        this.notes = user.notes;
        this.type = user.type;
    }

    /**
     * Leaves every field null; values are then filled in through the setters.
     */
    public RelativityUser() {
    }

    public String getArtifactId() {
        return artifactId;
    }

    public void setArtifactId(String artifactId) {
        this.artifactId = artifactId;
    }

    public Boolean getAllowSettingsChange() {
        return allowSettingsChange;
    }

    public void setAllowSettingsChange(Boolean allowSettingsChange) {
        this.allowSettingsChange = allowSettingsChange;
    }

    public SecuredObject getClient() {
        return client;
    }

    public void setClient(SecuredObject client) {
        this.client = client;
    }

    public Boolean getDefaultFilterVisibility() {
        return defaultFilterVisibility;
    }

    public void setDefaultFilterVisibility(Boolean defaultFilterVisibility) {
        this.defaultFilterVisibility = defaultFilterVisibility;
    }

    public DocumentViewerProperties getDocumentViewerProperties() {
        return documentViewerProperties;
    }

    public void setDocumentViewerProperties(DocumentViewerProperties documentViewerProperties) {
        this.documentViewerProperties = documentViewerProperties;
    }

    public Boolean getDisableOnDate() {
        return disableOnDate;
    }

    public void setDisableOnDate(Boolean disableOnDate) {
        this.disableOnDate = disableOnDate;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public String getEmailPreference() {
        return emailPreference;
    }

    public void setEmailPreference(String emailPreference) {
        this.emailPreference = emailPreference;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public Integer getItemListPageLength() {
        return itemListPageLength;
    }

    public void setItemListPageLength(Integer itemListPageLength) {
        this.itemListPageLength = itemListPageLength;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public Boolean getRelativityAccess() {
        return relativityAccess;
    }

    public void setRelativityAccess(Boolean relativityAccess) {
        this.relativityAccess = relativityAccess;
    }

    public Boolean getSavedSearchDefaultsToPublic() {
        return savedSearchDefaultsToPublic;
    }

    public void setSavedSearchDefaultsToPublic(Boolean savedSearchDefaultsToPublic) {
        this.savedSearchDefaultsToPublic = savedSearchDefaultsToPublic;
    }

    public String getTrustedIPs() {
        return trustedIPs;
    }

    public void setTrustedIPs(String trustedIPs) {
        this.trustedIPs = trustedIPs;
    }

    public RelativityUserType getType() {
        return type;
    }

    public void setType(RelativityUserType type) {
        this.type = type;
    }

    public String getKeywords() {
        return keywords;
    }

    public void setKeywords(String keywords) {
        this.keywords = keywords;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = notes;
    }
}
