/*
 * A Swing window that lets a user set up one operation and then runs it as a two-step workflow:
 * open the current case, then run that operation. The constructor loads the operation from its
 * copy saved under "Quick Run" in the options, or builds a default from an empty XML element, and
 * shows its editor panel. Run round-trips the operation through XML, stores that XML back in the
 * options, builds and starts the workflow, and swaps the editor and design bar for a progress
 * panel and a running bar. A listener on the shared WorkflowExecution turns state, progress and
 * log events into button states, status and ETA labels, the progress bar and styled log text.
 * While the workflow runs it also holds a licence session.
 */
package com.selmevik.workflow.ui.general;

import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.automate.utils.licence.services.Credentials;
import com.selmevik.automate.utils.licence.services.LicenceInfo;
import com.selmevik.automate.utils.licence.services.Product;
import com.selmevik.automate.utils.utils.FormattingUtils;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.general.Options;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.workflow.ExecutionState;
import com.selmevik.automate.utils.workflow.LogLevel;
import com.selmevik.workflow.core.execution.operations.Operation;
import com.selmevik.workflow.core.execution.operations.UseCaseOperation;
import com.selmevik.workflow.core.execution.options.usecase.Method;
import com.selmevik.workflow.core.execution.workflow.UserCancelledException;
import com.selmevik.workflow.core.execution.workflow.WorkflowExecution;
import com.selmevik.workflow.core.execution.workflow.WorkflowExecutionEvent;
import com.selmevik.workflow.core.execution.workflow.WorkflowExecutionListener;
import com.selmevik.workflow.core.licence.NuixLicenceFactory;
import com.selmevik.workflow.core.licence.WorkflowExecutionLicenceSession;
import com.selmevik.workflow.core.nuix.ExecutionContext;
import com.selmevik.workflow.core.utils.general.SerializerFactory;
import com.selmevik.workflow.ui.MainUi;
import com.selmevik.workflow.ui.operations.OperationEditorPanel;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * initComponents must run before anything else in the constructor, because every Swing field
 * declared at the bottom of the class is created there.
 */
public class QuickRunForm extends DesignerForm {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(QuickRunForm.class);

	/**
	 * Localized texts set at runtime come from the "WorkflowText" bundle, while initComponents
	 * reads its initial texts from the "internationalization.WorkflowUiText" bundle.
	 */
	private InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");
	/**
	 * Used as the title of the stop-confirmation and wait dialogs and returned by getWindowName.
	 */
	private final String WINDOW_NAME = "Selmevik Quick Run";
	/**
	 * UTC day of year (1 to 366) seen at the last progress event; the starting -1 matches no real
	 * day, so the first event only records the day.
	 */
	int lastUpdateDayOfYear = -1;

	private ExecutionContext executionContext;
	private MainUi mainUi;
	private String operationName;
	private Operation operation;

	private boolean rerun = false;
	/**
	 * Set true once a FINISHED state has been handled, so that a repeated FINISHED event does not
	 * show the completion result again; NOT_STARTED, RUNNING, STOPPED and a prerequisite error set
	 * it back to false.
	 */
	private boolean executionCompleted = false;
	/**
	 * Holds the intro scroll pane's border as created by initComponents, before the constructor
	 * replaces it with an empty border.
	 */
	private Border defaultBorder;

	/**
	 * XML of the operation as captured when Run was pressed; this is also the text stored under
	 * "Quick Run" in the options. If serialization throws, the field keeps its previous value, and
	 * that value is what gets stored.
	 */
	private String operationPreRunXml;

	/**
	 * Whether the log scroll pane is shown; the Details button flips it.
	 */
	private boolean detailsVisible;

	/**
	 * The window is centred on this container. It is not assigned in this class, so it stays null,
	 * and setLocationRelativeTo(null) centres the window on the screen.
	 */
	private Container nuixWindowContainer;
	/**
	 * Non-null only while a licence session is open. It is created on RUNNING if absent and closed
	 * and cleared on PAUSED and in setWorkflowStopped, so a resume after a pause opens a fresh
	 * session.
	 */
	private WorkflowExecutionLicenceSession workflowLicenceSession;

	public QuickRunForm(String operationName, ExecutionContext executionContext, MainUi mainUi) {
		initComponents();
		this.operationName = operationName;
		// The original border is kept before it is removed, so the editor panel sits in the window
		// without a frame.
		defaultBorder = scrollPaneIntro.getBorder();
		scrollPaneIntro.setBorder(BorderFactory.createEmptyBorder());

		this.executionContext = executionContext;
		this.mainUi = mainUi;

		// Prefers the copy saved in the options (forceDefault false). If it is null, the blank
		// placeholder stays in the viewport and no title is set.
		operation = getOperationFromName(operationName, false);
		if (operation != null) {
			operation.setExecutionContext(executionContext);
			// With a case open, the title reads "<case name> - <operation name>"; otherwise it is
			// just the operation name.
			if (executionContext.nuixCase != null) {
				setTitle(executionContext.nuixCase.getName() + " - " + operation.getName());
			} else {
				setTitle(operation.getName());
			}
		}

		if (operation != null) {
			// setEditorPanelForOperation runs before operation.editorPanel is read and cast to
			// OperationEditorPanel for the viewport.
			setEditorPanelForOperation(operation);
			scrollPaneIntro.setViewportView((OperationEditorPanel) operation.editorPanel);
		}

		// Sizing comes after the editor is in place, so that pack uses the editor's preferred size
		// plus 50 px in each direction.
		setPreferredWindowSizeLocation(50,50);

		initializeWorkflowExecutionListeners();

	}

