/*
 * Controls the workflow designer window: it holds the workflow being edited and the file it came
 * from, and applies edits to both the workflow's operation list and the view at the same indexes
 * so the two stay aligned. Workflows come in through readWorkflowFromFile, which normalizes them
 * and may offer a before/after diff report, after which initUi rebuilds the view from scratch.
 * They go out through saveWorkflow and saveWorkflowAs, which normalize each operation, stamp
 * producer details, write the file and mark the workflow saved. Every edit method first marks the
 * workflow modified, and that flag drives the save prompt before a new workflow, an open, exit,
 * close or a switch to execution. Around this it reports licence activity, opens help and HTML
 * reports in the desktop browser, remembers the last used folder in the WorkflowsFolder option,
 * and checks for updates on a background thread.
 */
package com.selmevik.workflow.ui.general;

import com.selmevik.automate.utils.utilization.ActivityType;
import com.selmevik.automate.utils.utilization.User;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.general.Options;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.licence.services.LicenceSession;
import com.selmevik.workflow.core.execution.operations.AddEvidenceOperation;
import com.selmevik.workflow.core.execution.operations.AddEvidenceRepositoryOperation;
import com.selmevik.workflow.core.execution.operations.AddItemsToClusterRunOperation;
import com.selmevik.workflow.core.execution.operations.AddItemsToDigestListOperation;
import com.selmevik.workflow.core.execution.operations.AddToCompoundCaseOperation;
import com.selmevik.workflow.core.execution.operations.AddToItemSetOperation;
import com.selmevik.workflow.core.execution.operations.AddToProductionSetOperation;
import com.selmevik.workflow.core.execution.operations.AssignCustomMetadataOperation;
import com.selmevik.workflow.core.execution.operations.AssignDataSetMetadataOperation;
import com.selmevik.workflow.core.execution.operations.AssociateGoogleVaultMetadataOperation;
import com.selmevik.workflow.core.execution.operations.AzureContainerDownloadOperation;
import com.selmevik.workflow.core.execution.operations.BrainspaceLoadItemsOperation;
import com.selmevik.workflow.core.execution.operations.BrainspaceManageBuildOperation;
import com.selmevik.workflow.core.execution.operations.BrainspacePropagateTagsOperation;
import com.selmevik.workflow.core.execution.operations.BrainspaceRetrieveMetadataOperation;
import com.selmevik.workflow.core.execution.operations.BrainspaceUseDatasetOperation;
import com.selmevik.workflow.core.execution.operations.CallApiOperation;
import com.selmevik.workflow.core.execution.operations.CaseSubsetExportOperation;
import com.selmevik.workflow.core.execution.operations.CloseCaseOperation;
import com.selmevik.workflow.core.execution.operations.CloseNuixOperation;
import com.selmevik.workflow.core.execution.operations.ConfigurationOperation;
import com.selmevik.workflow.core.execution.operations.ConfigureNativeOcrOperation;
import com.selmevik.workflow.core.execution.operations.ConfigureRelativityConnectionOperation;
import com.selmevik.workflow.core.execution.operations.ConvertPurviewExportOperation;
import com.selmevik.workflow.core.execution.operations.DateRangeFilterOperation;
import com.selmevik.workflow.core.execution.operations.DeleteDigestListOperation;
import com.selmevik.workflow.core.execution.operations.DeleteItemSetOperation;
import com.selmevik.workflow.core.execution.operations.DeleteItemsOperation;
import com.selmevik.workflow.core.execution.operations.DeleteProductionSetOperation;
import com.selmevik.workflow.core.execution.operations.DetectAndAssignCustodiansOperation;
import com.selmevik.workflow.core.execution.operations.DetectThreadingAttachmentImpliedOperation;
import com.selmevik.workflow.core.execution.operations.DigestListExportOperation;
import com.selmevik.workflow.core.execution.operations.DigestListImportOperation;
import com.selmevik.workflow.core.execution.operations.ExcludeItemsOperation;
import com.selmevik.workflow.core.execution.operations.ExportItemsOperation;
import com.selmevik.workflow.core.execution.operations.FilterEmailsOperation;
import com.selmevik.workflow.core.execution.operations.FindItemsWithWordsOperation;
import com.selmevik.workflow.core.execution.operations.GenerateDomainFieldsOperation;
import com.selmevik.workflow.core.execution.operations.GenerateDuplicateCustodiansFieldOperation;
import com.selmevik.workflow.core.execution.operations.GenerateDuplicateFieldsOperation;
import com.selmevik.workflow.core.execution.operations.GeneratePrintedImagesOperation;
import com.selmevik.workflow.core.execution.operations.IncludeItemsOperation;
import com.selmevik.workflow.core.execution.operations.LegalExportOperation;
import com.selmevik.workflow.core.execution.operations.ListRelativityDocumentsOperation;
import com.selmevik.workflow.core.execution.operations.LogicalImageExportOperation;
import com.selmevik.workflow.core.execution.operations.ManageDigestListsOperation;
import com.selmevik.workflow.core.execution.operations.MatchItemsOperation;
import com.selmevik.workflow.core.execution.operations.MetadataExportOperation;
import com.selmevik.workflow.core.execution.operations.MetadataToSqlOperation;
import com.selmevik.workflow.core.execution.operations.NativeOcrImagesOperation;
import com.selmevik.workflow.core.execution.operations.NativeOcrItemsOperation;
import com.selmevik.workflow.core.execution.operations.NotifyOperation;
import com.selmevik.workflow.core.execution.operations.OcrOperation;
import com.selmevik.workflow.core.execution.operations.Operation;
import com.selmevik.workflow.core.execution.operations.PlaceholderOperation;
import com.selmevik.workflow.core.execution.operations.PopulateBinaryStoreOperation;
import com.selmevik.workflow.core.execution.operations.PowerShellOperation;
import com.selmevik.workflow.core.execution.operations.ProcessingReportOperation;
import com.selmevik.workflow.core.execution.operations.PromoteToDiscoverOperation;
import com.selmevik.workflow.core.execution.operations.QueryFromSqlOperation;
import com.selmevik.workflow.core.execution.operations.RedactTextOperation;
import com.selmevik.workflow.core.execution.operations.RelativityAddScriptOperation;
import com.selmevik.workflow.core.execution.operations.RelativityCreateFoldersOperation;
import com.selmevik.workflow.core.execution.operations.RelativityCreateGroupOperation;
import com.selmevik.workflow.core.execution.operations.RelativityCreateUsersOperation;
import com.selmevik.workflow.core.execution.operations.RelativityCsvOverlayOperation;
import com.selmevik.workflow.core.execution.operations.RelativityDeleteScriptOperation;
import com.selmevik.workflow.core.execution.operations.RelativityDtSearchOperation;
import com.selmevik.workflow.core.execution.operations.RelativityImagesOverlayOperation;
import com.selmevik.workflow.core.execution.operations.RelativityLoadfileUploadOperation;
import com.selmevik.workflow.core.execution.operations.RelativityManageGroupUsersOperation;
import com.selmevik.workflow.core.execution.operations.RelativityManageUsersOperation;
import com.selmevik.workflow.core.execution.operations.RelativityManageWorkspaceGroupsOperation;
import com.selmevik.workflow.core.execution.operations.RelativityMetadataOverlayOperation;
import com.selmevik.workflow.core.execution.operations.RelativityPropertyQueryOperation;
import com.selmevik.workflow.core.execution.operations.RelativityRunScriptOperation;
import com.selmevik.workflow.core.execution.operations.RelativitySetClientOperation;
import com.selmevik.workflow.core.execution.operations.RelativitySetMatterOperation;
import com.selmevik.workflow.core.execution.operations.RelativitySetWorkspaceOperation;
import com.selmevik.workflow.core.execution.operations.ReloadItemsOperation;
import com.selmevik.workflow.core.execution.operations.RemoveCustomMetadataOperation;
import com.selmevik.workflow.core.execution.operations.RemoveFromItemSetOperation;
import com.selmevik.workflow.core.execution.operations.RemoveItemsFromDigestListOperation;
import com.selmevik.workflow.core.execution.operations.RemoveTextOperation;
import com.selmevik.workflow.core.execution.operations.ReplaceItemsOperation;
import com.selmevik.workflow.core.execution.operations.ReplaceTextOperation;
import com.selmevik.workflow.core.execution.operations.RescanEvidenceRepositoriesOperation;
import com.selmevik.workflow.core.execution.operations.RunExternalApplicationOperation;
import com.selmevik.workflow.core.execution.operations.ScanCaseStatisticsOperation;
import com.selmevik.workflow.core.execution.operations.ScriptOperation;
import com.selmevik.workflow.core.execution.operations.SearchAndAssignCustodiansOperation;
import com.selmevik.workflow.core.execution.operations.SearchAndTagOperation;
import com.selmevik.workflow.core.execution.operations.SqlCommandOperation;
import com.selmevik.workflow.core.execution.operations.SwitchLicenceOperation;
import com.selmevik.workflow.core.execution.operations.TagItemsOperation;
import com.selmevik.workflow.core.execution.operations.TreeCountSizeReportOperation;
import com.selmevik.workflow.core.execution.operations.UntagItemsOperation;
import com.selmevik.workflow.core.execution.operations.UseCaseOperation;
import com.selmevik.workflow.core.execution.operations.UseDiscoverCaseOperation;
import com.selmevik.workflow.core.execution.operations.WordListExportOperation;
import com.selmevik.workflow.core.execution.workflow.Workflow;
import com.selmevik.workflow.core.execution.workflow.WorkflowRenderer;
import com.selmevik.workflow.core.licence.NuixLicenceFactory;
import com.selmevik.workflow.core.nuix.ExecutionContext;
import com.selmevik.workflow.core.utils.general.OsUtils;
import com.selmevik.workflow.ui.MainUi;
import com.selmevik.workflow.ui.operations.OperationEditorPanel;
import com.selmevik.workflow.ui.update.Updater;
import com.selmevik.workflow.ui.utils.CustomJFileChooser;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.TimeZone;
import java.util.logging.Level;

import javax.swing.JOptionPane;
import javax.swing.WindowConstants;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.apache.commons.io.FileUtils;
import org.jdesktop.swingx.JXErrorPane;
import org.jdesktop.swingx.error.ErrorInfo;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * This class glues up the Workflow Designer user interface with the workflow
 * execution engine.
 */
public class WorkflowDesigner {

	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(WorkflowDesigner.class);

	/**
	 * Resolves every user-visible string from the WorkflowText bundle. The localized untitled name
	 * from this bundle is also compared with workflow.name in the save-as and report code, so that
	 * check follows the current locale rather than a fixed string.
	 */
	private InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");

	// The linked view.
	private WorkflowDesignerForm view;

	// The workflow being designed.
	private Workflow workflow;

	// The associated file (if any, no association means a new workflow)
	// for the workflow being designed.
	private String workflowFilename;

	/** The execution context to assign to the workflows operations. */
	private ExecutionContext executionContext;

	/**
	 * Owning main window: it supplies the licence session, receives the switch to execution with
	 * the current file name, and has its designer and execution references set to null by exit.
	 */
	private MainUi mainUi;

	/**
	 * Stores the collaborators only; workflow stays null until setNewWorkflow or one of the open
	 * calls runs, so methods that read workflow.operations must not be called before then.
	 */
	public WorkflowDesigner(WorkflowDesignerForm view, ExecutionContext executionContext, MainUi mainUi) {
		this.view = view;
		this.executionContext = executionContext;
		this.mainUi = mainUi;

		// A null context does not stop construction: an exception is built and caught at once only
		// so the log records the localized message with a stack trace. Later calls that use
		// executionContext, such as exit or initUi, still depend on it being set through
		// setExecutionContext.
		if (executionContext == null) {
			try {
				throw new Exception(iu.getString("WorkflowDesigner.Exception.CannotCreateDesigner"));
			} catch (Exception e) {
				LOGGER.error("Null execution context", e);
			}
		}
	}

