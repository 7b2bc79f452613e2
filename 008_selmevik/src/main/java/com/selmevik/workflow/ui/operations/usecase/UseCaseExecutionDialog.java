/*
 * Shows a modal dialog where the user picks the case a workflow's use-case operation runs against:
 * a new case, an existing case folder, or the case already open in the workstation. The
 * constructor builds the form, then fills it from the operation and saved options, and each radio
 * button calls updateCaseTypeSelection to swap which fields are editable or visible. On OK the
 * inputs are checked on the event thread, and creating or opening a case then runs in a
 * SwingWorker that writes the result to executionContext.nuixCase. The worker's done() closes the
 * dialog on success or unlocks the form on failure. While work runs, the workInProgress flag
 * blocks closing the window, and canceled tells whether a case was chosen.
 */
package com.selmevik.workflow.ui.operations.usecase;

import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.nuix.storage.cases.exceptions.g;
import com.nuix.storage.cases.exceptions.i;
import com.nuix.swing.combobox.TimeZoneComboBox;
import com.selmevik.automate.utils.utils.general.FileUtils;
import com.selmevik.automate.utils.utils.FormattingUtils;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.general.Options;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.workflow.core.execution.operations.UseCaseOperation;
import com.selmevik.workflow.core.execution.options.usecase.CaseBackend;
import com.selmevik.workflow.core.execution.options.usecase.CaseType;
import com.selmevik.workflow.core.execution.options.usecase.Method;
import com.selmevik.workflow.core.nuix.ExecutionContext;
import com.selmevik.workflow.core.utils.nuix.NuixUtils;
import com.selmevik.workflow.ui.utils.JTextFieldWithPopupMenu;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.HashMap;
import java.util.Map;
import java.util.ResourceBundle;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.Icon;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.UIManager;
import javax.swing.WindowConstants;
import javax.swing.border.TitledBorder;

import nuix.Case;
import nuix.CaseFactory;

import org.joda.time.DateTimeZone;

public class UseCaseExecutionDialog extends JDialog {
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(UseCaseExecutionDialog.class);
	private InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");

	/**
	 * Starts true and becomes false only after a case is assigned to executionContext.nuixCase and
	 * the dialog is disposed, so closing the dialog any other way leaves it true.
	 */
	public boolean canceled = true;

	private String previousCaseLocation;
	private ExecutionContext executionContext;
	private UseCaseOperation operation;
	
	/**
	 * Set by setDialogElementsEnabled(false) while inputs are checked or a background create/open
	 * runs; thisWindowClosing reads it to refuse closing mid-work.
	 */
	private boolean workInProgress;

	public UseCaseExecutionDialog(Frame owner, ExecutionContext executionContext, UseCaseOperation operation) {
		super(owner);
		this.operation = operation;
		this.executionContext = executionContext;
		initComponents();
		setComponentsDefaults();
		// Pressing Enter anywhere in the dialog triggers okButtonActionPerformed.
		getRootPane().setDefaultButton(okButton);
	}
	
	/**
	 * setSelected does not fire the radio button's action listener, so updateCaseTypeSelection is
	 * not run and the directory written here is not replaced by the saved previous location before
	 * the click.
	 */
	public void instrumentSelectCaseToOpen(String caseLocation) {
		radioButtonExistingCase.setSelected(true);
		textFieldDirectory.setText(caseLocation);
		// Drives the normal OK path, so this goes through the same existing-case checks and
		// background open as a user click.
		okButton.doClick();
	}

	private void confirmCancel() {
		LOGGER.info("User requested cancel of Add Evidence");
		String[] options = {	iu.getString("UseCaseExecutionDialog.ConfirmStopWorkflow"),
								iu.getString("UseCaseExecutionDialog.ConfirmReturnToWorkflow")};
		int userResponse = JOptionPane.showOptionDialog(	UseCaseExecutionDialog.this,
															iu.getString("UseCaseExecutionDialog.ConfirmMessage"),
															UseCaseExecutionDialog.this.getTitle(),
															JOptionPane.DEFAULT_OPTION,
															JOptionPane.QUESTION_MESSAGE,
															null,
															options,
															options[0]);
		LOGGER.info("User response (Stop/Return): "+userResponse);
		// Index 0 is the first entry of options, the stop choice; any other answer, including
		// closing the prompt (-1), keeps the dialog open.
		if ( userResponse == 0 ) {
			canceled = true;
			dispose();
		}
		else {
			// Window listeners run before JDialog applies its default close operation, so
			// switching to DO_NOTHING here stops the pending close from hiding the dialog.
			setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		}
	}

	private void thisWindowClosing(WindowEvent e) {
		// Once a create or open has started there is no way to interrupt it, so the close request
		// is refused and the dialog stays open.
		if ( workInProgress ) {
			String[] options = { iu.getString("General.Dialogs.Ok") };
			JOptionPane.showOptionDialog(	null,
											iu.getString("UseCaseExecutionDialog.CannotAbortCase"),
											iu.getString("UseCaseExecutionDialog.CannotAbortCaseTitle"),
											JOptionPane.DEFAULT_OPTION,
											JOptionPane.ERROR_MESSAGE,
											null,
											options,
											options[0]);
			setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		}
		else {
			confirmCancel();
		}
	}

	private void cancelButtonActionPerformed(ActionEvent e) {
		confirmCancel();
	}

