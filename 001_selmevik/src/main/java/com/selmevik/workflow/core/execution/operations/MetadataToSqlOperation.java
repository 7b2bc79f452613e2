package com.selmevik.workflow.core.execution.operations;

import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.utils.nuix.ProfileTypeNuix;
import com.selmevik.workflow.core.execution.options.sqlcommand.SqlEncryption;
import com.selmevik.workflow.core.execution.options.sqlcommand.SqlPlatform;
import com.selmevik.workflow.core.utils.nuix.NuixUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Operation for exporting metadata of items to a server SQL database.
 */
public class MetadataToSqlOperation extends Operation {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(MetadataToSqlOperation.class);
    /**
     * Scope for the metadata to be generated.
     */
    public String scope = "path-guid:{last_evidence_guid} AND flag:audited AND has-exclusion:0";
    /**
     * Specifies the metadata profile based on information you want to export.
     */
    public String metadataProfile = "Default";
    /**
     * SQL server name.
     */
    public String sqlServerName = "localhost";
    /**
     * The target port of the SQL Server instance.
     */
    public int port = 1433;
    /**
     * The name of the SQL server instance.
     */
    public String instance = "";
    /**
     * The domain used for server authentication.
     */
    public String domain = "";
    /**
     * The username used to access the SQL Server.
     */
    public String username = "";
    /**
     * The password used to access the SQL Server.
     */
    public String password = "";
    /**
     * The server database Platform.
     */
    public SqlPlatform sqlPlatform = SqlPlatform.MICROSOFT_SQL_SERVER;
    /**
     * The database name.
     */
    public String databaseName = "Selmevik";
    /**
     * The table name.
     */
    public String tableName = "ItemsInfo";
    /**
     * If True it creates the table if not already existing.
     */
    public boolean createTableIfNotExists = true;
    /**
     * The encryption for database.
     */
    public SqlEncryption sqlEncryption = SqlEncryption.REQUESTED;

    /**
     * Returns the <em>MetadataToSqlOperation.Property.Name</em> value retrieved from the resources of the operation.
     *
     * @return a string containing the Metadata to SQL operation name.
     */
    @Override
    public String getName() {
        return iu.getString("MetadataToSqlOperation.Property.Name");
    }

    @Override
    public java.util.List<String> getPrerequisites(PrerequisitesActivity activity) {
        List<String> prerequisites = new ArrayList<>();
        // Only run activities are checked; any other activity gets an empty list.
        if (activity == PrerequisitesActivity.RUN_INTERACTIVE
                || activity == PrerequisitesActivity.RUN_UNATTENDED) {
            try {
                // Check if the specified metadata profile exists (check it also in the unattended execution params)
                Set<String> metadataProfileNames =
                        NuixUtils.getMetadataProfileNames(executionContext.nuixCase, executionContext.nuixUtilities);
                // In unattended runs the profiles supplied with the workflow execution also count,
                // so a profile not yet present in the case still passes.
                if (activity == PrerequisitesActivity.RUN_UNATTENDED) {
                    metadataProfileNames.addAll(executionContext.workflowExecution.getNuixProfiles(ProfileTypeNuix.METADATA));
                }
                // The configured name is matched exactly as written, without parameter evaluation.
                if (!metadataProfileNames.contains(metadataProfile)) {
                    prerequisites.add(iu.getFormattedString("MetadataExportOperation.Prerequisites.CannotFindMetadataProfile",
                            metadataProfile));
                }
            } catch (Exception e) {
                // A failure while listing profiles is returned as a prerequisite message instead
                // of being thrown.
                LOGGER.error("Cannot check prerequisites.", e);
                prerequisites.add(e.getLocalizedMessage());
            }
        }
        // An empty list means every prerequisite was met.
        return prerequisites;
    }
}
