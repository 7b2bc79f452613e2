package com.selmevik.scheduler.resources;

import com.selmevik.automate.utils.api.internal.permission.Permission;
import com.selmevik.automate.utils.licence.ModuleType;
import com.selmevik.automate.utils.models.api.processingjob.Parameter;
import com.selmevik.automate.utils.models.api.securitypolicy.Identifier;
import com.selmevik.automate.utils.models.api.securitypolicy.SecurityPolicy;
import com.selmevik.automate.utils.models.internal.processingjob.JobModel;
import com.selmevik.automate.utils.models.internal.processingjob.JobWorkflowModel;
import com.selmevik.automate.utils.security.policies.BuiltInScopeIdentifiers;
import com.selmevik.automate.utils.security.policies.IdentifierType;
import com.selmevik.automate.utils.utils.general.ExceptionUtils;
import com.selmevik.automate.utils.utils.general.FileUtils;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.utils.responsecache.CacheException;
import com.selmevik.automate.utils.utils.responsecache.ResponseCache;
import com.selmevik.dropwizard.utils.security.bearer.BearerUser;
import com.selmevik.scheduler.SchedulerApplication;
import com.selmevik.scheduler.utils.WorkflowSerializationUtils;
import com.selmevik.workflow.core.execution.workflow.WorkflowExecution;
import com.selmevik.workflow.core.execution.workflow.WorkflowRenderer;
import com.selmevik.workflow.core.nuix.ExecutionContext;

