/*
 * Runs the script on a worker thread in fixed stages: resolve the connection settings, find the
 * script among the eligible scripts, build the parameter map, queue the script, poll its status
 * once per second, read the output, then export it. The worker updates stageName and
 * percentageComplete as it goes, so progress reads 0.33 once the script is found, 0.75 after the
 * output is read, and 0.90 before export. Any exception, including a stop request, is stored and
 * the execution state is set to ERROR.
 */
package com.selmevik.workflow.core.execution.operations;

import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.workflow.ExecutionState;
import com.selmevik.automate.utils.workflow.StaticParameter;
import com.selmevik.workflow.core.execution.exceptions.WorkflowExecutionStopRequested;
import com.selmevik.workflow.core.execution.options.legalexport.EndpointType;
import com.selmevik.workflow.core.execution.options.relativity.RelativityRestVersion;
import com.selmevik.workflow.core.execution.options.relativity.restv1.EligibleObject;
import com.selmevik.workflow.core.execution.options.relativity.restv1.RelativityFieldType;
import com.selmevik.workflow.core.execution.options.relativityscript.RelativityScriptDetails;
import com.selmevik.workflow.core.utils.relativity.RelativityClient;
import com.selmevik.workflow.core.utils.relativity.RelativityUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RelativityRunScriptOperationImplementation extends RelativityRunScriptOperation {
	/**
	 * The logger is obtained for the base operation class, not this subclass.
	 */
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(RelativityRunScriptOperation.class);
	
	private transient String stageName;
	private transient double percentageComplete;

	@Override
	protected void startTriggered() throws Exception {
		startTriggerThread = new Thread(() -> {
			try {
				// Settings are resolved inside the worker, so a bad version string or a
				// non-numeric workspace id fails the operation through the catch below instead of
				// throwing from startTriggered.
				RelativityRestVersion relativityRestVersion = RelativityRestVersion
						.valueOf(executionContext.evalParameters("{wfn_relativity_rest_version}", this));

				// RSAPI is rejected before any connection is made.
				if (relativityRestVersion == RelativityRestVersion.RSAPI) {
					throw new IOException(iu.getString("RelativityScriptOperation.Exception.CannotRunScriptRSAPI"));
				}

				String relativityHostname = executionContext.evalParameters("{wfn_relativity_hostname}", this);
				String relativityEndpointType = executionContext.evalParameters("{wfn_relativity_endpoint_type}", this);
				String relativityUsername = executionContext.evalParameters("{wfn_relativity_username}", this);
				String relativityPassword = executionContext.evalProtectedParameter("{wfn_relativity_password}");

				// Without a workspace, -1 is passed to every client call below.
				Long relativityWorkspaceId = -1l;
				if (runScriptInWorkspace)
					relativityWorkspaceId = Long
							.parseLong(executionContext.evalParameters("{relativity_workspace_id}", this));

				// The fields are overwritten with their evaluated text, so later reads, including
				// the missing-script message, show the resolved value.
				scriptIdentifier = executionContext.evalParameters(scriptIdentifier, this);
				exportPath = executionContext.evalParameters(exportPath, this);

				RelativityClient relativityRestClient = RelativityClient.getInstance(relativityRestVersion,
						EndpointType.valueOf(relativityEndpointType), relativityHostname, relativityUsername,
						relativityPassword);

				long relativityScriptArtifactId = -1l;
				stageName = iu.getString("RelativityScriptOperation.Stage.GettingScript");

				addExecutionLog(iu.getString("RelativityScriptOperation.Log.GettingScript"));
				List<EligibleObject> eligibleScripts = relativityRestClient.queryEligibleScripts(relativityWorkspaceId);

				// The script is matched by identifier according to scriptIdentifierType; null
				// means no eligible script matched.
				EligibleObject eligibleScript = RelativityUtils.getInstance().filterEligibleObject(scriptIdentifier,
						scriptIdentifierType, eligibleScripts, RelativityFieldType.SCRIPT);

				if (eligibleScript == null) {
					throw new IOException(iu.getFormattedString("RelativityScriptOperation.Exception.MissingScript",
							scriptIdentifier));
				}

				addExecutionLog(iu.getFormattedString("RelativityScriptOperation.Log.ScriptName", eligibleScript.getName()));
				relativityScriptArtifactId = eligibleScript.getArtifactId();
				percentageComplete = 0.33;

				Map<String, Object> parameterMap = new HashMap<>();
				// Rows become a map after both parts are evaluated and logged; a duplicate input
				// id keeps the last value.
				for (Object[] row : this.parameterValues) {
					String inputId = String.valueOf(row[0]);
					String inputValue = String.valueOf(row[1]);

					inputId = executionContext.evalParameters(inputId, this);
					inputValue = executionContext.evalParameters(inputValue, this);

					addExecutionLog(
							iu.getFormattedString("RelativityScriptOperation.Log.ScriptParameter", inputId, inputValue));

					parameterMap.put(inputId, inputValue);
				}

				stageName = iu.getString("RelativityScriptOperation.Stage.QueueingScript");
				addExecutionLog(iu.getString("RelativityScriptOperation.Log.QueueingScript"));
				// The returned job run id is used for the status, output and export calls that
				// follow.
				String jobRunId = relativityRestClient.queueScript(relativityWorkspaceId, relativityScriptArtifactId, parameterMap);

				addExecutionLog(iu.getFormattedString("RelativityScriptOperation.Log.RunningScript", jobRunId));

				stageName = iu.getString("RelativityScriptOperation.Stage.ReadingOutput");
				addExecutionLog(iu.getString("RelativityScriptOperation.Log.ReadingOutput"));

				// The first loop check uses the empty status before any request, so the worker
				// sleeps one second before the first poll; a stop is seen once per poll.
				String status = "";
				while (!RelativityUtils.getInstance().hasScriptCompleted(status)) {
					if (stopRequested) {
						// The stop request is caught by the catch below, so a stopped script ends
						// in ERROR state with this exception set.
						throw new WorkflowExecutionStopRequested();
					}
					
					Thread.sleep(1000);
					status = relativityRestClient.getScriptStatus(relativityWorkspaceId, jobRunId);
				}

				RelativityScriptDetails relativityScriptDetails = relativityRestClient.readScriptOutput(relativityWorkspaceId, jobRunId);
				percentageComplete = 0.75;

				// A non-empty error message is put into the custom parameters as
				// {last_relativity_script_error} before the IOException ends the run.
				if (relativityScriptDetails.getErrorMessage() != null
						&& !relativityScriptDetails.getErrorMessage().equals("")) {
					this.executionContext.getExecutionCustomParameters().put(new StaticParameter("{last_relativity_script_error}", relativityScriptDetails.getErrorMessage()));
					throw new IOException(relativityScriptDetails.getErrorMessage());
				}

				addExecutionLog(iu.getFormattedString("RelativityScriptOperation.Log.ScriptFinished", relativityScriptDetails.getStatus()));
				percentageComplete = 0.90;

				stageName = iu.getFormattedString("RelativityScriptOperation.Stage.Exporting", this.exportType.toString());
				// The client returns the path actually written, and that path is logged.
				String scriptExportedPath = relativityRestClient.exportScript(relativityWorkspaceId, jobRunId, this.exportType, this.exportPath);

				addExecutionLog(iu.getFormattedString("RelativityScriptOperation.Log.Exporting", this.exportType.toString(), scriptExportedPath));
				trackFinished();
			} catch (Exception e) {
				LOGGER.error("Operation unchecked exception", e);
				this.exception = e;
				this.executionState = ExecutionState.ERROR;
			}
		});

		startTriggerThread.setName("Selmevik - Operation " + getName());
		startTriggerThread.start();
	}

	@Override
	protected double getPercentageComplete() {
		// Returns the stage value set by the worker, or 0 before the script is found.
		return percentageComplete;
	}

	@Override
	public String getPrintablePercentageComplete() {
		String result = "";
		double percentageComplete = getNormalizedPercentageComplete();
		// Nothing is printed at 0; with a stage set, the output looks like "33.00% / <stage>", or
		// just the stage name while progress is 0.
		if (percentageComplete > 0.0) {
			result = String.format("%.2f%%", percentageComplete * 100);
		}

		if (stageName != null && stageName.length() > 0) {
			if (result.length() > 0) {
				result += " / ";
			}

			result += stageName;
		}

		return result;
	}
}
