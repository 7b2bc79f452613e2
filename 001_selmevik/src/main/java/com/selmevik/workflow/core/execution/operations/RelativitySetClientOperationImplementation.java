/*
 * Runs on a background thread to find a Relativity client by a configured identifier, creating it
 * when allowed, and publishes the client's name, artifact id and whether it was created as
 * built-in execution parameters for later operations. Connection settings are read from the
 * wfn_relativity parameters, and the operation's own option fields are evaluated in place before
 * use. Any failure, checked or not, is caught, logged and turned into an ERROR execution state
 * with a printable message. Progress is kept as a fraction plus a stage label that
 * getPrintablePercentageComplete combines for display.
 */
package com.selmevik.workflow.core.execution.operations;

import com.selmevik.automate.utils.utils.general.ExceptionUtils;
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
import com.selmevik.workflow.core.utils.relativity.RelativityUtils;

import java.io.IOException;
import java.util.List;

public class RelativitySetClientOperationImplementation extends RelativitySetClientOperation {
	/**
	 * The logger is obtained for the base operation class, so log lines from this implementation
	 * appear under that class's name.
	 */
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(RelativitySetClientOperation.class);

	/**
	 * The stage label and progress fraction are written by the worker thread and read by the
	 * progress getters; transient keeps them out of Java serialization of the operation.
	 */
	private transient String stageName;
	private transient double percentageComplete;
	