	private void setComponentsDefaults() {
		comboBoxType.setModel(new DefaultComboBoxModel<CaseType>(CaseType.values()));
		comboBoxType.setSelectedItem(operation.caseType);
		// An ID that DateTimeZone.forID cannot resolve throws IllegalArgumentException; it is
		// logged and the combo box keeps its own default.
		try { comboBoxTimeZone.setSelectedTimeZone(DateTimeZone.forID(operation.timeZoneId)); } catch (Exception e) { LOGGER.warn("Cannot set timezone ID", e); }
		// Last case folder saved under this workflow's name; updateCaseTypeSelection offers it
		// when the user switches to existing-case mode.
		previousCaseLocation = Options.getInstance().getWorkflowCaseLocation(executionContext.workflowExecution.getWorkflow().name);

		// With no workstation case, the current-case option stays disabled, which keeps the
		// current-case branches from dereferencing a null workstationCase.
		if ( executionContext.workstationCase == null ) radioButtonCurrentCase.setEnabled(false);

		textFieldDirectory.setText(operation.caseLocation);
		try {
			// The last path element becomes the suggested name, e.g. "/data/cases/Alpha" gives
			// "Alpha"; a null caseLocation throws in the File constructor and is only logged.
			File file = new File(operation.caseLocation);
			textFieldName.setText(file.getName());
		}
		catch (Exception ex) {
			LOGGER.info("Cannot get case name from folder name");
		}
		// OPEN and OPEN_CREATE prefer the workstation's open case when there is one and fall back
		// to choosing a folder; every other method starts in new-case mode.
		if ( operation.method ==  Method.OPEN || operation.method == Method.OPEN_CREATE ) {
			if ( executionContext.workstationCase != null ) {
				radioButtonCurrentCase.setSelected(true);
			}
			else {
				radioButtonExistingCase.setSelected(true);
			}
		}
		else {
			radioButtonNewCase.setSelected(true);
		}

		// Passing true overwrites the fields for the selected mode, and the new-case branch clears
		// name and directory, which is why the CREATE block below writes them back.
		updateCaseTypeSelection(true);

		if ( operation.method == Method.CREATE ) {
			textFieldDirectory.setText(operation.caseLocation);
			try {
				File file = new File(operation.caseLocation);
				textFieldName.setText(file.getName());
			}
			catch (Exception ex) {
				LOGGER.info("Cannot get case name from folder name");
			}
		}
	}

	/**
	 * Applies the mode of whichever radio button is selected to the form. With setValues true it
	 * also refills the fields; with false it only restores editability and visibility, keeping
	 * what the user typed. Callers pass false after an error or a failed worker run.
	 */
	private void updateCaseTypeSelection(boolean setValues) {
		if ( radioButtonCurrentCase.isSelected() ) {
			// Shows the workstation case's own properties, read-only, because this mode uses that
			// case unchanged.
			if ( setValues ) {
				textFieldName.setText(executionContext.workstationCase.getName());
				textFieldDescription.setText(executionContext.workstationCase.getDescription());
				textFieldInvestigator.setText(executionContext.workstationCase.getInvestigator());
				textFieldDirectory.setText(executionContext.workstationCase.getLocation().getAbsolutePath());
				CaseType caseType;
				// The case type is derived from the open case: compound cases show COMPOUND, all
				// others SIMPLE.
				if ( executionContext.workstationCase.isCompound() ) {
					caseType = CaseType.COMPOUND;
				}
				else {
					caseType = CaseType.SIMPLE;
				}
				textFieldType.setText(caseType.toString());
				// The case stores its investigation time zone as an ID string; it is turned back
				// into a DateTimeZone only to get a readable name.
				textFieldTimeZone.setText( FormattingUtils.timeZoneToDisplayName(DateTimeZone.forID(executionContext.workstationCase.getInvestigationTimeZone())) );
			}

			textFieldType.setEditable(false);
			textFieldTimeZone.setEditable(false);
			textFieldName.setEditable(false);
			textFieldDescription.setEditable(false);
			textFieldInvestigator.setEditable(false);
			textFieldDirectory.setEditable(false);
			buttonBrowse.setEnabled(false);
			// Read-only modes show the text field in place of the combo box; both share one cell
			// of panelCaseType and only one is visible at a time.
			comboBoxType.setVisible(false);
			textFieldType.setVisible(true);
			comboBoxTimeZone.setVisible(false);
			textFieldTimeZone.setVisible(true);
		}
		else if ( radioButtonNewCase.isSelected() ) {
			if ( setValues ) {
				textFieldName.setText("");
				textFieldDescription.setText("");
				// The investigator defaults to the operating-system login name because
				// okButtonActionPerformed rejects an empty investigator for new cases.
				textFieldInvestigator.setText(System.getProperty("user.name"));
				textFieldDirectory.setText("");
			}

			// New-case mode is the only mode in which the case type and time zone can be chosen;
			// their values feed the create options and operation.timeZoneId.
			comboBoxTimeZone.setEnabled(true);
			textFieldName.setEditable(true);
			textFieldDescription.setEditable(true);
			textFieldInvestigator.setEditable(true);
			textFieldDirectory.setEditable(true);
			buttonBrowse.setEnabled(true);
			comboBoxType.setVisible(true);
			textFieldType.setVisible(false);
			comboBoxTimeZone.setVisible(true);
			textFieldTimeZone.setVisible(false);
		}
		else if ( radioButtonExistingCase.isSelected() ) {
			if ( setValues ) {
				textFieldName.setText("");
				textFieldDescription.setText("");
				textFieldInvestigator.setText("");
				// Prefills the folder last used by this workflow, or leaves it blank when none was
				// saved.
				if ( previousCaseLocation != null && previousCaseLocation.length() > 0 ) {
					textFieldDirectory.setText(previousCaseLocation);
				}
				else {
					textFieldDirectory.setText("");
				}
				textFieldType.setText("");
				textFieldTimeZone.setText("");
			}

			comboBoxTimeZone.setEnabled(false);
			textFieldType.setEditable(false);
			textFieldTimeZone.setEditable(false);
			textFieldName.setEditable(false);
			textFieldDescription.setEditable(false);
			textFieldInvestigator.setEditable(false);
			// Only the folder can be changed here; the other fields stay empty because an existing
			// case's properties are known only after it is opened.
			textFieldDirectory.setEditable(true);
			buttonBrowse.setEnabled(true);
			comboBoxType.setVisible(false);
			textFieldType.setVisible(true);
			comboBoxTimeZone.setVisible(false);
			textFieldTimeZone.setVisible(true);
		}
	}

