/*
 * Serves REST endpoints that list, create, update and delete workflow libraries and the workflows
 * in them, backed by in-memory maps loaded from the workflow library DAO when the resource is
 * constructed. Each change updates the maps, then the DAO, then writes an audit event, fires a
 * webhook, records utilization and resets the response-cache keys of lists that changed. Read
 * endpoints first try ResponseCache with a last-modified stamp and build the reply from the maps
 * only when it throws CacheException. Per-user permissions come from the security policy utility;
 * SystemBearerUser passes the update checks and seeds the built-in collection library and its
 * workflow.
 */
package com.selmevik.scheduler.resources;

import com.selmevik.automate.utils.api.internal.permission.Permission;
import com.selmevik.automate.utils.api.response.ResponseStatus;
import com.selmevik.automate.utils.api.response.TranslationResponseStatus;
import com.selmevik.automate.utils.licence.ModuleType;
import com.selmevik.automate.utils.licence.services.Edition;
import com.selmevik.automate.utils.models.api.audit.AuditEvent;
import com.selmevik.automate.utils.models.api.processingjob.Parameter;
import com.selmevik.automate.utils.models.api.processingjob.ParameterSubmission;
import com.selmevik.automate.utils.models.api.schedule.Schedule;
import com.selmevik.automate.utils.models.api.securitypolicy.Identifier;
import com.selmevik.automate.utils.models.api.workflowlibrary.Workflow;
import com.selmevik.automate.utils.models.api.workflowlibrary.WorkflowLibrary;
import com.selmevik.automate.utils.models.api.workflowlibrary.WorkflowLibrarySubmission;
import com.selmevik.automate.utils.models.api.workflowlibrary.WorkflowSubmission;
import com.selmevik.automate.utils.models.internal.event.EventType;
import com.selmevik.automate.utils.models.internal.processingjob.JobDetailsModel;
import com.selmevik.automate.utils.models.internal.processingjob.JobModel;
import com.selmevik.automate.utils.security.policies.BuiltInScopeIdentifiers;
import com.selmevik.automate.utils.security.policies.IdentifierType;
import com.selmevik.automate.utils.utilization.Library;
import com.selmevik.automate.utils.utilization.UtilizationRecords;
import com.selmevik.automate.utils.utils.ResourceUtils;
import com.selmevik.automate.utils.utils.general.ExceptionUtils;
import com.selmevik.automate.utils.utils.FormattingUtils;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.utils.responsecache.CacheException;
import com.selmevik.automate.utils.utils.responsecache.CacheKey;
import com.selmevik.automate.utils.utils.responsecache.ResponseCache;
import com.selmevik.automate.utils.workflow.ExecutionMode;
import com.selmevik.automate.utils.workflow.StaticParameter;
import com.selmevik.dropwizard.utils.security.bearer.BearerUser;
import com.selmevik.scheduler.SchedulerApplication;
import com.selmevik.scheduler.security.bearer.SystemBearerUser;
import com.selmevik.scheduler.utils.ScriptUtils;
import com.selmevik.scheduler.utils.WorkflowSerializationUtils;
import com.selmevik.workflow.core.execution.operations.AzureContainerDownloadOperation;
import com.selmevik.workflow.core.execution.operations.ConfigurationOperation;
import com.selmevik.workflow.core.execution.workflow.WorkflowExecution;
import com.selmevik.workflow.core.execution.workflow.WorkflowRenderer;
import com.selmevik.workflow.core.nuix.ExecutionContext;

import io.dropwizard.auth.Auth;
import io.dropwizard.auth.AuthenticationException;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.attribute.FileTime;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.UUID;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletRequest;
import javax.validation.constraints.NotNull;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.StreamingOutput;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.skife.jdbi.v2.exceptions.StatementException;

/**
 * One instance holds the maps for the whole application. The public methods without HTTP
 * annotations, such as getWorkflowLibrary, getLibraryWorkflow and the two Internal add methods,
 * read or write the same maps the endpoints use.
 */