	/**
	 * Packs to the preferred height, then keeps that height and forces only the width. The window
	 * is then re-centred and brought to the front.
	 */
	void setWindowWidth(int width) {
		revalidate();
		pack();
		setSize(width, getHeight());
		setLocationRelativeTo(nuixWindowContainer);
		toFront();
		requestFocus();

	}

	/**
	 * Packs and centres first, so getY() reflects the packed window. Width is at least 600 and
	 * height is capped at 30 px above the screen bottom. For example, with a 1080 px screen, y =
	 * 200 and a 400×700 packed size plus 50/50, width = max(600, 450) = 600 and height = min(850,
	 * 750) = 750. The window is not re-centred after the resize.
	 */
	void setPreferredWindowSizeLocation(int extraWidth, int extraHeight) {
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		revalidate();
		pack();
		setLocationRelativeTo(nuixWindowContainer);
		int maxHeight = (int) screenSize.getHeight() - this.getY() - 30;
		int minWidth = 600;
		setSize(Math.max(minWidth, getWidth() + extraWidth), Math.min(maxHeight, getHeight() + extraHeight));
		toFront();
		requestFocus();
	}

	/**
	 * Reads the saved XML unless forceDefault is set. If deserializing it throws anything, a
	 * warning is logged and the method falls through to the default. Only the default path sets
	 * the execution context, so callers using the saved copy set it themselves. Returns null only
	 * when the default fails with IOException.
	 */
	private Operation getOperationFromName(String operationName, boolean forceDefault) {
		if (!forceDefault) {
			String operationSerialization = Options.getInstance().getTextOption("Quick Run", operationName, null);
			if (operationSerialization != null) {
				try {
					return (Operation) SerializerFactory.getSerializer().deserialize(operationSerialization);
				} catch (Exception e) {
					LOGGER.warn("Cannot deserialize Quick Run operation " + operationName + " from registry");
				}
			}
		}

		// For an operationName of "MyOp" this is an XML declaration followed by "<MyOp />", so
		// operationName must be a root element name the serializer accepts.
		String operationSerialization = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><" + operationName + " />";
		try {
			Operation operation = (Operation) SerializerFactory.getSerializer().deserialize(operationSerialization);
			operation.setExecutionContext(executionContext);
			return operation;
		} catch (IOException e) {
			LOGGER.error("Cannot deserialize Quick Run operation " + operationName + " from XML");
			return null;
		}

	}

	/**
	 * Plain, unstyled text. A newline is inserted only when the document already has content, so
	 * the first line has no leading blank line. Moving the caret to the end scrolls the view to
	 * the newest line; the styled append methods below do not do this.
	 */
	void appendLog(String s) {
		Document document = textPaneLog.getDocument();

		try {
			if (document.getLength() > 0) {
				document.insertString(document.getLength(), "\n", null);
			}
			document.insertString(document.getLength(), s, null);
		} catch (BadLocationException e) {
			LOGGER.error("Unexpected error", e);
		}
		textPaneLog.setCaretPosition(textPaneLog.getDocument().getLength());
	}

	/**
	 * Dark red (153,0,0) and bold. The message is placed into the localized
	 * QuickRunForm.AppendWarningText template and always starts on a new line.
	 */
	void appendWarning(String s) {

		StyledDocument styledDocument = textPaneLog.getStyledDocument();
		SimpleAttributeSet attributes = new SimpleAttributeSet();
		StyleConstants.setForeground(attributes, new Color(153, 0, 0));
		StyleConstants.setBold(attributes, true);

		try {
			styledDocument.insertString(styledDocument.getLength(), "\n" + iu.getFormattedString("QuickRunForm.AppendWarningText", s), attributes);
		} catch (Exception e) {
			LOGGER.error("Cannot print warning", e);
		}

	}

	/**
	 * Bold text in the default colour, with no template around the message.
	 */
	void appendInfo(String s) {

		StyledDocument styledDocument = textPaneLog.getStyledDocument();
		SimpleAttributeSet attributes = new SimpleAttributeSet();
		StyleConstants.setBold(attributes, true);

		try {
			styledDocument.insertString(styledDocument.getLength(), "\n" + s, attributes);
		} catch (Exception e) {
			LOGGER.error("Cannot print info", e);
		}

	}

	/**
	 * Bold text in the default colour, wrapped by the QuickRunForm.AppendResolvedText template.
	 */
	void appendWarningResolved(String s) {

		StyledDocument styledDocument = textPaneLog.getStyledDocument();
		SimpleAttributeSet attributes = new SimpleAttributeSet();
		StyleConstants.setBold(attributes, true);

		try {
			styledDocument.insertString(styledDocument.getLength(), "\n" + iu.getFormattedString("QuickRunForm.AppendResolvedText", s), attributes);
		} catch (Exception e) {
			LOGGER.error("Cannot print error", e);
		}

	}

	/**
	 * Uses the same red (200,0,0) and bold as appendError; only the localized template differs.
	 */
	void appendSoftError(String s) {

		StyledDocument styledDocument = textPaneLog.getStyledDocument();
		SimpleAttributeSet attributes = new SimpleAttributeSet();
		StyleConstants.setForeground(attributes, new Color(200, 0, 0));
		StyleConstants.setBold(attributes, true);

		try {
			styledDocument.insertString(styledDocument.getLength(), "\n" + iu.getFormattedString("QuickRunForm.AppendSoftErrorText", s), attributes);
		} catch (Exception e) {
			LOGGER.error("Cannot print error", e);
		}

	}