	private void radioButtonCaseTypeActionPerformed(ActionEvent e) {
		updateCaseTypeSelection(true);
	}

	private void okButtonActionPerformed(ActionEvent e) {
		// Locks the form first. Every validation failure returns through showErrorDialog, which
		// unlocks it again, and the worker's done() unlocks it only if the operation fails.
		setDialogElementsEnabled(false);
		try {
			if ( radioButtonCurrentCase.isSelected() ) {
				// The workstation case is reused directly, so no worker, folder check or
				// saved-location update is needed.
				executionContext.nuixCase = executionContext.workstationCase;
				operation.addExecutionLog(iu.getString("UseCaseExecutionDialog.UsedCurrentWorkstationCase"));
				canceled = false;
				dispose();
				return;
			}
			else if ( radioButtonNewCase.isSelected() ) {
				// Name and directory are trimmed before checking; description and investigator are
				// passed on as typed.
				String caseName = textFieldName.getText().trim();
				String caseDescription = textFieldDescription.getText();
				String investigator = textFieldInvestigator.getText();
				String caseDirectory = textFieldDirectory.getText().trim();

				if ( caseName.length() == 0 ) {
					showErrorDialog(iu.getString("UseCaseExecutionDialog.CaseNameRequired"));
					return;
				}

				if ( investigator.length() == 0 ) {
					showErrorDialog(iu.getString("UseCaseExecutionDialog.InvestigatorRequired"));
					return;
				}

				if ( caseDirectory.length() == 0 ) {
					showErrorDialog(iu.getString("UseCaseExecutionDialog.DirectoryRequired"));
					return;
				}

				// Relative paths are refused so the case is not placed relative to whatever the
				// process's working directory happens to be.
				if ( FileUtils.isPathAbsolute(caseDirectory) == false ) {
					showErrorDialog(iu.getString("UseCaseExecutionDialog.CaseDirectoryCannotBeRelativePath"));
					return;
				}

				final File directory = new File(caseDirectory);
				// A path with no parent, such as a filesystem root, is refused; this also
				// guarantees getParentFile() is non-null when CasesFolder is saved below.
				if ( directory.getParentFile() == null ) {
					showErrorDialog(iu.getString("UseCaseExecutionDialog.CaseDirectoryInvalid"));
					return;
				}

				if ( directory.exists() == false ) {
					try {
						// mkdirs returning false, for example when permissions are missing, ends
						// the attempt with its own message, while an exception such as
						// SecurityException is reported with its text.
						boolean directoryCreated = directory.mkdirs();
						if ( directoryCreated == false) {
							showErrorDialog(iu.getString("UseCaseExecutionDialog.CannotCreateDirectoryMissingPrivileges"));
							return;
						}
					}
					catch ( Exception ex ) {
						LOGGER.error("Cannot create case directory", ex);
						showErrorDialog(iu.getFormattedString("UseCaseExecutionDialog.CannotCreateCaseDirectory", ex.getLocalizedMessage()));
						return;						
					}
				}

				// list() returns null when the path cannot be listed as a directory; only a
				// non-null, non-empty listing stops creation here.
				String[] directoryList = directory.list();
				if ( directoryList != null && directoryList.length > 0 ) {
					showErrorDialog(iu.getString("UseCaseExecutionDialog.CaseDirectoryNotEmpty"));
					return;
				}

				// Everything the background task needs is gathered here on the event thread into
				// final locals, so doInBackground works from fixed values rather than live form
				// fields.
				final CaseFactory caseFactory = executionContext.nuixUtilities.getCaseFactory();
				final Map<String, Object> caseCreationOptions = new HashMap<String, Object>();
				caseCreationOptions.put("name", caseName);
				caseCreationOptions.put("description", caseDescription);
				caseCreationOptions.put("investigator", investigator);

				final UseCaseExecutionDialog caseSelector = this;
				final CaseType caseType = (CaseType)comboBoxType.getSelectedItem();

				// Creating a case can take a while, so it runs off the event thread; the task
				// stores its result in executionContext.nuixCase, and done() checks that field to
				// decide success.
				SwingWorker<Case, Void> worker = new SwingWorker<Case, Void>() {
					@Override
					protected Case doInBackground() {
						LOGGER.info("Creating case " + caseName + " at " + directory.getAbsolutePath());
						Case createdCase = null;
						try {
							caseCreationOptions.put("compound", caseType == CaseType.COMPOUND);
							// With the Elastic backend, each non-empty name/value pair from
							// operation.elasticProperties is added to a settings map passed as the
							// elasticSearchSettings create option.
							if ( operation.caseBackend == CaseBackend.ELASTIC ) {
								operation.addExecutionLog(iu.getString("UseCaseOperation.Log.BackendElastic"));
								Map<String, Object> elasticOptions = new HashMap<String, Object>();
								elasticOptions.put("nuix.thirdpartyplugin", "Selmevik Workflow");

								for ( Object[] elasticProperty : operation.elasticProperties ) {
									String name = elasticProperty[0].toString().trim();
									String value = elasticProperty[1].toString();
									// The value is evaluated once with evalParameters only to
									// decide whether to use it and what to log. The value actually
									// stored is evaluated separately from the raw text with
									// evalProtectedParameter.
									value = executionContext.evalParameters(value, operation);
									if ( name.length() > 0 && value.length() > 0 ) {
										operation.addExecutionLog(iu.getFormattedString("UseCaseOperation.Log.ElasticProperties", new Object[] { name, value }));
										value = elasticProperty[1].toString();
										value = executionContext.evalProtectedParameter(value);
										elasticOptions.put(name, value);
									}
								}

								caseCreationOptions.put("elasticSearchSettings", elasticOptions);
							}
							// The result is kept in a local as well as the context so that, if a
							// later step such as setting the time zone throws, the catch block can
							// still close the case just created.
							createdCase = executionContext.nuixCase = caseFactory.create(directory, caseCreationOptions);
							operation.addExecutionLog(iu.getString("UseCaseOperation.Log.CaseCreated"));
							// operation.timeZoneId is kept in step with the time-zone combo box by
							// comboBoxTimeZoneActionPerformed, so it carries the user's choice.
							executionContext.nuixCase.setInvestigationTimeZone(operation.timeZoneId);
							operation.addExecutionLog(iu.getFormattedString("UseCaseOperation.Log.Timezone", FormattingUtils.timeZoneToDisplayName(DateTimeZone.forID(operation.timeZoneId))));
							Options.getInstance().setTimeZoneId(operation.timeZoneId);

							// Remembers the new case folder for this workflow so existing-case
							// mode can offer it next time.
							Options.getInstance().setWorkflowCaseLocation( executionContext.workflowExecution.getWorkflow().name, executionContext.nuixCase.getLocation().getAbsolutePath() );
						}
						catch(Exception ex) {
							LOGGER.error("Cannot create case", ex);
							if ( createdCase != null ) {
								try { createdCase.close(); } catch (Exception closeEx) { LOGGER.warn("Cannot close case", closeEx); }
							}
							// Clearing the field is what makes done() treat this run as a failure
							// and unlock the form.
							executionContext.nuixCase = null;
							String[] options = { iu.getString("General.Dialogs.Ok") };
							// Runs on the worker thread, so the error is shown through
							// showOptionDialogOnEdt, which blocks here until the user closes it.
							showOptionDialogOnEdt(	caseSelector,
															iu.getString("UseCaseExecutionDialog.CannotCreateCase")+ex.getLocalizedMessage(),
															iu.getString("UseCaseExecutionDialog.CannotAbortCaseTitle"),
															JOptionPane.YES_NO_OPTION,
															JOptionPane.ERROR_MESSAGE,
															null,
															options,
															options[0]);
						}
						return executionContext.nuixCase;
					}

					@Override
					protected void done() {
						if ( executionContext.nuixCase != null ) {
							canceled = false;
							dispose();
						}
						else {
							setDialogElementsEnabled(true);
							updateCaseTypeSelection(false);
						}
					}
				};
				worker.execute();

				// Saved as soon as the worker starts, whatever it later returns; for
				// "/data/cases/Alpha" the browse default becomes "/data/cases".
				Options.getInstance().setTextOption(null, "CasesFolder", new File(caseDirectory).getParentFile().getAbsolutePath());
			}
			else if ( radioButtonExistingCase.isSelected() ) {
				String caseDirectory = textFieldDirectory.getText().trim();

				if ( caseDirectory.length() == 0 ) {
					showErrorDialog(iu.getString("UseCaseExecutionDialog.DirectoryRequired"));
					return;
				}

				if ( FileUtils.isPathAbsolute(caseDirectory) == false ) {
					showErrorDialog(iu.getString("UseCaseExecutionDialog.CaseDirectoryCannotBeRelativePath"));
					return;
				}

				final File directory = new File(caseDirectory);
				if ( directory.getParentFile() == null ) {
					showErrorDialog(iu.getString("UseCaseExecutionDialog.CaseDirectoryInvalid"));
					return;
				}

				if ( directory.exists() == false ) {
					LOGGER.error("Case directory does not exist");
					showErrorDialog(iu.getString("UseCaseExecutionDialog.CaseDirectoryDoesNotExist"));
					return;
				}

				String[] directoryList = directory.list();
				// Only a folder that lists with zero entries is refused; a null listing falls
				// through to the open attempt, which reports its own error.
				if ( directoryList != null && directoryList.length == 0 ) {
					LOGGER.error("Case directory is empty ");
					showErrorDialog(iu.getString("UseCaseExecutionDialog.CaseDirectoryEmpty"));
					return;
				}

				final CaseFactory caseFactory = executionContext.nuixUtilities.getCaseFactory();
				final UseCaseExecutionDialog caseSelector = this;
				SwingWorker<Case, Void> worker = new SwingWorker<Case, Void>() {
					@Override
					protected Case doInBackground() {
						LOGGER.info("Opening case at " + directory.getAbsolutePath());
						try {
							try {
								// If the chosen folder is the case already open in the
								// workstation, that case object is reused instead of being opened
								// a second time.
								if ( executionContext.workstationCase != null && executionContext.workstationCase.getLocation().getAbsolutePath().equals(directory.getAbsolutePath()) ) {
									executionContext.nuixCase = executionContext.workstationCase;
									LOGGER.info("Asked to open current Workstation case");
									operation.addExecutionLog(iu.getString("UseCaseExecutionDialog.AskedOpenCurrentWorkstationCase"));
								}
								else {
									// Both queue checks run before the open. Each one that returns
									// true adds an operation warning and shows a blocking warning
									// dialog, but the open still goes ahead.
									if ( NuixUtils.disablePreviousProcessingQueue(directory.getAbsolutePath()) ) {
										operation.addWarning(iu.getFormattedString("UseCaseExecutionDialog.IncompleteProcessingQueue", directory.getAbsolutePath()));
										showOptionDialogOnEdt(	null,
																			iu.getString("UseCaseExecutionDialog.IncompleteDialogMessage"),
																			iu.getString("UseCaseExecutionDialog.IncompleteDialogTitle"),
																			JOptionPane.DEFAULT_OPTION,
																			JOptionPane.WARNING_MESSAGE,
																			null,
																			null,
																			null);
									}
									if ( NuixUtils.disablePreviousPersistentQueue(directory.getAbsolutePath()) ) {
										operation.addWarning(iu.getFormattedString("UseCaseExecutionDialog.IncompleteProcessingQueue", directory.getAbsolutePath()));
										showOptionDialogOnEdt(	null,
																			iu.getString("UseCaseExecutionDialog.IncompleteDialogMessage"),
																			iu.getString("UseCaseExecutionDialog.IncompleteDialogTitle"),
																			JOptionPane.DEFAULT_OPTION,
																			JOptionPane.WARNING_MESSAGE,
																			null,
																			null,
																			null);
									}
									executionContext.nuixCase = caseFactory.open(directory);
									operation.addExecutionLog(iu.getString("UseCaseExecutionDialog.CaseWasOpened"));
								}
							}
							catch (IOException ioex) {
								LOGGER.warn("Cannot open case, " + ioex.getMessage());
								Throwable cause = ioex.getCause();
								// When the open failed with a cause of type g, the user is offered
								// a migrating open. The cancel choice is the default, and any
								// answer other than 0 rethrows to the outer handler.
								if ( cause instanceof g) {
									String[] options = { iu.getString("General.Dialogs.Migrate"), iu.getString("General.Dialogs.Cancel") };
									int userResponse = showOptionDialogOnEdt(null,
																					iu.getString("UseCaseExecutionDialog.MigrateDialogMessage"),
																					iu.getString("UseCaseExecutionDialog.MigrateDialogTitle"),
																					JOptionPane.DEFAULT_OPTION,
																					JOptionPane.WARNING_MESSAGE,
																					null,
																					options,
																					options[1]);
									LOGGER.info("User response (Switch/Cancel): "+userResponse);
									if ( userResponse == 0 ) {
										Map<String, Object> caseOpenOptions = new HashMap<String, Object>();
										// The retry passes migrate=true and repeats the same queue
										// checks before opening again with these options.
										caseOpenOptions.put("migrate", true);

										if ( NuixUtils.disablePreviousProcessingQueue(directory.getAbsolutePath()) ) {
											operation.addWarning(iu.getFormattedString("UseCaseExecutionDialog.IncompleteProcessingQueue", directory.getAbsolutePath()));
											showOptionDialogOnEdt(	null,
																				iu.getString("UseCaseExecutionDialog.IncompleteDialogMessage"),
																				iu.getString("UseCaseExecutionDialog.IncompleteDialogTitle"),
																				JOptionPane.DEFAULT_OPTION,
																				JOptionPane.WARNING_MESSAGE,
																				null,
																				null,
																				null);
										}
										if ( NuixUtils.disablePreviousPersistentQueue(directory.getAbsolutePath()) ) {
											operation.addWarning(iu.getFormattedString("UseCaseExecutionDialog.IncompleteProcessingQueue", directory.getAbsolutePath()));
											showOptionDialogOnEdt(	null,
																				iu.getString("UseCaseExecutionDialog.IncompleteDialogMessage"),
																				iu.getString("UseCaseExecutionDialog.IncompleteDialogTitle"),
																				JOptionPane.DEFAULT_OPTION,
																				JOptionPane.WARNING_MESSAGE,
																				null,
																				null,
																				null);
										}
										executionContext.nuixCase = caseFactory.open(directory, caseOpenOptions);
										operation.addExecutionLog(iu.getString("UseCaseExecutionDialog.MigratedFromOlderVersion"));
									}
									else {
										throw ioex;
									}
								}
								else {
									throw ioex;
								}
							}

							// Reached only after a successful open or migration, so nuixCase is
							// non-null here.
							Options.getInstance().setWorkflowCaseLocation( executionContext.workflowExecution.getWorkflow().name, executionContext.nuixCase.getLocation().getAbsolutePath() );
						}
						catch(Exception ex) {
							executionContext.nuixCase = null;
							LOGGER.warn("Cannot open case, " + ex.getMessage());
							String[] options = { iu.getString("General.Dialogs.Ok") };
							String message = ex.getLocalizedMessage();
							// When the cause is of type i, its message replaces the outer
							// exception's in the error text.
							if ( ex.getCause() instanceof i ) {
								message = ((i)ex.getCause()).getLocalizedMessage();
							}
							showOptionDialogOnEdt(	caseSelector,
															iu.getFormattedString("UseCaseOperation.Exception.CannotOpenCase", message),
															iu.getString("General.Error"),
															JOptionPane.YES_NO_OPTION,
															JOptionPane.ERROR_MESSAGE,
															null,
															options,
															options[0]);
						}
						return executionContext.nuixCase;
					}

					@Override
					protected void done() {
						if ( executionContext.nuixCase != null ) {
							canceled = false;
							dispose();
						}
						else {
							setDialogElementsEnabled(true);
							updateCaseTypeSelection(false);
						}
					}
				};
				worker.execute();

				Options.getInstance().setTextOption(null, "CasesFolder", new File(caseDirectory).getParentFile().getAbsolutePath());
			}
			// Both worker branches return right after starting their task; the outer catch handles
			// only exceptions raised on the event thread, such as from getCaseFactory, and not
			// failures inside the workers.
			return;
		}
		catch (Exception ex) {
			LOGGER.error("Cannot select case", ex);
			showErrorDialog(iu.getFormattedString("UseCaseExecutionDialog.CannotSelectCase", ex.getLocalizedMessage()));
			return;
		}
	}

