/*
 * Sends workflow notification emails and groups events that arrive close together into one email.
 * The constructor registers a listener on the workflow execution. Its callbacks read Email options
 * and call notificationEvent, which either starts a buffer deadline in sendEmailBy or sends at
 * once. scheduleNotificationTimer must run first: until it creates timerTask, notificationEvent
 * does nothing. A daemon timer then checks the deadline every second, sends when it passes, and
 * stops once the workflow has finished.
 */
package com.selmevik.workflow.core.execution.workflow;

import com.selmevik.automate.utils.exceptions.ParameterException;
import com.selmevik.automate.utils.utils.general.EmailUtils;
import com.selmevik.automate.utils.utils.general.Options;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.utils.security.Encryptor;
import com.selmevik.automate.utils.workflow.ExecutionState;
import com.selmevik.automate.utils.workflow.LogLevel;
import com.selmevik.workflow.core.execution.operations.Operation;
import com.selmevik.workflow.core.nuix.ExecutionContext;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Seconds;

class EmailNotifications {

	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(EmailNotifications.class);

	private WorkflowExecution workflowExecution;

	/**
	 * Length of the grouping window in seconds, at least 1. Set by scheduleNotificationTimer.
	 */
	private int bufferSeconds;

	private Timer timer;

	/**
	 * Apart from being scheduled, a non-null task is the signal to notificationEvent that
	 * notifications are active.
	 */
	private TimerTask timerTask;

	/**
	 * UTC deadline of the queued email, or null when nothing is queued. sendEmail clears it after
	 * each attempt.
	 */
	private DateTime sendEmailBy;

	EmailNotifications(WorkflowExecution workflowExecution) {
		this.workflowExecution = workflowExecution;
		setWorkflowExecutionListener();
	}

	void scheduleNotificationTimer() {
		int emailBufferMinutesOption = Options.getInstance().getIntOption("Email", "BufferEmailsMinutes", 1);
		// The option is in minutes: 5 gives 300 seconds, and 0 or a negative value is raised to 1
		// second.
		bufferSeconds = Math.max(1, 60 * emailBufferMinutesOption);
		sendEmailBy = null;

		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Starting notification timer with buffer of " + bufferSeconds + " seconds");
		}