import io.dropwizard.auth.Auth;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@SuppressWarnings("Duplicates")
@Path("/v1/scheduler/jobs")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class JobResource {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(JobResource.class);

    private InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");

    private SchedulerApplication schedulerApplication;

    @SecurityRequirement(name = "Bearer_Token")
    @Path("/workflowOperations")
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response getJobWorkflowOperations(
            @io.swagger.v3.oas.annotations.Parameter(hidden = true) @Auth BearerUser user,
            @io.swagger.v3.oas.annotations.Parameter(description = "The job for which to get the operations") JobModel jobModel) {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);

        Set<Identifier> resourceIdentifiers = new HashSet<>();
        resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_LIBRARIES));
        boolean userIsAllowed = false;
        if (schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.SUBMIT_JOB)) {
            userIsAllowed = true;
        }
        userIsAllowed = userIsAllowed || doesUserHavePermissionOnAnyLibrary(user, Permission.SUBMIT_JOB);
        userIsAllowed = userIsAllowed || doesUserHavePermissionOnAnyWorkflow(user, Permission.SUBMIT_JOB);
        userIsAllowed = userIsAllowed || doesUserHavePermissionOnAnyLibrary(user, Permission.MODIFY);
        userIsAllowed = userIsAllowed || doesUserHavePermissionOnAnyLibrary(user, Permission.MODIFY_CHILDREN);
        userIsAllowed = userIsAllowed || doesUserHavePermissionOnAnyWorkflow(user, Permission.MODIFY);
        if (!userIsAllowed) {
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String, String>) null, Response.Status.FORBIDDEN);
        }

        LOGGER.info("Parsing workflow XML");

        List<com.selmevik.automate.utils.models.api.processingjob.Operation> operations = new ArrayList<>();
        try {
            com.selmevik.automate.utils.models.api.workflowlibrary.Workflow result =
                    schedulerApplication.getLibraryResource().getLibraryWorkflow(jobModel.getLibraryWorkflowId());
            if (result != null)
                result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, result);
            final boolean canViewSensitive = result != null && result.getUserPermissions() != null && result.getUserPermissions().contains(Permission.VIEW_SENSITIVE);

            String workflowXml = schedulerApplication.getLibraryResource().getLibraryWorkflow(jobModel.getLibraryWorkflowId()).getOperationsXml();
            com.selmevik.workflow.core.execution.workflow.Workflow libraryWorkflow = com.selmevik.workflow.core.execution.workflow.Workflow.fromXml(workflowXml);
            for (com.selmevik.workflow.core.execution.operations.Operation o : libraryWorkflow.operations) {
                com.selmevik.automate.utils.models.api.processingjob.Operation operation = new com.selmevik.automate.utils.models.api.processingjob.Operation();
                operation.setNotes(o.notes);
                operation.setName(o.getName());
                operation.setDisabled(o.disabled);
                operation.setOptions(null);
                if (canViewSensitive)
                    operation.setOptions(WorkflowRenderer.getOperationPrintableOptions(o, false));
                operation.setUsesWorkers(o.getUsesWorkers());
                operation.setSkippable(o.skippable);
                operations.add(operation);
            }
        } catch (Exception e) {
            LOGGER.error("Cannot read workflow from XML, " + ExceptionUtils.getExceptionPrintableMessage(e));
            return ExceptionUtils.toResponse("cannotParseXMLDataWorkflow", (HashMap<String, String>) null);
        }
        return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(operations).build();
    }

    boolean doesUserHavePermissionOnAnyLibrary(BearerUser user, Permission permission) {
        Set<Identifier> principalIdentifiers = user.getIdentifiers();
        for (final SecurityPolicy securityPolicy : this.schedulerApplication.getSecurityPolicyUtil().getPolicies()) {
            if (!securityPolicy.getEnabled()) continue;
            //check for the user
            boolean identityInScope = false;
            for (Identifier principalIdentity : principalIdentifiers) {
                if (securityPolicy.getPrincipals().contains(principalIdentity)) {
                    identityInScope = true;
                    break;
                }
            }
            if (identityInScope) {
                //check for the library
                identityInScope = false;
                for (Identifier scopeIdentifier : securityPolicy.getScope()) {
                    if (scopeIdentifier.getIdentifierType() == IdentifierType.LIBRARY_ID) {
                        identityInScope = true;
                        break;
                    }
                    if (scopeIdentifier.getIdentifierType() == IdentifierType.BUILTIN &&
                            scopeIdentifier.getIdentifierName().equals(BuiltInScopeIdentifiers.ALL_LIBRARIES)) {
                        identityInScope = true;
                        break;
                    }
                }
                if (identityInScope) {
                    if (securityPolicy.getPermissions().contains(permission)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    boolean doesUserHavePermissionOnAnyWorkflow(BearerUser user, Permission permission) {
        Set<Identifier> principalIdentifiers = user.getIdentifiers();
        for (final SecurityPolicy securityPolicy : this.schedulerApplication.getSecurityPolicyUtil().getPolicies()) {
            if (!securityPolicy.getEnabled()) continue;
            //check for the user
            boolean identityInScope = false;
            for (Identifier principalIdentity : principalIdentifiers) {
                if (securityPolicy.getPrincipals().contains(principalIdentity)) {
                    identityInScope = true;
                    break;
                }
            }
            if (identityInScope) {
                //check for the workflow
                identityInScope = false;
                for (Identifier scopeIdentifier : securityPolicy.getScope()) {
                    if (scopeIdentifier.getIdentifierType() == IdentifierType.WORKFLOW_ID) {
                        identityInScope = true;
                        break;
                    }
                }
                if (identityInScope) {
                    if (securityPolicy.getPermissions().contains(permission)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    @SecurityRequirement(name = "Bearer_Token")
    @Path("/requiredSessionParameters")
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response getProcessingJobRequiredParameters(
            @io.swagger.v3.oas.annotations.Parameter(hidden = true) @Auth BearerUser user,
            @io.swagger.v3.oas.annotations.Parameter(hidden = true) @Context HttpServletRequest request,
            @io.swagger.v3.oas.annotations.Parameter(description = "The job for which to get the required parameters") JobWorkflowModel jobWorkflowModel) {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Received request to get configuration parameters for " + jobWorkflowModel);
        }

        Set<Identifier> resourceIdentifiers = new HashSet<>();
        resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_LIBRARIES));
        boolean userIsAllowed = false;
        if (schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.SUBMIT_JOB)) {
            userIsAllowed = true;
        }
        userIsAllowed = userIsAllowed || doesUserHavePermissionOnAnyLibrary(user, Permission.SUBMIT_JOB);
        userIsAllowed = userIsAllowed || doesUserHavePermissionOnAnyWorkflow(user, Permission.SUBMIT_JOB);
        userIsAllowed = userIsAllowed || doesUserHavePermissionOnAnyLibrary(user, Permission.MODIFY);
        userIsAllowed = userIsAllowed || doesUserHavePermissionOnAnyLibrary(user, Permission.MODIFY_CHILDREN);
        userIsAllowed = userIsAllowed || doesUserHavePermissionOnAnyWorkflow(user, Permission.MODIFY);
        if (!userIsAllowed) {
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String, String>) null, Response.Status.FORBIDDEN);
        }

        LOGGER.info("Parsing workflow XML");

        String workflowXml = jobWorkflowModel.getWorkflowXml();
        try {
            if (workflowXml == null)
                workflowXml = schedulerApplication.getLibraryResource().getLibraryWorkflow(jobWorkflowModel.getLibraryWorkflowId()).getOperationsXml();
        } catch (Exception e) {
            LOGGER.error(iu.getFormattedString("JobResource.CannotReadWorkflowFromXml", ExceptionUtils.getExceptionPrintableMessage(e)));
            return ExceptionUtils.toResponse("cannotParseXMLDataWorkflow", (HashMap<String, String>) null);
        }

        final ExecutionContext executionContext = new ExecutionContext(null, null, null, null, null, false, null);
        final WorkflowExecution workflowExecution = new WorkflowExecution(executionContext);
        try {
            workflowExecution.openWorkflow(workflowXml);
            workflowXml = workflowExecution.getWorkflow().toXml();
        } catch (Exception e) {
            return ExceptionUtils.toResponse("workflowNotValid", new HashMap<String, String>(), e, Response.Status.BAD_REQUEST);
        }

        try {
            if (!WorkflowSerializationUtils.getInstance().getWorkflowIsValid(workflowXml)) {
                return ExceptionUtils.toResponse("workflowNotValidMessage", new HashMap<String, String>() {{
                    put("errorMessage", "");
                }});
            }

            List<Parameter> configurationParameters = WorkflowSerializationUtils.getInstance().getConfigurationParameters(workflowXml);
            // Strip any protected or masked parameter values
            for (Parameter parameterModel : configurationParameters) {
                if ((parameterModel.isProtected() || parameterModel.isMasked()) && parameterModel.getValue() != null && parameterModel.getValue().length() > 0) {
                    parameterModel.setValue(null);
                }
            }

            String lastHash = ResponseCache.getInstance().hashObject(configurationParameters);

            try {
                return ResponseCache.getInstance().getResponse(lastHash, request);
            } catch (CacheException e) {
                return Response.status(Response.Status.OK).header("ETag", lastHash)
                        .type(MediaType.APPLICATION_JSON_TYPE).entity(configurationParameters).build();
            }
        } catch (Exception ex) {
            LOGGER.error("Unable to retrieve session parameters from workflow", ex);
            return ExceptionUtils.toResponse("exception", new HashMap<String, String>() {{
                put("exception", ex.getLocalizedMessage());
            }});
        }
    }

    @SecurityRequirement(name = "Bearer_Token")
    @Path("/tsvParameters")
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response parseTsvParameters(
            @io.swagger.v3.oas.annotations.Parameter(hidden = true) @Auth BearerUser user,
            @io.swagger.v3.oas.annotations.Parameter(description = "The multi-line text to parse parameters from, with each line containing the parameter name, followed by tab, followed by the parameter value") String tsvParameters) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Received request to get configuration parameters for " + tsvParameters);
        }

        Set<Identifier> resourceIdentifiers = new HashSet<>();
        resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_LIBRARIES));
        boolean userIsAllowed = false;
        if (schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.SUBMIT_JOB)) {
            userIsAllowed = true;
        }
        userIsAllowed = userIsAllowed || doesUserHavePermissionOnAnyLibrary(user, Permission.SUBMIT_JOB);
        userIsAllowed = userIsAllowed || doesUserHavePermissionOnAnyWorkflow(user, Permission.SUBMIT_JOB);
        userIsAllowed = userIsAllowed || doesUserHavePermissionOnAnyLibrary(user, Permission.MODIFY);
        userIsAllowed = userIsAllowed || doesUserHavePermissionOnAnyLibrary(user, Permission.MODIFY_CHILDREN);
        userIsAllowed = userIsAllowed || doesUserHavePermissionOnAnyWorkflow(user, Permission.MODIFY);
        if (!userIsAllowed) {
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String, String>) null, Response.Status.FORBIDDEN);
        }

        List<Parameter> parameterList = new ArrayList<>();
        List<Object[]> lines = FileUtils.loadVariableColumnTsv(tsvParameters);

        for (Object[] line : lines) {
            if (line.length <= 1) {
                continue;
            }

            Parameter parameterModel = new Parameter();
            String name = line[0].toString().trim();
            while (name.length() > 0 && !name.startsWith("{")) {
                name = name.substring(1);
            }
            parameterModel.setName(name);
            String value = "";
            if (line[1] != null)
                value = line[1].toString().trim();
            parameterModel.setValue(value);

            parameterList.add(parameterModel);
        }

        return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(parameterList).build();
    }

    @SecurityRequirement(name = "Bearer_Token")
    @Path("/csvParameters")
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response parseCsvParameters(
            @io.swagger.v3.oas.annotations.Parameter(hidden = true) @Auth BearerUser user,
            @io.swagger.v3.oas.annotations.Parameter(description = "The multi-line CSV to parse parameters from, with the columns containing the parameter name and the parameter value") String csvParameters) throws IOException {

        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Received request to get configuration parameters for " + csvParameters);
        }

        Set<Identifier> resourceIdentifiers = new HashSet<>();
        resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_LIBRARIES));
        boolean userIsAllowed = false;
        if (schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.SUBMIT_JOB)) {
            userIsAllowed = true;
        }
        userIsAllowed = userIsAllowed || doesUserHavePermissionOnAnyLibrary(user, Permission.SUBMIT_JOB);
        userIsAllowed = userIsAllowed || doesUserHavePermissionOnAnyWorkflow(user, Permission.SUBMIT_JOB);
        userIsAllowed = userIsAllowed || doesUserHavePermissionOnAnyLibrary(user, Permission.MODIFY);
        userIsAllowed = userIsAllowed || doesUserHavePermissionOnAnyLibrary(user, Permission.MODIFY_CHILDREN);
        userIsAllowed = userIsAllowed || doesUserHavePermissionOnAnyWorkflow(user, Permission.MODIFY);
        if (!userIsAllowed) {
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String, String>) null, Response.Status.FORBIDDEN);
        }

        List<Parameter> parameterList = new ArrayList<>();
        List<Object[]> lines = FileUtils.loadVariableColumnCsv(csvParameters);

        for (Object[] line : lines) {
            if (line.length <= 1) {
                continue;
            }

            String name;
            Parameter parameterModel = new Parameter();
            name = line[0].toString().trim();
            while (name.length() > 0 && !name.startsWith("{")) {
                name = name.substring(1);
            }
            parameterModel.setName(name);
            String value = "";
            if (line[1] != null)
                value = line[1].toString().trim();
            parameterModel.setValue(value);

            parameterList.add(parameterModel);
        }

        return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(parameterList).build();
    }
}
