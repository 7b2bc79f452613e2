/*
 * Carries, for principals and for scopes separately, a map from each identifier type to a list of
 * identifier names. The getters and setters store and return the maps as given, and as the schema
 * examples show, a type may map to null instead of a list.
 */
package com.selmevik.automate.utils.models.api.securitypolicy;

import com.selmevik.automate.utils.security.policies.IdentifierType;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * Contains the principal and scope identifier types and their current identifiers.
 */
public class IdentifierTypes implements Serializable {

    /**
     * Keys are identifier types; no ordering or deduplication is applied to the name lists here.
     */
    @Schema(description = "Principal Types", example = "{        \"AZURE_USERNAME\": null,\n        \"BUILTIN\": [\n            \"AUTHENTICATED_USER\"\n        ]}")
    private Map<IdentifierType, List<String>> principal;

    @Schema(description = "Scope Types", example = "{\"BUILTIN\": [\n            \"ALL_CLIENTS\",            \n            \"UNASSIGNED_CLIENT\"\n        ]}")
    private Map<IdentifierType, List<String>> scope;

    public Map<IdentifierType, List<String>> getPrincipal() {
        return this.principal;
    }

    public void setPrincipal(Map<IdentifierType, List<String>> principal) {
        this.principal = principal;
    }

    public Map<IdentifierType, List<String>> getScope() {
        return this.scope;
    }

    public void setScope(Map<IdentifierType, List<String>> scope) {
        this.scope = scope;
    }
}
