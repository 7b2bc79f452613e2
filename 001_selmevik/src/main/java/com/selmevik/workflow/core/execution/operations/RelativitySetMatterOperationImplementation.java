/*
 * Runs on a background thread to find a Relativity matter by a configured identifier, creating it
 * under a client when allowed. It publishes the matter's name, artifact id and whether it was
 * created as built-in execution parameters. Creation takes the parent client from the
 * relativity_client_id parameter that the client operation publishes, so that operation must have
 * run first. Any failure is caught, logged and turned into an ERROR execution state, and progress
 * is shown as a fraction plus a stage label.
 */
package com.selmevik.workflow.core.execution.operations;

import com.selmevik.automate.utils.utils.general.ExceptionUtils;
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

public class RelativitySetMatterOperationImplementation extends RelativitySetMatterOperation {
	/**
	 * The logger is obtained for the base operation class, so log lines from this implementation
	 * appear under that class's name.
	 */
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(RelativitySetMatterOperation.class);

	/**
	 * The progress fraction and stage label are written by the worker thread and read by the
	 * progress getters; transient keeps them out of Java serialization.
	 */
	private transient double percentageComplete;
	private transient String stageName;
	
	@Override
	protected void startTriggered() throws Exception {
		// The sequence runs on its own thread held in startTriggerThread. Its outcome is reported
		// only through trackFinished or through the error state set in the catch block.
		startTriggerThread = new Thread(() -> {
			try {
				// valueOf accepts only an exact enum constant name, and RSAPI is rejected
				// immediately after it, before any other setting is read.
				RelativityRestVersion relativityRestVersion = RelativityRestVersion.valueOf(executionContext.evalParameters("{wfn_relativity_rest_version}", this));
				
				if (relativityRestVersion == RelativityRestVersion.RSAPI) {
					throw new IOException(iu.getString("Relativity.Exception.RSAPINotSupported"));
				}
				
				String relativityHostname = executionContext.evalParameters("{wfn_relativity_hostname}", this);
				String relativityEndpointType = executionContext.evalParameters("{wfn_relativity_endpoint_type}", this);
				String relativityUsername = executionContext.evalParameters("{wfn_relativity_username}", this);
				String relativityPassword = executionContext.evalProtectedParameter("{wfn_relativity_password}");
				
				// The option fields are replaced by their evaluated values, so the logging, lookup
				// and creation below use the evaluated text.
				matterIdentifier = executionContext.evalParameters(matterIdentifier, this);				
				matterNumber = executionContext.evalParameters(matterNumber, this);
				keywords = executionContext.evalParameters(keywords, this);
				matterNotes = executionContext.evalParameters(matterNotes, this);
				
				if (enableStatus) {
					statusIdentifier = executionContext.evalParameters(statusIdentifier, this);
				}
				
				RelativityClient relativityRestClient = RelativityClient.getInstance(relativityRestVersion, EndpointType.valueOf(relativityEndpointType), relativityHostname, relativityUsername, relativityPassword);
				
				// Progress is 0.25 once the client object exists and 0.99 after creation; the
				// existing-matter path finishes at 0.25.
				percentageComplete = 0.25;
				
				stageName = iu.getString("RelativityCreateMatterOperation.Stage.CreatingMatter");
				
				addExecutionLog(iu.getFormattedString("RelativityCreateMatterOperation.Log.MatterName", matterIdentifier));
				LOGGER.info("Matter name " + matterIdentifier);
				
				addExecutionLog(iu.getFormattedString("RelativityCreateMatterOperation.Log.CreateIfNotExists", createMatterIfNotExists));
				LOGGER.info("Create matter if not exists " + createMatterIfNotExists);
				
				// The REST query narrows candidates by identifier type and value, then
				// filterAllEligibleObject reduces the list to one matter or null.
				List<EligibleObject> eligibleMatters = relativityRestClient.queryEligibleMattersNoWorkspace(matterIdentifierType, matterIdentifier);
				
				EligibleObject eligibleMatter = RelativityUtils.getInstance().filterAllEligibleObject(matterIdentifier, matterIdentifierType, eligibleMatters, RelativityFieldType.MATTER);

				// A match ends the run without creating anything. It publishes the stored matter
				// name and id, and relativity_matter_created is "false".
				if (eligibleMatter != null) {
					addExecutionLog(iu.getFormattedString("RelativityCreateMatterOperation.Log.ExistingMatter", eligibleMatter.getName(), String.valueOf(eligibleMatter.getArtifactId())));
					
					executionContext.getExecutionBuiltInParameters().put(new StaticParameter("{relativity_matter_name}", eligibleMatter.getName()));
					executionContext.getExecutionBuiltInParameters().put(new StaticParameter("{relativity_matter_id}", String.valueOf(eligibleMatter.getArtifactId())));
					executionContext.getExecutionBuiltInParameters().put(new StaticParameter("{relativity_matter_created}", String.valueOf(false)));
					
					trackFinished();
					
					return;
				}
				
				// With no match and creation disabled, the run fails and no matter parameters are
				// published.
				if (!createMatterIfNotExists) {
					throw new IOException(iu.getFormattedString("RelativityCreateMatterOperation.Exception.MatterDoesNotExist", matterIdentifier));
				}
				
				addExecutionLog(iu.getFormattedString("RelativityCreateMatterOperation.Log.MatterNumber", matterNumber));
				LOGGER.info("Matter number " + matterNumber);
				
				// Keywords and notes are logged only when non-blank, but createMatter receives
				// them either way.
				if (keywords != null && !keywords.trim().equals("")) {
					addExecutionLog(iu.getFormattedString("RelativityCreateMatterOperation.Log.Keywords", keywords));
					LOGGER.info("Keywords " + keywords);
				}
				
				if (matterNotes != null && !matterNotes.trim().equals("")) {
					addExecutionLog(iu.getFormattedString("RelativityMatterClientOperation.Log.Notes", matterNotes));
					LOGGER.info("Notes " + matterNotes);
				}
				
				Long statusArtifactId = -1L;
				
				List<EligibleObject> eligibleStatuses = relativityRestClient.queryEligibleStatusesMatters();
				
				EligibleObject eligibleStatus = null;
				
				// With enableStatus, the named status must exist; otherwise the first returned
				// status is taken, for example Active from [Active, Closed]. A null or empty list
				// leads to the failure just below.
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
				
				addExecutionLog(iu.getFormattedString("RelativityCreateMatterOperation.Log.Status", statusIdentifier));
				LOGGER.info("Getting status using identifier type " + statusIdentifierType + " and identifier " + statusIdentifier);
				
				statusArtifactId = eligibleStatus.getArtifactId(); 
				
				// parseLong throws NumberFormatException when relativity_client_id does not
				// evaluate to a whole number. This happens, for example, when no earlier operation
				// has set it, and the run then ends in the catch block.
				Long relativityClientArtifactId = Long.parseLong(executionContext.evalParameters("{relativity_client_id}", this));
				
				// The new matter is named with the configured identifier, which is also the name
				// published below.
				Long createMatterArtifactId = relativityRestClient.createMatter(matterIdentifier, matterNumber, keywords, matterNotes, relativityClientArtifactId, statusArtifactId);
				
				percentageComplete = 0.99;
				
				addExecutionLog(iu.getFormattedString("RelativityCreateMatterOperation.Log.CreatedMatter", String.valueOf(createMatterArtifactId)));
				LOGGER.info("Created matter with artifact ID " + createMatterArtifactId);
				
				// These keys match those on the existing-matter path, so later operations read
				// them the same way whichever path ran.
				executionContext.getExecutionBuiltInParameters().put(new StaticParameter("{relativity_matter_name}", matterIdentifier));
				executionContext.getExecutionBuiltInParameters().put(new StaticParameter("{relativity_matter_id}", String.valueOf(createMatterArtifactId)));
				executionContext.getExecutionBuiltInParameters().put(new StaticParameter("{relativity_matter_created}", String.valueOf(true)));
				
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

		// Display uses getNormalizedPercentageComplete rather than the raw field, and a NaN result
		// omits the percentage.
		percentageComplete = getNormalizedPercentageComplete();

		if (!Double.isNaN(percentageComplete)) {
			// For example, 0.99 formats as "99.00%" and becomes "99.00% / " plus the stage label
			// when one is set. The format uses the default locale.
			result = String.format("%.2f%%", percentageComplete * 100);
		}
		
		if (stageName != null && stageName.length() > 0) {
			result += " / " + stageName;
		}

		return result;
	}
}