	/**
	 * Reports one design-activity event to the licence session for the current OS user, and does
	 * nothing when no licence session is open.
	 */
	public void handleUserActivity() {
		LicenceSession licenseSession = mainUi.getLicenceSession();
		if (licenseSession != null) {
			// The user id is derived from the OS user name as returned, combined with the licence
			// key's secret, so the same name under the same key always maps to the same id.
			String userId = User.getIdFromName(OsUtils.getUserName(), licenseSession.getKey().getSecret());
			licenseSession.handleActivityEvent(userId, null, null, ActivityType.WORKFLOW_DESIGN);
		}
	}

	/**
	 * Closes all open activities for the current user in the licence session. The user record
	 * carries the default time zone ID, for example "Europe/Paris", taken from the JVM at call
	 * time.
	 */
	public void handleFinishedActivities() {
		LicenceSession licenseSession = mainUi.getLicenceSession();
		if (licenseSession != null) {
			User user = new User();
			// The name is lowercased before it is stored and before the id is derived from it,
			// unlike handleUserActivity, which passes the OS name unchanged to getIdFromName.
			user.setUserName(OsUtils.getUserName().toLowerCase());
			user.setUserTimeZone(TimeZone.getDefault().getID());

			// Set also the user Id.
			user.setUserId(User.getIdFromName(user.getUserName(), licenseSession.getKey().getSecret()));
			licenseSession.finishAllActivities(user);
		}
	}

	/**
	 * Opens the HTML user guide in the default browser from a fixed install directory, with the
	 * locale's string form choosing the subfolder, so a locale with no matching folder leads to a
	 * browse failure.
	 */
	public void showPlaceholdersDocumentation() {
		File userGuideHtml = new File(
				"C:\\Program Files\\Examplesoft\\Automate\\Workflow\\Help\\" + iu.getLocale() + "\\user-guide.html");
		try {
			// Only the IOException from browse is caught and logged; the user sees no dialog when
			// the file cannot be opened.
			Desktop.getDesktop().browse(userGuideHtml.toURI());
		} catch (IOException ex) {
			LOGGER.error("Cannot open placeholders documentation HTML file.", ex);
		}
	}

	public ExecutionContext getExecutionContext() {
		return executionContext;
	}

	public void setExecutionContext(ExecutionContext executionContext) {
		this.executionContext = executionContext;
	}

	public String getWorkflowFilename() {
		return workflowFilename;
	}

	/**
	 * Return the position of the specified operation in the operation list or -1 if
	 * the operation is unknown.
	 * 
	 * @param o An arbitrary operation.
	 * @return The position of the specified operation in the operation list or -1
	 *         if the operation is unknown.
	 */
	public int getOperationPosition(Operation o) {
		// Compares by reference (==), not equals, so an operation that merely has the same
		// settings as one in the list is reported as -1. The scan is linear in the number of
		// operations.
		for (int i = 0; i < workflow.operations.size(); i++) {
			if (o == workflow.operations.get(i)) {
				return i;
			}
		}
		return -1;
	}

	public Workflow getWorkflow() {
		return workflow;
	}

	/**
	 * Starts an empty workflow under the localized untitled name, going through the same
	 * unsaved-changes prompt as the named overload.
	 */
	public void setNewWorkflow() {
		LOGGER.info("New Workflow");
		setNewWorkflow(iu.getString("WorkflowDesigner.Workflow.UntitledName"));
	}

