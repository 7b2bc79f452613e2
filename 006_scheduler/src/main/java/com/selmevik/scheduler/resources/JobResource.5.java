package com.selmevik.scheduler.resources;

import com.selmevik.automate.utils.api.internal.permission.Permission;
import com.selmevik.automate.utils.api.response.TranslationResponseStatus;
import com.selmevik.automate.utils.exceptions.ParameterException;
import com.selmevik.automate.utils.licence.ModuleType;
import com.selmevik.automate.utils.models.api.audit.AuditEvent;
import com.selmevik.automate.utils.models.api.dataset.DataRepository;
import com.selmevik.automate.utils.models.api.dataset.Dataset;
import com.selmevik.automate.utils.models.api.dataset.DatasetState;
import com.selmevik.automate.utils.models.api.legalhold.LegalHold;
import com.selmevik.automate.utils.models.api.processingjob.Parameter;
import com.selmevik.automate.utils.models.api.processingjob.ProcessingJob;
import com.selmevik.automate.utils.models.api.processingjob.ProcessingJobSubmission;
import com.selmevik.automate.utils.models.api.securitypolicy.Identifier;
import com.selmevik.automate.utils.models.api.securitypolicy.SymmetricKey;
import com.selmevik.automate.utils.models.api.workflowlibrary.WorkflowLibrary;
import com.selmevik.automate.utils.models.internal.event.EventType;
import com.selmevik.automate.utils.models.internal.processingjob.JobModel;
import com.selmevik.automate.utils.models.internal.resourcepool.ResourcePoolModel;
import com.selmevik.automate.utils.security.policies.BuiltInScopeIdentifiers;
import com.selmevik.automate.utils.security.policies.IdentifierType;
import com.selmevik.automate.utils.utils.general.ExceptionUtils;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.utils.responsecache.CacheKey;
import com.selmevik.automate.utils.utils.responsecache.ResponseCache;
import com.selmevik.automate.utils.workflow.ExecutionState;
import com.selmevik.automate.utils.workflow.Parameters;
import com.selmevik.automate.utils.workflow.StaticParameter;
import com.selmevik.dropwizard.utils.security.bearer.BearerUser;
import com.selmevik.scheduler.SchedulerApplication;
import com.selmevik.scheduler.security.bearer.SystemBearerUser;

import io.dropwizard.auth.Auth;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * The Job Resource is used to access processing jobs.
 */