	private void buttonBrowseActionPerformed(ActionEvent e) {
		JFileChooser jFileChooser = new JFileChooser();

		jFileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		jFileChooser.setDialogTitle(iu.getString("UseCaseExecutionDialog.SelectCaseFolderTitle"));

		try {
			if ( textFieldDirectory.getText().length() > 0 ) {
				// The chooser opens in the parent of the typed folder, or in the saved CasesFolder
				// when the field is empty; any failure just leaves the chooser's own start folder.
				jFileChooser.setCurrentDirectory(new File(textFieldDirectory.getText()).getParentFile());
			}
			else {
				String defaultEvidenceFolder = Options.getInstance().getTextOption(null, "CasesFolder", null);
				if ( defaultEvidenceFolder != null ) {
					jFileChooser.setCurrentDirectory(new File(defaultEvidenceFolder));
				}
			}
		}
		catch (Exception ex) {
			LOGGER.warn("Cannot set default cases folder", ex);
		}

		// Preselects the typed folder so confirming without browsing keeps it.
		jFileChooser.setSelectedFile(new File(textFieldDirectory.getText()));

		int returnVal = jFileChooser.showDialog(this, iu.getString("General.Dialogs.Select"));

		if ( returnVal == JFileChooser.APPROVE_OPTION ) {
			File selectedPath = jFileChooser.getSelectedFile();
			textFieldDirectory.setText( selectedPath.getAbsolutePath() );
		}
	}

