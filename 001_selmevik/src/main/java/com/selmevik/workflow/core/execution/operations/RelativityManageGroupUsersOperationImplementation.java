/*
 * Runs on a background thread and connects with the Relativity settings held in workflow
 * parameters. It finds the target group by artifact id or by name, then resolves each listed user
 * against the full user list with the shared findUser lookup. Users are sorted in one pass:
 * unknown ones give a warning, ones whose membership already matches the action are logged and
 * skipped, and repeats of the same artifact id are dropped. The remaining users are sent in a
 * single add or remove call. stageName and percentageComplete are written by the worker and read
 * by the progress methods.
 */
package com.selmevik.workflow.core.execution.operations;

import com.selmevik.automate.utils.utils.general.ExceptionUtils;
import com.selmevik.automate.utils.utils.general.FileUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.workflow.ExecutionState;
import com.selmevik.workflow.core.execution.options.legalexport.EndpointType;
import com.selmevik.workflow.core.execution.options.relativity.RelativityRestVersion;
import com.selmevik.workflow.core.execution.options.relativity.restv1.EligibleObject;
import com.selmevik.workflow.core.execution.options.relativity.restv1.RelativityBasicUser;
import com.selmevik.workflow.core.execution.options.relativity.restv1.RelativityGroupAction;
import com.selmevik.workflow.core.execution.options.userelativityworkspace.RelativityIdentifierType;
import com.selmevik.workflow.core.utils.relativity.RelativityClient;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Adds the listed users to a Relativity group, or removes them from it, on a background thread.
 * Users already in the group are not added again, and users not in it are not removed.
 */
public class RelativityManageGroupUsersOperationImplementation extends RelativityManageGroupUsersOperation {

	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(RelativityManageGroupUsersOperationImplementation.class);

	private transient String stageName;
	private transient double percentageComplete;

