/*
 * Creates Relativity users on a background thread by copying a template user and overriding five
 * fields taken from each settings row. The thread reads the connection settings, finds the
 * template user's artifact id by name, email or a literal id, and fetches that user's properties.
 * It then builds one user object for each row, tied to the configured client, and creates the
 * users one by one. Stage text and percentage are published for progress queries, and any failure
 * ends in the ERROR state with a printable message.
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
import com.selmevik.workflow.core.execution.options.relativity.restv1.SecuredObject;
import com.selmevik.workflow.core.execution.options.userelativityworkspace.RelativityIdentifierType;
import com.selmevik.workflow.core.utils.relativity.RelativityClient;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RelativityCreateUsersOperationImplementation extends RelativityCreateUsersOperation {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(RelativityCreateUsersOperationImplementation.class);

    /**
     * Shared between the worker thread, which writes them, and getPercentageComplete and
     * getPrintablePercentageComplete, which read them.
     */
    private transient String stageName;
    private transient double percentageComplete;

    @Override
    protected void startTriggered() throws Exception {
        startTriggerThread = new Thread(() -> {
            try {
                RelativityRestVersion relativityRestVersion = RelativityRestVersion.valueOf(
                        executionContext.evalParameters("{wfn_relativity_rest_version}", this));
                // The RSAPI version is rejected before any connection is made; only the REST
                // versions continue.
                if (relativityRestVersion == RelativityRestVersion.RSAPI) {
                    throw new IOException(iu.getString("Relativity.Exception.RSAPINotSupported"));
                }
                String relativityHostname = executionContext.evalParameters("{wfn_relativity_hostname}", this);
                String relativityEndpointType = executionContext.evalParameters(
                        "{wfn_relativity_endpoint_type}", this);
                String relativityUsername = executionContext.evalParameters("{wfn_relativity_username}", this);
                String relativityPassword = executionContext.evalProtectedParameter("{wfn_relativity_password}");
                Long relativityClientArtifactId = Long.parseLong(executionContext.evalProtectedParameter(
                        "{relativity_client_id}"));

                // The evaluated value replaces the field itself, so the option holds the resolved
                // text after a run.
                userIdentifier = executionContext.evalParameters(userIdentifier, this);

                RelativityClient relativityRestClient = RelativityClient.getInstance(relativityRestVersion,
                        EndpointType.valueOf(relativityEndpointType), relativityHostname, relativityUsername,
                        relativityPassword);

                stageName = iu.getString("RelativityCreateUsersOperation.Stage.GettingTemplateUser");
                percentageComplete = 0.25;

                // The value -1 means "not found yet"; the search loop and the check after it both
                // test for this value.
                Long templateUserArtifactId = -1l;
                // For ARTIFACT_ID the identifier must parse as a long, so an identifier such as
                // "12ab" fails with an IllegalArgumentException. Because the id is then already
                // set, the search loop below stops after its first entry.
                if (userIdentifierType == RelativityIdentifierType.ARTIFACT_ID) {
                    try {
                        templateUserArtifactId = Long.parseLong(userIdentifier);
                    }
                    catch (Exception e) {
                        throw new IllegalArgumentException(iu.getFormattedString(
                                "RelativityCreateUsersOperation.Exception.InvalidArtifactId", userIdentifier));
                    }
                }
                List<RelativityBasicUser> relativityBasicUsers = relativityRestClient.queryUsers();
                for (RelativityBasicUser basicUser : relativityBasicUsers) {
                    // NAME compares the full name exactly; every other identifier type falls to
                    // the default branch, which compares the email exactly.
                    switch (userIdentifierType) {
                        case NAME:
                            if (basicUser.getFullName().equals(userIdentifier)) {
                                templateUserArtifactId = basicUser.getArtifactId();
                            }
                            break;
                        default:
                            if (basicUser.getEmail().equals(userIdentifier)) {
                                templateUserArtifactId = basicUser.getArtifactId();
                            }
                            break;
                    }
                    // Stops at the first match, so if several users share a name or email the
                    // earliest one returned by queryUsers is used.
                    if (templateUserArtifactId != -1) {
                        break;
                    }
                }
                // Still -1 means no user matched, which can only happen for NAME or email lookups.
                if (templateUserArtifactId == -1) {
                    throw new IOException(iu.getFormattedString(
                            "RelativityCreateUsersOperation.Exception.UserDoesNotExist", userIdentifier));
                }
                RelativityUser templateUser = relativityRestClient.getRelativityUserProperties(templateUserArtifactId);

                stageName = iu.getString("RelativityCreateUsersOperation.Stage.PreparingUsers");
                percentageComplete = 0.50;

                // Wraps the client artifact id as an unsecured object with a single "ArtifactID"
                // entry; this value is passed into every user built below.
                SecuredObject client = new SecuredObject();
                client.setSecured(false);
                Map<String, Object> artifact = new HashMap<>();
                artifact.put("ArtifactID", relativityClientArtifactId);
                client.setValue(artifact);

                if (useUserSettingsFile) {
                    if (userSettingsFileName == null) { userSettingsFileName = ""; }
                    userSettingsFileName = executionContext.evalParameters(userSettingsFileName, this);

                    // Unlike the group operation, the file format is detected from the file, and
                    // the loaded rows replace any rows configured on the operation.
                    userSettings = FileUtils.loadVariableColumnDetectFormatFile(new File(userSettingsFileName));
                    addExecutionLog(iu.getFormattedString("RelativityCreateUsersOperation.Log.UserSettingsFile",
                            userSettingsFileName));
                }

                List<RelativityUser> evaluatedUsers = new ArrayList<>();
                // Each row must hold at least five String cells in the order email, first name,
                // last name, keywords, notes; a shorter row throws and stops the run.
                for (Object[] user : userSettings) {
                    String email = (String) user[0];
                    String firstName = (String) user[1];
                    String lastName = (String) user[2];
                    String keywords = (String) user[3];
                    String notes = (String) user[4];

                    email = executionContext.evalParameters(email, this);
                    firstName = executionContext.evalParameters(firstName, this);
                    lastName = executionContext.evalParameters(lastName, this);
                    keywords = executionContext.evalParameters(keywords, this);
                    notes = executionContext.evalParameters(notes, this);

                    // Each new user is built from the template user and the client, and then the
                    // five row values are set on it.
                    RelativityUser evaluatedRelativityUser = new RelativityUser(templateUser, client);
                    evaluatedRelativityUser.setEmailAddress(email);
                    evaluatedRelativityUser.setFirstName(firstName);
                    evaluatedRelativityUser.setLastName(lastName);
                    evaluatedRelativityUser.setKeywords(keywords);
                    evaluatedRelativityUser.setNotes(notes);
                    evaluatedUsers.add(evaluatedRelativityUser);
                }

                stageName = iu.getString("RelativityCreateUsersOperation.Stage.AddingUsers");
                percentageComplete = 0.75;

                // Users are sent without any check for an existing user. A failed create jumps to
                // the catch block, so later rows are not attempted, while users created earlier
                // remain.
                for (RelativityUser evaluatedUser : evaluatedUsers) {
                    RelativityUser relativityCreatedUser = relativityRestClient.createUser(evaluatedUser);
                    addExecutionLog(iu.getFormattedString("RelativityCreateUsersOperation.Log.CreatedUser",
                            new Object[]{relativityCreatedUser.getEmailAddress(), relativityCreatedUser.getArtifactId()}));
                }

                percentageComplete = 0.99;
                trackFinished();

            } catch (Throwable e) {
                // Catching Throwable keeps the worker from dying without a state change; the
                // stored message is what the workflow reports.
                LOGGER.error("Operation unchecked exception", e);

                final String message = ExceptionUtils.getExceptionPrintableMessage(e);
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
        // Produces text such as "75.00% / " followed by the stage while users are added; NaN drops
        // the number, and no stage set drops the suffix.
        String result = "";
        double percentageComplete = -1;
        percentageComplete = getNormalizedPercentageComplete();

        if (!Double.isNaN(percentageComplete)) {
            result = String.format("%.2f%%", percentageComplete * 100);
        }

        if (stageName != null && stageName.length() > 0) {
            result = result + " / " + stageName;
        }

        return result;
    }
}