	/**
	 * Every validation failure in okButtonActionPerformed ends here, so after the message it
	 * unlocks the form and reapplies the current mode without wiping entries.
	 */
	private void showErrorDialog(String message) {
		String[] options = { iu.getString("General.Dialogs.Ok") };
		JOptionPane.showOptionDialog(	this,
										message,
										iu.getString("General.Error"),
										JOptionPane.YES_NO_OPTION,
										JOptionPane.ERROR_MESSAGE,
										null,
										options,
										options[0]);
		setDialogElementsEnabled(true);
		updateCaseTypeSelection(false);
	}

	/**
	 * Lets the background workers show a dialog and wait for the answer. On the event thread it
	 * calls JOptionPane directly; elsewhere invokeAndWait blocks the caller until the user
	 * responds.
	 */
	private static int showOptionDialogOnEdt(final Component parentComponent, final Object message, final String title, final int optionType, final int messageType, final Icon icon, final Object[] options, final Object initialValue) {
		if ( SwingUtilities.isEventDispatchThread() ) {
			return JOptionPane.showOptionDialog(parentComponent, message, title, optionType, messageType, icon, options, initialValue);
		}
		// Stays CLOSED_OPTION (-1) if the wait is interrupted or the dialog throws, which callers
		// treat like any non-zero answer.
		final int[] result = { JOptionPane.CLOSED_OPTION };
		try {
			SwingUtilities.invokeAndWait(() -> result[0] = JOptionPane.showOptionDialog(parentComponent, message, title, optionType, messageType, icon, options, initialValue));
		}
		catch (InterruptedException ex) {
			// Restores the interrupt flag that catching InterruptedException cleared.
			Thread.currentThread().interrupt();
		}
		catch (InvocationTargetException ex) {
			LOGGER.warn("Cannot show dialog", ex);
		}
		return result[0];
	}

