/*
 * Runs on a background thread: it reads the connection settings from workflow parameters, builds a
 * client, optionally loads the user list from a TSV file and fetches all users once. Each row's
 * identifier is evaluated and resolved with findUser, and unknown users give a warning and are
 * skipped. DELETE removes the user by artifact id. ENABLE and DISABLE fetch the user's full
 * properties and send them back with the access flag set. A stop request is honoured between rows,
 * so users already changed stay changed.
 */
package com.selmevik.workflow.core.execution.operations;

import com.selmevik.automate.utils.utils.general.ExceptionUtils;
import com.selmevik.automate.utils.utils.general.FileUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.workflow.ExecutionState;
import com.selmevik.workflow.core.execution.options.legalexport.EndpointType;
import com.selmevik.workflow.core.execution.options.relativity.RelativityRestVersion;
import com.selmevik.workflow.core.execution.options.relativity.restv1.RelativityBasicUser;
import com.selmevik.workflow.core.execution.options.relativity.restv1.RelativityUser;
import com.selmevik.workflow.core.execution.options.relativity.restv1.RelativityUserAction;
import com.selmevik.workflow.core.execution.options.userelativityworkspace.RelativityIdentifierType;
import com.selmevik.workflow.core.utils.relativity.RelativityClient;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Enables, disables or deletes each listed Relativity user on a background thread. Users that
 * cannot be found are reported as warnings and skipped.
 */
public class RelativityManageUsersOperationImplementation extends RelativityManageUsersOperation {

	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(RelativityManageUsersOperationImplementation.class);

	private transient String stageName;
	private transient double percentageComplete;

	@Override
	protected void startTriggered() throws Exception {
		// The caller returns as soon as the thread starts; errors reach it through the exception
		// and executionState fields instead.
		startTriggerThread = new Thread(() -> {
			try {
				RelativityRestVersion relativityRestVersion = RelativityRestVersion.valueOf(executionContext.evalParameters("{wfn_relativity_rest_version}", this));
				if (relativityRestVersion == RelativityRestVersion.RSAPI) {
					throw new IOException(iu.getString("Relativity.Exception.RSAPINotSupported"));
				}
				String relativityHostname = executionContext.evalParameters("{wfn_relativity_hostname}", this);
				String relativityEndpointType = executionContext.evalParameters("{wfn_relativity_endpoint_type}", this);
				String relativityUsername = executionContext.evalParameters("{wfn_relativity_username}", this);
				String relativityPassword = executionContext.evalProtectedParameter("{wfn_relativity_password}");

				RelativityClient relativityRestClient = RelativityClient.getInstance(relativityRestVersion,
						EndpointType.valueOf(relativityEndpointType), relativityHostname, relativityUsername, relativityPassword);

				// The file's rows replace userSettings; a null name becomes empty before
				// evaluation.
				if (useUserSettingsFile) {
					if (userSettingsFileName == null) {
						userSettingsFileName = "";
					}
					userSettingsFileName = executionContext.evalParameters(userSettingsFileName, this);
					userSettings = FileUtils.loadVariableColumnTsv(new File(userSettingsFileName));
					addExecutionLog(iu.getFormattedString("RelativityManageUsersOperation.Log.UserSettingsFile", userSettingsFileName));
				}

				stageName = iu.getString("RelativityManageUsersOperation.Stage.GettingUsers");
				// Progress moves only between fixed stages: 0.25 while users are fetched, 0.5 for
				// the whole update loop and 0.99 at the end.
				percentageComplete = 0.25;
				List<RelativityBasicUser> relativityBasicUsers = relativityRestClient.queryUsers();

				stageName = iu.getString("RelativityManageUsersOperation.Stage.UpdatingUsers");
				percentageComplete = 0.5;
				for (Object[] row : userSettings) {
					// Checked before each row, so after a stop the earlier rows remain applied and
					// the later rows are left untouched.
					if (stopRequested) {
						trackStopped();
						return;
					}
					// Each identifier is itself evaluated, so rows may contain parameters.
					String userIdentifier = executionContext.evalParameters((String) row[0], this);
					RelativityBasicUser user = findUser(relativityBasicUsers, userIdentifierType, userIdentifier);
					if (user == null) {
						addWarning(iu.getFormattedString("RelativityManageUsersOperation.Warning.UserDoesNotExist", userIdentifier));
						continue;
					}
					if (userAction == RelativityUserAction.DELETE) {
						relativityRestClient.deleteUser(user.getArtifactId());
						addExecutionLog(iu.getFormattedString("RelativityManageUsersOperation.Log.DeletedUser", new Object[] {user.getEmail(), user.getArtifactId()}));
					} else {
						// The whole user is sent back, with only its access flag changed.
						RelativityUser relativityUser = new RelativityUser(relativityRestClient.getRelativityUserProperties(user.getArtifactId()), true);
						// The artifact id is passed as text because this setter takes a String.
						relativityUser.setArtifactId(String.valueOf(user.getArtifactId()));
						relativityUser.setRelativityAccess(userAction == RelativityUserAction.ENABLE);
						if (userAction == RelativityUserAction.ENABLE) {
							relativityRestClient.enableUser(relativityUser);
							addExecutionLog(iu.getFormattedString("RelativityManageUsersOperation.Log.EnabledUser", new Object[] {user.getEmail(), user.getArtifactId()}));
						} else {
							relativityRestClient.disableUser(relativityUser);
							addExecutionLog(iu.getFormattedString("RelativityManageUsersOperation.Log.DisabledUser", new Object[] {user.getEmail(), user.getArtifactId()}));
						}
					}
				}

				percentageComplete = 0.99;
				trackFinished();
			} catch (Throwable e) {
				LOGGER.error("Operation unchecked exception", e);
				// Only the printable message is kept in the stored exception.
				exception = new Exception(ExceptionUtils.getExceptionPrintableMessage(e));
				executionState = ExecutionState.ERROR;
			}
		});
		startTriggerThread.setName("Selmevik - Operation " + getName());
		startTriggerThread.start();
	}

	/**
	 * ARTIFACT_ID matches the artifact id, NAME the full name and every other type the e-mail, all
	 * exactly. The first match wins; null when none matches, or when an artifact id is not a number.
	 */
	static RelativityBasicUser findUser(List<RelativityBasicUser> users, RelativityIdentifierType identifierType, String identifier) {
		// This variable stays null for the other identifier types, which never read it in the
		// loop. The method is also called by the group-membership operation, so any change to
		// matching affects both operations.
		Long artifactId = null;
		if (identifierType == RelativityIdentifierType.ARTIFACT_ID) {
			try {
				// Only ids are trimmed, so " 1042 " finds id 1042, while names and e-mails must
				// match character for character.
				artifactId = Long.parseLong(identifier.trim());
			} catch (NumberFormatException e) {
				// An id that cannot be parsed means no match, so no exception reaches the caller.
				return null;
			}
		}
		for (RelativityBasicUser user : users) {
			switch (identifierType) {
				case ARTIFACT_ID:
					if (artifactId.equals(user.getArtifactId())) {
						return user;
					}
					break;
				case NAME:
					if (identifier.equals(user.getFullName())) {
						return user;
					}
					break;
				default:
					if (identifier.equals(user.getEmail())) {
						return user;
					}
					break;
			}
		}
		return null;
	}

	@Override
	protected double getPercentageComplete() {
		// Returns the last stage value written by the worker.
		return percentageComplete;
	}

	@Override
	public String getPrintablePercentageComplete() {
		String result = "";
		// When the value is NaN no percentage is shown, only " / " and the stage.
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
