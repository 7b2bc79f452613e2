/*
 * Reports the progress of one workflow execution to the licence service as utilization data. The
 * constructor registers an execution listener. Its finish and error callbacks build a case record,
 * per-operation utilization and job updates. startSchedule builds the job together with its
 * server, engine, resource pool, client, matter, library, workflow, profile and user records, then
 * tracks the job start. The job and the current case record are state shared between the listener
 * and the session methods. startSchedule creates the job, so it has to run before any operation
 * finishes. close sends the final job update and detaches the listener.
 */
package com.selmevik.workflow.core.licence;

import com.selmevik.automate.utils.exceptions.ParameterException;
import com.selmevik.automate.utils.licence.services.Credentials;
import com.selmevik.automate.utils.licence.services.EventInfo;
import com.selmevik.automate.utils.licence.services.LicenceInfo;
import com.selmevik.automate.utils.licence.services.Product;
import com.selmevik.automate.utils.utilization.Client;
import com.selmevik.automate.utils.utilization.DiagnosticLevel;
import com.selmevik.automate.utils.utilization.Engine;
import com.selmevik.automate.utils.utilization.ExecutionProfile;
import com.selmevik.automate.utils.utilization.Job;
import com.selmevik.automate.utils.utilization.Key;
import com.selmevik.automate.utils.utilization.Library;
import com.selmevik.automate.utils.utilization.Matter;
import com.selmevik.automate.utils.utilization.MimeTypeVolume;
import com.selmevik.automate.utils.utilization.NuixCase;
import com.selmevik.automate.utils.utilization.ResourcePool;
import com.selmevik.automate.utils.utilization.Server;
import com.selmevik.automate.utils.utilization.User;
import com.selmevik.automate.utils.utilization.Workflow;
import com.selmevik.automate.utils.utils.general.Options;
import com.selmevik.automate.utils.utils.general.UUIDUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.workflow.ExecutionState;
import com.selmevik.automate.utils.workflow.LogLevel;
import com.selmevik.automate.utils.workflow.Parameter;
import com.selmevik.automate.utils.workflow.Parameters;
import com.selmevik.workflow.core.execution.operations.CloseCaseOperation;
import com.selmevik.workflow.core.execution.operations.ConfigurationOperation;
import com.selmevik.workflow.core.execution.operations.Operation;
import com.selmevik.workflow.core.execution.operations.UseCaseOperation;
import com.selmevik.workflow.core.execution.operations.UseCaseOperationImplementation;
import com.selmevik.workflow.core.execution.workflow.UserCancelledException;
import com.selmevik.workflow.core.execution.workflow.WorkflowExecution;
import com.selmevik.workflow.core.execution.workflow.WorkflowExecutionEvent;
import com.selmevik.workflow.core.execution.workflow.WorkflowExecutionListener;
import com.selmevik.workflow.core.nuix.ExecutionContext;
import com.selmevik.workflow.core.utils.general.OsUtils;
import com.selmevik.workflow.core.utils.nuix.NuixCaseUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import nuix.Licence;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class WorkflowExecutionLicenceSession extends WorkflowLicenceSession {

	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(WorkflowExecutionLicenceSession.class);

	private WorkflowExecution workflowExecution;
	/**
	 * Record for the case currently in use. It is built on the first qualifying operation, reused
	 * after that, and set back to null after a close-case operation so the next case gets a new
	 * record.
	 */
	private NuixCase nuixCase;
	/**
	 * Created in startSchedule, then updated and resent after each finished operation and once
	 * more on close.
	 */
	private Job job;
	/**
	 * Kept in a field so close can remove the same listener instance it added.
	 */
	private WorkflowExecutionListener licenseExecutionListener;
	/**
	 * Its id labels the machine-derived ids in startSchedule, and its secret is used to derive the
	 * user id.
	 */
	private Key key;

	public WorkflowExecutionLicenceSession(WorkflowExecution workflowExecution, ExecutionContext executionContext,
			Credentials credentials, LicenceInfo licenceInfo, Licence nuixLicence, Product product, String productVersion,
			String nuixVersion, Key key, DiagnosticLevel diagnosticLevel) {

		super(executionContext, credentials, licenceInfo, nuixLicence, product, productVersion, nuixVersion, key,
				diagnosticLevel);

		this.workflowExecution = workflowExecution;
		this.key = key;

		// Only the finish and error callbacks do work here; every other callback is left empty.
		licenseExecutionListener = new WorkflowExecutionListener() {

			@Override
			public void beforeWorkflowExecutionInitialized(WorkflowExecutionEvent workflowExecutionEvent) {
			}

			@Override
			public void workflowExecutionInitialized(WorkflowExecutionEvent workflowExecutionEvent) {
			}

			@Override
			public void workflowExecutionStateChanged(WorkflowExecutionEvent workflowExecutionEvent,
					ExecutionState executionState) {
			}

			@Override
			public void workflowExecutionProgress(WorkflowExecutionEvent workflowExecutionEvent,
					int operationWithProgressPosition) {
			}

			@Override
			public void workflowExecutionPrerequisiteError(WorkflowExecutionEvent workflowExecutionEvent,
					String errorTitle, String errorMessage, String detailedHtmlErrorMessage, Exception e) {
			}

			@Override
			public void workflowExecutionLog(WorkflowExecutionEvent workflowExecutionEvent, String logMessage,
					LogLevel logLevel) {
			}

			@Override
			public void beforeOperationStart(WorkflowExecutionEvent workflowExecutionEvent, Operation operation) {
			}

			@Override
			public void afterOperationSkipped(WorkflowExecutionEvent workflowExecutionEvent, Operation operation) {
			}
			
			// Acts when the operation uses a case or a case is already open in the execution
			// context. It fills the case record from that context's case, stamps the modification
			// time and sends the record on every qualifying operation.
			private void handleNuixCase(Operation operation) {

				if (operation instanceof UseCaseOperation || workflowExecution.getExecutionContext().nuixCase != null) {

					// Name, id, location, version and creation time are read only once per case,
					// not on every operation.
					if (nuixCase == null) {

						nuixCase = new NuixCase();
						nuixCase.setNuixCaseName(
								workflowExecution.getExecutionContext().nuixCase.getName());
						nuixCase.setNuixCaseId(
								workflowExecution.getExecutionContext().nuixCase.getGuid());
						nuixCase.setNuixCaseLocation(
								workflowExecution.getExecutionContext().nuixCase.getLocation().getAbsolutePath());
						nuixCase.setNuixCaseVersion(
								NuixCaseUtils.getNuixCaseVersion(workflowExecution.getExecutionContext().nuixCase.getLocation().getAbsolutePath()));

						// A use-case operation supplies the creation time it recorded; for any
						// other operation the time is read from the case location.
						if (operation instanceof UseCaseOperationImplementation) {

							UseCaseOperationImplementation useCaseOperation = (UseCaseOperationImplementation) operation;
							nuixCase.setNuixCaseCreationEpoch(useCaseOperation.getCaseCreationEpoch());

						} else {
							nuixCase.setNuixCaseCreationEpoch(NuixCaseUtils.getNuixCaseCreationTime(nuixCase.getNuixCaseLocation()));
						}
					}

					// Only operations that report modifying the case move its last-modified time,
					// in UTC epoch milliseconds.
					if (operation.getModifiesNuixCase()) {
						nuixCase.setNuixCaseLastModifiedEpoch(DateTime.now(DateTimeZone.UTC).getMillis());
					}

					tryTrackNuixCaseAsync(nuixCase);
				}
			}

			@Override
			public void afterOperationFinish(WorkflowExecutionEvent workflowExecutionEvent, Operation operation,
					boolean operationIsLast) {

				// Runs first so the case record exists before its id is attached to this
				// operation's utilization below.
				handleNuixCase(operation);
				
				if (operation instanceof ConfigurationOperation) {

					ConfigurationOperation configurationOperation = (ConfigurationOperation) operation;

					// Values chosen when prompted at run time are copied into the job parameters,
					// overwriting any entry of the same name. A parameter that cannot be evaluated
					// is logged and skipped, and this relies on startSchedule having created the
					// job.
					if (configurationOperation.promptAtExecution) {
						for (Parameter parameter : configurationOperation.parameters) {
							try {
								job.getJobParameters().put(parameter.getName(), parameter.getValue());
							} catch (ParameterException e) {
								LOGGER.warn("Cannot evaluate parameter " + parameter.getName());
							}
						}
					}
				}

				com.selmevik.automate.utils.utilization.Operation operationUtilization = operation.getOperationUtilization(getId());
				
				// Each volume is stamped with its operation's id so it can be tied back to that
				// operation once tracked.
				if (operationUtilization.getMimeTypeVolumes() != null) {
					for (MimeTypeVolume mimeTypeVolume : operationUtilization.getMimeTypeVolumes()) {
						mimeTypeVolume.setOperationId(operationUtilization.getOperationId());
					}
				}

				if (nuixCase != null) {
					operationUtilization.setNuixCaseId(nuixCase.getNuixCaseId());
				}

				tryTrackOperationUtilizationAsync(operationUtilization);

				// The case is cleared only after this operation's utilization has taken its case
				// id, so the close-case operation still carries it.
				if (operation instanceof CloseCaseOperation) {
					nuixCase = null;
				}

				// Passing false leaves the job end time unset and sends the current progress,
				// state and error flags.
				handleJobProgress(false);
			}

			@Override
			public void afterOperationError(WorkflowExecutionEvent workflowExecutionEvent, Operation operation) {
				
				handleNuixCase(operation);
				
				com.selmevik.automate.utils.utilization.Operation operationUtilization = operation.getOperationUtilization(getId());
				// On error the volumes and utilization records are dropped, so only the operation
				// record and its case id are tracked.
				operationUtilization.setMimeTypeVolumes(null);
				operationUtilization.setUtilizationRecords(null);
				
				if (nuixCase != null) {
					operationUtilization.setNuixCaseId(nuixCase.getNuixCaseId());
				}

				tryTrackOperationUtilizationAsync(operationUtilization);
			}

			@Override
			public void onOperationWarning(WorkflowExecutionEvent workflowExecutionEvent, Operation operation,
					String message) {
			}

			@Override
			public void onConfigurationPrompt(WorkflowExecutionEvent workflowExecutionEvent, Operation operation) {
			}

			@Override
			public void onUseCasePrompt(WorkflowExecutionEvent workflowExecutionEvent, ExecutionContext context,
					Operation operation) throws UserCancelledException {
			}
		};

		workflowExecution.addWorkflowExecutionListener(licenseExecutionListener);
	}

	@Override
	public synchronized void startSchedule() {

		Server server = new Server();
		server.setServerName(OsUtils.getComputerName());
		// Server, engine and resource pool are all derived from computer name plus serial number,
		// told apart by the kind label and the key id.
		server.setServerId(UUIDUtils.fromString(OsUtils.getComputerName() + OsUtils.getSerialNumber(), "server", key.getId()).toString());
		
		Engine engine = new Engine();
		engine.setEngineName(OsUtils.getComputerName());
		engine.setEngineId(UUIDUtils.fromString(OsUtils.getComputerName() + OsUtils.getSerialNumber(), "engine", key.getId()).toString());
		engine.setServerId(server.getServerId());
		
		ResourcePool resourcePool = new ResourcePool();
		resourcePool.setResourcePoolName(OsUtils.getComputerName());
		resourcePool.setResourcePoolId(UUIDUtils.fromString(OsUtils.getComputerName() + OsUtils.getSerialNumber(), "resourcePool", key.getId()).toString());
		
		Client client = new Client();
		// Client, matter and execution profile have no real source here, so they all get the
		// "_Undefined" name with ids derived from that name.
		client.setClientName("_Undefined");
		client.setClientId(UUIDUtils.fromString("_Undefined", "client").toString());
		
		Matter matter = new Matter();
		matter.setMatterName("_Undefined");
		matter.setMatterId(UUIDUtils.fromString("_Undefined", "matter").toString());
		matter.setClientId(client.getClientId());

		Library library = new Library();
		// The library is named after the folder that holds the workflow file.
		library.setLibraryName(new File(workflowExecution.getWorkflowFilename()).getParentFile().getAbsolutePath());
		library.setLibraryId(UUIDUtils.fromString("_Undefined", "library").toString());
		
		Workflow workflow = new Workflow();
		workflow.setWorkflowName(workflowExecution.getWorkflow().name);
		try {
			// The workflow id is derived from the workflow XML. If reading it throws IOException,
			// a random id is used instead.
			workflow.setWorkflowId(UUIDUtils.fromString(workflowExecution.getWorkflowXml()).toString());
		} catch (IOException e) {
			workflow.setWorkflowId(UUID.randomUUID().toString());
		}
		workflow.setLibraryId(library.getLibraryId());
		
		ExecutionProfile executionProfile = new ExecutionProfile();
		executionProfile.setExecutionProfileName("_Undefined");
		executionProfile.setExecutionProfileId(UUIDUtils.fromString("_Undefined", "executionProfile").toString());
		
		User user = new User();
		// The name is lowercased before the id is derived from it and the key secret, so
		// differently cased logins map to one user.
		user.setUserName(OsUtils.getUserName().toLowerCase());
		user.setUserTimeZone(TimeZone.getDefault().getID());
		user.setUserId(User.getIdFromName(user.getUserName(), key.getSecret()));
		
		job = new Job();
		job.setJobId(UUID.randomUUID().toString());
		job.setEngineId(engine.getEngineId());
		job.setExecutionProfileId(executionProfile.getExecutionProfileId());
		job.setJobExecutionState(ExecutionState.RUNNING);
		job.setJobName(workflowExecution.getWorkflow().name);
		// The job starts as running, with submission and start epochs both taken from the current
		// UTC time.
		job.setJobPercentageComplete(0.0001);
		job.setJobSubmissionEpoch(DateTime.now(DateTimeZone.UTC).getMillis());
		job.setJobStartEpoch(DateTime.now(DateTimeZone.UTC).getMillis());
		job.setMatterId(matter.getMatterId());
		job.setResourcePoolId(resourcePool.getResourcePoolId());
		job.setJobSubmittedByUserId(user.getUserId());
		job.setWorkflowId(workflow.getWorkflowId());

		Map<String, String> jobParameters = new HashMap<String, String>();
		// User parameters are copied first and session parameters second, so a session value
		// replaces a user value of the same name. Parameters that fail to evaluate are left out of
		// the map.
		for (String[] optionsParameter : Options.getInstance().getParameters()) {

			Parameters parameters = workflowExecution.getExecutionContext().getUserConfigParameters();
			for (Parameter parameter : parameters.getParameters()) {
				try {
					jobParameters.put(parameter.getName(), parameter.getValue());
				} catch (ParameterException e) {
				}
			}
			parameters = workflowExecution.getExecutionContext().getSessionConfigParameters();
			for (Parameter parameter : parameters.getParameters()) {
				try {
					jobParameters.put(parameter.getName(), parameter.getValue());
				} catch (ParameterException e) {
				}
			}
		}
		job.setJobParameters(jobParameters);

		// The job is assigned before this call, so getSessionStartEvent can add its id from here
		// on.
		super.startSchedule();
		
		tryTrackJobStartAsync(client, matter, library, workflow, server, engine, resourcePool, executionProfile, job, user);
	}

	/**
	 * Copies percentage, state and the error, soft-error and warning flags from the execution into
	 * the job, then sends it. The end time is set only when jobFinished is true.
	 */
	private void handleJobProgress(boolean jobFinished) {

		if (jobFinished) {
			job.setJobEndEpoch(DateTime.now(DateTimeZone.UTC).getMillis());
		}
		job.setJobPercentageComplete(workflowExecution.getWorkflow().getPercentageComplete());
		job.setJobExecutionState(workflowExecution.getExecutionState());
		job.setJobHasErrors(workflowExecution.getHasErrors());
		job.setJobHasSoftErrors(workflowExecution.getHasSoftErrors());
		job.setJobHasWarnings(workflowExecution.getHasWarnings());

		tryTrackJobUpdateAsync(job);
	}

	@Override
	public synchronized void close() {

		// The final update is sent while the listener is still attached, then the listener is
		// removed before the base session closes.
		handleJobProgress(true);

		if (licenseExecutionListener != null) {
			workflowExecution.removeWorkflowExecutionListener(licenseExecutionListener);
		}

		super.close();
	}

	@Override
	public EventInfo getSessionStartEvent() {

		EventInfo eventInfo = super.getSessionStartEvent();

		// Before startSchedule has run there is no job, so the event goes out without a jobId.
		if (job != null) {
			eventInfo.getProperties().put("jobId", job.getJobId());
		}

		return eventInfo;
	}
}