		// Cancelling the earlier task stops it from polling next to the new one.
		if (timerTask != null) {
			timerTask.cancel();
		}
		timerTask = new TimerTask() {
			@Override
			public void run() {
				checkBufferExpiration();
			}
		};
		// A daemon thread does not keep the JVM alive. The first check runs at once, then every
		// 1000 ms.
		timer = new Timer(true);
		timer.scheduleAtFixedRate(timerTask, 0, 1000);
	}

	private void setWorkflowExecutionListener() {
		workflowExecution.addWorkflowExecutionListener(new WorkflowExecutionListener() {

			// Options are read again on every event, so option changes made during a run take
			// effect for later events.
			Options options = Options.getInstance();

			@Override
			public void beforeWorkflowExecutionInitialized(WorkflowExecutionEvent workflowExecutionEvent) {
			}

			@Override
			public void workflowExecutionInitialized(WorkflowExecutionEvent workflowExecutionEvent) {
				boolean notifyOnWorkflowStart = options.getBoolOption("Email", "NotifyOnWorkflowStart", false);
				if (notifyOnWorkflowStart) {
					// A start notice goes through the buffer, so it can be merged with events that
					// follow shortly after.
					notificationEvent(false);
				}
			}

			@Override
			public void workflowExecutionStateChanged(WorkflowExecutionEvent workflowExecutionEvent, ExecutionState executionState) {

				boolean workflowFinished = Arrays.asList(ExecutionState.FINISHED, ExecutionState.STOPPED, ExecutionState.ERROR).contains(executionState);

				boolean workflowHasWarnings = workflowExecution.getWorkflow().hasWarnings();
				boolean workflowHasSoftErrors = workflowExecution.getWorkflow().hasSoftErrors();

				boolean notifyOnWorkflowFinish = options.getBoolOption("Email", "NotifyOnWorkflowFinish", false);
				boolean notifyOnWorkflowFinishWithWarnings = options.getBoolOption("Email", "NotifyOnWorkflowFinishWithWarnings", false);
				boolean notifyOnWorkflowFinishWithErrors = options.getBoolOption("Email", "NotifyOnWorkflowFinishWithErrors", false);
				boolean notifyOnWorkflowFinishWithSoftErrors = options.getBoolOption("Email", "NotifyOnWorkflowFinishWithSoftErrors", false);

				// Only the first matching rule fires, and each one sends at once, bypassing the
				// buffer. The errors rule checks ERROR alone, so it applies even when the other
				// finish flags are off.
				if (notifyOnWorkflowFinish && workflowFinished) {
					notificationEvent(true);
				} else if (notifyOnWorkflowFinishWithWarnings && workflowFinished && workflowHasWarnings) {
					notificationEvent(true);
				} else if (notifyOnWorkflowFinishWithSoftErrors && workflowFinished && workflowHasSoftErrors) {
					notificationEvent(true);
				} else if (notifyOnWorkflowFinishWithErrors && executionState == ExecutionState.ERROR) {
					notificationEvent(true);
				}

				// The timer is stopped on finish only when nothing is queued. A still-pending
				// email keeps it running, so checkBufferExpiration can send it and cancel the
				// timer afterwards.
				if (workflowFinished && timer != null && sendEmailBy == null) {
					timer.cancel();
					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug("Stopping notification event timer");
					}
				}
			}

			@Override
			public void workflowExecutionProgress(WorkflowExecutionEvent workflowExecutionEvent, int operationWithProgressPosition) {
			}

			@Override
			public void workflowExecutionPrerequisiteError(WorkflowExecutionEvent workflowExecutionEvent, String errorTitle, String errorMessage, String detailedHtmlErrorMessage,
					Exception e) {
				boolean notifyOnWorkflowFinish = options.getBoolOption("Email", "NotifyOnWorkflowFinish", false);
				boolean notifyOnWorkflowFinishWithWarnings = options.getBoolOption("Email", "NotifyOnWorkflowFinishWithWarnings", false);
				boolean notifyOnWorkflowFinishWithErrors = options.getBoolOption("Email", "NotifyOnWorkflowFinishWithErrors", false);
				// The soft-error option is not consulted here. Any of the other three finish flags
				// sends at once.
				if (notifyOnWorkflowFinish || notifyOnWorkflowFinishWithWarnings || notifyOnWorkflowFinishWithErrors) {
					notificationEvent(true);
				}
			}

			@Override
			public void workflowExecutionLog(WorkflowExecutionEvent workflowExecutionEvent, String logMessage, LogLevel logLevel) {
				boolean notifyOnOperationWarning = options.getBoolOption("Email", "NotifyOnOperationWarning", false);
				boolean notifyOnOperationSoftError = options.getBoolOption("Email", "NotifyOnOperationSoftError", false);
				// Warnings and soft errors only queue, so many log lines within one window produce
				// a single email.
				if (notifyOnOperationWarning && (logLevel == LogLevel.WARNING || logLevel == LogLevel.TRANSIENT_WARNING_TRIGGERED)) {
					notificationEvent(false);
				} else if (notifyOnOperationSoftError && logLevel == LogLevel.SOFT_ERROR) {
					notificationEvent(false);
				}
			}

			@Override
			public void beforeOperationStart(WorkflowExecutionEvent workflowExecutionEvent, Operation operation) {
			}

			@Override
			public void afterOperationSkipped(WorkflowExecutionEvent workflowExecutionEvent, Operation operation) {
			}

			@Override
			public void afterOperationFinish(WorkflowExecutionEvent workflowExecutionEvent, Operation operation, boolean operationIsLast) {
				boolean notifyOnOperationComplete = options.getBoolOption("Email", "NotifyOnOperationComplete", false);
				if (notifyOnOperationComplete) {
					// Finishing the last operation sends at once. Earlier operations only queue.
					notificationEvent(operationIsLast);
				}
			}

			@Override
			public void afterOperationError(WorkflowExecutionEvent workflowExecutionEvent, Operation operation) {
			}

			@Override
			public void onOperationWarning(WorkflowExecutionEvent workflowExecutionEvent, Operation operation, String message) {
			}

			@Override
			public void onConfigurationPrompt(WorkflowExecutionEvent workflowExecutionEvent, Operation operation) {
			}

			@Override
			public void onUseCasePrompt(WorkflowExecutionEvent workflowExecutionEvent, ExecutionContext context, Operation operation) throws UserCancelledException {
			}
		});
	}

	/**
	 * Synchronized with the check in checkBufferExpiration. Example with a 60 s buffer: a warning
	 * sets the deadline 60 s ahead, and further warnings before then only log. A finish event then
	 * clears the deadline and sends one email at once, replacing the queued one.
	 */
	private synchronized void notificationEvent(boolean ignoreBufferTimer) {

		// Nothing is queued or sent before scheduleNotificationTimer has created a task.
		if (timerTask == null) {
			return;
		}

		if (sendEmailBy == null) {
			sendEmailBy = DateTime.now(DateTimeZone.UTC).plusSeconds(bufferSeconds);
			LOGGER.info("Queuing up notification email for " + sendEmailBy);
		} else {
			LOGGER.info("Notification email already queued up");
		}

		if (ignoreBufferTimer) {
			sendEmailBy = null;
			sendEmail();
		}
	}

	private void sendEmail() {
		try {
			ExecutionContext executionContext = workflowExecution.getExecutionContext();

			// Server, sender and recipients may contain parameters. A ParameterException here
			// skips the rest and reaches the outer catch, so no email is sent.
			String emailSmtpServer = executionContext.evalParameters(Options.getInstance().getTextOption("Email", "SMTPServerName", ""), null);
			String emailFrom = executionContext.evalParameters(Options.getInstance().getTextOption("Email", "From", ""), null);
			String emailTo = executionContext.evalParameters(Options.getInstance().getTextOption("Email", "To", ""), null);

			String emailSubject = Options.getInstance().getTextOption("Email", "Subject", "");
			try {
				// If evaluation fails, the raw subject template is kept and the send goes ahead.
				emailSubject = executionContext.evalParameters(emailSubject, null, true);
			} catch (ParameterException e) {
				LOGGER.warn("Cannot evaluate parameter,", e);
			}
			emailSubject = emailSubject.replace("Case Case", "Case");

			String emailMessage = Options.getInstance().getTextOption("Email", "MessageText", "");
			try {
				// The message uses single-step evaluation and, unlike the subject, catches any
				// exception, keeping the raw template when evaluation fails.
				emailMessage = executionContext.evalParametersSingleStep(emailMessage, null, true);
			} catch (Exception e) {
				LOGGER.warn("Cannot evaluate parameter,", e);
			}
			emailMessage = emailMessage.replace("Case Case", "Case");

			String workflowLog = null;
			if (Options.getInstance().getBoolOption("Email", "AttackWorkflowLog", false)) {
				// The evaluated {workflow_log} parameter text is passed to EmailUtils alongside
				// the message.
				workflowLog = executionContext.evalParametersSingleStep("{workflow_log}", null, true);
			}

			String reportFilePath = null;
			if (Options.getInstance().getBoolOption("Email", "AttachLastReport", false)) {
				try {
					// The report is attached only when the parameter resolves and the file exists.
					// Otherwise the path stays null and the email goes out without it.
					reportFilePath = executionContext.evalParameters("{last_report_file}", null);
					File reportFile = new File(reportFilePath);
					if (!reportFile.exists()) {
						reportFilePath = null;
					}
				} catch (ParameterException e) {
					LOGGER.warn("Cannot attach report because not report was generated");
				}
			}

			boolean smtpAuthentication = Options.getInstance().getBoolOption("Email", "SMTPAuthentication", false);
			String username = null;
			String password = null;
			if (smtpAuthentication) {
				username = executionContext.evalParameters(Options.getInstance().getTextOption("Email", "SMTPUsername", ""), null);
				try {
					// The stored password is decrypted with the user Encryptor and then resolved
					// as a protected parameter. If decryption fails, the password stays null and
					// the send still proceeds.
					password = Encryptor.getUserInstance().decrypt(Options.getInstance().getTextOption("Email", "SMTPPassword", ""));
					password = executionContext.evalProtectedParameter(password);
				} catch (IOException e) {
					LOGGER.warn("Cannot decrypt SMTPPassword", e);
				}
			}

			// Defaults when the options are unset: TLS on, port 25, HTML message.
			EmailUtils.sendEmail(emailSmtpServer, Options.getInstance().getBoolOption("Email", "SMTPServerTLS", true), Options.getInstance().getIntOption("Email", "SMTPServerPort", 25),
					emailFrom, emailTo, emailSubject, emailMessage, Options.getInstance().getBoolOption("Email", "MessageIsHtml", true), workflowLog, reportFilePath, null, username, password);
		} catch (ParameterException e) {
			LOGGER.warn("Cannot evaluate parameter,", e);
		} catch (Exception e) {
			LOGGER.warn("Cannot send email,", e);
		}

		// Cleared even after a failed send, so the timer does not retry it.
		sendEmailBy = null;
	}

	/**
	 * Runs on the timer thread every second. It names the thread on each tick, then checks under
	 * the same lock as notificationEvent.
	 */
	private void checkBufferExpiration() {
		Thread.currentThread().setName("Selmevik - Email Timer");
		synchronized (this) {
			if (sendEmailBy == null) {
				return;
			}

			// Whole seconds are truncated. With half a second left the value is 0, so the email
			// goes out on that tick.
			int secondsRemaining = Seconds.secondsBetween(DateTime.now(DateTimeZone.UTC), sendEmailBy).getSeconds();
			if (secondsRemaining <= 0) {
				if (LOGGER.isDebugEnabled()) {
					LOGGER.debug("Notification event buffer time expired");
				}
				sendEmail();

				// The timer stops only after a send in a finished workflow. Otherwise it keeps
				// polling for the next queued email.
				if (Arrays.asList(ExecutionState.FINISHED, ExecutionState.STOPPED, ExecutionState.ERROR).contains(workflowExecution.getExecutionState())) {
					if (timer != null) {
						timer.cancel();
					}
					if (LOGGER.isDebugEnabled()) {
						LOGGER.debug("Stopping notification event timer");
					}
				}
			}
		}
	}
}