	/**
	 * Create a new workflow and set its name.
	 * 
	 * @param workflowName A workflow name.
	 */
	public void setNewWorkflow(String workflowName) {
		LOGGER.info("New Workflow with name " + workflowName);
		// The prompt only appears when a workflow exists and has changed since its last save; a
		// first call, while workflow is still null, goes straight to creating the new workflow.
		if (workflow != null && workflow.getWorkflowModifiedSinceLastSave()) {
			LOGGER.info("Previous workflow not saved, asking use if save is required");
			// The option order matters: showOptionDialog returns the index of the chosen button,
			// so Save is 0 (YES_OPTION), Don't Save is 1 (NO_OPTION) and Cancel is 2. Closing the
			// dialog returns CLOSED_OPTION (-1), which falls into the cancel branch like index 2.
			String[] options = new String[] { iu.getString("General.Dialogs.Save"),
					iu.getString("General.Dialogs.DontSave"), iu.getString("General.Dialogs.Cancel") };
			int userResponse = JOptionPane.showOptionDialog(null,
					iu.getFormattedString("WorkflowDesigner.Dialog.SaveChanges", workflow.name), view.WINDOW_NAME,
					JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
			LOGGER.info("User response (Save/Don't Save/Cancel): " + userResponse);
			if (userResponse == JOptionPane.NO_OPTION) {
				LOGGER.info("Not saving workflow " + workflow.name);
			} else if (userResponse == JOptionPane.YES_OPTION) {
				LOGGER.info("Saving workflow " + workflow.name);
				// saveWorkflow may open a Save As dialog for a never-saved workflow; if the user
				// cancels it or writing fails, the current workflow is kept and no new one is
				// created.
				Boolean saveResult = saveWorkflow();
				if (!saveResult) {
					LOGGER.info("Workflow saving canceled, aborting new workflow creation");
					return;
				}
			} else {
				LOGGER.info("Cancel new workflow");
				return;
			}
		}
		// Replaces the workflow in one step and marks it saved at once, so an empty new workflow
		// never triggers the unsaved-changes prompt. workflowFilename is cleared so the next save
		// goes through Save As.
		workflow = new Workflow(workflowName);
		workflow.setSaved();
		workflowFilename = null;
		view.setNewWorkflow(workflowName);
	}

	public void exit() {
		// Uses the same three-button prompt as setNewWorkflow, with Save as 0, Don't Save as 1,
		// and Cancel or a closed dialog as anything else.
		if (workflow != null && workflow.getWorkflowModifiedSinceLastSave()) {
			LOGGER.info("Workflow not saved, asking use if save is required");
			String[] options = new String[] { iu.getString("General.Dialogs.Save"),
					iu.getString("General.Dialogs.DontSave"), iu.getString("General.Dialogs.Cancel") };
			int userResponse = JOptionPane.showOptionDialog(null,
					iu.getFormattedString("WorkflowDesigner.Dialog.SaveChanges", workflow.name), view.WINDOW_NAME,
					JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
			LOGGER.info("User response (Save/Don't Save/Cancel): " + userResponse);
			if (userResponse == JOptionPane.NO_OPTION) {
				LOGGER.info("Not saving workflow " + workflow.name);
			} else if (userResponse == JOptionPane.YES_OPTION) {
				LOGGER.info("Saving workflow " + workflow.name);
				Boolean saveResult = saveWorkflow();
				if (!saveResult) {
					LOGGER.info("Workflow saving canceled, aborting exit");
					// On cancel, or when the save does not complete, the close operation is set to
					// do nothing so a window close event that triggered exit leaves the designer
					// open.
					view.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
					return;
				}
			} else {
				LOGGER.info("Cancel Exit");
				view.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
				return;
			}
		}
		LOGGER.info("Closing");
		// A standalone run ends the JVM when the window closes, while a run from a workstation
		// only disposes the window so the host process keeps running.
		if (!executionContext.runningFromWorkstation) {
			view.setDefaultCloseOperation(WindowConstants.EXIT_ON_CLOSE);
		} else {
			view.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		}
		// The window is disposed here whether or not it was closed by the user, and only after the
		// close operation has been chosen.
		view.dispose();

		// Clearing both references on the main UI drops the designer and execution views, so the
		// main UI must create new ones before it can show either again.
		mainUi.workflowDesigner = null;
		mainUi.workflowExecution = null;
	}

	/**
	 * Save the workflow to file, prompting for filename if required.
	 * 
	 * @return true if and only if the workflow was saved.
	 */
	public Boolean saveWorkflow() {
		// A workflow with no associated file cannot be saved in place, so the request is handed to
		// saveWorkflowAs and its result is returned unchanged.
		if (workflowFilename == null) {
			return saveWorkflowAs();
		} else {
			// normalize
			for (Operation operation : workflow.operations) {
				// Each operation is normalized before writing so the file holds the normalized
				// form; the editor panels are refreshed after the save because normalization can
				// change values they show.
				operation.normalize();
			}

			try {
				workflow.producerName = "Examplesoft Workflow Designer";
				// getImplementationVersion reads the Implementation-Version entry of the package's
				// jar manifest and returns null when that is unknown, for example when running
				// outside a packaged jar.
				workflow.producerVersion = getClass().getPackage().getImplementationVersion();
				workflow.saveToFile(workflowFilename);
			} catch (IOException e) {
				LOGGER.error("Save Workflow to file " + workflowFilename + " failed", e);
				// On a write failure the dialog shows the target file name, the workflow stays
				// marked as modified, and false tells callers such as exit or setNewWorkflow to
				// stop what they were doing.
				ErrorInfo info = new ErrorInfo(iu.getString("WorkflowDesigner.Dialog.ErrorSavingWorkflow"),
						iu.getFormattedString("WorkflowDesigner.Dialog.CannotSaveWorkflowToFile", workflowFilename),
						null, "Error", e, Level.SEVERE, null);
				JXErrorPane.showDialog(view, info);
				return false;
			}
			// Editor panels are optional per operation; only those already created are cast to
			// OperationEditorPanel and refreshed.
			for (Operation operation : workflow.operations) {
				Object editorPanel = operation.editorPanel;
				if (editorPanel != null) {
					((OperationEditorPanel) operation.editorPanel).updateUi();
				}
			}
			// The saved mark is set before the list view is refreshed and again after it, and the
			// title is then updated with the workflow name.
			workflow.setSaved();
			view.updateOperationListView(null);
			workflow.setSaved();
			view.setWorkflowName(workflow.name);
			return true;
		}
	}

	public Boolean saveWorkflowAs() {
		try {
			CustomJFileChooser jFileChooser = new CustomJFileChooser();
			jFileChooser.setDialogTitle(iu.getString("General.Dialogs.SaveAs"));
			FileNameExtensionFilter filter = new FileNameExtensionFilter(iu.getString("Formats.Rfn"), "rfn");
			jFileChooser.setFileFilter(filter);

			// Proposes a file name: normally the workflow name, but an untitled workflow with
			// exactly one operation borrows that operation's name. For example, an untitled
			// workflow whose only step is named "Tag Items" proposes "Tag Items.rfn".
			String detectedWorkflowName = workflow.name;
			if (detectedWorkflowName.equals(iu.getString("WorkflowDesigner.Workflow.UntitledName"))
					&& workflow.operations.size() == 1) {
				detectedWorkflowName = workflow.operations.get(0).getName();
			}

			// The remembered folder is joined with a backslash, a Windows path separator; with no
			// stored folder only the bare file name is proposed and the chooser decides its
			// directory.
			String defaultWorkflowsFolder = Options.getInstance().getTextOption(null, "WorkflowsFolder", null);
			if (defaultWorkflowsFolder != null) {
				jFileChooser.setSelectedFile(new File(defaultWorkflowsFolder + "\\" + detectedWorkflowName + ".rfn"));
			} else {
				jFileChooser.setSelectedFile(new File(detectedWorkflowName + ".rfn"));
			}

			// Any answer other than approve, including closing the dialog, returns false with
			// nothing written and nothing changed.
			if (jFileChooser.showSaveDialog(view) != CustomJFileChooser.APPROVE_OPTION) {
				return false;
			}

			// normalize
			for (Operation operation : workflow.operations) {
				// Normalization runs only once the user has approved the target, so a cancelled
				// dialog leaves the operations untouched.
				operation.normalize();
			}

			File file = jFileChooser.getSelectedFile();
			// The workflow name comes from the chosen file name with every ".rfn" removed, before
			// the extension is added to the path. For example, choosing "Intake" gives the name
			// "Intake" and the path "...\Intake.rfn".
			workflow.name = file.getName().replace(".rfn", "");
			workflowFilename = file.getAbsolutePath();
			// The extension is appended only when the chooser did not report an explicit overwrite
			// and the path lacks ".rfn"; an explicitly overwritten file keeps its name exactly as
			// chosen.
			if (!jFileChooser.explicitOverwrite && !workflowFilename.endsWith(".rfn")) {
				workflowFilename += ".rfn";
			}
			workflow.producerName = "Examplesoft Workflow Designer";
			workflow.producerVersion = getClass().getPackage().getImplementationVersion();
			workflow.saveToFile(workflowFilename);
			// The chosen file's parent directory becomes the default folder for later open and
			// save dialogs, but only once the write has succeeded.
			Options.getInstance().setTextOption(null, "WorkflowsFolder", file.getParentFile().getAbsolutePath());

			view.setWorkflowName(workflow.name);
		} catch (IOException e) {
			// On failure workflowFilename may already hold the new path, since it is assigned
			// before saveToFile, so a later plain save targets that path.
			LOGGER.error("Save Workflow to file " + workflowFilename + " failed", e);
			ErrorInfo info = new ErrorInfo(iu.getString("WorkflowDesigner.Dialog.ErrorSavingWorkflow"),
					iu.getFormattedString("WorkflowDesigner.Dialog.CannotSaveWorkflowToFile", workflowFilename), null,
					"Error", e, Level.SEVERE, null);
			JXErrorPane.showDialog(view, info);
			return false;
		}
		// Editor panels are refreshed after the write for the same reason as in saveWorkflow:
		// normalization may have changed the values they display.
		for (Operation operation : workflow.operations) {
			Object editorPanel = operation.editorPanel;
			if (editorPanel != null) {
				((OperationEditorPanel) operation.editorPanel).updateUi();
			}
		}
		workflow.setSaved();
		return true;
	}

	/**
	 * Writes the workflow's HTML report to a file the user picks, then opens it in the default
	 * browser. It returns false on cancel or on an IOException, and true otherwise.
	 */
	public Boolean saveWorkflowReportAs() {
		// Starts as an empty string so the log line and error dialog have a value even when the
		// failure happens before a file is chosen.
		String reportFileName = "";
		try {
			CustomJFileChooser jFileChooser = new CustomJFileChooser();
			jFileChooser.setDialogTitle(iu.getString("General.Dialogs.SaveAs"));
			FileNameExtensionFilter filter = new FileNameExtensionFilter(iu.getString("Formats.Html"), "html");
			jFileChooser.setFileFilter(filter);

			// Proposes the same default name as saveWorkflowAs, so an untitled single-operation
			// workflow suggests that operation's name with ".html".
			String detectedWorkflowName = workflow.name;
			if (detectedWorkflowName.equals(iu.getString("WorkflowDesigner.Workflow.UntitledName"))
					&& workflow.operations.size() == 1) {
				detectedWorkflowName = workflow.operations.get(0).getName();
			}

			String defaultWorkflowsFolder = Options.getInstance().getTextOption(null, "WorkflowsFolder", null);
			if (defaultWorkflowsFolder != null) {
				jFileChooser.setSelectedFile(new File(defaultWorkflowsFolder + "\\" + detectedWorkflowName + ".html"));
			} else {
				jFileChooser.setSelectedFile(new File(detectedWorkflowName + ".html"));
			}

			if (jFileChooser.showSaveDialog(view) != CustomJFileChooser.APPROVE_OPTION) {
				return false;
			}

			File file = jFileChooser.getSelectedFile();
			reportFileName = file.getAbsolutePath();
			// As with workflow files, ".html" is appended unless the chooser reported an explicit
			// overwrite or the name already ends with it.
			if (!jFileChooser.explicitOverwrite && !reportFileName.endsWith(".html")) {
				reportFileName += ".html";
			}
			// The report is written before the folder option is stored and the browser is opened,
			// so a write failure leaves the remembered folder unchanged.
			workflow.saveReportToFile(reportFileName);
			Options.getInstance().setTextOption(null, "WorkflowsFolder", file.getParentFile().getAbsolutePath());
			Desktop.getDesktop().browse(new File(reportFileName).toURI());
		} catch (IOException e) {
			LOGGER.error("Save Workflow Report to file " + reportFileName + " failed", e);
			ErrorInfo info = new ErrorInfo(iu.getString("WorkflowDesigner.Dialog.ErrorSavingWorkflow"),
					iu.getFormattedString("WorkflowDesigner.Dialog.CannotSaveWorkflowReportToFile", reportFileName),
					null, "Error", e, Level.SEVERE, null);
			JXErrorPane.showDialog(view, info);
			return false;
		}
		return true;
	}

	/**
	 * Rebuilds the view from the current workflow after it has been replaced by a read; it expects
	 * workflow to be set and the view to accept inserts at consecutive indexes from 0.
	 */
	private void initUi() {
		// Refill operations' data.
		for (Operation operation : workflow.operations) {
			// Operations read from a file carry no execution context, so each one receives the
			// designer's context before the view shows it.
			operation.setExecutionContext(executionContext);
		}

		// Refill UI data.
		view.setNewWorkflow(workflow.name);
		// Workflow events in the view are switched off during the bulk insert and back on
		// afterwards, so they are not raised once per inserted operation while the list is being
		// refilled.
		view.enableWorkflowEvents(false);
		for (int operationId = 0; operationId < workflow.operations.size(); operationId++) {
			Operation operation = workflow.operations.get(operationId);
			view.insertOperation(operationId, operation);
		}
		view.enableWorkflowEvents(true);
		// Selects the last operation; for an empty workflow the index is -1, which selectOperation
		// treats as clearing the selection.
		selectOperation(workflow.operations.size() - 1);
	}

	/**
	 * Opens the given file directly, without the unsaved-changes prompt; the no-argument
	 * openWorkflow asks before calling here. On a failed read the current workflow and view stay
	 * as they were.
	 */
	public void openWorkflow(File f) {
		LOGGER.info("Open workflow from file " + f.getAbsolutePath());
		if (readWorkflowFromFile(f.getAbsolutePath())) {
			initUi();
			view.updateOperationListView(null);
		}
	}

	public void openAppendWorkflow(File f) {
		LOGGER.info("Open Append workflow from file " + f.getAbsolutePath());
		// The current workflow and file name are kept aside because readWorkflowFromFile replaces
		// both fields when it succeeds.
		Workflow currentWorkflow = workflow;
		String currentWorkflowFilename = workflowFilename;
		if (readWorkflowFromFile(f.getAbsolutePath())) {
			int i = 0;
			// The current operations are inserted at indexes 0, 1, 2 and so on, ahead of the
			// file's operations, keeping their order. For example, current [A, B] and file [C]
			// give [A, B, C].
			for (Operation currentOperation : currentWorkflow.operations) {
				workflow.operations.add(i, currentOperation);
				i++;
			}
			initUi();
			// The name and file name are restored after initUi, so the merged workflow keeps the
			// current identity and a later save writes to the current file, not the appended one.
			workflow.name = currentWorkflow.name;
			workflowFilename = currentWorkflowFilename;
			// Marked modified because the merged list exists only in memory; readWorkflowFromFile
			// may also have marked it modified if the appended file needed normalization.
			workflow.setModified();
			view.updateOperationListView(null);
		}
	}

	public void openWorkflow() {
		LOGGER.info("Open workflow");
		// Uses the same Save / Don't Save / Cancel prompt as setNewWorkflow before the file
		// chooser appears.
		if (workflow != null && workflow.getWorkflowModifiedSinceLastSave()) {
			LOGGER.info("Previous workflow not saved, asking use if save is required");
			String[] options = new String[] { iu.getString("General.Dialogs.Save"),
					iu.getString("General.Dialogs.DontSave"), iu.getString("General.Dialogs.Cancel") };
			int userResponse = JOptionPane.showOptionDialog(null,
					iu.getFormattedString("WorkflowDesigner.Dialog.SaveChanges", workflow.name), view.WINDOW_NAME,
					JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, null, options, options[0]);
			LOGGER.info("User response (Save/Cancel): " + userResponse);
			if (userResponse == JOptionPane.NO_OPTION) {
				LOGGER.info("Not saving workflow " + workflow.name);
			} else if (userResponse == JOptionPane.YES_OPTION) {
				LOGGER.info("Saving workflow " + workflow.name);
				Boolean saveResult = saveWorkflow();
				if (!saveResult) {
					LOGGER.info("Workflow saving canceled, aborting open workflow");
					return;
				}
			} else {
				LOGGER.info("Cancel open workflow");
				return;
			}
		}

		CustomJFileChooser jFileChooser = new CustomJFileChooser();
		jFileChooser.setDialogTitle(iu.getString("General.Dialogs.Open"));
		FileNameExtensionFilter filter = new FileNameExtensionFilter(iu.getString("Formats.Rfn"), "rfn");
		jFileChooser.setFileFilter(filter);

		// The chooser opens in the remembered folder when one is stored; otherwise it uses its own
		// default directory.
		String defaultWorkflowsFolder = Options.getInstance().getTextOption(null, "WorkflowsFolder", null);
		if (defaultWorkflowsFolder != null) {
			jFileChooser.setCurrentDirectory(new File(defaultWorkflowsFolder));
		}

		if (jFileChooser.showOpenDialog(view) == CustomJFileChooser.APPROVE_OPTION) {
			File f = jFileChooser.getSelectedFile();
			// The folder is remembered as soon as a file is chosen, before the read, so even a
			// file that fails to load updates the default folder.
			Options.getInstance().setTextOption(null, "WorkflowsFolder", f.getParentFile().getAbsolutePath());
			openWorkflow(f);
		}
	}

	/**
	 * Appending keeps the current operations, so unlike openWorkflow no save prompt is shown
	 * first.
	 */
	public void openAppendWorkflow() {
		LOGGER.info("Open append workflow");
		CustomJFileChooser jFileChooser = new CustomJFileChooser();
		jFileChooser.setDialogTitle(iu.getString("WorkflowDesigner.Dialog.OpenAppend"));
		FileNameExtensionFilter filter = new FileNameExtensionFilter(iu.getString("Formats.Rfn"), "rfn");
		jFileChooser.setFileFilter(filter);

		String defaultWorkflowsFolder = Options.getInstance().getTextOption(null, "WorkflowsFolder", null);
		if (defaultWorkflowsFolder != null) {
			jFileChooser.setCurrentDirectory(new File(defaultWorkflowsFolder));
		}

		if (jFileChooser.showOpenDialog(view) == CustomJFileChooser.APPROVE_OPTION) {
			File f = jFileChooser.getSelectedFile();
			Options.getInstance().setTextOption(null, "WorkflowsFolder", f.getParentFile().getAbsolutePath());
			openAppendWorkflow(f);
		}
	}

	/**
	 * Produces an HTML diff between the current workflow and a chosen workflow file: both are
	 * rendered to HTML, the user picks a report path, and the diff is written there and opened in
	 * the browser.
	 */
	public void compareWithWorkflow() {
		LOGGER.info("Open compare workflow");
		CustomJFileChooser jFileChooser = new CustomJFileChooser();
		jFileChooser
				.setDialogTitle(iu.getFormattedString("WorkflowDesigner.Dialog.CompareWithWorkflow", workflow.name));
		FileNameExtensionFilter filter = new FileNameExtensionFilter(iu.getString("Formats.Rfn"), "rfn");
		jFileChooser.setFileFilter(filter);

		String defaultWorkflowsFolder = Options.getInstance().getTextOption(null, "WorkflowsFolder", null);
		if (defaultWorkflowsFolder != null) {
			jFileChooser.setCurrentDirectory(new File(defaultWorkflowsFolder));
		}

		if (jFileChooser.showOpenDialog(view) == CustomJFileChooser.APPROVE_OPTION) {
			File f = jFileChooser.getSelectedFile();
			Options.getInstance().setTextOption(null, "WorkflowsFolder", f.getParentFile().getAbsolutePath());

			// The current workflow's timestamp defaults to now in UTC and is replaced by its
			// file's last-modified time only when it has a file that exists on disk.
			long defaultLastModifiedMillis = DateTime.now(DateTimeZone.UTC).getMillis();
			// An unsaved workflow has no file yet.
			if (workflowFilename != null) {
				File workflowFile = new File(workflowFilename);
				if (workflowFile.exists()) {
					defaultLastModifiedMillis = workflowFile.lastModified();
				}
			}
			// The current workflow is rendered from memory, so unsaved edits are part of the
			// comparison.
			String originalWorkflowHtml = WorkflowRenderer.getWorkflowHtmlReport(workflow, defaultLastModifiedMillis,
					false);

			try {
				// The other workflow is read without normalization, unlike readWorkflowFromFile,
				// so the diff shows its content as stored in the file.
				Workflow workflowToCompareWith = Workflow.fromFile(f.getAbsolutePath());
				String workflowToCompareWithHtml = WorkflowRenderer
						.getWorkflowHtmlReport(workflowToCompareWith, f.lastModified(), false);

				CustomJFileChooser jFileChooserSave = new CustomJFileChooser();
				jFileChooserSave.setDialogTitle(iu.getString("General.Dialogs.SaveAs"));
				FileNameExtensionFilter filterHtml = new FileNameExtensionFilter(iu.getString("Formats.Html"), "html");
				jFileChooserSave.setFileFilter(filterHtml);
				// The default report name joins both workflow names, for example "Intake vs.
				// Intake-old.html".
				String reportName = workflow.name + " vs. " + workflowToCompareWith.name;
				defaultWorkflowsFolder = Options.getInstance().getTextOption(null, "WorkflowsFolder", null);
				if (defaultWorkflowsFolder != null) {
					jFileChooserSave.setSelectedFile(new File(defaultWorkflowsFolder + "\\" + reportName + ".html"));
				} else {
					jFileChooserSave.setSelectedFile(new File(reportName + ".html"));
				}

				if (jFileChooserSave.showSaveDialog(view) == CustomJFileChooser.APPROVE_OPTION) {
					File file = jFileChooserSave.getSelectedFile();
					String reportFileName = file.getAbsolutePath();
					if (!jFileChooserSave.explicitOverwrite && !reportFileName.endsWith(".html")) {
						reportFileName += ".html";
					}
					Options.getInstance().setTextOption(null, "WorkflowsFolder", file.getParentFile().getAbsolutePath());
					// The report is written in the platform's default charset, then opened in the
					// browser.
					FileUtils.writeStringToFile(new File(reportFileName),
							WorkflowRenderer.diffHtml(originalWorkflowHtml, workflowToCompareWithHtml),
							Charset.defaultCharset());
					Desktop.getDesktop().browse(new File(reportFileName).toURI());
				}
			} catch (IOException e) {
				// Read or write failures are only logged; the user gets no dialog and no report is
				// produced.
				LOGGER.error("Cannot compare workflows", e);
			}
		}
	}

	/**
	 * Loads a workflow file and, on success, makes it the current workflow and file name; it
	 * returns false after showing an error dialog if anything throws, leaving the previous state
	 * untouched. When loading changes the workflow through normalization, the user is warned and
	 * offered a before/after diff report.
	 */
	public Boolean readWorkflowFromFile(String filename) {
		Workflow openedWorkflow = null;
		try {
			LOGGER.info("Read workflow from file " + filename);
			File file = new File(filename);
			openedWorkflow = Workflow.fromFile(filename);
			// The name comes from the file name with every ".rfn" removed; for example
			// "Intake.rfn" gives "Intake".
			openedWorkflow.name = file.getName().replace(".rfn", "");

			StringBuilder normalizationHtmlLog = new StringBuilder();

			// The HTML is rendered before normalization, stamped with the file's last-modified
			// time, so it can be diffed against the normalized form.
			String originalWorkflowHtml = WorkflowRenderer.getWorkflowHtmlReport(openedWorkflow, file.lastModified(),
					false);

			// A LinkedHashSet drops repeated messages while keeping their first-seen order, so
			// each distinct notice appears once in the dialog.
			Set<String> messageLines = new LinkedHashSet<String>();
			// normalize fills both the HTML log and the message set and returns whether anything
			// changed; only then is the user warned and offered a report.
			boolean normalizationPerformed = openedWorkflow.normalize(normalizationHtmlLog, messageLines);
			if (normalizationPerformed) {
				// The closing message is added last so it ends up after all normalization messages
				// when they are joined with no separator.
				messageLines.add("\n\n" + iu.getString("WorkflowNormalization.Message2"));
				// Marked modified so the normalized form counts as unsaved and the save prompts
				// appear before it is discarded.
				openedWorkflow.setModified();

				String title = iu.getString("WorkflowNormalization.Title");
				ErrorInfo info = new ErrorInfo(title, String.join("", messageLines), normalizationHtmlLog.toString(),
						"Warning", null, Level.WARNING, null);
				JXErrorPane.showDialog(view, info);

				// The normalized workflow takes the current UTC time as its last-modified value,
				// and the second rendering uses the current time too, so the diff shows the
				// normalized version as newer than the file.
				openedWorkflow.lastModifiedEpoch = DateTime.now(DateTimeZone.UTC).getMillis();
				String workflowToCompareWithHtml = WorkflowRenderer.getWorkflowHtmlReport(openedWorkflow,
						DateTime.now(DateTimeZone.UTC).getMillis(), false);

				CustomJFileChooser jFileChooserSave = new CustomJFileChooser();
				jFileChooserSave.setDialogTitle(iu.getString("General.Dialogs.SaveAs"));
				FileNameExtensionFilter filterHtml = new FileNameExtensionFilter(iu.getString("Formats.Html"), "html");
				jFileChooserSave.setFileFilter(filterHtml);
				String reportName = openedWorkflow.name + " - Normalization Report";
				String defaultWorkflowsFolder = Options.getInstance().getTextOption(null, "WorkflowsFolder", null);
				if (defaultWorkflowsFolder != null) {
					jFileChooserSave.setSelectedFile(new File(defaultWorkflowsFolder + "\\" + reportName + ".html"));
				} else {
					jFileChooserSave.setSelectedFile(new File(reportName + ".html"));
				}
				try {
					// Declining the report save is not an error; the workflow is still opened.
					if (jFileChooserSave.showSaveDialog(view) == CustomJFileChooser.APPROVE_OPTION) {
						File reportFile = jFileChooserSave.getSelectedFile();
						String reportFileName = reportFile.getAbsolutePath();
						if (!jFileChooserSave.explicitOverwrite && !reportFileName.endsWith(".html")) {
							reportFileName += ".html";
						}
						Options.getInstance().setTextOption(null, "WorkflowsFolder",
								reportFile.getParentFile().getAbsolutePath());
						FileUtils.writeStringToFile(new File(reportFileName),
								WorkflowRenderer.diffHtml(originalWorkflowHtml, workflowToCompareWithHtml),
								Charset.defaultCharset());
						Desktop.getDesktop().browse(new File(reportFileName).toURI());
					}
				} catch (IOException e) {
					// A failure to write or open the report is only logged and does not stop the
					// workflow from being opened.
					LOGGER.error("Cannot compare workflows", e);
				}
			}
		} catch (Exception e) {
			// Any exception, including a parse failure inside Workflow.fromFile, shows a dialog
			// naming the file and the running version and returns false; the fields below are not
			// reached, so the previous workflow stays current.
			LOGGER.error("Open Workflow from file " + filename + " failed", e);
			ErrorInfo info = new ErrorInfo(iu.getString("WorkflowDesigner.Dialog.ErrorOpeningWorkflow"),
					iu.getFormattedString("WorkflowDesigner.Dialog.NotValidWorkflowFile", filename,
							executionContext.getVersion()),
					null, "Error", e, Level.WARNING, null);
			JXErrorPane.showDialog(view, info);
			return false;
		}
		// Both fields are set only at the very end, so callers see either the old state or the
		// fully loaded and normalized one.
		workflowFilename = filename;
		workflow = openedWorkflow;
		return true;
	}

	/*
	 * Operations addition/removal memory operations.
	 */

	void addConfigurationOperation(int position) {
		// Each add method follows the same order: mark the workflow modified, create the
		// operation, optionally give it the execution context, insert it into the workflow's list,
		// then insert it into the view at the same index. Position must be between 0 and the
		// current size; List.add throws otherwise.
		LOGGER.info("Add Configuration Operation at position " + position);
		workflow.setModified();
		ConfigurationOperation operation = new ConfigurationOperation();
		// Operations given the context here can use it while being edited; those created without
		// it only receive it when the workflow is next loaded and initUi runs.
		operation.setExecutionContext(executionContext);
		workflow.operations.add(position, operation);
		view.insertOperation(position, operation);
	}

	/**
	 * No execution context is assigned, unlike the add methods that call setExecutionContext; the
	 * operation gets one only through initUi after a later reload.
	 */
	void addAddEvidenceOperation(int position) {
		LOGGER.info("Add Add Evidence Operation at position " + position);
		workflow.setModified();
		AddEvidenceOperation operation = new AddEvidenceOperation();
		workflow.operations.add(position, operation);
		view.insertOperation(position, operation);
	}

	void addAddToItemSetOperation(int position) {
		LOGGER.info("Add Add to Item Set Operation at position " + position);
		workflow.setModified();
		AddToItemSetOperation operation = new AddToItemSetOperation();
		workflow.operations.add(position, operation);
		view.insertOperation(position, operation);
	}

	void addAddItemsToDigestListOperation(int position) {
		LOGGER.info("Add Add Items to Digest List Operation at position " + position);
		workflow.setModified();
		AddItemsToDigestListOperation operation = new AddItemsToDigestListOperation();
		workflow.operations.add(position, operation);
		view.insertOperation(position, operation);
	}

	void addRemoveItemsFromDigestListOperation(int position) {
		LOGGER.info("Add Remove Items from Digest List Operation at position " + position);
		workflow.setModified();
		RemoveItemsFromDigestListOperation operation = new RemoveItemsFromDigestListOperation();
		workflow.operations.add(position, operation);
		view.insertOperation(position, operation);
	}

	void addDeleteDigestListOperation(int position) {
		LOGGER.info("Add Delete Digest List Operation at position " + position);
		workflow.setModified();
		DeleteDigestListOperation operation = new DeleteDigestListOperation();
		workflow.operations.add(position, operation);
		view.insertOperation(position, operation);
	}

	void addDigestListExportOperation(int position) {
		LOGGER.info("Add Digest List Export Operation at position " + position);
		workflow.setModified();
		DigestListExportOperation operation = new DigestListExportOperation();
		workflow.operations.add(position, operation);
		view.insertOperation(position, operation);
	}

	void addDigestListImportOperation(int position) {
		LOGGER.info("Add Digest List Import Operation at position " + position);
		workflow.setModified();
		DigestListImportOperation operation = new DigestListImportOperation();
		workflow.operations.add(position, operation);
		view.insertOperation(position, operation);
	}

	void addManageDigestListsOperation(int position) {
		LOGGER.info("Add Manage Digest Lists Operation at position " + position);
		workflow.setModified();
		ManageDigestListsOperation operation = new ManageDigestListsOperation();
		workflow.operations.add(position, operation);
		view.insertOperation(position, operation);
	}

	void addSwitchLicenceOperation(int position) {
		LOGGER.info("Add Switch Licence Operation at position " + position);
		workflow.setModified();
		SwitchLicenceOperation operation = new SwitchLicenceOperation();
		workflow.operations.add(position, operation);
		view.insertOperation(position, operation);
	}

	void addRelativityLoadfileUploadOperation(int position) {
		LOGGER.info("Add Relativity Loadfile Upload Operation at position " + position);
		workflow.setModified();
		RelativityLoadfileUploadOperation operation = new RelativityLoadfileUploadOperation();
		// The context is set before the operation is inserted into the view, so anything the view
		// builds for it already has the context.
		operation.setExecutionContext(executionContext);
		workflow.operations.add(position, operation);
		view.insertOperation(position, operation);
	}

	void addRelativityImagesOverlayOperation(int position) {
		LOGGER.info("Add Relativity Images Overlay  Operation at position " + position);
		workflow.setModified();
		RelativityImagesOverlayOperation operation = new RelativityImagesOverlayOperation();
		operation.setExecutionContext(executionContext);
		workflow.operations.add(position, operation);
		view.insertOperation(position, operation);
	}

	void addWordListExportOperation(int position) {
		LOGGER.info("Add Word-List Export Operation at position " + position);
		workflow.setModified();
		WordListExportOperation operation = new WordListExportOperation();
		workflow.operations.add(position, operation);
		view.insertOperation(position, operation);
	}

	void addFindItemsWithWordsOperation(int position) {
		LOGGER.info("Add Find Items with WOrds Operation at position " + position);
		workflow.setModified();
		FindItemsWithWordsOperation operation = new FindItemsWithWordsOperation();
		workflow.operations.add(position, operation);
		view.insertOperation(position, operation);
	}

	void addGenerateDuplicateFieldsOperation(int position) {
		LOGGER.info("Add Generate Duplicate Fields Operation at position " + position);
		workflow.setModified();
		GenerateDuplicateFieldsOperation operation = new GenerateDuplicateFieldsOperation();
		operation.setExecutionContext(executionContext);
		workflow.operations.add(position, operation);
		view.insertOperation(position, operation);
	}

	void addGenerateDuplicateCustodiansFieldsOperation(int position) {
		LOGGER.info("Add Generate Duplicate Custodian Field Operation at position " + position);
		workflow.setModified();
		GenerateDuplicateCustodiansFieldOperation operation = new GenerateDuplicateCustodiansFieldOperation();
		workflow.operations.add(position, operation);
		view.insertOperation(position, operation);
	}

	void addSetRelativityWorkspaceAndFolderOperation(int position) {
		LOGGER.info("Add Set Relativity Workspace and Folder at position " + position);
		workflow.setModified();
		ConfigureRelativityConnectionOperation operation = new ConfigureRelativityConnectionOperation();
		operation.setExecutionContext(executionContext);
		workflow.operations.add(position, operation);
		view.insertOperation(position, operation);
	}

	void addRelativityConfigureWorkspaceOperation(int position) {
		LOGGER.info("Add Relativity Configure Workspace at position " + position);
		workflow.setModified();
		RelativitySetWorkspaceOperation operation = new RelativitySetWorkspaceOperation();
		operation.setExecutionContext(executionContext);
		workflow.operations.add(position, operation);
		view.insertOperation(position, operation);
	}

	void addRelativityCreateClientOperation(int position) {
		LOGGER.info("Add Relativity Create Client at position " + position);
		workflow.setModified();
		RelativitySetClientOperation operation = new RelativitySetClientOperation();
		operation.setExecutionContext(executionContext);
		workflow.operations.add(position, operation);
		view.insertOperation(position, operation);
	}

	void addRelativityCreateMatterOperation(int position) {
		LOGGER.info("Add Relativity Create Matter at position " + position);
		workflow.setModified();
		RelativitySetMatterOperation operation = new RelativitySetMatterOperation();
		operation.setExecutionContext(executionContext);
		workflow.operations.add(position, operation);
		view.insertOperation(position, operation);
	}

	void addRelativityCreateGroupOperation(int position) {
		LOGGER.info("Add Create Relativity Group at position " + position);
		workflow.setModified();
		RelativityCreateGroupOperation operation = new RelativityCreateGroupOperation();
		operation.setExecutionContext(executionContext);
		workflow.operations.add(position, operation);
		view.insertOperation(position, operation);
	}

	void addRelativityScriptOperation(int position) {
		LOGGER.info("Add Relativity Script at position " + position);
		workflow.setModified();
		RelativityRunScriptOperation operation = new RelativityRunScriptOperation();
		operation.setExecutionContext(executionContext);
		workflow.operations.add(position, operation);
		view.insertOperation(position, operation);
	}

	void addRelativityDeleteScriptOperation(int position) {
		LOGGER.info("Add Relativity Delete Script at position " + position);
		workflow.setModified();
		RelativityDeleteScriptOperation operation = new RelativityDeleteScriptOperation();
		operation.setExecutionContext(executionContext);
		workflow.operations.add(position, operation);
		view.insertOperation(position, operation);
	}

	void addRelativityAddScriptOperation(int position) {
		LOGGER.info("Add Relativity Add Script at position " + position);
		workflow.setModified();
		RelativityAddScriptOperation operation = new RelativityAddScriptOperation();
		operation.setExecutionContext(executionContext);
		workflow.operations.add(position, operation);
		view.insertOperation(position, operation);
	}

	void addRelativityManageDtSearchOperation(int position) {
		LOGGER.info("Add Relativity Manage dtSearch at position " + position);
		workflow.setModified();
		RelativityDtSearchOperation operation = new RelativityDtSearchOperation();
		operation.setExecutionContext(executionContext);
		workflow.operations.add(position, operation);
		view.insertOperation(position, operation);
	}

	void addCallApiOperation(int position) {
		LOGGER.info("Add Call API at position " + position);
		workflow.setModified();
		CallApiOperation operation = new CallApiOperation();
		operation.setExecutionContext(executionContext);
		workflow.operations.add(position, operation);
		view.insertOperation(position, operation);
	}

	void addAzureContainerDownloadOperation(int position) {
		LOGGER.info("Add Azure Container Download at position " + position);
		workflow.setModified();
		AzureContainerDownloadOperation operation = new AzureContainerDownloadOperation();
		operation.setExecutionContext(executionContext);
		workflow.operations.add(position, operation);
		view.insertOperation(position, operation);
	}

	void addConvertPurviewExportOperation(int position) {
		LOGGER.info("Add Convert Purview Export at position " + position);
		workflow.setModified();
		ConvertPurviewExportOperation operation = new ConvertPurviewExportOperation();
		operation.setExecutionContext(executionContext);
		workflow.operations.add(position, operation);
		view.insertOperation(position, operation);
	}

	void addPowerShellOperation(int position) {
		LOGGER.info("Add PowerShell at position " + position);
		workflow.setModified();
		PowerShellOperation operation = new PowerShellOperation();
		operation.setExecutionContext(executionContext);
		workflow.operations.add(position, operation);
		view.insertOperation(position, operation);
	}

	void addNativeOcrImagesOperation(int position) {
		LOGGER.info("Add Native OCR Images at position " + position);
		workflow.setModified();
		NativeOcrImagesOperation operation = new NativeOcrImagesOperation();
		operation.setExecutionContext(executionContext);
		workflow.operations.add(position, operation);
		view.insertOperation(position, operation);
	}

	void addNativeOcrItemsOperation(int position) {
		LOGGER.info("Add Native OCR Items at position " + position);
		workflow.setModified();
		NativeOcrItemsOperation operation = new NativeOcrItemsOperation();
		operation.setExecutionContext(executionContext);
		workflow.operations.add(position, operation);
		view.insertOperation(position, operation);
	}

	void addNativeOcrConfigurationOperation(int position) {
		LOGGER.info("Add Native OCR Configuration at position " + position);
		workflow.setModified();
		ConfigureNativeOcrOperation operation = new ConfigureNativeOcrOperation();
		operation.setExecutionContext(executionContext);
		workflow.operations.add(position, operation);
		view.insertOperation(position, operation);
	}

	void addUntagItemsOperation(int position) {
		LOGGER.info("Add Untag Items at position " + position);
		workflow.setModified();
		UntagItemsOperation operation = new UntagItemsOperation();
		workflow.operations.add(position, operation);
		view.insertOperation(position, operation);
	}

	void addCloseNuixOperation(int position) {
		LOGGER.info("Add Close Nuix Operation at position " + position);
		workflow.setModified();
		CloseNuixOperation operation = new CloseNuixOperation();
		workflow.operations.add(position, operation);
		view.insertOperation(position, operation);
	}

	void addCloseCaseOperation(int position) {
		LOGGER.info("Add Close Case Operation at position " + position);
		workflow.setModified();
		CloseCaseOperation operation = new CloseCaseOperation();
		workflow.operations.add(position, operation);
		view.insertOperation(position, operation);
	}

	void addAddToCompoundCaseOperation(int position) {
		LOGGER.info("Add Add To Compound Case Operation at position " + position);
		workflow.setModified();
		AddToCompoundCaseOperation operation = new AddToCompoundCaseOperation();
		workflow.operations.add(position, operation);
		view.insertOperation(position, operation);
	}

	void addGenerateDomainFieldsOperation(int position) {
		LOGGER.info("Add Generate Domain Fields Operation at position " + position);
		workflow.setModified();
		GenerateDomainFieldsOperation operation = new GenerateDomainFieldsOperation();
		workflow.operations.add(position, operation);
		view.insertOperation(position, operation);
	}

	void addMatchItemsOperation(int position) {
		LOGGER.info("Add Match Items Operation at position " + position);
		workflow.setModified();
		MatchItemsOperation operation = new MatchItemsOperation();
		workflow.operations.add(position, operation);
		view.insertOperation(position, operation);
	}

	void addCaseSubsetExportOperation(int position) {
		LOGGER.info("Add Case Subset Export Operation at position " + position);
		workflow.setModified();
		CaseSubsetExportOperation operation = new CaseSubsetExportOperation();
		workflow.operations.add(position, operation);
		view.insertOperation(position, operation);
	}

	void addCaseLogicalImageExportOperation(int position) {
		LOGGER.info("Add Logical ImageExport Operation at position " + position);
		workflow.setModified();
		LogicalImageExportOperation operation = new LogicalImageExportOperation();
		workflow.operations.add(position, operation);
		view.insertOperation(position, operation);
	}

	void addReloadItemsOperation(int position) {
		LOGGER.info("Add Reload Items Operation at position " + position);
		workflow.setModified();
		ReloadItemsOperation operation = new ReloadItemsOperation();
		workflow.operations.add(position, operation);
		view.insertOperation(position, operation);
	}

	void addReplaceItemsOperation(int position) {
		LOGGER.info("Add Replace Items Operation at position " + position);
		workflow.setModified();
		ReplaceItemsOperation operation = new ReplaceItemsOperation();
		workflow.operations.add(position, operation);
		view.insertOperation(position, operation);
	}

	void addTagItemsOperation(int position) {
		// Only the log text differs from the reload-items method above; the operation created and
		// inserted is a tag-items operation.
		LOGGER.info("Add Reload Items Operation at position " + position);
		workflow.setModified();
		TagItemsOperation operation = new TagItemsOperation();
		workflow.operations.add(position, operation);
		view.insertOperation(position, operation);
	}

	void addAddToProductionSetOperation(int position) {
		LOGGER.info("Add Add Items to Production Set Operation at position " + position);
		workflow.setModified();
		AddToProductionSetOperation operation = new AddToProductionSetOperation();
		workflow.operations.add(position, operation);
		view.insertOperation(position, operation);
	}

	void addDeleteProductionSetOperation(int position) {
		LOGGER.info("Add Delete Production Set Operation at position " + position);
		workflow.setModified();
		DeleteProductionSetOperation operation = new DeleteProductionSetOperation();
		workflow.operations.add(position, operation);
		view.insertOperation(position, operation);
	}

	void addExcludeOperation(int position) {
		LOGGER.info("Add Exclude Operation at position " + position);
		workflow.setModified();
		ExcludeItemsOperation operation = new ExcludeItemsOperation();
		workflow.operations.add(position, operation);
		view.insertOperation(position, operation);
	}

	void addIncludeItemsOperation(int position) {
		LOGGER.info("Add Include Items Operation at position " + position);
		workflow.setModified();
		IncludeItemsOperation operation = new IncludeItemsOperation();
		workflow.operations.add(position, operation);
		view.insertOperation(position, operation);
	}

	void addRelativityMetadataOverlayOperation(int position) {
		LOGGER.info("Add Relativity Metadata Overlay at position " + position);
		workflow.setModified();
		RelativityMetadataOverlayOperation operation = new RelativityMetadataOverlayOperation();
		operation.setExecutionContext(executionContext);
		workflow.operations.add(position, operation);
		view.insertOperation(position, operation);
	}

	void addRelativityCsvOverlayOperation(int position) {
		LOGGER.info("Add Relativity CSV Overlay at position " + position);
		workflow.setModified();
		RelativityCsvOverlayOperation operation = new RelativityCsvOverlayOperation();
		operation.setExecutionContext(executionContext);
		workflow.operations.add(position, operation);
		view.insertOperation(position, operation);
	}

	void addOcrOperation(int position) {
		LOGGER.info("Add OCR Operation at position " + position);
		workflow.setModified();
		OcrOperation operation = new OcrOperation();
		operation.setExecutionContext(executionContext);
		workflow.operations.add(position, operation);
		view.insertOperation(position, operation);
	}

	void addGeneratePrintedImagesOperation(int position) {
		LOGGER.info("Add Generate Printed Images Operation at position " + position);
		workflow.setModified();
		GeneratePrintedImagesOperation operation = new GeneratePrintedImagesOperation();
		workflow.operations.add(position, operation);
		view.insertOperation(position, operation);
	}

	/**
	 * After the view insertion the operation's editor panel is cast and refreshed without a null
	 * check, so the view's insertOperation must leave editorPanel set for this operation type.
	 */
	void addLegalExportOperation(int position) {
		LOGGER.info("Add Legal Export Operation at position " + position);
		workflow.setModified();
		LegalExportOperation operation = new LegalExportOperation();
		operation.setExecutionContext(executionContext);
		workflow.operations.add(position, operation);
		view.insertOperation(position, operation);
		((OperationEditorPanel) operation.editorPanel).updateUi();
	}

	void addReportingOperation(int position) {
		LOGGER.info("Add Reporting Operation at position " + position);
		workflow.setModified();
		ProcessingReportOperation operation = new ProcessingReportOperation();
		operation.setExecutionContext(executionContext);
		workflow.operations.add(position, operation);
		view.insertOperation(position, operation);
	}

	void addTreeSizeReportOperation(int position) {
		LOGGER.info("Add Tree Count Size Report Operation at position " + position);
		workflow.setModified();
		TreeCountSizeReportOperation operation = new TreeCountSizeReportOperation();
		workflow.operations.add(position, operation);
		view.insertOperation(position, operation);
	}

	void addUseCaseOperation(int position) {
		LOGGER.info("Add Use Case operation at position" + position);
		workflow.setModified();
		UseCaseOperation operation = new UseCaseOperation();
		workflow.operations.add(position, operation);
		view.insertOperation(position, operation);
	}

	void addNotifyOperation(int position) {
		LOGGER.info("Add Notify Operation at position " + position);
		workflow.setModified();
		NotifyOperation operation = new NotifyOperation();
		workflow.operations.add(position, operation);
		view.insertOperation(position, operation);
	}

	void addFilterEmailsOperation(int position) {
		LOGGER.info("Add Filter Emails Operation at position " + position);
		workflow.setModified();
		FilterEmailsOperation operation = new FilterEmailsOperation();
		workflow.operations.add(position, operation);
		view.insertOperation(position, operation);
	}

	void addScriptOperation(int position) {
		LOGGER.info("Add Script Emails Operation at position " + position);
		workflow.setModified();
		ScriptOperation operation = new ScriptOperation();
		workflow.operations.add(position, operation);
		view.insertOperation(position, operation);
	}

	void addRunExternalApplicationOperation(int position) {
		LOGGER.info("Run External Application Operation at position " + position);
		workflow.setModified();
		RunExternalApplicationOperation operation = new RunExternalApplicationOperation();
		workflow.operations.add(position, operation);
		view.insertOperation(position, operation);
	}

	/**
	 * Like the legal export method, the editor panel is refreshed right after the view insertion,
	 * so the panel reflects the execution context assigned just before.
	 */
	void addMetadataExportOperation(int position) {
		LOGGER.info("Add Metadata Export Operation at position " + position);
		workflow.setModified();
		MetadataExportOperation operation = new MetadataExportOperation();
		operation.setExecutionContext(executionContext);
		workflow.operations.add(position, operation);
		view.insertOperation(position, operation);
		((OperationEditorPanel) operation.editorPanel).updateUi();
	}

	void addMetadataToSqlOperation(int position) {
		LOGGER.info("Add Metadata To SQL Operation at position " + position);
		workflow.setModified();
		MetadataToSqlOperation operation = new MetadataToSqlOperation();
		operation.setExecutionContext(executionContext);
		workflow.operations.add(position, operation);
		view.insertOperation(position, operation);
		((OperationEditorPanel) operation.editorPanel).updateUi();
	}

	void addRelativityQueryPropertyOperation(int position) {
		LOGGER.info("Add Relativity Query Property Operation at position " + position);
		workflow.setModified();
		RelativityPropertyQueryOperation operation = new RelativityPropertyQueryOperation();
		operation.setExecutionContext(executionContext);
		workflow.operations.add(position, operation);
		view.insertOperation(position, operation);
		((OperationEditorPanel) operation.editorPanel).updateUi();
	}

	void addQueryFromSqlOperation(int position) {
		LOGGER.info("Add Query From SQL Operation at position " + position);
		workflow.setModified();
		QueryFromSqlOperation operation = new QueryFromSqlOperation();
		operation.setExecutionContext(executionContext);
		workflow.operations.add(position, operation);
		view.insertOperation(position, operation);
		((OperationEditorPanel) operation.editorPanel).updateUi();
	}

	void addSearchAndTagOperation(int position) {
		LOGGER.info("Add Search and Tag Operation at position " + position);
		workflow.setModified();
		SearchAndTagOperation operation = new SearchAndTagOperation();
		workflow.operations.add(position, operation);
		view.insertOperation(position, operation);
	}

	void addSearchAndAssignCustodianOperation(int position) {
		LOGGER.info("Add Search And Assign Custodian Operation at position " + position);
		workflow.setModified();
		SearchAndAssignCustodiansOperation operation = new SearchAndAssignCustodiansOperation();
		workflow.operations.add(position, operation);
		view.insertOperation(position, operation);
	}

	void addAssignCustodianOperation(int position) {
		LOGGER.info("Add Assign Custodian Operation at position " + position);
		workflow.setModified();
		DetectAndAssignCustodiansOperation operation = new DetectAndAssignCustodiansOperation();
		workflow.operations.add(position, operation);
		view.insertOperation(position, operation);
	}

	void addAssignCustomMetadataOperation(int position) {
		LOGGER.info("Add AssignCustomMetadataOperation at position " + position);
		workflow.setModified();
		AssignCustomMetadataOperation operation = new AssignCustomMetadataOperation();
		workflow.operations.add(position, operation);
		view.insertOperation(position, operation);
	}

	void addRemoveCustomMetadataOperation(int position) {
		LOGGER.info("Add RemoveCustomMetadataOperation at position " + position);
		workflow.setModified();
		RemoveCustomMetadataOperation operation = new RemoveCustomMetadataOperation();
		workflow.operations.add(position, operation);
		view.insertOperation(position, operation);
	}

	void addReplaceTextOperation(int position) {
		LOGGER.info("Add Replace Text Operation at position " + position);
		workflow.setModified();
		ReplaceTextOperation operation = new ReplaceTextOperation();
		workflow.operations.add(position, operation);
		view.insertOperation(position, operation);
	}

	void addRedactTextOperation(int position) {
		LOGGER.info("Add Redact Text Operation at position " + position);
		workflow.setModified();
		RedactTextOperation operation = new RedactTextOperation();
		workflow.operations.add(position, operation);
		view.insertOperation(position, operation);
	}

	void addRelativityListDocumentsOperation(int position) {
		LOGGER.info("Add Relativity List Documents Operation at position " + position);
		workflow.setModified();
		ListRelativityDocumentsOperation operation = new ListRelativityDocumentsOperation();
		operation.setExecutionContext(executionContext);
		workflow.operations.add(position, operation);
		view.insertOperation(position, operation);
	}

	void addRelativityCreateFoldersOperation(int position) {
		LOGGER.info("Add Relativity Create Folders at position " + position);
		workflow.setModified();
		RelativityCreateFoldersOperation operation = new RelativityCreateFoldersOperation();
		operation.setExecutionContext(executionContext);
		workflow.operations.add(position, operation);
		view.insertOperation(position, operation);
	}

	void addDetectEmailAttachmentImpliedOperation(int position) {
		LOGGER.info("Add DetectThreadingAttachmentImplied Operation at position " + position);
		workflow.setModified();
		DetectThreadingAttachmentImpliedOperation operation = new DetectThreadingAttachmentImpliedOperation();
		workflow.operations.add(position, operation);
		view.insertOperation(position, operation);
	}

	void addRemoveTextOperation(int position) {
		LOGGER.info("Add RemoveTextOperation Operation at position " + position);
		workflow.setModified();
		RemoveTextOperation operation = new RemoveTextOperation();
		workflow.operations.add(position, operation);
		view.insertOperation(position, operation);
	}

	void addPopulateBinaryStoreOperation(int position) {
		LOGGER.info("Add PopulateBinaryStore Operation at position " + position);
		workflow.setModified();
		PopulateBinaryStoreOperation operation = new PopulateBinaryStoreOperation();
		workflow.operations.add(position, operation);
		view.insertOperation(position, operation);
	}

	void addDeleteItemsOperation(int position) {
		LOGGER.info("Add DeleteItems Operation at position " + position);
		workflow.setModified();
		DeleteItemsOperation operation = new DeleteItemsOperation();
		workflow.operations.add(position, operation);
		view.insertOperation(position, operation);
	}

	/**
	 * Remove the selected items from a set.
	 *
	 */
	void addRemoveFromItemSetOperation(int position) {
		// Same pattern as the other add methods: the workflow is marked modified, and the
		// operation is inserted without an execution context at the same index in the list and the
		// view.
		LOGGER.info("Add RemoveFromItemSet Operation at position " + position);
		workflow.setModified();
		RemoveFromItemSetOperation operation = new RemoveFromItemSetOperation();
		workflow.operations.add(position, operation);
		view.insertOperation(position, operation);
	}

	/**
	 * Delete item set.
	 * 
	 */
	void addDeleteItemSetOperation(int position) {
		LOGGER.info("Add DeleteItemSet Operation at position " + position);
		workflow.setModified();
		DeleteItemSetOperation operation = new DeleteItemSetOperation();
		workflow.operations.add(position, operation);
		view.insertOperation(position, operation);
	}

	/**
	 * Add a date range filter.
	 *
	 */
	void addDateRangeFilterOperation(int position) {
		LOGGER.info("Add DateRangeFilter Operation at position " + position);
		workflow.setModified();
		DateRangeFilterOperation operation = new DateRangeFilterOperation();
		workflow.operations.add(position, operation);
		view.insertOperation(position, operation);
	}

	/**
	 * Rescan evidence repositories.
	 *
	 */
	void addRescanEvidenceRepositoriesOperation(int position) {
		LOGGER.info("Add RescanEvideceRepositories Operation at position " + position);
		workflow.setModified();
		RescanEvidenceRepositoriesOperation operation = new RescanEvidenceRepositoriesOperation();
		workflow.operations.add(position, operation);
		view.insertOperation(position, operation);
	}

	/**
	 * Add Evidence Repository.
	 *
	 */
	void addEvidenceRepositoryOperation(int position) {
		LOGGER.info("Add AddEvidenceRepository Operation at position " + position);
		workflow.setModified();
		AddEvidenceRepositoryOperation operation = new AddEvidenceRepositoryOperation();
		workflow.operations.add(position, operation);
		view.insertOperation(position, operation);
	}

	/**
	 * Add items to cluster run.
	 *
	 */
	void addAddItemsToClusterRunOperation(int position) {
		LOGGER.info("Add AddItemsToClusterRun Operation at position " + position);
		workflow.setModified();
		AddItemsToClusterRunOperation operation = new AddItemsToClusterRunOperation();
		workflow.operations.add(position, operation);
		view.insertOperation(position, operation);
	}

	/**
	 * Run a SQL command.
	 *
	 */
	void addSqlCommandOperation(int position) {
		LOGGER.info("Add SQL Command Operation at position " + position);
		workflow.setModified();
		SqlCommandOperation operation = new SqlCommandOperation();
		workflow.operations.add(position, operation);
		view.insertOperation(position, operation);
	}

	/**
	 * Export items.
	 *
	 */
	void addExportItemsOperation(int position) {
		LOGGER.info("Add ExportItems Operation at position " + position);
		workflow.setModified();
		ExportItemsOperation operation = new ExportItemsOperation();
		workflow.operations.add(position, operation);
		view.insertOperation(position, operation);
	}

	/**
	 * Set the Relativity / Discover Case to be used throughout the workflow
	 *
	 */
	void addSetDiscoverCaseOperation(int position) {
		LOGGER.info("Add SetDiscoverCase Operation at position " + position);
		workflow.setModified();
		UseDiscoverCaseOperation operation = new UseDiscoverCaseOperation();
		// Gets the execution context before insertion, like the other add methods that call
		// setExecutionContext.
		operation.setExecutionContext(executionContext);
		workflow.operations.add(position, operation);
		view.insertOperation(position, operation);
	}

	/**
	 * Set the Brainspace dataset to be used throughout the workflow
	 *
	 */
	void addSetBrainspaceDatasetOperation(int position) {
		LOGGER.info("Add SetBrainspaceDataset Operation at position " + position);
		workflow.setModified();
		BrainspaceUseDatasetOperation operation = new BrainspaceUseDatasetOperation();
		operation.setExecutionContext(executionContext);
		workflow.operations.add(position, operation);
		view.insertOperation(position, operation);
	}

	/**
	 * Manage the Brainspace dataset build.
	 *
	 */
	void addBrainspaceBuildDatasetOperation(int position) {
		LOGGER.info("Add BrainspaceBuildDataset Operation at position " + position);
		workflow.setModified();
		BrainspaceManageBuildOperation operation = new BrainspaceManageBuildOperation();
		operation.setExecutionContext(executionContext);
		workflow.operations.add(position, operation);
		view.insertOperation(position, operation);
	}

	/**
	 * Load the selected items into the current Brainspace dataset.
	 *
	 */
	void addBrainspaceLoadItemsOperation(int position) {
		LOGGER.info("Add BrainspaceLoadItms Operation at position " + position);
		workflow.setModified();
		BrainspaceLoadItemsOperation operation = new BrainspaceLoadItemsOperation();
		operation.setExecutionContext(executionContext);
		workflow.operations.add(position, operation);
		view.insertOperation(position, operation);
	}

	/**
	 * Retrieve the documents metadata from the current Brainspace dataset.
	 *
	 */
	void addBrainspaceRetrieveMetadataOperation(int position) {
		LOGGER.info("Add BrainspaceRetrieveMetadata Operation at position " + position);
		workflow.setModified();
		BrainspaceRetrieveMetadataOperation operation = new BrainspaceRetrieveMetadataOperation();
		operation.setExecutionContext(executionContext);
		workflow.operations.add(position, operation);
		view.insertOperation(position, operation);
	}

	/**
	 * Propagate Brainspace tags.
	 *
	 */
	void addBrainspacePropagateTagsOperation(int position) {
		LOGGER.info("Add BrainspaceRetrieveMetadata Operation at position " + position);
		workflow.setModified();
		BrainspacePropagateTagsOperation operation = new BrainspacePropagateTagsOperation();
		operation.setExecutionContext(executionContext);
		workflow.operations.add(position, operation);
		view.insertOperation(position, operation);
	}

	/**
	 * Promote to Discover.
	 *
	 */
	void addPromoteToDiscoverOperation(int position) {
		LOGGER.info("Add PromoteToDiscover Operation at position " + position);
		workflow.setModified();
		PromoteToDiscoverOperation operation = new PromoteToDiscoverOperation();
		operation.setExecutionContext(executionContext);
		workflow.operations.add(position, operation);
		view.insertOperation(position, operation);
	}

	/**
	 * Associate Google Vault metadata.
	 *
	 */
	void addAssociateGoogleVaultMetadata(int position) {
		LOGGER.info("Add AssociateGoogleVaultMetadata Operation at position " + position);
		workflow.setModified();
		AssociateGoogleVaultMetadataOperation operation = new AssociateGoogleVaultMetadataOperation();
		workflow.operations.add(position, operation);
		view.insertOperation(position, operation);
	}

	/**
	 * Assign data set metadata.
	 *
	 */
	void addAssignDataSetMetadata(int position) {
		LOGGER.info("Add AssignDataSetMetadata Operation at position " + position);
		workflow.setModified();
		AssignDataSetMetadataOperation operation = new AssignDataSetMetadataOperation();
		workflow.operations.add(position, operation);
		view.insertOperation(position, operation);
	}

	/**
	 * Placeholder.
	 *
	 */
	void addPlaceholder(int position) {
		LOGGER.info("Add Placeholder Operation at position " + position);
		workflow.setModified();
		PlaceholderOperation operation = new PlaceholderOperation();
		workflow.operations.add(position, operation);
		view.insertOperation(position, operation);
	}

	/**
	 * Scan case statistics.
	 *
	 */
	void addComputeCaseStatistics(int position) {
		LOGGER.info("Add ComputeCaseStatisticsOperation Operation at position " + position);
		workflow.setModified();
		ScanCaseStatisticsOperation operation = new ScanCaseStatisticsOperation();
		workflow.operations.add(position, operation);
		view.insertOperation(position, operation);
	}

	/**
	 * Manage workspace groups.
	 *
	 */
	void addRelativityManageWorkspaceGroupsOperation(int position) {
		LOGGER.info("Add Relativity Manage Workspace Groups Operation at position " + position);
		workflow.setModified();
		RelativityManageWorkspaceGroupsOperation operation = new RelativityManageWorkspaceGroupsOperation();
		operation.setExecutionContext(executionContext);
		workflow.operations.add(position, operation);
		view.insertOperation(position, operation);
	}

	/**
	 * Create users.
	 *
	 */
	void addRelativityCreateUsersOperation(int position) {
		LOGGER.info("Add Relativity Create Users Operation at position " + position);
		workflow.setModified();
		RelativityCreateUsersOperation operation = new RelativityCreateUsersOperation();
		operation.setExecutionContext(executionContext);
		workflow.operations.add(position, operation);
		view.insertOperation(position, operation);
	}

	/**
	 * Manage users.
	 *
	 */
	void addRelativityManageUsersOperation(int position) {
		LOGGER.info("Add Relativity Manage Users Operation at position " + position);
		workflow.setModified();
		RelativityManageUsersOperation operation = new RelativityManageUsersOperation();
		operation.setExecutionContext(executionContext);
		workflow.operations.add(position, operation);
		view.insertOperation(position, operation);
	}

	/**
	 * Manage groups users.
	 *
	 */
	void addRelativityManageGroupUsers(int position) {
		LOGGER.info("Add Relativity Manage Group Users Operation at position " + position);
		workflow.setModified();
		RelativityManageGroupUsersOperation operation = new RelativityManageGroupUsersOperation();
		operation.setExecutionContext(executionContext);
		workflow.operations.add(position, operation);
		view.insertOperation(position, operation);
	}

	/**
	 * Inserts an operation supplied by the caller rather than a freshly created one. It always
	 * assigns the designer's context, replacing any the operation had, and refreshes the editor
	 * panel, which must be set by the view insertion since it is cast without a null check.
	 */
	void insertOperation(int position, Operation operation) {
		workflow.setModified();
		operation.setExecutionContext(executionContext);
		workflow.operations.add(position, operation);
		view.insertOperation(position, operation);
		((OperationEditorPanel) operation.editorPanel).updateUi();
	}

	/**
	 * Removes a block of operations from both the workflow and the view, then refreshes the list
	 * view. The index at startPosition is removed once per entry, so positions must be ascending
	 * and contiguous. For example, [2, 3, 4] on a list of six removes indexes 2, 3 and 4, since
	 * each removal shifts the next one down to index 2.
	 */
	void removeOperations(int[] positions) {
		LOGGER.info("Remove Operations at positions " + positions);
		// Only the first and last entries are bounds-checked, which covers the whole block only
		// when positions is ascending. An empty array fails at positions[0] before the try block.
		if (positions[0] < 0 || positions[positions.length - 1] >= workflow.operations.size()) {
			LOGGER.error("Positions " + positions[0] + " - " + positions[positions.length - 1]
					+ " are out of bounds for workflow of size " + workflow.operations.size());
		} else {
			try {
				workflow.setModified();
				int startPosition = positions[0];
				for (int position : positions) {
					// The model and the view are kept in step one removal at a time, at the same
					// index.
					workflow.operations.remove(startPosition);
					view.removeOperation(startPosition);
				}
				view.updateOperationListView(null);
			} catch (Exception e) {
				LOGGER.error("Error removing operations", e);
			}
		}
	}

	/**
	 * Flips the disabled flag of each listed operation independently, so a mixed selection swaps
	 * states rather than becoming uniform; each row is refreshed in the view as it changes.
	 */
	void toggleEnabled(int[] positions) {
		LOGGER.info("Toggle Enabled at positions " + positions);
		if (positions[0] < 0 || positions[positions.length - 1] >= workflow.operations.size()) {
			LOGGER.error("Positions " + positions[0] + " - " + positions[positions.length - 1]
					+ " are out of bounds for workflow of size " + workflow.operations.size());
		} else {
			try {
				workflow.setModified();
				for (int position : positions) {
					Operation operation = workflow.operations.get(position);
					operation.disabled = !operation.disabled;
					view.updateOperationListView(operation);
				}
			} catch (Exception e) {
				LOGGER.error("Error toggling enabled/disabled operations", e);
			}
		}
	}

	/**
	 * Sets every listed operation to the same state, storing the inverse of enabled in the
	 * disabled flag, which the toggle methods may have left mixed.
	 */
	void setEnabled(int[] positions, boolean enabled) {
		LOGGER.info("Toggle Enabled at positions " + positions);
		if (positions[0] < 0 || positions[positions.length - 1] >= workflow.operations.size()) {
			LOGGER.error("Positions " + positions[0] + " - " + positions[positions.length - 1]
					+ " are out of bounds for workflow of size " + workflow.operations.size());
		} else {
			try {
				workflow.setModified();
				for (int position : positions) {
					Operation operation = workflow.operations.get(position);
					operation.disabled = !enabled;
					view.updateOperationListView(operation);
				}
			} catch (Exception e) {
				LOGGER.error("Error toggling enabled/disabled operations", e);
			}
		}
	}

	/**
	 * Flips continue-on-error for each listed operation. softFail is a Boolean that may be null;
	 * Boolean.TRUE.equals treats null as false, so an unset value becomes true after one toggle.
	 */
	void toggleErrorMode(int[] positions) {
		LOGGER.info("Toggle continue on error at positions " + positions);
		if (positions[0] < 0 || positions[positions.length - 1] >= workflow.operations.size()) {
			LOGGER.error("Positions " + positions[0] + " - " + positions[positions.length - 1]
					+ " are out of bounds for workflow of size " + workflow.operations.size());
		} else {
			try {
				workflow.setModified();
				for (int position : positions) {
					Operation operation = workflow.operations.get(position);
					boolean operationSoftFail = Boolean.TRUE.equals(operation.softFail);
					operation.softFail = !operationSoftFail;
					view.updateOperationListView(operation);
				}
			} catch (Exception e) {
				LOGGER.error("Error toggling continue on error operations", e);
			}
		}
	}

	/**
	 * Stores the given Boolean as it is on every listed operation, so passing null sets softFail
	 * back to unset rather than to false.
	 */
	void setErrorMode(int[] positions, Boolean softFail) {
		LOGGER.info("Toggle setting on error at positions " + positions);
		if (positions[0] < 0 || positions[positions.length - 1] >= workflow.operations.size()) {
			LOGGER.error("Positions " + positions[0] + " - " + positions[positions.length - 1]
					+ " are out of bounds for workflow of size " + workflow.operations.size());
		} else {
			try {
				workflow.setModified();
				for (int position : positions) {
					Operation operation = workflow.operations.get(position);
					operation.softFail = softFail;
					view.updateOperationListView(operation);
				}
			} catch (Exception e) {
				LOGGER.error("Error setting continue on error operations", e);
			}
		}
	}

	/**
	 * Sets the skippable flag to the same value on every listed operation and refreshes each row.
	 */
	void setSkippable(int[] positions, boolean skippable) {
		LOGGER.info("Toggle Skippable at positions " + positions);
		if (positions[0] < 0 || positions[positions.length - 1] >= workflow.operations.size()) {
			LOGGER.error("Positions " + positions[0] + " - " + positions[positions.length - 1]
					+ " are out of bounds for workflow of size " + workflow.operations.size());
		} else {
			try {
				workflow.setModified();
				for (int position : positions) {
					Operation operation = workflow.operations.get(position);
					operation.skippable = skippable;
					view.updateOperationListView(operation);
				}
			} catch (Exception e) {
				LOGGER.error("Error toggling skippable operations", e);
			}
		}
	}

	/**
	 * Flips skippable for each listed operation independently, so a mixed selection swaps each
	 * one's state.
	 */
	void toggleSkippable(int[] positions) {
		LOGGER.info("Toggle Skippable at positions " + positions);
		if (positions[0] < 0 || positions[positions.length - 1] >= workflow.operations.size()) {
			LOGGER.error("Positions " + positions[0] + " - " + positions[positions.length - 1]
					+ " are out of bounds for workflow of size " + workflow.operations.size());
		} else {
			try {
				workflow.setModified();
				for (int position : positions) {
					Operation operation = workflow.operations.get(position);
					operation.skippable = !operation.skippable;
					view.updateOperationListView(operation);
				}
			} catch (Exception e) {
				LOGGER.error("Error toggling skippable operations", e);
			}
		}
	}

	/**
	 * Moves each selected operation one place up in both the model and the view, then selects the
	 * moved block. Positions must be ascending and the first must be at least 1, since index 0
	 * would give an insert at -1 and List.add throws.
	 */
	void moveOperationsUp(int[] positions) {
		LOGGER.info("Move Operations Up at positions " + positions);
		if (positions[0] < 0 || positions[positions.length - 1] >= workflow.operations.size()) {
			LOGGER.error("Positions " + positions[0] + " - " + positions[positions.length - 1]
					+ " are out of bounds for workflow of size " + workflow.operations.size());
		} else {
			try {
				workflow.setModified();
				// Working from the top down keeps moved items from being disturbed: for [2, 3],
				// index 2 goes to 1 and then index 3 goes to 2, so the block keeps its order and
				// the selection becomes 1 to 2.
				for (int position : positions) {
					Operation operation = workflow.operations.get(position);
					workflow.operations.remove(position);
					workflow.operations.add(position - 1, operation);
					view.removeOperation(position);
					view.insertOperation(position - 1, operation);
				}
				view.updateOperationListView(null);
				int startSelection = positions[0] - 1;
				int endSelection = positions[positions.length - 1] - 1;
				view.setSelectionInterval(startSelection, endSelection);
			} catch (Exception e) {
				LOGGER.error("Error moving operations up", e);
			}
		}
	}

	/**
	 * Moves the selected block one place down in both the model and the view, then selects it at
	 * its new place. The last selected index must be below the final one, since otherwise the
	 * insert after removal lands past the end of the list and List.add throws.
	 */
	void moveOperationsDown(int[] positions) {
		LOGGER.info("Move Operations Down at positions " + positions);
		if (positions[0] < 0 || positions[positions.length - 1] >= workflow.operations.size()) {
			LOGGER.error("Positions " + positions[0] + " - " + positions[positions.length - 1]
					+ " are out of bounds for workflow of size " + workflow.operations.size());
		} else {
			try {
				workflow.setModified();
				// The loop runs over every index from the last position down to the first, not
				// over the array entries, so it expects a contiguous block. For example, [1, 2] in
				// [A, B, C, D] moves C to 3 and then B to 2, giving [A, D, B, C] with selection 2
				// to 3.
				for (int position = positions[positions.length - 1]; position >= positions[0]; position--) {
					Operation operation = workflow.operations.get(position);
					workflow.operations.remove(position);
					workflow.operations.add(position + 1, operation);
					view.removeOperation(position);
					view.insertOperation(position + 1, operation);
				}
				view.updateOperationListView(null);
				int startSelection = positions[0] + 1;
				int endSelection = positions[positions.length - 1] + 1;
				view.setSelectionInterval(startSelection, endSelection);
			} catch (Exception e) {
				LOGGER.error("Error moving operations down", e);
			}
		}
	}

	/**
	 * Moves the selected block to the top in both the model and the view, and selects the first
	 * positions.length rows.
	 */
	void moveOperationsToTop(int[] positions) {
		LOGGER.info("Move Operations to Top at positions " + positions);
		if (positions[0] < 0 || positions[positions.length - 1] >= workflow.operations.size()) {
			LOGGER.error("Positions " + positions[0] + " - " + positions[positions.length - 1]
					+ " are out of bounds for workflow of size " + workflow.operations.size());
		} else {
			try {
				workflow.setModified();
				// The item at the last selected index is moved to index 0 once per entry, which
				// for a contiguous block keeps the original order. For [2, 3, 4] in [A, B, C, D,
				// E], E, then D, then C go to the top, giving [C, D, E, A, B] with selection 0 to
				// 2.
				int lastPosition = positions[positions.length - 1];
				for (int position : positions) {
					Operation operation = workflow.operations.get(lastPosition);
					workflow.operations.remove(lastPosition);
					workflow.operations.add(0, operation);
					view.removeOperation(lastPosition);
					view.insertOperation(0, operation);
				}
				view.updateOperationListView(null);
				int startSelection = 0;
				int endSelection = positions.length - 1;
				view.setSelectionInterval(startSelection, endSelection);
			} catch (Exception e) {
				LOGGER.error("Error moving operations to top", e);
			}
		}
	}

	/**
	 * Moves the selected block to the bottom in both the model and the view, then selects the last
	 * positions.length rows.
	 */
	void moveOperationsToBottom(int[] positions) {
		LOGGER.info("Move Operations to Bottom at positions " + positions);
		if (positions[0] < 0 || positions[positions.length - 1] >= workflow.operations.size()) {
			LOGGER.error("Positions " + positions[0] + " - " + positions[positions.length - 1]
					+ " are out of bounds for workflow of size " + workflow.operations.size());
		} else {
			try {
				workflow.setModified();
				// The item at the first selected index is appended once per entry, which for a
				// contiguous block keeps its order. For [1, 2] in [A, B, C, D], B and then C are
				// appended, giving [A, D, B, C]; the selection runs from 4 - 2 = 2 to 3.
				int firstPosition = positions[0];
				for (int position : positions) {
					Operation operation = workflow.operations.get(firstPosition);
					workflow.operations.remove(firstPosition);
					workflow.operations.add(workflow.operations.size(), operation);
					view.removeOperation(firstPosition);
					// The view insert uses the new last index, size - 1, because the model list
					// already holds the appended item.
					view.insertOperation(workflow.operations.size() - 1, operation);
				}
				view.updateOperationListView(null);
				int endSelection = workflow.operations.size() - 1;
				int startSelection = endSelection - positions.length + 1;
				view.setSelectionInterval(startSelection, endSelection);
			} catch (Exception e) {
				LOGGER.error("Error moving operations to bottom", e);
			}
		}
	}

	/**
	 * If the workflow has unsaved changes, ask the user to save it first, then
	 * hide the designer. Return false if closing has been canceled or saving
	 * failed.
	 */
	public boolean safeClose() {
		LOGGER.info("Safe close designer");
		// Only two buttons are offered, Save (0) and Cancel (1); there is no way to discard
		// changes and still close.
		if (workflow != null && workflow.getWorkflowModifiedSinceLastSave()) {
			LOGGER.info("Previous workflow not saved, asking use if save is required");
			String[] options = new String[] { iu.getString("General.Dialogs.Save"),
					iu.getString("General.Dialogs.Cancel") };
			int userResponse = JOptionPane.showOptionDialog(null,
					iu.getFormattedString("WorkflowDesigner.Dialog.WorkflowUnsavedChanges", workflow.name),
					view.WINDOW_NAME, JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, null, options,
					options[0]);
			LOGGER.info("User response (Save/Don't Save/Cancel): " + userResponse);
			// Any answer other than Save, including closing the dialog (-1), cancels and returns
			// false.
			if (userResponse != JOptionPane.YES_OPTION) {
				LOGGER.info("Cancel closing");
				return false;
			} else {
				LOGGER.info("Saving workflow " + workflow.name);
				Boolean saveResult = saveWorkflow();
				if (!saveResult) {
					LOGGER.info("Workflow saving canceled, aborting closing");
					return false;
				}
			}
		}
		// The designer is only hidden, not disposed, so the workflow, file name and view state
		// remain for when it is shown again.
		view.setVisible(false);
		return true;
	}

	/**
	 * Hands the current workflow file to the main UI's execution view, first requiring unsaved
	 * changes to be saved through the same two-button prompt as safeClose.
	 */
	public void switchToExecution() {
		LOGGER.info("Switch to execution");
		if (workflow != null && workflow.getWorkflowModifiedSinceLastSave()) {
			LOGGER.info("Previous workflow not saved, asking use if save is required");
			String[] options = new String[] { iu.getString("General.Dialogs.Save"),
					iu.getString("General.Dialogs.Cancel") };
			int userResponse = JOptionPane.showOptionDialog(null,
					iu.getFormattedString("WorkflowDesigner.Dialog.WorkflowUnsavedChanges", workflow.name),
					view.WINDOW_NAME, JOptionPane.DEFAULT_OPTION, JOptionPane.QUESTION_MESSAGE, null, options,
					options[0]);
			LOGGER.info("User response (Save/Don't Save/Cancel): " + userResponse);
			if (userResponse != JOptionPane.YES_OPTION) {
				LOGGER.info("Cancel switch to execution");
				return;
			} else {
				LOGGER.info("Saving workflow " + workflow.name);
				Boolean saveResult = saveWorkflow();
				if (!saveResult) {
					LOGGER.info("Workflow saving canceled, aborting switch to execution");
					return;
				}
			}
		}
		// workflowFilename is passed as it is, so it can be null here when no workflow has been
		// saved, for example an unchanged untitled workflow that never got a file.
		mainUi.switchToExecution(workflowFilename);
	}

	void showAbout() {
		LicenceForm licenceForm = new LicenceForm(executionContext, mainUi);
		// Auto-close is turned off so the licence form stays open until the user closes it.
		licenceForm.setAutoClose(false);
		licenceForm.setVisible(true);
	}

	void showOptions() {
		OptionsForm optionsForm = new OptionsForm(mainUi);
		optionsForm.setVisible(true);
	}

	/**
	 * Shows the operation at position in the view; -1 is a valid input meaning no operation,
	 * passed on as null with -1.
	 */
	void selectOperation(int position) {
		if (LOGGER.isDebugEnabled()) {
			LOGGER.debug("Select Operation at position " + position);
		}
		Operation operation = null;
		if (position != -1) {
			// An out-of-range position is logged, and the view still receives null together with
			// the original position.
			if (position < 0 || position >= workflow.operations.size()) {
				LOGGER.error("Position " + position + " out of bounds for workflow of size "
						+ workflow.operations.size());
			} else {
				operation = workflow.operations.get(position);
			}
		}
		view.selectOperation(operation, position);
	}

	/**
	 * Starts an update check on a separate named thread so the caller does not wait for it.
	 */
	void checkForUpdates() {
		NuixLicenceFactory licenceFactory = NuixLicenceFactory.getInstance(executionContext);
		// The licence factory is obtained on the calling thread before the thread starts; the
		// thread then passes the software system id and the running version to the updater's
		// check.
		Thread t = new Thread(() -> Updater.getInstance(executionContext).checkForUpdates(true, licenceFactory.getSoftwareSysId(), null, executionContext.getVersion()));
		t.setName("Examplesoft - Check for updates");
		t.start();
	}

	public MainUi getMainUi() {
		return mainUi;
	}
}
