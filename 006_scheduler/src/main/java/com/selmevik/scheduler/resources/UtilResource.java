/*
 * Serves utility REST endpoints under /v1/scheduler/util that translate between object IDs and
 * display names, and that list cloud-provider choices such as AWS regions and Azure locations,
 * environments and VM sizes. Every lookup goes through the SchedulerApplication given to the
 * constructor, which supplies the per-type resources, the configuration DAO and the security
 * policy helper. Visibility is decided per object by computing the bearer user's permissions and
 * requiring VIEW; processing jobs are the exception, since they arrive already filtered by
 * getJobsVisibleBy. The list endpoints and the bulk ID resolver hash their result through the
 * ResponseCache singleton and send that hash back as an ETag. Every name resolver matches trimmed
 * names exactly and case-sensitively.
 */
package com.selmevik.scheduler.resources;

import com.amazonaws.regions.Regions;
import com.azure.resourcemanager.compute.models.VirtualMachineSizeTypes;
import com.selmevik.automate.utils.api.internal.permission.Permission;
import com.selmevik.automate.utils.api.response.Ids;
import com.selmevik.automate.utils.api.response.NameId;
import com.selmevik.automate.utils.api.response.Names;
import com.selmevik.automate.utils.models.api.client.Client;
import com.selmevik.automate.utils.models.api.client.ClientPool;
import com.selmevik.automate.utils.models.api.client.Matter;
import com.selmevik.automate.utils.models.api.collection.Collection;
import com.selmevik.automate.utils.models.api.dataset.DataRepository;
import com.selmevik.automate.utils.models.api.dataset.Dataset;
import com.selmevik.automate.utils.models.api.filelibrary.FileLibrary;
import com.selmevik.automate.utils.models.api.legalhold.LegalHold;
import com.selmevik.automate.utils.models.api.notice.NoticeTemplate;
import com.selmevik.automate.utils.models.api.notificationrule.NotificationRule;
import com.selmevik.automate.utils.models.api.processingjob.ProcessingJob;
import com.selmevik.automate.utils.models.api.service.ServiceInfo;
import com.selmevik.automate.utils.models.api.workflowlibrary.Workflow;
import com.selmevik.automate.utils.models.api.workflowlibrary.WorkflowLibrary;
import com.selmevik.automate.utils.models.internal.ecc.EccProfileModel;
import com.selmevik.automate.utils.models.internal.executionprofile.ExecutionProfileModel;
import com.selmevik.automate.utils.models.internal.nuixlicensesource.NuixLicenseSourceModel;
import com.selmevik.automate.utils.models.internal.resourcepool.ResourcePoolModel;
import com.selmevik.automate.utils.models.internal.smtp.SmtpServerModel;
import com.selmevik.automate.utils.models.internal.user.UserService;
import com.selmevik.automate.utils.security.policies.IdentifierType;
import com.selmevik.automate.utils.utils.general.ExceptionUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.utils.responsecache.CacheException;
import com.selmevik.automate.utils.utils.responsecache.ResponseCache;
import com.selmevik.dropwizard.utils.security.bearer.BearerUser;
import com.selmevik.scheduler.SchedulerApplication;
import com.selmevik.scheduler.utils.AzureEnvironmentUtils;

