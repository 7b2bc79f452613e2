/*
 * Base model for eDiscovery items that adds creator, last modifier and last modification time to
 * the shared Graph fields, and defines value equality over inherited and own fields. The two user
 * setters take the raw JSON node, so the identity can arrive either as a plain string or as an
 * identity set, which parseUsername reduces to one name.
 */
package com.selmevik.automate.utils.models.internal.purview;

import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.databind.JsonNode;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Objects;

public class EDiscoveryObject extends MicrosoftGraphObject {
    @Schema(description = "Created By", example = "jsmith@example.com")
    private String createdBy;
    @Schema(description = "Last Modified By", example = "jsmith@example.com")
    private String lastModifiedBy;
    @Schema(description = "Last Modified Date (Epoch)", example = "1641034800000")
    private Long lastModifiedDate;

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }

        if (!(o instanceof EDiscoveryObject)) {
            return false;
        }

        EDiscoveryObject other = (EDiscoveryObject) o;

        // Inherited fields are private in the parent, so they are compared through getters;
        // subclasses chain to this comparison through super.equals.
        return Objects.equals(getId(), other.getId())
                && Objects.equals(getDisplayName(), other.getDisplayName())
                && Objects.equals(getDescription(), other.getDescription())
                && Objects.equals(createdBy, other.createdBy)
                && Objects.equals(getCreatedDate(), other.getCreatedDate())
                && Objects.equals(lastModifiedBy, other.lastModifiedBy)
                && Objects.equals(lastModifiedDate, other.lastModifiedDate);
    }

    @Override
    public int hashCode() {
        // Hashes the same seven fields that equals compares, so equal objects get equal hashes.
        return Objects.hash(getId(), getDisplayName(), getDescription(), createdBy, getCreatedDate(), lastModifiedBy, lastModifiedDate);
    }

    public String getCreatedBy() {
        return createdBy;
    }

    @JsonSetter
    public void setCreatedBy(JsonNode jsonNode) {
        this.createdBy = parseUsername(jsonNode);
    }

    public String getLastModifiedBy() {
        return lastModifiedBy;
    }

    @JsonSetter
    public void setLastModifiedBy(JsonNode jsonNode) {
        this.lastModifiedBy = parseUsername(jsonNode);
    }

    public Long getLastModifiedDate() {
        return lastModifiedDate;
    }

    public void setLastModifiedDate(Long lastModifiedDate) {
        this.lastModifiedDate = lastModifiedDate;
    }

    /**
     * Maps the JSON property lastModifiedDateTime; for example "2022-01-01T11:00:00Z" becomes
     * 1641034800000.
     */
    public void setLastModifiedDateTime(String lastModifiedDateTime) {
        this.lastModifiedDate = parseDateTime(lastModifiedDateTime);
    }
}
