package com.selmevik.workflow.core.utils.nuix;

import com.selmevik.automate.utils.exceptions.ParameterException;
import com.selmevik.workflow.core.execution.operations.Operation;
import com.selmevik.workflow.core.nuix.ExecutionContext;

import java.io.IOException;

import nuix.EvidenceContainer;

/**
 * Adds a Microsoft 365 source (through Microsoft Graph) to an evidence container; its settings are
 * the parameters {ms_graph_...} ({ms_graph_tenant_id}, {ms_graph_client_secret_protected}...),
 * read as NetworkSourceUtils reads the other network sources.
 */
public class MicrosoftGraphUtils {

    public static void addEvidence(ExecutionContext executionContext, Operation operation, EvidenceContainer evidenceContainer) throws ParameterException, IOException {
        evidenceContainer.addMicrosoftGraph(NetworkSourceUtils.getSourceSettings(executionContext, operation, "ms_graph"));
    }
}
