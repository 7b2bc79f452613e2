/*
 * Connects to the Relativity REST service using workflow parameters and reads a workspace's
 * current groups. It then resolves each requested group, given by name or by artifact ID, against
 * those groups. Finally it sends back one update that adds or removes the matched groups. The work
 * runs on a background thread that writes the stage name and progress fraction, and the progress
 * getters read them. Any failure on that thread is logged and turned into an ERROR execution state
 * instead of being thrown.
 */
package com.selmevik.workflow.core.execution.operations;

import com.selmevik.automate.utils.utils.general.ExceptionUtils;
import com.selmevik.automate.utils.utils.general.FileUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.workflow.ExecutionState;
import com.selmevik.workflow.core.execution.options.legalexport.EndpointType;
import com.selmevik.workflow.core.execution.options.relativity.RelativityRestVersion;
import com.selmevik.workflow.core.execution.options.relativity.restv1.RelativityGroupAction;
import com.selmevik.workflow.core.execution.options.relativity.restv1.WorkspaceGroup;
import com.selmevik.workflow.core.execution.options.relativity.restv1.WorkspaceGroups;
import com.selmevik.workflow.core.execution.options.userelativityworkspace.RelativityIdentifierType;
import com.selmevik.workflow.core.utils.relativity.RelativityClient;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RelativityManageWorkspaceGroupsOperationImplementation extends RelativityManageWorkspaceGroupsOperation {
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(RelativityManageWorkspaceGroupsOperationImplementation.class);
	
	/**
	 * Stage text and progress fraction are written by the worker thread and read by the progress
	 * getters below.
	 */
	private transient String stageName;
	private transient double percentageComplete;
	
	@Override
	protected void startTriggered() throws Exception {
		// startTriggered returns as soon as the thread is started, and the thread reports
		// completion or failure by itself.
		startTriggerThread = new Thread(() -> {
			try {
				// An unknown version string makes valueOf throw, and the catch below turns that
				// into an ERROR state.
				RelativityRestVersion relativityRestVersion = RelativityRestVersion.valueOf(executionContext.evalParameters("{wfn_relativity_rest_version}", this));
				
				if (relativityRestVersion == RelativityRestVersion.RSAPI) {
                    throw new IOException(iu.getString("Relativity.Exception.RSAPINotSupported"));
                }
				
				String relativityHostname = executionContext.evalParameters("{wfn_relativity_hostname}", this);
				String relativityEndpointType = executionContext.evalParameters("{wfn_relativity_endpoint_type}", this);
				String relativityUsername = executionContext.evalParameters("{wfn_relativity_username}", this);
				String relativityPassword = executionContext.evalProtectedParameter("{wfn_relativity_password}");
				// The workspace ID comes from a protected parameter, and a non-numeric value fails
				// here with NumberFormatException.
				Long relativityWorkspaceArtifactId = Long.parseLong(executionContext.evalProtectedParameter("{relativity_workspace_id}"));
				
				RelativityClient relativityRestClient = RelativityClient.getInstance(
					relativityRestVersion,
					EndpointType.valueOf(relativityEndpointType),
					relativityHostname,
					relativityUsername,
					relativityPassword
				);
				
				stageName = iu.getString("RelativityManageWorkspaceGroupsOperation.Stage.GettingWorkspaceGroups");
				// Progress moves through fixed steps: 0.25 while reading groups, 0.5 while
				// building the update, and 0.99 once it is sent.
				percentageComplete = 0.25;
				
				WorkspaceGroups existingWorkspaceGroups = relativityRestClient.getWorkspaceGroups(relativityWorkspaceArtifactId);
				
				if (useWorkspaceGroupsFile) {
                    // A null file name is replaced with an empty string so evalParameters always
                    // gets a string.
                    if (workspaceGroupsFileName == null) {
                        workspaceGroupsFileName = "";
                    }

					workspaceGroupsFileName = executionContext.evalParameters(workspaceGroupsFileName, this);
					
					// The file's rows replace the configured groupSettings, so only the file's
					// groups are used in this mode.
					groupSettings = FileUtils.loadVariableColumnTsv(new File(workspaceGroupsFileName));
					addExecutionLog(iu.getFormattedString("RelativityManageWorkspaceGroupsOperation.Info.GroupSettingsFile", workspaceGroupsFileName));
				}
                
				// Every group sent carries enabled true for ADD and false for any other action.
				boolean enabled = (groupAction == RelativityGroupAction.ADD);
				List<WorkspaceGroup> evaluatedGroups = new ArrayList<WorkspaceGroup>();
				
				// Only the first column of each row is read, as the group identifier after
				// parameter evaluation.
				for (Object[] group : groupSettings) {
					String groupIdentifier = (String) group[0];
					groupIdentifier = executionContext.evalParameters(groupIdentifier, this);
                    WorkspaceGroup evaluatedWorkspaceGroup = new WorkspaceGroup();
                    evaluatedWorkspaceGroup.setEnabled(enabled);
                    evaluatedWorkspaceGroup.setArtifactId(0L);
                    // NAME and any other type except ARTIFACT_ID fall into default and are treated
                    // as a group name. The artifact ID starts as 0, which marks it as not yet
                    // resolved.
                    switch (groupIdentifierType) {
                        default:
                            evaluatedWorkspaceGroup.setName(groupIdentifier);
                            break;
                        case ARTIFACT_ID:
                            try {
                                evaluatedWorkspaceGroup.setArtifactId(Long.parseLong(groupIdentifier));
                            } catch (Exception e) {
                                // A non-numeric ID such as "abc" stops the whole run through the
                                // outer catch instead of skipping the row.
                                throw new IllegalArgumentException(iu.getFormattedString("RelativityManageWorkspaceGroupsOperation.Warning.InvalidArtifactId", groupIdentifier));
                            }
                            break;
                    }
					
					evaluatedGroups.add(evaluatedWorkspaceGroup);
				}
                
				// Fills in whichever half the user did not give: a name match copies the existing
				// artifact ID, and an ID match copies the existing name. The match is exact and
				// case-sensitive, and if several existing groups match, the last one wins.
				for (WorkspaceGroup groupToAdd : evaluatedGroups) {
					for (WorkspaceGroup existingGroup : existingWorkspaceGroups.getWorkspaceGroups()) {
                        if (groupIdentifierType == RelativityIdentifierType.NAME) {
	                        if (existingGroup.getName().equals(groupToAdd.getName())) {
	                            groupToAdd.setArtifactId(existingGroup.getArtifactId());
	                        }
                        } else {
                            if (existingGroup.getArtifactId().equals(groupToAdd.getArtifactId())) {
                                groupToAdd.setName(existingGroup.getName());
                            }
                        }
					}
				}
				
				// Deduplicates by resolved artifact ID. For example, two rows both naming a group
				// with ID 1234 send it once and log the second row as a duplicate.
				Set<Long> groupArtifactIds = new HashSet<Long>();

				stageName = iu.getString("RelativityManageWorkspaceGroupsOperation.Stage.UpdatingWorkspaceGroups");
				percentageComplete = 0.5;
				
				WorkspaceGroups updatedWorkspaceGroups = new WorkspaceGroups();
				// The last-modified value read earlier is carried into the update object sent
				// back.
				updatedWorkspaceGroups.setLastModified(existingWorkspaceGroups.getLastModified());
				for (WorkspaceGroup evaluatedGroup : evaluatedGroups) {
					// A null name or an ID still 0 means no existing group matched, so the row is
					// only warned about and left out of the update.
					if (evaluatedGroup.getName() == null || evaluatedGroup.getArtifactId() == 0) {
                        String identifier = (groupIdentifierType == RelativityIdentifierType.NAME) ? evaluatedGroup.getName() : ("" + evaluatedGroup.getArtifactId());
						addWarning(iu.getFormattedString("RelativityManageWorkspaceGroupsOperation.Warning.GroupDoesNotExist", identifier));
					} else if (groupArtifactIds.add(evaluatedGroup.getArtifactId())) {
						updatedWorkspaceGroups.getWorkspaceGroups().add(evaluatedGroup);

						if (groupAction == RelativityGroupAction.ADD) {
                            addExecutionLog(iu.getFormattedString("RelativityManageWorkspaceGroupsOperation.Info.AddingGroup", evaluatedGroup.getName()));
                        } else {
                            addExecutionLog(iu.getFormattedString("RelativityManageWorkspaceGroupsOperation.Info.RemovingGroup", evaluatedGroup.getName()));
                        }
					} else {
						addExecutionLog(iu.getFormattedString("RelativityManageWorkspaceGroupsOperation.Info.IgnoringDuplicateGroup", evaluatedGroup.getName()));
					}
				}

				stageName = iu.getString("RelativityManageWorkspaceGroupsOperation.Stage.SettingWorkspaceGroups");
				// A single call sends all resolved groups. If none resolved, the update goes out
				// with an empty list.
				relativityRestClient.setWorkspaceGroups(relativityWorkspaceArtifactId, updatedWorkspaceGroups);
				
				percentageComplete = 0.99;
				
				trackFinished();
			} catch (Throwable e) {
				LOGGER.error("Operation unchecked exception", e);
				
				String message = ExceptionUtils.getExceptionPrintableMessage(e);
				
				// Only the printable message is kept; the full stack trace goes to the log above.
				exception = new Exception(message);
				executionState = ExecutionState.ERROR;
			}
		});
		
		// The thread name includes the operation name so it can be told apart in logs and thread
		// dumps.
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
		
		// The raw fraction is normalized by the inherited method. A NaN result leaves only the
		// stage text, if any.
		percentageComplete = getNormalizedPercentageComplete();
		
		if (Double.isNaN(percentageComplete) == false) {
			// For example, 0.5 becomes "50.00%", and with a stage name the result reads "50.00% /
			// <stage>".
			result = String.format("%.2f%%", percentageComplete * 100);
		}
		
		if (stageName != null && stageName.length() > 0) {
			result = result + " / " + stageName;
		}
			
		return result;
	}
}
