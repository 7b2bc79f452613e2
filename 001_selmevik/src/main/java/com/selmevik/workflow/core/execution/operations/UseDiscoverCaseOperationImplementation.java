/*
 * Runs a case-setup operation on a background thread. It resolves its parameters, checks the API
 * token, connects a REST client, and finds a case by ID, name or name regex, or clones one from a
 * source case when the lookup finds nothing and cloning is enabled. It can then wait for the case
 * to become active, assign the current user to the case and to a case group, and probe write
 * access to a Windows file repository. The worker publishes its results as execution parameters
 * and reports progress through two volatile fields that other threads read through the progress
 * getters. A stop request during the wait ends via trackStopped, success ends via trackFinished,
 * and any throwable sets the ERROR state.
 */
package com.selmevik.workflow.core.execution.operations;

import com.selmevik.automate.utils.exceptions.ParameterException;
import com.selmevik.automate.utils.utils.general.ExceptionUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.workflow.ExecutionState;
import com.selmevik.automate.utils.workflow.StaticParameter;
import com.selmevik.workflow.core.execution.options.usediscovercase.DiscoverFileRepositoryType;
import com.selmevik.workflow.core.execution.options.usediscovercase.DiscoverIdentifierType;
import com.selmevik.workflow.core.utils.discover.DiscoverCaseDoesNotExistException;
import com.selmevik.workflow.core.utils.discover.DiscoverError;
import com.selmevik.workflow.core.utils.discover.DiscoverErrors;
import com.selmevik.workflow.core.utils.discover.DiscoverRestClient;
import com.selmevik.workflow.core.utils.discover.DiscoverRestException;
import com.selmevik.workflow.core.utils.discover.responses.Case;
import com.selmevik.workflow.core.utils.discover.responses.Group;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Pattern;

import org.apache.commons.lang3.NotImplementedException;

/**
 * Use Discover Case operation implementation, which keeps its progress as a transient execution state and runs the operation in a separate
 * thread when started.
 */
public class UseDiscoverCaseOperationImplementation extends UseDiscoverCaseOperation {
	/**
	 * The logger is keyed on the parent class UseDiscoverCaseOperation, so log entries appear
	 * under that name.
	 */
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(UseDiscoverCaseOperation.class);

	/**
	 * Written by the worker thread and read by getPrintablePercentageComplete on other threads,
	 * hence volatile; an empty value means no stage suffix is shown.
	 */
	private transient volatile String stageName;

	/**
	 * Fraction of the work done, set in steps: 0.30 after connecting, 0.40 once the case is known,
	 * 0.40 to 0.80 during the wait, and 0.80 before the repository test.
	 */
	private transient volatile double percentageComplete;