	private void setDialogElementsEnabled(boolean status) {
		// Locking the form marks work in progress and unlocking clears it, so this is the only
		// place workInProgress changes.
		workInProgress = !status;
		// The new-case input fields are touched only in new-case mode; in other modes they are
		// already non-editable.
		if ( radioButtonNewCase.isSelected() ) {
			comboBoxType.setEnabled(status);
			comboBoxTimeZone.setEnabled(status);
			textFieldName.setEnabled(status);
			textFieldInvestigator.setEnabled(status);
			textFieldDescription.setEnabled(status);
		}
		textFieldType.setEnabled(status);
		textFieldTimeZone.setEnabled(status);
		okButton.setEnabled(status);
		cancelButton.setEnabled(status);
		radioButtonExistingCase.setEnabled(status);
		radioButtonNewCase.setEnabled(status);
		// The current-case option is never enabled when there is no workstation case, which keeps
		// the restriction set in setComponentsDefaults.
		if ( executionContext.workstationCase != null ) {
			radioButtonCurrentCase.setEnabled(status);
		}
		textFieldDirectory.setEnabled(status);
		buttonBrowse.setEnabled(status);
	}

	private void comboBoxTimeZoneActionPerformed(ActionEvent e) {
		DateTimeZone selectedTimeZone = (DateTimeZone) comboBoxTimeZone.getSelectedItem();
		// Only a real change of ID is written back and marks the operation modified, so selecting
		// the same zone again leaves the workflow unmodified; a null selection is ignored.
		if ( selectedTimeZone != null && ( operation.timeZoneId == null || operation.timeZoneId.equals( selectedTimeZone.getID() ) == false ) ) {
			operation.modifiedSinceWorkflowSaved = true;
			operation.timeZoneId = selectedTimeZone.getID();
		}
	}