	@Override
	protected void startTriggered() throws Exception {
		// All work, including parameter evaluation, runs on the worker, so failures end up in the
		// catch below instead of being thrown from this method.
		startTriggerThread = new Thread(() -> {
			try {
				RelativityRestVersion relativityRestVersion = RelativityRestVersion.valueOf(executionContext.evalParameters("{wfn_relativity_rest_version}", this));
				// The RSAPI version is refused before any connection is made.
				if (relativityRestVersion == RelativityRestVersion.RSAPI) {
					throw new IOException(iu.getString("Relativity.Exception.RSAPINotSupported"));
				}
				String relativityHostname = executionContext.evalParameters("{wfn_relativity_hostname}", this);
				String relativityEndpointType = executionContext.evalParameters("{wfn_relativity_endpoint_type}", this);
				String relativityUsername = executionContext.evalParameters("{wfn_relativity_username}", this);
				// Unlike the other connection settings, the password goes through
				// protected-parameter evaluation.
				String relativityPassword = executionContext.evalProtectedParameter("{wfn_relativity_password}");

				String evaluatedGroupIdentifier = executionContext.evalParameters(groupIdentifier, this);

				RelativityClient relativityRestClient = RelativityClient.getInstance(relativityRestVersion,
						EndpointType.valueOf(relativityEndpointType), relativityHostname, relativityUsername, relativityPassword);

				stageName = iu.getString("RelativityManageGroupUsersOperation.Stage.GettingGroup");
				percentageComplete = 0.2;
				Long groupArtifactId = null;
				// Eligible groups are scanned in order and the first match is used. For
				// ARTIFACT_ID the identifier is trimmed and compared with the id as text, so "
				// 1017 " matches id 1017. Names must match exactly, without trimming.
				for (EligibleObject group : relativityRestClient.queryEligibleGroups(null)) {
					if (groupIdentifierType == RelativityIdentifierType.ARTIFACT_ID
							? String.valueOf(group.getArtifactId()).equals(evaluatedGroupIdentifier.trim())
							: evaluatedGroupIdentifier.equals(group.getName())) {
						groupArtifactId = group.getArtifactId();
						break;
					}
				}
				// When no group matches, the operation stops with an error before any user is
				// read.
				if (groupArtifactId == null) {
					throw new IOException(iu.getFormattedString("RelativityManageGroupUsersOperation.Exception.GroupDoesNotExist", evaluatedGroupIdentifier));
				}

				// When a file is used, its rows replace userSettings and the first column of each
				// row is the identifier; a null file name is treated as empty before evaluation.
				if (useUserGroupsFile) {
					if (userGroupsFileName == null) {
						userGroupsFileName = "";
					}
					userGroupsFileName = executionContext.evalParameters(userGroupsFileName, this);
					userSettings = FileUtils.loadVariableColumnTsv(new File(userGroupsFileName));
					addExecutionLog(iu.getFormattedString("RelativityManageGroupUsersOperation.Log.UserSettingsFile", userGroupsFileName));
				}

				stageName = iu.getString("RelativityManageGroupUsersOperation.Stage.GettingUsers");
				percentageComplete = 0.4;
				List<RelativityBasicUser> relativityBasicUsers = relativityRestClient.queryUsers();
				// Group members are listed by e-mail address.
				Set<String> memberEmails = new HashSet<>();
				for (EligibleObject member : relativityRestClient.queryGroupMembers(groupArtifactId)) {
					memberEmails.add(member.getName());
				}

				List<RelativityBasicUser> users = new ArrayList<>();
				Set<Long> userArtifactIds = new HashSet<>();
				for (Object[] row : userSettings) {
					String userIdentifier = executionContext.evalParameters((String) row[0], this);
					RelativityBasicUser user = RelativityManageUsersOperationImplementation.findUser(relativityBasicUsers, userIdentifierType, userIdentifier);
					if (user == null) {
						addWarning(iu.getFormattedString("RelativityManageUsersOperation.Warning.UserDoesNotExist", userIdentifier));
					} else if (memberEmails.contains(user.getEmail()) == (groupUserAction == RelativityGroupAction.ADD)) {
						addExecutionLog(groupUserAction == RelativityGroupAction.ADD
								? iu.getFormattedString("RelativityManageGroupUsersOperation.Log.AlreadyMember", user.getEmail())
								: iu.getFormattedString("RelativityManageGroupUsersOperation.Log.NotMember", user.getEmail()));
					} else if (userArtifactIds.add(user.getArtifactId())) {
						users.add(user);
					}
				}

				stageName = iu.getString("RelativityManageGroupUsersOperation.Stage.UpdatingGroup");
				percentageComplete = 0.7;
				// With nothing left to change no request is made, but a count of zero is still
				// logged.
				if (!users.isEmpty()) {
					if (groupUserAction == RelativityGroupAction.ADD) {
						relativityRestClient.addUsersToGroup(groupArtifactId, users);
					} else {
						relativityRestClient.removeUsersFromGroup(groupArtifactId, users);
					}
				}
				addExecutionLog(groupUserAction == RelativityGroupAction.ADD
						? iu.getNumeralFormattedString("RelativityManageGroupUsersOperation.Log.AddedUsers", users.size(), evaluatedGroupIdentifier)
						: iu.getNumeralFormattedString("RelativityManageGroupUsersOperation.Log.RemovedUsers", users.size(), evaluatedGroupIdentifier));

				percentageComplete = 0.99;
				trackFinished();
			} catch (Throwable e) {
				LOGGER.error("Operation unchecked exception", e);
				// The error is rewrapped with only its printable message, so callers see that text
				// rather than the original exception type.
				exception = new Exception(ExceptionUtils.getExceptionPrintableMessage(e));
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
		// When the value is NaN no percentage is shown, and the result is only " / " followed by
		// the stage.
		double percentageComplete = getNormalizedPercentageComplete();
		if (!Double.isNaN(percentageComplete)) {
			result = String.format("%.2f%%", percentageComplete * 100);
		}
		if (stageName != null && stageName.length() > 0) {
			result = result + " / " + stageName;
		}
		return result;
	}
}