	@Override
	public void startTriggered() throws Exception {
		// The method returns as soon as the thread starts; callers learn the outcome only through
		// executionState, exception and the progress getters.
		startTriggerThread = new Thread(() -> {
			try {
				// Clears any earlier stage so the printable progress shows only the percentage
				// until the first stage is set.
				stageName = "";

				// Getting the API Key from the protected parameter and validating it
				connectApiUrl = executionContext.evalParameters(connectApiUrl, this);
				// An empty token fails the operation before any network call, as does one starting
				// with '{', the brace form parameter names take in this code.
				apiToken = executionContext.evalProtectedParameter(apiToken);
				if ((apiToken.length() == 0) || (apiToken.startsWith("{"))) {
					throw new ParameterException(iu.getString("UseDiscoverCaseOperation.Error.DiscoverApiKeyIsInvalid"));
				}

				// Each field is overwritten with its evaluated value, so every later read in this
				// run sees the resolved text.
				caseIdentifier = executionContext.evalParameters(caseIdentifier, this);
				clonedCaseName = executionContext.evalParameters(clonedCaseName, this);
				clonedCaseDescription = executionContext.evalParameters(clonedCaseDescription, this);
				cloneSourceCaseIdentifier = executionContext.evalParameters(cloneSourceCaseIdentifier, this);
				clonedCaseOrgIdentifier = executionContext.evalParameters(clonedCaseOrgIdentifier, this);
				caseUserGroupIdentifier = executionContext.evalParameters(caseUserGroupIdentifier, this);

				// Register the connectApiUrl and apitoken as Selmevik parameters
				executionContext.getExecutionBuiltInParameters().put(new StaticParameter("{wfn_discover_connect_api_url}", connectApiUrl));
				// The URL and token go into the execution's built-in parameters, where other code
				// reading the execution context can find them.
				executionContext.getExecutionBuiltInParameters().put(new StaticParameter("{wfn_discover_api_token_protected}", apiToken));

				DiscoverRestClient discoverRestClient = new DiscoverRestClient(connectApiUrl, apiToken);

				try {
					// A failed version query is not fatal: {discover_version} becomes "unknown"
					// and a warning is added instead.
					String discoverVersion = discoverRestClient.getVersion();
					addExecutionLog(iu.getFormattedString("UseDiscoverCaseOperation.Log.DiscoverServiceVersion", discoverVersion));

					executionContext.getExecutionCustomParameters().put(new StaticParameter("{discover_version}", discoverVersion));
				} catch (DiscoverRestException e) {
					// This is not critical, so just display a warning
					executionContext.getExecutionCustomParameters().put(new StaticParameter("{discover_version}", "unknown"));
					addWarning(iu.getFormattedString("UseDiscoverCaseOperation.Warning.CannotDetermineServiceVersion", e.getMessage()));
				}

				percentageComplete = 0.30;
				stageName = iu.getString("UseDiscoverCaseOperation.Stage.GettingCase");

				Case discoverCase = null;
				try {
					// Every branch that finds a case publishes {discover_case_id} and
					// {discover_case_name}. A lookup that finds nothing jumps to the catch below.
					// For ID, a non-numeric identifier such as "abc" raises NumberFormatException,
					// which skips that catch and fails the whole operation.
					switch (caseIdentifierType) {
						case ID: {
							int caseId = Integer.parseInt(caseIdentifier);

							addExecutionLog(iu.getFormattedString("UseDiscoverCaseOperation.Log.CaseId", caseId));

							discoverCase = discoverRestClient.getCase(caseId);

							addExecutionLog(iu.getFormattedString("UseDiscoverCaseOperation.Log.CaseName", discoverCase.getName()));

							executionContext.getExecutionCustomParameters().put(new StaticParameter("{discover_case_id}", String.valueOf(discoverCase.getId())));
							executionContext.getExecutionCustomParameters().put(new StaticParameter("{discover_case_name}", discoverCase.getName()));

							break;
						}
						case NAME: {
							addExecutionLog(iu.getFormattedString("UseDiscoverCaseOperation.Log.CaseName", caseIdentifier));

							discoverCase = discoverRestClient.getCase(caseIdentifier);

							addExecutionLog(iu.getFormattedString("UseDiscoverCaseOperation.Log.CaseId", discoverCase.getId()));

							executionContext.getExecutionCustomParameters().put(new StaticParameter("{discover_case_id}", String.valueOf(discoverCase.getId())));
							executionContext.getExecutionCustomParameters().put(new StaticParameter("{discover_case_name}", discoverCase.getName()));

							break;
						}
						case NAME_REGEX: {
							addExecutionLog(iu.getFormattedString("UseDiscoverCaseOperation.Log.CaseNameRegex", caseIdentifier));

							// An invalid regex throws PatternSyntaxException, which only the outer
							// Throwable handler catches.
							discoverCase = discoverRestClient.getCase(Pattern.compile(caseIdentifier));

							addExecutionLog(iu.getFormattedString("UseDiscoverCaseOperation.Log.CaseName", discoverCase.getName()));
							addExecutionLog(iu.getFormattedString("UseDiscoverCaseOperation.Log.CaseId", discoverCase.getId()));

							executionContext.getExecutionCustomParameters().put(new StaticParameter("{discover_case_id}", String.valueOf(discoverCase.getId())));
							executionContext.getExecutionCustomParameters().put(new StaticParameter("{discover_case_name}", discoverCase.getName()));

							break;
						}
						default:
							throw new NotImplementedException("Case identifier type " + caseIdentifierType + " not supported");
					}
				} catch (DiscoverCaseDoesNotExistException e) {
					// If cloning of the case is requested in case it does not exist create it
					if (cloneCaseIfNotExists) {
						// Reached only when the first lookup found no case; with cloning off, the
						// else branch turns the miss into a DiscoverRestException whose message
						// fits the identifier type.
						addExecutionLog(iu.getString("UseDiscoverCaseOperation.Log.CouldNotFindCaseCloning"));

						stageName = iu.getString("UseDiscoverCaseOperation.Stage.GettingSourceCase");

						Case discoverSourceCase = null;
						// Get the source case id
						switch (cloneSourceCaseIdentifierType) {

							// A missing source case is rethrown as a DiscoverRestException, so
							// this miss is not treated as "clone needed".
							case ID: {
								try {
									int sourceCaseId = Integer.parseInt(cloneSourceCaseIdentifier);

									addExecutionLog(iu.getFormattedString("UseDiscoverCaseOperation.Log.SourceCaseId", sourceCaseId));

									discoverSourceCase = discoverRestClient.getCase(sourceCaseId);

									addExecutionLog(iu.getFormattedString("UseDiscoverCaseOperation.Log.SourceCaseName", discoverSourceCase.getName()));
								} catch (DiscoverCaseDoesNotExistException ex) {
									throw new DiscoverRestException(
											new DiscoverErrors(new DiscoverError(iu.getFormattedString("DiscoverRestClient.Error.CannotFindCaseWithId", cloneSourceCaseIdentifier))));
								}

								break;
							}

							case NAME: {
								try {
									addExecutionLog(iu.getFormattedString("UseDiscoverCaseOperation.Log.SourceCaseName", cloneSourceCaseIdentifier));

									discoverSourceCase = discoverRestClient.getCase(cloneSourceCaseIdentifier);

									addExecutionLog(iu.getFormattedString("UseDiscoverCaseOperation.Log.SourceCaseId", discoverSourceCase.getId()));
								} catch (DiscoverCaseDoesNotExistException ex) {
									throw new DiscoverRestException(
											new DiscoverErrors(new DiscoverError(iu.getFormattedString("DiscoverRestClient.Error.CannotFindCaseWithName", cloneSourceCaseIdentifier))));
								}

								break;
							}

							default:
								// Don't care...
						}

						// Get the organization id, if provided
						Integer organizationId = null;
						// The organization is optional: a blank identifier leaves organizationId
						// null, and the clone request receives null.
						if (clonedCaseOrgIdentifier.trim().length() > 0) {
							stageName = iu.getString("UseDiscoverCaseOperation.Stage.GettingOrganization");
							switch (clonedCaseOrgIdentifierType) {
								// The numeric ID is used as given; getOrgName only confirms that
								// the organization exists and logs its name, and a miss becomes a
								// "cannot find organization" error.
								case ID: {
									try {
										organizationId = Integer.parseInt(clonedCaseOrgIdentifier);

										addExecutionLog(iu.getFormattedString("UseDiscoverCaseOperation.Log.OrganizationId", organizationId));

										String organizationName = discoverRestClient.getOrgName(organizationId);

										addExecutionLog(iu.getFormattedString("UseDiscoverCaseOperation.Log.OrganizationName", organizationName));
									} catch (DiscoverCaseDoesNotExistException ex) {
										throw new DiscoverRestException(new DiscoverErrors(
												new DiscoverError(iu.getFormattedString("DiscoverRestClient.Error.CannotFindOrganizationWithId", clonedCaseOrgIdentifier))));
									}

									break;
								}

								case NAME: {
									try {
										addExecutionLog(iu.getFormattedString("UseDiscoverCaseOperation.Log.OrganizationName", clonedCaseOrgIdentifier));

										organizationId = discoverRestClient.getOrgId(clonedCaseOrgIdentifier);

										addExecutionLog(iu.getFormattedString("UseDiscoverCaseOperation.Log.OrganizationId", organizationId));
									} catch (DiscoverCaseDoesNotExistException ex) {
										throw new DiscoverRestException(new DiscoverErrors(
												new DiscoverError(iu.getFormattedString("DiscoverRestClient.Error.CannotFindOrganizationWithName", clonedCaseOrgIdentifier))));
									}

									break;
								}

								default:
									break;
							}
						}

						// The clone takes the identifier as its name for ID and NAME, so "Matter
						// 7" looked up by name yields a clone named "Matter 7", and ID 42 yields
						// one named "42". A regex is not a usable name, so NAME_REGEX uses
						// clonedCaseName.
						String caseName = caseIdentifier;
						if (caseIdentifierType.equals(DiscoverIdentifierType.NAME_REGEX)) {
							caseName = clonedCaseName;
						}

						addExecutionLog(iu.getFormattedString("UseDiscoverCaseOperation.Log.RequestedCloneCaseName", caseName));

						// Clone the source case
						discoverCase = discoverRestClient.caseClone(caseName, clonedCaseDescription, organizationId, discoverSourceCase.getId(), clonedCaseScheduleMetrics);

						addExecutionLog(iu.getFormattedString("UseDiscoverCaseOperation.Log.CaseId", discoverCase.getId()));
						addExecutionLog(iu.getFormattedString("UseDiscoverCaseOperation.Log.CaseName", discoverCase.getName()));

						executionContext.getExecutionCustomParameters().put(new StaticParameter("{discover_case_id}", String.valueOf(discoverCase.getId())));
						executionContext.getExecutionCustomParameters().put(new StaticParameter("{discover_case_name}", discoverCase.getName()));
					} else {
						switch (caseIdentifierType) {
							case ID:
								throw new DiscoverRestException(new DiscoverErrors(new DiscoverError(iu.getFormattedString("DiscoverRestClient.Error.CannotFindCaseWithId", caseIdentifier))));

							case NAME:
								throw new DiscoverRestException(new DiscoverErrors(new DiscoverError(iu.getFormattedString("DiscoverRestClient.Error.CannotFindCaseWithName", caseIdentifier))));

							case NAME_REGEX:
								throw new DiscoverRestException(
										new DiscoverErrors(new DiscoverError(iu.getFormattedString("DiscoverRestClient.Error.CannotFindCaseWithNameRegex", caseIdentifier))));

							default:
								// Don't care...
						}
					}
				}

				percentageComplete = 0.40;

				boolean caseIsActive = false;

				// An API error on this check is logged and counted as inactive, so it leads into
				// the wait when waiting is enabled rather than failing.
				try {
					caseIsActive = discoverRestClient.getCaseActive(discoverCase.getId());
				} catch (DiscoverRestException ex) {
					caseIsActive = false;
					LOGGER.warn("Discover API error", ex);
				}

				// Wait for the case to be ready if requested to do so
				if (waitForCaseToBeActive && (!caseIsActive)) {
					// The timeout is in minutes and is converted to milliseconds, so 30 becomes
					// 1,800,000 ms.
					long duration = waitForCaseToBeActiveTimeout * 60 * 1000;
					long startTime = System.currentTimeMillis();
					long timeoutTime = startTime + duration;

					/*
					 * Show the remaining wait time in minutes as the stage name
					 */
					long minutesRemaining = (Math.max(0, timeoutTime - System.currentTimeMillis()) / 1000) / 60;
					// Integer division rounds down, so 90,000 ms left shows as 1 minute and
					// anything under 60 s shows as 0.
					stageName = iu.getNumeralString("UseDiscoverCaseOperation.Log.WaitingForCaseToBeActive", minutesRemaining);

					addExecutionLog(iu.getNumeralString("UseDiscoverCaseOperation.Log.WaitForCaseToBeActive", waitForCaseToBeActiveTimeout));

					// The stop flag is checked before each 5-second sleep, so a stop takes effect
					// within about one interval and returns without calling trackFinished.
					while (!caseIsActive) {
						// Check if the job was stopped
						if (stopRequested) {
							trackStopped();
							return;
						}

						// Sleep for 5 seconds
						Thread.sleep(5 * 1000);

						minutesRemaining = (Math.max(0, timeoutTime - System.currentTimeMillis()) / 1000) / 60;
						stageName = iu.getNumeralString("UseDiscoverCaseOperation.Log.WaitingForCaseToBeActive", minutesRemaining);

						// Elapsed time over the whole wait maps into the 0.40 to 0.80 band: 15 of
						// 30 minutes gives 0.5 and thus 0.60.
						double waitPercentageComplete = Math.max(0.0, ((double) (System.currentTimeMillis() - startTime) / duration));
						percentageComplete = 0.40 + (waitPercentageComplete * 0.40);

						try {
							// As before the loop, a polling error counts as inactive rather than
							// ending the wait.
							caseIsActive = discoverRestClient.getCaseActive(discoverCase.getId());
							LOGGER.info("Case active: " + caseIsActive);
						} catch (DiscoverRestException ex) {
							caseIsActive = false;
							LOGGER.warn("Discover API error", ex);
						}

						// This check runs after the poll, so reaching the deadline fails the
						// operation unless the last poll reported active.
						if (!caseIsActive && (System.currentTimeMillis() >= timeoutTime)) {
							throw new IOException(iu.getFormattedString("UseDiscoverCaseOperation.Log.CaseNotActive", caseIdentifier));
						}
					}
				}

				// The current user ID is fetched once, and only when some assignment is requested;
				// a failure here is outside both try blocks and fails the operation.
				if (assignUserToCase || assignUserToGroup) {
					int currentUserId = discoverRestClient.getMeId();

					// Assign User into case
					try {
						// The case and group assignments sit in separate try blocks, so a failure
						// in one becomes a warning and the other still runs.
						if (assignUserToCase) {
							stageName = iu.getString("UseDiscoverCaseOperation.Stage.AssigningUser");

							addExecutionLog(iu.getFormattedString("UseDiscoverCaseOperation.Log.AssignUserToCaseCategory", currentUserId, assignUserToCaseCategory.toConnectApiString()));

							discoverRestClient.userCaseAssign(currentUserId, discoverCase.getId(), assignUserToCaseCategory);
						}
					} catch (Exception e) {
						// Add a warning but no die
						LOGGER.error("Cannot assign user case", e);
						addWarning(iu.getFormattedString("UseDiscoverCaseOperation.Log.AssignUserWarning", ExceptionUtils.getExceptionPrintableMessage(e)));
					}

					// Assign User into group
					try {
						if (assignUserToGroup) {
							stageName = iu.getString("UseDiscoverCaseOperation.Stage.AssigningUser");

							int groupId = 0;
							// A NAME identifier is resolved to a group within this case; any other
							// type is parsed as a numeric group ID.
							if (caseUserGroupIdentifierType.equals(DiscoverIdentifierType.NAME)) {
								Group group = discoverRestClient.getCaseGroup(discoverCase.getId(), caseUserGroupIdentifier);
								groupId = group.getId();

								addExecutionLog(iu.getFormattedString("UseDiscoverCaseOperation.Log.AssigningUserToGroup", currentUserId, caseUserGroupIdentifier));
							} else {
								// caseUserGroupIdentifierType is DiscoverIdentifierType.ID
								groupId = Integer.parseInt(caseUserGroupIdentifier);
								addExecutionLog(iu.getFormattedString("UseDiscoverCaseOperation.Log.AssigningUserToGroupId", currentUserId, groupId));
							}

							discoverRestClient.userGroupAssign(currentUserId, discoverCase.getId(), groupId);
						}
					} catch (Exception e) {
						// Add a warning but no die
						LOGGER.error("Cannot assign user group", e);
						addWarning(iu.getFormattedString("UseDiscoverCaseOperation.Log.AssignUserWarning", ExceptionUtils.getExceptionPrintableMessage(e)));
					}

				}

				// Expose discover file repository as Selmevik parameter
				executionContext.getExecutionBuiltInParameters().put(new StaticParameter("{wfn_discover_file_repository_type}", discoverFileRepositoryType.name()));

				// Only the WINDOWS repository type is probed; the type name is published as a
				// parameter before this check, whatever the type.
				if (discoverFileRepositoryType.equals(DiscoverFileRepositoryType.WINDOWS)) {
					// Test access to the Windows file repository
					percentageComplete = 0.80;
					stageName = iu.getString("UseDiscoverCaseOperation.Stage.TestingRepositoryAccess");

					windowsFileRepository = executionContext.evalParameters(windowsFileRepository, this);

					// The absolute form of this path is published as a parameter before the probe,
					// so it is set even if the probe then fails.
					Path repositoryPath = Paths.get(windowsFileRepository);

					executionContext.getExecutionBuiltInParameters().put(new StaticParameter("{wfn_discover_windows_file_repository}", repositoryPath.toFile().getAbsolutePath()));

					// Simple test that exercise open and listing folders and getting some basic info
					Files.list(repositoryPath).close();

					// The probe lists the folder, then creates and removes a test subfolder, which
					// shows that the account can read, create and delete there. A leftover test
					// folder that is not empty makes deleteIfExists throw
					// DirectoryNotEmptyException, which fails the operation.
					Path uploadTestFolder = repositoryPath.resolve("SelmevikUploadTest");

					// If test folder already exists, delete it
					Files.deleteIfExists(uploadTestFolder);

					Files.createDirectory(uploadTestFolder);

					if (!Files.exists(uploadTestFolder)) {
						throw new IOException("Cannot create folder " + uploadTestFolder.toFile().getAbsolutePath());
					}

					Files.delete(uploadTestFolder);
				}

				// Reached only after every step succeeded; the stop path and the error path end
				// elsewhere.
				trackFinished();

			} catch (Throwable e) {
				// Catching Throwable records any failure, including runtime exceptions, in
				// exception and executionState; nothing is rethrown, as no caller waits on this
				// thread.
				LOGGER.error("Operation unchecked exception", e);

				exception = e;
				executionState = ExecutionState.ERROR;
			}
		});
		// The thread name includes the operation name so log lines and thread dumps can be traced
		// to it.
		startTriggerThread.setName("Selmevik - Operation " + getName());
		startTriggerThread.start();
	}

	@Override
	protected double getPercentageComplete() {
		// Returns the raw fraction set by the worker; the printable form goes through the parent's
		// normalized value instead.
		return percentageComplete;
	}

	/**
	 * Get the printable progress
	 */
	@Override
	public String getPrintablePercentageComplete() {
		// The local percentageComplete hides the field; its -1 start value is always replaced by
		// the normalized value.
		String result = "";
		double percentageComplete = -1;

		percentageComplete = getNormalizedPercentageComplete();
		if (!Double.isNaN(percentageComplete)) {
			// Two decimals with a percent sign, so 0.6 gives "60.00%"; a NaN value leaves the
			// percentage out.
			result = String.format("%.2f%%", percentageComplete * 100);
		}

		// The stage is appended only when it is non-empty, giving for example "60.00% / <stage>",
		// or " / <stage>" alone when the percentage is NaN.
		if ((stageName != null) && (stageName.length() > 0)) {
			result += " / " + stageName;
		}

		return result;
	}
}