	private void initComponents() {
		ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowUiText");
		dialogPane = new JPanel();
		contentPanel = new JPanel();
		radioButtonNewCase = new JRadioButton();
		radioButtonExistingCase = new JRadioButton();
		radioButtonCurrentCase = new JRadioButton();
		panelCaseSettings = new JPanel();
		labelType = new JLabel();
		panelCaseType = new JPanel();
		comboBoxType = new JComboBox();
		textFieldType = new JTextFieldWithPopupMenu();
		labelTimeZone = new JLabel();
		panelTimeZone = new JPanel();
		comboBoxTimeZone = new TimeZoneComboBox();
		textFieldTimeZone = new JTextFieldWithPopupMenu();
		labelName = new JLabel();
		textFieldName = new JTextFieldWithPopupMenu();
		labelInvestigator = new JLabel();
		textFieldInvestigator = new JTextFieldWithPopupMenu();
		labelDescription = new JLabel();
		textFieldDescription = new JTextFieldWithPopupMenu();
		labelDirectory = new JLabel();
		textFieldDirectory = new JTextFieldWithPopupMenu();
		buttonBrowse = new JButton();
		buttonBar = new JPanel();
		okButton = new JButton();
		cancelButton = new JButton();
		buttonGroupCase = new ButtonGroup();

		setTitle(bundle.getString("UseCaseExecutionDialog.this.title"));
		setModal(true);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				thisWindowClosing(e);
			}
		});
		Container contentPane = getContentPane();
		contentPane.setLayout(new BorderLayout());

		dialogPane.setBorder(Borders.createEmptyBorder("7dlu, 7dlu, 7dlu, 7dlu"));
		dialogPane.setLayout(new BorderLayout());

		// One column, with rows 1, 3 and 5 holding the three radio buttons (even rows are gaps)
		// and row 7 holding the settings panel.
		contentPanel.setLayout(new FormLayout("default:grow", "2*(default, $nlgap), default, $ugap, default"));

		radioButtonNewCase.setText(bundle.getString("UseCaseExecutionDialog.radioButtonNewCase.text"));
		radioButtonNewCase.setFocusPainted(false);
		radioButtonNewCase.addActionListener(e -> radioButtonCaseTypeActionPerformed(e));
		contentPanel.add(radioButtonNewCase, CC.xy(1, 1));

		radioButtonExistingCase.setText(bundle.getString("UseCaseExecutionDialog.radioButtonExistingCase.text"));
		radioButtonExistingCase.setFocusPainted(false);
		radioButtonExistingCase.addActionListener(e -> radioButtonCaseTypeActionPerformed(e));
		contentPanel.add(radioButtonExistingCase, CC.xy(1, 3));

		radioButtonCurrentCase.setText(bundle.getString("UseCaseExecutionDialog.radioButtonCurrentCase.text"));
		radioButtonCurrentCase.setFocusPainted(false);
		radioButtonCurrentCase.addActionListener(e -> radioButtonCaseTypeActionPerformed(e));
		contentPanel.add(radioButtonCurrentCase, CC.xy(1, 5));

		panelCaseSettings.setBorder(new TitledBorder(bundle.getString("UseCaseExecutionDialog.panelCaseSettings.border")));
		// Columns 1-8 are default, gap, default, gap, default, grow, gap, default: labels sit in
		// column 3, fields span 5-8, the folder field spans only 5-6, and Browse takes column 8.
		// The 15 rows put the fields on rows 3 to 13.
		panelCaseSettings.setLayout(new FormLayout(
			"2*(default, $lcgap), default, default:grow, $lcgap, default",
			"7*(default, $lgap), default"));

		labelType.setText(bundle.getString("UseCaseExecutionDialog.labelType.text"));
		panelCaseSettings.add(labelType, CC.xy(3, 3));

		// Holds the type combo box and the read-only type text in one cell;
		// updateCaseTypeSelection makes only one of them visible.
		panelCaseType.setLayout(new FormLayout("default, default:grow", "default"));
		panelCaseType.add(comboBoxType, CC.xy(1, 1));

		textFieldType.setBorder(UIManager.getBorder("TextField.border"));
		panelCaseType.add(textFieldType, CC.xy(2, 1));
		panelCaseSettings.add(panelCaseType, CC.xywh(5, 3, 4, 1));

		labelTimeZone.setText(bundle.getString("UseCaseExecutionDialog.labelTimeZone.text"));
		panelCaseSettings.add(labelTimeZone, CC.xy(3, 5));

		panelTimeZone.setLayout(new FormLayout("default, default:grow", "default"));

		comboBoxTimeZone.addActionListener(e -> comboBoxTimeZoneActionPerformed(e));
		panelTimeZone.add(comboBoxTimeZone, CC.xy(1, 1));
		panelTimeZone.add(textFieldTimeZone, CC.xy(2, 1));
		panelCaseSettings.add(panelTimeZone, CC.xywh(5, 5, 4, 1));

		labelName.setText(bundle.getString("UseCaseExecutionDialog.labelName.text"));
		panelCaseSettings.add(labelName, CC.xy(3, 7));

		textFieldName.setBorder(UIManager.getBorder("TextField.border"));
		panelCaseSettings.add(textFieldName, CC.xywh(5, 7, 4, 1));

		labelInvestigator.setText(bundle.getString("UseCaseExecutionDialog.labelInvestigator.text"));
		panelCaseSettings.add(labelInvestigator, CC.xy(3, 9));

		textFieldInvestigator.setBorder(UIManager.getBorder("TextField.border"));
		panelCaseSettings.add(textFieldInvestigator, CC.xywh(5, 9, 4, 1));

		labelDescription.setText(bundle.getString("UseCaseExecutionDialog.labelDescription.text"));
		panelCaseSettings.add(labelDescription, CC.xy(3, 11));

		textFieldDescription.setBorder(UIManager.getBorder("TextField.border"));
		panelCaseSettings.add(textFieldDescription, CC.xywh(5, 11, 4, 1));

		labelDirectory.setText(bundle.getString("UseCaseExecutionDialog.labelDirectory.text"));
		panelCaseSettings.add(labelDirectory, CC.xy(3, 13));

		textFieldDirectory.setBorder(UIManager.getBorder("TextField.border"));
		panelCaseSettings.add(textFieldDirectory, CC.xywh(5, 13, 2, 1));

		buttonBrowse.setText(bundle.getString("UseCaseExecutionDialog.buttonBrowse.text"));
		buttonBrowse.addActionListener(e -> buttonBrowseActionPerformed(e));
		panelCaseSettings.add(buttonBrowse, CC.xy(8, 13));

		contentPanel.add(panelCaseSettings, CC.xy(1, 7));
		dialogPane.add(contentPanel, BorderLayout.CENTER);

		buttonBar.setBorder(Borders.createEmptyBorder("5dlu, 0dlu, 0dlu, 0dlu"));
		// The glue column pushes both buttons to the right, and each is at least 55dlu wide.
		buttonBar.setLayout(new FormLayout("$glue, [55dlu,pref], $rgap, [55dlu,default]", "pref"));

		okButton.setText(bundle.getString("UseCaseExecutionDialog.okButton.text"));
		okButton.addActionListener(e -> okButtonActionPerformed(e));
		buttonBar.add(okButton, CC.xy(2, 1));

		cancelButton.setText(bundle.getString("UseCaseExecutionDialog.cancelButton.text"));
		cancelButton.addActionListener(e -> cancelButtonActionPerformed(e));
		buttonBar.add(cancelButton, CC.xy(4, 1));

		dialogPane.add(buttonBar, BorderLayout.SOUTH);
		contentPane.add(dialogPane, BorderLayout.CENTER);
		setSize(770, 415);
		setLocationRelativeTo(getOwner());

		// Grouping makes the three modes mutually exclusive, so at most one branch of
		// updateCaseTypeSelection and okButtonActionPerformed applies.
		buttonGroupCase.add(radioButtonNewCase);
		buttonGroupCase.add(radioButtonExistingCase);
		buttonGroupCase.add(radioButtonCurrentCase);
	}

	private JPanel dialogPane;
	private JPanel contentPanel;
	private JRadioButton radioButtonNewCase;
	private JRadioButton radioButtonExistingCase;
	private JRadioButton radioButtonCurrentCase;
	private JPanel panelCaseSettings;
	private JLabel labelType;
	private JPanel panelCaseType;
	private JComboBox comboBoxType;
	private JTextFieldWithPopupMenu textFieldType;
	private JLabel labelTimeZone;
	private JPanel panelTimeZone;
	private TimeZoneComboBox comboBoxTimeZone;
	private JTextFieldWithPopupMenu textFieldTimeZone;
	private JLabel labelName;
	private JTextFieldWithPopupMenu textFieldName;
	private JLabel labelInvestigator;
	private JTextFieldWithPopupMenu textFieldInvestigator;
	private JLabel labelDescription;
	private JTextFieldWithPopupMenu textFieldDescription;
	private JLabel labelDirectory;
	private JTextFieldWithPopupMenu textFieldDirectory;
	private JButton buttonBrowse;
	private JPanel buttonBar;
	private JButton okButton;
	private JButton cancelButton;
	private ButtonGroup buttonGroupCase;
}
