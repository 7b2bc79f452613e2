/*
 * Finds or creates a Relativity workspace and resolves a folder inside it, then publishes the
 * resulting IDs as execution parameters. startTriggered does all the work on a background thread:
 * it evaluates the option placeholders, builds a REST client, and queries for the workspace. If no
 * workspace matches and cloneIfNotExists is set, it picks a template, resource pool, database
 * location, file repository, cache location, status and optional SQL language, and creates the
 * workspace from them. The stageName and percentageComplete fields are written by that thread and
 * read by the progress methods. Any failure is stored in exception, with executionState set to
 * ERROR.
 */
package com.selmevik.workflow.core.execution.operations;

import com.selmevik.automate.utils.utils.general.LocalizableEnumUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.workflow.ExecutionState;
import com.selmevik.automate.utils.workflow.StaticParameter;
import com.selmevik.workflow.core.execution.options.legalexport.EndpointType;
import com.selmevik.workflow.core.execution.options.relativity.RelativityRestVersion;
import com.selmevik.workflow.core.execution.options.relativity.restv1.EligibleObject;
import com.selmevik.workflow.core.execution.options.relativity.restv1.RelativityFieldType;
import com.selmevik.workflow.core.utils.relativity.RelativityClient;
import com.selmevik.workflow.core.utils.relativity.RelativityRestException;
import com.selmevik.workflow.core.utils.relativity.RelativityUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class RelativitySetWorkspaceOperationImplementation extends RelativitySetWorkspaceOperation {
    private final static LoggerWrapper LOGGER = LogManagerUtils.getLogger(RelativitySetWorkspaceOperation.class);
    /**
     * Written only by the worker thread started in startTriggered; transient so it is not kept
     * with the serialized operation options.
     */
    private transient RelativityRestVersion relativityRestVersion;
    private transient Long folderArtifactId;
    /**
     * Stage text shown after the percentage by getPrintablePercentageComplete; it is replaced as
     * the worker moves from client setup to workspace lookup, creation and folder lookup.
     */
    private transient String stageName;
    /**
     * Stays 0 until the worker reaches the folder lookup, where it becomes 0.5.
     */
    private transient double percentageComplete;

    @Override
    protected void startTriggered() throws Exception {
        // startTriggered returns as soon as this thread starts, so callers learn of failure only
        // through exception and executionState, never through a thrown exception.
        startTriggerThread = new Thread(() -> {
            try {
                // Each option is overwritten with its evaluated form, so after this point the
                // fields hold resolved values rather than placeholders.
                workspaceIdentifier = executionContext.evalParameters(workspaceIdentifier, this);
                folderPath = executionContext.evalParameters(folderPath, this);
                clonedWorkspaceName = executionContext.evalParameters(clonedWorkspaceName, this);
                workspaceTemplate = executionContext.evalParameters(workspaceTemplate, this);
                resourcePool = executionContext.evalParameters(resourcePool, this);
                databaseLocation = executionContext.evalParameters(databaseLocation, this);
                defaultFileRepository = executionContext.evalParameters(defaultFileRepository, this);
                defaultCacheLocation = executionContext.evalParameters(defaultCacheLocation, this);
                workspaceStatus = executionContext.evalParameters(workspaceStatus, this);
                workspaceSqlFullTextLanguage = executionContext.evalParameters(workspaceSqlFullTextLanguage, this);

                // Published before any Relativity call, so the parameter is set even if a later
                // step fails.
                executionContext.getExecutionBuiltInParameters().put(new StaticParameter("{wfn_relativity_folder_path}", folderPath));

                // valueOf throws IllegalArgumentException when the evaluated text names no enum
                // constant; the outer catch records it as the operation error.
                relativityRestVersion = RelativityRestVersion.valueOf(executionContext.evalParameters("{wfn_relativity_rest_version}", this));
                addExecutionLog(iu.getFormattedString("UseRelativityWorkspaceOperation.Log.RestVersion", relativityRestVersion));
                stageName =
                    iu.getFormattedString("UseRelativityWorkspaceOperation.Stage.InitializingRestClient", relativityRestVersion);

                String relativityHostname = executionContext.evalParameters("{wfn_relativity_hostname}", this);
                String relativityEndpointType = executionContext.evalParameters("{wfn_relativity_endpoint_type}", this);
                String relativityUsername = executionContext.evalParameters("{wfn_relativity_username}", this);
                // The password comes from evalProtectedParameter, unlike the other connection
                // settings.
                String relativityPassword = executionContext.evalProtectedParameter("{wfn_relativity_password}");

                RelativityClient relativityRestClient = RelativityClient.getInstance(relativityRestVersion, EndpointType.valueOf(relativityEndpointType),
                    relativityHostname, relativityUsername, relativityPassword);

                stageName = iu.getString("UseRelativityWorkspaceOperation.Stage.GettingWorkspace");

                // -1 means no existing workspace was matched; the creation branch below checks for
                // this value.
                long workspaceArtifactId = -1;
                try {
                    List<EligibleObject> eligibleWorkspaces = relativityRestClient.queryEligibleWorkspaces(workspaceIdentifierType, workspaceIdentifier);
                    // The query returns candidates and the filter picks the one matching the
                    // identifier and its type; null means nothing matched.
                    EligibleObject eligibleWorkspace =
                        RelativityUtils.getInstance().filterAllEligibleObject(workspaceIdentifier, workspaceIdentifierType, eligibleWorkspaces,
                            RelativityFieldType.WORKSPACE);

                    if (eligibleWorkspace != null) {
                        addExecutionLog(iu.getFormattedString("UseRelativityWorkspaceOperation.Log.ExistingWorkspace", eligibleWorkspace.getName(),
                            String.valueOf(eligibleWorkspace.getArtifactId())));

                        // An existing workspace is published as built-in parameters, with the
                        // created flag set to false.
                        executionContext.getExecutionBuiltInParameters()
                            .put(new StaticParameter("{relativity_workspace_name}", eligibleWorkspace.getName()));
                        executionContext.getExecutionBuiltInParameters()
                            .put(new StaticParameter("{relativity_workspace_id}", String.valueOf(eligibleWorkspace.getArtifactId())));
                        executionContext.getExecutionBuiltInParameters()
                            .put(new StaticParameter("{relativity_workspace_created}", String.valueOf(false)));

                        workspaceArtifactId = eligibleWorkspace.getArtifactId();
                    } else {
                        if (!cloneIfNotExists) {
                            // This IOException is caught by the IOException handler below; because
                            // cloneIfNotExists is false there, that handler rethrows it.
                            throw new IOException(iu.getFormattedString("RelativitySetWorkspaceOperation.Exception.WorkspaceDoesNotExist",
                                LocalizableEnumUtils.getLocalizedString(workspaceIdentifierType), workspaceIdentifier));
                        }
                    }
                } catch (RelativityRestException re) {
                    // With RSAPI the REST failure is wrapped with a warning message and thrown
                    // whatever cloneIfNotExists says; an exception thrown from a catch clause is
                    // not caught by the sibling IOException handler.
                    if (relativityRestVersion == RelativityRestVersion.RSAPI) {
                        throw new IOException(iu.getString("Relativity.Warning.RSAPI"), re);
                    } else {
                        // For other REST versions a failed lookup is ignored only when cloning is
                        // enabled, leaving workspaceArtifactId at -1 so a new workspace is
                        // created.
                        if (!cloneIfNotExists) {
                            throw re;
                        }
                    }
                } catch (IOException e) {
                    if (!cloneIfNotExists) {
                        throw e;
                    }
                }

                // Reached with -1 either when no workspace matched or when the lookup failed while
                // cloning is enabled.
                if (workspaceArtifactId == -1L && cloneIfNotExists) {
                    // Create workspace from template
                    long workspaceTemplateArtifactId = -1L;
                    long resourcePoolArtifactId = -1L;
                    long defaultDatabaseLocationArtifactId = -1L;
                    long defaultFileRepositoryArtifactId = -1L;
                    long defaultCacheLocationArtifactId = -1L;
                    long statusArtifactId = -1L;

                    addExecutionLog(iu.getFormattedString("RelativitySetWorkspaceOperation.Log.CreatingWorkspace", workspaceIdentifier));

                    stageName = iu.getString("RelativitySetWorkspaceOperation.Stage.CreatingWorkspace");

                    List<EligibleObject> eligibleWorkspaceTemplates =
                        relativityRestClient.queryEligibleWorkspaceTemplates(workspaceTemplateIdentifierType, workspaceTemplate);
                    EligibleObject eligibleWorkspaceTemplate =
                        RelativityUtils.getInstance().filterAllEligibleObject(workspaceTemplate, workspaceTemplateIdentifierType, eligibleWorkspaceTemplates,
                            RelativityFieldType.WORKSPACE_TEMPLATE);

                    // Without a matching template nothing can be created, so the operation stops
                    // before any other lookup.
                    if (eligibleWorkspaceTemplate == null) {
                        throw new IOException(iu.getFormattedString("RelativitySetWorkspaceOperation.Exception.MissingWorkspaceTemplate", workspaceTemplate));
                    }

                    addExecutionLog(
                        iu.getFormattedString("RelativitySetWorkspaceOperation.Log.WorkspaceTemplate", eligibleWorkspaceTemplate.getName()));

                    workspaceTemplateArtifactId = eligibleWorkspaceTemplate.getArtifactId();

                    List<EligibleObject> eligibleResourcePools = relativityRestClient.queryEligibleResourcePools();

                    EligibleObject eligibleResourcePool = null;

                    // Each setting below follows the same rule: when its enable flag is set, the
                    // configured value must match or an IOException names it; otherwise the first
                    // queried entry is taken. For example, with enableResourcePool false and pools
                    // [A, B], A is used.
                    if (enableResourcePool) {
                        eligibleResourcePool = RelativityUtils.getInstance().filterEligibleObject(resourcePool, resourcePoolIdentifierType, eligibleResourcePools,
                            RelativityFieldType.RESOURCE_POOL);

                        if (eligibleResourcePool == null) {
                            throw new IOException(iu.getFormattedString("RelativitySetWorkspaceOperation.Exception.MissingDefinedResourcePool", resourcePool));
                        }
                    } else {
                        if (eligibleResourcePools != null && eligibleResourcePools.size() > 0) {
                            eligibleResourcePool = eligibleResourcePools.get(0);
                        }
                    }

                    // Catches the null or empty pool list in the default branch, since get(0) is
                    // skipped there.
                    if (eligibleResourcePool == null) {
                        throw new IOException(iu.getString("RelativitySetWorkspaceOperation.Exception.NoResourcePoolsExist"));
                    }

                    addExecutionLog(iu.getFormattedString("RelativitySetWorkspaceOperation.Log.ResourcePoolName", eligibleResourcePool.getName()));

                    resourcePoolArtifactId = eligibleResourcePool.getArtifactId();

                    // Database locations, file repositories and cache locations are all queried
                    // with the chosen pool's artifact ID, so the pool must be resolved first.
                    List<EligibleObject> eligibleDatabaseLocations = relativityRestClient.queryEligibleSQLServers(resourcePoolArtifactId);
                    EligibleObject eligibleDatabaseLocation = null;

                    // An explicit database location also requires enableResourcePool; with it
                    // false, the first location of the pool is used even when
                    // enableDatabaseLocation is true.
                    if (enableResourcePool && enableDatabaseLocation) {
                        eligibleDatabaseLocation = RelativityUtils.getInstance().filterEligibleObject(databaseLocation, databaseLocationIdentifierType,
                            eligibleDatabaseLocations, RelativityFieldType.SQL_SERVER);

                        if (eligibleDatabaseLocation == null) {
                            throw new IOException(iu.getFormattedString("RelativitySetWorkspaceOperation.Exception.MissingDefinedDatabaseLocation", databaseLocation));
                        }

                    } else {
                        if (eligibleDatabaseLocations != null && eligibleDatabaseLocations.size() > 0) {
                            eligibleDatabaseLocation = eligibleDatabaseLocations.get(0);
                        }
                    }

                    if (eligibleDatabaseLocation == null) {
                        throw new IOException(iu.getString("RelativitySetWorkspaceOperation.Exception.NoDatabaseLocationsExist"));
                    }

                    addExecutionLog(iu.getFormattedString("RelativitySetWorkspaceOperation.Log.DatabaseLocationName", eligibleDatabaseLocation.getName()));

                    defaultDatabaseLocationArtifactId = eligibleDatabaseLocation.getArtifactId();

                    List<EligibleObject> eligibleFileRepositories = relativityRestClient.queryEligibleFileRepositories(resourcePoolArtifactId);

                    EligibleObject eligibleFileRepository = null;

                    // As with database locations, the configured repository is honoured only when
                    // both flags are set.
                    if (enableResourcePool && enableDefaultFileRepository) {
                        eligibleFileRepository = RelativityUtils.getInstance().filterEligibleObject(defaultFileRepository, defaultFileRepositoryIdentifierType,
                            eligibleFileRepositories, RelativityFieldType.FILE_REPOSITORY);

                        if (eligibleFileRepository == null) {
                            throw new IOException(iu.getFormattedString("RelativitySetWorkspaceOperation.Exception.MissingDefinedFileRepository", defaultFileRepository));
                        }

                    } else {
                        if (eligibleFileRepositories != null && eligibleFileRepositories.size() > 0) {
                            eligibleFileRepository = eligibleFileRepositories.get(0);
                        }
                    }

                    if (eligibleFileRepository == null) {
                        throw new IOException(iu.getString("RelativitySetWorkspaceOperation.Exception.NoFileRepositoriesExist"));
                    }

                    addExecutionLog(iu.getFormattedString("RelativitySetWorkspaceOperation.Log.FileRepositoryName", eligibleFileRepository.getName()));

                    defaultFileRepositoryArtifactId = eligibleFileRepository.getArtifactId();

                    List<EligibleObject> eligibleCacheLocations = relativityRestClient.queryEligibleCacheLocations(resourcePoolArtifactId);
                    EligibleObject eligibleCacheLocation = null;

                    // Same pattern for the cache location: both flags must be set for the
                    // configured value to be used.
                    if (enableResourcePool && enableDefaultCacheLocation) {
                        eligibleCacheLocation = RelativityUtils.getInstance().filterEligibleObject(defaultCacheLocation, defaultCacheLocationIdentifierType,
                            eligibleCacheLocations, RelativityFieldType.CACHE_LOCATION);

                        if (eligibleCacheLocation == null) {
                            throw new IOException(iu.getFormattedString("RelativitySetWorkspaceOperation.Exception.MissingDefinedCacheLocation", defaultCacheLocation));
                        }

                    } else {
                        if (eligibleCacheLocations != null && eligibleCacheLocations.size() > 0) {
                            eligibleCacheLocation = eligibleCacheLocations.get(0);
                        }
                    }

                    if (eligibleCacheLocation == null) {
                        throw new IOException(iu.getString("RelativitySetWorkspaceOperation.Exception.NoCacheLocationsExist"));
                    }

                    addExecutionLog(iu.getFormattedString("RelativitySetWorkspaceOperation.Log.CacheLocationName", eligibleCacheLocation.getName()));

                    defaultCacheLocationArtifactId = eligibleCacheLocation.getArtifactId();

                    // Statuses are not tied to the resource pool, so enableStatus alone decides
                    // how the status is chosen.
                    List<EligibleObject> eligibleStatuses = relativityRestClient.queryEligibleStatusesWorkspaces();
                    EligibleObject eligibleStatus = null;

                    if (enableStatus) {
                        eligibleStatus = RelativityUtils.getInstance().filterEligibleObject(workspaceStatus, workspaceStatusIdentifierType, eligibleStatuses,
                            RelativityFieldType.STATUS);

                        if (eligibleStatus == null) {
                            throw new IOException(iu.getFormattedString("RelativitySetWorkspaceOperation.Exception.MissingDefinedStatus", workspaceStatus));
                        }

                    } else {
                        if (eligibleStatuses != null && eligibleStatuses.size() > 0) {
                            eligibleStatus = eligibleStatuses.get(0);
                        }
                    }

                    if (eligibleStatus == null) {
                        throw new IOException(iu.getString("RelativitySetWorkspaceOperation.Exception.NoStatusesExist"));
                    }

                    addExecutionLog(iu.getFormattedString("RelativitySetWorkspaceOperation.Log.StatusName", eligibleStatus.getName()));

                    statusArtifactId = eligibleStatus.getArtifactId();

                    // When enableSqlFullTextLanguage is false, this constant is passed to
                    // workspace creation unchanged.
                    long sqlFullTextLanguageArtifactId = 1033L; // Default is English

                    if (enableSqlFullTextLanguage) {
                        List<EligibleObject> eligibleSqlFullTextLanguages = relativityRestClient.queryEligibleSqlLanguages();
                        EligibleObject eligibleSqlFullTextLanguage = null;

                        eligibleSqlFullTextLanguage =
                            RelativityUtils.getInstance().filterEligibleObject(workspaceSqlFullTextLanguage, workspaceSqlFullTextLanguageIdentifierType,
                                eligibleSqlFullTextLanguages, RelativityFieldType.STATUS);

                        if (eligibleSqlFullTextLanguage == null) {
                            throw new IOException(
                                iu.getFormattedString("RelativitySetWorkspaceOperation.Exception.MissingDefinedSqlFullTextLanguage", workspaceSqlFullTextLanguage));
                        }

                        addExecutionLog(iu.getFormattedString("RelativitySetWorkspaceOperation.Log.SqlFullTextLanguageName", eligibleSqlFullTextLanguage.getName()));

                        sqlFullTextLanguageArtifactId = eligibleSqlFullTextLanguage.getArtifactId();

                        if (eligibleSqlFullTextLanguage == null) {
                            throw new IOException(iu.getString("RelativitySetWorkspaceOperation.Exception.NoSqlFullTextLanguagesExist"));
                        }
                    }

                    // The matter ID is read from {relativity_matter_id}; a missing or non-numeric
                    // value makes parseLong throw NumberFormatException, which is recorded as the
                    // operation error.
                    Long relativityMatterArtifactId = Long.parseLong(executionContext.evalParameters("{relativity_matter_id}", this));

                    // Creation takes the artifact IDs resolved above in this argument order; the
                    // returned map supplies the new workspace's name and artifactId.
                    Map<String, Object> workspaceMap =
                        relativityRestClient.createRelativityWorkspace(clonedWorkspaceName, relativityMatterArtifactId, workspaceTemplateArtifactId,
                            resourcePoolArtifactId, defaultFileRepositoryArtifactId, defaultDatabaseLocationArtifactId, defaultCacheLocationArtifactId, statusArtifactId,
                            sqlFullTextLanguageArtifactId);
                    addExecutionLog(iu.getFormattedString("RelativitySetWorkspaceOperation.Log.CreatedWorkspace", workspaceMap.get("name")));

                    String workspaceNameTemplate = (String) workspaceMap.get("name");
                    // artifactId is converted through its string form, so any map value whose text
                    // is a plain integer is accepted.
                    workspaceArtifactId = Long.parseLong(String.valueOf(workspaceMap.get("artifactId")));

                    addExecutionLog(iu.getFormattedString("UseRelativityWorkspaceOperation.Log.WorkspaceName", workspaceNameTemplate));
                    addExecutionLog(iu.getFormattedString("UseRelativityWorkspaceOperation.Log.WorkspaceId", "" + workspaceArtifactId));

                    // The created name goes into the custom parameters, while an existing
                    // workspace's name was put into the built-in parameters above.
                    executionContext.getExecutionCustomParameters().put(new StaticParameter("{relativity_workspace_name}", workspaceNameTemplate));
                }

                // Set for both the found and the created workspace.
                executionContext.getExecutionCustomParameters().put(new StaticParameter("{relativity_workspace_id}", String.valueOf(workspaceArtifactId)));

                // The regex matches one backslash, and blank segments are dropped: "\Cases\ A \\B"
                // splits into "", "Cases", " A ", "", "B" and yields [Cases, A, B].
                String[] folders = folderPath.split("\\\\");
                // This local list shadows the folderPath field, which is why the log line below
                // uses this.folderPath to show the original string.
                List<String> folderPath = new ArrayList<>();
                for (String folder : folders) {
                    if (folder.trim().length() > 0) {
                        folderPath.add(folder.trim());
                    }
                }

                percentageComplete = 0.5;
                stageName = iu.getString("UseRelativityWorkspaceOperation.Stage.GettingFolder");

                addExecutionLog(iu.getFormattedString("UseRelativityWorkspaceOperation.Log.FolderPath", this.folderPath));

                // Resolves the trimmed segments within the workspace; createPathIfNotExists lets
                // the client create missing folders instead of failing.
                folderArtifactId = relativityRestClient.getFolderArtifactIdId(workspaceArtifactId, folderPath, createPathIfNotExists);

                executionContext.getExecutionCustomParameters().put(new StaticParameter("{relativity_folder_id}", String.valueOf(folderArtifactId)));

                addExecutionLog(iu.getFormattedString("UseRelativityWorkspaceOperation.Log.FolderId", "" + folderArtifactId));

                LOGGER.info("Folder artifact ID: " + folderArtifactId);

                // Reached only when every step succeeded; any earlier exception skips it.
                trackFinished();
            } catch (Exception e) {
                LOGGER.error("Operation unchecked exception", e);
                exception = e;
                executionState = ExecutionState.ERROR;
            }
        });

        // Naming the thread after the operation identifies it in thread dumps and logs.
        startTriggerThread.setName("Selmevik - Operation " + getName());
        startTriggerThread.start();

    }

    /**
     * Joins each object's toString with ", "; a null list and an empty list both give "".
     */
    private String getEligibleObjectsMessage(List<EligibleObject> eligibleObjects) {
        if (eligibleObjects == null) {
            return "";
        }

        List<String> eligibleNames = new ArrayList<>();
        for (EligibleObject o : eligibleObjects) {
            eligibleNames.add(o.toString());
        }

        return String.join(", ", eligibleNames);
    }

    @Override
    protected double getPercentageComplete() {
        return percentageComplete;
    }

    @Override
    public String getPrintablePercentageComplete() {
        String result = "";
        double percentageComplete = -1;
        percentageComplete = getNormalizedPercentageComplete();

        if (!Double.isNaN(percentageComplete)) {
            result = String.format("%.2f%%", percentageComplete * 100);
        }

        if (stageName != null && stageName.length() > 0) {
            result += " / " + stageName;
        }

        return result;
    }
}
