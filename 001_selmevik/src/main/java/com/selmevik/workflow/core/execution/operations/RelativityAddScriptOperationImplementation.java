/*
 * Runs the add-script operation on a background thread. It resolves the connection settings and
 * workspace id from workflow parameters and rejects the RSAPI protocol. It then finds the script
 * among the eligible library scripts, optionally finds the application in the workspace, and
 * imports the script. Progress is shared with the monitoring methods through two transient fields
 * that the worker sets: a fraction and a stage label. Any failure is recorded in exception and
 * executionState instead of propagating out of startTriggered.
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

public class RelativityAddScriptOperationImplementation extends RelativityAddScriptOperation {
	 /**
	  * Logs under the settings class rather than this subclass.
	  */
	 private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(RelativityAddScriptOperation.class);

	 /**
	  * Written by the worker thread and read by getPrintablePercentageComplete. It stays null
	  * until the lookup stage starts.
	  */
	 private transient String stageName;
	 /**
	  * Holds fixed milestones only: 0 at first, 0.25 once the parameters are resolved and 0.99
	  * after the import.
	  */
	 private transient double percentageComplete;
	// Operations should implement this method
   	@Override
	protected void startTriggered() throws Exception {
		// startTriggered returns as soon as this thread starts. Completion is signalled only
		// through trackFinished, or through the ERROR state in the catch block.
		this.startTriggerThread = new Thread(() -> {
			try {
				// valueOf throws IllegalArgumentException when the evaluated text matches no
				// constant. The catch block below records it like any other failure.
				RelativityRestVersion relativityRestVersion = RelativityRestVersion.valueOf(this.executionContext.evalParameters("{wfn_relativity_rest_version}",this));
				if (relativityRestVersion == RelativityRestVersion.RSAPI)
				{
				  	throw new IOException(iu.getString("Relativity.Exception.RSAPINotSupported"));
				}
				String relativityHostname = this.executionContext.evalParameters("{wfn_relativity_hostname}",this);
				String relativityEndpointType = this.executionContext.evalParameters("{wfn_relativity_endpoint_type}",this);
				String relativityUsername = this.executionContext.evalParameters("{wfn_relativity_username}",this);
				String relativityPassword = this.executionContext.evalProtectedParameter("{wfn_relativity_password}");
				// A non-numeric workspace id throws NumberFormatException here, before any request
				// is sent.
				Long relativityWorkspaceId = Long.parseLong(this.executionContext.evalParameters("{relativity_workspace_id}",this));
				this.percentageComplete =0.25;
				// The resolved text replaces the configured value in the field. The lookup, the
				// error message and the log below all use the resolved form.
				this.scriptIdentifier=this.executionContext.evalParameters(this.scriptIdentifier, this);
				RelativityClient relativityRestClient = RelativityClient.getInstance(relativityRestVersion, EndpointType.valueOf(relativityEndpointType), relativityHostname, relativityUsername, relativityPassword);
				//add script
				this.stageName = iu.getString("RelativityAddScriptOperation.Stage.AddingScript");
				//now find this script in the eligible scripts
				List<EligibleObject> eligibleScripts = relativityRestClient.queryEligibleScriptsNoWorkspace();
				// Scripts are queried without a workspace, so the match comes from the library. A
				// null result means no eligible script matched the identifier and type.
				EligibleObject eligibleScript = RelativityUtils.getInstance().filterEligibleObject(this.scriptIdentifier, this.scriptIdentifierType, eligibleScripts, RelativityFieldType.SCRIPT);
				if (eligibleScript==null)
				{
					throw new IOException(iu.getFormattedString("RelativityAddScriptOperation.Exception.MissingScript", this.scriptIdentifier));
				}

				//optional application to link the script to
				Long relativityApplicationArtifactId = null;
				// Unlike the script identifier, the application identifier is used as entered,
				// with no parameter evaluation. When it is blank, null is passed to
				// importLibraryScript.
				if (applicationIdentifier!=null && !applicationIdentifier.trim().equals(""))
				{
					//now find this application in the eligible applications
					List<EligibleObject> eligibleApplications = relativityRestClient.queryEligibleApplications(relativityWorkspaceId);
					EligibleObject eligibleApplication = RelativityUtils.getInstance().filterEligibleObject(this.applicationIdentifier, this.applicationIdentifierType, eligibleApplications, RelativityFieldType.APPLICATION);
					if (eligibleApplication==null)
					{
						throw new IOException(iu.getFormattedString("RelativityAddScriptOperation.Exception.MissingApplication", this.applicationIdentifier));
					}
					relativityApplicationArtifactId = eligibleApplication.getArtifactId();			
				}
				
				// The returned artifact id is used only in the execution log.
				Long importArtifactId = relativityRestClient.importLibraryScript(relativityWorkspaceId, eligibleScript.getArtifactId(), relativityApplicationArtifactId);
				this.addExecutionLog(iu.getFormattedString("RelativityAddScriptOperation.Log.AddedScript", this.scriptIdentifier, String.valueOf(importArtifactId)));
				this.percentageComplete =0.99;

				// Reached only when every step above succeeded. Any exception jumps to the catch
				// block and skips it.
				this.trackFinished();
			} catch (Throwable ex) {
				LOGGER.error("Operation unchecked exception", ex);
				String message = com.selmevik.automate.utils.utils.general.ExceptionUtils.getExceptionPrintableMessage(ex);	
				this.exception = new Exception(message);
				this.executionState = com.selmevik.automate.utils.workflow.ExecutionState.ERROR;
			}
		}
		);
		this.startTriggerThread.setName("Selmevik - Operation " + this.getName());
		this.startTriggerThread.start();
	}
   	
	// Operations should fill this method
	@Override		
	protected double getPercentageComplete() {
		return this.percentageComplete;
	}
	// Operations can use the default below
	@Override		
	public String getPrintablePercentageComplete() {
		// For example, a normalized value of 0.25 with the adding-script stage set gives "25.00% /
		// " followed by the stage text. A NaN value leaves the result starting with " / ".
		String result = "";
		double percentageComplete = -1; 
		percentageComplete = this.getNormalizedPercentageComplete();
		if (!Double.isNaN(percentageComplete)) {
			result = String.format("%.2f%%",(percentageComplete * 100)); 
		}
		if ((this.stageName != null) && (this.stageName.length()>0)) {
			result = result + " / " + this.stageName;
		}
		return result;
	}
}