import io.dropwizard.auth.Auth;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Path("/v1/scheduler/util")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class UtilResource {
    /**
     * Shared static logger. In this class it is used only by the default branch of resolveId, to
     * report identifier types that have no case there.
     */
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(UtilResource.class);

    /**
     * Supplies every resource, DAO, configuration value and security helper the endpoints use.
     * Apart from the logger, this is the only state the class holds, and it never changes after
     * construction.
     */
    private final SchedulerApplication schedulerApplication;

    /**
     * Resource for utility lookups such as resolving IDs and names
     *
     * @param schedulerApplication scheduler application
     */
    public UtilResource(SchedulerApplication schedulerApplication) {
        // Stored exactly as given. Each endpoint, and resolveId, dereferences it on every call, so
        // it must be set before any request arrives.
        this.schedulerApplication = schedulerApplication;
    }

    /**
     * Given an ID and an object identifier type, look up the ID and return the corresponding resource name
     *
     * @param id the ID to look up
     * @param identifierType the type of the object to look up
     * @return the corresponding resource name
     */
    public String resolveId(String id, IdentifierType identifierType) {
        // Resolves one ID to a name by fetching the object from the resource that matches the
        // identifier type. No permission check happens here, unlike in resolveIds, so callers must
        // do their own filtering. For example, resolveId("x", MATTER_ID) returns null when no
        // matter "x" exists. Passing a null identifierType makes the enum switch throw
        // NullPointerException.
        switch (identifierType) {
            // CLIENT_ID and CLIENT_ID_MATTERS share the same client lookup, so both resolve to the
            // client's name rather than to any matter name.
            case CLIENT_ID:
            case CLIENT_ID_MATTERS:
                Client client = schedulerApplication.getClientResource().getClient(id);
                if (client != null) {
                    return client.getName();
                } else {
                    return null;
                }

            // Matters are looked up by their own ID alone. No client ID is needed, and the parent
            // client is not checked.
            case MATTER_ID:
                Matter matter = schedulerApplication.getClientResource().getMatter(id);
                if (matter != null) {
                    return matter.getName();
                } else {
                    return null;
                }

            // A library ID resolves to the workflow library's own name, not to the name of any
            // workflow inside it.
            case LIBRARY_ID:
                WorkflowLibrary workflowLibrary = schedulerApplication.getLibraryResource().getWorkflowLibrary(id);
                if (workflowLibrary != null) {
                    return workflowLibrary.getName();
                } else {
                    return null;
                }

            // A workflow is fetched by its ID alone through getLibraryWorkflow, without naming the
            // library that holds it.
            case WORKFLOW_ID:
                Workflow workflow = schedulerApplication.getLibraryResource().getLibraryWorkflow(id);
                if (workflow != null) {
                    return workflow.getName();
                } else {
                    return null;
                }

            // From this case on, a missing object breaks out of the switch instead of returning
            // null directly. The final return gives the same null, so both styles behave alike.
            case CLIENT_POOL_ID:
                ClientPool clientPool = schedulerApplication.getClientPoolResource().getClientPool(id);
                if (clientPool != null) {
                    return clientPool.getName();
                }
                break;

            case ECC_PROFILE_ID:
                EccProfileModel eccProfile = schedulerApplication.getEccProfileResource().getEccProfile(id);
                if (eccProfile != null) {
                    return eccProfile.getName();
                }
                break;

            case RESOURCE_POOL_ID:
                ResourcePoolModel resourcePool = schedulerApplication.getResourcePoolResource().getResourcePool(id);
                if (resourcePool != null) {
                    return resourcePool.getName();
                }
                break;

            case DATA_REPOSITORY_ID:
                DataRepository dataRepository = schedulerApplication.getDataRepositoryResource().getDataRepository(id);
                if (dataRepository != null) {
                    return dataRepository.getName();
                }
                break;

            case SMTP_SERVER_ID:
                SmtpServerModel smtpServer = schedulerApplication.getSmtpServerResource().getSmtpServer(id);
                if (smtpServer != null) {
                    return smtpServer.getName();
                }
                break;

            case EXECUTION_PROFILE_ID:
                ExecutionProfileModel executionProfile = schedulerApplication.getExecutionProfileResource().getExecutionProfile(id);
                if (executionProfile != null) {
                    return executionProfile.getName();
                }
                break;

            case NOTIFICATION_RULE_ID:
                NotificationRule notificationRule = schedulerApplication.getNotificationRuleResource().getNotificationRule(id);
                if (notificationRule != null) {
                    return notificationRule.getName();
                }
                break;

            case NUIX_LICENCE_SOURCE_ID:
                NuixLicenseSourceModel nuixLicenceSource = schedulerApplication.getNuixLicenceSourceResource().getNuixLicenceSource(id);
                if (nuixLicenceSource != null) {
                    return nuixLicenceSource.getName();
                }
                break;

            case NOTICE_TEMPLATE_ID:
                NoticeTemplate noticeTemplate = schedulerApplication.getNoticeTemplateResource().getNoticeTemplate(id);
                if (noticeTemplate != null) {
                    return noticeTemplate.getName();
                }
                break;

            case LEGAL_HOLD_ID:
                LegalHold legalHold = schedulerApplication.getLegalHoldResource().getLegalHold(id);
                if (legalHold != null) {
                    return legalHold.getName();
                }
                break;

            // Types with no case here fall into default. Only those whose enum name ends in "_ID"
            // are logged as errors; any other identifier type returns null without a log entry.
            default:
                if (identifierType.name().endsWith("_ID")) {
                    LOGGER.error("Cannot resolve identifier type " + identifierType);
                }
        }

        // Reached when a break-style case finds no object, and from the default branch. Callers
        // therefore cannot tell an unknown ID apart from an unsupported type.
        return null;
    }

    /**
     * Resolve IDs
     *
     * @param user the requesting user
     * @return the names of the objects the user can view, keyed by ID
     */
    @Operation(
        tags = "Utils",
        operationId = "ResolveIds",
        summary = "Resolve IDs",
        description = "Resolves object IDs such as clients, jobs, resource pools, etc., to names",
        responses = {
            @ApiResponse(description = "The IDs to resolve", content = @Content(schema = @Schema(implementation = Map.class, example = "{\"11111111-1111-1111-1111-111111111111\": \"Project Orange\", \"22222222-2222-2222-2222-222222222222\": \"Resource Pool A\"}")))
        }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @POST
    @Path("/resolve")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response resolveIds(@Parameter(hidden = true) @Auth BearerUser user,
                               @Parameter(hidden = true) @Context final HttpServletRequest request,
                               @Parameter(description = "The list of IDs to resolve", example = "[\"11111111-1111-1111-1111-111111111111\", \"22222222-2222-2222-2222-222222222222\"]") List<String> ids) {
        // Holds ID to name pairs for IDs that were found and that the user may view. IDs that are
        // unknown or hidden are simply missing from the map, not reported as errors. An empty
        // request list gives an empty map with status 200. A duplicate ID just writes the same
        // entry again.
        Map<String, String> result = new HashMap<>();

        // Each ID is checked against the object types in a fixed order. For most types the first
        // type that recognises the ID ends the search with continue, so moving a block changes
        // which name wins if two stores share an ID.
        for (String id : ids) {
            // Matters are tried first, then clients, client pools, libraries, workflows and the
            // remaining types in the order written below.
            Matter matter = schedulerApplication.getClientResource().getMatter(id);
            if (matter != null) {
                // setUserPermissions works out the user's permissions on this object. The name is
                // added only if the returned permission set contains Permission.VIEW.
                if (schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, matter).getUserPermissions().contains(Permission.VIEW)) {
                    result.put(id, matter.getName());
                }
                // The search stops here even when the user cannot view the matter. The ID counts
                // as a matter, so no later type can expose a name for it.
                continue;
            }

            Client client = schedulerApplication.getClientResource().getClient(id);
            if (client != null) {
                if (schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, client).getUserPermissions().contains(Permission.VIEW)) {
                    result.put(id, client.getName());
                }
                continue;
            }

            ClientPool clientPool = schedulerApplication.getClientPoolResource().getClientPool(id);
            if (clientPool != null) {
                if (schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, clientPool).getUserPermissions().contains(Permission.VIEW)) {
                    result.put(id, clientPool.getName());
                }
                continue;
            }

            WorkflowLibrary workflowLibrary = schedulerApplication.getLibraryResource().getWorkflowLibrary(id);
            if (workflowLibrary != null) {
                if (schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, workflowLibrary).getUserPermissions().contains(Permission.VIEW)) {
                    result.put(id, workflowLibrary.getName());
                }
                continue;
            }

            Workflow workflow = schedulerApplication.getLibraryResource().getLibraryWorkflow(id);
            if (workflow != null) {
                if (schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, workflow).getUserPermissions().contains(Permission.VIEW)) {
                    result.put(id, workflow.getName());
                }
                continue;
            }

            ResourcePoolModel resourcePool = schedulerApplication.getResourcePoolResource().getResourcePool(id);
            if (resourcePool != null) {
                if (schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, resourcePool).getUserPermissions().contains(Permission.VIEW)) {
                    result.put(id, resourcePool.getName());
                }
                continue;
            }

            ExecutionProfileModel executionProfile = schedulerApplication.getExecutionProfileResource().getExecutionProfile(id);
            if (executionProfile != null) {
                if (schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, executionProfile).getUserPermissions().contains(Permission.VIEW)) {
                    result.put(id, executionProfile.getName());
                }
                continue;
            }

            NuixLicenseSourceModel nuixLicenceSource = schedulerApplication.getNuixLicenceSourceResource().getNuixLicenceSource(id);
            if (nuixLicenceSource != null) {
                if (schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, nuixLicenceSource).getUserPermissions().contains(Permission.VIEW)) {
                    result.put(id, nuixLicenceSource.getName());
                }
                continue;
            }

            NotificationRule notificationRule = schedulerApplication.getNotificationRuleResource().getNotificationRule(id);
            if (notificationRule != null) {
                if (schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, notificationRule).getUserPermissions().contains(Permission.VIEW)) {
                    result.put(id, notificationRule.getName());
                }
                continue;
            }

            DataRepository dataRepository = schedulerApplication.getDataRepositoryResource().getDataRepository(id);
            if (dataRepository != null) {
                if (schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, dataRepository).getUserPermissions().contains(Permission.VIEW)) {
                    result.put(id, dataRepository.getName());
                }
                continue;
            }

            // User services are resolved by ID like any other object, and their names are gated by
            // VIEW on the user service itself.
            UserService userService = schedulerApplication.getUsersResource().getUserService(id);
            if (userService != null) {
                if (schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, userService).getUserPermissions().contains(Permission.VIEW)) {
                    result.put(id, userService.getName());
                }
                continue;
            }

            SmtpServerModel smtpServer = schedulerApplication.getSmtpServerResource().getSmtpServer(id);
            if (smtpServer != null) {
                if (schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, smtpServer).getUserPermissions().contains(Permission.VIEW)) {
                    result.put(id, smtpServer.getName());
                }
                continue;
            }

            EccProfileModel eccProfile = schedulerApplication.getEccProfileResource().getEccProfile(id);
            if (eccProfile != null) {
                if (schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, eccProfile).getUserPermissions().contains(Permission.VIEW)) {
                    result.put(id, eccProfile.getName());
                }
            }

            Collection collection = schedulerApplication.getCollectionResource().getCollection(id);
            if (collection != null) {
                if (schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, collection).getUserPermissions().contains(Permission.VIEW)) {
                    result.put(id, collection.getName());
                }
            }

            Dataset dataset = schedulerApplication.getDatasetResource().getDataset(id);
            if (dataset != null) {
                // A dataset has no permission check of its own here. Its visibility comes from its
                // parent matter, found by getMatterId and stored in the reused matter variable. If
                // that matter cannot be found, the dataset is left out.
                matter = schedulerApplication.getClientResource().getMatter(dataset.getMatterId());
                if (matter != null) {
                    if (schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, matter).getUserPermissions().contains(Permission.VIEW)) {
                        result.put(id, dataset.getName());
                    }
                }
                continue;
            }

            // Notice templates and legal holds are read directly from the scheduler configuration
            // DAO rather than through a resource object.
            NoticeTemplate noticeTemplate = schedulerApplication.getSchedulerConfigurationDao().getNoticeTemplate(id);
            if (noticeTemplate != null) {
                if (schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, noticeTemplate).getUserPermissions().contains(Permission.VIEW)) {
                    result.put(id, noticeTemplate.getName());
                }
                continue;
            }

            LegalHold legalHold = schedulerApplication.getSchedulerConfigurationDao().getLegalHold(id);
            if (legalHold != null) {
                // Legal hold visibility is decided by canView() on the object returned by
                // setUserPermissions, rather than by looking for VIEW in the permission set.
                if (schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, legalHold).canView()) {
                    result.put(id, legalHold.getName());
                }
            }

            FileLibrary fileLibrary = schedulerApplication.getFileLibraryResource().getFileLibrary(id);
            if (fileLibrary != null) {
                if (schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, fileLibrary).getUserPermissions().contains(Permission.VIEW)) {
                    result.put(id, fileLibrary.getName());
                }
            }
        }

        // Hashes the finished map. Only viewable names are included, so two users asking for the
        // same IDs can get different hashes if their permissions differ.
        String lastHash = ResponseCache.getInstance().hashObject(result);

        // Asks ResponseCache for a response keyed by this hash and request. If it throws
        // CacheException, the exception is swallowed and the method goes on to build the full
        // response below.
        try {
            return ResponseCache.getInstance().getResponse(lastHash, request);
        } catch (CacheException ignored) {
        }

        // Returns status 200 with the hash as the ETag header and the map as the JSON body. A
        // client can send that hash back on a later request.
        return Response.status(Response.Status.OK)
            .header(HttpHeaders.ETAG, lastHash)
            .type(MediaType.APPLICATION_JSON_TYPE)
            .entity(result)
            .build();
    }

    /**
     * Get the valid AWS Regions
     *
     * @return list of valid AWS regions
     */
    @Operation(
        tags = "Utils",
        operationId = "GetAwsRegions",
        summary = "Get AWS regions",
        description = "Get all of the valid AWS regions",
        responses = {
            @ApiResponse(description = "The AWS regions", content = @Content(array = @ArraySchema(schema = @Schema(implementation = String.class))))
        }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @GET
    @Path("/awsRegions")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response getAwsRegions(@Parameter(hidden = true) @Auth BearerUser user,
                                  @Parameter(hidden = true) @Context final HttpServletRequest request) {
        // Regions.values() lists every region constant known to the AWS SDK on the classpath. The
        // result does not depend on application configuration, only on the SDK.
        Regions[] result = Regions.values();

        // Hashes the region array so the same SDK region list always gives the same ETag. The
        // cache check and the 200 response then follow the same pattern as resolveIds.
        String lastHash = ResponseCache.getInstance().hashObject(result);

        try {
            return ResponseCache.getInstance().getResponse(lastHash, request);
        } catch (CacheException ignored) {
        }

        return Response.status(Response.Status.OK)
            .header(HttpHeaders.ETAG, lastHash)
            .type(MediaType.APPLICATION_JSON_TYPE)
            .entity(result)
            .build();
    }

    /**
     * Get the valid Azure locations that can be used on this application instance
     *
     * @return list of valid Azure locations
     */
    @Operation(
        tags = "Utils",
        operationId = "GetAzureLocations",
        summary = "Get Azure Locations",
        description = "Get all of the valid Azure locations",
        responses = {
            @ApiResponse(description = "The Azure locations", content = @Content(array = @ArraySchema(schema = @Schema(implementation = String.class))))
        }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @GET
    @Path("/azureLocations")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response getAzureRegions(@Parameter(hidden = true) @Auth BearerUser user,
                                    @Parameter(hidden = true) @Context final HttpServletRequest request) {
        // The TreeSet sorts the names and drops duplicates, so the order or repeats in the
        // configuration do not change the body or its hash. For example,
        // ["westus","eastus","westus"] becomes ["eastus","westus"].
        Set<String> result = new TreeSet<>();
        // The locations come from the application configuration, so the list can differ between
        // deployments, unlike the AWS and VM-size lists.
        result.addAll(Arrays.asList(schedulerApplication.getConfiguration().getAzureLocations()));

        // Hashes the sorted set. Because sorting removes differences in configured order, equal
        // location sets give equal ETags.
        String lastHash = ResponseCache.getInstance().hashObject(result);

        try {
            return ResponseCache.getInstance().getResponse(lastHash, request);
        } catch (CacheException ignored) {
        }

        return Response.status(Response.Status.OK)
            .header(HttpHeaders.ETAG, lastHash)
            .type(MediaType.APPLICATION_JSON_TYPE)
            .entity(result)
            .build();
    }

    /**
     * Get the valid Azure Environments to be used with this application
     *
     * @return list of Azure Environments
     */
    @Operation(
        tags = "Utils",
        operationId = "GetAzureEnvironments",
        summary = "Get Azure Environments",
        description = "Get all of the valid Azure environments",
        responses = {
            @ApiResponse(description = "The Azure environments", content = @Content(array = @ArraySchema(schema = @Schema(implementation = String.class))))
        }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @GET
    @Path("/azureEnvironments")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response getAzureEnvironments(@Parameter(hidden = true) @Auth BearerUser user,
                                    @Parameter(hidden = true) @Context final HttpServletRequest request) {
        // As with Azure locations, the TreeSet makes the output sorted and free of duplicates,
        // which keeps the hash stable.
        Set<String> result = new TreeSet<>();
        // The environment names come from AzureEnvironmentUtils rather than from configuration.
        result.addAll(Arrays.asList(AzureEnvironmentUtils.getAzureEnvironments()));

        // Hashes the environment set for the ETag and the cache lookup that follows.
        String lastHash = ResponseCache.getInstance().hashObject(result);

        try {
            return ResponseCache.getInstance().getResponse(lastHash, request);
        } catch (CacheException ignored) {
        }

        return Response.status(Response.Status.OK)
            .header(HttpHeaders.ETAG, lastHash)
            .type(MediaType.APPLICATION_JSON_TYPE)
            .entity(result)
            .build();
    }

    /**
     * Get the valid Azure VM Sizes
     *
     * @return list of valid Azure VM Sizes
     */
    @Operation(
        tags = "Utils",
        operationId = "GetAzureVmSizes",
        summary = "Get Azure VM Sizes",
        description = "Get all of the valid Azure VM sizes",
        responses = {
            @ApiResponse(description = "The Azure VM size", content = @Content(array = @ArraySchema(schema = @Schema(implementation = String.class))))
        }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @GET
    @Path("/azureVmSizes")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response getAzureVmSizes(@Parameter(hidden = true) @Auth BearerUser user,
                                    @Parameter(hidden = true) @Context final HttpServletRequest request) {
        // Sorted, duplicate-free set of VM size names, built by calling toString() on each
        // VirtualMachineSizeTypes value.
        Set<String> result = new TreeSet<>();

        // VirtualMachineSizeTypes.values() returns the size constants known to the Azure SDK.
        // toString() gives the plain size string that the response lists.
        for (VirtualMachineSizeTypes virtualMachineSizeType : VirtualMachineSizeTypes.values()) {
            result.add(virtualMachineSizeType.toString());
        }

        // The hash depends only on the Azure SDK's size constants, so it changes only when that
        // list changes.
        String lastHash = ResponseCache.getInstance().hashObject(result);

        try {
            return ResponseCache.getInstance().getResponse(lastHash, request);
        } catch (CacheException ignored) {
        }

        return Response.status(Response.Status.OK)
            .header(HttpHeaders.ETAG, lastHash)
            .type(MediaType.APPLICATION_JSON_TYPE)
            .entity(result)
            .build();
    }

    /**
     * Resolve a processing job name to an ID
     *
     * @param user the requesting user
     * @param name the name of the object
     * @return ID
     */
    @Operation(
        tags = "Utils",
        operationId = "ResolveProcessingJobByName",
        summary = "Resolve Processing Job by Name",
        description = "Resolve processing job name to ID",
        responses = {
            @ApiResponse(description = "The ID", content = @Content(schema = @Schema(implementation = NameId.class))),
            @ApiResponse(responseCode = "404", description = "The specified object could not be found or user does not have permissions to view the object"),
            @ApiResponse(responseCode = "400", description = "Multiple objects with the same name were found")
        }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @GET
    @Path("/resolve/processingJob/{name}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response resolveProcessingJobId(@Parameter(hidden = true) @Auth BearerUser user,
                                           @Parameter(hidden = true) @Context final HttpServletRequest request,
                                           @Parameter(description = "The name of the object") @PathParam("name") String name) {
        // getFirst is false, so every job with a matching name is collected, and more than one
        // match gives a 400 error. For example, jobs named "Nightly" and " Nightly " both match
        // "Nightly" after trimming, so the request is rejected as ambiguous.
        boolean getFirst = false;

        List<String> results = new ArrayList<>();

        // getJobsVisibleBy already limits the jobs to those this user may see, which is why this
        // loop has no separate VIEW check.
        List<ProcessingJob> jobs = schedulerApplication.getJobResource().getJobsVisibleBy(user);
        for (ProcessingJob job : jobs) {
            // Both names are trimmed before an exact, case-sensitive comparison: "Ingest " matches
            // " Ingest", but "ingest" does not.
            if (job.getName().trim().equals(name.trim())) {
                results.add(job.getId());
                if (getFirst) {
                    break;
                }
            }
        }

        // No matches gives 404 with the "cannotFindObject" key. This covers both a name that does
        // not exist and a job the user cannot see, so callers cannot tell the two apart.
        if (results.size() == 0) {
            return ExceptionUtils.toResponse("cannotFindObject", new HashMap(), Response.Status.NOT_FOUND);
        } else if (results.size() != 1 && !getFirst) {
            return ExceptionUtils.toResponse("multipleObjectsWithSameName", new HashMap(), Response.Status.BAD_REQUEST);
        }

        // NameId echoes the name exactly as requested, without trimming, together with the single
        // matching ID. Unlike the list endpoints, this response carries no ETag and skips
        // ResponseCache.
        return Response.status(Response.Status.OK)
            .type(MediaType.APPLICATION_JSON_TYPE)
            .entity(new NameId(name, results.get(0)))
            .build();
    }

    /**
     * Resolve a client name to an ID
     *
     * @param user the requesting user
     * @param name the name of the object
     * @return ID
     */
    @Operation(
        tags = "Utils",
        operationId = "ResolveClientByName",
        summary = "Resolve Client by Name",
        description = "Resolve client name to ID",
        responses = {
            @ApiResponse(description = "The ID", content = @Content(schema = @Schema(implementation = NameId.class))),
            @ApiResponse(responseCode = "404", description = "The specified object could not be found or user does not have permissions to view the object")
        }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @GET
    @Path("/resolve/client/{name}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response resolveClientId(@Parameter(hidden = true) @Auth BearerUser user,
                                    @Parameter(hidden = true) @Context final HttpServletRequest request,
                                    @Parameter(description = "The name of the object") @PathParam("name") String name) {
        // getFirst is true, so the loop stops at the first viewable match and results never holds
        // more than one ID. The 400 branch below can therefore never be taken. If two viewable
        // clients share a name, the one that comes first in getClients() order wins.
        boolean getFirst = true;

        List<String> results = new ArrayList<>();

        // Loops over a new ArrayList filled from getClients(), not over the returned collection
        // itself.
        List<Client> clients = new ArrayList<>(schedulerApplication.getClientResource().getClients());
        for (Client client : clients) {
            if (client.getName().trim().equals(name.trim())) {
                // Permissions are checked only after the name matches, so clients with other names
                // never trigger a permission check. A matching client the user cannot view is
                // skipped, and the search goes on, so a later viewable client with the same name
                // can still be returned.
                if (!schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, client).getUserPermissions().contains(Permission.VIEW)) {
                    continue;
                }

                results.add(client.getId());
                if (getFirst) {
                    break;
                }
            }
        }

        // 404 covers both "no client has this name" and "no matching client is viewable".
        if (results.size() == 0) {
            return ExceptionUtils.toResponse("cannotFindObject", new HashMap(), Response.Status.NOT_FOUND);
        } else if (results.size() != 1 && !getFirst) {
            return ExceptionUtils.toResponse("multipleObjectsWithSameName", new HashMap(), Response.Status.BAD_REQUEST);
        }

        // Returns the requested name with the first viewable client's ID.
        return Response.status(Response.Status.OK)
            .type(MediaType.APPLICATION_JSON_TYPE)
            .entity(new NameId(name, results.get(0)))
            .build();
    }

    /**
     * Resolve a matter name to an ID
     *
     * @param user the requesting user
     * @param clientId the client ID
     * @param name the name of the object
     * @return ID
     */
    @Operation(
        tags = "Utils",
        operationId = "ResolveMatterByNameAndClientId",
        summary = "Resolve Matter by Name and Client ID",
        description = "Resolve matter name for client with the specified ID",
        responses = {
            @ApiResponse(description = "The ID", content = @Content(schema = @Schema(implementation = NameId.class))),
            @ApiResponse(responseCode = "404", description = "The specified object could not be found or user does not have permissions to view the object")
        }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @GET
    @Path("/resolve/client/{clientId}/matter/{name}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response resolveClientMatterId(@Parameter(hidden = true) @Auth BearerUser user,
                                          @Parameter(hidden = true) @Context final HttpServletRequest request,
                                          @Parameter(description = "The ID of the client") @PathParam("clientId") String clientId,
                                          @Parameter(description = "The name of the object") @PathParam("name") String name) {
        // Searches only the matters of the client given in the path. getFirst is true, so the
        // first viewable matter with the name wins. Only the matter is checked for VIEW; the
        // client itself is not.
        boolean getFirst = true;

        List<String> results = new ArrayList<>();

        // getClientMatters(clientId) limits the search to that client's matters, copied into a new
        // list before the loop.
        List<Matter> matters = new ArrayList<>(schedulerApplication.getClientResource().getClientMatters(clientId));
        for (Matter matter : matters) {
            if (matter.getName().trim().equals(name.trim())) {
                // A matching matter the user cannot view is skipped, and the search goes on to
                // later matters with the same name.
                if (!schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, matter).getUserPermissions().contains(Permission.VIEW)) {
                    continue;
                }

                results.add(matter.getId());
                if (getFirst) {
                    break;
                }
            }
        }

        // 404 when the client has no viewable matter with this name.
        if (results.size() == 0) {
            return ExceptionUtils.toResponse("cannotFindObject", new HashMap(), Response.Status.NOT_FOUND);
        } else if (results.size() != 1 && !getFirst) {
            return ExceptionUtils.toResponse("multipleObjectsWithSameName", new HashMap(), Response.Status.BAD_REQUEST);
        }

        return Response.status(Response.Status.OK)
            .type(MediaType.APPLICATION_JSON_TYPE)
            .entity(new NameId(name, results.get(0)))
            .build();
    }

    /**
     * Resolve a matter name to an ID
     *
     * @param user the requesting user
     * @param name the name of the object
     * @return ID
     */
    @Operation(
        tags = "Utils",
        operationId = "ResolveMatterByName",
        summary = "Resolve Matter by Name",
        description = "Resolve matter name to ID",
        responses = {
            @ApiResponse(description = "The ID", content = @Content(schema = @Schema(implementation = NameId.class))),
            @ApiResponse(responseCode = "404", description = "The specified object could not be found or user does not have permissions to view the object"),
            @ApiResponse(responseCode = "400", description = "Multiple objects with the same name were found")
        }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @GET
    @Path("/resolve/matter/{name}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response resolveMatterId(@Parameter(hidden = true) @Auth BearerUser user,
                                    @Parameter(hidden = true) @Context final HttpServletRequest request,
                                    @Parameter(description = "The name of the object") @PathParam("name") String name) {
        // Searches matters across all clients. getFirst is false, so a name shared by viewable
        // matters under different clients is ambiguous: "Review" under both client A and client B
        // gives 400. Duplicates the user cannot view are not counted.
        boolean getFirst = false;

        List<String> results = new ArrayList<>();

        List<Client> clients = new ArrayList<>(schedulerApplication.getClientResource().getClients());
        for (Client client : clients) {
            // Fetches each client's matter list separately, so the cost grows with the number of
            // clients, even when few matters match.
            List<Matter> matters = new ArrayList<>(schedulerApplication.getClientResource().getClientMatters(client.getId()));
            for (Matter matter : matters) {
                if (matter.getName().trim().equals(name.trim())) {
                    // Only VIEW on the matter counts. A matter under a client the user cannot see
                    // is still returned if the matter itself passes the check.
                    if (!schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, matter).getUserPermissions().contains(Permission.VIEW)) {
                        continue;
                    }
                    results.add(matter.getId());
                    if (getFirst) {
                        break;
                    }
                }
            }
        }

        // 404 if no viewable matter in any client has this name; 400 below if more than one does.
        if (results.size() == 0) {
            return ExceptionUtils.toResponse("cannotFindObject", new HashMap(), Response.Status.NOT_FOUND);
        } else if (results.size() != 1 && !getFirst) {
            return ExceptionUtils.toResponse("multipleObjectsWithSameName", new HashMap(), Response.Status.BAD_REQUEST);
        }

        return Response.status(Response.Status.OK)
            .type(MediaType.APPLICATION_JSON_TYPE)
            .entity(new NameId(name, results.get(0)))
            .build();
    }

    /**
     * Resolve a library name to an ID
     *
     * @param user the requesting user
     * @param name the name of the object
     * @return ID
     */
    @Operation(
        tags = "Utils",
        operationId = "ResolveLibraryByName",
        summary = "Resolve Library by Name",
        description = "Resolve library name to ID",
        responses = {
            @ApiResponse(description = "The ID", content = @Content(schema = @Schema(implementation = NameId.class))),
            @ApiResponse(responseCode = "404", description = "The specified object could not be found or user does not have permissions to view the object")
        }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @GET
    @Path("/resolve/library/{name}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response resolveLibraryId(@Parameter(hidden = true) @Auth BearerUser user,
                                     @Parameter(hidden = true) @Context final HttpServletRequest request,
                                     @Parameter(description = "The name of the object") @PathParam("name") String name) {
        // getFirst is true, so the first viewable library with the name wins, in the order
        // returned by getWorkflowLibraries, and the 400 branch cannot be reached.
        boolean getFirst = true;

        List<String> results = new ArrayList<>();

        // The library list is looped over as returned, without copying it into a new list first.
        List<WorkflowLibrary> libraries = schedulerApplication.getLibraryResource().getWorkflowLibraries();
        for (WorkflowLibrary library : libraries) {
            if (library.getName().trim().equals(name.trim())) {
                // Libraries the user cannot view are skipped, so a hidden library with the same
                // name cannot hide a visible one.
                if (!schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, library).getUserPermissions().contains(Permission.VIEW)) {
                    continue;
                }

                results.add(library.getId());
                if (getFirst) {
                    break;
                }
            }
        }

        // 404 when no viewable library has this name.
        if (results.size() == 0) {
            return ExceptionUtils.toResponse("cannotFindObject", new HashMap(), Response.Status.NOT_FOUND);
        } else if (results.size() != 1 && !getFirst) {
            return ExceptionUtils.toResponse("multipleObjectsWithSameName", new HashMap(), Response.Status.BAD_REQUEST);
        }

        return Response.status(Response.Status.OK)
            .type(MediaType.APPLICATION_JSON_TYPE)
            .entity(new NameId(name, results.get(0)))
            .build();
    }

    /**
     * Resolve a workflow name to an ID
     *
     * @param user the requesting user
     * @param libraryId the library ID
     * @param name the name of the object
     * @return ID
     */
    @Operation(
        tags = "Utils",
        operationId = "ResolveWorkflowByNameAndLibraryId",
        summary = "Resolve Workflow by Name and Library ID",
        description = "Resolve workflow name for library with the specified ID",
        responses = {
            @ApiResponse(description = "The ID", content = @Content(schema = @Schema(implementation = NameId.class))),
            @ApiResponse(responseCode = "404", description = "The specified object could not be found or user does not have permissions to view the object")
        }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @GET
    @Path("/resolve/library/{libraryId}/workflow/{name}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response resolveLibraryWorkflowId(@Parameter(hidden = true) @Auth BearerUser user,
                                             @Parameter(hidden = true) @Context final HttpServletRequest request,
                                             @Parameter(description = "The ID of the library") @PathParam("libraryId") String libraryId,
                                             @Parameter(description = "The name of the object") @PathParam("name") String name) {
        // Searches only the workflows of the library given in the path and returns the first
        // viewable match. The library itself is not checked for VIEW here.
        boolean getFirst = true;

        List<String> results = new ArrayList<>();

        // getLibraryWorkflows(libraryId) limits the search to one library, copied into a new list
        // before the loop.
        List<Workflow> workflows = new ArrayList<>(schedulerApplication.getLibraryResource().getLibraryWorkflows(libraryId));
        for (Workflow workflow : workflows) {
            if (workflow.getName().trim().equals(name.trim())) {
                // VIEW is checked on the workflow object after its name matches.
                if (!schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, workflow).getUserPermissions().contains(Permission.VIEW)) {
                    continue;
                }

                results.add(workflow.getId());
                if (getFirst) {
                    break;
                }
            }
        }

        // 404 when that library has no viewable workflow with this name.
        if (results.size() == 0) {
            return ExceptionUtils.toResponse("cannotFindObject", new HashMap(), Response.Status.NOT_FOUND);
        } else if (results.size() != 1 && !getFirst) {
            return ExceptionUtils.toResponse("multipleObjectsWithSameName", new HashMap(), Response.Status.BAD_REQUEST);
        }

        return Response.status(Response.Status.OK)
            .type(MediaType.APPLICATION_JSON_TYPE)
            .entity(new NameId(name, results.get(0)))
            .build();
    }

    /**
     * Resolve a workflow name to an ID
     *
     * @param user the requesting user
     * @param name the name of the object
     * @return ID
     */
    @Operation(
        tags = "Utils",
        operationId = "ResolveWorkflowByName",
        summary = "Resolve Workflow by Name",
        description = "Resolve workflow name to ID",
        responses = {
            @ApiResponse(description = "The ID", content = @Content(schema = @Schema(implementation = NameId.class))),
            @ApiResponse(responseCode = "404", description = "The specified object could not be found or user does not have permissions to view the object")
        }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @GET
    @Path("/resolve/workflow/{name}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response resolveWorkflowId(@Parameter(hidden = true) @Auth BearerUser user,
                                      @Parameter(hidden = true) @Context final HttpServletRequest request,
                                      @Parameter(description = "The name of the object") @PathParam("name") String name) {
        // Searches workflows across all libraries. getFirst is false, so the same workflow name
        // visible in two libraries gives 400, not an arbitrary pick.
        boolean getFirst = false;

        List<String> results = new ArrayList<>();

        List<WorkflowLibrary> libraries = schedulerApplication.getLibraryResource().getWorkflowLibraries();
        for (WorkflowLibrary library : libraries) {
            // Fetches each library's workflows in turn, so this endpoint makes one
            // getLibraryWorkflows call per library.
            List<Workflow> workflows = new ArrayList<>(schedulerApplication.getLibraryResource().getLibraryWorkflows(library.getId()));
            for (Workflow workflow : workflows) {
                if (workflow.getName().trim().equals(name.trim())) {
                    // Only workflows the user may view count toward the match total, so hidden
                    // duplicates do not cause a 400.
                    if (!schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, workflow).getUserPermissions().contains(Permission.VIEW)) {
                        continue;
                    }

                    results.add(workflow.getId());
                    if (getFirst) {
                        break;
                    }
                }
            }
        }

        // 404 for no viewable match, 400 for more than one.
        if (results.size() == 0) {
            return ExceptionUtils.toResponse("cannotFindObject", new HashMap(), Response.Status.NOT_FOUND);
        } else if (results.size() != 1 && !getFirst) {
            return ExceptionUtils.toResponse("multipleObjectsWithSameName", new HashMap(), Response.Status.BAD_REQUEST);
        }

        return Response.status(Response.Status.OK)
            .type(MediaType.APPLICATION_JSON_TYPE)
            .entity(new NameId(name, results.get(0)))
            .build();
    }

    /**
     * Resolve a collection name to an ID
     *
     * @param user the requesting user
     * @param name the name of the object
     * @return ID
     */
    @Operation(
        tags = "Utils",
        operationId = "ResolveCollectionByName",
        summary = "Resolve Collection by Name",
        description = "Resolve collection name to ID",
        responses = {
            @ApiResponse(description = "The ID", content = @Content(schema = @Schema(implementation = NameId.class))),
            @ApiResponse(responseCode = "404", description = "The specified object could not be found or user does not have permissions to view the object")
        }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @GET
    @Path("/resolve/collection/{name}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response resolveCollectionId(@Parameter(hidden = true) @Auth BearerUser user,
                                        @Parameter(hidden = true) @Context final HttpServletRequest request,
                                        @Parameter(description = "The name of the object") @PathParam("name") String name) {
        // getFirst is true, so the first viewable collection with a matching trimmed name wins, in
        // getCollections() order.
        boolean getFirst = true;

        List<String> results = new ArrayList<>();

        // Loops over a new list filled from getCollections().
        List<Collection> collections = new ArrayList<>(schedulerApplication.getCollectionResource().getCollections());
        for (Collection collection : collections) {
            if (collection.getName().trim().equals(name.trim())) {
                // A matching collection without VIEW is skipped, and the search goes on.
                if (!schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, collection).getUserPermissions().contains(Permission.VIEW)) {
                    continue;
                }

                results.add(collection.getId());
                if (getFirst) {
                    break;
                }
            }
        }

        // 404 when no viewable collection has this name.
        if (results.size() == 0) {
            return ExceptionUtils.toResponse("cannotFindObject", new HashMap(), Response.Status.NOT_FOUND);
        } else if (results.size() != 1 && !getFirst) {
            return ExceptionUtils.toResponse("multipleObjectsWithSameName", new HashMap(), Response.Status.BAD_REQUEST);
        }

        return Response.status(Response.Status.OK)
            .type(MediaType.APPLICATION_JSON_TYPE)
            .entity(new NameId(name, results.get(0)))
            .build();
    }

    /**
     * Resolve a legal hold name to an ID
     *
     * @param user the requesting user
     * @param name the name of the object
     * @return ID
     */
    @Operation(
        tags = "Utils",
        operationId = "ResolveLegalHoldByName",
        summary = "Resolve Legal Hold by Name",
        description = "Resolve legal hold name to ID",
        responses = {
            @ApiResponse(description = "The ID", content = @Content(schema = @Schema(implementation = NameId.class))),
            @ApiResponse(responseCode = "404", description = "The specified object could not be found or user does not have permissions to view the object")
        }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @GET
    @Path("/resolve/legalHold/{name}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response resolveLegalHoldId(@Parameter(hidden = true) @Auth BearerUser user,
                                       @Parameter(hidden = true) @Context final HttpServletRequest request,
                                       @Parameter(description = "The name of the object") @PathParam("name") String name) {
        // getFirst is true. Here legal-hold visibility is tested through the VIEW entry in the
        // permission set, while resolveIds tests legal holds through canView().
        boolean getFirst = true;

        List<String> results = new ArrayList<>();

        // Legal holds come from the legal hold resource here, not from the configuration DAO that
        // resolveIds uses.
        List<LegalHold> legalHolds = new ArrayList<>(schedulerApplication.getLegalHoldResource().getLegalHolds());
        for (LegalHold legalHold : legalHolds) {
            if (legalHold.getName().trim().equals(name.trim())) {
                // A matching legal hold the user cannot view is skipped, and the search goes on.
                if (!schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, legalHold).getUserPermissions().contains(Permission.VIEW)) {
                    continue;
                }

                results.add(legalHold.getId());
                if (getFirst) {
                    break;
                }
            }
        }

        // 404 when no viewable legal hold has this name.
        if (results.size() == 0) {
            return ExceptionUtils.toResponse("cannotFindObject", new HashMap(), Response.Status.NOT_FOUND);
        } else if (results.size() != 1 && !getFirst) {
            return ExceptionUtils.toResponse("multipleObjectsWithSameName", new HashMap(), Response.Status.BAD_REQUEST);
        }

        return Response.status(Response.Status.OK)
            .type(MediaType.APPLICATION_JSON_TYPE)
            .entity(new NameId(name, results.get(0)))
            .build();
    }

    /**
     * Resolve an execution profile name to an ID
     *
     * @param user the requesting user
     * @param name the name of the object
     * @return ID
     */
    @Operation(
        tags = "Utils",
        operationId = "ResolveExecutionProfileByName",
        summary = "Resolve Execution Profile by Name",
        description = "Resolve execution profile to ID",
        responses = {
            @ApiResponse(description = "The ID", content = @Content(schema = @Schema(implementation = NameId.class))),
            @ApiResponse(responseCode = "404", description = "The specified object could not be found or user does not have permissions to view the object")
        }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @GET
    @Path("/resolve/executionProfile/{name}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response resolveExecutionProfileId(@Parameter(hidden = true) @Auth BearerUser user,
                                              @Parameter(hidden = true) @Context final HttpServletRequest request,
                                              @Parameter(description = "The name of the object") @PathParam("name") String name) {
        // getFirst is true, so the first viewable execution profile with the name wins, in
        // getExecutionProfiles() order.
        boolean getFirst = true;

        List<String> results = new ArrayList<>();

        // Loops over a new list filled from getExecutionProfiles().
        List<ExecutionProfileModel> executionProfileModels = new ArrayList<>(schedulerApplication.getExecutionProfileResource().getExecutionProfiles());
        for (ExecutionProfileModel executionProfileModel : executionProfileModels) {
            if (executionProfileModel.getName().trim().equals(name.trim())) {
                // VIEW is checked on the profile only after its trimmed name matches.
                if (!schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, executionProfileModel).getUserPermissions().contains(Permission.VIEW)) {
                    continue;
                }

                results.add(executionProfileModel.getId());
                if (getFirst) {
                    break;
                }
            }
        }

        // 404 when no viewable execution profile has this name.
        if (results.size() == 0) {
            return ExceptionUtils.toResponse("cannotFindObject", new HashMap(), Response.Status.NOT_FOUND);
        } else if (results.size() != 1 && !getFirst) {
            return ExceptionUtils.toResponse("multipleObjectsWithSameName", new HashMap(), Response.Status.BAD_REQUEST);
        }

        return Response.status(Response.Status.OK)
            .type(MediaType.APPLICATION_JSON_TYPE)
            .entity(new NameId(name, results.get(0)))
            .build();
    }

    /**
     * Resolve a resource pool name to an ID
     *
     * @param user the requesting user
     * @param name the name of the object
     * @return ID
     */
    @Operation(
        tags = "Utils",
        operationId = "ResolveResourcePoolByName",
        summary = "Resolve Resource Pool by Name",
        description = "Resolve resource pool to ID",
        responses = {
            @ApiResponse(description = "The ID", content = @Content(schema = @Schema(implementation = NameId.class))),
            @ApiResponse(responseCode = "404", description = "The specified object could not be found or user does not have permissions to view the object")
        }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @GET
    @Path("/resolve/resourcePool/{name}")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response resolveResourcePoolId(@Parameter(hidden = true) @Auth BearerUser user,
                                          @Parameter(hidden = true) @Context final HttpServletRequest request,
                                          @Parameter(description = "The name of the object") @PathParam("name") String name) {
        // getFirst is true, so the first viewable resource pool with the name wins, in
        // getResourcePools() order.
        boolean getFirst = true;

        List<String> results = new ArrayList<>();

        // The pool list is looped over as returned, without copying it first.
        List<ResourcePoolModel> resourcePoolModels = schedulerApplication.getResourcePoolResource().getResourcePools();
        for (ResourcePoolModel resourcePoolModel : resourcePoolModels) {
            if (resourcePoolModel.getName().trim().equals(name.trim())) {
                // A matching pool the user cannot view is skipped, and the search goes on.
                if (!schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, resourcePoolModel).getUserPermissions().contains(Permission.VIEW)) {
                    continue;
                }

                results.add(resourcePoolModel.getId());
                if (getFirst) {
                    break;
                }
            }
        }

        // 404 when no viewable resource pool has this name.
        if (results.size() == 0) {
            return ExceptionUtils.toResponse("cannotFindObject", new HashMap(), Response.Status.NOT_FOUND);
        } else if (results.size() != 1 && !getFirst) {
            return ExceptionUtils.toResponse("multipleObjectsWithSameName", new HashMap(), Response.Status.BAD_REQUEST);
        }

        return Response.status(Response.Status.OK)
            .type(MediaType.APPLICATION_JSON_TYPE)
            .entity(new NameId(name, results.get(0)))
            .build();
    }

    /**
     * Resolve multiple names to IDs
     *
     * @param user the requesting user
     * @param names the names of the objects
     * @return IDs
     */
    @Operation(
        tags = "Utils",
        operationId = "ResolveMultipleNames",
        summary = "Resolve Multiple Names",
        description = "Resolve the names of objects to IDs. If multiple objects match the same name, IDs will be returned comma-separated",
        responses = {
            @ApiResponse(description = "The ID", content = @Content(schema = @Schema(implementation = Ids.class))),
            @ApiResponse(responseCode = "404", description = "The specified object could not be found or user does not have permissions to view the object")
        }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @POST
    @Path("/resolve/multiple")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response resolveMultipleIds(@Parameter(hidden = true) @Auth BearerUser user,
                                       @Parameter(hidden = true) @Context final HttpServletRequest request,
                                       @Parameter(description = "The names to resolve") Names names) {
        // Only the fields for names present in the request are set; the others are left as the new
        // Ids object has them. Each field that is set holds every matching viewable ID joined with
        // commas. A name with no match gives an empty string, not a 404, and the method always
        // answers with status 200.
        Ids ids = new Ids();

        // When a client name is given, clients are matched first, and matters are then searched
        // only inside the clients that matched and are viewable.
        if (names.getClientName() != null) {
            List<String> clientIds = new ArrayList<>();
            List<String> matterIds = new ArrayList<>();

            List<Client> clients = new ArrayList<>(schedulerApplication.getClientResource().getClients());
            for (Client client : clients) {
                // Same trimmed, case-sensitive match as the single-name resolvers, but every
                // viewable match is kept, not just the first.
                if (client.getName().trim().equals(names.getClientName().trim())) {
                    if (!schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, client).getUserPermissions().contains(Permission.VIEW)) {
                        continue;
                    }

                    clientIds.add(client.getId());

                    // Matters are searched inside each matched client, so matter IDs from clients
                    // that did not match the name never appear.
                    if (names.getMatterName() != null) {
                        List<Matter> matters = new ArrayList<>(schedulerApplication.getClientResource().getClientMatters(client.getId()));
                        for (Matter matter : matters) {
                            if (matter.getName().trim().equals(names.getMatterName().trim())) {
                                // A matter must pass its own VIEW check as well as its client's.
                                if (!schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, matter).getUserPermissions().contains(Permission.VIEW)) {
                                    continue;
                                }

                                matterIds.add(matter.getId());
                            }
                        }
                    }
                }
            }

            // Example: two viewable clients named "Acme" give "c1,c2"; no match gives "".
            ids.setClientId(String.join(",", clientIds));

            // matterId is set only when a matter name was sent. If it was sent but nothing
            // matched, matterId becomes "".
            if (names.getMatterName() != null) {
                ids.setMatterId(String.join(",", matterIds));
            }
        } else {
            // No client name: clientIds is filled only by the matter search below. With neither
            // name present, the client and matter fields stay unset.
            List<String> clientIds = new ArrayList<>();

            // Matter-only search across all clients. Each matching matter's client ID is added as
            // well, so the two lists stay aligned by position. Example: matters m1 and m2 named
            // the same under client c1 give clientId "c1,c1" and matterId "m1,m2".
            if (names.getMatterName() != null) {
                List<String> matterIds = new ArrayList<>();

                List<Client> clients = new ArrayList<>(schedulerApplication.getClientResource().getClients());
                for (Client client : clients) {
                    List<Matter> matters = new ArrayList<>(schedulerApplication.getClientResource().getClientMatters(client.getId()));
                    for (Matter matter : matters) {
                        if (matter.getName().trim().equals(names.getMatterName().trim())) {
                            // On this path only the matter is checked for VIEW; the client whose
                            // ID is added is not.
                            if (!schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, matter).getUserPermissions().contains(Permission.VIEW)) {
                                continue;
                            }

                            matterIds.add(matter.getId());
                            clientIds.add(client.getId());
                        }
                    }
                }

                // Both joined strings are set together, so their entries line up by position.
                ids.setClientId(String.join(",", clientIds));
                ids.setMatterId(String.join(",", matterIds));
            }
        }

        // Same pattern as clients and matters: libraries are matched by name first, and workflows
        // are then searched only inside the matching viewable libraries.
        if (names.getLibraryName() != null) {
            List<String> libraryIds = new ArrayList<>();
            List<String> workflowIds = new ArrayList<>();

            List<WorkflowLibrary> libraries = schedulerApplication.getLibraryResource().getWorkflowLibraries();
            for (WorkflowLibrary library : libraries) {
                if (library.getName().trim().equals(names.getLibraryName().trim())) {
                    // A library the user cannot view is skipped along with all its workflows.
                    if (!schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, library).getUserPermissions().contains(Permission.VIEW)) {
                        continue;
                    }

                    libraryIds.add(library.getId());

                    // The workflow search runs only when a workflow name was sent, inside each
                    // library already matched.
                    if (names.getWorkflowName() != null) {
                        List<Workflow> workflows = new ArrayList<>(schedulerApplication.getLibraryResource().getLibraryWorkflows(library.getId()));
                        for (Workflow workflow : workflows) {
                            if (workflow.getName().trim().equals(names.getWorkflowName().trim())) {
                                if (!schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, workflow).getUserPermissions().contains(Permission.VIEW)) {
                                    continue;
                                }

                                workflowIds.add(workflow.getId());
                            }
                        }
                    }
                }
            }

            // Matching library IDs joined with commas; "" when none match.
            ids.setLibraryId(String.join(",", libraryIds));

            // workflowId is set only when a workflow name was sent.
            if (names.getWorkflowName() != null) {
                ids.setWorkflowId(String.join(",", workflowIds));
            }
        } else {
            // Workflow-only search across all libraries. Each match adds its library ID too, so
            // libraryId and workflowId line up by position. Example: w1 in lib1 and w2 in lib2
            // give "lib1,lib2" and "w1,w2".
            if (names.getWorkflowName() != null) {
                List<String> libraryIds = new ArrayList<>();
                List<String> workflowIds = new ArrayList<>();

                List<WorkflowLibrary> libraries = schedulerApplication.getLibraryResource().getWorkflowLibraries();
                for (WorkflowLibrary library : libraries) {
                    List<Workflow> workflows = new ArrayList<>(schedulerApplication.getLibraryResource().getLibraryWorkflows(library.getId()));
                    for (Workflow workflow : workflows) {
                        if (workflow.getName().trim().equals(names.getWorkflowName().trim())) {
                            // Only the workflow is checked for VIEW here; its library is not.
                            if (!schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, workflow).getUserPermissions().contains(Permission.VIEW)) {
                                continue;
                            }

                            workflowIds.add(workflow.getId());
                            libraryIds.add(library.getId());
                        }
                    }
                }

                // With neither a library nor a workflow name, these fields stay unset.
                ids.setLibraryId(String.join(",", libraryIds));
                ids.setWorkflowId(String.join(",", workflowIds));
            }
        }

        // Unlike resolveExecutionProfileId, every viewable profile with the name is returned,
        // comma-joined, rather than only the first.
        if (names.getExecutionProfileName() != null) {
            List<String> results = new ArrayList<>();

            // Loops over a new list filled from getExecutionProfiles().
            List<ExecutionProfileModel> objects = new ArrayList<>(schedulerApplication.getExecutionProfileResource().getExecutionProfiles());
            for (ExecutionProfileModel object : objects) {
                if (object.getName().trim().equals(names.getExecutionProfileName().trim())) {
                    if (!schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, object).getUserPermissions().contains(Permission.VIEW)) {
                        continue;
                    }

                    results.add(object.getId());
                }
            }

            // Empty string when no viewable profile matches.
            ids.setExecutionProfileId(String.join(",", results));
        }

        // Every viewable resource pool with the trimmed name is collected.
        if (names.getResourcePoolName() != null) {
            List<String> results = new ArrayList<>();

            List<ResourcePoolModel> objects = schedulerApplication.getResourcePoolResource().getResourcePools();
            for (ResourcePoolModel object : objects) {
                if (object.getName().trim().equals(names.getResourcePoolName().trim())) {
                    if (!schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, object).getUserPermissions().contains(Permission.VIEW)) {
                        continue;
                    }

                    results.add(object.getId());
                }
            }

            // Comma-joined pool IDs; "" when none match.
            ids.setResourcePoolId(String.join(",", results));
        }

        // Processing jobs come already filtered by getJobsVisibleBy, so no VIEW check is applied
        // here.
        if (names.getProcessingJobName() != null) {
            List<String> results = new ArrayList<>();

            List<ProcessingJob> jobs = schedulerApplication.getJobResource().getJobsVisibleBy(user);
            for (ProcessingJob job : jobs) {
                if (job.getName().trim().equals(names.getProcessingJobName().trim())) {
                    results.add(job.getId());
                }
            }

            // Every matching job ID is kept. Duplicate names do not cause a 400 here as they do in
            // resolveProcessingJobId.
            ids.setProcessingJobId(String.join(",", results));
        }

        // Every viewable collection with the trimmed name is collected.
        if (names.getCollectionName() != null) {
            List<String> results = new ArrayList<>();

            List<Collection> objects = new ArrayList<>(schedulerApplication.getCollectionResource().getCollections());
            for (Collection object : objects) {
                if (object.getName().trim().equals(names.getCollectionName().trim())) {
                    // A collection the user cannot view is skipped, as in resolveCollectionId.
                    if (!schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, object).getUserPermissions().contains(Permission.VIEW)) {
                        continue;
                    }

                    results.add(object.getId());
                }
            }

            // Comma-joined collection IDs; "" when none match.
            ids.setCollectionId(String.join(",", results));
        }

        // Legal holds come from the legal hold resource and are checked by the VIEW entry, as in
        // resolveLegalHoldId.
        if (names.getLegalHoldName() != null) {
            List<String> results = new ArrayList<>();

            List<LegalHold> objects = new ArrayList<>(schedulerApplication.getLegalHoldResource().getLegalHolds());
            for (LegalHold object : objects) {
                if (object.getName().trim().equals(names.getLegalHoldName().trim())) {
                    if (!schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, object).getUserPermissions().contains(Permission.VIEW)) {
                        continue;
                    }

                    results.add(object.getId());
                }
            }

            // Comma-joined legal hold IDs; "" when none match.
            ids.setLegalHoldId(String.join(",", results));
        }

        // Always status 200 with the Ids body. No ETag is set and ResponseCache is not consulted.
        return Response.status(Response.Status.OK)
            .type(MediaType.APPLICATION_JSON_TYPE)
            .entity(ids)
            .build();
    }

    /**
     * Dummy endpoint documenting sample service event responses
     *
     * @return a not implemented response
     */
    @Operation(
        tags = "Dummy",
        operationId = "DummyServiceEvents",
        summary = "Dummy Service Events",
        description = "Dummy endpoints containing service events sample responses",
        responses = {
            @ApiResponse(responseCode = "501", description = "Sample Event Response", content = @Content(schema = @Schema(implementation = ServiceInfo.class))),
        }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @GET
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/dummy")
    public Response dummy() {
        // Always answers 501 with no body. The ServiceInfo schema named in @Operation appears only
        // in the generated OpenAPI description; this method never builds a ServiceInfo.
        return Response.status(Response.Status.NOT_IMPLEMENTED)
            .type(MediaType.APPLICATION_JSON_TYPE)
            .build();
    }
}
