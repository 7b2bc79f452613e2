/*
 * Deletes one script from the current Relativity workspace through the REST client, on a
 * background thread. The thread reads the connection parameters and lists the workspace's scripts.
 * It picks the one matching scriptIdentifier and scriptIdentifierType, deletes it by artifact id
 * and calls trackFinished. percentageComplete and stageName, written by that thread, feed the two
 * progress methods.
 */
package com.selmevik.workflow.core.execution.operations;

import com.selmevik.automate.utils.utils.general.ExceptionUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.workflow.ExecutionState;
import com.selmevik.workflow.core.execution.options.legalexport.EndpointType;
import com.selmevik.workflow.core.execution.options.relativity.RelativityRestVersion;
import com.selmevik.workflow.core.execution.options.relativity.restv1.EligibleObject;
import com.selmevik.workflow.core.execution.options.relativity.restv1.RelativityFieldType;
import com.selmevik.workflow.core.utils.relativity.RelativityClient;
import com.selmevik.workflow.core.utils.relativity.RelativityUtils;

import java.io.IOException;
import java.util.List;

public class RelativityDeleteScriptOperationImplementation extends RelativityDeleteScriptOperation  
{
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(RelativityDeleteScriptOperation.class);
	private transient String stageName;
	private transient double percentageComplete;

	@Override
	protected void startTriggered() throws Exception 
	{
		startTriggerThread = new Thread(() -> {
			try {
				// valueOf throws on an unknown version name, and RSAPI is rejected outright. Both
				// end in the catch below and put the operation in ERROR.
				RelativityRestVersion relativityRestVersion = RelativityRestVersion.valueOf(executionContext.evalParameters("{wfn_relativity_rest_version}", this));
				if(relativityRestVersion == RelativityRestVersion.RSAPI) {
					throw new IOException(iu.getString("Relativity.Exception.RSAPINotSupported"));
				}
				String relativityHostname = executionContext.evalParameters("{wfn_relativity_hostname}", this);
				String relativityEndpointType = executionContext.evalParameters("{wfn_relativity_endpoint_type}", this);
				String relativityUsername = executionContext.evalParameters("{wfn_relativity_username}", this);
				String relativityPassword = executionContext.evalProtectedParameter("{wfn_relativity_password}");
				// A non-numeric workspace id makes parseLong throw, which also ends in the error
				// state.
				Long relativityWorkspaceId = Long.parseLong(executionContext.evalParameters("{relativity_workspace_id}", this));
				percentageComplete = 0.25;
				// The identifier may contain workflow parameters and is replaced by its evaluated
				// value before matching.
				scriptIdentifier = executionContext.evalParameters(scriptIdentifier, this);
				
				RelativityClient relativityRestClient = RelativityClient.getInstance(relativityRestVersion, EndpointType.valueOf(relativityEndpointType), relativityHostname, relativityUsername, relativityPassword);
				
				stageName = iu.getString("RelativityDeleteScriptOperation.Stage.DeletingScript");
				
				List<EligibleObject> eligibleScripts = relativityRestClient.queryEligibleScripts(relativityWorkspaceId);
				EligibleObject eligibleScript = RelativityUtils.getInstance().filterEligibleObject(scriptIdentifier, scriptIdentifierType, eligibleScripts, RelativityFieldType.SCRIPT);
				
				// If no script matches the identifier and type, that is an error, reported with
				// the identifier.
				if(eligibleScript == null) {
					throw new IOException(iu.getFormattedString("RelativityDeleteScriptOperation.Exception.MissingScript", scriptIdentifier));
				}
				relativityRestClient.deleteScript(relativityWorkspaceId, eligibleScript.getArtifactId());
				addExecutionLog(iu.getFormattedString("RelativityDeleteScriptOperation.Log.DeletedScript", scriptIdentifier));
				
				percentageComplete = 0.99;
				trackFinished();
			} catch (Throwable e) {
				LOGGER.error("Operation unchecked exception", e);
				String message = ExceptionUtils.getExceptionPrintableMessage(e);
				exception = new Exception(message);
				executionState = ExecutionState.ERROR;
				return;
			}
		});
		startTriggerThread.setName("Selmevik - Operation " + getName());
		startTriggerThread.start();
	}
	@Override
	protected double getPercentageComplete() {
		// Fixed steps set by the worker thread: 0 before it runs, 0.25 once the parameters are
		// read, and 0.99 after the delete.
		return percentageComplete;
	}
	@Override
	public String getPrintablePercentageComplete() {
		// Gives the formatted percentage, followed by " / " and the stage name once the worker has
		// set it.
		String result = "";
		double percentageComplete = -1;
		percentageComplete = getNormalizedPercentageComplete();
		
		if(Double.isNaN(percentageComplete) == false) {
			result = String.format("%.2f%%", percentageComplete * 100);
		}
		
		if(stageName != null && stageName.length() > 0) {
			result += " / " + stageName;
		}
		return result;
	}
}