@Path("/v1/scheduler/library")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class LibraryResource {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(LibraryResource.class);
    /**
     * Localized strings come from the SchedulerText bundle. They supply the audit detail lines,
     * the placeholder names for hidden jobs and schedules, and the names of the built-in
     * collection library and workflow.
     */
    private InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");

    /**
     * Source of every collaborator used here: the DAOs, licence checks, security policy, webhook
     * worker, encryptor, and the job and schedule resources used for usage checks.
     */
    private SchedulerApplication schedulerApplication;
    /**
     * Every loaded workflow keyed by workflow ID; endpoints that take a workflow ID look it up
     * here rather than going through its library.
     */
    private Map<String, Workflow> workflows;
    /**
     * Every library keyed by library ID, disabled ones included.
     */
    private Map<String, WorkflowLibrary> libraries;
    /**
     * Maps library ID to that library's workflows, keyed by workflow ID. Every add, update, move
     * and delete keeps it in step with the workflows map. Each library gets an entry, possibly
     * empty, so get on a known library ID returns a map rather than null.
     */
    private Map<String, Map<String, Workflow>> libraryWorkflows;

    /**
     * Loading happens in the constructor, so the application's workflow library DAO must be usable
     * before this resource is created.
     */
    public LibraryResource(SchedulerApplication schedulerApplication) {
        this.schedulerApplication = schedulerApplication;
        initializeLibraryWorkflowsFromStore();
    }

    /**
     * Replaces all three maps with fresh ones built from the DAO, so calling it again drops
     * in-memory state and reloads. Libraries are loaded first, each with an empty workflow map, so
     * workflows loaded afterwards find their library's map already there.
     */
    public void initializeLibraryWorkflowsFromStore() {
        LOGGER.info("Initializing Libraries from store");
        libraries = new HashMap<>();
        libraryWorkflows = new HashMap<>();
        // The DAO lists are read only here. Afterwards the endpoints read only the maps and write
        // each change through to the DAO.
        List<WorkflowLibrary> workflowLibraries = schedulerApplication.getWorkflowLibraryDao().getLibraries();
        for (WorkflowLibrary workflowLibrary : workflowLibraries) {
            libraries.put(workflowLibrary.getId(), workflowLibrary);
            libraryWorkflows.put(workflowLibrary.getId(), new HashMap<>());
        }

        LOGGER.info("Initializing Workflows from store");
        workflows = new HashMap<>();
        // The local list shadows the workflows field, which is why the loop writes to the field
        // through this.workflows.
        List<Workflow> workflows = schedulerApplication.getWorkflowLibraryDao().getWorkflows();
        for (Workflow workflow : workflows) {
            // Set the current timestamp on workflows with last modified not set
            if (workflow.getLastModified() == 0) {
                workflow.setLastModified(DateTime.now(DateTimeZone.UTC).getMillis());
                LOGGER.info("Setting current timestamp on workflow " + workflow.getId());
                // The new stamp is persisted at once, so a workflow gets it on the first load only
                // and keeps it afterwards.
                schedulerApplication.getWorkflowLibraryDao().updateWorkflow(workflow);
            }

            // Check and auto-migrate if workflow parameters are not created
            if (workflow.getSessionParameters() == null ||
                    (workflow.getSessionParameters() != null && workflow.getSessionParameters().size() == 0)) {
                // Runs for a null or an empty list. The migration writes the workflow back to the
                // DAO each time it runs, so a workflow whose XML yields no parameters is rewritten
                // on every load.
                migrateWorkflowParameters(workflow);
            }

            this.workflows.put(workflow.getId(), workflow);

            // If a workflow's library ID was not among the loaded libraries, a map is created for
            // that ID. Every workflow therefore sits under its library ID in libraryWorkflows.
            Map<String, Workflow> libraryMap = libraryWorkflows.get(workflow.getLibraryId());
            if (libraryMap == null) {
                libraryMap = new HashMap<>();
                libraryWorkflows.put(workflow.getLibraryId(), libraryMap);
            }
            libraryMap.put(workflow.getId(), workflow);
        }
    }

    /**
     * Fills the session parameter list from the configuration parameters in the operations XML,
     * but replaces it only when the counts differ. A stored empty list and XML declaring three
     * configuration parameters gives 0 versus 3, so the parsed list is used. Equal counts keep the
     * stored list even if the contents differ.
     */
    private void migrateWorkflowParameters(Workflow workflow) {
        // A null list is made empty first, so the size comparison below cannot throw on it.
        if (workflow.getSessionParameters() == null) {
            workflow.setSessionParameters(new ArrayList<>());
        }
        try {
            // Missing or blank XML leaves the list as it is, which is at least empty by this
            // point.
            if (workflow.getOperationsXml() != null && workflow.getOperationsXml().trim().length() > 0) {
                List<Parameter> configurationParameters = WorkflowSerializationUtils.getInstance().getConfigurationParameters(workflow.getOperationsXml());
                if (workflow.getSessionParameters().size() != configurationParameters.size()) {
                    LOGGER.info("Migrating workflow parameters for workflow " + workflow.getId());
                    workflow.setSessionParameters(configurationParameters);
                }
            }
        }
        catch (Exception exc) {
            // A parse failure is only logged; the workflow still loads with its current list.
            LOGGER.info("Failed to migrate workflow parameters for workflow " + workflow.getId(), exc);
        }
        // Runs whether or not migration succeeded, so a list that was null is persisted as the
        // empty list set above.
        schedulerApplication.getWorkflowLibraryDao().updateWorkflow(workflow);
    }

    ///////////////////////////////////////////////////////////////
    // LIBRARY API
    ///////////////////////////////////////////////////////////////

    @Operation(tags = { "Workflow Libraries"}, operationId = "GetWorkflowLibraries", summary = "Get Libraries", description = "Get the list of workflow libraries",
            responses = { @ApiResponse(description = "The list of libraries", content = @Content(array = @ArraySchema(schema = @Schema(implementation = WorkflowLibrary.class)))) }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @GET
    public Response getWorkflowLibraries(
            @io.swagger.v3.oas.annotations.Parameter(hidden = true) @Auth BearerUser user,
            @io.swagger.v3.oas.annotations.Parameter(hidden = true) @Context HttpServletRequest request,
            @io.swagger.v3.oas.annotations.Parameter(description = "Include disabled clients")
            @QueryParam("includeDisabled") boolean includeDisabled) {
        // The licence check runs before any cache or permission work. The cache key depends on
        // includeDisabled because the two variants return different lists and are reset
        // separately.
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);

        long lastModified = ResponseCache.getInstance().getLastModified(includeDisabled ? CacheKey.LIBRARIES : CacheKey.LIBRARIES_ENABLED, "");
        try {
            // ResponseCache returns a reply when it can for this stamp, request and session, and
            // throws CacheException otherwise. The catch block is the normal path that builds a
            // fresh list.
            return ResponseCache.getInstance().getResponse(lastModified, request, user.getShortSessionId());
        } catch (CacheException e) {
            List<WorkflowLibrary> allowedLibraries = new ArrayList<>();
            for (WorkflowLibrary workflowLibrary : libraries.values()) {
                // Filter disabled libraries
                if (!includeDisabled && !workflowLibrary.getEnabled()) {
                    continue;
                }

                // Permissions are set per user on each library, and only libraries granting VIEW
                // are returned. Two users can therefore get different lists for the same cache
                // stamp, which is why the ETag below includes the short session ID.
                WorkflowLibrary result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, workflowLibrary);
                if (result.getUserPermissions().contains(Permission.VIEW)) {
                    allowedLibraries.add(result);
                }
            }
            // Sorted by name ignoring case, so alpha, Beta and gamma come out in that order.
            allowedLibraries.sort(Comparator.comparing(WorkflowLibrary::getName, String.CASE_INSENSITIVE_ORDER));
            // The ETag joins the cache stamp and the short session ID with a hyphen. Stamp
            // 1700000000000 and session ab12 give 1700000000000-ab12.
            return Response.status(Response.Status.OK).header(HttpHeaders.ETAG, lastModified + "-" + user.getShortSessionId()).
                    type(MediaType.APPLICATION_JSON_TYPE).entity(allowedLibraries).build();
        }
    }

    /**
     * Returns a new list of all libraries, disabled ones included, with no permission filtering.
     * Adding to or removing from the list does not touch the map.
     */
    public List<WorkflowLibrary> getWorkflowLibraries() {
        return new ArrayList<>(libraries.values());
    }

    /**
     * Returns null for an unknown ID; no permission check is made.
     */
    public WorkflowLibrary getWorkflowLibrary(String libraryId) {
        return libraries.get(libraryId);
    }

    /**
     * Returns the stored workflow with its execution mode refreshed from the operations XML. A
     * parse failure is ignored and leaves whatever mode the object already had. An unknown ID
     * returns null.
     */
    public Workflow getLibraryWorkflow(String workflowId) {
        Workflow workflow = workflows.get(workflowId);
        if (workflow != null && workflow.getOperationsXml() != null) {
            try {
                ExecutionMode executionMode = WorkflowSerializationUtils.getInstance().getWorkflowExecutionMode(workflow.getOperationsXml());
                workflow.setExecutionMode(executionMode);
            } catch (Exception e) {
            }
        }
        return workflow;
    }

    /**
     * Returns null for an unknown workflow ID; no permission check is made.
     */
    public List<Parameter> getLibraryWorkflowParameters(String workflowId) {
        Workflow workflow = workflows.get(workflowId);
        if (workflow != null) {
            return workflow.getSessionParameters();
        }
        return null;
    }

    /**
     * Expects a library ID that has an entry in libraryWorkflows. For any other ID, get returns
     * null and the values() call throws NullPointerException. The result is a live view of the
     * library's map, so later adds and removes show through it.
     */
    public Collection<Workflow> getLibraryWorkflows(String libraryId) {
        return libraryWorkflows.get(libraryId).values();
    }

    /**
     * Reads a single library with the same cache pattern as the list, with the stamp keyed by
     * library ID. A missing library gives 400 with the ID in the translated message, and a user
     * without VIEW gets 403.
     */
    @Operation(tags = { "Workflow Libraries"}, operationId = "GetWorkflowLibrary", summary = "Get Library", description = "Get the library with the specified ID",
            responses = { @ApiResponse(description = "The library",
                    content = @Content(schema = @Schema(implementation = WorkflowLibrary.class))) }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @Path("/{libraryId}")
    @GET
    public Response getWorkflowLibrary(@io.swagger.v3.oas.annotations.Parameter(hidden = true) @Auth BearerUser user,
                                       @io.swagger.v3.oas.annotations.Parameter(hidden = true) @Context HttpServletRequest request,
                                       @io.swagger.v3.oas.annotations.Parameter(description = "The library ID") @PathParam("libraryId") String libraryId) {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);

        long lastModified = ResponseCache.getInstance().getLastModified(CacheKey.LIBRARY, libraryId);
        try {
            return ResponseCache.getInstance().getResponse(lastModified, request, user.getShortSessionId());
        } catch (CacheException e) {
            WorkflowLibrary workflowLibrary = libraries.get(libraryId);
            if (workflowLibrary == null) {
                return Response.status(Response.Status.BAD_REQUEST)
                        .type(MediaType.APPLICATION_JSON_TYPE)
                        .entity(new TranslationResponseStatus("cannotFindLibrary", new HashMap<String, String>() {{
                            put("libraryId", libraryId);
                        }}))
                        .build();
            }

            WorkflowLibrary result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, workflowLibrary);
            if (!result.getUserPermissions().contains(Permission.VIEW)) {
                return ExceptionUtils.toResponse("userDoesNotHavePermissions", null, Response.Status.FORBIDDEN);
            }
            return Response.status(Response.Status.OK).header(HttpHeaders.ETAG, lastModified + "-" + user.getShortSessionId()).
                    type(MediaType.APPLICATION_JSON_TYPE).entity(result).build();
        }
    }

    /**
     * Lists one library's workflows for the caller. Disabled workflows are dropped unless
     * includeDisabled is set, and each remaining workflow needs VIEW. Replies carry the execution
     * mode but not the operations XML or session parameters; the operations and
     * requiredSessionParameters endpoints serve those.
     */
    @Operation(tags = { "Workflow Libraries"}, operationId = "GetWorkflowLibraryWorkflows", summary = "Get Workflows", description = "Get the list of workflows in the library with the specified ID",
            responses = { @ApiResponse(description = "The list of workflows",
                    content = @Content(array = @ArraySchema(schema = @Schema(implementation = Workflow.class)))) }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @Path("/{libraryId}/workflows")
    @GET
    public Response getWorkflowLibraryWorkflows(@io.swagger.v3.oas.annotations.Parameter(hidden = true) @Auth BearerUser user,
                                               @io.swagger.v3.oas.annotations.Parameter(hidden = true) @Context HttpServletRequest request,
                                               @io.swagger.v3.oas.annotations.Parameter(description = "The library ID") @PathParam("libraryId") String libraryId,
                                               @io.swagger.v3.oas.annotations.Parameter(description = "Include disabled workflows")
                                                   @QueryParam("includeDisabled") boolean includeDisabled) {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);

        // There are two cache keys per library, one per includeDisabled value, and library and
        // workflow changes reset both.
        long lastModified = ResponseCache.getInstance().getLastModified(includeDisabled ? CacheKey.LIBRARY_WORKFLOWS : CacheKey.LIBRARY_WORKFLOWS_ENABLED, libraryId);
        try {
            return ResponseCache.getInstance().getResponse(lastModified, request, user.getShortSessionId());
        } catch (CacheException e) {
            WorkflowLibrary workflowLibrary = libraries.get(libraryId);
            if (workflowLibrary == null) {
                return Response.status(Response.Status.BAD_REQUEST)
                        .type(MediaType.APPLICATION_JSON_TYPE)
                        .entity(new TranslationResponseStatus("cannotFindLibrary", new HashMap<String, String>() {{
                            put("libraryId", libraryId);
                        }}))
                        .build();
            }

            List<Workflow> allowedWorkflows = new ArrayList<>();
            for (Workflow workflowModel : libraryWorkflows.get(libraryId).values()) {
                // Filter disabled workflows
                if (!includeDisabled && !workflowModel.getEnabled()) {
                    continue;
                }

                // Permissions are set per workflow, so a user may see a library but only some of
                // its workflows.
                Workflow result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, workflowModel);
                if (result.getUserPermissions().contains(Permission.VIEW)) {
                    allowedWorkflows.add(result);

                    try {
                        // The execution mode is parsed from the XML before the XML is cleared
                        // below, because it cannot be worked out afterwards. A parse error leaves
                        // the mode as it was.
                        ExecutionMode executionMode = WorkflowSerializationUtils.getInstance().getWorkflowExecutionMode(result.getOperationsXml());
                        result.setExecutionMode(executionMode);
                    }
                    catch (Exception exc) {

                    }

                    // The list then carries only summary fields. XML and parameters are nulled on
                    // the object returned by setUserPermissions.
                    result.setOperationsXml(null);
                    result.setSessionParameters(null);
                }
            }
            allowedWorkflows.sort(Comparator.comparing(Workflow::getName, String.CASE_INSENSITIVE_ORDER));
            return Response.status(Response.Status.OK).header(HttpHeaders.ETAG, lastModified + "-" + user.getShortSessionId()).
                    type(MediaType.APPLICATION_JSON_TYPE).entity(allowedWorkflows).build();
        }
    }

    /**
     * Creating a library needs MODIFY on the built-in all-libraries scope rather than on any one
     * library, because the new library has no permissions of its own yet.
     */
    @Operation(tags = { "Workflow Libraries"}, operationId = "AddWorkflowLibrary", summary = "Add Library", description = "Add a new library",
            responses = { @ApiResponse(description = "The library that was added",
                    content = @Content(schema = @Schema(implementation = WorkflowLibrary.class))) }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @Consumes(MediaType.APPLICATION_JSON)
    @POST
    public Response addWorkflowLibrary(@io.swagger.v3.oas.annotations.Parameter(hidden = true) @Auth BearerUser user,
                                       @io.swagger.v3.oas.annotations.Parameter(hidden = true) @Context HttpServletRequest request,
                                       @io.swagger.v3.oas.annotations.Parameter(description = "The library to add",
                                               schema = @Schema(implementation = WorkflowLibrarySubmission.class))
                                       WorkflowLibrary workflowLibrary) {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);

        Set<Identifier> resourceIdentifiers = new HashSet<>();
        resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_LIBRARIES));
        if (!schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.MODIFY)) {
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", null, Response.Status.FORBIDDEN);
        }

        // Null or empty names are rejected; a name made only of spaces passes this check.
        if (workflowLibrary.getName() == null || workflowLibrary.getName().length() == 0) {
            return ExceptionUtils.toResponse("libraryNameMissing", null, Response.Status.BAD_REQUEST);
        }

        // Names must be unique across all libraries, disabled ones too, ignoring case. Adding
        // Reports when reports already exists fails with libraryExists.
        for (WorkflowLibrary existingWorkflowWorkflowLibrary : libraries.values()) {
            if (existingWorkflowWorkflowLibrary.getName().equalsIgnoreCase(workflowLibrary.getName())) {
                return ExceptionUtils.toResponse("libraryExists", new HashMap<String, String>() {{
                            put("existingLibraryModel", existingWorkflowWorkflowLibrary.getName());
                        }},
                        Response.Status.BAD_REQUEST);
            }
        }
        // Any ID sent by the client is replaced with a random UUID. Only callers of
        // addWorkflowLibraryInternal can supply a fixed ID.
        workflowLibrary.setId(UUID.randomUUID().toString());

        return addWorkflowLibraryInternal(user, workflowLibrary, request);
    }

    /**
     * Shared create path for the endpoint and for internal callers; it makes no permission or name
     * checks of its own. A null ID gets a random UUID and defaults are applied. The library goes
     * into both maps before the DAO insert, so if the insert throws, the library stays in memory
     * but is not stored.
     */
    public Response addWorkflowLibraryInternal(BearerUser user, WorkflowLibrary workflowLibrary, HttpServletRequest request) {
        if (workflowLibrary.getId() == null) {
            workflowLibrary.setId(UUID.randomUUID().toString());
        }
        String libraryId = workflowLibrary.getId();
        workflowLibrary.setDefaults();
        libraries.put(workflowLibrary.getId(), workflowLibrary);
        libraryWorkflows.put(workflowLibrary.getId(), new HashMap<>());
        schedulerApplication.getWorkflowLibraryDao().addLibrary(workflowLibrary);

        // Reads back the entry just written; the 404 branch runs only if that entry is missing.
        WorkflowLibrary createdWorkflowLibrary = libraries.get(workflowLibrary.getId());

        if (createdWorkflowLibrary != null) {
            // Audit details hold one localized line per non-null field, joined by newlines. A
            // library with a name and enabled flag but no description gives two lines.
            StringBuilder details = new StringBuilder();
            if (createdWorkflowLibrary.getName() != null) {
                if (details.length() > 0) details.append("\n");
                details.append(iu.getFormattedString("LibraryResource.Details.Name", createdWorkflowLibrary.getName()));
            }
            if (createdWorkflowLibrary.getDescription() != null) {
                if (details.length() > 0) details.append("\n");
                details.append(iu.getFormattedString("LibraryResource.Details.Description", createdWorkflowLibrary.getDescription()));
            }
            if (createdWorkflowLibrary.getEnabled() != null) {
                if (details.length() > 0) details.append("\n");
                details.append(iu.getFormattedString("LibraryResource.Details.Enabled", createdWorkflowLibrary.getEnabled()));
            }
            // The request is null for internal callers, so the audit then records N/A as the
            // remote address.
            schedulerApplication.getAuditLogDao().addAuditEvent(new AuditEvent(UUID.randomUUID().toString(), libraryId, DateTime.now(DateTimeZone.UTC).getMillis(), user.getName(), EventType.Type.LIBRARY_ADDED, details.toString(), request != null ? request.getRemoteAddr() : "N/A"));

            // Records or refreshes the library in utilization tracking; see
            // updateLibraryUtilization.
            updateLibraryUtilization(createdWorkflowLibrary);

            // Both library list variants are reset, so the next list request rebuilds and includes
            // the new library.
            ResponseCache.getInstance().resetKeyId(CacheKey.LIBRARIES, "");
            ResponseCache.getInstance().resetKeyId(CacheKey.LIBRARIES_ENABLED, "");
            // setUserPermissions is called separately for the response body and for the webhook
            // payload.
            WorkflowLibrary result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, createdWorkflowLibrary);
            WorkflowLibrary eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, createdWorkflowLibrary);
            schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.LIBRARY_ADDED, eventResult, user.getName());

            return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(result).build();
        } else {
            return ExceptionUtils.toResponse("libraryIdDoesNotExist",
                    new HashMap<String, String>() {{
                        put("libraryWorkflowModel", "");
                    }},
                    Response.Status.NOT_FOUND);
        }
    }

    /**
     * Partial update: fields left null in the submission are copied from the stored library. A
     * body with only a new description keeps the name and enabled flag. SystemBearerUser skips
     * both MODIFY checks, which is how the collection initializer updates the library without a
     * request.
     */
    @Operation(tags = { "Workflow Libraries"}, operationId = "UpdateWorkflowLibrary", summary = "Update Library", description = "Update the library with the specified ID",
            responses = {
                    @ApiResponse(description = "The updated library",
                            content = @Content(schema = @Schema(implementation = WorkflowLibrary.class))),
                    @ApiResponse(responseCode = "400", description = "Library name is missing, or a library with the same name already exists")
            }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @Path("/{libraryId}")
    @PUT
    public Response updateWorkflowLibrary(@io.swagger.v3.oas.annotations.Parameter(hidden = true) @Auth BearerUser user,
                                          @io.swagger.v3.oas.annotations.Parameter(hidden = true) @Context HttpServletRequest request,
                                          @io.swagger.v3.oas.annotations.Parameter(description = "The ID of the library to update") @PathParam("libraryId") String libraryId,
                                          @io.swagger.v3.oas.annotations.Parameter(description = "The information to update the library with",
                                                  schema = @Schema(implementation = WorkflowLibrarySubmission.class))
                                          WorkflowLibrary workflowLibrary) {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);

        WorkflowLibrary originalWorkflowWorkflowLibrary = libraries.get(libraryId);
        if (originalWorkflowWorkflowLibrary == null) {
            return Response.status(Response.Status.BAD_REQUEST)
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(new TranslationResponseStatus("cannotFindLibrary", new HashMap<String, String>() {{
                        put("libraryId", libraryId);
                    }}))
                    .build();
        }

        // Check permissions before changing the library
        WorkflowLibrary originalResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, originalWorkflowWorkflowLibrary);
        if (!(user instanceof SystemBearerUser) && !originalResult.getUserPermissions().contains(Permission.MODIFY)) {
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", null, Response.Status.FORBIDDEN);
        }

        // Only null fields fall back to the stored values; empty strings are kept as sent.
        if (workflowLibrary.getName() == null) {
            workflowLibrary.setName(originalWorkflowWorkflowLibrary.getName());
        }
        if (workflowLibrary.getDescription() == null) {
            workflowLibrary.setDescription(originalWorkflowWorkflowLibrary.getDescription());
        }
        if (workflowLibrary.getEnabled() == null) {
            workflowLibrary.setEnabled(originalWorkflowWorkflowLibrary.getEnabled());
        }

        // Checked after the null fill, so only an explicitly empty name fails here.
        if (workflowLibrary.getName().length() == 0) {
            return ExceptionUtils.toResponse("libraryNameMissing", null, Response.Status.BAD_REQUEST);
        }

        // The library's own entry is excluded by ID. Renaming Reports to REPORTS succeeds, but
        // taking another library's name in any letter case fails.
        for (WorkflowLibrary existingWorkflowWorkflowLibrary : libraries.values()) {
            if (existingWorkflowWorkflowLibrary.getName().equalsIgnoreCase(workflowLibrary.getName()) && !existingWorkflowWorkflowLibrary.getId().equals(libraryId)) {
                return ExceptionUtils.toResponse("libraryNamedExists",
                        new HashMap<String, String>() {{
                            put("existingLibraryModel", existingWorkflowWorkflowLibrary.getName());
                        }},
                        Response.Status.BAD_REQUEST);
            }
        }

        // The submitted object, with the path ID forced onto it, replaces the stored object in the
        // map.
        workflowLibrary.setId(libraryId);
        libraries.put(libraryId, workflowLibrary);

        schedulerApplication.getWorkflowLibraryDao().updateLibrary(workflowLibrary);

        WorkflowLibrary updatedWorkflowLibrary = libraries.get(libraryId);
        if (updatedWorkflowLibrary == null) {
            return Response.status(Response.Status.BAD_REQUEST)
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(new TranslationResponseStatus("cannotFindLibrary", new HashMap<String, String>() {{
                        put("libraryId", libraryId);
                    }}))
                    .build();
        }

        WorkflowLibrary result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, updatedWorkflowLibrary);
        if (!(user instanceof SystemBearerUser) && !result.getUserPermissions().contains(Permission.MODIFY)) {
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", null, Response.Status.FORBIDDEN);
        }

        // Audit lines are written only for fields whose value changed, each showing the new value.
        // A request that changes nothing adds no audit event but still resets caches and fires the
        // webhook.
        StringBuilder details = new StringBuilder();
        if (originalWorkflowWorkflowLibrary.getName() == null || !originalWorkflowWorkflowLibrary.getName().equals(updatedWorkflowLibrary.getName())) {
            if (details.length() > 0) details.append("\n");
            details.append(iu.getFormattedString("LibraryResource.Details.Name", updatedWorkflowLibrary.getName()));
        }
        if (originalWorkflowWorkflowLibrary.getDescription() == null || !originalWorkflowWorkflowLibrary.getDescription().equals(updatedWorkflowLibrary.getDescription())) {
            if (details.length() > 0) details.append("\n");
            details.append(iu.getFormattedString("LibraryResource.Details.Description", updatedWorkflowLibrary.getDescription()));
        }
        if (originalWorkflowWorkflowLibrary.getEnabled() == null || !originalWorkflowWorkflowLibrary.getEnabled().equals(updatedWorkflowLibrary.getEnabled())) {
            if (details.length() > 0) details.append("\n");
            details.append(iu.getFormattedString("LibraryResource.Details.Enabled", updatedWorkflowLibrary.getEnabled()));
        }
        if (details.length() > 0) {
            schedulerApplication.getAuditLogDao().addAuditEvent(new AuditEvent(UUID.randomUUID().toString(), libraryId, DateTime.now(DateTimeZone.UTC).getMillis(), user.getName(), EventType.Type.LIBRARY_MODIFIED, details.toString(), request != null ? request.getRemoteAddr() : "N/A"));
        }

        updateLibraryUtilization(updatedWorkflowLibrary);

        // Both library list variants and both workflow list variants for this library are reset.
        ResponseCache.getInstance().resetKeyId(CacheKey.LIBRARIES, "");
        ResponseCache.getInstance().resetKeyId(CacheKey.LIBRARIES_ENABLED, "");
        ResponseCache.getInstance().resetKeyId(CacheKey.LIBRARY_WORKFLOWS, libraryId);
        ResponseCache.getInstance().resetKeyId(CacheKey.LIBRARY_WORKFLOWS_ENABLED, libraryId);
        result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, updatedWorkflowLibrary);
        WorkflowLibrary eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, updatedWorkflowLibrary);
        schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.LIBRARY_MODIFIED, eventResult, user.getName());

        return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(result).build();
    }

    /**
     * Deleting needs MODIFY on the library. It is refused with cannotDeleteLibrary while the
     * library holds any workflow, enabled or not, so its workflows must first be deleted or moved
     * to another library.
     */
    @Operation(tags = { "Workflow Libraries"}, operationId = "DeleteWorkflowLibrary", summary = "Delete Library", description = "Delete the library with the specified ID",
            responses = {
                    @ApiResponse(description = "The deletion status",
                            content = @Content(schema = @Schema(implementation = ResponseStatus.class))),
                    @ApiResponse(responseCode = "400", description = "Cannot find library with the specified ID or library has workflows associated")
            }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @Path("/{libraryId}")
    @DELETE
    public Response deleteWorkflowLibrary(@io.swagger.v3.oas.annotations.Parameter(hidden = true) @Auth BearerUser user,
                                          @io.swagger.v3.oas.annotations.Parameter(hidden = true) @Context HttpServletRequest request,
                                          @io.swagger.v3.oas.annotations.Parameter(description = "The ID of the library to delete") @PathParam("libraryId") String libraryId) {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);

        WorkflowLibrary workflowLibrary = libraries.get(libraryId);
        if (workflowLibrary == null) {
            return Response.status(Response.Status.BAD_REQUEST)
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(new TranslationResponseStatus("cannotFindLibrary", new HashMap<String, String>() {{
                        put("libraryId", libraryId);
                    }}))
                    .build();
        }

        WorkflowLibrary result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, workflowLibrary);
        if (!result.getUserPermissions().contains(Permission.MODIFY)) {
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", null, Response.Status.FORBIDDEN);
        }

        if (libraryWorkflows.get(libraryId).size() > 0) {
            return Response.status(Response.Status.BAD_REQUEST)
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(new TranslationResponseStatus("cannotDeleteLibrary"))
                    .build();
        }

        // Removed from memory before the DAO delete; the removed object is still used afterwards
        // for the webhook payload.
        libraries.remove(libraryId);
        libraryWorkflows.remove(libraryId);
        schedulerApplication.getWorkflowLibraryDao().deleteLibrary(libraryId);

        // Here the webhook fires before the audit event is written, the reverse of the order used
        // when adding and updating.
        WorkflowLibrary eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, workflowLibrary);
        schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.LIBRARY_DELETED, eventResult, user.getName());
        schedulerApplication.getAuditLogDao().addAuditEvent(new AuditEvent(UUID.randomUUID().toString(), libraryId, DateTime.now(DateTimeZone.UTC).getMillis(), user.getName(), EventType.Type.LIBRARY_DELETED, "", request != null ? request.getRemoteAddr() : "N/A"));
        ResponseCache.getInstance().resetKeyId(CacheKey.LIBRARIES, "");
        ResponseCache.getInstance().resetKeyId(CacheKey.LIBRARIES_ENABLED, "");
        ResponseCache.getInstance().resetKeyId(CacheKey.LIBRARY_WORKFLOWS, libraryId);
        ResponseCache.getInstance().resetKeyId(CacheKey.LIBRARY_WORKFLOWS_ENABLED, libraryId);

        return Response.status(Response.Status.OK)
                .type(MediaType.APPLICATION_JSON_TYPE)
                .entity(new TranslationResponseStatus("libraryDeleted", new HashMap<String, String>() {{
                    put("libraryId", libraryId);
                }}))
                .build();
    }


    ///////////////////////////////////////////////////////////////
    // WORKFLOW API
    ///////////////////////////////////////////////////////////////

    @Operation(tags = { "Workflow Libraries"}, operationId = "GetWorkflowOperations", summary = "Get Workflow Operations", description = "Get the list of operations from the workflow with the specified ID",
            responses = {
                    @ApiResponse(description = "The list of libraries",
                            content = @Content(array = @ArraySchema(schema = @Schema(implementation = com.selmevik.automate.utils.models.api.processingjob.Operation.class)))),
                    @ApiResponse(responseCode = "400", description = "Cannot find workflow with the specified ID")
            }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @Path("/workflow/{workflowId}/operations")
    @GET
    public Response getWorkflowOperations(@io.swagger.v3.oas.annotations.Parameter(hidden = true) @Auth BearerUser user,
                                          @io.swagger.v3.oas.annotations.Parameter(hidden = true) @Context HttpServletRequest request,
                                          @io.swagger.v3.oas.annotations.Parameter(description = "The ID of the workflow to get the operations of") @PathParam("workflowId") String workflowId) {
        // Returns a summary of each operation in the workflow's XML, cached per workflow ID under
        // WORKFLOW_OPERATIONS, a key that updateWorkflow resets. A missing workflow gives 400 and
        // missing VIEW gives 403.
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);

        long lastModified = ResponseCache.getInstance().getLastModified(CacheKey.WORKFLOW_OPERATIONS, workflowId);
        try {
            return ResponseCache.getInstance().getResponse(lastModified, request, user.getShortSessionId());
        } catch (CacheException e) {
            Workflow workflow = workflows.get(workflowId);
            if (workflow == null) {
                return Response.status(Response.Status.BAD_REQUEST)
                        .type(MediaType.APPLICATION_JSON_TYPE)
                        .entity(new TranslationResponseStatus("cannotFindWorkflow", new HashMap<String, String>() {{
                            put("workflowId", workflowId);
                        }}))
                        .build();
            }

            Workflow result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, workflow);
            if (!result.getUserPermissions().contains(Permission.VIEW)) {
                return ExceptionUtils.toResponse("userDoesNotHavePermissions", null, Response.Status.FORBIDDEN);
            }

            List<com.selmevik.automate.utils.models.api.processingjob.Operation> results = new ArrayList<>();
            try {
                // Rendered operation options are shown only to users holding VIEW_SENSITIVE; a
                // null permission set counts as not holding it.
                boolean canViewSensitive = result.getUserPermissions() != null ? result.getUserPermissions().contains(Permission.VIEW_SENSITIVE) : false;
                // The stored XML is parsed into the core workflow model on each cache miss.
                com.selmevik.workflow.core.execution.workflow.Workflow libraryWorkflow = com.selmevik.workflow.core.execution.workflow.Workflow.fromXml(workflow.getOperationsXml());
                for (com.selmevik.workflow.core.execution.operations.Operation o : libraryWorkflow.operations) {
                    com.selmevik.automate.utils.models.api.processingjob.Operation operation = new com.selmevik.automate.utils.models.api.processingjob.Operation();
                    operation.setNotes(o.notes);
                    operation.setName(o.getName());
                    operation.setDisabled(o.disabled);
                    // Options start as null, so users without VIEW_SENSITIVE get each operation
                    // with that field empty.
                    operation.setOptions(null);
                    if (canViewSensitive) {
                        operation.setOptions(WorkflowRenderer.getOperationPrintableOptions(o, false));
                    }
                    operation.setUsesWorkers(o.getUsesWorkers());
                    operation.setSkippable(o.skippable);
                    results.add(operation);
                }
            }
            catch(Exception exc) {
                // A parse failure is logged, and the operations built so far, possibly none, are
                // still returned with 200 and an ETag.
                LOGGER.error("Unable to parse workflow XML", exc);
            }
            return Response.status(Response.Status.OK).header(HttpHeaders.ETAG, lastModified + "-" + user.getShortSessionId()).
                    type(MediaType.APPLICATION_JSON_TYPE).
                    entity(results).build();
        }
    }


    /**
     * Adds a workflow to the library named by its libraryId. The caller needs MODIFY or
     * MODIFY_CHILDREN on that library. The XML is validated by opening it and allowed parameter
     * values are checked. Name clashes are then resolved using the fromJobQueue, createCopy and
     * updateExisting flags, and the workflow gets a fresh ID before addWorkflowInternal stores it.
     */
    @Operation(tags = { "Workflow Libraries"}, operationId = "AddWorkflow", summary = "Add Workflow", description = "Add a new workflow",
            responses = {
                    @ApiResponse(description = "The workflow that was added",
                        content = @Content(schema = @Schema(implementation = Workflow.class))),
                    @ApiResponse(responseCode = "400", description = "Workflow is not valid, or a workflow with the same name already exists")
            }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @Path("/workflow")
    @POST
    public Response addWorkflow(@io.swagger.v3.oas.annotations.Parameter(hidden = true) @Auth BearerUser user,
                                @io.swagger.v3.oas.annotations.Parameter(hidden = true) @Context HttpServletRequest request,
                                @io.swagger.v3.oas.annotations.Parameter(description = "The workflow to add", schema = @Schema(implementation = WorkflowSubmission.class)) Workflow workflow,
                                @io.swagger.v3.oas.annotations.Parameter(description = "Was the workflow added from job queue") @QueryParam("fromJobQueue") boolean fromJobQueue,
                                @io.swagger.v3.oas.annotations.Parameter(description = "Update if a workflow with the same name exists") @QueryParam("updateExisting") boolean updateExisting,
                                @io.swagger.v3.oas.annotations.Parameter(description = "Create a copy if a workflow with the same name exists") @QueryParam("createCopy") boolean createCopy) {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);

        // The target library comes from the submitted workflow's libraryId; an unknown or null ID
        // gives 404.
        WorkflowLibrary workflowLibrary = libraries.get(workflow.getLibraryId());
        if (workflowLibrary == null) {
            return ExceptionUtils.toResponse("libraryIdDoesNotExist",
                    new HashMap<String, String>() {{
                        put("libraryWorkflowModel", workflow.getLibraryId());
                    }},
                    Response.Status.NOT_FOUND);
        }

        // Check permission
        workflowLibrary = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, workflowLibrary);
        // MODIFY_CHILDREN on the library is enough to add workflows to it, without MODIFY on the
        // library itself.
        if (!workflowLibrary.getUserPermissions().contains(Permission.MODIFY) &&
                !workflowLibrary.getUserPermissions().contains(Permission.MODIFY_CHILDREN)) {
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", null, Response.Status.FORBIDDEN);
        }

        if (workflow.getName() == null || workflow.getName().length() == 0) {
            return ExceptionUtils.toResponse("workflowNameMissing", null, Response.Status.BAD_REQUEST);
        }

        // An execution context with all-null details is enough for parsing. Opening the XML
        // validates it, and the stored XML becomes the re-serialized form of the parsed workflow,
        // not the submitted text.
        ExecutionContext executionContext = new ExecutionContext(null, null, null, null,null, false, null);
        WorkflowExecution workflowExecution = new WorkflowExecution(executionContext);

        try {
            workflowExecution.openWorkflow(workflow.getOperationsXml());
            workflow.setOperationsXml(workflowExecution.getWorkflow().toXml());
        }
        catch (Exception exc) {
            // Any exception while opening or serializing returns workflowNotValid with the
            // exception attached.
            return ExceptionUtils.toResponse("workflowNotValid", new HashMap<>(), exc, Response.Status.BAD_REQUEST);
        }

        // Check for script parameters and parameter validation
        Map<String, List<String>> allowedParameters = workflow.getAllowedParameterValues();
        // Keys are rewritten through FormattingUtils.normalizeParameterName into a sorted TreeMap.
        // A null submission therefore ends up as an empty map rather than null.
        Map<String, List<String>> normalizedAllowedParameters = new TreeMap<>();
        if (allowedParameters != null) {
            Set<Identifier> scopeIdentifiers = new HashSet<>();
            scopeIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.SCRIPTS));
            // Permissions on the built-in scripts scope are looked up once, for all parameters.
            Set<Permission> permissions = schedulerApplication.getSecurityPolicyUtil().getPermissions(user.getIdentifiers(), scopeIdentifiers);

            for (String parameterName : allowedParameters.keySet()) {
                String normalizedParameterName = FormattingUtils.normalizeParameterName(parameterName);
                // A throwaway StaticParameter with an empty value is built only to ask whether the
                // normalized name is masked or protected. Allowed value lists are refused for such
                // parameters.
                StaticParameter dummyParameter = new StaticParameter(normalizedParameterName, "");
                if (dummyParameter.isMasked() || dummyParameter.isProtected()) {
                    return ExceptionUtils.toResponse("unsupportedProtectedParameterValues",
                            new HashMap<String, String>() {{
                                put("parameterName", parameterName);
                            }},
                            Response.Status.BAD_REQUEST);
                }

                for (String parameterValue : allowedParameters.get(parameterName)) {
                    // A value for which ScriptUtils finds a script engine needs MODIFY on the
                    // scripts scope. A single such value in any list rejects the whole request.
                    if (ScriptUtils.getScriptEngine(parameterValue) != null) {
                        if (!permissions.contains(Permission.MODIFY)) {
                            return ExceptionUtils.toResponse("missingScriptsPermission",
                                    new HashMap<String, String>() {{
                                        put("parameterName", parameterName);
                                    }},
                                    Response.Status.BAD_REQUEST);
                        }
                    }
                }
                normalizedAllowedParameters.put(normalizedParameterName, allowedParameters.get(parameterName));
            }
        }
        workflow.setAllowedParameterValues(normalizedAllowedParameters);

        // This is a live view of the target library's workflows. The name set copies their names
        // for the incrementName calls below.
        Collection<Workflow> libraryWorkflows = this.libraryWorkflows.get(workflow.getLibraryId()).values();
        Set<String> workflowNames = new HashSet<>();
        for (Workflow existingWorkflow : libraryWorkflows) {
            workflowNames.add(existingWorkflow.getName());
        }

        Workflow disabledWorkflowWithSameContent = null;
        // Job-queue submissions are matched against existing workflows by XML, ignoring case. An
        // enabled match rejects the request and names that workflow. A disabled match is
        // remembered; if several match, the last one found is kept.
        if (fromJobQueue) {
            for (Workflow existingWorkflow : libraryWorkflows) {
                if (existingWorkflow.getOperationsXml().equalsIgnoreCase(workflow.getOperationsXml())) {
                    if (existingWorkflow.getEnabled() == Boolean.TRUE) {
                        Map<String, String> values = new HashMap<>();
                        values.put("libraryName", workflowLibrary.getName());
                        values.put("existingWorkflowTemplateName", existingWorkflow.getName());
                        values.put("existingWorkflowTemplateId", existingWorkflow.getId());
                        return ExceptionUtils.toResponse("workflowXmlExists", values, Response.Status.BAD_REQUEST);
                    }
                    else {
                        disabledWorkflowWithSameContent = existingWorkflow;
                    }
                }
            }
            if (disabledWorkflowWithSameContent != null) {
                // createCopy names the new workflow from the disabled match's name, passed through
                // incrementName with the library's names. updateExisting deletes the disabled
                // match through the delete endpoint, so its permission and usage checks apply, and
                // any failure response is returned as is.
                if (createCopy) {
                    workflow.setName(com.selmevik.automate.utils.utils.FormattingUtils.incrementName(disabledWorkflowWithSameContent.getName(), workflowNames));
                } else if (updateExisting) {
                    Response errorResponse = deleteWorkflow(user, request, disabledWorkflowWithSameContent.getId());
                    if (errorResponse.getStatus() != Response.Status.OK.getStatusCode()) {
                        return errorResponse;
                    }
                    libraryWorkflows.remove(disabledWorkflowWithSameContent);
                    // After the deletion the old name is dropped from the set, so incrementName
                    // can give the new workflow that name again.
                    workflowNames.remove(disabledWorkflowWithSameContent.getName());

                    // Update workflow name
                    workflow.setName(com.selmevik.automate.utils.utils.FormattingUtils.incrementName(workflow.getName(), workflowNames));
                }
                else {
                    // With neither flag set, the client is asked to choose between overwrite and
                    // copy.
                    return ExceptionUtils.toResponse("workflowXmlExistsOfferOverwriteOrCopy", Response.Status.BAD_REQUEST);
                }
            }
        }
        List<Parameter> configurationParameters = null;
        try {
            // Session parameters are taken from the configuration parameters in the validated XML.
            // A failure is only logged and leaves whatever list came with the submission.
            configurationParameters = WorkflowSerializationUtils.getInstance().getConfigurationParameters(workflow.getOperationsXml());
            workflow.setSessionParameters(configurationParameters);
        }
        catch (Exception exc) {
            LOGGER.error("Cannot parse workflow session parameters");
        }

        // Only the first name match, ignoring case, is handled; the break after the branches ends
        // the loop.
        for (Workflow existingWorkflow : libraryWorkflows) {
            if (existingWorkflow.getName().equalsIgnoreCase(workflow.getName())) {
                if (createCopy) {
                    // createCopy renames the new workflow so it is added alongside the existing
                    // one.
                    workflow.setName(com.selmevik.automate.utils.utils.FormattingUtils.incrementName(workflow.getName(), workflowNames));
                    break;
                } else if (!updateExisting) {
                    // Without updateExisting, identical XML is reported as workflowExists.
                    // Different XML offers overwrite or copy when the existing workflow is unused,
                    // and only copy when a backlog job or schedule uses it; backlog jobs are
                    // checked first.
                    if (existingWorkflow.getOperationsXml() != null && existingWorkflow.getOperationsXml().equals(workflow.getOperationsXml())) {
                        final WorkflowLibrary finalWorkflowWorkflowLibrary = workflowLibrary;
                        return ExceptionUtils.toResponse("workflowExists",
                                new HashMap<String, String>() {{
                                    put("existingWorkflowTemplateName", existingWorkflow.getName());
                                    put("libraryName", finalWorkflowWorkflowLibrary.getName());
                                }},
                                Response.Status.BAD_REQUEST);
                    } else {
                        Map<String, String> values = new HashMap<>();
                        values.put("existingWorkflowTemplateName", existingWorkflow.getName());
                        values.put("libraryName", workflowLibrary.getName());
                        boolean usedInBacklogJob = schedulerApplication.getJobResource().getBacklogJobsUsingWorkflow(existingWorkflow.getId()).size() > 0;
                        boolean usedInSchedule = schedulerApplication.getScheduleResource().getSchedulesUsingWorkflow(existingWorkflow.getId()).size() > 0;
                        if (!usedInBacklogJob && !usedInSchedule) {
                            return ExceptionUtils.toResponse("workflowExistsOfferOverwriteOrCopy", values, Response.Status.BAD_REQUEST);
                        } else {
                            if (usedInBacklogJob) {
                                return ExceptionUtils.toResponse("workflowExistsInJobOfferCopy", values, Response.Status.BAD_REQUEST);
                            } else if (usedInSchedule) {
                                return ExceptionUtils.toResponse("workflowExistsInScheduleOfferCopy", values, Response.Status.BAD_REQUEST);
                            }
                            // continue with adding
                        }
                    }
                } else {
                    // Merge workflow properties
                    String currentWorkflowDescription = (workflow.getDescription() != null && !workflow.getDescription().equals("")) ? workflow.getDescription() : null;
                    // Descriptions count as absent when null or empty. Both present join as
                    // existing, a blank line, then new, so A and B give A, blank line, B. Only an
                    // existing description gives A, and only a new one keeps the new text.
                    String existingWorkflowDescription = (existingWorkflow.getDescription() != null && !existingWorkflow.getDescription().equals("")) ? existingWorkflow.getDescription() : null;
                    if (currentWorkflowDescription != null && existingWorkflowDescription != null) {
                        workflow.setDescription(existingWorkflowDescription + "\n\n" + currentWorkflowDescription);
                    }
                    else if (existingWorkflowDescription != null) {
                        workflow.setDescription(existingWorkflowDescription);
                    }

                    // The existing workflow's allowed values and default parameter values are
                    // carried into the new one by parameter name. They override the submission for
                    // names both workflows share; names only in the new workflow keep what was
                    // submitted.
                    Map<String, List<String>> existingAllowedParameters = new TreeMap<>();
                    if (existingWorkflow.getAllowedParameterValues() != null) {
                        existingAllowedParameters.putAll(existingWorkflow.getAllowedParameterValues());
                    }

                    Map<String, String> originalWorkflowDefaultValue = new HashMap<>();
                    for (Parameter existingParameter : existingWorkflow.getSessionParameters()) {
                        originalWorkflowDefaultValue.put(existingParameter.getName(), existingParameter.getValue());
                    }

                    // Populate existing default value and allowed parameters to new workflow
                    for (Parameter parameter : workflow.getSessionParameters()) {
                        if (existingAllowedParameters.containsKey(parameter.getName())) {
                            workflow.getAllowedParameterValues().put(parameter.getName(), existingAllowedParameters.get(parameter.getName()));
                        }
                        if (originalWorkflowDefaultValue.containsKey(parameter.getName())) {
                            parameter.setValue(originalWorkflowDefaultValue.get(parameter.getName()));
                        }
                    }

                    // The existing workflow is removed through the delete endpoint before the new
                    // one is added. A workflow still used by a backlog job or schedule is
                    // therefore not overwritten, and the error response is passed back.
                    Response errorResponse = deleteWorkflow(user, request, existingWorkflow.getId());
                    if (errorResponse.getStatus() != Response.Status.OK.getStatusCode()) {
                        return errorResponse;
                    }
                }
                break;
            }
        }
        
        // The new workflow always gets a fresh random ID, even when it replaces an existing one,
        // so references to the old ID do not carry over.
        workflow.setId(UUID.randomUUID().toString());

        return addWorkflowInternal(user, workflow, request);
    }

    /**
     * Shared create path with no permission, name or XML checks. It fills a null ID and a null
     * allowed-values map, applies defaults, stamps lastModified with the current UTC time, and
     * parses parameters from the XML when the list is empty. The library's map must already exist
     * in libraryWorkflows, so the library has to be added first.
     */
    public Response addWorkflowInternal(BearerUser user, Workflow workflow, HttpServletRequest request) {
        if (workflow.getId() == null) {
            workflow.setId(UUID.randomUUID().toString());
        }
        if (workflow.getAllowedParameterValues() == null) {
            workflow.setAllowedParameterValues(new TreeMap<>());
        }
        String workflowId = workflow.getId();
        workflow.setDefaults();
        workflow.setLastModified(DateTime.now(DateTimeZone.UTC).getMillis());
        // Parsing is skipped when parameters were already supplied, as they are after
        // addWorkflow's own parse.
        if (workflow.getSessionParameters().size() == 0) {
            try {
                workflow.setSessionParameters(WorkflowSerializationUtils.getInstance().getConfigurationParameters(workflow.getOperationsXml()));
            } catch (Exception exc) {
                LOGGER.error("Cannot parse workflow session parameters");
            }
        }
        // Both maps are written before the DAO insert, so if the insert throws, the workflow stays
        // in memory only.
        workflows.put(workflow.getId(), workflow);
        libraryWorkflows.get(workflow.getLibraryId()).put(workflow.getId(), workflow);
        schedulerApplication.getWorkflowLibraryDao().addLibraryWorkflow(workflow);
        Workflow createdWorkflow = workflows.get(workflowId);

        if (createdWorkflow != null) {
            // Up to five audit lines are written. The XML is recorded by length only: XML of 2048
            // characters is recorded as 2048, not as text.
            StringBuilder details = new StringBuilder();
            if (createdWorkflow.getName() != null) {
                if (details.length() > 0) details.append("\n");
                details.append(iu.getFormattedString("LibraryResource.Details.Name", createdWorkflow.getName()));
            }
            if (createdWorkflow.getDescription() != null) {
                if (details.length() > 0) details.append("\n");
                details.append(iu.getFormattedString("LibraryResource.Details.Description", createdWorkflow.getDescription()));
            }
            if (createdWorkflow.getLibraryId() != null) {
                if (details.length() > 0) details.append("\n");
                details.append(iu.getFormattedString("LibraryResource.Details.LibraryId", createdWorkflow.getLibraryId()));
            }
            if (createdWorkflow.getEnabled() != null) {
                if (details.length() > 0) details.append("\n");
                details.append(iu.getFormattedString("LibraryResource.Details.Enabled", createdWorkflow.getEnabled()));
            }
            if (createdWorkflow.getOperationsXml() != null) {
                if (details.length() > 0) details.append("\n");
                details.append(iu.getFormattedString("LibraryResource.Details.Xml", createdWorkflow.getOperationsXml().length()));
            }

            // Log workflow added
            schedulerApplication.getAuditLogDao().addAuditEvent(new AuditEvent(UUID.randomUUID().toString(), workflowId, DateTime.now(DateTimeZone.UTC).getMillis(), user.getName(), EventType.Type.WORKFLOW_ADDED, details.toString(), request != null ? request.getRemoteAddr() : "N/A"));

            // Records or refreshes the workflow in utilization tracking; see
            // updateLibraryWorkflowUtilization.
            updateLibraryWorkflowUtilization(createdWorkflow);

            Workflow result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, createdWorkflow);

            // As in the list endpoint, the execution mode is read before the XML and parameters
            // are cleared on the response object.
            try {
                ExecutionMode executionMode = WorkflowSerializationUtils.getInstance().getWorkflowExecutionMode(result.getOperationsXml());
                result.setExecutionMode(executionMode);
            }
            catch (Exception exc) {

            }
            result.setOperationsXml(null);
            result.setSessionParameters(null);
            // The webhook payload comes from a separate setUserPermissions call on the stored
            // workflow.
            Workflow eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, createdWorkflow);
            schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.WORKFLOW_ADDED, eventResult, user.getName());

            ResponseCache.getInstance().resetKeyId(CacheKey.LIBRARIES, "");
            ResponseCache.getInstance().resetKeyId(CacheKey.LIBRARIES_ENABLED, "");
            ResponseCache.getInstance().resetKeyId(CacheKey.LIBRARY_WORKFLOWS, workflow.getLibraryId());
            ResponseCache.getInstance().resetKeyId(CacheKey.LIBRARY_WORKFLOWS_ENABLED, workflow.getLibraryId());
            return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(result).build();
        }
        else {
            return ExceptionUtils.toResponse("libraryIdDoesNotExist",
                    new HashMap<String, String>() {{
                        put("libraryWorkflowModel", "");
                    }},
                    Response.Status.NOT_FOUND);
        }
    }

    /**
     * Deletes one workflow after checking MODIFY and that no backlog job and no schedule uses it.
     * addWorkflow also calls it to replace a workflow, and a non-OK response here aborts that add.
     */
    @Operation(tags = { "Workflow Libraries"}, operationId = "DeleteWorkflow", summary = "Delete Workflow", description = "Delete the workflow with the specified ID",
            responses = {
                    @ApiResponse(description = "The deletion status",
                            content = @Content(schema = @Schema(implementation = ResponseStatus.class))),
                    @ApiResponse(responseCode = "400", description = "Cannot find workflow with the specified ID")
            }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @Path("/workflow/{workflowId}")
    @DELETE
    public Response deleteWorkflow(@io.swagger.v3.oas.annotations.Parameter(hidden = true) @Auth BearerUser user,
                                   @io.swagger.v3.oas.annotations.Parameter(hidden = true) @Context HttpServletRequest request,
                                   @io.swagger.v3.oas.annotations.Parameter(description = "The ID of the workflow to delete") @PathParam("workflowId") String workflowId) {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);

        Workflow workflow = workflows.get(workflowId);
        if (workflow == null) {
            return Response.status(Response.Status.BAD_REQUEST)
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(new TranslationResponseStatus("cannotFindWorkflow", new HashMap<String, String>() {{
                        put("workflowId", workflowId);
                    }}))
                    .build();
        }

        Workflow result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, workflow);
        if (!result.getUserPermissions().contains(Permission.MODIFY)) {
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", null, Response.Status.FORBIDDEN);
        }

        // Check schedule/job references to the workflow
        Response errorResponse = verifyNotUsedInBacklogJob(user, workflowId);
        if (errorResponse != null) {
            return errorResponse;
        }

        errorResponse = verifyNotUsedInSchedules(user, workflowId);
        if (errorResponse != null) {
            return errorResponse;
        }

        // Removed from both maps and then from the store; the library's map is found through the
        // workflow's own library ID.
        workflows.remove(workflow.getId());
        libraryWorkflows.get(workflow.getLibraryId()).remove(workflow.getId());
        schedulerApplication.getWorkflowLibraryDao().deleteWorkflow(workflowId);

        Workflow eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, workflow);
        schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.WORKFLOW_DELETED, eventResult, user.getName());
        schedulerApplication.getAuditLogDao().addAuditEvent(new AuditEvent(UUID.randomUUID().toString(), workflowId, DateTime.now(DateTimeZone.UTC).getMillis(), user.getName(), EventType.Type.WORKFLOW_DELETED, "", request != null ? request.getRemoteAddr() : "N/A"));

        ResponseCache.getInstance().resetKeyId(CacheKey.LIBRARIES, "");
        ResponseCache.getInstance().resetKeyId(CacheKey.LIBRARIES_ENABLED, "");
        ResponseCache.getInstance().resetKeyId(CacheKey.LIBRARY_WORKFLOWS, workflow.getLibraryId());
        ResponseCache.getInstance().resetKeyId(CacheKey.LIBRARY_WORKFLOWS_ENABLED, workflow.getLibraryId());
                
        return Response.status(Response.Status.OK)
                .type(MediaType.APPLICATION_JSON_TYPE)
                .entity(new TranslationResponseStatus("workflowDeleted", new HashMap<String, String>() {{
                    put("workflowId", workflowId);
                }}))
                .build();
    }

    /**
     * Partial update of one workflow, synchronized on this resource together with
     * updateWorkflowRequiredParameters, so those two never interleave. Null fields take the stored
     * values. The workflow may be moved to another library, and its name must stay unique within
     * the target library.
     */
    @Operation(tags = { "Workflow Libraries"}, operationId = "UpdateWorkflow", summary = "Update Workflow", description = "Update the workflow with the specified ID",
            responses = {
                    @ApiResponse(description = "The updated workflow",
                            content = @Content(schema = @Schema(implementation = Workflow.class))),
                    @ApiResponse(responseCode = "400", description = "Workflow name is missing, or workflow is not valid, or a workflow with the same name already exists")
            }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @Path("/workflow/{workflowId}")
    @PUT
    public synchronized Response updateWorkflow(@io.swagger.v3.oas.annotations.Parameter(hidden = true) @Auth BearerUser user,
                                                @io.swagger.v3.oas.annotations.Parameter(hidden = true) @Context HttpServletRequest request,
                                                @io.swagger.v3.oas.annotations.Parameter(description = "The ID of the workflow to update") @PathParam("workflowId") String workflowId,
                                                @io.swagger.v3.oas.annotations.Parameter(description = "The information to update the workflow with", schema = @Schema(implementation = WorkflowSubmission.class)) Workflow workflow) {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);

        Workflow originalLibraryWorkflow = workflows.get(workflowId);
        if (originalLibraryWorkflow == null) {
            return Response.status(Response.Status.BAD_REQUEST)
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(new TranslationResponseStatus("cannotFindWorkflow", new HashMap<String, String>() {{
                        put("workflowId", workflowId);
                    }}))
                    .build();
        }

        Workflow workflowModelResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, originalLibraryWorkflow);
        // SystemBearerUser skips this check and the target-library check below.
        if (!(user instanceof SystemBearerUser) && !workflowModelResult.getUserPermissions().contains(Permission.MODIFY)) {
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", null, Response.Status.FORBIDDEN);
        }

        if (workflow.getName() == null) {
            workflow.setName(originalLibraryWorkflow.getName());
        }
        // Checked after the null fill, so only an explicitly empty name fails here.
        if (workflow.getName().length() == 0) {
            return ExceptionUtils.toResponse("workflowNameMissing", null, Response.Status.BAD_REQUEST);
        }
        if (workflow.getDescription() == null) {
            workflow.setDescription(originalLibraryWorkflow.getDescription());
        }
        if (workflow.getLibraryId() == null) {
            workflow.setLibraryId(originalLibraryWorkflow.getLibraryId());
        }
        if (workflow.getEnabled() == null) {
            workflow.setEnabled(originalLibraryWorkflow.getEnabled());
        }
        // Null or unchanged XML keeps the stored XML and stored parameters. Changed XML has its
        // parameters re-parsed; if parsing throws, the stored parameters are kept alongside the
        // new XML.
        if (workflow.getOperationsXml() == null || originalLibraryWorkflow.getOperationsXml().equals(workflow.getOperationsXml())) {
            workflow.setOperationsXml(originalLibraryWorkflow.getOperationsXml());
            workflow.setSessionParameters(originalLibraryWorkflow.getSessionParameters());
        }
        else {
            try {
                List<Parameter> configurationParameters = WorkflowSerializationUtils.getInstance().getConfigurationParameters(workflow.getOperationsXml());
                workflow.setSessionParameters(configurationParameters);
            } catch (Exception exc) {
                workflow.setSessionParameters(originalLibraryWorkflow.getSessionParameters());
            }
        }
        // A null allowed-values map keeps the stored one. A non-null map replaces it entirely once
        // it passes the same checks as in addWorkflow.
        if (workflow.getAllowedParameterValues() == null) {
            workflow.setAllowedParameterValues(originalLibraryWorkflow.getAllowedParameterValues());
        }
        else {
            // Check for script parameters and parameter validation
            Map<String, List<String>> allowedParameters = workflow.getAllowedParameterValues();
            Map<String, List<String>> normalizedAllowedParameters = new TreeMap<>();
            if (allowedParameters != null) {
                Set<Identifier> scopeIdentifiers = new HashSet<>();
                scopeIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.SCRIPTS));
                Set<Permission> permissions = schedulerApplication.getSecurityPolicyUtil().getPermissions(user.getIdentifiers(), scopeIdentifiers);

                for (String parameterName : allowedParameters.keySet()) {
                    String normalizedParameterName = FormattingUtils.normalizeParameterName(parameterName);
                    StaticParameter dummyParameter = new StaticParameter(normalizedParameterName, "");
                    if (dummyParameter.isMasked() || dummyParameter.isProtected()) {
                        return ExceptionUtils.toResponse("unsupportedProtectedParameterValues",
                                new HashMap<String, String>() {{
                                    put("parameterName", parameterName);
                                }},
                                Response.Status.BAD_REQUEST);
                    }

                    for (String parameterValue : allowedParameters.get(parameterName)) {
                        if (ScriptUtils.getScriptEngine(parameterValue) != null) {
                            // A script value already allowed for this parameter in the stored
                            // workflow passes without scripts MODIFY; it is looked up under the
                            // name as submitted. A user without that permission may resubmit an
                            // unchanged list, but adding a new script value is rejected.
                            if (!permissions.contains(Permission.MODIFY) &&
                                    (originalLibraryWorkflow.getAllowedParameterValues() == null ||
                                            originalLibraryWorkflow.getAllowedParameterValues().get(parameterName) == null ||
                                            !originalLibraryWorkflow.getAllowedParameterValues().get(parameterName).contains(parameterValue))) {
                                return ExceptionUtils.toResponse("missingScriptsPermission",
                                        new HashMap<String, String>() {{
                                            put("parameterName", parameterName);
                                        }},
                                        Response.Status.BAD_REQUEST);
                            }
                        }
                    }
                    normalizedAllowedParameters.put(normalizedParameterName, allowedParameters.get(parameterName));
                }
            }
            workflow.setAllowedParameterValues(normalizedAllowedParameters);
        }

        // Check workflow library exists
        WorkflowLibrary workflowLibrary = libraries.get(workflow.getLibraryId());
        if (workflowLibrary == null) {
            return ExceptionUtils.toResponse("libraryIdDoesNotExist",
                    new HashMap<String, String>() {{
                        put("libraryWorkflowModel", workflow.getLibraryId());
                    }},
                    Response.Status.NOT_FOUND);
        }

        // Check permission on the target library when the workflow is moved
        if (!(user instanceof SystemBearerUser) && !workflow.getLibraryId().equals(originalLibraryWorkflow.getLibraryId())) {
            WorkflowLibrary targetLibraryResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, workflowLibrary);
            if (!targetLibraryResult.getUserPermissions().contains(Permission.MODIFY) &&
                    !targetLibraryResult.getUserPermissions().contains(Permission.MODIFY_CHILDREN)) {
                return ExceptionUtils.toResponse("userDoesNotHavePermissions", null, Response.Status.FORBIDDEN);
            }
        }

        // The name clash check runs in the target library and excludes the workflow itself. Moving
        // a workflow into a library that already has a workflow of that name fails.
        for (Workflow existingWorkflow : libraryWorkflows.get(workflow.getLibraryId()).values()) {
            if (existingWorkflow.getName().equalsIgnoreCase(workflow.getName()) && !existingWorkflow.getId().equals(workflowId)) {
                return ExceptionUtils.toResponse("workflowNamedExistsInLibrary",
                        new HashMap<String, String>() {{
                            put("existingLibraryWorkflowModel", existingWorkflow.getName());
                            put("libraryModel", workflowLibrary.getName());
                        }},
                        Response.Status.BAD_REQUEST);
            }
        }

        // The submitted object replaces the stored one. Removing it from the old library's map
        // before putting it into the new one covers both a move and an in-place update, where the
        // put restores the same entry.
        workflow.setId(workflowId);
        workflow.setLastModified(DateTime.now(DateTimeZone.UTC).getMillis());
        workflows.put(workflow.getId(), workflow);
        libraryWorkflows.get(originalLibraryWorkflow.getLibraryId()).remove(workflowId);
        libraryWorkflows.get(workflow.getLibraryId()).put(workflow.getId(), workflow);

        schedulerApplication.getWorkflowLibraryDao().updateWorkflow(workflow);
        // Reads back the entry just written, which is the submitted object with the merged fields.
        Workflow updatedWorkflow = workflows.get(workflowId);

        // Each changed field adds a line built from the stored value before the update, and the
        // XML line records the old XML's length.
        StringBuilder details = new StringBuilder();
        if (originalLibraryWorkflow.getName() == null || !originalLibraryWorkflow.getName().equals(updatedWorkflow.getName())) {
            if (details.length() > 0) details.append("\n");
            details.append(iu.getFormattedString("LibraryResource.Details.Name", originalLibraryWorkflow.getName()));
        }
        if (originalLibraryWorkflow.getDescription() == null || !originalLibraryWorkflow.getDescription().equals(updatedWorkflow.getDescription())) {
            if (details.length() > 0) details.append("\n");
            details.append(iu.getFormattedString("LibraryResource.Details.Description", originalLibraryWorkflow.getDescription()));
        }
        if (originalLibraryWorkflow.getLibraryId() == null || !originalLibraryWorkflow.getLibraryId().equals(updatedWorkflow.getLibraryId())) {
            if (details.length() > 0) details.append("\n");
            details.append(iu.getFormattedString("LibraryResource.Details.LibraryId", originalLibraryWorkflow.getLibraryId()));
        }
        if (originalLibraryWorkflow.getEnabled() == null || !originalLibraryWorkflow.getEnabled().equals(updatedWorkflow.getEnabled())) {
            if (details.length() > 0) details.append("\n");
            details.append(iu.getFormattedString("LibraryResource.Details.Enabled", originalLibraryWorkflow.getEnabled()));
        }
        if (originalLibraryWorkflow.getOperationsXml() == null || !originalLibraryWorkflow.getOperationsXml().equals(updatedWorkflow.getOperationsXml())) {
            if (details.length() > 0) details.append("\n");
            details.append(iu.getFormattedString("LibraryResource.Details.Xml", originalLibraryWorkflow.getOperationsXml().length()));
        }
        if (details.length() > 0) {
            schedulerApplication.getAuditLogDao().addAuditEvent(new AuditEvent(UUID.randomUUID().toString(), workflowId, DateTime.now(DateTimeZone.UTC).getMillis(), user.getName(), EventType.Type.WORKFLOW_MODIFIED, details.toString(), request != null ? request.getRemoteAddr() : "N/A"));
        }

        updateLibraryWorkflowUtilization(updatedWorkflow);

        // The response object gets the execution mode and has its XML and parameters cleared, like
        // the other workflow responses.
        Workflow result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, updatedWorkflow);
        try {
            ExecutionMode executionMode = WorkflowSerializationUtils.getInstance().getWorkflowExecutionMode(result.getOperationsXml());
            result.setExecutionMode(executionMode);
        }
        catch (Exception exc) {

        }
        result.setOperationsXml(null);
        result.setSessionParameters(null);

        Workflow eventResult = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, updatedWorkflow);
        schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.WORKFLOW_MODIFIED, eventResult, user.getName());

        // Both the old and new libraries' workflow list keys are reset, so a move refreshes both
        // lists. The workflow's operations and required-parameter keys are reset as well.
        ResponseCache.getInstance().resetKeyId(CacheKey.LIBRARIES, "");
        ResponseCache.getInstance().resetKeyId(CacheKey.LIBRARIES_ENABLED, "");
        ResponseCache.getInstance().resetKeyId(CacheKey.LIBRARY_WORKFLOWS, workflow.getLibraryId());
        ResponseCache.getInstance().resetKeyId(CacheKey.LIBRARY_WORKFLOWS_ENABLED, workflow.getLibraryId());
        ResponseCache.getInstance().resetKeyId(CacheKey.WORKFLOW_OPERATIONS, workflow.getId());
        ResponseCache.getInstance().resetKeyId(CacheKey.WORKFLOW_REQUIRED_SESSION_PARAMS, workflow.getId());
        ResponseCache.getInstance().resetKeyId(CacheKey.LIBRARY_WORKFLOWS, originalLibraryWorkflow.getLibraryId());
        ResponseCache.getInstance().resetKeyId(CacheKey.LIBRARY_WORKFLOWS_ENABLED, originalLibraryWorkflow.getLibraryId());

        return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(result).build();
    }

    /**
     * Returns the session parameters of a workflow the user can VIEW, cached per workflow ID.
     * Protected or masked parameters with a non-empty value have it set to null in the returned
     * list; an empty value is left as is.
     */
    @Operation(tags = { "Workflow Libraries"}, operationId = "GetWorkflowRequiredParameters", summary = "Get Workflow Required Parameters", description = "Get the parameters which are required by the workflow with the specified ID",
            responses = {
                    @ApiResponse(description = "The workflow parameters",
                            content = @Content(array = @ArraySchema(schema = @Schema(implementation = Parameter.class)))),
                    @ApiResponse(responseCode = "404", description = "Workflow with the specified ID does not exist")
            }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @Path("/workflow/{workflowId}/requiredSessionParameters")
    @GET
    public Response getWorkflowRequiredParameters(@io.swagger.v3.oas.annotations.Parameter(hidden = true) @Auth BearerUser user,
                                                  @io.swagger.v3.oas.annotations.Parameter(hidden = true) @Context HttpServletRequest request,
                                                  @io.swagger.v3.oas.annotations.Parameter(description = "The ID of the workflow") @PathParam("workflowId") String workflowId) {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);

        long lastModified = ResponseCache.getInstance().getLastModified(CacheKey.WORKFLOW_REQUIRED_SESSION_PARAMS, workflowId);
        try {
            return ResponseCache.getInstance().getResponse(lastModified, request, user.getShortSessionId());
        } catch (CacheException e) {
            Workflow libraryWorkflowModel = workflows.get(workflowId);
            if (libraryWorkflowModel == null) {
                return ExceptionUtils.toResponse("workflowIdNotFound",
                        new HashMap<String, String>() {{
                            put("workflowId", workflowId);
                        }},
                        Response.Status.NOT_FOUND);
            }

            Workflow result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, libraryWorkflowModel);
            if (!result.getUserPermissions().contains(Permission.VIEW)) {
                return ExceptionUtils.toResponse("userDoesNotHavePermissions", null, Response.Status.FORBIDDEN);
            }

            try {
                // Hide protected/masked string values
                List<Parameter> configurationParameters = result.getSessionParameters();
                for (Parameter parameterModel : configurationParameters) {
                    if ((parameterModel.isProtected() || parameterModel.isMasked()) &&
                            parameterModel.getValue() != null && parameterModel.getValue().length() > 0) {
                        parameterModel.setValue(null);
                    }
                }
                return Response.status(Response.Status.OK).header(HttpHeaders.ETAG, lastModified + "-" + user.getShortSessionId()).
                        type(MediaType.APPLICATION_JSON_TYPE).entity(configurationParameters).build();
            } catch (Exception exc) {
                // Any exception, such as a null parameter list in the loop, becomes an exception
                // response carrying the localized message.
                return ExceptionUtils.toResponse("exception",
                        new HashMap<String, String>() {{
                            put("exception", exc.getLocalizedMessage());
                        }});
            }
        }
    }

    /**
     * Form-posted variant of the download: the caller sends a UI token in the form body instead of
     * a bearer header. The bearer authenticator turns the token into a user, and the GET handler
     * does the rest. An empty result gives 403 with no body; an AuthenticationException
     * propagates.
     */
    @POST
    @Path("/workflow/{workflowId}/download")
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    public Response downloadWorkflowStreams(@NotNull @FormParam("token") String token,
                                            @PathParam("workflowId") String workflowId) throws ParseException, AuthenticationException {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);

        Optional<BearerUser> user = schedulerApplication.getBearerAuthenticator().authenticateWithUiToken(token);
        if (user.isPresent()) {
            return downloadWorkflow(user.get(), workflowId);
        }
        return Response.status(Response.Status.FORBIDDEN).build();
    }

    /**
     * Streams a zip with two entries named after the sanitized workflow name: the operations XML
     * with an rfn extension and an HTML report. The caller needs both VIEW and VIEW_SENSITIVE,
     * because the XML is sent whole.
     */
    @Operation(tags = {"Workflow Libraries"}, operationId = "DownloadWorkflow", summary = "Download Workflow", description = "Download the Workflow and HTML report",
            responses = { @ApiResponse(description = "The Workflow and Workflow report",
                    content = @Content(schema = @Schema(implementation = String.class))) }
    )
    @GET
    @Path("/workflow/{workflowId}/download")
    @SecurityRequirement(name = "Bearer_Token")
    public Response downloadWorkflow(@io.swagger.v3.oas.annotations.Parameter(hidden = true) @Auth BearerUser user,
                                     @io.swagger.v3.oas.annotations.Parameter(description = "The ID of the workflow") @PathParam("workflowId") String workflowId) {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);

        Workflow libraryWorkflowModel = workflows.get(workflowId);
        if (libraryWorkflowModel == null) {
            return ExceptionUtils.toResponse("workflowIdNotFound",
                    new HashMap<String, String>() {{
                        put("workflowId", workflowId);
                    }},
                    Response.Status.NOT_FOUND);
        }

        Workflow result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, libraryWorkflowModel);
        if (!result.getUserPermissions().contains(Permission.VIEW) ||
            !result.getUserPermissions().contains(Permission.VIEW_SENSITIVE)) {
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", null, Response.Status.FORBIDDEN);
        }

        final String sanitizedWorkflowName = com.selmevik.automate.utils.utils.FormattingUtils.sanitizeFilename(result.getName());
        final String fileName = sanitizedWorkflowName + ".zip";

        // The lambda runs when the response body is written, after this method has returned.
        StreamingOutput stream = outputStream -> {
            ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(outputStream), StandardCharsets.UTF_8);
            // Deflater.BEST_SPEED favours speed over compressed size.
            out.setLevel(Deflater.BEST_SPEED);

            // The workflow's lastModified is used as each entry's modified time and passed to the
            // HTML report; each entry's creation time is fixed at the epoch.
            long workflowLastModifiedDefaultDate = result.getLastModified();

            ZipEntry rfnEntry = new ZipEntry(sanitizedWorkflowName + "." + "rfn");
            out.putNextEntry(rfnEntry);
            // appendBOM writes its prefix into the entry before the UTF-8 XML bytes; the HTML
            // entry gets the same prefix.
            com.selmevik.automate.utils.utils.FormattingUtils.appendBOM(out);
            rfnEntry.setCreationTime(FileTime.fromMillis(0));
            rfnEntry.setLastModifiedTime(FileTime.fromMillis(workflowLastModifiedDefaultDate));
            out.write(result.getOperationsXml().getBytes(StandardCharsets.UTF_8));

            // The XML is parsed again into the core model to render the report. A parse failure
            // here happens after the rfn entry has already been written.
            com.selmevik.workflow.core.execution.workflow.Workflow workflow = com.selmevik.workflow.core.execution.workflow.Workflow.fromXml(result.getOperationsXml());

            ZipEntry htmlEntry = new ZipEntry(sanitizedWorkflowName + "." + "html");
            out.putNextEntry(htmlEntry);
            com.selmevik.automate.utils.utils.FormattingUtils.appendBOM(out);
            htmlEntry.setCreationTime(FileTime.fromMillis(0));
            htmlEntry.setLastModifiedTime(FileTime.fromMillis(workflowLastModifiedDefaultDate));
            out.write(WorkflowRenderer.getWorkflowHtmlReport(workflow, workflowLastModifiedDefaultDate).getBytes(StandardCharsets.UTF_8));

            // Closing the zip stream writes the zip's central directory and also closes the
            // response stream it wraps.
            out.close();
        };

        return Response.status(Response.Status.OK)
                .type("application/octet-stream")
                .header("Content-Disposition", "attachment; filename=\"" + fileName + "\"")
                .entity(stream)
                .build();
    }
    
    /**
     * Updates the stored values of parameters the workflow already has, matched by name. Submitted
     * names not in the list are ignored, and a null value leaves a parameter unchanged. Requires
     * MODIFY and is synchronized like updateWorkflow.
     */
    @Operation(tags = { "Workflow Libraries"}, operationId = "UpdateWorkflowRequiredParameters", summary = "Update Workflow Required Parameters", description = "Update the values of the parameters which are required by the workflow with the specified ID. Only the values of required parameters can be updated, new parameters will be ignored",
            responses = {
                    @ApiResponse(description = "The updated workflow parameters",
                            content = @Content(array = @ArraySchema(schema = @Schema(implementation = Parameter.class)))),
                    @ApiResponse(responseCode = "404", description = "Workflow with the specified ID does not exist")
            }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @Path("/workflow/{workflowId}/requiredSessionParameters")
    @POST
    public synchronized Response updateWorkflowRequiredParameters(@io.swagger.v3.oas.annotations.Parameter(hidden = true) @Auth BearerUser user,
                                                                  @io.swagger.v3.oas.annotations.Parameter(hidden = true) @Context HttpServletRequest request,
                                                                  @io.swagger.v3.oas.annotations.Parameter(description = "The ID of the workflow to update") @PathParam("workflowId") String workflowId,
                                                                  @io.swagger.v3.oas.annotations.Parameter(description = "The parameters to update the workflow with") List<ParameterSubmission> updatedParameters) {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);

        Workflow libraryWorkflowModel = workflows.get(workflowId);
        if (libraryWorkflowModel == null) {
            return ExceptionUtils.toResponse("workflowIdNotFound",
                    new HashMap<String, String>() {{
                        put("workflowId", workflowId);
                    }},
                    Response.Status.NOT_FOUND);
        }

        Workflow result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, libraryWorkflowModel);
        if (!result.getUserPermissions().contains(Permission.MODIFY)) {
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", null, Response.Status.FORBIDDEN);
        }

        // Keyed by name, so with duplicate names the later submission wins.
        Map<String, ParameterSubmission> updateParametersMap = new HashMap<>();
        for (ParameterSubmission parameterModel : updatedParameters) {
            updateParametersMap.put(parameterModel.getName(), parameterModel);
        }

        try {
            List<Parameter> existingParameters = result.getSessionParameters();
            // The loop walks the stored parameters, not the submission, which is why unknown
            // submitted names have no effect.
            for (Parameter parameter : existingParameters) {
                ParameterSubmission updateParameter = updateParametersMap.get(parameter.getName());
                if (updateParameter != null) {
                    String parameterValue = updateParameter.getValue();
                    // Sensitivity is decided by a Parameter built from the submitted name and
                    // value. Sensitive values are stored encrypted by the application's encryptor;
                    // others are stored as sent.
                    Parameter dummyParameter = new Parameter(updateParameter.getName(), updateParameter.getValue());
                    if (parameterValue != null) {
                        if (dummyParameter.isSensitive()) {
                            try {
                                parameterValue = schedulerApplication.getEncryptor().encrypt(updateParameter.getValue());
                            } catch (IOException exc) {
                                LOGGER.error("Cannot encrypt parameter " + parameter.getName(), exc);
                                // Rethrown so the outer catch turns it into an exception response
                                // and the DAO update is not reached.
                                throw exc;
                            }
                        }
                        parameter.setValue(parameterValue);
                    }
                }
            }
            // The list is written back to the stored workflow, and both maps are refreshed under
            // the same IDs before the DAO update.
            libraryWorkflowModel.setSessionParameters(existingParameters);
            libraryWorkflowModel.setId(workflowId);
            workflows.put(libraryWorkflowModel.getId(), libraryWorkflowModel);
            libraryWorkflows.get(libraryWorkflowModel.getLibraryId()).put(libraryWorkflowModel.getId(), libraryWorkflowModel);

            schedulerApplication.getWorkflowLibraryDao().updateWorkflow(libraryWorkflowModel);

            // Only the required-parameters cache key changes. The reply comes from the GET
            // handler, so it is masked the same way as a normal read.
            ResponseCache.getInstance().resetKeyId(CacheKey.WORKFLOW_REQUIRED_SESSION_PARAMS, libraryWorkflowModel.getId());

            return getWorkflowRequiredParameters(user, request, libraryWorkflowModel.getId());
        }
        catch(Exception exc) {
            return ExceptionUtils.toResponse("exception",
                    new HashMap<String, String>() {{
                        put("exception", exc.getLocalizedMessage());
                    }});
        }
    }

    ///////////////////////////////////////////////////////////////
    // Private methods
    ///////////////////////////////////////////////////////////////

    private Set<String> getNamesOfSchedulesUsingWorkflow(BearerUser user, String workflowId) {
        // Builds a sorted set of the names of schedules that use the workflow, replacing names the
        // user cannot VIEW with one localized placeholder. Because it is a set, several hidden
        // schedules show as one placeholder: one visible Nightly plus two hidden schedules give
        // two entries.
        Set<String> scheduleNames = new TreeSet<>();
        for (Schedule schedule : schedulerApplication.getScheduleResource().getSchedulesUsingWorkflow(workflowId)) {
            Set<Permission> schedulePermissions = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, schedule).getUserPermissions();
            if (schedulePermissions.contains(Permission.VIEW)) {
                scheduleNames.add(schedule.getName());
            }
            else {
                scheduleNames.add(iu.getString("Schedule.Name.Other"));
            }
        }
        return scheduleNames;
    }

    /**
     * Returns an error response listing the schedule names one per line when any schedule uses the
     * workflow, or null when none does; callers treat null as permission to go ahead.
     */
    private Response verifyNotUsedInSchedules(BearerUser user, String workflowId) {
        Set<String> scheduleNames = getNamesOfSchedulesUsingWorkflow(user, workflowId);
        if (scheduleNames.size() > 0) {
            Map<String, String> properties = new HashMap<>();
            properties.put("scheduleNames", String.join("\n", scheduleNames));
            return ExceptionUtils.toResponse("errorDeletingWorkflowUsedBySchedules", properties);
        }
        return null;
    }

    /**
     * Returns an empty set when no backlog job uses the workflow. With a null user, every job is
     * hidden behind the single placeholder. Otherwise each job's settings get the user's
     * permissions, which decide between its name and the placeholder.
     */
    private Set<String> getNamesOfBacklogJobsUsingWorkflow(BearerUser user, String workflowId) {
        Set<String> jobNames = new TreeSet<>();
        List<JobDetailsModel> backlogJobsUsingWorkflow = schedulerApplication.getJobResource().getBacklogJobsUsingWorkflow(workflowId);
        if (backlogJobsUsingWorkflow.size() == 0) {
            return jobNames;
        }

        if (user == null) {
            jobNames.add(iu.getString("Job.Name.Other"));
        }
        else {
            for (JobDetailsModel jobDetailsModel : backlogJobsUsingWorkflow) {
                JobModel jobModel = schedulerApplication.getSecurityPolicyUtil().setUserPermissionsInternal(user, jobDetailsModel.getSettings());
                if (jobModel.getUserPermissions().contains(Permission.VIEW)) {
                    jobNames.add(jobModel.getName());
                }
                else {
                    jobNames.add(iu.getString("Job.Name.Other"));
                }
            }
        }
        return jobNames;
    }

    /**
     * Null means no backlog job uses the workflow; otherwise the error lists the job names one per
     * line.
     */
    private Response verifyNotUsedInBacklogJob(BearerUser user, String workflowId) {
        Set<String> jobNames = getNamesOfBacklogJobsUsingWorkflow(user, workflowId);
        if (jobNames.size() > 0) {
            Map<String, String> properties = new HashMap<>();
            properties.put("jobNames", String.join("\n", jobNames));
            return ExceptionUtils.toResponse("errorDeletingWorkflowUsedByJobs", properties);
        }
        return null;
    }

    /**
     * Upserts the library's ID and name in the utilization store: it tries an insert first and
     * runs an update when the insert throws StatementException. It then hands a utilization record
     * with a fresh ID, holding only this library, to the licence session's
     * tryTrackUtilizationRecordsAsync.
     */
    private void updateLibraryUtilization(WorkflowLibrary workflowLibrary) {
        Library library = new Library();
        library.setLibraryId(workflowLibrary.getId());
        library.setLibraryName(workflowLibrary.getName());

        try {
            schedulerApplication.getUtilizationDaoV2().addLibrary(library);
        }
        catch (StatementException exc) {
            schedulerApplication.getUtilizationDaoV2().updateLibrary(library);
        }

        UtilizationRecords utilizationRecords = new UtilizationRecords();
        utilizationRecords.setId(UUID.randomUUID().toString());

        Set<Library> libraries = new HashSet<>();
        utilizationRecords.setLibraries(libraries);
        libraries.add(library);

        schedulerApplication.getSelmevikLicenceResource().getLicenceSession().tryTrackUtilizationRecordsAsync(utilizationRecords);
    }

    /**
     * Same insert-then-update and tracking sequence as updateLibraryUtilization, for one workflow
     * with its ID, library ID and name.
     */
    private void updateLibraryWorkflowUtilization(Workflow workflow) {
        com.selmevik.automate.utils.utilization.Workflow libraryWorkflow = new com.selmevik.automate.utils.utilization.Workflow();
        libraryWorkflow.setWorkflowId(workflow.getId());
        libraryWorkflow.setLibraryId(workflow.getLibraryId());
        libraryWorkflow.setWorkflowName(workflow.getName());

        try {
            schedulerApplication.getUtilizationDaoV2().addWorkflow(libraryWorkflow);
        }
        catch (StatementException exc) {
            schedulerApplication.getUtilizationDaoV2().updateWorkflow(libraryWorkflow);
        }

        UtilizationRecords utilizationRecords = new UtilizationRecords();
        utilizationRecords.setId(UUID.randomUUID().toString());

        Set<com.selmevik.automate.utils.utilization.Workflow> workflows = new HashSet<>();
        utilizationRecords.setWorkflows(workflows);
        workflows.add(libraryWorkflow);

        schedulerApplication.getSelmevikLicenceResource().getLicenceSession().tryTrackUtilizationRecordsAsync(utilizationRecords);
    }

    /** Initialize the Purview Collection library of workflows */
    public void initializePurviewCollectionLibraryAndWorkflows() {
        // Seeds a fixed-ID library and one download workflow inside it, creating or updating both
        // as the system user. Editions below corporate level skip this step.
        if (!schedulerApplication.getLicenceUtils().getEditionOrHigher(Edition.CORPORATE)) {
            LOGGER.info("Insufficient Edition, skipping Purview Collections");
            return;
        }
        WorkflowLibrary purviewCollectionLibrary = new WorkflowLibrary();
        purviewCollectionLibrary.setId("b9c0feca-2590-44b5-ae0e-90618b048e56");
        purviewCollectionLibrary.setName(iu.getString("PurviewCollectionWorker.AutoCreatedWorkflowLibrary.Name"));
        purviewCollectionLibrary.setDescription(iu.getString("PurviewCollectionWorker.AutoCreatedWorkflowLibrary.Description"));
        purviewCollectionLibrary.setEnabled(true);
        // Names of all other libraries are collected for incrementName. The built-in library's own
        // stored name is left out so it is not treated as a clash with itself.
        Set<String> existingLibraryNames = new HashSet<>();
        for (WorkflowLibrary library : getWorkflowLibraries()) {
            if (!library.getId().equalsIgnoreCase("b9c0feca-2590-44b5-ae0e-90618b048e56")) {
                existingLibraryNames.add(library.getName());
            }
        }
        purviewCollectionLibrary.setName(com.selmevik.automate.utils.utils.FormattingUtils.incrementName(purviewCollectionLibrary.getName(), existingLibraryNames));

        WorkflowLibrary previousPurviewCollectionLibrary = getWorkflowLibrary("b9c0feca-2590-44b5-ae0e-90618b048e56");
        Response updateWorkflowLibraryResponse = null;
        if (previousPurviewCollectionLibrary == null) {
            // Add the library
            LOGGER.info("Creating Purview Collection Workflow Library");
            // Added through the internal path, which skips the endpoint's permission and name
            // checks. The request is null, so the audit records N/A.
            updateWorkflowLibraryResponse = addWorkflowLibraryInternal(new SystemBearerUser(), purviewCollectionLibrary, null);
        } else {
            // An update is issued only when the name, enabled flag or description differ from the
            // stored library. An unchanged library therefore produces no audit event or webhook.
            boolean update = !previousPurviewCollectionLibrary.getName().equals(purviewCollectionLibrary.getName()) ||
                    previousPurviewCollectionLibrary.getEnabled() != purviewCollectionLibrary.getEnabled() ||
                    !previousPurviewCollectionLibrary.getDescription().equals(purviewCollectionLibrary.getDescription());

            if (update) {
                // Update the library
                LOGGER.info("Updating Purview Collection Workflow Library");
                // Goes through the update endpoint method as SystemBearerUser, which passes its
                // MODIFY checks but still faces its name clash check.
                updateWorkflowLibraryResponse = updateWorkflowLibrary(new SystemBearerUser(), null, purviewCollectionLibrary.getId(), purviewCollectionLibrary);
            }
        }

        // A null response means nothing needed doing; only a non-OK response stops before the
        // workflow step.
        if (updateWorkflowLibraryResponse != null && updateWorkflowLibraryResponse.getStatus() != Response.Status.OK.getStatusCode()) {
            LOGGER.error("Failed to add/update Purview Collection Workflow Library");
            try{
                LOGGER.error(ResourceUtils.getResponseErrorMessage(updateWorkflowLibraryResponse));
            }
            catch (IOException e) {
                LOGGER.error(e);

            }
            return;
        }

        // Add default workflows to the library
        Set<String> existingWorkflowNames = new HashSet<>();
        // The library exists by this point, so getLibraryWorkflows finds its map. The built-in
        // workflow's own name is excluded from the clash set, as with the library.
        for (Workflow libraryWorkflow : getLibraryWorkflows("b9c0feca-2590-44b5-ae0e-90618b048e56")) {
            if (!libraryWorkflow.getId().equals("1505f66f-983b-4358-a480-3130466d063e")) {
                existingWorkflowNames.add(libraryWorkflow.getName());
            }
        }

        try {
            Workflow azureStorageContainerDownloadWorkflow = new Workflow();
            azureStorageContainerDownloadWorkflow.setId("1505f66f-983b-4358-a480-3130466d063e");
            azureStorageContainerDownloadWorkflow.setLibraryId("b9c0feca-2590-44b5-ae0e-90618b048e56");
            azureStorageContainerDownloadWorkflow.setName(iu.getString("PurviewCollectionWorker.AutoCreatedAzureStorageContainerDownloadWorkflow.Name"));
            azureStorageContainerDownloadWorkflow.setDescription(iu.getString("PurviewCollectionWorker.AutoCreatedAzureStorageContainerDownloadWorkflow.Description"));
            azureStorageContainerDownloadWorkflow.setEnabled(true);
            azureStorageContainerDownloadWorkflow.setName(com.selmevik.automate.utils.utils.FormattingUtils.incrementName(azureStorageContainerDownloadWorkflow.getName(), existingWorkflowNames));

            // The workflow XML is built in code. It holds a configuration operation that prompts
            // at execution for the download location parameter, followed by a container download
            // operation whose fields are brace-wrapped parameter names.
            com.selmevik.workflow.core.execution.workflow.Workflow workflow = new com.selmevik.workflow.core.execution.workflow.Workflow(azureStorageContainerDownloadWorkflow.getName());
            ConfigurationOperation configurationOperation = new ConfigurationOperation();
            configurationOperation.promptAtExecution = true;
            configurationOperation.parameters = new ArrayList<>();
            configurationOperation.parameters.add(new StaticParameter("{azure_storage_download_location}", "", "Download Location", "", ""));

            AzureContainerDownloadOperation azureContainerDownloadOperation = new AzureContainerDownloadOperation();
            azureContainerDownloadOperation.storageContainerUrl = "{azure_storage_container_url}";
            azureContainerDownloadOperation.storageAccountSasToken = "{azure_storage_account_sas_token_protected}";
            azureContainerDownloadOperation.downloadLocation = "{azure_storage_download_location}";

            workflow.operations.add(configurationOperation);
            workflow.operations.add(azureContainerDownloadOperation);

            // The generated XML is compared with the stored XML below, so any change in how these
            // operations serialize triggers an update.
            azureStorageContainerDownloadWorkflow.setOperationsXml(workflow.toXml());

            Workflow previousAzureStorageContainerDownloadWorkflow = getLibraryWorkflow("1505f66f-983b-4358-a480-3130466d063e");
            Response updateWorkflowResponse = null;
            if (previousAzureStorageContainerDownloadWorkflow == null) {
                // Add the workflow
                LOGGER.info("Creating Purview Collection Azure Storage Container Download Workflow");
                // Created through addWorkflowInternal with the fixed ID kept, because that path
                // generates an ID only when it is null.
                updateWorkflowResponse = addWorkflowInternal(new SystemBearerUser(), azureStorageContainerDownloadWorkflow, null);
            } else {
                // Updated only when the name, enabled flag, description or XML differ from the
                // stored workflow.
                boolean update = !previousAzureStorageContainerDownloadWorkflow.getName().equals(azureStorageContainerDownloadWorkflow.getName()) ||
                        previousAzureStorageContainerDownloadWorkflow.getEnabled() != azureStorageContainerDownloadWorkflow.getEnabled() ||
                        !previousAzureStorageContainerDownloadWorkflow.getDescription().equals(azureStorageContainerDownloadWorkflow.getDescription()) ||
                        !previousAzureStorageContainerDownloadWorkflow.getOperationsXml().equals(azureStorageContainerDownloadWorkflow.getOperationsXml());

                if (update) {
                    // Update the workflow
                    LOGGER.info("Updating Purview Collection Azure Storage Container Download Workflow");
                    // The system user passes updateWorkflow's permission checks; the name clash
                    // check within the library still applies.
                    updateWorkflowResponse = updateWorkflow(new SystemBearerUser(), null, azureStorageContainerDownloadWorkflow.getId(), azureStorageContainerDownloadWorkflow);
                }
            }

            if (updateWorkflowResponse != null && updateWorkflowResponse.getStatus() != Response.Status.OK.getStatusCode()) {
                LOGGER.error("Failed to add default Purview Collection Workflow");
                try{
                    LOGGER.error(ResourceUtils.getResponseErrorMessage(updateWorkflowResponse));
                }
                catch (IOException e) {
                    LOGGER.error(e);

                }
                return;
            }
        }
        catch (IOException exc) {
            // An IOException raised anywhere in this block is logged, and the method ends without
            // adding or updating the workflow.
            LOGGER.error("Failed to create default Purview Collection Workflow", exc);
        }
    }
}
