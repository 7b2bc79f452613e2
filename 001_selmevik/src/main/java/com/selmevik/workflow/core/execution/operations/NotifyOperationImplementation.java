/*
 * Runs the notification on a separate thread, so startTriggered returns as soon as the thread
 * starts. When email is on, the thread evaluates placeholders into the server, address,
 * credential, subject and body fields, logs the settings, gathers the workflow log, the last
 * report and extra files as attachments, and sends through EmailUtils. Failures at each step
 * become warnings, not errors. The run normally ends in trackFinished, while a STOPPING state ends
 * it in trackStopped. Progress is written to percentageComplete and read back, clamped, through
 * getPercentageComplete.
 */
package com.selmevik.workflow.core.execution.operations;

import com.selmevik.automate.utils.exceptions.ParameterException;
import com.selmevik.automate.utils.utils.general.EmailUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.workflow.ExecutionState;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.Semaphore;

public class NotifyOperationImplementation extends NotifyOperation {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(NotifyOperation.class);
    public transient Semaphore interractiveWindowClosed;

    @Override
    public void startTriggered() throws Exception {
        LOGGER.info("Starting execution");
        NotifyOperationImplementation currentOperation = this;

        // The thread overwrites the option fields with their evaluated values, so after a run they
        // hold resolved text instead of placeholders.
        startTriggerThread = new Thread(() -> {
            try {
                if (email) {
                    emailSmtpServer = executionContext.evalParameters(emailSmtpServer, this);
                    emailFrom = executionContext.evalParameters(emailFrom, this);
                    emailTo = executionContext.evalParameters(emailTo, this);
                    smtpUsername = executionContext.evalParameters(smtpUsername, this);
                    // The password goes through the protected-parameter evaluator instead of the
                    // plain one used for the other fields.
                    smtpPassword = executionContext.evalProtectedParameter(smtpPassword);

                    try {
                        // If a ParameterException is thrown, the unevaluated subject is kept and
                        // only a warning is added.
                        emailSubject = executionContext.evalParameters(emailSubject, this, true);
                    } catch (ParameterException e) {
                        addWarning(e.getLocalizedMessage());
                    }
                    // Collapses a doubled word. For example, "Case Case 12 status" becomes "Case
                    // 12 status".
                    emailSubject = emailSubject.replace("Case Case", "Case");

                    try {
                        // The body is expanded in a single step. Any Throwable keeps the raw
                        // template and adds a warning, so the email is still sent.
                        emailMessage = executionContext.evalParametersSingleStep(emailMessage, currentOperation, true);
                    } catch (Throwable e) {
                        addWarning(e.getLocalizedMessage());
                    }
                    emailMessage = emailMessage.replace("Case Case", "Case");

                    addExecutionLog(iu.getString("NotifyOperation.Log.EmailNotification"));
                    addExecutionLog(iu.getFormattedString("NotifyOperation.Log.EmailServer", emailSmtpServer, emailSmtpPort));
                    // Only the options that are on are listed. For example, TLS with
                    // authentication logs "TLS, Authenticated", and with both off no options line
                    // is logged.
                    if (emailTLS || smtpAuthentication) {
                        List<String> smtpOptions = new ArrayList<>();
                        if (emailTLS) {
                            smtpOptions.add("TLS");
                        }
                        if (smtpAuthentication) {
                            smtpOptions.add("Authenticated");
                        }
                        addExecutionLog(iu.getFormattedString("NotifyOperation.Log.SMTPOptions", String.join(", ", smtpOptions)));
                    }
                    addExecutionLog(iu.getFormattedString("NotifyOperation.Log.EmailFrom", emailFrom));
                    addExecutionLog(iu.getFormattedString("NotifyOperation.Log.EmailTo", emailTo));
                    addExecutionLog(iu.getFormattedString("NotifyOperation.Log.EmailSubject", emailSubject));

                    String workflowLog = null;
                    if (attachWorkflowLog) {
                        addExecutionLog(iu.getString("NotifyOperation.Log.AttachWorkflowLogToEmail"));
                        // workflowLog holds the evaluated {workflow_log} text and stays null when
                        // the log is not attached.
                        workflowLog = executionContext.evalParametersSingleStep("{workflow_log}", currentOperation, true);
                    }
                    String reportFilePath = null;
                    if (attachReport) {
                        addExecutionLog(iu.getString("NotifyOperation.Log.AttachReportToEmail"));
                        try {
                            // If the report placeholder cannot be resolved, a ParameterException
                            // gives the no-report warning and reportFilePath stays null. A
                            // resolved path whose file does not exist is also reset to null.
                            reportFilePath = executionContext.evalParameters("{last_report_file}", this);
                            File reportFile = new File(reportFilePath);
                            if (!reportFile.exists()) {
                                addWarning(iu.getFormattedString("NotifyOperation.Warning.CannotAttachReportBecauseFileDoesNotExist", reportFilePath));
                                reportFilePath = null;
                            }
                        } catch (ParameterException e) {
                            addWarning(iu.getString("NotifyOperation.Warning.CannotAttachNoReportingOperationExecuted"));
                        }
                    }
                    // A LinkedHashSet drops repeated paths but keeps list order, so entries a, b,
                    // a attach a and then b. Each path is evaluated before the existence check,
                    // and a missing file only adds a warning.
                    LinkedHashSet<String> attachments = new LinkedHashSet<>();
                    for (Object[] attachment : additionalAttachments) {
                        String attachmentName = (String) attachment[0];
                        if (attachmentName != null && attachmentName.trim().length() > 0) {
                            attachmentName = executionContext.evalParameters(attachmentName, this);
                            if (Files.exists(Paths.get(attachmentName))) {
                                addExecutionLog(iu.getFormattedString("NotifyOperation.Log.AttachFile", attachmentName));
                                attachments.add(attachmentName);
                            } else {
                                addWarning(iu.getFormattedString("NotifyOperation.Warning.CannotAttachFileBecauseFileDoesNotExist", attachmentName));
                            }
                        }
                    }

                    try {
                        // Username and password are passed only when SMTP authentication is on. A
                        // send failure is logged and becomes a warning, not an error.
                        EmailUtils.sendEmail(emailSmtpServer, emailTLS, emailSmtpPort, emailFrom, emailTo, emailSubject, emailMessage, emailMessageIsHtml,
                                workflowLog, reportFilePath, attachments, smtpAuthentication ? smtpUsername : null, smtpAuthentication ? smtpPassword : null);
                    } catch (Exception e) {
                        LOGGER.warn("Cannot send email", e);
                        addWarning(iu.getFormattedString("NotifyOperation.Warning.CannotSendEmail", e.getLocalizedMessage()));
                    }
                }
                // Marks the halfway point after the email part. A stop request here ends with
                // trackStopped and skips the final 1.0 and trackFinished.
                percentageComplete = 0.5;
                if (executionState == ExecutionState.STOPPING) {
                    trackStopped();
                    return;
                }
                if (executionState == ExecutionState.STOPPING) {
                    trackStopped();
                    return;
                }
            } catch (Throwable e) {
                // Any other failure is logged and turned into a warning, and execution still falls
                // through to finish normally.
                LOGGER.error("Error execution operation", e);
                addWarning(iu.getFormattedString("NotifyOperation.Warning.ErrorExecutionOperation", e.getLocalizedMessage()));
            }
            percentageComplete = 1.0;
            trackFinished();
        });
        startTriggerThread.setName("Selmevik - Operation " + getName());
        startTriggerThread.start();
    }

    /**
     * Written by the worker thread and read through getPercentageComplete.
     */
    private transient double percentageComplete = 0;
    @Override
    protected double getPercentageComplete() {
        // Progress stays below 0.9999 until the state is FINISHED, and is at least 0.0001 once
        // started. A running step at 0 reports 0.0001, at 0.5 reports 0.5, and at 1.0 before
        // FINISHED reports 0.9999. A NOT_STARTED step at 0 reports 0.
        double result = percentageComplete;
        if (executionState != ExecutionState.FINISHED) {
            result = Math.min(result, 0.9999);
        }
        if (executionState != ExecutionState.NOT_STARTED) {
            result = Math.max(result, 1.0 / 10000);
        }
        return result;
    }
}