	/**
	 * Error lines are red (200,0,0) and bold, wrapped by the QuickRunForm.AppendErrorText
	 * template.
	 */
	void appendError(String s) {

		StyledDocument styledDocument = textPaneLog.getStyledDocument();
		SimpleAttributeSet attributes = new SimpleAttributeSet();
		StyleConstants.setForeground(attributes, new Color(200, 0, 0));
		StyleConstants.setBold(attributes, true);

		try {
			styledDocument.insertString(styledDocument.getLength(), "\n" + iu.getFormattedString("QuickRunForm.AppendErrorText", s), attributes);
		} catch (Exception e) {
			LOGGER.error("Cannot print error", e);
		}

	}
	/**
	 * Called when a workflow execution is initialized, so each run starts with an empty log.
	 */
	void clearLog() {
		textPaneLog.setText("");
	}

	/**
	 * Restores the Run label from the runtime bundle and leaves only Run enabled.
	 */
	void setWorkflowNotStarted() {
		buttonRun.setEnabled(true);
		buttonRun.setText(iu.getString("QuickRunForm.buttonRun.text"));

		buttonStop.setEnabled(false);
	}

	/**
	 * Credentials can be null, in which case the cached licence info is not queried. A failed
	 * cache read is only logged. A session is built only when none is open; if no info was
	 * obtained, it is converted from the deployed licence. The session's schedule starts right
	 * away.
	 */
	void setWorkflowRunning() {
		buttonRun.setEnabled(false);

		buttonStop.setEnabled(true);

		NuixLicenceFactory licenceFactory = NuixLicenceFactory.getInstance(executionContext);
		Credentials credentials = licenceFactory.getCredentials();
		LicenceInfo licenceInfo = null;
		if (credentials != null) {
			try {
				licenceInfo = licenceFactory.getDeployedLicenceInfo();
			} catch (IOException e) {
				LOGGER.warn("Cannot get license info from cache", e);
			}
		}
		if (workflowLicenceSession == null) {
			if (licenceInfo == null) {
				licenceInfo = NuixLicenceFactory.getInstance().convert(licenceFactory.getDeployedLicence());
			}
			workflowLicenceSession = new WorkflowExecutionLicenceSession(mainUi.getWorkflowExecution(), executionContext, credentials, licenceInfo, licenceFactory.getNuixLicence(),
					Product.WORKFLOW, executionContext.getVersion().toString(), executionContext.nuixVersion.toString(), Options.getInstance().getKey(),
					Options.getInstance().getDiagnosticLevel());
			workflowLicenceSession.startSchedule();
		}
	}

	/**
	 * Stop stays enabled while pausing, so the user can still stop the run.
	 */
	void setWorkflowPausing() {
		buttonRun.setEnabled(false);
		buttonStop.setEnabled(true);
	}

	/**
	 * Pausing closes the licence session; the next RUNNING state opens a new one.
	 */
	void setWorkflowPaused() {
		buttonRun.setEnabled(false);
		buttonStop.setEnabled(true);
		if (workflowLicenceSession != null) {
			workflowLicenceSession.close();
			workflowLicenceSession = null;
		}
	}

	/**
	 * Both buttons are disabled so that a second stop or a new run cannot start while stopping.
	 */
	void setWorkflowStopping() {
		buttonRun.setEnabled(false);
		buttonStop.setEnabled(false);
	}

	/**
	 * Shared by the STOPPED, FINISHED and ERROR states and by prerequisite errors. It refreshes
	 * the final ETA first, then re-enables Run and closes any open licence session.
	 */
	void setWorkflowStopped() {
		updateOperationsEta();
		buttonRun.setEnabled(true);
		buttonStop.setEnabled(false);
		if (workflowLicenceSession != null) {
			workflowLicenceSession.close();
			workflowLicenceSession = null;
		}
	}

	/**
	 * With all flags false the icon is null; Run uses this overload with false to reset the status
	 * area to its running look.
	 */
	void setExecutionCompleted(boolean isCompleted) {
		setExecutionCompleted(isCompleted, false, false, false);
	}

	/**
	 * Precedence runs errors, then soft errors, then warnings. Errors and soft errors replace the
	 * status text and open the log, while warnings append a suffix to the current status text.
	 * isCompleted selects a bold status with the icon shown and the ETA label hidden, or the
	 * reverse.
	 */
	void setExecutionCompleted(boolean isCompleted, boolean encounteredWarnings, boolean encounteredErrors, boolean encounteredSoftErrors) {
		Icon icon;
		if (encounteredErrors) {
			icon = UIManager.getIcon("OptionPane.errorIcon");
			labelStatusValue.setText(iu.getString("QuickRunForm.ErrorText"));
			setDetailsVisible(true);
		} else if (encounteredSoftErrors) {
			icon = UIManager.getIcon("OptionPane.softErrorIcon");
			labelStatusValue.setText(iu.getString("QuickRunForm.SoftErrorText"));
			setDetailsVisible(true);
		} else if (encounteredWarnings) {
			icon = UIManager.getIcon("OptionPane.warningIcon");
			labelStatusValue.setText(labelStatusValue.getText() + iu.getString("QuickRunForm.WithWarningText"));
		} else {
			icon = null;
		}
		if (isCompleted) {
			// OR-ing in BOLD keeps any other style bits: PLAIN (0) | BOLD (1) = 1, and ITALIC (2)
			// | BOLD = 3. The else branch clears only the BOLD bit.
			labelStatusValue.setFont(labelStatusValue.getFont().deriveFont(labelStatusValue.getFont().getStyle() | Font.BOLD));
			labelETA.setVisible(false);
			labelIcon.setIcon(icon);
			labelIcon.setText("");
			labelIcon.setVisible(true);
		} else {
			labelStatusValue.setFont(labelStatusValue.getFont().deriveFont(labelStatusValue.getFont().getStyle() & ~Font.BOLD));
			labelETA.setVisible(true);
			labelIcon.setIcon(null);
			labelIcon.setVisible(false);
		}
	}