	@Override
	protected void startTriggered() throws Exception {
		// The whole lookup-or-create sequence runs on a separate thread held in
		// startTriggerThread, so startTriggered returns as soon as the thread starts. The outcome
		// is reported only through trackFinished or through the error state set in the catch
		// block.
		startTriggerThread = new Thread(() -> {
			try {
				// valueOf throws IllegalArgumentException unless the evaluated text is exactly an
				// enum constant name; like every failure here, it ends in the catch block.
				RelativityRestVersion relativityRestVersion = RelativityRestVersion.valueOf(executionContext.evalParameters("{wfn_relativity_rest_version}", this));
				
				// RSAPI is rejected before any connection setting is read, so no client object is
				// ever built for it.
				if (relativityRestVersion == RelativityRestVersion.RSAPI) {
					throw new IOException(iu.getString("Relativity.Exception.RSAPINotSupported"));
				}
				
				String relativityHostname = executionContext.evalParameters("{wfn_relativity_hostname}", this);
				String relativityEndpointType = executionContext.evalParameters("{wfn_relativity_endpoint_type}", this);
				String relativityUsername = executionContext.evalParameters("{wfn_relativity_username}", this);
				// The password goes through evalProtectedParameter, while the other three
				// connection settings use evalParameters.
				String relativityPassword = executionContext.evalProtectedParameter("{wfn_relativity_password}");
				
				// The option fields are overwritten with their evaluated values, so the logging,
				// lookup and creation below all use the evaluated text.
				clientIdentifier = executionContext.evalParameters(clientIdentifier, this);
				clientNumber = executionContext.evalParameters(clientNumber, this);
				keywords = executionContext.evalParameters(keywords, this);
				clientNotes = executionContext.evalParameters(clientNotes, this);
				
				// The status identifier is evaluated only when a specific status is requested;
				// otherwise it keeps its configured value.
				if (enableStatus) {
					statusIdentifier = executionContext.evalParameters(statusIdentifier, this);
				}
				
				RelativityClient relativityRestClient = RelativityClient.getInstance(relativityRestVersion, EndpointType.valueOf(relativityEndpointType), relativityHostname, relativityUsername, relativityPassword);
				
				// Progress moves from its initial 0.0 to 0.25 once the client object exists, and
				// to 0.99 only after a new client is created; the existing-client path finishes
				// with 0.25 stored.
				percentageComplete = 0.25;
				
				stageName = iu.getString("RelativityCreateClientOperation.Stage.CreatingClient");
				
				addExecutionLog(iu.getFormattedString("RelativityCreateClientOperation.Log.ClientIdentifier", LocalizableEnumUtils.getLocalizedString(clientIdentifierType), clientIdentifier));
				LOGGER.info("Client identifier " + clientIdentifier);
				
				addExecutionLog(iu.getFormattedString("RelativityCreateClientOperation.Log.CreateIfNotExists", createClientIfNotExists));
				LOGGER.info("Create client if not exists " + createClientIfNotExists);
				
				// Lookup has two steps: the REST query narrows candidates by identifier type and
				// value, then filterAllEligibleObject picks one match, or null, from the returned
				// list.
				List<EligibleObject> eligibleClients = relativityRestClient.queryEligibleClients(clientIdentifierType, clientIdentifier);
				
				EligibleObject eligibleClient = RelativityUtils.getInstance().filterAllEligibleObject(clientIdentifier, clientIdentifierType, eligibleClients, RelativityFieldType.CLIENT);
	
				// A match ends the run early and nothing is created. The published name is the
				// stored client's name, not the configured identifier, and
				// relativity_client_created is "false".
				if (eligibleClient != null) {
					addExecutionLog(iu.getFormattedString("RelativityCreateClientOperation.Log.ExistingClient", eligibleClient.getName(), String.valueOf(eligibleClient.getArtifactId())));
					
					executionContext.getExecutionBuiltInParameters().put(new StaticParameter("{relativity_client_name}", eligibleClient.getName()));
					executionContext.getExecutionBuiltInParameters().put(new StaticParameter("{relativity_client_id}", String.valueOf(eligibleClient.getArtifactId())));
					executionContext.getExecutionBuiltInParameters().put(new StaticParameter("{relativity_client_created}", String.valueOf(false)));
					
					trackFinished();
					
					return;
				}
				
				// With no match and creation disabled, the run fails without publishing any
				// parameters.
				if (!createClientIfNotExists) {
					throw new IOException(iu.getFormattedString("RelativityCreateClientOperation.Exception.ClientDoesNotExist", LocalizableEnumUtils.getLocalizedString(clientIdentifierType), clientIdentifier));
				}
				
				addExecutionLog(iu.getFormattedString("RelativityCreateClientOperation.Log.ClientNumber", clientNumber));
				LOGGER.info("Client number " + clientNumber);
				
				// Keywords and notes are logged only when they contain non-whitespace text, but
				// createClient receives them either way.
				if (keywords != null && !keywords.trim().equals("")) {
					addExecutionLog(iu.getFormattedString("RelativityCreateClientOperation.Log.Keywords", keywords));
					LOGGER.info("Keywords " + keywords);
				}
				
				if (clientNotes != null && !clientNotes.trim().equals("")) {
					addExecutionLog(iu.getFormattedString("RelativityCreateClientOperation.Log.Notes", clientNotes));
					LOGGER.info("Notes " + clientNotes);
				}
				
				Long statusArtifactId = -1L;
				
				// Statuses are queried even when enableStatus is false, because a default status
				// is then taken from this list.
				List<EligibleObject> eligibleStatuses = relativityRestClient.queryEligibleStatusesClients();
				
				EligibleObject eligibleStatus = null;
				
				// With enableStatus, the named status must be present or the run fails. Without
				// it, the first returned status is used; for example, a list [Active, Closed]
				// gives Active. A null or empty list leaves eligibleStatus null, and the check
				// below then fails the run.
				if (enableStatus) {
					eligibleStatus = RelativityUtils.getInstance().filterEligibleObject(statusIdentifier, statusIdentifierType, eligibleStatuses, RelativityFieldType.STATUS);
					
					if (eligibleStatus == null) {
						throw new IOException(iu.getFormattedString("RelativityCreateWorkspaceOperation.Exception.MissingDefinedStatus", statusIdentifier));
					}
				} else if (eligibleStatuses != null && eligibleStatuses.size() > 0) {
					eligibleStatus = eligibleStatuses.get(0);
				}
				
				if (eligibleStatus == null) {
					throw new IOException(iu.getString("RelativityCreateWorkspaceOperation.Exception.NoStatusesExist"));
				}
				
				addExecutionLog(iu.getFormattedString("RelativityCreateClientOperation.Log.Status", statusIdentifier));
				LOGGER.info("Getting status using identifier type " + statusIdentifierType + " and identifier " + statusIdentifier);
				
				statusArtifactId = eligibleStatus.getArtifactId(); 
				
				// The new client is named with the configured identifier, and that same identifier
				// is published as relativity_client_name below.
				Long createdClientArtifactId = relativityRestClient.createClient(clientIdentifier, clientNumber, keywords, clientNotes, statusArtifactId);
				
				percentageComplete = 0.99;
				
				addExecutionLog(iu.getFormattedString("RelativityCreateClientOperation.Log.CreatedClient", String.valueOf(createdClientArtifactId)));
				LOGGER.info("Created client with artifact ID " + createdClientArtifactId);
				
				// These keys match those on the existing-client path, so later operations read
				// them the same way whichever path ran.
				executionContext.getExecutionBuiltInParameters().put(new StaticParameter("{relativity_client_name}", clientIdentifier));
				executionContext.getExecutionBuiltInParameters().put(new StaticParameter("{relativity_client_id}", String.valueOf(createdClientArtifactId)));
				executionContext.getExecutionBuiltInParameters().put(new StaticParameter("{relativity_client_created}", String.valueOf(true)));
				
				trackFinished();
			} catch (Throwable e) {
				LOGGER.error("Operation unchecked exception", e);

				String message = ExceptionUtils.getExceptionPrintableMessage(e);
				exception = new Exception(message);
				executionState = ExecutionState.ERROR;
			}
		});

		startTriggerThread.setName("Selmevik - Operation " + getName());
		startTriggerThread.start();
	}

	@Override
	protected double getPercentageComplete() {
		return percentageComplete;
	}

	@Override
	public String getPrintablePercentageComplete() {
		String result = "";

		double percentageComplete = -1;

		// The displayed progress comes from getNormalizedPercentageComplete, not directly from the
		// percentageComplete field; a NaN result shows no percentage.
		percentageComplete = getNormalizedPercentageComplete();

		if (!Double.isNaN(percentageComplete)) {
			// For example, a normalized value of 0.25 formats as "25.00%", and with a stage label
			// set becomes "25.00% / " followed by that label. A NaN value with no label gives an
			// empty string. The format uses the default locale.
			result = String.format("%.2f%%", percentageComplete * 100);
		}

		if (stageName != null && stageName.length() > 0) {
			result += " / " + stageName;
		}

		return result;
	}
}
