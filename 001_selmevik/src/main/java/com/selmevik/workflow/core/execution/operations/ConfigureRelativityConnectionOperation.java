/*
 * Holds the connection settings of a step that reaches a remote workspace service: host,
 * credentials, workspace selection, endpoint, thread counts and client version. The workspace is
 * picked either by artifact id or by name, as workspaceIdentifierType chooses, and the getDisplay
 * predicates report which of the two fields applies. The constructor supplies defaults for the
 * connection and tuning fields, and normalize replaces two possibly null strings with empty ones.
 * The step declares no case requirement, prerequisites or features.
 */
package com.selmevik.workflow.core.execution.operations;

import com.selmevik.workflow.core.execution.annotations.ExcludeFromPrintableOptions;
import com.selmevik.workflow.core.execution.options.legalexport.EndpointType;
import com.selmevik.workflow.core.execution.options.relativity.RelativityRestVersion;
import com.selmevik.workflow.core.execution.options.userelativityworkspace.RelativityIdentifierType;
import com.selmevik.workflow.core.execution.workflow.Feature;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ConfigureRelativityConnectionOperation extends Operation {

    public String hostname;
    public String username;
    @ExcludeFromPrintableOptions
    public String password;
    public RelativityIdentifierType workspaceIdentifierType;
    public String workspaceIdentifier;
    public String workspaceName;
    @ExcludeFromPrintableOptions
    public String folderPath;
    /**
     * createPathIfNotExists is a boxed Boolean that the constructor never sets, so it stays null
     * until assigned, unlike the primitive flags.
     */
    @ExcludeFromPrintableOptions
    public Boolean createPathIfNotExists;
    @ExcludeFromPrintableOptions
    public EndpointType endpointType;
    public int importThreads;
    public int metadataThreads;
    @ExcludeFromPrintableOptions
    public int importThreadTimeout;
    @ExcludeFromPrintableOptions
    public int importThreadRetries;
    @ExcludeFromPrintableOptions
    public boolean patchInvalidEntries;
    @ExcludeFromPrintableOptions
    public boolean useCustomClientVersion;
    @ExcludeFromPrintableOptions
    public String customClientVersion;
    public RelativityRestVersion relativityRestVersion;
    public String serviceEndpoint;

    /**
     * equals is called on the constant, so a null workspaceIdentifierType makes both this
     * predicate and getDisplayWorkspaceName false.
     */
    public boolean getDisplayWorkspaceIdentifier() {
        return RelativityIdentifierType.ARTIFACT_ID.equals(workspaceIdentifierType);
    }

    public boolean getDisplayWorkspaceName() {
        return RelativityIdentifierType.NAME.equals(workspaceIdentifierType);
    }

    public boolean getDisplayCustomClientVersion() {
        return useCustomClientVersion;
    }

    public ConfigureRelativityConnectionOperation() {
        this.requiresCase = false;
        // Credentials default to brace-wrapped tokens rather than literal values, while the
        // workspace fields, folderPath and createPathIfNotExists get no default and start null.
        this.hostname = "{relativity_hostname}";
        this.username = "{relativity_username}";
        this.password = "{relativity_password}";
        this.serviceEndpoint = "/relativitywebapi";
        this.endpointType = EndpointType.HTTPS;
        this.importThreads = 1;
        this.metadataThreads = 8;
        this.useCustomClientVersion = false;
        this.customClientVersion = "";
        this.importThreadTimeout = 3600;
        this.importThreadRetries = 3;
        this.patchInvalidEntries = true;
        this.relativityRestVersion = RelativityRestVersion.REST_V1;
    }

    @Override
    public String getName() {
        return iu.getString("ConfigureRelativityConnectionOperation.Property.Name");
    }

    @Override
    public void normalize() {
        if (serviceEndpoint == null) {
            serviceEndpoint = "";
        }
        if (customClientVersion == null) {
            customClientVersion = "";
        }
    }

    @Override
    public List<String> getPrerequisites(PrerequisitesActivity activity) {
        // Returns a fresh empty list on every call; the activity argument is not used.
        List<String> prerequisites = new ArrayList<>();
        return prerequisites;
    }

    @Override
    public Set<Feature> getRequiredFeatures() {
        Set<Feature> features = new HashSet<>();
        return features;
    }
}