	/**
	 * Overload for callers that have no soft-error flag; it passes false.
	 */
	private void showWorkflowCompleted(boolean encounteredWarnings, boolean encounteredErrors, String detailedHtmlMessage) {
		showWorkflowCompleted(encounteredWarnings, encounteredErrors, false, detailedHtmlMessage);
	}

	/**
	 * Runs on a new thread: it updates the status display, waits one second, then asks the
	 * execution context to open a tab. An interrupt is logged and the tab is still opened.
	 */
	private void showWorkflowCompleted(boolean encounteredWarnings, boolean encounteredErrors, boolean encounteredSoftErrors, String detailedHtmlMessage) {
		new Thread(() -> {
			setExecutionCompleted(true, encounteredWarnings, encounteredErrors, encounteredSoftErrors);
			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				LOGGER.error("Unexpected error", e);
			}
			executionContext.openTab();
		}).start();
	}

	/**
	 * Scales the operation's normalized value by 100 and truncates it, so 0.428 shows as 42. It
	 * always reads the form's own operation, whichever workflow position reported progress.
	 */
	void setOperationProgress() {
		progressBar.setValue((int)(100.0 * operation.getNormalizedPercentageComplete()));
	}

	/**
	 * Every position writes to the same single status label and then refreshes the progress bar.
	 */
	void setOperationStatus(int position, String status) {

		labelStatusValue.setText(status);
		setOperationProgress();

	}

	/**
	 * An empty ETA is shown as the localized not-available text instead of a blank label.
	 */
	void setOperationEta(int position, String eta) {
		if (eta.length() == 0)
			eta = iu.getString("QuickRunForm.NAETAText");
		labelETAValue.setText(eta);

		setOperationProgress();
	}

	/**
	 * Registers one listener on the execution shared through mainUi. Callbacks with empty bodies
	 * ignore those events.
	 */
	private void initializeWorkflowExecutionListeners() {
		WorkflowExecution workflowExecution = mainUi.getWorkflowExecution();

		workflowExecution.addWorkflowExecutionListener(new WorkflowExecutionListener() {

			@Override
			public void beforeOperationStart(WorkflowExecutionEvent workflowExecutionEvent, Operation operation) {
			}

			@Override
			public void afterOperationSkipped(WorkflowExecutionEvent workflowExecutionEvent, Operation operation) {
			}

			@Override
			public void afterOperationFinish(WorkflowExecutionEvent workflowExecutionEvent, Operation operation, boolean isLastOperation) {
			}

			@Override
			public void afterOperationError(WorkflowExecutionEvent workflowExecutionEvent, Operation operation) {
			}

			@Override
			public void beforeWorkflowExecutionInitialized(WorkflowExecutionEvent workflowExecutionEvent) {

			}

			@Override
			public void workflowExecutionStateChanged(WorkflowExecutionEvent workflowExecutionEvent, ExecutionState executionState) {
				switch (executionState) {
					case NOT_STARTED:
						setWorkflowNotStarted();
						executionCompleted = false;
						break;
					case RUNNING:
						setWorkflowRunning();
						executionCompleted = false;
						break;
					case PAUSED:
						setWorkflowPaused();
						break;
					case PAUSING:
						setWorkflowPausing();
						break;
					// A user stop is shown with the error icon and text (encounteredErrors true).
					case STOPPED: {
						setWorkflowStopped();
						showWorkflowCompleted(false, true, null);
						executionCompleted = false;
						break;
					}
					case STOPPING:
						setWorkflowStopping();
						break;
					case FINISHED: {
						setWorkflowStopped();
						// Only the first FINISHED event since the last reset reaches this block,
						// because executionCompleted is set true after it.
						if (!executionCompleted) {

							// Builds an HTML heading, then for each operation with warnings a bold
							// name followed by one padded div per trimmed message.
							// encounteredWarnings becomes true once any operation reports
							// warnings.
							String warningsHtmlMessages = "<h2>" + iu.getString("QuickRunForm.WarningsText") + "</h2><hr/>";
							boolean encounteredWarnings = false;
							// Iterates every operation in the workflow, including the open-case
							// step added by Run.
							for (Operation operation : workflowExecution.getWorkflow().operations) {
								encounteredWarnings = encounteredWarnings || operation.getEncounteredWarnings();
								if (operation.getEncounteredWarnings()) {
									StringBuilder warningMessages = new StringBuilder();

									for (String warningMessage : operation.getWarningMessages()) {
										warningMessages.append("<div style=\"padding-bottom:10px\">").append(warningMessage.trim()).append("</div>");
									}

									warningsHtmlMessages = warningsHtmlMessages + "<div><div><b>" + operation.getName() + "</b></div>"
											+ warningMessages
											+ "<br/>";
								}
							}

							// The soft-error flag comes from the workflow as a whole rather than
							// from a single operation.
							boolean encounteredSoftErrors = workflowExecution.getWorkflow().hasSoftErrors();

							showWorkflowCompleted(encounteredWarnings, false, encounteredSoftErrors, warningsHtmlMessages);

						}
						executionCompleted = true;
						break;
					}
					// Handled like STOPPED, except that executionCompleted is left unchanged.
					case ERROR:
						setWorkflowStopped();
						showWorkflowCompleted(false, true, null);
						break;
					// Any other state changes nothing on screen and is only logged.
					default:
						LOGGER.warn("Unexpected workflow execution state " + executionState);
						break;
				}

			}

			@Override
			public void workflowExecutionInitialized(WorkflowExecutionEvent workflowExecutionEvent) {
				clearLog();
			}

			@Override
			public void workflowExecutionProgress(WorkflowExecutionEvent workflowExecutionEvent, int operationWithProgressPosition) {

				// ETA formatting depends on the current day, so refresh it when the day changes
				if (lastUpdateDayOfYear != (DateTime.now(DateTimeZone.UTC).getDayOfYear())) {
					// Example: with 100 stored and the current day 101, terminal ETAs are redrawn
					// and 101 is stored. On the first event, -1 skips the redraw.
					if (lastUpdateDayOfYear > 0) {
						updateOperationsEta();
					}
					lastUpdateDayOfYear = DateTime.now(DateTimeZone.UTC).getDayOfYear();
				}

				// The event's position indexes the workflow's operation list; in a workflow built
				// by Run, the open-case step is added before the configured operation.
				Operation operation = workflowExecution.getWorkflow().operations.get(operationWithProgressPosition);
				// A not-started operation shows blank status, a finished one shows its localized
				// state name, and any other state shows the operation's printable status.
				if (operation.executionState == ExecutionState.NOT_STARTED) {
					setOperationStatus(operationWithProgressPosition, "");
				} else if (operation.executionState == ExecutionState.FINISHED) {
					setOperationStatus(operationWithProgressPosition, operation.executionState.getLocalizedString());
				} else {
					setOperationStatus(operationWithProgressPosition, operation.getPrintableStatus());
				}
				DateTime eta = operation.getEta();
				// Compares only the day of year with today in UTC: on the same day only the local
				// time is shown, otherwise a full local date and time. A null ETA becomes the
				// not-available text.
				if (eta != null) {
					String etaRepresentation;
					if (eta.getDayOfYear() == DateTime.now(DateTimeZone.UTC).getDayOfYear()) {
						etaRepresentation = FormattingUtils.dateTimeToLocalTimeString(eta);
					} else {
						etaRepresentation = FormattingUtils.dateTimeToLocalString(eta);
					}
					setOperationEta(operationWithProgressPosition, etaRepresentation);
				} else {
					setOperationEta(operationWithProgressPosition, "");
				}

			}

			@Override
			public void workflowExecutionPrerequisiteError(WorkflowExecutionEvent workflowExecutionEvent, String errorTitle, String errorMessage, String detailedHtmlErrorMessage,
														   Exception e) {
				// A prerequisite failure shows the current time as the ETA and then ends the run
				// the way an error does.
				String etaRepresentation = FormattingUtils.dateTimeToLocalTimeString(DateTime.now(DateTimeZone.UTC));
				setOperationEta(0, etaRepresentation);
				setOperationProgress();
				setWorkflowStopped();
				showWorkflowCompleted(false, true, null);
				executionCompleted = false;
			}

			@Override
			public void workflowExecutionLog(WorkflowExecutionEvent workflowExecutionEvent, String logMessage, LogLevel logLevel) {
				// NON_CRITICAL_ERROR is shown as an error and TRANSIENT_WARNING_TRIGGERED as a
				// warning. Levels not listed here go to the plain appendLog.
				if (logLevel == LogLevel.ERROR || logLevel == LogLevel.NON_CRITICAL_ERROR) {
					appendError(logMessage);
				} else if (logLevel == LogLevel.SOFT_ERROR) {
					appendSoftError(logMessage);
				} else if (logLevel == LogLevel.WARNING || logLevel == LogLevel.TRANSIENT_WARNING_TRIGGERED) {
					appendWarning(logMessage);
				} else if (logLevel == LogLevel.TRANSIENT_WARNING_RESOLVED) {
					appendWarningResolved(logMessage);
				} else if (logLevel == LogLevel.INFO) {
					appendInfo(logMessage);
				} else {
					appendLog(logMessage);
				}
			}

			@Override
			public void onOperationWarning(WorkflowExecutionEvent workflowExecutionEvent, Operation operation, String message) {

			}

			@Override
			public void onConfigurationPrompt(WorkflowExecutionEvent workflowExecutionEvent, Operation operation) {
			}

			@Override
			public void onUseCasePrompt(WorkflowExecutionEvent event, ExecutionContext context, Operation operation) throws UserCancelledException {

			}
		});

	}

	/**
	 * Starts a fresh workflow named with the localized Quick Run prefix followed by the operation
	 * name.
	 */
	private void buttonRunActionPerformed(ActionEvent e) {
		WorkflowExecution workflowExecution = mainUi.getWorkflowExecution();
		workflowExecution.setNewWorkflow();
		workflowExecution.getWorkflow().name = iu.getString("QuickRunForm.QuickRunText") + operation.getName();

		try {
			// The serialize-then-deserialize round trip gives the run its own copy, so the
			// instance behind the editor panel is not the one executed. The captured XML is saved
			// next.
			operationPreRunXml = SerializerFactory.getSerializer().serialize(operation);
			operation = (Operation) SerializerFactory.getSerializer().deserialize(operationPreRunXml);
			operation.setExecutionContext(executionContext);
		} catch (IOException e1) {
			LOGGER.error("Cannot deserialize operation", e1);
		}

		try {
			// Storing the XML lets the next constructor call restore these settings; a failure is
			// only logged.
			Options.getInstance().setTextOption("Quick Run", operationName, operationPreRunXml);
		} catch (Exception ex) {
			LOGGER.warn("Cannot store Quick Run " + operationName + " preferences, ", ex);
		}

		// The first step opens the current case at its absolute location with the case's
		// investigation time zone. The case must be non-null here even though the constructor
		// accepts a null case.
		UseCaseOperation useCaseOperation = new UseCaseOperation();
		useCaseOperation.predefined = true;
		useCaseOperation.caseLocation = executionContext.nuixCase.getLocation().getAbsolutePath();
		useCaseOperation.method = Method.OPEN;
		useCaseOperation.timeZoneId = executionContext.nuixCase.getInvestigationTimeZone();
		useCaseOperation.setExecutionContext(executionContext);
		workflowExecution.getWorkflow().operations.add(useCaseOperation);
		workflowExecution.getWorkflow().operations.add(operation);

		try {
			// A failed temporary save is logged and the run still goes ahead.
			workflowExecution.saveToTemporaryFile("Quick Run " + operation.getName());
		} catch (IOException e1) {
			LOGGER.error("Cannot save workflow to temporary file", e1);
		}
		// The intro panel is replaced by the progress panel in the same layout cell, and the
		// design bar by the running bar. This class never adds the design bar back, so Run and
		// Reset are gone from this window after the first run.
		contentPanel.remove(scrollPaneIntro);
		contentPanel.add(panelProgress, CC.xy(1,1));
		dialogPane.remove(buttonDesignBar);
		dialogPane.add(buttonRunningBar, BorderLayout.SOUTH);

		// Resets the status area, narrows the window to 500 px and hides the log before the run
		// starts. The case is then marked as used and its tabs closed, and the work location is
		// tracked after the run is started.
		setExecutionCompleted(false);
		setWindowWidth(500);
		setDetailsVisible(false);
		executionContext.workflowExecutedInWorkstationCase = true;
		executionContext.closeAllTabs();
		workflowExecution.runWorkflow(false, true);
		executionContext.workflowExecution.trackWorkBeingPerformedInCase(executionContext.workstationCase.getLocation().toString());
	}

	/**
	 * Acts only when the operation is FINISHED, ERROR or STOPPED. A null ETA means now, and it is
	 * shown as a time if it falls today, otherwise as a date and time.
	 */
	private void updateOperationsEta() {
		int operationPosition = 0;
		if (operation.executionState == ExecutionState.FINISHED || operation.executionState == ExecutionState.ERROR || operation.executionState == ExecutionState.STOPPED) {
			DateTime eta = operation.getEta();
			if (eta == null)
				eta = DateTime.now(DateTimeZone.UTC);
			String etaRepresentation;
			if (eta.getDayOfYear() == DateTime.now(DateTimeZone.UTC).getDayOfYear()) {
				etaRepresentation = FormattingUtils.dateTimeToLocalTimeString(eta);
			} else {
				etaRepresentation = FormattingUtils.dateTimeToLocalString(eta);
			}
			setOperationEta(operationPosition, etaRepresentation);

		}
	}

	/**
	 * forceDefault skips the stored copy, so the editor shows a fresh default. The stored options
	 * entry is only replaced on the next Run.
	 */
	private void buttonResetActionPerformed(ActionEvent e) {

		// Reload original operation
		operation = getOperationFromName(operationName, true);

		if (operation != null) {
			setEditorPanelForOperation(operation);
			scrollPaneIntro.setViewportView((OperationEditorPanel) operation.editorPanel);
		}

	}

	private void buttonCancelActionPerformed(ActionEvent e) {
		dispose();
	}

	private void buttonPauseActionPerformed(ActionEvent e) {
		if (mainUi.getWorkflowExecution().getExecutionState() == ExecutionState.RUNNING) {
			mainUi.getWorkflowExecution().pauseWorkflow();
		} else if (mainUi.getWorkflowExecution().getExecutionState() == ExecutionState.PAUSED) {
			mainUi.getWorkflowExecution().resumeWorkflow();
		}
	}

	/**
	 * The dialog's default choice is Cancel (options[1]). Only index 0 (Stop) stops the run;
	 * closing the dialog returns -1 (CLOSED_OPTION), which does nothing.
	 */
	private void buttonStopActionPerformed(ActionEvent e) {

		LOGGER.info("Workflow stop requested on " + FormattingUtils.dateTimeToLocalString(DateTime.now(DateTimeZone.UTC)));
		String[] options = new String[] { iu.getString("General.Dialogs.Stop"), iu.getString("General.Dialogs.Cancel")
		};
		int userResponse = JOptionPane.showOptionDialog(this, iu.getFormattedString("QuickRunForm.StopWorkflow", mainUi.getWorkflowExecution().getWorkflow().name),
				WINDOW_NAME, JOptionPane.DEFAULT_OPTION, JOptionPane.WARNING_MESSAGE, null, options, options[1]);
		LOGGER.info("User response (Stop, Cancel): " + userResponse);
		if (userResponse == 0) {
			mainUi.getWorkflowExecution().stopWorkflow();
		}
	}

	/**
	 * Refuses to close while the workflow runs: it shows a single OK dialog and returns false.
	 * Otherwise it picks EXIT_ON_CLOSE when not running from Workstation, or DISPOSE_ON_CLOSE when
	 * it is, disposes the window and returns true.
	 */
	public boolean safeClose() {

		if (mainUi.getWorkflowExecution().isWorkflowRunning()) {
			String[] options = new String[] { iu.getString("General.Dialogs.Ok")
			};
			JOptionPane.showOptionDialog(null, iu.getString("QuickRunForm.WaitForExecutionToComplete"), WINDOW_NAME, JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE,
					null, options, options[0]);
			return false;
		} else {
			LOGGER.info("Closing");
			if (!mainUi.getWorkflowExecution().getExecutionContext().runningFromWorkstation) {
				this.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			} else {
				this.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
			}
			this.dispose();
			return true;
		}
	}

	/**
	 * JFrame handles its default close operation after the listeners run, so the setting chosen
	 * here decides this very close event. While running, DO_NOTHING_ON_CLOSE keeps the window
	 * open. Otherwise EXIT_ON_CLOSE ends the JVM when not running from Workstation.
	 */
	private void thisWindowClosing(WindowEvent e) {

		if (mainUi.getWorkflowExecution().isWorkflowRunning()) {
			String[] options = new String[] { iu.getString("General.Dialogs.Ok")
			};
			JOptionPane.showOptionDialog(null, iu.getString("QuickRunForm.WaitForExecutionToComplete"), WINDOW_NAME, JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE, null,
					options, options[0]);
			this.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		} else {
			LOGGER.info("Closing");
			if (!mainUi.getWorkflowExecution().getExecutionContext().runningFromWorkstation) {
				this.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			} else {
				this.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
			}
			this.dispose();
		}
	}

	private void buttonDetailsActionPerformed(ActionEvent e) {
		setDetailsVisible(!detailsVisible);
	}

	/**
	 * When shown, the height is at least 500 px and at most 30 px above the screen bottom. For
	 * example, with a 1080 px screen, y = 100 and a preferred height of 300, the height becomes
	 * min(950, max(500, 300)) = 500. When hidden, the window shrinks back to its preferred height.
	 */
	private void setDetailsVisible(boolean detailsVisible) {
		this.detailsVisible = detailsVisible;
		scrollPaneTextLog.setVisible(detailsVisible);

		if (detailsVisible) {
			buttonDetails.setText(iu.getString("QuickRunForm.DetailsTextBack"));
			Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
			int maxHeight = (int) screenSize.getHeight() - this.getY() - 30;
			int minHeight = 500;
			this.setSize(getWidth(), Math.min(maxHeight, Math.max(minHeight, getPreferredSize().height)));
		} else {
			buttonDetails.setText(iu.getString("QuickRunForm.DetailsTextForward"));
			this.setSize(getWidth(), getPreferredSize().height);
		}
	}

	/**
	 * The progress panel and running bar are built here but stay off screen until Run swaps them
	 * in.
	 */
	private void initComponents() {
		ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowUiText");
		dialogPane = new JPanel();
		contentPanel = new JPanel();
		scrollPaneIntro = new JScrollPane();
		textAreaBlank = new JTextArea();
		buttonDesignBar = new JPanel();
		buttonRun = new JButton();
		buttonReset = new JButton();
		panelProgress = new JPanel();
		labelETA = new JLabel();
		labelETAValue = new JLabel();
		labelStatusValue = new JLabel();
		labelIcon = new JLabel();
		progressBar = new JProgressBar();
		scrollPaneTextLog = new JScrollPane();
		textPaneLog = new JTextPane();
		buttonRunningBar = new JPanel();
		buttonStop = new JButton();
		buttonDetails = new JButton();

		//======== this ========
		setIconImage(new ImageIcon(getClass().getResource("/icons/Logo.png")).getImage());
		// Window close requests are routed to thisWindowClosing, which decides whether the window
		// may close.
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				thisWindowClosing(e);
			}
		});
		Container contentPane = getContentPane();
		contentPane.setLayout(new BorderLayout());

		//======== dialogPane ========
		{
			// A 7-dialog-unit empty margin surrounds the whole content.
			dialogPane.setBorder(Borders.createEmptyBorder("7dlu, 7dlu, 7dlu, 7dlu"));
			dialogPane.setLayout(new BorderLayout());

			//======== contentPanel ========
			{
				// One column and one row that both grow, so whichever panel fills cell (1,1) takes
				// all the space.
				contentPanel.setLayout(new FormLayout(
						"default:grow",
						"fill:default:grow"));

				//======== scrollPaneIntro ========
				{
					scrollPaneIntro.setViewportBorder(null);

					//---- textAreaBlank ----
					textAreaBlank.setEditable(false);
					// The disabled blank area is shown only when no operation could be loaded.
					textAreaBlank.setEnabled(false);
					scrollPaneIntro.setViewportView(textAreaBlank);
				}
				contentPanel.add(scrollPaneIntro, CC.xy(1, 1));
			}
			dialogPane.add(contentPanel, BorderLayout.CENTER);

			//======== buttonDesignBar ========
			{
				buttonDesignBar.setBorder(Borders.createEmptyBorder("5dlu, 0dlu, 0dlu, 0dlu"));
				// The glue column pushes the buttons to the right: Run sits in column 3 and Reset
				// in column 5, which is at least 50 dialog units wide.
				buttonDesignBar.setLayout(new FormLayout(
						"default, $glue, $button, $rgap, [50dlu,default]",
						"default"));

				//---- buttonRun ----
				buttonRun.setText(bundle.getString("QuickRunForm.buttonRun.text"));
				buttonRun.setIcon(new ImageIcon(getClass().getResource("/icons/Start16.png")));
				buttonRun.addActionListener(e -> buttonRunActionPerformed(e));
				buttonDesignBar.add(buttonRun, CC.xy(3, 1));

				//---- buttonReset ----
				buttonReset.setText(bundle.getString("QuickRunForm.buttonReset.text"));
				buttonReset.addActionListener(e -> buttonResetActionPerformed(e));
				buttonDesignBar.add(buttonReset, CC.xy(5, 1));
			}
			dialogPane.add(buttonDesignBar, BorderLayout.SOUTH);
		}
		contentPane.add(dialogPane, BorderLayout.CENTER);
		// An initial size only; the constructor repacks and resizes after adding the editor.
		setSize(500, 250);
		setLocationRelativeTo(null);

		//======== panelProgress ========
		{
			// Column 1 holds the icon, 3 the ETA label, 5 the ETA value and 7 the growing status.
			// Row 1 holds the labels, row 3 the progress bar spanning columns 3 to 7, and the
			// growing row 5 the log across all columns.
			panelProgress.setLayout(new FormLayout(
					"2*(default, $lcgap), default, $ugap, default:grow",
					"default, $lgap, fill:default, $lgap, fill:default:grow"));

			//---- labelETA ----
			labelETA.setText(bundle.getString("QuickRunForm.labelETA.text"));
			panelProgress.add(labelETA, CC.xy(3, 1));

			//---- labelETAValue ----
			labelETAValue.setText("n/a");
			// These "n/a" texts are placeholders until the first progress event overwrites them.
			panelProgress.add(labelETAValue, CC.xy(5, 1));

			//---- labelStatusValue ----
			labelStatusValue.setText("n/a");
			panelProgress.add(labelStatusValue, CC.xy(7, 1));

			//---- labelIcon ----
			labelIcon.setText("n/a");
			// The icon spans rows 1 to 3, next to both the labels and the progress bar.
			panelProgress.add(labelIcon, CC.xywh(1, 1, 1, 3));

			//---- progressBar ----
			progressBar.setValue(50);
			// The value 50 is a placeholder that the first progress event replaces.
			panelProgress.add(progressBar, CC.xywh(3, 3, 5, 1));

			//======== scrollPaneTextLog ========
			{

				//---- textPaneLog ----
				textPaneLog.setEditable(false);
				// appendLog moves the caret to keep the newest plain line visible.
				textPaneLog.setAutoscrolls(false);
				scrollPaneTextLog.setViewportView(textPaneLog);
			}
			panelProgress.add(scrollPaneTextLog, CC.xywh(1, 5, 7, 1));
		}

		//======== buttonRunningBar ========
		{
			buttonRunningBar.setBorder(Borders.createEmptyBorder("5dlu, 0dlu, 0dlu, 0dlu"));
			// Same button-bar pattern as the design bar, with Stop in column 5 and Details in
			// column 7.
			buttonRunningBar.setLayout(new FormLayout(
					"default, $glue, $button, $rgap, [50dlu,default], $lcgap, default",
					"default"));

			//---- buttonStop ----
			buttonStop.setText(bundle.getString("QuickRunForm.buttonStop.text"));
			// Stop stays disabled until the RUNNING state enables it.
			buttonStop.setEnabled(false);
			buttonStop.setIcon(new ImageIcon(getClass().getResource("/icons/Stop16.png")));
			buttonStop.addActionListener(e -> buttonStopActionPerformed(e));
			buttonRunningBar.add(buttonStop, CC.xy(5, 1));

			//---- buttonDetails ----
			buttonDetails.setText(bundle.getString("QuickRunForm.buttonDetails.text"));
			buttonDetails.addActionListener(e -> buttonDetailsActionPerformed(e));
			buttonRunningBar.add(buttonDetails, CC.xy(7, 1));
		}
	}

	@Override
	public void updateOperationListView(Operation o) { }

	@Override
	public ExecutionContext getExecutionContext() {
		return executionContext;
	}

	@Override
	public MainUi getMainUi() {
		return mainUi;
	}

	@Override
	public String getWindowName() {
		return WINDOW_NAME;
	}

	private JPanel dialogPane;
	private JPanel contentPanel;
	private JScrollPane scrollPaneIntro;
	private JTextArea textAreaBlank;
	private JPanel buttonDesignBar;
	private JButton buttonRun;
	private JButton buttonReset;
	private JPanel panelProgress;
	private JLabel labelETA;
	private JLabel labelETAValue;
	private JLabel labelStatusValue;
	private JLabel labelIcon;
	private JProgressBar progressBar;
	private JScrollPane scrollPaneTextLog;
	private JTextPane textPaneLog;
	private JPanel buttonRunningBar;
	private JButton buttonStop;
	private JButton buttonDetails;
}
