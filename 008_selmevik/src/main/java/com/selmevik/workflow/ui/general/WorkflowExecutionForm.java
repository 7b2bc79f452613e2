/*
 * Swing window that runs a loaded workflow and shows its progress in a six-column operations table
 * (number, icon, name, notes, status, ETA) and in a styled execution log. The constructor
 * registers the form as the execution's UI frame and subscribes a listener. State-change, progress
 * and log events from the execution then drive the button states, table cells, log text and
 * end-of-run dialogs. Pausing writes the execution's saved state to a chosen .rws file or to a
 * temp file. A licence session lives from the running state until pause or stop, and many methods
 * read the public controller field, so it must be set before they run.
 */
package com.selmevik.workflow.ui.general;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.automate.utils.licence.services.Credentials;
import com.selmevik.automate.utils.licence.services.LicenceInfo;
import com.selmevik.automate.utils.licence.services.Product;
import com.selmevik.automate.utils.ui.Icons;
import com.selmevik.automate.utils.utilization.ActivityType;
import com.selmevik.automate.utils.utilization.User;
import com.selmevik.automate.utils.utils.FormattingUtils;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.general.Options;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.workflow.ExecutionState;
import com.selmevik.automate.utils.workflow.LogLevel;
import com.selmevik.licence.services.LicenceSession;
import com.selmevik.workflow.core.execution.operations.ConfigurationOperation;
import com.selmevik.workflow.core.execution.operations.Operation;
import com.selmevik.workflow.core.execution.operations.UseCaseOperation;
import com.selmevik.workflow.core.execution.workflow.UserCancelledException;
import com.selmevik.workflow.core.execution.workflow.Workflow;
import com.selmevik.workflow.core.execution.workflow.WorkflowExecution;
import com.selmevik.workflow.core.execution.workflow.WorkflowExecutionEvent;
import com.selmevik.workflow.core.execution.workflow.WorkflowExecutionListener;
import com.selmevik.workflow.core.execution.workflow.WorkflowRenderer;
import com.selmevik.workflow.core.licence.NuixLicenceFactory;
import com.selmevik.workflow.core.licence.UtilizationUtils;
import com.selmevik.workflow.core.licence.WorkflowExecutionLicenceSession;
import com.selmevik.workflow.core.licence.WorkflowLicenceSession;
import com.selmevik.workflow.core.nuix.ExecutionContext;
import com.selmevik.workflow.core.utils.general.OsUtils;
import com.selmevik.workflow.ui.MainUi;
import com.selmevik.workflow.ui.operations.configuration.ConfigurationExecutionDialog;
import com.selmevik.workflow.ui.operations.usecase.UseCaseExecutionDialog;
import com.selmevik.workflow.ui.utils.CustomJFileChooser;
import com.selmevik.workflow.ui.utils.HeaderRenderer;

import java.awt.Adjustable;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.LinkedHashSet;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TimeZone;
import java.util.logging.Level;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

import org.apache.commons.io.FileUtils;
import org.jdesktop.swingx.JXErrorPane;
import org.jdesktop.swingx.error.ErrorInfo;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * User interface for Selmevik Workflow execution.
 *
 */
public class WorkflowExecutionForm extends JFrame {
    /**
     * Logging instance.
     */
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(WorkflowExecutionForm.class);
    /**
     * Internationalization utilities.
     */
    private final InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");
    /**
     * Workflow execution window name.
     */
    final String WINDOW_NAME = iu.getString("WorkflowExecutionForm.Window.Name");

    /**
     * Execution object read by most command paths: saveState, pauseWorkflow, stopWorkflow,
     * abortWorkflow, skipOperation, runWorkflow, and getWorkflow for numbering and disabled
     * checks. The class never assigns it, so the code that builds the form must set it. Of its
     * readers, only handleUserActivity checks it for null.
     */
    public WorkflowExecution controller;
    /**
     * UTC day of the year seen at the last progress event, with -1 meaning none yet.
     * workflowExecutionProgress compares it with today and refreshes every finished row's ETA when
     * the day changes. Example: stored 45 and now 46, so the ETAs are refreshed and 46 is stored.
     * On the first event -1 is replaced without a refresh.
     */
    int lastUpdateDayOfYear = -1;
    /**
     * Cached internationalized titles for the operations table.
     */
    String[] workflowTableColumnNames = {
            iu.getString("WorkflowExecutionForm.HashTagColumn"),
            "",
            iu.getString("WorkflowExecutionForm.OperationColumn"),
            iu.getString("WorkflowExecutionForm.NotesColumn"),
            iu.getString("WorkflowExecutionForm.StatusColumn"),
            iu.getString("WorkflowExecutionForm.ETAColumn")};
    /**
     * Table model for the operations table.
     */
    DefaultTableModel workflowTableModel;
    /**
     * Disables workflow auto-scrolling after user scrolls the log manually.
     */
    boolean disableLogAutoScroll = false;
    /**
     * Workflow execution.
     */
    private WorkflowExecution workflowExecution;
    /**
     * Main UI that allows to switch between Workflow Designer and Workflow Execution.
     */
    private MainUi mainUi;
    /**
     * Indicates if execution was completed to avoid showing the completion report twice.
     */
    private boolean executionCompleted = false;
    /**
     * When set, the workflow is reloaded from its file before running.
     */
    private boolean rerun = false;
    private boolean resume = false;
    /**
     * Execution state will be dumped here.
     */
    private File saveStateFile = null;
    /**
     * Handles workflow related license operations.
     */
    private WorkflowLicenceSession workflowLicenceSession = null;

    /**
     * Stores previous activity to detect activity change.
     */
    private ActivityType previousActivityType = null;
    /**
     * Components created in initComponents. tableWorkflow is replaced by a fresh JTable in
     * setNewWorkflow each time a workflow is loaded, so anything still holding the earlier
     * instance sees a table that is no longer shown.
     */
    private JMenuBar menuBar;
    private JMenu menuFile;
    private JMenuItem menuItemOpen;
    private JMenuItem menuItemOpenSavedState;
    private JMenuItem menuItemWorkflowDesign;
    private JMenuItem menuItemExit;
    private JMenu menuEdit;
    private JMenuItem menuItemSkipOperation;
    private JMenuItem menuItemAbortWorkflow;
    private JMenuItem menuItemOptions;
    private JMenu menuHelp;
    private JMenuItem menuItemAbout;
    private JSplitPane splitPane;
    private JPanel panelWorkflow;
    private JLabel labelWorkflow;
    private JScrollPane scrollPaneWorkflow;
    private JTable tableWorkflow;
    private JPanel panelWorkflowActions;
    private JButton buttonRun;
    private JButton buttonPause;
    private JButton buttonStop;
    private JPanel panelLog;
    private JPanel panel1;
    private JLabel labelExecutionLog;
    private JScrollPane scrollPaneLog;
    private JTextPane textPaneLog;
    private JPanel panelStatus;
    private JLabel labelMode;

