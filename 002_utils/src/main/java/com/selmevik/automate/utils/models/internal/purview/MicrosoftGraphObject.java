/*
 * Base model for Graph objects, holding id, display name, description and creation time, and
 * giving subclasses two converters for their JSON setters. parseDateTime turns ISO-8601 instant
 * strings into epoch milliseconds, and parseUsername reduces a user field to a single name string.
 * Dates are stored only as epoch milliseconds; the setters named after the DateTime properties
 * accept the string form on input.
 */
package com.selmevik.automate.utils.models.internal.purview;

import com.fasterxml.jackson.annotation.JsonPropertyOrder;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectReader;
import com.fasterxml.jackson.databind.node.JsonNodeType;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.IOException;
import java.time.Instant;

/**
 * Serialized output puts id first; the other properties follow Jackson's default order.
 */
@JsonPropertyOrder({"id"})
public class MicrosoftGraphObject {
    private final static LoggerWrapper LOGGER = LogManagerUtils.getLogger(EDiscoveryObject.class);

    @Schema(description = "ID", example = "11111111-1111-1111-1111-111111111111")
    private String id;
    @Schema(description = "Display Name", example = "Sample Name")
    private String displayName;
    @Schema(description = "Description", example = "Sample description")
    private String description;
    @Schema(description = "Created Date (Epoch)", example = "1641034800000")
    private Long createdDate;

    // Returns null for null input. Otherwise the text must be an ISO-8601 instant, so
    // "2022-01-01T11:00:00Z" gives 1641034800000, and text Instant.parse cannot read throws
    // DateTimeParseException.
    protected Long parseDateTime(String dateTime) {
        if (dateTime != null) {
            return Instant.parse(dateTime).toEpochMilli();
        } else {
            return null;
        }
    }

    // Accepts either a plain username string or an identity set object; for the latter the
    // user's display name is preferred, falling back to the user principal name
    protected String parseUsername(JsonNode jsonNode) {
        if (jsonNode.getNodeType() == JsonNodeType.STRING) {
            return jsonNode.textValue();
        } else if (jsonNode.getNodeType() == JsonNodeType.OBJECT) {
            try {
                // Builds a new mapper on each call, so no mapper state is shared between objects.
                final ObjectReader objectReader = new ObjectMapper().readerFor(MicrosoftGraphIdentitySet.class);
                final MicrosoftGraphIdentitySet identitySet = objectReader.readValue(jsonNode);
                final MicrosoftGraphIdentity user = identitySet.getUser();
                // An identity set with no user, such as one that names only an application, yields
                // null.
                if (user == null) {
                    return null;
                } else {
                    String username = user.getDisplayName();
                    if (username == null) {
                        username = user.getUserPrincipalName();
                    }
                    return username;
                }
            } catch (IOException e) {
                // Logs a read failure and turns it into null, so the enclosing object still
                // deserializes.
                LOGGER.error("Error parsing user from identitySet", e);
                return null;
            }
        } else {
            // Numbers, booleans, arrays and JSON null all yield null.
            return null;
        }
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Long getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(Long createdDate) {
        this.createdDate = createdDate;
    }

    // Maps the JSON property createdDateTime to epoch milliseconds through parseDateTime.
    public void setCreatedDateTime(String createdDateTime) {
        this.createdDate = parseDateTime(createdDateTime);
    }
}