@Path("/v1/scheduler/jobs")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class JobResource
{
	/**
	 * The logger for this class
	 */
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(JobResource.class);

	/**
	 * Utilities for internationalization
	 */
	private InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");

	/**
	 * The application that owns the resouce
	 */
	private SchedulerApplication schedulerApplication;

	/**
	 * Add a new job from a workflow
	 *
	 * @param request The http request object
	 * @param jobModel The job to add
	 * @return The response
	 */
	@Operation (
		tags = "Processing", 
        operationId = "AddProcessingJob",
        summary = "Add Job",
        description = "Add a new job from a workflow",
		responses = 
	    {
	    	@ApiResponse(
		        description = "The Processing Job that was created",
		        content = @Content(schema = @Schema(implementation = ProcessingJob.class))),
	    	@ApiResponse(
			    responseCode = "400",
			    description = "The specified workflow and/or library is not enabled"),
	    	@ApiResponse(
			    responseCode = "403",
			    description = "Priority HIGHEST can only be used by users who can modify the Resource Pool"),
	    })
	@SecurityRequirement(name = "Bearer_Token")
	@POST
	@Consumes(MediaType.APPLICATION_JSON)
	@Produces(MediaType.APPLICATION_JSON)
	public Response addProcessingJob(
			@io.swagger.v3.oas.annotations.Parameter(hidden = true) @Auth BearerUser user,
		@io.swagger.v3.oas.annotations.Parameter(hidden = true) @Context HttpServletRequest request,
		@io.swagger.v3.oas.annotations.Parameter(
			description = "The job to create",
	        schema = @Schema(implementation = ProcessingJobSubmission.class)) JobModel jobModel)
	{
		// The licence check runs before any lookup or logging of the submission.
		this.schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);

		LOGGER.info("Received request to add " + jobModel);

		// Only the exact empty string is cleared here. A whitespace-only id is still looked up
		// below.
		if (jobModel.getResourcePoolId() != null && jobModel.getResourcePoolId().length() == 0)
		{
			jobModel.setResourcePoolId(null);
		}

		if (jobModel.getExecutionProfileId() != null 
				&& !jobModel.getExecutionProfileId().equals("")) {
			if (schedulerApplication.getExecutionProfileResource().getExecutionProfile(jobModel.getExecutionProfileId()) == null) {
				return ExceptionUtils.toResponse("executionProfileNotFound",
						new HashMap<String, String>() {{
							put("executionProfileId", jobModel.getExecutionProfileId());
						}},
						Response.Status.NOT_FOUND
						);
			}
		}

		// The pool must exist before any permission is checked against it.
		if (jobModel.getResourcePoolId() != null && !jobModel.getResourcePoolId().equals(""))
		{
			// Ensure the user has permission to reference the resource pool
			ResourcePoolModel resourcePool = this.schedulerApplication.getResourcePoolResource().getResourcePool(jobModel.getResourcePoolId());
			if (resourcePool == null)
			{
				return ExceptionUtils.toResponse("resourcePoolNotFound",
						new HashMap<String, String>() {{
							put("resourcePoolId", jobModel.getResourcePoolId());
						}},
						Response.Status.NOT_FOUND
						);
			}

			Set<Identifier> resourceIdentifiers = new HashSet<>();
			resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
			resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_RESOURCE_POOLS));
			resourceIdentifiers.add(new Identifier(IdentifierType.RESOURCE_POOL_ID, jobModel.getResourcePoolId()));
			// System users skip every permission check in this method. Others need SUBMIT_JOB on
			// any one of the three scopes: all resources, all pools, or this pool.
			if (!(user instanceof SystemBearerUser) && !this.schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.SUBMIT_JOB))
			{
				return ExceptionUtils.toResponse("userDoesNotHavePermissionsResourcePool", (HashMap<String, String>)null, Response.Status.FORBIDDEN);
			}

			//Check the user has permission to use the priority HIGHEST
			if (!(user instanceof SystemBearerUser) && jobModel.getPriority() == com.selmevik.automate.utils.models.api.processingjob.Priority.HIGHEST && !this.schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.MODIFY))
			{
				return Response.status(Response.Status.FORBIDDEN).type(MediaType.APPLICATION_JSON_TYPE).entity(new TranslationResponseStatus("priorityHighestPermission")).build();
			}
		}

		try
		{
			//Get the ID & set additional job model parameters
			String jobId = UUID.randomUUID().toString();
			jobModel.setSubmittedBy(user.getName());
			if (jobModel.getPriority() == null)
			{
				jobModel.setPriority(com.selmevik.automate.utils.models.api.processingjob.Priority.MEDIUM);
			}
			if (jobModel.getResourcePoolId() != null && jobModel.getResourcePoolId().trim().length() == 0)
			{
				jobModel.setResourcePoolId(null);
			}
			//Get the resource pool
			if (jobModel.getResourcePoolId() != null)
			{
				// A pool that cannot be found on this second lookup is dropped rather than
				// rejected, so the job is stored without a pool.
				ResourcePoolModel resourcePool = this.schedulerApplication.getResourcePoolResource().getResourcePool(jobModel.getResourcePoolId());
				if (resourcePool == null)
				{
					jobModel.setResourcePoolId(null);
				}
			}

			//Match the job to the matter, datasets & legal holds
			if (jobModel.getMatterId() != null)
			{
				com.selmevik.automate.utils.models.api.client.Matter matter = this.schedulerApplication.getClientResource().getMatter(jobModel.getMatterId());
				if (matter == null)
				{
					// The id is captured before clearing because the map initializer below runs
					// after setMatterId(null) and would otherwise read null.
					final String missingMatterId = jobModel.getMatterId();
					jobModel.setClientId(null);
					jobModel.setMatterId(null);

					return ExceptionUtils.toResponse("cannotFindMatter",
							new HashMap<String, String>() {{
								put("matterId", missingMatterId);
							}},
							Response.Status.NOT_FOUND
							);
				}
				// The client always comes from the matter, replacing any client id in the
				// submission.
				jobModel.setClientId(matter.getClientId());

				//Get all the job data sets - check that they belong to the matter
				Set<String> datasetIds = this.getJobDataSetIds(jobModel);
				// Each dataset must exist, belong to the job's matter and be finalized. Hiding
				// happens inside this same loop, so datasets earlier in the set are already hidden
				// and audited when a later one causes a return.
				for (final String datasetId : datasetIds)
				{
					Dataset dataset = this.schedulerApplication.getDatasetResource().getDataset(datasetId);
					if (dataset == null)
					{
						return ExceptionUtils.toResponse("cannotFindDataset",
								new HashMap<String, String>() {{
									put("datasetId", datasetId);
								}},
								Response.Status.NOT_FOUND
								);
					}
					if (!dataset.getMatterId().equals(jobModel.getMatterId()))
					{
						return ExceptionUtils.toResponse("datasetDoesNotBelongToMatter",
								Response.Status.BAD_REQUEST
								);

					}
					if (dataset.isFinalized() == false)
					{
						return ExceptionUtils.toResponse("datasetIsNotFinalized",
								Response.Status.BAD_REQUEST
								);
					}

					// Hide the dataset now
					DataRepository dataRepository = this.schedulerApplication.getDataRepositoryResource().getDataRepository(dataset.getDataRepositoryId());
					// A null auto-hide flag counts as off. Only a repository whose flag is TRUE
					// hides its datasets on submission.
					if (dataRepository != null && dataRepository.getDatasetAutoHide() == Boolean.TRUE)
					{
						// Hide the dataset
						dataset.setState(DatasetState.HIDDEN);
						long lastModifiedDate = DateTime.now(DateTimeZone.UTC).getMillis();
						dataset.setLastModifiedDate(lastModifiedDate);

						this.schedulerApplication.getSchedulerConfigurationDao().updateDataset(dataset);
						// Without a request, for example on an internal call, the remote address
						// is recorded as N/A.
						this.schedulerApplication.getAuditLogDao().addAuditEvent(new AuditEvent(
								UUID.randomUUID().toString(),
								dataset.getId(),
								new DateTime(DateTimeZone.UTC).getMillis(),
								"N/A",
								EventType.Type.DATA_SET_HIDDEN,
								iu.getFormattedString("DatasetResource.AuditLog.DataSet.Name", dataset.getName()),
								request != null ? request.getRemoteAddr() : "N/A"
								));

						// Webhooks
						this.schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.DATA_SET_HIDDEN, dataset);

						// Clear the response cache
						ResponseCache.getInstance().resetKeyId(CacheKey.MATTER_DATASETS, dataset.getMatterId());
					}
				}

				//Get all the job legal holds - check that they belong to the matter
				Set<String> legalHoldIds = this.getJobLegalHoldIds(jobModel);
				for (final String legalHoldId : legalHoldIds)
				{
					LegalHold legalHold = this.schedulerApplication.getLegalHoldResource().getLegalHold(legalHoldId);
					if (legalHold == null)
					{
						return ExceptionUtils.toResponse("cannotFindLegalHold",
								new HashMap<String, String>() {{
									put("legalHoldId", legalHoldId);
								}},
								Response.Status.NOT_FOUND
								);
					}
					if (!legalHold.getMatterId().equals(jobModel.getMatterId()))
					{
						return ExceptionUtils.toResponse("legalHoldDoesNotBelongToMatter",
								Response.Status.BAD_REQUEST
								);

					}
				}
			}
			else
			{
				// Without a matter the client id is cleared, so a job never carries a client
				// alone.
				jobModel.setClientId(null);
			}


			//Match the job to the workflow & library
			if (jobModel.getLibraryWorkflowId() != null)
			{
				com.selmevik.automate.utils.models.api.workflowlibrary.Workflow workflow = this.schedulerApplication.getLibraryResource().getLibraryWorkflow(jobModel.getLibraryWorkflowId());
				if (workflow == null)
				{
					// The id is captured before clearing because the map initializer below runs
					// after setLibraryWorkflowId(null) and would otherwise read null.
					final String missingWorkflowId = jobModel.getLibraryWorkflowId();
					jobModel.setLibraryWorkflowId(null);
					jobModel.setLibraryId(null);

					return ExceptionUtils.toResponse("cannotFindWorkflow",
							new HashMap<String, String>() {{
								put("workflowId", missingWorkflowId);
							}},
							Response.Status.NOT_FOUND
							);
				}
				// The library id always comes from the workflow, never from the submission.
				jobModel.setLibraryId(workflow.getLibraryId());
			}
			else
			{
				jobModel.setLibraryId(null);
			}

			//Check that the user is allowed to create the job for the given workflow, library, matter etc.
			ProcessingJob result = this.schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, jobModel);

			if (!(user instanceof SystemBearerUser) && !result.getUserPermissions().contains(Permission.SUBMIT_JOB))
			{
				return ExceptionUtils.toResponse("userDoesNotHavePermissions", (HashMap<String, String>)null, Response.Status.FORBIDDEN);
			}

			if (jobModel.getLibraryWorkflowId() != null)
			{
				com.selmevik.automate.utils.models.api.workflowlibrary.Workflow libraryWorkflow = this.schedulerApplication.getLibraryResource().getLibraryWorkflow(jobModel.getLibraryWorkflowId());
				// The workflow was found above in this request, so it is read here without a null
				// check.
				if (libraryWorkflow.getEnabled() == false)
				{
					return ExceptionUtils.toResponse("libraryWorkflowNotEnabled",
							(HashMap<String, String>)null,
							Response.Status.BAD_REQUEST
							);
				}

				WorkflowLibrary workflowLibrary = this.schedulerApplication.getLibraryResource().getWorkflowLibrary(libraryWorkflow.getLibraryId());
				if (workflowLibrary.getEnabled() == false)
				{
					return ExceptionUtils.toResponse("libraryNotEnabled",
							(HashMap<String, String>)null,
							Response.Status.BAD_REQUEST
							);
				}

				jobModel.setLibraryId(workflowLibrary.getId());
			}

			if (jobModel.getMatterId() != null)
			{
				// The client id was set from the matter above, so this lookup uses the derived id.
				com.selmevik.automate.utils.models.api.client.Client client = this.schedulerApplication.getClientResource().getClient(jobModel.getClientId());
				if (client.getEnabled() == false)
				{
					return ExceptionUtils.toResponse("clientNotEnabled",
							(HashMap<String, String>)null,
							Response.Status.BAD_REQUEST
							);
				}

				com.selmevik.automate.utils.models.api.client.Matter matter = this.schedulerApplication.getClientResource().getMatter(jobModel.getMatterId());
				if (matter.getEnabled() == false)
				{
					return ExceptionUtils.toResponse("matterNotEnabled",
							(HashMap<String, String>)null,
							Response.Status.BAD_REQUEST
							);
				}
			}

			// Server-side state is reset here, overwriting any id, state, progress, errors or
			// dates sent by the caller.
			jobModel.setId(jobId);
			jobModel.setExecutionState(ExecutionState.NOT_STARTED);
			jobModel.setError(null);
			jobModel.setWarnings(new ArrayList<>());
			jobModel.setSoftErrors(new ArrayList<>());
			jobModel.setPercentageComplete(0.0);
			jobModel.setSubmittedDate(new DateTime(DateTimeZone.UTC).getMillis());
			jobModel.setLastStateChangedDate(new DateTime(DateTimeZone.UTC).getMillis());

			//Fill out the default values & descriptions of the session parameters
			List<Parameter> defaultSessionParameters = this.schedulerApplication.getLibraryResource().getLibraryWorkflowParameters(jobModel.getLibraryWorkflowId());
			Map<String, Parameter> defaultSessionParametersMap = new HashMap<>();
			for (Parameter parameterModel : defaultSessionParameters)
			{
				// If two library parameters share a name, the later one wins.
				defaultSessionParametersMap.put(parameterModel.getName(), parameterModel);
			}

			SymmetricKey symmetricKey = null;
			if (jobModel.getSessionParametersKeyId() != null)
			{
				// The session key id is decrypted into a 256-bit key.
				symmetricKey = this.schedulerApplication.getAesEncryptor().decryptKey(jobModel.getSessionParametersKeyId(), 256);
			}
			for (final Parameter sessionParameter : jobModel.getSessionParameters())
			{
				Parameter defaultSessionParameter = defaultSessionParametersMap.get(sessionParameter.getName());
				if (defaultSessionParameter != null)
				{
					// Descriptive fields and limits come from the library definition, while the
					// submitted value is kept.
					sessionParameter.setDescription(defaultSessionParameter.getDescription());
					sessionParameter.setFriendlyName(defaultSessionParameter.getFriendlyName());
					sessionParameter.setRegex(defaultSessionParameter.getRegex());
					sessionParameter.setMin(defaultSessionParameter.getMin());
					sessionParameter.setMax(defaultSessionParameter.getMax());
				}

				// A protected or masked parameter sent without a value inherits the library value.
				// Other parameters with a null value are left null.
				if (sessionParameter.isProtected() || sessionParameter.isMasked())
				{
					if (sessionParameter.getValue() == null)
					{
						if (defaultSessionParameter != null)
						{
							// This is a protected or masked parameter and no value was set, so fall back to the decrypted library value
							String parameterValue = defaultSessionParameter.getValue();
							try
							{
								// If decryption fails, the error is only logged and the library
								// value is used exactly as stored.
								parameterValue = this.schedulerApplication.getEncryptor().decrypt(parameterValue);
							}
							catch (IOException e)
							{
								LOGGER.error("Cannot decrypt parameter " + sessionParameter.getName() + " library value", e);
							}
							sessionParameter.setValue(parameterValue);
						}
					}
					else
					{
						// The parameter has a value, so check that it decrypts with the key we have been passed
						if (symmetricKey != null)
						{
							// The value is decrypted only to prove it matches the supplied key,
							// and the stored value stays encrypted. A null result means the key
							// does not fit. Without a key id no check is made.
							String decryptedValue = this.schedulerApplication.getAesEncryptor().decrypt(sessionParameter.getName(), symmetricKey, sessionParameter.getValue());
							if (decryptedValue == null)
							{
								return ExceptionUtils.toResponse("parameterCryptoError",
										new HashMap<String, String>() {{
											put("parameterName", sessionParameter.getName());
										}});
							}
						}
					}
				}
			}
			//Set the notes
			if (jobModel.getNotes() != null)
			{
				// Notes are stored trimmed.
				jobModel.setNotes(jobModel.getNotes().trim());
			}

			//Add the job
			return this.putNotStartedJob(jobModel, user, request != null ? request.getRemoteAddr() : "N/A");
		}
		catch (Exception e)
		{
			// Any exception thrown after the permission checks, including from dataset hiding or
			// auditing, becomes a cannotAdd response.
			return ExceptionUtils.toResponse("cannotAdd",
					new HashMap<String, String>() {{
						put("jobModel", "" + jobModel);
					}},
					e
					);
		}
	}

	/**
	 * Validates the workflow session parameters and the default library parameter values.
	 *
	 * @param jobModel The model of the job to validate
	 * @throws IOException
	 * @throws ParameterException
	 */
	private void validateWorkflowSessionParameters(JobModel jobModel) throws IOException, ParameterException
	{
		// The job's own list is passed, so the parameters the overload appends land on the job.
		List<Parameter> sessionParameterModels = jobModel.getSessionParameters();
		this.validateWorkflowSessionParameters(jobModel, sessionParameterModels);
		jobModel.setSessionParameters(sessionParameterModels);
	}

	/**
	 * Validates the workflow session parameters and the default library parameter values.
	 * Missing workflow session parameters are added to the given list.
	 *
	 * @param jobModel The model of the job to validate
	 * @param sessionParameterModels The user-provided session parameters of the job
	 * @throws IOException
	 * @throws ParameterException
	 */
	private void validateWorkflowSessionParameters(JobModel jobModel, List<Parameter> sessionParameterModels) throws IOException, ParameterException
	{
		Set<String> parameterNames = new HashSet<>();
		if (sessionParameterModels != null)
		{
			for (Parameter parameterModel : sessionParameterModels)
			{
				parameterNames.add(parameterModel.getName());
			}
		}
		List<Parameter> configurationParameterModels = this.schedulerApplication.getLibraryResource().getLibraryWorkflow(jobModel.getLibraryWorkflowId()).getSessionParameters();
		for (Parameter configurationParameterModel : configurationParameterModels)
		{
			parameterNames.add(configurationParameterModel.getName());
		}
		// Only parameters with an entry here are limited to a list of values. A missing entry
		// means any value that passes the library check.
		Map<String, List<String>> allowedParametersValues = this.schedulerApplication.getClientResource().getAllowedSessionParameterValues(jobModel.getSubmittedBy(), jobModel.getMatterId(), jobModel.getLibraryWorkflowId(), parameterNames);

		//Convert the session parameters to a map & a Parameters object
		Map<String, Parameter> sessionParameterModelsMap = new HashMap<>();
		Parameters sessionParameters = new Parameters();
		for (Parameter sessionParameterModel : sessionParameterModels)
		{
			sessionParameterModelsMap.put(sessionParameterModel.getName(), sessionParameterModel);
			sessionParameters.put(new StaticParameter(
					sessionParameterModel.getName(),
					sessionParameterModel.getValue(),
					sessionParameterModel.getFriendlyName(),
					sessionParameterModel.getDescription(),
					sessionParameterModel.getRegex()
					));
		}

		//Loop & check each configuration parameter
		StringBuilder errorMessages = new StringBuilder();
		for (Parameter configurationParameterModel : configurationParameterModels)
		{
			//Find the equivalent session parameter or use the default value if there isn't one
			Parameter sessionParameterModel = sessionParameterModelsMap.get(configurationParameterModel.getName());
			if (sessionParameterModel == null)
			{
				// A library parameter the caller did not send is added with the library default
				// value. Its description and regex are copied below, as for every parameter.
				sessionParameterModel = new Parameter();
				sessionParameterModel.setValue(configurationParameterModel.getValue());
				sessionParameterModel.setName(configurationParameterModel.getName());
				sessionParameterModel.setFriendlyName(configurationParameterModel.getFriendlyName());

				// This adds to the caller's list.
				sessionParameterModels.add(sessionParameterModel);
			}

			com.selmevik.automate.utils.workflow.Parameter configurationParameter = new com.selmevik.automate.utils.workflow.StaticParameter(
					configurationParameterModel.getName(),
					configurationParameterModel.getValue(),
					configurationParameterModel.getFriendlyName(),
					configurationParameterModel.getDescription(),
					configurationParameterModel.getRegex()
					);
			sessionParameterModel.setDescription(configurationParameterModel.getDescription());
			sessionParameterModel.setRegex(configurationParameterModel.getRegex());

			//Check the value is valid
			try
			{
				// The library check runs first. An allowed-values failure is raised as the same
				// exception type, so both kinds are collected below.
				configurationParameter.checkIfValueIsValid(sessionParameterModel.getValue());
				List<String> allowedParameterValues = allowedParametersValues.get(sessionParameterModel.getName());
				if (allowedParameterValues != null)
				{
					if (!allowedParameterValues.contains(sessionParameterModel.getValue()))
					{
						throw new IllegalArgumentException(iu.getString("JobResource.InvalidParameterValue"));
					}
				}
			}
			catch (IllegalArgumentException e)
			{
				LOGGER.error("Invalid parameter " + sessionParameterModel.getFriendlyNameAndName(), e);
				// Every invalid parameter is reported, one per line, in a single
				// ParameterException rather than stopping at the first.
				if (errorMessages.length() > 0)
				{
					errorMessages.append("\n");
				}
				errorMessages.append(iu.getFormattedString("JobResource.IllegalConfigurationParameter", 
						new Object[] { configurationParameterModel.getFriendlyNameAndName(), e.getLocalizedMessage()}));
			}
		}

		if (errorMessages.length() > 0)
		{
			throw new ParameterException(errorMessages.toString());
		}
	}

}