    /**
     * Constructor.
     */
    public WorkflowExecutionForm(WorkflowExecution workflowExecution, MainUi mainUi) {
        // Init components
        initComponents();

        this.mainUi = mainUi;

        // Strip borders
        panelLog.setBorder(BorderFactory.createEmptyBorder());
        scrollPaneLog.setBorder(BorderFactory.createEmptyBorder());
        scrollPaneWorkflow.setBorder(BorderFactory.createEmptyBorder());
        textPaneLog.setBorder(BorderFactory.createEmptyBorder());
        splitPane.setBorder(BorderFactory.createEmptyBorder());

        // Save execution
        this.workflowExecution = workflowExecution;
        // The anonymous listener below refers to the window through this local, so the dialogs it
        // opens are parented to this frame.
        final WorkflowExecutionForm form = this;
        workflowExecution.setUiFrame(form);

        // Remove autoscrolling. Detect manual scan of old data and by user and remove autoscroll in that case
        scrollPaneLog.getVerticalScrollBar().addAdjustmentListener(e -> {
            JScrollBar vbar = (JScrollBar) e.getSource();
            // Only changes made while the user drags the scroll bar count. The value changes made
            // by scrollToEnd arrive with valueIsAdjusting false, so they never toggle auto-scroll
            // here.
            if (e.getValueIsAdjusting() == false) {
                return;
            }

            // Dragging to the bottom turns auto-scroll back on, and dragging anywhere above it
            // turns auto-scroll off. Example: value 900, visible 100 and maximum 1000 gives 1000
            // >= 1000, so auto-scroll resumes; value 850 would disable it.
            if (vbar.getValue() + vbar.getVisibleAmount() >= vbar.getMaximum()) {
                disableLogAutoScroll = false;
            } else if (!disableLogAutoScroll) {
                disableLogAutoScroll = true;
            }
        });

        // Listen to workflow events
        workflowExecution.addWorkflowExecutionListener(new WorkflowExecutionListener() {
            // Implement to listen to workflow execution every time it is initialized.
            public void beforeWorkflowExecutionInitialized(WorkflowExecutionEvent workflowExecutionEvent) {

            }

            // The workflow has been initialized and assigned to the execution
            public void workflowExecutionInitialized(WorkflowExecutionEvent workflowExecutionEvent) {
                // On each initialization the controls are reset to the not-started state and the
                // log is cleared before initUi rebuilds the table. initUi calls setNewWorkflow,
                // which replaces the table and model, so rows from a previous workflow disappear.
                setWorkflowNotStarted();
                clearLog();
                initUi();
            }

            // Called when the workflow execution state has changed. The state may be "not started", "running", "pausing", "paused", "stopping", "stopped", "finished", "error".
            public void workflowExecutionStateChanged(WorkflowExecutionEvent workflowExecutionEvent, ExecutionState executionState) {
                // Each state sets the buttons and menu items through the matching setWorkflowXxx
                // method. executionCompleted is cleared on NOT_STARTED, RUNNING and STOPPED, so a
                // later FINISHED builds and shows its report again.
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
                        // Save current state:
                        try {
                            // saveStateFile is filled by the Pause button's file chooser, and
                            // cancelling that chooser skips the pause request entirely. It is null
                            // here only when the pause was reached some other way, and then a new
                            // file in the system temp directory is used.
                            if (saveStateFile == null) {
                                LOGGER.info("Attempted to save state with no file specified, using temporary file");
                                saveStateFile = File.createTempFile("Selmevik Workflow", ".rws");
                            }
                            // The text from controller.saveState() is written in the platform
                            // default charset, replacing any existing file content. The OK-only
                            // dialog then tells the user the absolute path of the file.
                            FileUtils.writeStringToFile(saveStateFile, controller.saveState(), Charset.defaultCharset());

                            // Report saved state file
                            String[] options = new String[]{iu.getString("General.Dialogs.Ok")};
                            JOptionPane.showOptionDialog(
                                    form,
                                    iu.getFormattedString("WorkflowExecutionForm.Dialogs.ExecutionPaused", saveStateFile.getAbsolutePath()),
                                    iu.getString("WorkflowExecutionForm.Dialogs.WorkflowExecution"),
                                    JOptionPane.YES_NO_OPTION,
                                    JOptionPane.INFORMATION_MESSAGE,
                                    null,
                                    options,
                                    options[0]);
                        } catch (IOException e) {
                            // Cannot write specified file, perhaps the location is write protected.
                            // In this case fall back to temporary file.
                            try {
                                // Fallback when the chosen file cannot be written: the same state
                                // goes to a fresh temp file, and the error dialog reports both the
                                // original failure message and the temp path.
                                File tempFile = File.createTempFile("Selmevik Workflow", ".rws");
                                FileUtils.writeStringToFile(tempFile, controller.saveState(), Charset.defaultCharset());

                                // Notify user
                                ErrorInfo info = new ErrorInfo(iu.getString("WorkflowExecutionForm.Dialogs.ErrorSavingState"),
                                        iu.getString("WorkflowExecutionForm.Dialogs.CannotSaveExecutionStateToFile"),
                                        iu.getFormattedString("WorkflowExecutionForm.Dialogs.CannotSaveExecutionStateDetailed", e.getLocalizedMessage(), tempFile.getAbsolutePath()),
                                        "Error",
                                        e,
                                        Level.SEVERE,
                                        null);
                                JXErrorPane.showDialog(form, info);
                            } catch (IOException e1) {
                                // Report that state could not be saved
                                ErrorInfo info = new ErrorInfo(iu.getString("WorkflowExecutionForm.Dialogs.ErrorSavingState"),
                                        iu.getString("WorkflowExecutionForm.Dialogs.CannotSaveExecutionStateToFile"),
                                        iu.getFormattedString("WorkflowExecutionForm.Dialogs.CannotSaveExecutionStateBasic", e.getLocalizedMessage()),
                                        "Error",
                                        e,
                                        Level.SEVERE,
                                        null);
                                // Both writes failed. This dialog carries the first exception, not
                                // the one from the temp-file attempt, and shows no path.
                                JXErrorPane.showDialog(form, info);
                            }
                        }
                        // Runs after the save attempt whether or not it succeeded, so the form
                        // reaches the paused controls with Resume enabled and the licence session
                        // closed.
                        setWorkflowPaused();
                        break;

                    case PAUSING:
                        setWorkflowPausing();
                        break;

                    case STOPPED:
                        // A stopped run is reported through the error variant of the completion
                        // dialog, with no detail text.
                        setWorkflowStopped();
                        showWorkflowCompleted(false, true, null);
                        executionCompleted = false;
                        break;

                    case STOPPING:
                        setWorkflowStopping();
                        break;

                    case FINISHED:
                        // FINISHED: the selection is cleared, the controls are disabled and the
                        // licence session is closed before the report is built.
                        clearSelection();
                        setWorkflowStopped();

                        // Report encountered warnings and soft errors
                        if (!executionCompleted) {
                            // Two HTML sections are accumulated, each starting with a heading and
                            // a rule. A section enters the final message only if at least one
                            // operation contributed to it.
                            StringBuilder warningsHtmlMessages = new StringBuilder("<h2>" + iu.getString("WorkflowExecutionForm.Message.Warnings") + "</h2><hr/>");
                            StringBuilder softErrorsHtmlMessages = new StringBuilder("<h2 style=\"padding-top: 10px\">" + iu.getString("WorkflowExecutionForm.Message.SoftErrors") + "</h2><hr/>");
                            boolean encounteredWarnings = false;
                            boolean encounteredSoftErrors = false;
                            // One pass over all operations both raises the two flags and appends
                            // one block per affected operation: the bold operation name followed
                            // by its messages.
                            for (Operation operation : workflowExecution.getWorkflow().operations) {
                                encounteredWarnings = encounteredWarnings || operation.getEncounteredWarnings();
                                encounteredSoftErrors = encounteredSoftErrors || operation.getEncounteredSoftError();

                                if (operation.getEncounteredWarnings()) {
                                    StringBuilder warningMessages = new StringBuilder();
                                    for (String warningMessage : operation.getWarningMessages()) {
                                        // Each warning is trimmed and wrapped in its own padded
                                        // div, so an operation with three warnings yields three
                                        // divs under its name.
                                        warningMessages.append("<div style=\"padding-bottom:10px\">").append(warningMessage.trim()).append("</div>");
                                    }

                                    warningsHtmlMessages.append("<div><div><b>").append(operation.getName()).append("</b></div>").append(warningMessages).append("<br/>");
                                }
                                if (operation.getEncounteredSoftError()) {
                                    StringBuilder softErrorMessages = new StringBuilder();
                                    // A soft error contributes one block per operation, holding
                                    // the trimmed getErrorMessage() text.
                                    softErrorMessages.append("<div style=\"padding-bottom:10px\">").append(operation.getErrorMessage().trim()).append("</div>");

                                    softErrorsHtmlMessages.append("<div><div><b>").append(operation.getName()).append("</b></div>").append(softErrorMessages).append("<br/>");
                                }
                            }
                            // Soft errors come before warnings. With neither flag set the message
                            // is an empty string and the plain finished dialog is shown instead.
                            String detailedHtmlMessage = (
                                    (encounteredSoftErrors ?
                                            softErrorsHtmlMessages.toString()
                                            : ""
                                    ) + (encounteredWarnings ?
                                            warningsHtmlMessages.toString()
                                            : ""));
                            // encounteredErrors is false here, so the dialog is chosen by soft
                            // errors first, then warnings, then the plain finished message.
                            showWorkflowCompleted(encounteredWarnings, false, encounteredSoftErrors, detailedHtmlMessage);
                        }
                        // Set after the report so that repeated FINISHED events skip it.
                        executionCompleted = true;

                        break;

                    case ERROR:
                        // ERROR is handled like STOPPED, except that executionCompleted is left
                        // unchanged.
                        setWorkflowStopped();
                        showWorkflowCompleted(false, true, null);
                        break;

                    default:
                        // Any state not listed above only produces a log warning, and the controls
                        // stay as they are.
                        LOGGER.warn("Unexpected workflow execution state " + executionState);
                        break;
                }
            }

            // This method is called when the workflow progress advances, by moving to the next operation in the workflow. The ``operationWithProgressPosition`` specifies the  position of the next operation there.
            public void workflowExecutionProgress(WorkflowExecutionEvent workflowExecutionEvent, int operationWithProgressPosition) {
                // Locks the current table instance while rows are inserted and updated, so two
                // progress events do not interleave their changes to the model.
                synchronized (tableWorkflow) {
                    // Workflow was modified after execution has started
                    // (re)load all operations:
                    if (workflowTableModel.getRowCount() != workflowExecution.getWorkflow().operations.size()) {
                        appendLog(iu.getString("WorkflowExecutionForm.Log.DetectedChangeInWorkflow"));
                        for (int i = 0; i < workflowExecution.getWorkflow().operations.size(); i++) {
                            Operation operation = workflowExecution.getWorkflow().operations.get(i);

                            // Persist operation in the view
                            if (workflowTableModel.getRowCount() <= i) {
                                insertOperation(i, operation);
                            }

                            // Update
                            updateOperationListView(operation);

                            // Update operations with defined progress positions
                            if (i <= workflowExecution.getWorkflowExecutionPosition()) {
                                updateOperationProgress(i);
                                updateOperationListView(operation);
                            }
                        }
                        // Update ETA's for modified operations
                        updateOperationsEta();
                    }

                    // Update ETA's when day of year changes in UTC.
                    if (lastUpdateDayOfYear != DateTime.now(DateTimeZone.UTC).getDayOfYear()) {
                        // Skips the refresh on the first event, when the field still holds -1.
                        // Joda day-of-year values start at 1, so any recorded day passes this
                        // test.
                        if (lastUpdateDayOfYear > 0) {
                            updateOperationsEta();
                        }
                        lastUpdateDayOfYear = DateTime.now(DateTimeZone.UTC).getDayOfYear();
                    }

                    // Implement to listen to workflow progress, as operations are executed.
                    selectOperation(operationWithProgressPosition);
                    // Refreshes the current row's status and ETA, then sets the Run, Pause, Stop
                    // and skip controls for the operation at this position.
                    updateOperationProgress(operationWithProgressPosition);
                    updateOperationSkipOption(operationWithProgressPosition);
                }
            }

            // Prerequisite failure: the controls go to the stopped state and the error dialog
            // shows the supplied texts. After a one-second sleep Run is re-enabled so the user can
            // retry.
            public void workflowExecutionPrerequisiteError(WorkflowExecutionEvent workflowExecutionEvent, String errorTitle, String errorMessage, String detailedHtmlErrorMessage, Exception exception) {
                setWorkflowStopped();

                // Report error
                ErrorInfo info = new ErrorInfo(errorTitle,
                        errorMessage,
                        detailedHtmlErrorMessage,
                        "Error",
                        exception,
                        Level.WARNING,
                        null);
                JXErrorPane.showDialog(form, info);
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException ex) {
                    LOGGER.error("Unexpected error", ex);
                }

                // Make run enabled to allow retry
                buttonRun.setEnabled(true);
            }

            // Called when the execution log is updated.
            public void workflowExecutionLog(WorkflowExecutionEvent workflowExecutionEvent, String logMessage, LogLevel logLevel) {
                // Maps log levels to styles. ERROR and NON_CRITICAL_ERROR get the red error
                // prefix, SOFT_ERROR its own red prefix, and WARNING and
                // TRANSIENT_WARNING_TRIGGERED the warning prefix. TRANSIENT_WARNING_RESOLVED gets
                // the resolved prefix, INFO bold text, and any other level plain text.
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

            // Called at the beginning of the execution of each operation.
            public void beforeOperationStart(WorkflowExecutionEvent workflowExecutionEvent, Operation operation) {
            }

            // Called when the operation was skipped.
            public void afterOperationSkipped(WorkflowExecutionEvent workflowExecutionEvent, Operation operation) {
            }

            // Called after the execution of each operation is finished.
            public void afterOperationFinish(WorkflowExecutionEvent workflowExecutionEvent, Operation operation, boolean lastOperationInWorkflow) {
                // After each operation, usage volumes are passed to UtilizationUtils together with
                // the current workflowLicenceSession. setWorkflowPaused and setWorkflowStopped
                // reset that field to null.
                UtilizationUtils.trackSessionVolumes(workflowLicenceSession,
                        workflowExecution,
                        workflowExecutionEvent,
                        operation,
                        lastOperationInWorkflow);
            }

            // Called after the execution of each operation results in an error.
            public void afterOperationError(WorkflowExecutionEvent workflowExecutionEvent, Operation operation) {

            }

            public void onOperationWarning(WorkflowExecutionEvent workflowExecutionEvent, Operation operation, String message) {

            }

            // Called when the user is prompted for configuration.
            public void onConfigurationPrompt(WorkflowExecutionEvent workflowExecutionEvent, Operation operation) throws UserCancelledException {
                // Prompt for configuration
                ConfigurationExecutionDialog dialog = new ConfigurationExecutionDialog((ConfigurationOperation) operation, form);
                // Modal, so this call blocks the calling thread until the user closes the dialog.
                // A cancel is turned into UserCancelledException for the execution to handle.
                dialog.setModal(true);
                dialog.setLocationRelativeTo(null);
                dialog.setVisible(true);

                if (dialog.canceled) {
                    throw new UserCancelledException(iu.getString("ConfigurationOperation.Exception.CanceledByUser"));
                }
            }

            // Called when the user is prompted for an action on an operation using Use Case operation type.
            public void onUseCasePrompt(WorkflowExecutionEvent workflowExecutionEvent, ExecutionContext executionContext, Operation operation) throws UserCancelledException {
                // Same modal pattern as the configuration prompt, but the dialog is not recentred
                // before it is shown.
                UseCaseExecutionDialog dialog = new UseCaseExecutionDialog(form, executionContext, (UseCaseOperation) operation);
                dialog.setModal(true);
                dialog.setVisible(true);

                if (dialog.canceled) {
                    throw new UserCancelledException(iu.getString("UseCaseOperation.Exception.CanceledByUser"));
                }
            }
        });
    }

    /**
     * Reports the Run button's enabled state, which the setWorkflowXxx methods and the completion
     * thread maintain.
     */
    public boolean isRunEnabled() {
        return buttonRun.isEnabled();
    }

    /**
     * Updates the run controls and the skip menu item for the operation at the given position.
     */
    private void updateOperationSkipOption(int operationPosition) {
        // Only a running operation changes the buttons: Run goes off and Pause and Stop go on. Any
        // other state leaves them as they are.
        Operation operation = workflowExecution.getWorkflow().operations.get(operationPosition);
        if (operation.executionState == ExecutionState.RUNNING) {
            buttonRun.setEnabled(false);
            buttonPause.setEnabled(true);
            buttonStop.setEnabled(true);
            menuItemAbout.setEnabled(true);
        }
        // The skip item is enabled only for a running, skippable operation, and its text then
        // names it with a 1-based number, so position 2 shows as 3. Otherwise the generic text is
        // shown and the item is disabled.
        if (operation.skippable && operation.executionState == ExecutionState.RUNNING) {
            menuItemSkipOperation.setText(
                    iu.getFormattedString("WorkflowExecutionForm.buttonSkipOperationNumber", operationPosition + 1, operation.getName()));
            menuItemSkipOperation.setEnabled(true);
        } else {
            menuItemSkipOperation.setText(
                    iu.getString("WorkflowExecutionForm.buttonSkipOperationGeneric"));
            menuItemSkipOperation.setEnabled(false);
        }
    }

    /**
     * Refreshes the ETA of finished, failed and stopped operations.
     */
    private void updateOperationsEta() {
        // Walks the operations with a parallel index and rewrites only FINISHED, ERROR and STOPPED
        // rows. Running and not-started rows keep the ETA written by updateOperationProgress.
        int operationPosition = 0;
        for (Operation operation : workflowExecution.getWorkflow().operations) {
            if (operation.executionState == ExecutionState.FINISHED ||
                    operation.executionState == ExecutionState.ERROR ||
                    operation.executionState == ExecutionState.STOPPED) {
                DateTime eta = operation.getEta();
                if (eta != null) {
                    final String etaRepresentation;
                    // An ETA whose day of year matches today's UTC day is shown as local time
                    // only; any other day shows the full local date and time. A null ETA blanks
                    // the cell.
                    if (eta.getDayOfYear() == DateTime.now(DateTimeZone.UTC).getDayOfYear()) {
                        etaRepresentation = FormattingUtils.dateTimeToLocalTimeString(eta);
                    } else {
                        etaRepresentation = FormattingUtils.dateTimeToLocalString(eta);
                    }
                    setOperationEta(operationPosition, etaRepresentation);
                } else {
                    setOperationEta(operationPosition, "");
                }
            }
            operationPosition++;
        }
    }

    /**
     * Updates the status and ETA of the operation at the given position.
     */
    private void updateOperationProgress(int operationWithProgressPosition) {
        // Status column: blank for NOT_STARTED, the localized state name for FINISHED, and the
        // operation's printable status for every other state.
        final Operation operation = workflowExecution.getWorkflow().operations.get(operationWithProgressPosition);
        if (operation.executionState == ExecutionState.NOT_STARTED) {
            setOperationStatus(operationWithProgressPosition, "");
        } else if (operation.executionState == ExecutionState.FINISHED) {
            setOperationStatus(operationWithProgressPosition, operation.executionState.getLocalizedString());
        } else {
            setOperationStatus(operationWithProgressPosition, operation.getPrintableStatus());
        }
        // The ETA uses the same formatting rule as updateOperationsEta and is written for this row
        // whatever its state.
        final DateTime eta = operation.getEta();
        if (eta != null) {
            final String etaRepresentation;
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

    public void resizeToFitScreen() {
        // Size form to fits screen with allowance for system toolbar height of 30 px
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        // Keeps the window on screen. The width is at least 400 px but no wider than the space
        // right of the window's x position, and the height is no taller than the space below its y
        // position minus 30 px. Example: screen 1920x1080 with the window at (100,50) sized
        // 300x1200 gives width min(1820, 400) = 400 and height min(1000, 1200) = 1000.
        int maxHeight = screenSize.height - getY() - 30;
        int maxWidth = screenSize.width - getX();
        int minWidth = 400;
        setSize(Math.min(maxWidth, Math.max(minWidth, getWidth())),
                Math.min(maxHeight, getHeight()));
    }

    /**
     * Shows final report.
     */
    private void showWorkflowCompleted(boolean encounteredWarnings, boolean encounteredErrors, String detailedHtmlMessage) {
        // Variant without the soft-error flag. STOPPED and ERROR call it with encounteredErrors
        // true and a null detail message.
        showWorkflowCompleted(encounteredWarnings, encounteredErrors, false, detailedHtmlMessage);
    }

    /**
     * Shows final report.
     */
    private void showWorkflowCompleted(boolean encounteredWarnings, boolean encounteredErrors, boolean encounteredSoftErrors, String detailedHtmlMessage) {
        // Report workflow ended on a separate thread
        final WorkflowExecutionForm form = this;
        // The dialog runs on its own named thread, so the event handler that triggered it returns
        // without waiting. Dialog precedence is errors, then soft errors, then warnings, then a
        // plain OK message.
        Thread thread = new Thread(() -> {
            String[] options = new String[]{iu.getString("General.Dialogs.Ok")};
            if (encounteredErrors) {
                ErrorInfo info = new ErrorInfo(iu.getString("WorkflowExecutionForm.Dialogs.WorkflowExecution"),
                        iu.getString("WorkflowExecutionForm.Dialogs.WorkflowExecutionFailed"),
                        detailedHtmlMessage,
                        "Error",
                        null,
                        Level.SEVERE,
                        null);
                JXErrorPane.showDialog(form, info);
            } else if (encounteredSoftErrors) {
                ErrorInfo info = new ErrorInfo(iu.getString("WorkflowExecutionForm.Dialogs.WorkflowExecution"),
                        iu.getString("WorkflowExecutionForm.Dialogs.FinishedWithSoftErrors"),
                        detailedHtmlMessage,
                        "Warning",
                        null,
                        Level.WARNING,
                        null);
                JXErrorPane.showDialog(form, info);
            } else if (encounteredWarnings) {
                ErrorInfo info = new ErrorInfo(iu.getString("WorkflowExecutionForm.Dialogs.WorkflowExecution"),
                        iu.getString("WorkflowExecutionForm.Dialogs.FinishedWithWarnings"),
                        detailedHtmlMessage,
                        "Warning",
                        null,
                        Level.WARNING,
                        null);
                JXErrorPane.showDialog(form, info);
            } else {
                JOptionPane.showOptionDialog(form,
                        iu.getString("WorkflowExecutionForm.Dialogs.WorkflowExecutionFinished"),
                        iu.getString("WorkflowExecutionForm.Dialogs.WorkflowExecution"),
                        JOptionPane.YES_NO_OPTION,
                        JOptionPane.INFORMATION_MESSAGE,
                        null,
                        options,
                        options[0]);
            }

            // Open the case tab when executed in a Workstation case
            if (workflowExecution.getExecutionContext().workflowExecutedInWorkstationCase) {
                // For runs flagged workflowExecutedInWorkstationCase, the case tab is opened one
                // second after the modal dialog has been closed.
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    LOGGER.error("Unexpected error", e);
                }
                workflowExecution.getExecutionContext().openTab();
            }
            try {
                // A further one-second wait, then Run is disabled. Opening a workflow calls
                // setWorkflowNotStarted, which enables it again, and opening a saved state calls
                // setWorkflowPaused, which enables it as Resume.
                Thread.sleep(1000);
            } catch (InterruptedException e) {
                LOGGER.error("Unexpected error", e);
            }
            // Run is disabled after completion
            buttonRun.setEnabled(false);
        });
        thread.setName("Selmevik - UI workflow completed");
        thread.start();
    }

    /**
     * Loads workflow operations.
     */
    private void initUi() {
        // Load operations
        final Workflow workflow = workflowExecution.getWorkflow();
        // Each operation receives the execution context before its row is built.
        for (Operation operation : workflow.operations) {
            operation.setExecutionContext(workflowExecution.getExecutionContext());
        }
        // setNewWorkflow must come first because it replaces the table and model, and
        // insertOperation writes into that new model.
        setNewWorkflow(workflow.name);
        for (int operationId = 0; operationId < workflow.operations.size(); operationId++) {
            Operation operation = workflow.operations.get(operationId);
            // Rows are inserted by index so that row i matches operation i. isOperationDisabled,
            // the progress handler and the ETA refresh all rely on that match.
            insertOperation(operationId, operation);
        }
    }

    /**
     * Called when window is about to close.
     */
    private void thisWindowClosing(WindowEvent e) {
        // A close attempt counts as user activity and is reported before deciding whether the
        // window may close.
        handleUserActivity();

        // JFrame applies its default close operation after its window listeners return, so the
        // operation set in this method decides what this close does. DO_NOTHING keeps the window
        // open while a run is in progress.
        if (workflowExecution.isWorkflowRunning()) {
            // Alert that execution is running
            String[] options = new String[]{iu.getString("General.Dialogs.Ok")};
            JOptionPane.showOptionDialog(null,
                    iu.getString("WorkflowExecutionForm.Dialogs.ExecutionInProgress"),
                    WINDOW_NAME,
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.WARNING_MESSAGE,
                    null,
                    options,
                    options[0]);
            this.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        } else {
            LOGGER.info("Closing");

            // When runningFromWorkstation is false, closing ends the JVM; otherwise the window is
            // only disposed and the hosting process keeps running.
            if (!workflowExecution.getExecutionContext().runningFromWorkstation) {
                // Exit application when not running from Workstation
                this.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
            } else {
                // Otherwise we don't allow closing Nuix workstation from here
                this.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
            }
            dispose();

            handleFinishedActivities();

            // Free resources
            mainUi.workflowDesigner = null;
            // Drops the main UI's references to the designer and execution once this window has
            // been closed.
            mainUi.workflowExecution = null;
        }
    }

    /**
     * Open workflow.
     */
    private void menuItemOpenActionPerformed(ActionEvent e) {
        openWorkflow();
    }

    /**
     * Opens workflow file.
     */
    public void openWorkflow(File file) {
        // Attempt to load workflow from specified file and auto-normalize
        try {
            workflowExecution.openWorkflow(file);
            Workflow openedWorkflow = workflowExecution.getWorkflow();

            StringBuilder normalizationHtmlLog = new StringBuilder();
            // The report is rendered before normalize() runs, so the saved diff compares the
            // workflow as read from disk with the normalized one.
            final String originalWorkflowHtml =
                    WorkflowRenderer.getWorkflowHtmlReport(openedWorkflow, file.lastModified(), false);
            Set<String> messageLines = new LinkedHashSet<>();
            // normalize appends HTML detail to normalizationHtmlLog and message lines to the
            // LinkedHashSet, which keeps first-seen order and drops repeated lines. Its boolean
            // result decides whether the report, dialog and save prompt below happen.
            boolean normalizationPerformed = openedWorkflow.normalize(normalizationHtmlLog, messageLines);

            // Report that workflow was normalized
            if (normalizationPerformed) {
                // The table is rebuilt from the normalized workflow, and the workflow is then
                // marked as modified.
                initUi();

                // Report normalization and allow user to save the separate file.
                messageLines.add("\n\n" + iu.getString("WorkflowNormalization.Message2"));
                openedWorkflow.setModified();

                String title = iu.getString("WorkflowNormalization.Title");
                // The message lines are concatenated without separators, so each line carries its
                // own breaks. The closing line added above starts with two newlines.
                ErrorInfo info = new ErrorInfo(title, String.join("", messageLines), normalizationHtmlLog.toString(), "Warning", null, Level.WARNING, null);
                JXErrorPane.showDialog(this, info);

                // Update modification time
                openedWorkflow.lastModifiedEpoch = DateTime.now(DateTimeZone.UTC).getMillis();
                // Rendered again after normalization and stamped with the current time; this is
                // the second input to the diff.
                String workflowToCompareWithHtml =
                        WorkflowRenderer.getWorkflowHtmlReport(openedWorkflow, DateTime.now(DateTimeZone.UTC).getMillis(), false);

                // Save as file
                CustomJFileChooser jFileChooserSave = new CustomJFileChooser();
                jFileChooserSave.setDialogTitle(iu.getString("General.Dialogs.SaveAs"));
                FileNameExtensionFilter filterHtml = new FileNameExtensionFilter(iu.getString("Formats.Html"),
                        "html");
                jFileChooserSave.setFileFilter(filterHtml);
                String reportName = openedWorkflow.name + " - Normalization Report";
                final String defaultWorkflowsFolder = Options.getInstance().getTextOption(null, "WorkflowsFolder",
                        null);
                if (defaultWorkflowsFolder != null) {
                    // The suggested report name is "<workflow name> - Normalization Report.html",
                    // placed in the remembered workflows folder when one is stored.
                    jFileChooserSave.setSelectedFile(new File(defaultWorkflowsFolder + "\\" + reportName + ".html"));
                } else {
                    jFileChooserSave.setSelectedFile(new File(reportName + ".html"));
                }
                try {
                    if (jFileChooserSave.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
                        final File reportFile = jFileChooserSave.getSelectedFile();
                        String reportFileName = reportFile.getAbsolutePath();
                        // .html is appended when missing, unless the chooser's explicitOverwrite
                        // flag is set. Example: "report" becomes "report.html".
                        if (!jFileChooserSave.explicitOverwrite && !reportFileName.endsWith(".html")) {
                            reportFileName += ".html";
                        }
                        // The chosen folder becomes the remembered WorkflowsFolder option, which
                        // the open, saved-state and pause choosers also use.
                        Options.getInstance().setTextOption(null, "WorkflowsFolder",
                                reportFile.getParentFile().getAbsolutePath());

                        // Writes the diff of the two renderings and opens it with the desktop's
                        // default handler. An IOException here is logged and does not undo the
                        // load.
                        FileUtils.writeStringToFile(new File(reportFileName), WorkflowRenderer.diffHtml(originalWorkflowHtml, workflowToCompareWithHtml), Charset.defaultCharset());

                        // Load workflow report in desktop browser
                        Desktop.getDesktop().browse(new File(reportFileName).toURI());
                    }
                } catch (IOException ex) {
                    LOGGER.error("Cannot compare workflows", ex);
                }
            }
        } catch (IOException e) {
            // An IOException from loading is only logged, with no dialog. Other exceptions
            // propagate to openWorkflow(), which shows an error dialog.
            LOGGER.error("Open Workflow from file " + file.getAbsolutePath() + " failed", e);
        }
    }

    /**
     * Opens a workflow.
     *
     * @return True if workflow has been opened by user. False if open was cancelled.
     */
    public boolean openWorkflow() {
        LOGGER.info("Open workflow");

        // While a run is in progress, nothing is opened: the user sees a warning and the method
        // returns false.
        if (workflowExecution.isWorkflowRunning()) {
            // Alert that execution is running
            String[] options = new String[]{iu.getString("General.Dialogs.Ok")};
            JOptionPane.showOptionDialog(null,
                    iu.getString("WorkflowExecutionForm.Dialogs.ExecutionInProgressWaitBeforeOpeningAnotherWindow"),
                    WINDOW_NAME,
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.WARNING_MESSAGE,
                    null,
                    options,
                    options[0]);
            return false;
        }

        // Choose file
        try {
            CustomJFileChooser jFileChooser = new CustomJFileChooser();
            jFileChooser.setName(iu.getString("General.Dialogs.OpenWorkflow"));
            jFileChooser.setDialogTitle(iu.getString("General.Dialogs.OpenWorkflow"));
            FileNameExtensionFilter filter = new FileNameExtensionFilter(iu.getString("Formats.Rfn"),
                    "rfn");
            jFileChooser.setFileFilter(filter);
            final String defaultWorkflowsFolder = Options.getInstance().getTextOption(null, "WorkflowsFolder",
                    null);
            if (defaultWorkflowsFolder != null) {
                jFileChooser.setCurrentDirectory(new File(defaultWorkflowsFolder));
            }
            if (jFileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
                final File f = jFileChooser.getSelectedFile();
                // The folder is remembered as soon as a file is chosen, before the load is
                // attempted.
                Options.getInstance().setTextOption(null, "WorkflowsFolder", f.getParentFile().getAbsolutePath());

                // A load failure is logged and shown with the file name and the execution context
                // version. The method still continues to setWorkflowNotStarted and returns true
                // afterwards.
                try {
                    // Attempt to load workflow from specified file and auto-normalize
                    openWorkflow(f);
                } catch (Exception e) {
                    // Open failed
                    LOGGER.error("Open Workflow from file " + f.getAbsolutePath() + " failed", e);
                    ErrorInfo info = new ErrorInfo(iu.getString("WorkflowExecutionForm.Dialogs.ErrorOpeningWorkflow"),
                            iu.getFormattedString("WorkflowExecutionForm.Dialogs.NotValidWorkflowFile",
                                    f.getName(),
                                    controller.getExecutionContext().getVersion()),
                            null,
                            "Error",
                            e,
                            Level.WARNING,
                            null);
                    JXErrorPane.showDialog(this, info);
                }
            } else {
                return false;
            }

            // Resets the controls; Run is enabled only if the workflow now holds operations.
            setWorkflowNotStarted();
            return true;
        } catch (Exception e) {
            LOGGER.warn("Cannot open workflow", e);
            return false;
        }
    }

    /**
     * Opens workflow saved state.
     *
     * @return Returns True if saved state has been loaded.
     */
    public boolean openSavedState() {
        LOGGER.info("Open saved state");

        // Same running-state guard as openWorkflow(), with its own message.
        if (workflowExecution.isWorkflowRunning()) {
            // Alert that execution is running
            String[] options = new String[]{iu.getString("General.Dialogs.Ok")};
            JOptionPane.showOptionDialog(null,
                    iu.getString("WorkflowExecutionForm.Dialogs.WorkflowExecutionInProgress"),
                    WINDOW_NAME,
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.WARNING_MESSAGE,
                    null,
                    options,
                    options[0]);
            return false;
        }

        // Choose file
        try {
            CustomJFileChooser jFileChooser = new CustomJFileChooser();
            jFileChooser.setName(iu.getString("General.Dialogs.OpenSavedState"));
            jFileChooser.setDialogTitle(iu.getString("General.Dialogs.OpenSavedState"));
            FileNameExtensionFilter filter = new FileNameExtensionFilter(iu.getString("Formats.Rws"),
                    "rws");
            jFileChooser.setFileFilter(filter);
            final String defaultWorkflowsFolder = Options.getInstance().getTextOption(null, "WorkflowsFolder",
                    null);
            if (defaultWorkflowsFolder != null) {
                jFileChooser.setCurrentDirectory(new File(defaultWorkflowsFolder));
            }
            if (jFileChooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
                final File f = jFileChooser.getSelectedFile();
                Options.getInstance().setTextOption(null, "WorkflowsFolder", f.getParentFile().getAbsolutePath());

                try {
                    // On failure the error dialog is shown and the method continues with whatever
                    // state the execution then holds.
                    workflowExecution.openWorkflowSavedState(f);
                } catch (Exception e) {
                    // Open failed
                    LOGGER.error("Open Workflow State from file " + f.getAbsolutePath() + " failed", e);
                    ErrorInfo info = new ErrorInfo(iu.getString("WorkflowExecutionForm.Dialogs.ErrorOpeningSavedState"),
                            iu.getFormattedString("WorkflowExecutionForm.Dialogs.NotValidSelmevikSavedState",
                                    f.getName(),
                                    controller.getExecutionContext().getVersion()),
                            null,
                            "Error",
                            e,
                            Level.WARNING,
                            null);
                    JXErrorPane.showDialog(this, info);
                }
            } else {
                return false;
            }

            // After loading, the form mirrors a paused run. Run reads Resume, the ETAs and every
            // row's status are refreshed, and the current execution position is selected. The log
            // is then replaced with the saved execution log.
            setWorkflowPaused();
            updateOperationsEta();
            for (int i = 0; i < workflowExecution.getWorkflow().operations.size(); i++) {
                updateOperationProgress(i);
            }
            selectOperation(workflowExecution.getWorkflowExecutionPosition());

            clearLog();
            appendLog(workflowExecution.getExecutionLog());
            return true;
        } catch (Exception e) {
            LOGGER.warn("Cannot open workflow state", e);
            return false;
        }
    }

    /**
     * Exit menu item.
     */
    private void menuItemExitActionPerformed(ActionEvent e) {
        thisWindowClosing(null);
    }

    /**
     * About menu item.
     */
    private void menuItemAboutActionPerformed(ActionEvent e) {
        showAbout();
    }

    /**
     * Display licence information.
     */
    void showAbout() {
        LicenceForm licenceForm = new LicenceForm(workflowExecution.getExecutionContext(), mainUi);
        licenceForm.setAutoClose(false);
        licenceForm.setVisible(true);
    }

    /**
     * Removes all operations from the list UI.
     */
    void removeOperations() {
        // Removes row 0 repeatedly until the model is empty, so the renumbering that follows
        // touches no rows.
        while (workflowTableModel.getRowCount() > 0) {
            workflowTableModel.removeRow(0);
        }
        updateOperationsNumbering();
    }

    /**
     * Inserts the operation into UI.
     */
    void insertOperation(int position, Operation o) {
        // The row starts with blank text cells and the operation's icon, so column 1 holds an Icon
        // that getColumnClass can report. updateOperationListView fills in the rest.
        final Object[] row = new Object[]{
                "",
                Icons.getInstance().getIcon(o.getIconType()),
                "",
                "",
                "",
                ""};
        workflowTableModel.insertRow(position, row);

        // Select new operation
        tableWorkflow.addRowSelectionInterval(position, position);
        // updateOperationListView finds the row by the operation's position in the controller's
        // workflow, so the insert position must equal that index.
        updateOperationListView(o);
        // An insert shifts every later row down, so all rows are renumbered.
        updateOperationsNumbering();
    }

    /**
     * Updates operation numbering in the workflow table.
     */
    public void updateOperationsNumbering() {
        // Writes 1-based numbers into column 0, bounded by both the row count and the operation
        // count. Example: 3 rows and 5 operations give the rows 1, 2 and 3.
        for (int i = 0; i < Math.min(workflowTableModel.getRowCount(), controller.getWorkflow().operations.size());
             i++) {
            workflowTableModel.setValueAt(i + 1, i, 0);
        }
    }

    /**
     * Updates the operation UI display with name, icon and notes.
     */
    public void updateOperationListView(Operation o) {

        int position = controller.getOperationPosition(o);
        // A negative position means the operation is not in the controller's workflow, and nothing
        // is written. Otherwise columns 0 to 3 and the raw getEta() value in column 5 are written,
        // and the status column 4 is left to setOperationStatus.
        if (position >= 0) {
            // Update operation number
            workflowTableModel.setValueAt(position + 1, position, 0);

            // Update icon and name
            workflowTableModel.setValueAt(Icons.getInstance().getIcon(o.getIconType()), position, 1);
            String operationName = o.getName();
            workflowTableModel.setValueAt(operationName, position, 2);

            // Update notes
            workflowTableModel.setValueAt(o.notes, position, 3);

            // Eta
            workflowTableModel.setValueAt(o.getEta(), position, 5);
        }
    }

    /**
     * Returns true if operation is disabled, otherwise false.
     *
     * @param row Position of the operation
     * @return True if operation is disabled, otherwise false.
     */
    boolean isOperationDisabled(int row) {
        // The row index is used directly as the operation index, so row must be below the
        // operation count. The grey-aware renderer calls this for every text cell it paints.
        return controller.getWorkflow().operations.get(row).disabled;
    }

    /**
     * Makes a new workflow, clearing all items and setting the window title.
     */
    void setNewWorkflow(String workflowName) {
        // The selection is cleared on the outgoing table before that table is replaced.
        tableWorkflow.clearSelection();
        // getColumnClass reports the class of the row-0 value, so the icon column can use the Icon
        // renderer. With no rows or a null value it falls back to String.
        tableWorkflow = new JTable() {
            /***
             * Supports dynamic table cell render and editor.
             * {@inheritDoc}
             */
            @Override
            public Class getColumnClass(int column) {
                try {
                    Object value = getValueAt(0, column);
                    if (value == null) {
                        return "".getClass();
                    }
                    return value.getClass();
                } catch (Exception e) {
                    return "".getClass();
                }
            }
        };

        // Row selection starts off and is turned on by selectOperation. The table is also
        // disabled, so the user cannot select or edit rows.
        tableWorkflow.setRowSelectionAllowed(false);
        tableWorkflow.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);

        tableWorkflow.setEnabled(false);
        // Putting the new table in the viewport is what makes it visible; tableWorkflow refers to
        // it from here on.
        scrollPaneWorkflow.setViewportView(tableWorkflow);

        // Define default columns
        final Object[][] workflowTableData = new Object[][]{};
        // The model starts with zero rows and the six cached column titles, and no cell can be
        // edited.
        workflowTableModel = new DefaultTableModel(workflowTableData, workflowTableColumnNames) {
            /***
             * Makes all cells non-editable.
             * {@inheritDoc}
             */
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        tableWorkflow.setModel(workflowTableModel);
        tableWorkflow.setRowHeight(18);

        // Set header renderers
        tableWorkflow.getTableHeader().getColumnModel().getColumn(0).setHeaderRenderer(new HeaderRenderer(
                tableWorkflow, 4));
        tableWorkflow.getTableHeader().getColumnModel().getColumn(1).setHeaderRenderer(new HeaderRenderer(
                tableWorkflow, 2));
        tableWorkflow.getTableHeader().getColumnModel().getColumn(2).setHeaderRenderer(new HeaderRenderer(
                tableWorkflow, 2));
        tableWorkflow.getTableHeader().getColumnModel().getColumn(3).setHeaderRenderer(new HeaderRenderer(
                tableWorkflow, 2));
        tableWorkflow.getTableHeader().getColumnModel().getColumn(4).setHeaderRenderer(new HeaderRenderer(
                tableWorkflow, 2));
        tableWorkflow.getTableHeader().getColumnModel().getColumn(5).setHeaderRenderer(new HeaderRenderer(
                tableWorkflow, 2));

        // Set narrow operation number
        tableWorkflow.getColumnModel().getColumn(0).setMaxWidth(30);
        // Column 0 is held between 20 and 30 px wide, and the icon column is fixed at 24 px below.
        tableWorkflow.getColumnModel().getColumn(0).setMinWidth(20);
        tableWorkflow.getColumnModel().getColumn(0).setPreferredWidth(20);

        // Set narrow icons
        tableWorkflow.getColumnModel().getColumn(1).setMaxWidth(24);
        tableWorkflow.getColumnModel().getColumn(1).setMinWidth(24);
        // The icon column uses the table's Icon renderer directly, so icons draw even when
        // getColumnClass falls back to String.
        tableWorkflow.getColumnModel().getColumn(1).setCellRenderer(tableWorkflow.getDefaultRenderer(Icon.class));

        // Set widths of operation name, notes and status columns
        tableWorkflow.getColumnModel().getColumn(2).setMinWidth(50);
        tableWorkflow.getColumnModel().getColumn(2).setPreferredWidth(150);

        tableWorkflow.getColumnModel().getColumn(3).setPreferredWidth(200);
        tableWorkflow.getColumnModel().getColumn(4).setPreferredWidth(300);

        // Set text cell renderer to color disabled operations
        DefaultTableCellRenderer disabledCellRenderer = new DefaultTableCellRenderer() {
            /**
             * An overridden version of the renderer that changes the text color to gray if cell is disabled.
             * {@inheritDoc}
             */
            @Override
            public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
                // The superclass is called with column 0 so that selection and focus colours are
                // computed as for a plain cell. Those colours are copied onto a new borderless
                // JTextField built on each call.
                Component original = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, 0);

                JTextField c = new JTextField();

                c.setText(value.toString());
                c.setBackground(original.getBackground());
                c.setForeground(original.getForeground());
                c.setBorder(null);

                // Disabled operations are drawn in light grey, overriding the selection
                // foreground.
                if (isOperationDisabled(row)) {
                    c.setForeground(Color.lightGray);
                }

                return c;
            }
        };
        // The name, notes and status columns use the grey-aware renderer; the number, icon and ETA
        // columns do not.
        tableWorkflow.getColumnModel().getColumn(2).setCellRenderer(disabledCellRenderer);
        tableWorkflow.getColumnModel().getColumn(3).setCellRenderer(disabledCellRenderer);
        tableWorkflow.getColumnModel().getColumn(4).setCellRenderer(disabledCellRenderer);

        tableWorkflow.getTableHeader().setReorderingAllowed(true);
        tableWorkflow.getTableHeader().setResizingAllowed(true);

        // The final row height is 24 px, replacing the 18 px set earlier.
        tableWorkflow.setRowHeight(24);

        // The title combines the workflow name and the window name through the localized pattern.
        setTitle(iu.getFormattedString("WorkflowExecutionForm.Title.WorkflowName", workflowName, WINDOW_NAME));
    }

    /**
     * Clears all the execution log text.
     */
    void clearLog() {
        textPaneLog.setText("");
    }

    /**
     * Sets the operation status, updating the ``Status`` column of the UI.
     */
    void setOperationStatus(int position, String status) {
        workflowTableModel.setValueAt(status, position, 4);
    }

    /**
     * Sets the operation ETA, updating the ``ETA`` column of the UI.
     *
     * @param position Position of the operation in the workflow, starting from 0.
     * @param eta      The eta string displayed on the operation.
     */
    void setOperationEta(int position, String eta) {
        workflowTableModel.setValueAt(eta, position, 5);
    }

    /**
     * Clears the table selection.
     */
    void clearSelection() {
        tableWorkflow.clearSelection();
    }

    /**
     * Selects the operation.
     */
    void selectOperation(int position) {
        // Row selection is enabled the first time an operation is selected and stays on
        // afterwards.
        tableWorkflow.setRowSelectionAllowed(true);
        tableWorkflow.setRowSelectionInterval(position, position);
    }

    /**
     * When user runs the workflow, runs the operation.
     */
    public void runWorkflow() {
        final JFrame frame = this;

        // Run workflow on separate thread
        Thread thread = new Thread(() -> {
            // The controls switch to running before the empty check; that call also creates the
            // licence session when none exists.
            setWorkflowRunning();
            // With no workflow or no operations, a dialog offers Open or Cancel. Open closes it by
            // setting a value, runs the open chooser, and then calls runWorkflow again, which
            // starts another thread.
            if (workflowExecution.getWorkflow() == null || workflowExecution.getWorkflow().operations.size() == 0) {
                // Open a workflow
                JOptionPane optionPane = new JOptionPane();
                optionPane.setMessage(iu.getString("WorkflowExecutionForm.Message.CannotRunEmptyWorkflow"));
                optionPane.setMessageType(JOptionPane.INFORMATION_MESSAGE);
                JButton buttonOpenWorkflow;
                buttonOpenWorkflow = new JButton(iu.getString("WorkflowExecutionForm.Button.Open"), null);
                buttonOpenWorkflow.addActionListener(actionEvent -> {
                    optionPane.setValue(JOptionPane.OK_OPTION);
                    openWorkflow();
                    runWorkflow();
                });
                JButton buttonCancel;
                buttonCancel = new JButton(iu.getString("WorkflowExecutionForm.Button.Cancel"), null);
                buttonCancel.addActionListener(actionEvent -> optionPane.setValue(JOptionPane.CANCEL_OPTION));
                optionPane.setOptions(new Object[]{buttonOpenWorkflow, buttonCancel});
                JDialog dialog = optionPane.createDialog(null, WINDOW_NAME);
                dialog.setVisible(true);

            } else {
                // Run the loaded workflow
                if (rerun) {
                    // When rerun is set, the execution is prepared and the workflow is reloaded
                    // from its file. A read failure shows an error and ends this thread without
                    // running.
                    workflowExecution.prepareForRerun();

                    // Reload execution state from the disk
                    LOGGER.info("Reloading workflow from " + controller.getWorkflowFilename());
                    try {
                        controller.openWorkflow(new File(controller.getWorkflowFilename()));
                    } catch (IOException e) {
                        LOGGER.info("Cannot read workflow file", e);

                        // Notify the user that file cannot be read
                        LOGGER.error("Rerun workflow from file " + controller.getWorkflowFilename() + " failed", e);
                        ErrorInfo info = new ErrorInfo(iu.getString("WorkflowExecutionForm.Dialogs.ErrorOpeningWorkflow"),
                                iu.getFormattedString("WorkflowExecutionForm.Dialogs.NotValidSelmevikWorkflowFile",
                                        controller.getWorkflowFilename(),
                                        workflowExecution.getExecutionContext().getVersion()),
                                null,
                                "Error",
                                e,
                                Level.WARNING,
                                null);
                        JXErrorPane.showDialog(frame, info);
                        return;
                    }
                }
                // Set UI frame to show dialogs
                for (Operation operation : workflowExecution.getWorkflow().operations) {
                    // Each operation gets this frame as the parent for any dialogs it shows during
                    // execution.
                    operation.setExecutionUiFrame(frame);
                }
                frame.setTitle(workflowExecution.getWorkflow().name);
                // Called on this background thread, not on the Swing event thread.
                controller.runWorkflow();
            }
        });
        thread.setName("Selmevik - Workflow execution");
        thread.start();
    }

    /**
     * Hides the window unless the workflow is running.
     *
     * @return True if the window was hidden, false if execution is in progress.
     */
    public boolean safeClose() {
        // If execution is not running, can close without alerts
        LOGGER.info("Safe close execution");
        // While a run is in progress the window stays open and false is returned. Otherwise
        // setVisible(false) hides it without disposing it.
        if (workflowExecution.isWorkflowRunning()) {
            // Alert that execution is running
            String[] options = new String[]{"OK"};
            JOptionPane.showOptionDialog(null,
                    "Workflow execution is in progress. Please wait for execution to complete.",
                    WINDOW_NAME,
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.WARNING_MESSAGE,
                    null,
                    options,
                    options[0]);
            return false;
        } else {
            setVisible(false);
            return true;
        }
    }

    /**
     * Switches window to workflow design mode.
     */
    public void switchToDesign() {
        LOGGER.info("Switch to design");

        if (workflowExecution.isWorkflowRunning()) {
            // Alert that execution is running
            String[] options = new String[]{iu.getString("General.Dialogs.Ok")};
            JOptionPane.showOptionDialog(null, iu.getString("WorkflowExecutionForm.Dialogs.WaitForExecutionToComplete"),
                    WINDOW_NAME,
                    JOptionPane.YES_NO_OPTION,
                    JOptionPane.WARNING_MESSAGE,
                    null,
                    options,
                    options[0]);
        } else {
            // Ask user before switching to design, since current execution state will be discarded.
            if (workflowExecution.getExecutionState() != ExecutionState.NOT_STARTED) {
                // A started or ended run asks for confirmation first. Switch is option 0; Cancel
                // or closing the dialog (-1) keeps this window.
                String[] options = {iu.getString("General.Dialogs.Switch"), iu.getString("General.Dialogs.Cancel")};
                int userResponse = JOptionPane.showOptionDialog(null, iu.getString("WorkflowExecutionForm.Dialogs.SwitchingToDesignMode"),
                        WINDOW_NAME,
                        JOptionPane.DEFAULT_OPTION,
                        JOptionPane.QUESTION_MESSAGE,
                        null,
                        options,
                        options[0]
                );
                LOGGER.info("User response (Switch/Cancel): " + userResponse);

                // Switch if requested
                if (userResponse == 0) {
                    // Switch to design and navigate to active operation
                    mainUi.switchToDesigner(workflowExecution.getWorkflowFilename());
                }
            } else {
                // If execution has not been started, just discard and switch to design, without alert.
                // Switch to design and navigate to active operation
                mainUi.switchToDesigner(workflowExecution.getWorkflowFilename());
            }
        }
    }

    /**
     * Starts the workflow.
     */
    void buttonRunActionPerformed(ActionEvent e) {
        runWorkflow();
    }

    /**
     * When workflow execution has not started, sets runnable state.
     */
    void setWorkflowNotStarted() {
        // Run is enabled only when a workflow with at least one operation is loaded.
        buttonRun.setEnabled(workflowExecution.getWorkflow() != null && workflowExecution.getWorkflow().operations.size() > 0);
        buttonRun.setText(iu.getString("WorkflowExecutionForm.Button.Run"));
        buttonPause.setEnabled(false);
        buttonPause.setText(iu.getString("WorkflowExecutionForm.Button.Pause"));
        buttonStop.setEnabled(false);
        menuItemSkipOperation.setText(iu.getString("WorkflowExecutionForm.buttonSkipOperationGeneric"));
        menuItemSkipOperation.setEnabled(false);
        menuItemAbortWorkflow.setEnabled(false);
    }

    /**
     * When workflow execution starts, sets running state.
     */
    void setWorkflowRunning() {
        buttonRun.setEnabled(false);
        buttonPause.setEnabled(true);
        buttonPause.setText(iu.getString("WorkflowExecutionForm.Button.Pause"));
        buttonStop.setEnabled(true);
        menuItemAbortWorkflow.setEnabled(true);
        ExecutionContext executionContext = workflowExecution.getExecutionContext();
        // The licence factory supplies the credentials. Cached licence info is fetched only when
        // credentials exist, and a failure there is logged and treated as no info.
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
        // One session per running period: it is created when none exists and closed by
        // setWorkflowPaused or setWorkflowStopped, so resuming after a pause starts a new one.
        if (workflowLicenceSession == null) {
            if (licenceInfo == null) {
                // Without cached info, the licence info is converted from the deployed licence
                // instead.
                licenceInfo = NuixLicenceFactory.getInstance().convert(licenceFactory.getDeployedLicence());
            }

            workflowLicenceSession = new WorkflowExecutionLicenceSession(controller,
                    executionContext,
                    credentials,
                    licenceInfo,
                    licenceFactory.getNuixLicence(),
                    Product.WORKFLOW,
                    executionContext.getVersion().toString(),
                    executionContext.nuixVersion.toString(),
                    Options.getInstance().getKey(),
                    Options.getInstance().getDiagnosticLevel());
            // The session's schedule is started right after creation, and only then.
            workflowLicenceSession.startSchedule();
        }
    }

    /**
     * When workflow is in the middle of pausing, when some operations are running and some are not.
     */
    void setWorkflowPausing() {
        // While pausing, only Stop and Abort remain available.
        buttonRun.setEnabled(false);
        buttonPause.setEnabled(false);
        buttonPause.setText(iu.getString("WorkflowExecutionForm.Button.Pause"));
        buttonStop.setEnabled(true);
        menuItemAbortWorkflow.setEnabled(true);
        menuItemSkipOperation.setText(iu.getString("WorkflowExecutionForm.buttonSkipOperationGeneric"));
        menuItemSkipOperation.setEnabled(false);
    }

    /**
     * When workflow execution is paused, allows resuming and closes the licence session.
     */
    void setWorkflowPaused() {
        updateOperationsEta();
        // Clearing rerun means Resume continues the paused execution instead of reloading the
        // workflow file.
        rerun = false;
        buttonRun.setText(iu.getString("WorkflowExecutionForm.Button.Resume"));
        buttonRun.setEnabled(true);
        buttonPause.setEnabled(false);
        buttonStop.setEnabled(false);
        menuItemAbortWorkflow.setEnabled(false);
        menuItemSkipOperation.setText(iu.getString("WorkflowExecutionForm.buttonSkipOperationGeneric"));
        menuItemSkipOperation.setEnabled(false);
        // Closing and nulling the session lets setWorkflowRunning create a fresh one on resume.
        if (workflowLicenceSession != null) {
            workflowLicenceSession.close();
            workflowLicenceSession = null;
        }
    }

    /**
     * For stopping workflow execution.
     */
    void setWorkflowStopping() {
        // While stopping, Stop itself is disabled but Abort stays enabled.
        buttonRun.setEnabled(false);
        buttonPause.setEnabled(false);
        buttonStop.setEnabled(false);
        menuItemAbortWorkflow.setEnabled(true);
        menuItemSkipOperation.setText(iu.getString("WorkflowExecutionForm.buttonSkipOperationGeneric"));
        menuItemSkipOperation.setEnabled(false);
    }

    /**
     * When workflow execution has stopped, disables the controls and closes the licence session.
     */
    void setWorkflowStopped() {
        // The final ETAs are written before the controls are disabled. Run stays off until a
        // workflow or saved state is opened.
        updateOperationsEta();
        buttonRun.setEnabled(false);
        buttonPause.setEnabled(false);
        buttonStop.setEnabled(false);
        menuItemAbortWorkflow.setEnabled(false);
        menuItemSkipOperation.setText(iu.getString("WorkflowExecutionForm.buttonSkipOperationGeneric"));
        menuItemSkipOperation.setEnabled(false);
        if (workflowLicenceSession != null) {
            workflowLicenceSession.close();
            workflowLicenceSession = null;
        }
    }

    /**
     * Scrolls the log view to the end, supporting workflow auto-scrolling requirement.
     */
    private void scrollToEnd() {
        // Scroll to end
        if (!disableLogAutoScroll) {
            final JScrollBar verticalBar = scrollPaneLog.getVerticalScrollBar();
            // One-shot listener: the next value or range change, such as the one caused by
            // appended text, moves the bar to its maximum and then removes the listener. Nothing
            // is registered while auto-scroll is off.
            final AdjustmentListener downScroller = new AdjustmentListener() {
                @Override
                public void adjustmentValueChanged(AdjustmentEvent e) {
                    Adjustable adjustable = e.getAdjustable();
                    adjustable.setValue(adjustable.getMaximum());
                    verticalBar.removeAdjustmentListener(this);
                }
            };
            verticalBar.addAdjustmentListener(downScroller);
        }
    }

    /**
     * Appends to the log.
     */
    void appendLog(String s) {
        final Document document = textPaneLog.getDocument();
        try {
            // A newline is added only between entries, so an empty log gets no leading blank line.
            // The styled appenders below prefix "\n" every time.
            if (document.getLength() > 0) {
                document.insertString(document.getLength(), "\n", null);
            }
            document.insertString(document.getLength(), s, null);
        } catch (BadLocationException e) {
            LOGGER.error("Unexpected error", e);
        }
        scrollToEnd();
    }

    /**
     * Appends warning to the log.
     */
    void appendWarning(String s) {
        final StyledDocument styledDocument = textPaneLog.getStyledDocument();
        final SimpleAttributeSet attributes = new SimpleAttributeSet();
        // Warnings are bold dark red and carry the localized warning label.
        StyleConstants.setForeground(attributes, new Color(153, 0, 0));
        StyleConstants.setBold(attributes, true);
        try {
            styledDocument.insertString(styledDocument.getLength(), "\n" + iu.getString("WorkflowExecution.Output.Warning") + " " + s, attributes);
        } catch (Exception e) {
            LOGGER.error("Cannot print warning", e);
        }
        scrollToEnd();
    }

    /**
     * Appends info to the log.
     */
    void appendInfo(String s) {
        final StyledDocument styledDocument = textPaneLog.getStyledDocument();
        final SimpleAttributeSet attributes = new SimpleAttributeSet();
        // Info lines are bold in the default colour, with no prefix.
        StyleConstants.setBold(attributes, true);
        try {
            styledDocument.insertString(styledDocument.getLength(), "\n" + s, attributes);
        } catch (Exception e) {
            LOGGER.error("Cannot print warning", e);
        }
        scrollToEnd();
    }

    /**
     * Appends a resolved warning to the log.
     */
    void appendWarningResolved(String s) {
        final StyledDocument styledDocument = textPaneLog.getStyledDocument();
        final SimpleAttributeSet attributes = new SimpleAttributeSet();
        // Resolved warnings are bold in the default colour and carry the resolved label.
        StyleConstants.setBold(attributes, true);
        try {
            styledDocument.insertString(styledDocument.getLength(), "\n" + iu.getString("WorkflowExecution.Output.Resolved") + " " + s, attributes);
        } catch (Exception e) {
            LOGGER.error("Cannot print warning", e);
        }
        scrollToEnd();
    }

    /**
     * Appends soft error to the log.
     */
    void appendSoftError(String s) {
        final StyledDocument styledDocument = textPaneLog.getStyledDocument();
        final SimpleAttributeSet attributes = new SimpleAttributeSet();
        // Soft errors and errors share the same bold red, so only the localized prefix tells them
        // apart.
        StyleConstants.setForeground(attributes, new Color(200, 0, 0));
        StyleConstants.setBold(attributes, true);
        try {
            styledDocument.insertString(styledDocument.getLength(), "\n" + iu.getString("WorkflowExecution.Output.SoftError") + " " + s, attributes);
        } catch (Exception e) {
            LOGGER.error("Cannot print error", e);
        }
        scrollToEnd();
    }

    /**
     * Appends error to the log.
     */
    void appendError(String s) {
        final StyledDocument styledDocument = textPaneLog.getStyledDocument();
        final SimpleAttributeSet attributes = new SimpleAttributeSet();
        StyleConstants.setForeground(attributes, new Color(200, 0, 0));
        StyleConstants.setBold(attributes, true);
        try {
            styledDocument.insertString(styledDocument.getLength(), "\n" + iu.getString("WorkflowExecution.Output.Error") + " " + s, attributes);
        } catch (Exception e) {
            LOGGER.error("Cannot print error", e);
        }
        scrollToEnd();
    }

    /**
     * Pause execution.
     */
    private void buttonPauseActionPerformed(ActionEvent e) {
        // Pause acts only on a RUNNING execution, and a file must be chosen. Cancelling the
        // chooser leaves the run going, and the PAUSED event handler later writes the state to
        // saveStateFile.
        if (controller.getExecutionState() == ExecutionState.RUNNING) {
            // Pause workflow. Prompt for file to save execution context.
            saveStateFile = null;
            CustomJFileChooser jFileChooser = new CustomJFileChooser(iu.getString("WorkflowExecutionForm.Dialogs.PauseSaveAs"));
            jFileChooser.setDialogTitle(iu.getString("WorkflowExecutionForm.Dialogs.PauseSaveStateAs"));
            FileNameExtensionFilter filter = new FileNameExtensionFilter(iu.getString("Formats.Rws"),
                    "rws");
            jFileChooser.setFileFilter(filter);
            final String detectedWorkflowName = controller.getWorkflow().name;
            final String defaultWorkflowsFolder = Options.getInstance().getTextOption(null, "WorkflowsFolder",
                    null);
            if (defaultWorkflowsFolder != null) {
                // The default name is "<workflow name>.rws", joined to the remembered folder with
                // a backslash.
                jFileChooser.setSelectedFile(new File(defaultWorkflowsFolder + "\\" + detectedWorkflowName + ".rws"));
            } else {
                jFileChooser.setSelectedFile(new File(detectedWorkflowName + ".rws"));
            }
            if (jFileChooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
                saveStateFile = jFileChooser.getSelectedFile();
            } else {
                return;
            }

            // Request execution pause
            controller.pauseWorkflow();
        }
    }

    /**
     * Stop execution.
     */
    private void buttonStopActionPerformed(ActionEvent e) {
        LOGGER.info("Workflow stop requested on " + FormattingUtils.dateTimeToLocalString(DateTime.now(DateTimeZone.UTC)));

        // Prompt user for confirmation prior to stopping execution
        String[] options = {iu.getString("General.Dialogs.Stop"), iu.getString("General.Dialogs.Cancel")};
        // Cancel (index 1) is the default button. Only index 0, Stop, calls stopWorkflow; closing
        // the dialog returns -1 and does nothing.
        int userResponse = JOptionPane.showOptionDialog(null, iu.getFormattedString("WorkflowExecutionForm.Dialogs.PromptStopDialog", workflowExecution.getWorkflow().name),
                WINDOW_NAME,
                JOptionPane.DEFAULT_OPTION,
                JOptionPane.WARNING_MESSAGE,
                null,
                options,
                options[1]
        );
        LOGGER.info("User response (Stop, Cancel): " + userResponse);

        // Request execution stop if requested
        if (userResponse == 0) {
            controller.stopWorkflow();
        }
    }

    /**
     * User switched to Workflow Designer.
     */
    private void menuItemWorkflowDesignActionPerformed(ActionEvent e) {
        switchToDesign();
    }


    /**
     * Opens a feedback e-mail.
     */
    private void menuItemSendFeedbackActionPerformed(ActionEvent e) {
        try {
            final URL url = new URL("mailto:support@vendor.example?subject=Selmevik%20Workflow%20for%20Nuix%20v" +
                    controller.getExecutionContext().getVersion() +
                    "%20Feedback");
            final URI uri = url.toURI();
            Desktop.getDesktop().browse(uri);
        } catch (MalformedURLException e1) {
            LOGGER.error(e1);
        } catch (URISyntaxException e1) {
            LOGGER.error(e1);
        } catch (IOException e1) {
            LOGGER.error(e1);
        }
    }

    /**
     * Open more options dialog from the main menu.
     */
    private void menuItemOptionsActionPerformed(ActionEvent e) {
        final OptionsForm optionsForm = new OptionsForm(mainUi);
        optionsForm.setVisible(true);
    }

    /**
     * User requested to open saved state.
     */
    private void menuItemOpenSavedStateActionPerformed(ActionEvent e) {
        openSavedState();
    }


    private void menuItemAbortWorkflowActionPerformed(ActionEvent e) {
        LOGGER.info("Workflow abort requested on " + FormattingUtils.dateTimeToLocalString(DateTime.now(DateTimeZone.UTC)));

        // Prompt user for confirmation prior to aborting execution
        String[] options = {iu.getString("General.Dialogs.Abort"), iu.getString("General.Dialogs.Cancel")};
        // Same confirmation pattern as Stop: only index 0 calls abortWorkflow.
        int userResponse = JOptionPane.showOptionDialog(null, iu.getFormattedString("WorkflowExecutionForm.Dialogs.PromptAbortDialog", workflowExecution.getWorkflow().name),
                WINDOW_NAME,
                JOptionPane.DEFAULT_OPTION,
                JOptionPane.WARNING_MESSAGE,
                null,
                options,
                options[1]
        );
        LOGGER.info("User response (Abort, Cancel): " + userResponse);

        // Request execution abort if requested
        if (userResponse == 0) {
            controller.abortWorkflow();
        }
    }

    /**
     * Registers workflow usage and user activity.
     */
    public void handleUserActivity() {
        LicenceSession licenseSession = mainUi.getLicenceSession();
        if (licenseSession != null) {
            // Find current activity state
            ActivityType activityType = ActivityType.JOB_MONITORING;
            if (controller != null) {
                if (controller.getExecutionState() == ExecutionState.NOT_STARTED) {
                    activityType = ActivityType.JOB_SETUP;
                }
            }

            // The user id is derived from the OS user name and the session key's secret.
            final String userId = User.getIdFromName(OsUtils.getUserName(), licenseSession.getKey().getSecret());

            // Add finished activities for all users if activity changed
            if (previousActivityType != null && previousActivityType != activityType) {
                licenseSession.handleActivityEvent(userId, null, null, previousActivityType);
                licenseSession.finishAllActivities(null);
            }

            // Track current activity
            licenseSession.handleActivityEvent(userId, null, null, activityType);

            // Cache current tracked activity type
            previousActivityType = activityType;
        }
    }

    /**
     * Closes finished user activities.
     */
    public void handleFinishedActivities() {
        LicenceSession licenseSession = mainUi.getLicenceSession();
        if (licenseSession != null) {
            // Builds a user from the lower-cased OS user name, the default time zone and the
            // derived id, then finishes all of that user's activities.
            User user = new User();
            user.setUserName(OsUtils.getUserName().toLowerCase());
            user.setUserTimeZone(TimeZone.getDefault().getID());
            user.setUserId(User.getIdFromName(user.getUserName(), licenseSession.getKey().getSecret()));

            licenseSession.finishAllActivities(user);
        }
    }

    // @formatter:off
    // BEGIN_AUTO_FORMAT: off
    private void thisWindowGainedFocus(WindowEvent e) {


        // Focus changes, key presses, clicks and window activation all funnel into
        // handleUserActivity.
        handleUserActivity();
    }

    private void thisWindowLostFocus(WindowEvent e) {


        handleUserActivity();
    }

    private void thisKeyPressed(KeyEvent e) {


        handleUserActivity();
    }

    private void thisMouseClicked(MouseEvent e) {


        handleUserActivity();
    }

    private void thisWindowActivated(WindowEvent e) {


        handleUserActivity();
    }

    private void scrollPaneLogMouseClicked(MouseEvent e) {


        handleUserActivity();
    }

    private void splitPanePropertyChange(PropertyChangeEvent e) {


        handleUserActivity();
    }

    private void scrollPaneWorkflowMouseClicked(MouseEvent e) {


        handleUserActivity();
    }

    private void splitPaneMouseClicked(MouseEvent e) {


        handleUserActivity();
    }

    private void tableWorkflowMouseClicked(MouseEvent e) {


        handleUserActivity();
    }

    private void textPaneLogMouseClicked(MouseEvent e) {


        handleUserActivity();
    }

    private void thisWindowClosed(WindowEvent e) {

        // Closing the window finishes the user's open activities.
        handleFinishedActivities();
    }

    /**
     * Skips the currently executing operation after confirmation.
     */
    private void menuItemSkipOperationActionPerformed(ActionEvent e) {
        // The position of the operation now executing; the prompt shows it 1-based.
        final int operationPosition = workflowExecution.getWorkflowExecutionPosition();
        final Operation o = workflowExecution.getWorkflow().operations.get(operationPosition);
        // Prompt user for confirmation prior to skipping the operation
        String[] options = {iu.getString("General.Dialogs.SkipOperation"),
                iu.getString("General.Dialogs.Cancel")};
        int userResponse = JOptionPane.showOptionDialog(null, iu.getFormattedString("WorkflowExecutionForm.Dialogs.PromptSkipOperation", operationPosition + 1, o.getName()),
                WINDOW_NAME,
                JOptionPane.DEFAULT_OPTION,
                JOptionPane.WARNING_MESSAGE,
                null,
                options,
                options[1]);
        LOGGER.info("User response (Abort, Cancel): " + userResponse);

        // Request operation skip if requested
        if (userResponse == 0) {
            // Only Skip (index 0) calls skipOperation with that position.
            controller.skipOperation(operationPosition);
        }
    }

    /**
     * Builds the menu bar, the split pane holding the operations panel and the log panel, and the
     * status bar, and wires each listener to the handler methods above. The table created here is
     * later replaced by setNewWorkflow.
     */
    private void initComponents() {
        // JFormDesigner - Component initialization - DO NOT MODIFY  //GEN-BEGIN:initComponents
        ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowUiText");
        // Labels come from the internationalization.WorkflowUiText bundle, separate from the
        // WorkflowText bundle behind iu.
        menuBar = new JMenuBar();
        menuFile = new JMenu();
        menuItemOpen = new JMenuItem();
        menuItemOpenSavedState = new JMenuItem();
        menuItemWorkflowDesign = new JMenuItem();
        menuItemExit = new JMenuItem();
        menuEdit = new JMenu();
        menuItemSkipOperation = new JMenuItem();
        menuItemAbortWorkflow = new JMenuItem();
        menuItemOptions = new JMenuItem();
        menuHelp = new JMenu();
        menuItemAbout = new JMenuItem();
        splitPane = new JSplitPane();
        panelWorkflow = new JPanel();
        labelWorkflow = new JLabel();
        scrollPaneWorkflow = new JScrollPane();
        tableWorkflow = new JTable();
        panelWorkflowActions = new JPanel();
        buttonRun = new JButton();
        buttonPause = new JButton();
        buttonStop = new JButton();
        panelLog = new JPanel();
        panel1 = new JPanel();
        labelExecutionLog = new JLabel();
        scrollPaneLog = new JScrollPane();
        textPaneLog = new JTextPane();
        panelStatus = new JPanel();
        labelMode = new JLabel();

        // ======== this ========
        setIconImage(new ImageIcon(getClass().getResource("/icons/Logo.png")).getImage());
        setTitle(bundle.getString("WorkflowExecutionForm.this.title"));
        // windowClosing routes to thisWindowClosing, which picks the close operation on each
        // attempt.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowActivated(WindowEvent e) {
                thisWindowActivated(e);
            }

            @Override
            public void windowClosed(WindowEvent e) {
                thisWindowClosed(e);
            }

            @Override
            public void windowClosing(WindowEvent e) {
                thisWindowClosing(e);
            }
        });
        addWindowFocusListener(new WindowAdapter() {
            @Override
            public void windowGainedFocus(WindowEvent e) {
                thisWindowGainedFocus(e);
            }

            @Override
            public void windowLostFocus(WindowEvent e) {
                thisWindowLostFocus(e);
            }
        });
        addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                thisKeyPressed(e);
            }
        });
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                thisMouseClicked(e);
            }
        });
        Container contentPane = getContentPane();
        contentPane.setLayout(new BorderLayout());

        // ======== menuFile ========
        {
            menuFile.setText(bundle.getString("WorkflowExecutionForm.menuFile.text"));
            menuFile.setMnemonic('F');

            // ---- menuItemOpen ----
            menuItemOpen.setText(bundle.getString("WorkflowExecutionForm.menuItemOpen.text"));
            menuItemOpen.setMnemonic('O');
            // Ctrl+O opens a workflow through the same path as the menu item.
            menuItemOpen.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_O, InputEvent.CTRL_DOWN_MASK));
            menuItemOpen.addActionListener(e -> menuItemOpenActionPerformed(e));
            menuFile.add(menuItemOpen);

            // ---- menuItemOpenSavedState ----
            menuItemOpenSavedState.setText(bundle.getString("WorkflowExecutionForm.menuItemOpenSavedState.text"));
            menuItemOpenSavedState.addActionListener(e -> menuItemOpenSavedStateActionPerformed(e));
            menuFile.add(menuItemOpenSavedState);
            menuFile.addSeparator();

            // ---- menuItemWorkflowDesign ----
            menuItemWorkflowDesign.setText(bundle.getString("WorkflowExecutionForm.menuItemWorkflowDesign.text"));
            menuItemWorkflowDesign.addActionListener(e -> menuItemWorkflowDesignActionPerformed(e));
            menuFile.add(menuItemWorkflowDesign);
            menuFile.addSeparator();

            // ---- menuItemExit ----
            menuItemExit.setText(bundle.getString("WorkflowExecutionForm.menuItemExit.text"));
            menuItemExit.setMnemonic('X');
            menuItemExit.addActionListener(e -> menuItemExitActionPerformed(e));
            menuFile.add(menuItemExit);
        }
        menuBar.add(menuFile);

        // ======== menuEdit ========
        {
            menuEdit.setText(bundle.getString("WorkflowExecutionForm.menuEdit.text"));
            menuEdit.setMnemonic('E');

            // ---- menuItemSkipOperation ----
            menuItemSkipOperation.setText("Skip Operation");
            // The label set here is replaced by setWorkflowNotStarted and
            // updateOperationSkipOption.
            menuItemSkipOperation.addActionListener(e -> menuItemSkipOperationActionPerformed(e));
            menuEdit.add(menuItemSkipOperation);

            // ---- menuItemAbortWorkflow ----
            menuItemAbortWorkflow.setText(bundle.getString("WorkflowExecutionForm.menuItemAbortWorkflow.text"));
            // Abort starts disabled, as do Pause and Stop below, while Run starts enabled.
            menuItemAbortWorkflow.setEnabled(false);
            menuItemAbortWorkflow.addActionListener(e -> menuItemAbortWorkflowActionPerformed(e));
            menuEdit.add(menuItemAbortWorkflow);
            menuEdit.addSeparator();

            // ---- menuItemOptions ----
            menuItemOptions.setText(bundle.getString("WorkflowExecutionForm.menuItemOptions.text"));
            menuItemOptions.addActionListener(e -> menuItemOptionsActionPerformed(e));
            menuEdit.add(menuItemOptions);
        }
        menuBar.add(menuEdit);

        // ======== menuHelp ========
        {
            menuHelp.setText(bundle.getString("WorkflowExecutionForm.menuHelp.text"));
            menuHelp.setMnemonic('H');

            // ---- menuItemAbout ----
            menuItemAbout.setText(bundle.getString("WorkflowExecutionForm.menuItemAbout.text"));
            menuItemAbout.setMnemonic('A');
            menuItemAbout.addActionListener(e -> menuItemAboutActionPerformed(e));
            menuHelp.add(menuItemAbout);
        }
        menuBar.add(menuHelp);
        setJMenuBar(menuBar);

        // ======== splitPane ========
        {
            splitPane.setBackground(Color.white);
            splitPane.setContinuousLayout(true);
            splitPane.addMouseListener(new MouseAdapter() {
                @Override
                public void mouseClicked(MouseEvent e) {
                    splitPaneMouseClicked(e);
                }
            });

            //======== panelWorkflow ========
            {
                // Column 2 grows between 500 and 800 dlu. Row 5 holds the table and takes spare
                // height, and row 7 holds the buttons.
                panelWorkflow.setLayout(new FormLayout(
                        "2dlu, [500dlu,default,800dlu]:grow",
                        "4dlu, default, 2dlu, 0dlu, fill:default:grow, $lgap, default"));

                //---- labelWorkflow ----
                labelWorkflow.setText(bundle.getString("WorkflowExecutionForm.labelWorkflow.text"));
                panelWorkflow.add(labelWorkflow, CC.xy(2, 2));

                //======== scrollPaneWorkflow ========
                {
                    scrollPaneWorkflow.setViewportBorder(null);
                    scrollPaneWorkflow.addMouseListener(new MouseAdapter() {
                        @Override
                        public void mouseClicked(MouseEvent e) {
                            scrollPaneWorkflowMouseClicked(e);
                        }
                    });

                    //---- tableWorkflow ----
                    tableWorkflow.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
                    tableWorkflow.setBorder(null);
                    tableWorkflow.addMouseListener(new MouseAdapter() {
                        @Override
                        public void mouseClicked(MouseEvent e) {
                            tableWorkflowMouseClicked(e);
                        }
                    });
                    scrollPaneWorkflow.setViewportView(tableWorkflow);
                }
                panelWorkflow.add(scrollPaneWorkflow, CC.xywh(1, 5, 2, 1));

                //======== panelWorkflowActions ========
                {
                    // Run, Pause and Stop sit in columns 1, 3 and 5, separated by 10 dlu gaps.
                    panelWorkflowActions.setLayout(new FormLayout(
                            "2*(default, 10dlu), default",
                            "3dlu, default, $lgap, 3dlu"));

                    //---- buttonRun ----
                    buttonRun.setText(bundle.getString("WorkflowExecutionForm.buttonRun.text"));
                    buttonRun.setIcon(new ImageIcon(getClass().getResource("/icons/Start16.png")));
                    buttonRun.addActionListener(e -> buttonRunActionPerformed(e));
                    panelWorkflowActions.add(buttonRun, CC.xy(1, 2));

                    //---- buttonPause ----
                    buttonPause.setText(bundle.getString("WorkflowExecutionForm.buttonPause.text"));
                    buttonPause.setEnabled(false);
                    buttonPause.setIcon(new ImageIcon(getClass().getResource("/icons/Pause16.png")));
                    buttonPause.addActionListener(e -> buttonPauseActionPerformed(e));
                    panelWorkflowActions.add(buttonPause, CC.xy(3, 2));

                    //---- buttonStop ----
                    buttonStop.setText(bundle.getString("WorkflowExecutionForm.buttonStop.text"));
                    buttonStop.setEnabled(false);
                    buttonStop.setIcon(new ImageIcon(getClass().getResource("/icons/Stop16.png")));
                    buttonStop.addActionListener(e -> buttonStopActionPerformed(e));
                    panelWorkflowActions.add(buttonStop, CC.xy(5, 2));
                }
                panelWorkflow.add(panelWorkflowActions, CC.xy(2, 7, CC.CENTER, CC.DEFAULT));
            }
            splitPane.setLeftComponent(panelWorkflow);

            //======== panelLog ========
            {
                panelLog.setBackground(Color.white);
                panelLog.setLayout(new FormLayout(
                        "2dlu, $lcgap, [100dlu,default]:grow, $lcgap, 2dlu",
                        "0dlu, default, $nlgap, fill:default:grow, $lgap, default"));

                //======== panel1 ========
                {
                    panel1.setLayout(new FormLayout(
                            "2dlu, $lcgap, default",
                            "2dlu, $lgap, default, 0dlu, 2dlu"));

                    //---- labelExecutionLog ----
                    labelExecutionLog.setText(bundle.getString("WorkflowExecutionForm.labelExecutionLog.text"));
                    panel1.add(labelExecutionLog, CC.xy(3, 3));
                }
                panelLog.add(panel1, CC.xywh(1, 2, 4, 1));

                //======== scrollPaneLog ========
                {
                    scrollPaneLog.setBackground(Color.white);
                    scrollPaneLog.setAutoscrolls(true);
                    scrollPaneLog.addMouseListener(new MouseAdapter() {
                        @Override
                        public void mouseClicked(MouseEvent e) {
                            scrollPaneLogMouseClicked(e);
                        }
                    });

                    //---- textPaneLog ----
                    textPaneLog.setEditable(false);
                    textPaneLog.addMouseListener(new MouseAdapter() {
                        @Override
                        public void mouseClicked(MouseEvent e) {
                            textPaneLogMouseClicked(e);
                        }
                    });
                    scrollPaneLog.setViewportView(textPaneLog);
                }
                panelLog.add(scrollPaneLog, CC.xy(3, 4));
            }
            splitPane.setRightComponent(panelLog);
        }
        contentPane.add(splitPane, BorderLayout.CENTER);

        //======== panelStatus ========
        {
            panelStatus.setBackground(new Color(237, 125, 49));
            panelStatus.setLayout(new FormLayout(
                    "10px, right:default:grow, $lcgap, default",
                    "fill:22px:grow"));

            //---- labelMode ----
            labelMode.setText(bundle.getString("WorkflowExecutionForm.labelMode.text"));
            labelMode.setForeground(Color.white);
            panelStatus.add(labelMode, CC.xy(2, 1));
        }
        contentPane.add(panelStatus, BorderLayout.PAGE_END);
        // Centres the frame on screen; resizeToFitScreen can later clamp its size.
        setLocationRelativeTo(null);
        // JFormDesigner - End of component initialization  //GEN-END:initComponents
    }
    // @formatter:on
}
