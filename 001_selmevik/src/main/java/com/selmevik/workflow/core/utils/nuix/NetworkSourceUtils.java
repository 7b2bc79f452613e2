/*
 * Turns the workflow parameters that share a source prefix into a settings map and hands it to the
 * matching add method of an evidence container. Each public add method only picks a prefix and a
 * container method. getSourceSettings does all the reading, renaming and logging, and is
 * package-private so the Microsoft Graph helper in this package reuses it. Errors from reading
 * parameters or adding the source are not caught here and pass to the caller.
 */
package com.selmevik.workflow.core.utils.nuix;

import com.selmevik.automate.utils.exceptions.ParameterException;
import com.selmevik.workflow.core.execution.operations.Operation;
import com.selmevik.workflow.core.nuix.ExecutionContext;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import nuix.EvidenceContainer;

/**
 * Adds network sources to an evidence container. A source's settings are the parameters whose
 * names start with the source prefix: {s3_access_key} gives the setting "accessKey" of the S3
 * source. Values of protected parameters ({s3_secret_protected}, {ssh_password}) are read with
 * their real value and the suffix "_protected" is dropped from the setting name.
 */
public class NetworkSourceUtils {

    /**
     * The prefix must match the parameter names exactly: "s3" reads {s3_bucket} but not
     * {s3bucket}. The other add methods follow the same pattern with their own prefix, and
     * two-word prefixes such as "sql_server" keep their underscore.
     */
    public static void addS3Evidence(ExecutionContext executionContext, Operation operation, EvidenceContainer evidenceContainer) throws ParameterException, IOException {
        evidenceContainer.addS3Bucket(getSourceSettings(executionContext, operation, "s3"));
    }

    public static void addSharepointEvidence(ExecutionContext executionContext, Operation operation, EvidenceContainer evidenceContainer) throws ParameterException, IOException {
        evidenceContainer.addSharepointSite(getSourceSettings(executionContext, operation, "sharepoint"));
    }

    public static void addExchangeEvidence(ExecutionContext executionContext, Operation operation, EvidenceContainer evidenceContainer) throws ParameterException, IOException {
        evidenceContainer.addExchangeMailbox(getSourceSettings(executionContext, operation, "exchange"));
    }

    public static void addEnterpriseVaultEvidence(ExecutionContext executionContext, Operation operation, EvidenceContainer evidenceContainer) throws ParameterException, IOException {
        evidenceContainer.addEnterpriseVault(getSourceSettings(executionContext, operation, "enterprise_vault"));
    }

    public static void addDocumentumEvidence(ExecutionContext executionContext, Operation operation, EvidenceContainer evidenceContainer) throws ParameterException, IOException {
        evidenceContainer.addDocumentum(getSourceSettings(executionContext, operation, "documentum"));
    }

    public static void addSqlServerEvidence(ExecutionContext executionContext, Operation operation, EvidenceContainer evidenceContainer) throws ParameterException, IOException {
        evidenceContainer.addSqlServer(getSourceSettings(executionContext, operation, "sql_server"));
    }

    public static void addOracleEvidence(ExecutionContext executionContext, Operation operation, EvidenceContainer evidenceContainer) throws ParameterException, IOException {
        evidenceContainer.addOracle(getSourceSettings(executionContext, operation, "oracle"));
    }

    public static void addDropboxEvidence(ExecutionContext executionContext, Operation operation, EvidenceContainer evidenceContainer) throws ParameterException, IOException {
        evidenceContainer.addDropbox(getSourceSettings(executionContext, operation, "dropbox"));
    }

    public static void addSshEvidence(ExecutionContext executionContext, Operation operation, EvidenceContainer evidenceContainer) throws ParameterException, IOException {
        evidenceContainer.addSshServer(getSourceSettings(executionContext, operation, "ssh"));
    }

    public static void addHistoricalTwitterEvidence(ExecutionContext executionContext, Operation operation, EvidenceContainer evidenceContainer) throws ParameterException, IOException {
        evidenceContainer.addTwitter(getSourceSettings(executionContext, operation, "twitter"));
    }

    /**
     * The settings of one source from the parameters named {prefix_...}, snake case turned into
     * camel case ({sql_server_database_name} gives "databaseName").
     */
    static Map<String, Object> getSourceSettings(ExecutionContext executionContext, Operation operation, String prefix) throws ParameterException {
        String namePrefix = "{" + prefix + "_";
        // The insertion order follows getParameterNames, which also orders the logged list. If two
        // names map to one setting, such as {s3_secret} and {s3_secret_protected}, the later value
        // wins but keeps the first one's position.
        Map<String, Object> settings = new LinkedHashMap<>();
        for (String name : executionContext.getParameterNames()) {
            if (!name.startsWith(namePrefix) || !name.endsWith("}")) {
                continue;
            }
            // Cuts the prefix and the closing brace: {exchange_user_name} gives "user_name".
            String key = name.substring(namePrefix.length(), name.length() - 1);
            String value;
            // The test runs on the key left after the prefix is cut, not on the full name.
            // {s3_secret_protected} gives "secret_protected", which is read protected and renamed
            // "secret". {oracle_admin_password} gives "admin_password", which is read protected
            // and keeps that key.
            if (key.endsWith("_protected") || key.endsWith("_password")) {
                value = executionContext.evalProtectedParameter(name);
                // The $ anchor removes only a trailing "_protected", so the same text inside a key
                // stays.
                key = key.replaceAll("_protected$", "");
            } else {
                value = executionContext.evalParameters(name, operation);
            }
            StringBuilder camelCase = new StringBuilder();
            // Every part after the first gets its first letter upper-cased and keeps the rest as
            // is, so "admin_password" gives "adminPassword". The first part keeps its case.
            for (String part : key.split("_")) {
                camelCase.append(camelCase.length() == 0 ? part : Character.toUpperCase(part.charAt(0)) + part.substring(1));
            }
            settings.put(camelCase.toString(), value);
        }
        // Only the setting names reach the execution log, never their values.
        operation.addExecutionLog(prefix + " settings: " + String.join(", ", settings.keySet()));
        return settings;
    }
}
