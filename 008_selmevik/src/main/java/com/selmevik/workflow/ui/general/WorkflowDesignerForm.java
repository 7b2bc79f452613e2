/*
 * Builds and drives the Swing window used to design a workflow. A read-only table on the left of a
 * split pane lists the workflow's operations, one row each, and the right side shows the editor
 * panel of the selected operation. Almost every menu item works out an insert position or a set of
 * selected rows from that table and passes it to the WorkflowDesigner held in controller, which
 * holds the workflow itself. Table row i and index i of controller.getWorkflow().operations are
 * treated as the same operation throughout, so selected row numbers are used directly as list
 * indexes. initComponents builds the menus and panes, but the table model only exists after
 * setNewWorkflow, so that call must come before insertOperation, removeOperation or the numbering
 * methods touch workflowTableModel; copy, cut and paste carry operations through the system
 * clipboard as serialized text.
 */
package com.selmevik.workflow.ui.general;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.automate.utils.ui.IconType;
import com.selmevik.automate.utils.ui.Icons;
import com.selmevik.automate.utils.utils.general.FileUtils;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.workflow.ExecutionMode;
import com.selmevik.workflow.core.execution.operations.Operation;
import com.selmevik.workflow.core.execution.operations.ScriptOperation;
import com.selmevik.workflow.core.nuix.ExecutionContext;
import com.selmevik.workflow.core.utils.general.SerializerFactory;
import com.selmevik.workflow.ui.MainUi;
import com.selmevik.workflow.ui.operations.OperationEditorPanel;
import com.selmevik.workflow.ui.operations.script.ScriptPanel;
import com.selmevik.workflow.ui.utils.HeaderRenderer;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.stream.IntStream;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.DefaultTableModel;

/**
 * Concrete DesignerForm for editing a workflow: it supplies the window name, passes the execution
 * context and main UI through from the controller, and implements the per-row refresh in
 * updateOperationListView. After construction, controller has to be assigned and setNewWorkflow
 * called before most handlers can work, because nearly all of them dereference controller, the
 * table model, or both.
 */
public class WorkflowDesignerForm extends DesignerForm
{
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger (WorkflowDesignerForm.class);

	/**
	 * Runtime strings such as titles, the status label, the combined popup texts and the
	 * confirmation dialogs come from the "WorkflowText" bundle through this helper. initComponents
	 * instead reads the fixed menu and label texts from a separate ResourceBundle, so a new text
	 * key has to go into the bundle that the reading code actually uses.
	 */
	private InternationalizationUtils iu = InternationalizationUtils.getInstance ("WorkflowText");

	/**
	 * Java runs instance field initializers in declaration order, so iu must stay declared above
	 * this field, the status strings and the column names. If it were moved below them, iu would
	 * still be null when these initializers run and construction would fail with a
	 * NullPointerException. The value is formatted into every window title as the second argument.
	 */
	public final String WINDOW_NAME = iu.getString ("WorkflowDesignerForm.Window.Name");

	private final String STATUS_BLANK = "";
	private final String STATUS_INITIALIZING = iu.getString ("WorkflowDesignerForm.Status.Initializing");
	private final String STATUS_MODE_DESIGN = iu.getString ("WorkflowDesignerForm.Status.ModeDesign");
	private final String STATUS_SAVE = iu.getString ("WorkflowDesignerForm.Status.SavingWorkflow");

	/**
	 * Operation whose editor selectOperation last put on screen, or null.
	 * tableWorkflowSelectionChanged reads it before the new selection is passed on, so it can
	 * reset the find state of the script editor the user is leaving.
	 */
	private Operation selectedOperation = null;

	/**
	 * Assigned from outside after construction. Nearly every handler, updateOperationListView and
	 * the selected-row branch of updateSelection dereference it, so any of them running while it
	 * is still null fails; updateSelection is the only one that catches the failure, logging it at
	 * debug level.
	 */
	public WorkflowDesigner controller;

	/**
	 * Created in setNewWorkflow and replaced on every call; it stays null until the first call.
	 * Until then, insertOperation, removeOperation, updateOperationsNumbering and
	 * updateOperationListView for a non-null operation cannot run.
	 */
	DefaultTableModel workflowTableModel;
	/**
	 * Header texts for the five model columns, in the order the code indexes them: 0 the 1-based
	 * row number, 1 the operation's icon (blank header), 2 its name, 3 its notes and 4 its options
	 * text. The setValueAt calls, the widths and the renderers in setNewWorkflow all use these
	 * indexes, so reordering the array changes what each column shows.
	 */
	private String[] workflowTableColumnNames =
		{
			iu.getString ("WorkflowDesignerForm.Table.HashTagColumn"), //
			"", //
			iu.getString ("WorkflowDesignerForm.Table.OperationColumn"), //
			iu.getString ("WorkflowDesignerForm.Table.NotesColumn"), //
			iu.getString ("WorkflowDesignerForm.Table.OptionsColumn") //
		};

	/**
	 * Exposes the panel that selectOperation empties and refills on every selection. Anything a
	 * caller adds to it is removed again at the next selection.
	 */
	public JPanel getPanelEditor ()
	{
		return panelEditor;
	}

	public WorkflowDesignerForm ()
	{
		// initComponents has to run first, because it assigns every component field that the
		// remaining lines use.
		initComponents ();
		// The fresh table has no rows, so updateSelection takes its empty-selection branch and
		// disables every selection-dependent menu item. That branch never reads controller, which
		// is still null at this point.
		updateSelection ();
		// Empty borders drop the default frames of these scroll panes, the placeholder text area
		// and the split pane, so the panes sit flush against each other inside the window.
		scrollPaneEditorPanelHost.setBorder (BorderFactory.createEmptyBorder ());
		scrollPaneIntro.setBorder (BorderFactory.createEmptyBorder ());
		scrollPaneWorkflow.setBorder (BorderFactory.createEmptyBorder ());
		textAreaBlank.setBorder (BorderFactory.createEmptyBorder ());
		splitPane.setBorder (BorderFactory.createEmptyBorder ());

		// Icons are assigned here, after initComponents, which itself sets a null icon on
		// menuItemAssignCustomMetadata. If these assignments ran earlier, that null would
		// overwrite this item's icon.
		menuItemUseCase.setIcon (Icons.getInstance ().getMenuIcon (IconType.SIMPLE_CASE));
		menuItemAddEvidence.setIcon (Icons.getInstance ().getMenuIcon (IconType.ADD_EVIDENCE));
		menuItemAddSearchAndTag.setIcon (Icons.getInstance ().getMenuIcon (IconType.SEARCH));
		menuItemReloadItems.setIcon (Icons.getInstance ().getMenuIcon (IconType.RELOAD_ITEMS));
		menuItemAddToProductionSet.setIcon (Icons.getInstance ().getMenuIcon (IconType.ADD_TO_PRODUCTION_SET));
		menuItemAddItemSet.setIcon (Icons.getInstance ().getMenuIcon (IconType.ADD_TO_ITEM_SET));
		menuItemExcludeItems.setIcon (Icons.getInstance ().getMenuIcon (IconType.EXCLUDE));
		menuItemAddNotification.setIcon (Icons.getInstance ().getMenuIcon (IconType.NOTIFY));
		menuItemProcessingReport.setIcon (Icons.getInstance ().getMenuIcon (IconType.REPORT));
		menuItemAddOCR.setIcon (Icons.getInstance ().getMenuIcon (IconType.OCR));
		menuItemAddLegalExport.setIcon (Icons.getInstance ().getMenuIcon (IconType.EXPORT));
		menuItemSetRelativityWorkspaceAndFolder.setIcon (Icons.getInstance ().getMenuIcon (IconType.RELATIVITY));
		menuItemSetDiscoverCase.setIcon (Icons.getInstance ().getMenuIcon (IconType.DISCOVER));
		menuItemSetBrainspaceDataset.setIcon (Icons.getInstance ().getMenuIcon (IconType.BRAINSPACE));
		menuItemAssignCustomMetadata.setIcon (Icons.getInstance ().getMenuIcon (IconType.METADATA_IMPORT));
		menuItemDateRangeFilter.setIcon (Icons.getInstance ().getMenuIcon (IconType.DATE_RANGE_FILTER));
		menuItemMetadataToSql.setIcon (Icons.getInstance ().getMenuIcon (IconType.METADATA_TO_SQL));
		menuItemTagItems.setIcon (Icons.getInstance ().getMenuIcon (IconType.TAG));
		menuItemAddItemsToDigestList.setIcon (Icons.getInstance ().getMenuIcon (IconType.ADD_ITEMS_TO_DIGEST_LIST));
		menuItemGenerateDuplicateFields.setIcon (Icons.getInstance ().getMenuIcon (IconType.POPULATE_ALL_ALTERNATE_FIELDS));
		menuItemScript.setIcon (Icons.getInstance ().getMenuIcon (IconType.SCRIPT_GENERIC));

		// Hides one item of the configuration submenu. It stays in the menu with its listener
		// attached, and nothing in this class makes it visible again.
		menuItemCloseNuix.setVisible (false);
	}

	public WorkflowDesigner getController ()
	{
		return controller;
	}

	/**
	 * Resize to fit current screen / desktop size, up to the maximum
	 * dimensions of the current screen.
	 */
	public void resizeToFitScreen ()
	{
		// Worked example with a 1920x1080 screen and the window at x=100, y=50 sized 300x1200:
		// maxHeight = 1080-50-30 = 1000 and maxWidth = 1920-100 = 1820, so the new size is
		// min(1820, max(400, 300)) = 400 wide by min(1000, 1200) = 1000 high. The 400 minimum only
		// lifts the width, and the screen bound is applied after it, so a window placed less than
		// 400 px from the right edge ends narrower than 400. The height is only ever reduced,
		// never raised.
		Dimension screenSize = Toolkit.getDefaultToolkit ().getScreenSize ();
		int maxHeight = screenSize.height - getY () - 30;
		int maxWidth = screenSize.width - getX ();
		int minWidth = 400;
		setSize (Math.min (maxWidth, Math.max (minWidth, getWidth ())), Math.min (maxHeight, getHeight ()));
	}

	public JSplitPane getSplitPane ()
	{
		return splitPane;
	}

	private void menuItemAboutActionPerformed (ActionEvent e)
	{
		controller.showAbout ();
	}

	private void menuItemNewActionPerformed (ActionEvent e)
	{
		// Focus is moved to the window before the controller acts. The same requestFocus call
		// precedes open, open-append, compare, save, save-as, saving the report, switching to
		// execution and exit.
		requestFocus ();
		controller.setNewWorkflow ();
	}

	public void updateOperationsNumbering ()
	{
		// Writes 1-based numbers into column 0, so row 0 shows 1, row 1 shows 2, and so on. The
		// bound is the smaller of the table's row count and the workflow's operation count, so if
		// the two are briefly out of step the extra rows stay unnumbered instead of indexing past
		// either. This class calls it after insert, paste, cut and removal, because inserting at
		// position 2 of five rows shifts rows 2..4 to 3..5 and all their numbers must move with
		// them.
		for (int i = 0; i < Math.min (workflowTableModel.getRowCount (), controller.getWorkflow().operations.size ()); i++)
		{
			workflowTableModel.setValueAt (i + 1, i, 0);
		}
	}

	/**
	 * Refreshes the table row of one operation, then the window title and the status bar for the
	 * whole workflow. A null operation skips the row part but still gets the title and status
	 * refresh.
	 */
	@Override
	public void updateOperationListView (Operation o)
	{
		// Counts as user activity for the controller on every call, including calls with a null
		// operation.
		controller.handleUserActivity ();

		if (o != null)
		{
			// The row index comes from the controller rather than from the table. A negative
			// result skips the row update and leaves only the window-wide refresh below.
			int position = controller.getOperationPosition (o);
			if (position >= 0)
			{
				// Fills all five columns of the row. The number is written here too, so a freshly
				// inserted row, whose cells start blank, shows its number even before
				// updateOperationsNumbering runs.
				workflowTableModel.setValueAt (position + 1, position, 0);
				workflowTableModel.setValueAt (Icons.getInstance ().getIcon (o.getIconType ()), position, 1);
				String options = o.getOptionsText ();
				String operationName = o.getName ();
				// Update action disabled
				if (o.editorPanel != null)
				{
					// Keeps the editor's disabled panel in step with the operation's disabled
					// flag, so the panel is enabled exactly when the operation is not disabled.
					// Operations without an editor panel, or whose editor has no disabled panel,
					// skip this step.
					DisabledPanel disabledPanel = ((OperationEditorPanel) o.editorPanel).getDisabledPanel ();
					if (disabledPanel != null)
						disabledPanel.setEnabled (!o.disabled);
				}

				workflowTableModel.setValueAt (operationName, position, 2);
				workflowTableModel.setValueAt (o.notes, position, 3);
				workflowTableModel.setValueAt (options, position, 4);
			}
		}

		// The title format key is chosen by the workflow's unsaved-changes flag. Both formats
		// receive the workflow name as argument 0 and WINDOW_NAME as argument 1.
		if (controller.getWorkflow ().getWorkflowModifiedSinceLastSave ())
			setTitle (iu.getFormattedString ("WorkflowDesignerForm.Window.Modified", new Object[] { controller.getWorkflow ().name, WINDOW_NAME }));
		else
			setTitle (iu.getFormattedString ("WorkflowDesignerForm.Window.NotModified", new Object[] { controller.getWorkflow ().name, WINDOW_NAME }));

		ExecutionMode executionMode = controller.getWorkflow ().getExecutionMode ();
		// The mode label is built from two bundle entries, the second keyed by "ExecutionMode."
		// followed by the enum constant's name. Adding an ExecutionMode constant therefore calls
		// for a matching key in the bundle.
		labelMode.setText (iu.getString ("General.DesignMode") + ": " + iu.getString ("ExecutionMode." + executionMode));

		// Each of the three named modes gets its own status-bar background. Any other mode falls
		// back to the same grey (81, 81, 81) used by the first case, so the bar's color shows
		// which mode the workflow is being designed for.
		switch (executionMode)
		{
			case AUTOMATE_NUIX:
				panelStatus.setBackground (new Color (81, 81, 81));
				break;
			case WORKFLOW_NUIX:
				panelStatus.setBackground (new Color (237, 125, 49));
				break;
			case AUTOMATE_NATIVE:
				panelStatus.setBackground (new Color (53, 99, 99));
				break;
			default:
				panelStatus.setBackground (new Color (81, 81, 81));
		}
	}

	@Override
	public ExecutionContext getExecutionContext ()
	{
		// Both the execution context and the main UI are taken from the controller on each call;
		// the form keeps neither itself.
		return getController ().getExecutionContext ();
	}

	@Override
	public MainUi getMainUi ()
	{
		return getController ().getMainUi ();
	}

	@Override
	public String getWindowName ()
	{
		return WINDOW_NAME;
	}

	/**
	 * Returns the position at which a new action is inserted: below the last
	 * selected row, or at the end of the workflow if nothing is selected.
	 *
	 * @return the insert position
	 */
	private int getInsertPosition ()
	{
		// Worked example: with rows 2, 3 and 4 selected, getSelectedRows returns them in ascending
		// order, the last element is 4 and the result is 5, so new operations go directly below
		// the selected block. With nothing selected, the result equals the row count, which
		// appends at the end. SINGLE_INTERVAL_SELECTION, set in setNewWorkflow, keeps the
		// selection to one block, so the last element is always its bottom row.
		int[] selectedRows = tableWorkflow.getSelectedRows ();
		if (selectedRows.length == 0)
		{
			return tableWorkflow.getRowCount ();
		}

		//last selected row
		int selectedRow = selectedRows[selectedRows.length - 1];
		selectedRow++; //insert one below
		return selectedRow;
	}

	/**
	 * Wired to menuItemSetConfiguration in initComponents; the handler's name and the item's name
	 * differ.
	 */
	private void menuItemAddConfigurationActionPerformed (ActionEvent e)
	{
		// Every add handler follows this pattern. It computes the position just below the current
		// selection and passes it to the controller method for one kind of operation. The handler
		// itself never changes the table, so any new row appears through the controller.
		int position = getInsertPosition ();
		controller.addConfigurationOperation (position);
	}

	private void menuItemAddEvidenceActionPerformed (ActionEvent e)
	{
		int position = getInsertPosition ();
		controller.addAddEvidenceOperation (position);
	}

	private void menuItemAddItemSetActionPerformed (ActionEvent e)
	{
		int position = getInsertPosition ();
		controller.addAddToItemSetOperation (position);
	}

	private void menuItemGenerateDuplicateFieldsActionPerformed (ActionEvent e)
	{
		int position = getInsertPosition ();
		controller.addGenerateDuplicateFieldsOperation (position);
	}

	private void menuItemAddToProductionSetActionPerformed (ActionEvent e)
	{
		int position = getInsertPosition ();
		controller.addAddToProductionSetOperation (position);
	}

	private void menuItemExcludeItemsActionPerformed (ActionEvent e)
	{
		int position = getInsertPosition ();
		controller.addExcludeOperation (position);
	}

	private void menuItemAddOCRActionPerformed (ActionEvent e)
	{
		int position = getInsertPosition ();
		controller.addOcrOperation (position);
	}

	/**
	 * Reads the clipboard's text and deserializes it as a list of operations, which is the form
	 * copyOperationToClipboard writes. Every failure is caught and turned into an empty list, with
	 * a warning in the log. The failures include a clipboard holding no text (an unsupported
	 * flavor), text the serializer can't read, and a result that isn't a List. The caller then
	 * pastes nothing.
	 */
	List<Operation> getOperationsFromClipboard ()
	{
		try
		{
			Clipboard clipboard = Toolkit.getDefaultToolkit ().getSystemClipboard ();
			String data = (String) clipboard.getData (DataFlavor.stringFlavor);
			return (List<Operation>) SerializerFactory.getSerializer ().deserialize (data);
		}
		catch (Exception e)
		{
			LOGGER.warn ("Cannot deserialize clipboard", e);
			return new ArrayList<Operation> ();
		}
	}

	private void pasteOperationFromClipboard ()
	{
		// The start position is kept so the pasted block can be selected once all rows are in.
		int position = getInsertPosition ();
		int startPosition = position;
		List<Operation> operations = getOperationsFromClipboard ();

		// Each operation goes in one row below the previous one, which keeps the clipboard order.
		// For example, with rows 0 and 1 selected, two pasted operations land at 2 and 3, position
		// ends at 4, and rows 2..3 become the selection.
		for (Operation operation : operations)
		{
			controller.insertOperation (position, operation);
			position++;
		}

		// Only select when something was pasted
		if (position > startPosition)
			setSelectionInterval (startPosition, position - 1);

		// Renumbers all rows once at the end. When nothing was pasted this leaves the numbering as
		// it was.
		updateOperationsNumbering ();
	}

	private void copyOperationToClipboard ()
	{
		// Builds the list in selection order by looking up each selected row index in the
		// workflow's operation list. The list is serialized as one string, so a paste restores all
		// of these operations in the same order. With no rows selected, an empty list is copied,
		// and pasting it inserts nothing.
		List<Operation> selectedOperations = new ArrayList<Operation> ();
		for (int position : tableWorkflow.getSelectedRows ())
		{
			Operation selectedOperation = controller.getWorkflow ().operations.get (position);
			selectedOperations.add (selectedOperation);
		}

		try
		{
			// A serialization failure only logs a warning and leaves the clipboard as it was. The
			// null owner means no callback arrives when another application later replaces the
			// clipboard contents.
			String operationText = SerializerFactory.getSerializer ().serialize (selectedOperations);
			StringSelection operationTextSelection = new StringSelection (operationText);
			Toolkit.getDefaultToolkit ().getSystemClipboard ().setContents (operationTextSelection, null);
		}
		catch (IOException ex)
		{
			LOGGER.warn ("Cannot serialize selected operations", ex);
		}
	}

	private void menuItemRemoveActionActionPerformed (ActionEvent e)
	{
		// Remove and the four move handlers below pass the raw selected row indexes to the
		// controller and leave any table update to it. With nothing selected, they pass an empty
		// array.
		int[] selectedrows = tableWorkflow.getSelectedRows ();
		controller.removeOperations (selectedrows);
	}

	private void menuItemMoveToTopActionPerformed (ActionEvent e)
	{
		int[] selectedrows = tableWorkflow.getSelectedRows ();
		controller.moveOperationsToTop (selectedrows);
	}

	private void menuItemMoveUpActionPerformed (ActionEvent e)
	{
		int[] selectedrows = tableWorkflow.getSelectedRows ();
		controller.moveOperationsUp (selectedrows);
	}

	private void menuItemMoveDownActionPerformed (ActionEvent e)
	{
		int[] selectedrows = tableWorkflow.getSelectedRows ();
		controller.moveOperationsDown (selectedrows);
	}

	private void menuItemMoveToBottomActionPerformed (ActionEvent e)
	{
		int[] selectedrows = tableWorkflow.getSelectedRows ();
		controller.moveOperationsToBottom (selectedrows);
	}

	private void menuItemSaveActionPerformed (ActionEvent e)
	{
		// Without a file name there is nowhere to write, so Save behaves exactly like Save As.
		if (controller.getWorkflowFilename () == null)
		{
			menuItemSaveAsActionPerformed (e);
		}
		else
		{
			requestFocus ();

			// Save from a separate thread after a short delay
			Thread thread = new Thread (() ->
				{
					try
					{
						// just wait a few milliseconds
						Thread.sleep (100);
					}
					catch (InterruptedException e1)
					{
						LOGGER.error ("Unexpected error", e1);
					}

					controller.saveWorkflow ();
				});

			thread.setName ("Workflow - UI save");
			thread.start ();
		}
	}

	private void menuItemSaveAsActionPerformed (ActionEvent e)
	{
		requestFocus ();
		controller.saveWorkflowAs ();
	}

	private void menuItemOpenActionPerformed (ActionEvent e)
	{
		requestFocus ();
		controller.openWorkflow ();
	}

	private void menuItemExitActionPerformed (ActionEvent e)
	{
		requestFocus ();
		controller.exit ();
	}

	/**
	 * Closing the window reports activity and lets the controller handle finished activities
	 * first. It then takes focus and exits through the same controller.exit used by the Exit menu
	 * item, so both ways of leaving share one path.
	 */
	private void thisWindowClosing (WindowEvent e)
	{
		controller.handleUserActivity ();
		controller.handleFinishedActivities ();
		requestFocus ();
		controller.exit ();
	}

	private void tableWorkflowMouseClicked (MouseEvent e)
	{
		controller.handleUserActivity ();
		// Only a right click (BUTTON3) changes the selection here; left clicks are handled by the
		// table's own selection handling. Every click, of any button, counts as user activity.
		if (e.getButton () == MouseEvent.BUTTON3)
		{
			// Right-clicking inside the current selection keeps it, so the popup acts on all
			// selected rows. Right-clicking an unselected row selects just that row. Clicking
			// below the last row, where rowAtPoint returns -1, clears the selection. Example: with
			// rows 1..3 selected, a right click on row 2 keeps 1..3, while a right click on row 5
			// selects only row 5.
			int rowindex = tableWorkflow.rowAtPoint (e.getPoint ());
			boolean rowIsSelected = IntStream.of (tableWorkflow.getSelectedRows ()).anyMatch (x -> x == rowindex);
			if (!rowIsSelected)
			{
				if (rowindex >= 0 && rowindex < tableWorkflow.getRowCount ())
					tableWorkflow.setRowSelectionInterval (rowindex, rowindex);
				else
					tableWorkflow.clearSelection ();
			}

			// The popup opens only when at least one row is selected afterwards, so a right click
			// on empty space below the rows shows nothing.
			if (tableWorkflow.getSelectedRows ().length > 0)
				popupMenuWorkflow.show (tableWorkflow, e.getX (), e.getY ());
		}
		requestFocus ();
	}

	private void tableWorkflowSelectionChanged (ListSelectionEvent e)
	{
		// selectedOperation still refers to the operation shown before this event. Its script
		// editor's find state is reset on every selection event, including adjusting ones and ones
		// fired while the table is disabled.
		if (selectedOperation != null)
		{
			// Reset the find state of the previously selected script panel
			OperationEditorPanel editorPanel = (OperationEditorPanel) selectedOperation.editorPanel;
			if (editorPanel instanceof ScriptPanel)
			{
				ScriptPanel scriptPanel = (ScriptPanel) editorPanel;
				scriptPanel.resetFind ();
			}

		}

		// Events fired while the user is still dragging (getValueIsAdjusting) are skipped, and so
		// is every event while the table is disabled through enableWorkflowEvents. getSelectedRow
		// gives the first selected row, or -1 when nothing is selected, and that index goes to the
		// controller unchanged.
		if (!e.getValueIsAdjusting () && tableWorkflow.isEnabled ())
		{
			int rowindex = tableWorkflow.getSelectedRow ();
			controller.selectOperation (rowindex);
		}
	}

	private void menuItemSwitchToExecutionActionPerformed (ActionEvent e)
	{
		controller.switchToExecution ();
	}

	private void menuItemHelpTopicsActionPerformed (ActionEvent e)
	{
		FileUtils.showHelp ("");
	}

	private void menuItemAddLegalExportActionPerformed (ActionEvent e)
	{
		int position = getInsertPosition ();
		controller.addLegalExportOperation (position);
	}

	private void menuItemWorkflowExecutionActionPerformed (ActionEvent e)
	{
		requestFocus ();
		controller.switchToExecution ();
	}

	/**
	 * Wired to menuItemProcessingReport in the reporting submenu.
	 */
	private void menuItemReportingActionPerformed (ActionEvent e)
	{
		int position = getInsertPosition ();
		controller.addReportingOperation (position);
	}

	/**
	 * Builds a mail link whose subject embeds the version from the execution context, with spaces
	 * written as %20. It converts the link to a URI and hands it to the desktop's default handler
	 * through Desktop.browse. Each of the three checked failures is only logged, so none of them
	 * is reported to the user.
	 */
	private void menuItemSendFeedbackActionPerformed (ActionEvent e)
	{
		try
		{
			URL url = new URL ("mailto:support@vendor.example?subject=Workflow%20for%20Nuix%20v" + controller.getExecutionContext ().getVersion ()
				+ "%20Feedback");
			URI uri = url.toURI ();

			Desktop.getDesktop ().browse (uri);
		}
		catch (MalformedURLException e1)
		{
			LOGGER.error (e1);
		}
		catch (URISyntaxException e1)
		{
			LOGGER.error (e1);
		}
		catch (IOException e1)
		{
			LOGGER.error (e1);
		}
	}

	private void menuItemBenchmarkActionPerformed (ActionEvent e)
	{
	}

	private void menuItemOptionsActionPerformed (ActionEvent e)
	{
		controller.showOptions ();
	}

	private void menuItemCheckForUpdatesActionPerformed (ActionEvent e)
	{
		controller.checkForUpdates ();
	}

	private void menuItemAddNotificationActionPerformed (ActionEvent e)
	{
		int position = getInsertPosition ();
		controller.addNotifyOperation (position);
	}

	private void menuItemFilterEmailsActionPerformed (ActionEvent e)
	{
		int position = getInsertPosition ();
		controller.addFilterEmailsOperation (position);
	}

	private void menuItemScriptActionPerformed (ActionEvent e)
	{
		int position = getInsertPosition ();
		controller.addScriptOperation (position);
	}

	private void menuItemMetadataExportActionPerformed (ActionEvent e)
	{
		int position = getInsertPosition ();
		controller.addMetadataExportOperation (position);
	}

	private void menuItemAddSearchAndTagActionPerformed (ActionEvent e)
	{
		int position = getInsertPosition ();
		controller.addSearchAndTagOperation (position);
	}

	private void menuItemAddSearchAndAssignCustodiansActionPerformed (ActionEvent e)
	{
		int position = getInsertPosition ();
		controller.addSearchAndAssignCustodianOperation (position);
	}

	private void menuItemAddDetectAndAssignCustodiansActionPerformed (ActionEvent e)
	{
		int position = getInsertPosition ();
		controller.addAssignCustodianOperation (position);
	}

	private void menuItemReplaceTextActionPerformed (ActionEvent e)
	{
		int position = getInsertPosition ();
		controller.addReplaceTextOperation (position);
	}

	private void menuItemTreeSizeReportActionPerformed (ActionEvent e)
	{
		int position = getInsertPosition ();
		controller.addTreeSizeReportOperation (position);
	}

	private void menuItemDetectAttachmentImpliedEmailsActionPerformed (ActionEvent e)
	{
		int position = getInsertPosition ();
		controller.addDetectEmailAttachmentImpliedOperation (position);
	}

	private void menuItemAddRemoveTextActionPerformed (ActionEvent e)
	{
		int position = getInsertPosition ();
		controller.addRemoveTextOperation (position);
	}

	private void menuItemOpenAppendActionPerformed (ActionEvent e)
	{
		requestFocus ();
		controller.openAppendWorkflow ();
	}

	private void menuItemAssignCustomMetadataActionPerformed (ActionEvent e)
	{
		int position = getInsertPosition ();
		controller.addAssignCustomMetadataOperation (position);
	}

	private void menuItemGeneratePrintedImagesActionPerformed (ActionEvent e)
	{
		int position = getInsertPosition ();
		controller.addGeneratePrintedImagesOperation (position);
	}

	private void menuItemCopyActionPerformed (ActionEvent e)
	{
		tableCopy ();
	}

	private void menuItemPasteActionPerformed (ActionEvent e)
	{
		tablePaste ();
		requestFocus ();
	}

	/**
	 * Pastes from the clipboard into the workflow at the next Insert position
	 *
	 */
	public void tablePaste ()
	{
		pasteOperationFromClipboard ();
	}

	/**
	 * Copies the selected actions from the workflow into the clipboard
	 *
	 */
	public void tableCopy ()
	{
		copyOperationToClipboard ();
	}

	/**
	 * Cuts the selected actions from the workflow and moves them into the clipboard
	 *
	 */
	public void tableCut ()
	{
		// Copy has to run first, because it reads the operations by row index from the workflow,
		// and the removal below changes that list.
		copyOperationToClipboard ();
		int[] selectedrows = tableWorkflow.getSelectedRows ();
		controller.removeOperations (selectedrows);
		// The numbering is refreshed after the removal, because the rows below the removed block
		// have moved up.
		updateOperationsNumbering ();
	}

	private void menuItemCutActionPerformed (ActionEvent e)
	{
		tableCut ();
	}

	private void menuItemGenerateDomainFieldsActionPerformed (ActionEvent e)
	{
		int position = getInsertPosition ();
		controller.addGenerateDomainFieldsOperation (position);
	}

	private void menuItemMatchItemsActionPerformed (ActionEvent e)
	{
		int position = getInsertPosition ();
		controller.addMatchItemsOperation (position);
	}

	private void menuItemCaseSubsetExportActionPerformed (ActionEvent e)
	{
		int position = getInsertPosition ();
		controller.addCaseSubsetExportOperation (position);
	}

	private void menuItemLogicalImageExportActionPerformed (ActionEvent e)
	{
		int position = getInsertPosition ();
		controller.addCaseLogicalImageExportOperation (position);
	}

	private void menuItemReloadItemsActionPerformed (ActionEvent e)
	{
		int position = getInsertPosition ();
		controller.addReloadItemsOperation (position);
	}

	private void menuItemTagItemsActionPerformed (ActionEvent e)
	{
		int position = getInsertPosition ();
		controller.addTagItemsOperation (position);
	}

	private void menuItemReplaceItemsActionPerformed (ActionEvent e)
	{
		int position = getInsertPosition ();
		controller.addReplaceItemsOperation (position);
	}

	private void menuItemUseCaseActionPerformed (ActionEvent e)
	{
		int position = getInsertPosition ();
		controller.addUseCaseOperation (position);
	}

	private void menuItemGenerateDuplicateCustodiansFieldsActionPerformed (ActionEvent e)
	{
		int position = getInsertPosition ();
		controller.addGenerateDuplicateCustodiansFieldsOperation (position);
	}

	private void menuItemAddToCompoundCaseActionPerformed (ActionEvent e)
	{
		int position = getInsertPosition ();
		controller.addAddToCompoundCaseOperation (position);
	}

	private void menuItemCloseNuixActionPerformed (ActionEvent e)
	{
		int position = getInsertPosition ();
		controller.addCloseNuixOperation (position);
	}

	private void menuItemSetRelativityWorkspaceAndFolderActionPerformed (ActionEvent e)
	{
		int position = getInsertPosition ();
		controller.addSetRelativityWorkspaceAndFolderOperation (position);
	}

	private void menuItemUntagItemsActionPerformed (ActionEvent e)
	{
		int position = getInsertPosition ();
		controller.addUntagItemsOperation (position);
	}

	private void menuItemIncludeItemsActionPerformed (ActionEvent e)
	{
		int position = getInsertPosition ();
		controller.addIncludeItemsOperation (position);
	}

	private void menuItemRelativityMetadataOverlayActionPerformed (ActionEvent e)
	{
		int position = getInsertPosition ();
		controller.addRelativityMetadataOverlayOperation (position);
	}

	private void menuItemRelativityCsvOverlayActionPerformed (ActionEvent e)
	{
		int position = getInsertPosition ();
		controller.addRelativityCsvOverlayOperation (position);
	}

	private void menuItemDeleteProductionSetActionPerformed (ActionEvent e)
	{
		int position = getInsertPosition ();
		controller.addDeleteProductionSetOperation (position);
	}

	private void menuItemRemoveCustomMetadataActionPerformed (ActionEvent e)
	{
		int position = getInsertPosition ();
		controller.addRemoveCustomMetadataOperation (position);
	}

	private void menuItemAddItemsToDigestListActionPerformed (ActionEvent e)
	{
		int position = getInsertPosition ();
		controller.addAddItemsToDigestListOperation (position);
	}

	private void menuItemRemoveItemsFromDigestListActionPerformed (ActionEvent e)
	{
		int position = getInsertPosition ();
		controller.addRemoveItemsFromDigestListOperation (position);
	}

	private void menuItemDeleteDigestListActionPerformed (ActionEvent e)
	{
		int position = getInsertPosition ();
		controller.addDeleteDigestListOperation (position);
	}

	private void menuItemDigestListExportActionPerformed (ActionEvent e)
	{
		int position = getInsertPosition ();
		controller.addDigestListExportOperation (position);
	}

	private void menuItemDigestListImportActionPerformed (ActionEvent e)
	{
		int position = getInsertPosition ();
		controller.addDigestListImportOperation (position);
	}

	private void menuItemManageDigestListsActionPerformed (ActionEvent e)
	{
		int position = getInsertPosition ();
		controller.addManageDigestListsOperation (position);
	}

	private void menuItemSwitchLicenceActionPerformed (ActionEvent e)
	{
		int position = getInsertPosition ();
		controller.addSwitchLicenceOperation (position);
	}

	private void menuItemRelativityLoadfileUploadActionPerformed (ActionEvent e)
	{
		int position = getInsertPosition ();
		controller.addRelativityLoadfileUploadOperation (position);
	}

	private void menuItemWordListExportActionPerformed (ActionEvent e)
	{
		int position = getInsertPosition ();
		controller.addWordListExportOperation (position);
	}

	private void menuItemFindItemsWithWordsActionPerformed (ActionEvent e)
	{
		int position = getInsertPosition ();
		controller.addFindItemsWithWordsOperation (position);
	}

	private void menuItemCloseCaseActionPerformed (ActionEvent e)
	{
		int position = getInsertPosition ();
		controller.addCloseCaseOperation (position);
	}

	private void menuItemPopulateBinaryStoreActionPerformed (ActionEvent e)
	{
		int position = getInsertPosition ();
		controller.addPopulateBinaryStoreOperation (position);
	}

	private void menuItemDeleteItemsActionPerformed (ActionEvent e)
	{
		int position = getInsertPosition ();
		controller.addDeleteItemsOperation (position);
	}

	private void menuItemRemoveFromItemSetActionPerformed (ActionEvent e)
	{
		int position = getInsertPosition ();
		controller.addRemoveFromItemSetOperation (position);
	}

	private void menuItemDeleteItemSetActionPerformed (ActionEvent e)
	{
		int position = getInsertPosition ();
		controller.addDeleteItemSetOperation (position);
	}

	private void menuItemDateRangeFilterActionPerformed (ActionEvent e)
	{
		int position = getInsertPosition ();
		controller.addDateRangeFilterOperation (position);
	}

	private void menuItemRescanEvidenceRepositoriesActionPerformed (ActionEvent e)
	{
		int position = getInsertPosition ();
		controller.addRescanEvidenceRepositoriesOperation (position);
	}

	private void menuItemAddEvidenceRepositoryActionPerformed (ActionEvent e)
	{
		int position = getInsertPosition ();
		controller.addEvidenceRepositoryOperation (position);
	}

	private void menuItemRedactTextActionPerformed (ActionEvent e)
	{
		int position = getInsertPosition ();
		controller.addRedactTextOperation (position);
	}

	private void menuItemRelativityListDocumentsActionPerformed (ActionEvent e)
	{
		int position = getInsertPosition ();
		controller.addRelativityListDocumentsOperation (position);
	}

	private void menuItemEnableDisableActionPerformed (ActionEvent e)
	{
		int[] selectedrows = tableWorkflow.getSelectedRows ();
		controller.toggleEnabled (selectedrows);
		// updateSelection runs after the controller call, because the item texts and enabled
		// states it sets depend on the operations' new disabled flags. The popup's single toggle
		// item and the Edit menu's toggle item share this same path.
		updateSelection ();
	}

	private void menuItemEnableActionPerformed (ActionEvent e)
	{
		int[] selectedrows = tableWorkflow.getSelectedRows ();
		// Enable and Disable pass one fixed state for all selected rows, whatever their current
		// flags are, and then refresh the menus to match.
		controller.setEnabled (selectedrows, true);
		updateSelection ();
	}

	private void menuItemDisableActionPerformed (ActionEvent e)
	{
		int[] selectedrows = tableWorkflow.getSelectedRows ();
		controller.setEnabled (selectedrows, false);
		updateSelection ();
	}

	private void menuItemToggleEnabledActionPerformed (ActionEvent e)
	{
		int[] selectedrows = tableWorkflow.getSelectedRows ();
		controller.toggleEnabled (selectedrows);
		updateSelection ();
	}

	private void menuItemRelativityCreateFoldersActionPerformed (ActionEvent e)
	{
		int position = getInsertPosition ();
		controller.addRelativityCreateFoldersOperation (position);
	}

	private void menuItemRunExternalApplicationActionPerformed (ActionEvent e)
	{
		int position = getInsertPosition ();
		controller.addRunExternalApplicationOperation (position);
	}

	private void menuItemMetadataToSqlActionPerformed (ActionEvent e)
	{
		int position = getInsertPosition ();
		controller.addMetadataToSqlOperation (position);
	}

	private void menuItemRelativityQueryPropertyActionPerformed ()
	{
		int position = getInsertPosition ();
		controller.addRelativityQueryPropertyOperation (position);
	}

	private void menuItemQueryFromSqlActionPerformed (ActionEvent e)
	{
		int position = getInsertPosition ();
		controller.addQueryFromSqlOperation (position);
	}

	private void menuItemAddItemsToClusterRunActionPerformed (ActionEvent e)
	{
		int position = getInsertPosition ();
		controller.addAddItemsToClusterRunOperation (position);
	}

	private void menuSqlCommandActionPerformed (ActionEvent e)
	{
		int position = getInsertPosition ();
		controller.addSqlCommandOperation (position);
	}

	private void menuItemExportItemsActionPerformed (ActionEvent e)
	{
		int position = getInsertPosition ();
		controller.addExportItemsOperation (position);
	}

	private void menuItemSetDiscoverCaseActionPerformed (ActionEvent e)
	{
		int position = getInsertPosition ();
		controller.addSetDiscoverCaseOperation (position);
	}

	private void menuItemPromoteToDiscoverActionPerformed (ActionEvent e)
	{
		int position = getInsertPosition ();
		controller.addPromoteToDiscoverOperation (position);
	}

	private void menuItemAssociateGoogleVaultMetadataActionPerformed (ActionEvent e)
	{
		int position = getInsertPosition ();
		controller.addAssociateGoogleVaultMetadata (position);
	}

	private void menuItemAssignDataSetMetadataActionPerformed (ActionEvent e)
	{
		int position = getInsertPosition ();
		controller.addAssignDataSetMetadata (position);
	}

	private void menuItemPlaceholderActionPerformed (ActionEvent e)
	{
		int position = getInsertPosition ();
		controller.addPlaceholder (position);
	}

	/**
	 * This handler and the mouse, key and focus handlers below only report user activity to the
	 * controller; none of them changes the form.
	 */
	private void thisWindowActivated (WindowEvent e)
	{
		controller.handleUserActivity ();
	}

	private void thisMouseClicked (MouseEvent e)
	{
		controller.handleUserActivity ();
	}

	private void thisKeyPressed (KeyEvent e)
	{
		controller.handleUserActivity ();
	}

	private void thisWindowGainedFocus (WindowEvent e)
	{
		controller.handleUserActivity ();
	}

	private void thisWindowLostFocus (WindowEvent e)
	{
		controller.handleUserActivity ();
	}

	private void thisWindowClosed (WindowEvent e)
	{
	}

	private void panelEditorPanelHostMouseClicked (MouseEvent e)
	{
		controller.handleUserActivity ();
	}

	private void menuItemScanCaseStatisticsActionPerformed (ActionEvent e)
	{
		int position = getInsertPosition ();
		controller.addComputeCaseStatistics (position);
	}

	private void menuItemSaveWorkflowReportActionPerformed (ActionEvent e)
	{
		requestFocus ();
		controller.saveWorkflowReportAs ();
	}

	private void menuItemCompareWithWorkflowActionPerformed (ActionEvent e)
	{
		requestFocus ();
		controller.compareWithWorkflow ();
	}

	/**
	 * Requests user to confirm making action(s) skippable.
	 *
	 * @return true if user confirmed, and false if Cancel.
	 */
	private boolean confirmMakeSkippable ()
	{
		// Option index 0 is the confirming button and index 1 is Cancel. showOptionDialog returns
		// the chosen index, or CLOSED_OPTION (-1) when the dialog is closed, so only a click on
		// the first button counts as confirmation.
		String[] options =
			{
				iu.getString ("General.Buttons.MakeSkippable"), //
				iu.getString ("Options.Cancel") //
			};
		// The dialog is modal and centered on this window, uses the current window title as its
		// title, and has options[0] as its initially focused button.
		int userResponse = JOptionPane.showOptionDialog (this, //
			iu.getString ("MakeSkippableDialog.ConfirmMessage"), //
			getTitle (), //
			JOptionPane.DEFAULT_OPTION, //
			JOptionPane.QUESTION_MESSAGE, //
			null, // icon
			options, options[0]);
		return userResponse == 0;
	}

	private void menuItemMakeSkippableActionPerformed (ActionEvent e)
	{
		// Turning skippable on asks for confirmation first. Removing it, in the next handler,
		// applies directly without a dialog.
		if (!confirmMakeSkippable ())
			return;

		int[] selectedrows = tableWorkflow.getSelectedRows ();
		controller.setSkippable (selectedrows, true);
		updateSelection ();
	}

	private void menuItemRemoveSkippableActionPerformed (ActionEvent e)
	{
		int[] selectedrows = tableWorkflow.getSelectedRows ();
		controller.setSkippable (selectedrows, false);
		updateSelection ();
	}

	private void menuItemMakeRemoveSkippableActionPerformed (ActionEvent e)
	{
		// The dialog appears only when the single selected operation is not yet skippable, that
		// is, when the toggle is about to switch it on; switching it off goes through without
		// asking. getSelectedOperation returns non-null only when exactly one row is selected, and
		// that is the only case in which updateSelection enables this popup item.
		if (!getSelectedOperation ().skippable && !confirmMakeSkippable ())
			return;

		int[] selectedrows = tableWorkflow.getSelectedRows ();
		controller.toggleSkippable (selectedrows);
		updateSelection ();
	}

	/**
	 * Show confirmation dialog for setting an action as Soft Fail.
	 *
	 * @return true if user answered Soft Fail, and false if Cancel.
	 */
	private boolean confirmErrorModeSoftFail ()
	{
		String[] options =
			{
				iu.getString ("General.Buttons.SetSoftFail"), //
				iu.getString ("Options.Cancel") };

		int userResponse = JOptionPane.showOptionDialog (this, //
			iu.getString ("SetSoftFail.ConfirmMessage"), //
			getTitle (), //
			JOptionPane.DEFAULT_OPTION, //
			JOptionPane.QUESTION_MESSAGE, //
			null, // icon
			options, options[0]);
		return userResponse == 0;
	}

	private void menuItemContinueOnErrorActionPerformed (ActionEvent e)
	{
		// Soft fail is confirmed before it is set, while stop-on-error (next handler) is applied
		// directly. Both pass their state for all selected rows and refresh the menus afterwards.
		if (!confirmErrorModeSoftFail ())
			return;

		int[] selectedrows = tableWorkflow.getSelectedRows ();
		controller.setErrorMode (selectedrows, true);
		updateSelection ();
	}

	private void menuItemStopOnErrorActionPerformed (ActionEvent e)
	{
		int[] selectedrows = tableWorkflow.getSelectedRows ();
		controller.setErrorMode (selectedrows, false);
		updateSelection ();
	}

	private void menuItemContinueStopOnErrorActionPerformed (ActionEvent e)
	{
		// softFail is a Boolean that may be null, and Boolean.TRUE.equals treats null like false.
		// The dialog therefore appears whenever the toggle would switch soft fail on. When
		// getSelectedOperation returns null, the check is skipped and the toggle runs without
		// asking.
		if (getSelectedOperation () != null && !Boolean.TRUE.equals (getSelectedOperation ().softFail) && !confirmErrorModeSoftFail ())
			return;

		int[] selectedrows = tableWorkflow.getSelectedRows ();
		controller.toggleErrorMode (selectedrows);
		updateSelection ();
	}

	private void menuItemFindActionPerformed (ActionEvent e)
	{
		//If it's a Script operation, find in the Script panel
		OperationEditorPanel editorPanel = (OperationEditorPanel) getSelectedOperation ().editorPanel;
		// Find, Replace and Go To are enabled only while selectOperation shows a ScriptOperation,
		// and getSelectedOperation needs exactly one selected row. The instanceof check turns the
		// action into a no-op for any other editor.
		if (editorPanel instanceof ScriptPanel)
		{
			ScriptPanel scriptPanel = (ScriptPanel) editorPanel;
			scriptPanel.findText ();
		}
	}

	private void menuItemReplaceActionPerformed (ActionEvent e)
	{
		//If it's a Script operation, replace in the Script panel
		OperationEditorPanel editorPanel = (OperationEditorPanel) getSelectedOperation ().editorPanel;
		if (editorPanel instanceof ScriptPanel)
		{
			ScriptPanel scriptPanel = (ScriptPanel) editorPanel;
			scriptPanel.replaceText ();
		}
	}

	private void menuItemGoToActionPerformed (ActionEvent e)
	{
		//If it's a Script operation, go to line in the Script panel
		OperationEditorPanel editorPanel = (OperationEditorPanel) getSelectedOperation ().editorPanel;
		if (editorPanel instanceof ScriptPanel)
		{
			ScriptPanel scriptPanel = (ScriptPanel) editorPanel;
			scriptPanel.gotoLine ();
		}
	}

	private void menuItemRelativityImagesOverlayActionPerformed (ActionEvent e)
	{
		int position = getInsertPosition ();
		controller.addRelativityImagesOverlayOperation (position);
	}

	private void menuItemSetBrainspaceDatasetActionPerformed (ActionEvent e)
	{
		int position = getInsertPosition ();
		controller.addSetBrainspaceDatasetOperation (position);
	}

	private void menuItemBuildBrainspaceDatasetActionPerformed (ActionEvent e)
	{
		int position = getInsertPosition ();
		controller.addBrainspaceBuildDatasetOperation (position);
	}

	private void menuItemPromoteToBrainspaceActionPerformed (ActionEvent e)
	{
		int position = getInsertPosition ();
		controller.addBrainspaceLoadItemsOperation (position);
	}

	private void menuItemRetrieveFromBrainspaceActionPerformed (ActionEvent e)
	{
		int position = getInsertPosition ();
		controller.addBrainspaceRetrieveMetadataOperation (position);
	}

	private void menuItemPropagateTagsToBrainspaceActionPerformed (ActionEvent e)
	{
		int position = getInsertPosition ();
		controller.addBrainspacePropagateTagsOperation (position);
	}

	private void menuItemRelativityConfigureWorkspaceActionPerformed (ActionEvent e)
	{
		int position = getInsertPosition ();
		controller.addRelativityConfigureWorkspaceOperation (position);
	}

	private void menuItemRelativityScriptActionPerformed (ActionEvent e)
	{
		int position = getInsertPosition ();
		controller.addRelativityScriptOperation (position);
	}

	private void menuItemRelativityCreateClientActionPerformed (ActionEvent e)
	{
		int position = getInsertPosition ();
		controller.addRelativityCreateClientOperation (position);
	}

	private void menuItemRelativityCreateMatterActionPerformed (ActionEvent e)
	{
		int position = getInsertPosition ();
		controller.addRelativityCreateMatterOperation (position);
	}

	private void menuItemCreateRelativityGroupActionPerformed (ActionEvent e)
	{
		int position = getInsertPosition ();
		controller.addRelativityCreateGroupOperation (position);
	}

	private void menuItemAddNativeOcrImagesActionPerformed (ActionEvent e)
	{
		int position = getInsertPosition ();
		controller.addNativeOcrImagesOperation (position);
	}

	private void menuItemNativeOcrConfigurationActionPerformed (ActionEvent e)
	{
		int position = getInsertPosition ();
		controller.addNativeOcrConfigurationOperation (position);
	}

	private void menuItemDeleteRelativityScriptActionPerformed (ActionEvent e)
	{
		int position = getInsertPosition ();
		controller.addRelativityDeleteScriptOperation (position);
	}

	private void menuItemAddRelativityScriptActionPerformed (ActionEvent e)
	{
		int position = getInsertPosition ();
		controller.addRelativityAddScriptOperation (position);
	}

	private void menuItemNativeOcrItemsActionPerformed (ActionEvent e)
	{
		int position = getInsertPosition ();
		controller.addNativeOcrItemsOperation (position);
	}

	private void menuItemManageRelativityDtSearchActionPerformed (ActionEvent e)
	{
		int position = getInsertPosition ();
		controller.addRelativityManageDtSearchOperation (position);
	}

	private void menuItemParametersGuideActionPerformed (ActionEvent e)
	{
		FileUtils.showHelp ("", "parameters-guide");
	}

	private void menuItemCallApiActionPerformed (ActionEvent e)
	{
		int position = getInsertPosition ();
		controller.addCallApiOperation (position);
	}

	private void manageRelativityWorkspaceGroups (ActionEvent e)
	{
		int position = getInsertPosition ();
		controller.addRelativityManageWorkspaceGroupsOperation (position);
	}

	private void menuItemAzureContainerDownloadActionPerformed (ActionEvent e)
	{
		int position = getInsertPosition ();
		controller.addAzureContainerDownloadOperation (position);
	}

	private void menuItemConvertPurviewExportActionPerformed (ActionEvent e)
	{
		int position = getInsertPosition ();
		controller.addConvertPurviewExportOperation (position);
	}

	private void menuItemPowerShellActionPerformed (ActionEvent e)
	{
		int position = getInsertPosition ();
		controller.addPowerShellOperation (position);
	}

	private void menuItemCreateRelativityUsers (ActionEvent e)
	{
		int position = getInsertPosition ();
		controller.addRelativityCreateUsersOperation (position);
	}

	private void menuItemManageRelativityUsersActionPerformed (ActionEvent e)
	{
		int position = getInsertPosition ();
		controller.addRelativityManageUsersOperation (position);
	}

	private void menuItemManageRelativityGroupUsersActionPerformed (ActionEvent e)
	{
		int position = getInsertPosition ();
		controller.addRelativityManageGroupUsers (position);
	}

	private void initComponents ()
	{
		// The designer texts come from the "internationalization.WorkflowUiText" bundle, loaded
		// once here. A missing key throws MissingResourceException during construction, which
		// aborts building the window.
		ResourceBundle bundle = ResourceBundle.getBundle ("internationalization.WorkflowUiText");
		// Every component is created before any is configured, so each section below can add
		// components that are built in another section.
		menuBar = new JMenuBar ();
		menuFile = new JMenu ();
		menuItemNew = new JMenuItem ();
		menuItemOpen = new JMenuItem ();
		menuItemOpenAppend = new JMenuItem ();
		menuItemCompareWithWorkflow = new JMenuItem ();
		menuItemSave = new JMenuItem ();
		menuItemSaveAs = new JMenuItem ();
		menuItemSaveWorkflowReport = new JMenuItem ();
		menuItemWorkflowExecution = new JMenuItem ();
		menuItemExit = new JMenuItem ();
		menuEdit = new JMenu ();
		menuAddAction = new JMenu ();
		menuConfiguration = new JMenu ();
		menuItemSetConfiguration = new JMenuItem ();
		menuItemUseCase = new JMenuItem ();
		menuItemAddToCompoundCase = new JMenuItem ();
		menuItemCloseCase = new JMenuItem ();
		menuItemCloseNuix = new JMenuItem ();
		menuItemSwitchLicence = new JMenuItem ();
		menuItemPlaceholder = new JMenuItem ();
		menuAddEvidence = new JMenu ();
		menuItemAddEvidence = new JMenuItem ();
		menuItemAddEvidenceRepository = new JMenuItem ();
		menuItemRescanEvidenceRepositories = new JMenuItem ();
		menuExclusions = new JMenu ();
		menuItemExcludeItems = new JMenuItem ();
		menuItemIncludeItems = new JMenuItem ();
		menuItemSets = new JMenu ();
		menuItemAddItemSet = new JMenuItem ();
		menuItemRemoveFromItemSet = new JMenuItem ();
		menuItemDeleteItemSet = new JMenuItem ();
		menuDigestLists = new JMenu ();
		menuItemAddItemsToDigestList = new JMenuItem ();
		menuItemRemoveItemsFromDigestList = new JMenuItem ();
		menuItemManageDigestLists = new JMenuItem ();
		menuItemDeleteDigestList = new JMenuItem ();
		menuItemDigestListImport = new JMenuItem ();
		menuItemDigestListExport = new JMenuItem ();
		menuSearchingTaggingMetadata = new JMenu ();
		menuItemDetectAndAssignCustodians = new JMenuItem ();
		menuItemAddSearchAndTag = new JMenuItem ();
		menuItemAddSearchAndAssignCustodians = new JMenuItem ();
		menuItemTagItems = new JMenuItem ();
		menuItemUntagItems = new JMenuItem ();
		menuItemMatchItems = new JMenuItem ();
		menuItemDateRangeFilter = new JMenuItem ();
		menuItemFindItemsWithWords = new JMenuItem ();
		menuItemFilterEmails = new JMenuItem ();
		menuItemDetectAttachmentImpliedEmails = new JMenuItem ();
		menuItemAddOCR = new JMenuItem ();
		menuItemNativeOcrConfiguration = new JMenuItem ();
		menuItemNativeOcrItems = new JMenuItem ();
		menuItemAddNativeOcrImages = new JMenuItem ();
		menuItemAssignCustomMetadata = new JMenuItem ();
		menuItemAssignDataSetMetadata = new JMenuItem ();
		menuItemAssociateGoogleVaultMetadata = new JMenuItem ();
		menuItemRemoveCustomMetadata = new JMenuItem ();
		menuItemAddItemsToClusterRun = new JMenuItem ();
		menuItemMetadataToSql = new JMenuItem ();
		menuItemQueryFromSql = new JMenuItem ();
		menuReloadReplace = new JMenu ();
		menuItemReloadItems = new JMenuItem ();
		menuItemReplaceItems = new JMenuItem ();
		menuItemDeleteItems = new JMenuItem ();
		menuItemReplaceText = new JMenuItem ();
		menuItemAddRemoveText = new JMenuItem ();
		menuItemRedactText = new JMenuItem ();
		menuItemPopulateBinaryStore = new JMenuItem ();
		menuGenerateFields = new JMenu ();
		menuItemGenerateDuplicateFields = new JMenuItem ();
		menuItemGenerateDuplicateCustodiansFields = new JMenuItem ();
		menuItemGenerateDomainFields = new JMenuItem ();
		menuItemGeneratePrintedImages = new JMenuItem ();
		menuExport = new JMenu ();
		menuItemAddToProductionSet = new JMenuItem ();
		menuItemDeleteProductionSet = new JMenuItem ();
		menuItemAddLegalExport = new JMenuItem ();
		menuItemSetDiscoverCase = new JMenuItem ();
		menuItemPromoteToDiscover = new JMenuItem ();
		menuItemSetBrainspaceDataset = new JMenuItem ();
		menuItemPromoteToBrainspace = new JMenuItem ();
		menuItemBuildBrainspaceDataset = new JMenuItem ();
		menuItemPropagateTagsToBrainspace = new JMenuItem ();
		menuItemRetrieveFromBrainspace = new JMenuItem ();
		menuItemCaseSubsetExport = new JMenuItem ();
		menuItemExportItems = new JMenuItem ();
		menuItemLogicalImageExport = new JMenuItem ();
		menuItemMetadataExport = new JMenuItem ();
		menuItemWordListExport = new JMenuItem ();
		menuItemAzureContainerDownload = new JMenuItem ();
		menuItemConvertPurviewExport = new JMenuItem ();
		menuRelativity = new JMenu ();
		menuItemSetRelativityWorkspaceAndFolder = new JMenuItem ();
		menuItemRelativityCreateClient = new JMenuItem ();
		menuItemRelativityCreateMatter = new JMenuItem ();
		menuItemRelativityConfigureWorkspace = new JMenuItem ();
		menuItemCreateRelativityGroup = new JMenuItem ();
		menuItemManageRelativityWorkspaceGroups = new JMenuItem ();
		menuItemCreateRelativityUsers = new JMenuItem ();
		menuItemManageRelativityUsers = new JMenuItem ();
		menuItemManageRelativityGroupUsers = new JMenuItem ();
		menuItemRelativityCreateFolders = new JMenuItem ();
		menuItemRelativityLoadfileUpload = new JMenuItem ();
		menuItemRelativityImagesOverlay = new JMenuItem ();
		menuItemRelativityCsvOverlay = new JMenuItem ();
		menuItemRelativityQueryProperty = new JMenuItem ();
		menuItemRelativityListDocuments = new JMenuItem ();
		menuItemRelativityMetadataOverlay = new JMenuItem ();
		menuItemAddRelativityScript = new JMenuItem ();
		menuItemRelativityScript = new JMenuItem ();
		menuItemDeleteRelativityScript = new JMenuItem ();
		menuItemManageRelativityDtSearch = new JMenuItem ();
		menuReporting = new JMenu ();
		menuItemAddNotification = new JMenuItem ();
		menuItemProcessingReport = new JMenuItem ();
		menuItemTreeSizeReport = new JMenuItem ();
		menuItemScanCaseStatistics = new JMenuItem ();
		menuExternalCommand = new JMenu ();
		menuItemCallApi = new JMenuItem ();
		menuItemRunExternalApplication = new JMenuItem ();
		menuItemScript = new JMenuItem ();
		menuItemPowerShell = new JMenuItem ();
		menuSqlCommand = new JMenuItem ();
		menuItemCut = new JMenuItem ();
		menuItemCopy = new JMenuItem ();
		menuItemPaste = new JMenuItem ();
		menuItemRemoveAction = new JMenuItem ();
		menuItemFind = new JMenuItem ();
		menuItemReplace = new JMenuItem ();
		menuItemGoTo = new JMenuItem ();
		menuItemMoveToTop = new JMenuItem ();
		menuItemMoveUp = new JMenuItem ();
		menuItemMoveDown = new JMenuItem ();
		menuItemMoveToBottom = new JMenuItem ();
		menuItemEnable = new JMenuItem ();
		menuItemDisable = new JMenuItem ();
		menuItemToggleEnabled = new JMenuItem ();
		menuItemMakeSkippable = new JMenuItem ();
		menuItemRemoveSkippable = new JMenuItem ();
		menuItemContinueOnError = new JMenuItem ();
		menuItemStopOnError = new JMenuItem ();
		menuItemOptions = new JMenuItem ();
		menuHelp = new JMenu ();
		menuItemHelpTopics = new JMenuItem ();
		menuItemParametersGuide = new JMenuItem ();
		menuItemAbout = new JMenuItem ();
		menuItemCheckForUpdates = new JMenuItem ();
		menuItemBenchmark = new JMenuItem ();
		splitPane = new JSplitPane ();
		panelWorkflow = new JPanel ();
		labelWorkflow = new JLabel ();
		scrollPaneWorkflow = new JScrollPane ();
		tableWorkflow = new JTable ();
		scrollPaneIntro = new JScrollPane ();
		textAreaBlank = new JTextArea ();
		panelStatus = new JPanel ();
		labelMode = new JLabel ();
		popupMenuWorkflow = new JPopupMenu ();
		menuItemCut2 = new JMenuItem ();
		menuItemCopy2 = new JMenuItem ();
		menuItemPaste2 = new JMenuItem ();
		menuItemRemoveAction2 = new JMenuItem ();
		menuItemMoveToTop2 = new JMenuItem ();
		menuItemMoveUp2 = new JMenuItem ();
		menuItemMoveDown2 = new JMenuItem ();
		menuItemMoveToBottom2 = new JMenuItem ();
		menuItemEnableDisable = new JMenuItem ();
		menuItemMakeRemoveSkippable = new JMenuItem ();
		menuItemContinueStopOnError = new JMenuItem ();
		panelEditorPanelHost = new JPanel ();
		scrollPaneEditorPanelHost = new JScrollPane ();
		panelEditor = new JPanel ();

		//======== this ========
		setIconImage (new ImageIcon (getClass ().getResource ("/icons/Logo.png")).getImage ());
		// The window icon is read from the classpath and the initial title from the bundle.
		// setNewWorkflow, setWorkflowName and updateOperationListView replace the title once a
		// workflow is shown.
		setTitle (bundle.getString ("WorkflowDesignerForm.this.title"));
		setBackground (SystemColor.menu);
		// Window events are routed to the this* methods. Activation reports user activity, closing
		// runs the controller's exit path, and the closed event does nothing.
		addWindowListener (new WindowAdapter ()
		{
			@Override
			public void windowActivated (WindowEvent e)
			{
				thisWindowActivated (e);
			}

			@Override
			public void windowClosed (WindowEvent e)
			{
				thisWindowClosed (e);
			}

			@Override
			public void windowClosing (WindowEvent e)
			{
				thisWindowClosing (e);
			}
		});
		// Clicks, key presses and focus changes on the frame itself are routed to handlers that
		// only report user activity to the controller.
		addMouseListener (new MouseAdapter ()
		{
			@Override
			public void mouseClicked (MouseEvent e)
			{
				thisMouseClicked (e);
			}
		});
		addKeyListener (new KeyAdapter ()
		{
			@Override
			public void keyPressed (KeyEvent e)
			{
				thisKeyPressed (e);
			}
		});
		addWindowFocusListener (new WindowAdapter ()
		{
			@Override
			public void windowGainedFocus (WindowEvent e)
			{
				thisWindowGainedFocus (e);
			}

			@Override
			public void windowLostFocus (WindowEvent e)
			{
				thisWindowLostFocus (e);
			}
		});
		Container contentPane = getContentPane ();
		// BorderLayout puts the split pane in the center, where it takes all remaining space, and
		// the status panel along the bottom edge.
		contentPane.setLayout (new BorderLayout ());

		//======== menuFile ========
		{
			// A mnemonic opens a menu with Alt plus its letter. Accelerators such as Ctrl+N fire
			// their item without opening the menu.
			menuFile.setText (bundle.getString ("WorkflowDesignerForm.menuFile.text"));
			menuFile.setMnemonic ('F');

			//---- menuItemNew ----
			menuItemNew.setText (bundle.getString ("WorkflowDesignerForm.menuItemNew.text"));
			menuItemNew.setMnemonic ('N');
			menuItemNew.setAccelerator (KeyStroke.getKeyStroke (KeyEvent.VK_N, InputEvent.CTRL_DOWN_MASK));
			menuItemNew.addActionListener (e -> menuItemNewActionPerformed (e));
			menuFile.add (menuItemNew);

			//---- menuItemOpen ----
			menuItemOpen.setText (bundle.getString ("WorkflowDesignerForm.menuItemOpen.text"));
			menuItemOpen.setMnemonic ('O');
			menuItemOpen.setAccelerator (KeyStroke.getKeyStroke (KeyEvent.VK_O, InputEvent.CTRL_DOWN_MASK));
			menuItemOpen.addActionListener (e -> menuItemOpenActionPerformed (e));
			menuFile.add (menuItemOpen);

			//---- menuItemOpenAppend ----
			menuItemOpenAppend.setText (bundle.getString ("WorkflowDesignerForm.menuItemOpenAppend.text"));
			menuItemOpenAppend.addActionListener (e -> menuItemOpenAppendActionPerformed (e));
			menuFile.add (menuItemOpenAppend);

			//---- menuItemCompareWithWorkflow ----
			menuItemCompareWithWorkflow.setText (bundle.getString ("WorkflowDesignerForm.menuItemCompareWithWorkflow.text"));
			menuItemCompareWithWorkflow.addActionListener (e -> menuItemCompareWithWorkflowActionPerformed (e));
			menuFile.add (menuItemCompareWithWorkflow);
			menuFile.addSeparator ();

			//---- menuItemSave ----
			menuItemSave.setText (bundle.getString ("WorkflowDesignerForm.menuItemSave.text"));
			menuItemSave.setMnemonic ('S');
			menuItemSave.addActionListener (e -> menuItemSaveActionPerformed (e));
			menuFile.add (menuItemSave);

			//---- menuItemSaveAs ----
			menuItemSaveAs.setText (bundle.getString ("WorkflowDesignerForm.menuItemSaveAs.text"));
			menuItemSaveAs.setMnemonic ('A');
			menuItemSaveAs.addActionListener (e -> menuItemSaveAsActionPerformed (e));
			menuFile.add (menuItemSaveAs);

			//---- menuItemSaveWorkflowReport ----
			menuItemSaveWorkflowReport.setText (bundle.getString ("WorkflowDesignerForm.menuItemSaveWorkflowReport.text"));
			menuItemSaveWorkflowReport.addActionListener (e -> menuItemSaveWorkflowReportActionPerformed (e));
			menuFile.add (menuItemSaveWorkflowReport);
			menuFile.addSeparator ();

			//---- menuItemWorkflowExecution ----
			menuItemWorkflowExecution.setText (bundle.getString ("WorkflowDesignerForm.menuItemWorkflowExecution.text"));
			menuItemWorkflowExecution.addActionListener (e -> menuItemWorkflowExecutionActionPerformed (e));
			menuFile.add (menuItemWorkflowExecution);
			menuFile.addSeparator ();

			//---- menuItemExit ----
			menuItemExit.setText (bundle.getString ("WorkflowDesignerForm.menuItemExit.text"));
			menuItemExit.setMnemonic ('X');
			menuItemExit.addActionListener (e -> menuItemExitActionPerformed (e));
			menuFile.add (menuItemExit);
		}
		menuBar.add (menuFile);

		//======== menuEdit ========
		{
			menuEdit.setText (bundle.getString ("WorkflowDesignerForm.menuEdit.text"));
			menuEdit.setMnemonic ('E');

			//======== menuAddAction ========
			{
				// Add Action nests one submenu per group of operation kinds. Every item inside it
				// is wired to one of the add handlers, so the new operation always goes just below
				// the current selection.
				menuAddAction.setText (bundle.getString ("WorkflowDesignerForm.menuAddAction.text"));
				menuAddAction.setMnemonic ('A');

				//======== menuConfiguration ========
				{
					menuConfiguration.setText (bundle.getString ("WorkflowDesignerForm.menuConfiguration.text"));

					//---- menuItemSetConfiguration ----
					menuItemSetConfiguration.setText (bundle.getString ("WorkflowDesignerForm.menuItemSetConfiguration.text"));
					menuItemSetConfiguration.addActionListener (e -> menuItemAddConfigurationActionPerformed (e));
					menuConfiguration.add (menuItemSetConfiguration);

					//---- menuItemUseCase ----
					menuItemUseCase.setText (bundle.getString ("WorkflowDesignerForm.menuItemUseCase.text"));
					// setSelectedIcon(null) clears only the selected-state icon; the normal icon
					// for this item is set in the constructor.
					menuItemUseCase.setSelectedIcon (null);
					menuItemUseCase.addActionListener (e -> menuItemUseCaseActionPerformed (e));
					menuConfiguration.add (menuItemUseCase);

					//---- menuItemAddToCompoundCase ----
					menuItemAddToCompoundCase.setText (bundle.getString ("WorkflowDesignerForm.menuItemAddToCompoundCase.text"));
					menuItemAddToCompoundCase.addActionListener (e -> menuItemAddToCompoundCaseActionPerformed (e));
					menuConfiguration.add (menuItemAddToCompoundCase);

					//---- menuItemCloseCase ----
					menuItemCloseCase.setText (bundle.getString ("WorkflowDesignerForm.menuItemCloseCase.text"));
					menuItemCloseCase.addActionListener (e -> menuItemCloseCaseActionPerformed (e));
					menuConfiguration.add (menuItemCloseCase);
					menuConfiguration.addSeparator ();

					//---- menuItemCloseNuix ----
					menuItemCloseNuix.setText (bundle.getString ("WorkflowDesignerForm.menuItemCloseNuix.text"));
					menuItemCloseNuix.addActionListener (e -> menuItemCloseNuixActionPerformed (e));
					menuConfiguration.add (menuItemCloseNuix);

					//---- menuItemSwitchLicence ----
					menuItemSwitchLicence.setText (bundle.getString ("WorkflowDesignerForm.menuItemSwitchLicence.text"));
					menuItemSwitchLicence.addActionListener (e -> menuItemSwitchLicenceActionPerformed (e));
					menuConfiguration.add (menuItemSwitchLicence);

					//---- menuItemPlaceholder ----
					menuItemPlaceholder.setText (bundle.getString ("WorkflowDesignerForm.menuItemPlaceholder.text"));
					menuItemPlaceholder.addActionListener (e -> menuItemPlaceholderActionPerformed (e));
					menuConfiguration.add (menuItemPlaceholder);
				}
				menuAddAction.add (menuConfiguration);

				//======== menuAddEvidence ========
				{
					menuAddEvidence.setText (bundle.getString ("WorkflowDesignerForm.menuAddEvidence.text"));

					//---- menuItemAddEvidence ----
					menuItemAddEvidence.setText (bundle.getString ("WorkflowDesignerForm.menuItemAddEvidence.text"));
					menuItemAddEvidence.addActionListener (e -> menuItemAddEvidenceActionPerformed (e));
					menuAddEvidence.add (menuItemAddEvidence);

					//---- menuItemAddEvidenceRepository ----
					menuItemAddEvidenceRepository.setText (bundle.getString ("WorkflowDesignerForm.menuItemAddEvidenceRepository.text"));
					menuItemAddEvidenceRepository.addActionListener (e -> menuItemAddEvidenceRepositoryActionPerformed (e));
					menuAddEvidence.add (menuItemAddEvidenceRepository);

					//---- menuItemRescanEvidenceRepositories ----
					menuItemRescanEvidenceRepositories.setText (bundle.getString ("WorkflowDesignerForm.menuItemRescanEvidenceRepositories.text"));
					menuItemRescanEvidenceRepositories.addActionListener (e -> menuItemRescanEvidenceRepositoriesActionPerformed (e));
					menuAddEvidence.add (menuItemRescanEvidenceRepositories);
				}
				menuAddAction.add (menuAddEvidence);

				//======== menuExclusions ========
				{
					menuExclusions.setText (bundle.getString ("WorkflowDesignerForm.menuExclusions.text"));

					//---- menuItemExcludeItems ----
					menuItemExcludeItems.setText (bundle.getString ("WorkflowDesignerForm.menuItemExcludeItems.text"));
					menuItemExcludeItems.addActionListener (e -> menuItemExcludeItemsActionPerformed (e));
					menuExclusions.add (menuItemExcludeItems);

					//---- menuItemIncludeItems ----
					menuItemIncludeItems.setText (bundle.getString ("WorkflowDesignerForm.menuItemIncludeItems.text"));
					menuItemIncludeItems.addActionListener (e -> menuItemIncludeItemsActionPerformed (e));
					menuExclusions.add (menuItemIncludeItems);
				}
				menuAddAction.add (menuExclusions);

				//======== menuItemSets ========
				{
					menuItemSets.setText (bundle.getString ("WorkflowDesignerForm.menuItemSets.text"));

					//---- menuItemAddItemSet ----
					menuItemAddItemSet.setText (bundle.getString ("WorkflowDesignerForm.menuItemAddItemSet.text"));
					menuItemAddItemSet.addActionListener (e -> menuItemAddItemSetActionPerformed (e));
					menuItemSets.add (menuItemAddItemSet);

					//---- menuItemRemoveFromItemSet ----
					menuItemRemoveFromItemSet.setText (bundle.getString ("WorkflowDesignerForm.menuItemRemoveFromItemSet.text"));
					menuItemRemoveFromItemSet.addActionListener (e -> menuItemRemoveFromItemSetActionPerformed (e));
					menuItemSets.add (menuItemRemoveFromItemSet);

					//---- menuItemDeleteItemSet ----
					menuItemDeleteItemSet.setText (bundle.getString ("WorkflowDesignerForm.menuItemDeleteItemSet.text"));
					menuItemDeleteItemSet.addActionListener (e -> menuItemDeleteItemSetActionPerformed (e));
					menuItemSets.add (menuItemDeleteItemSet);
				}
				menuAddAction.add (menuItemSets);

				//======== menuDigestLists ========
				{
					menuDigestLists.setText (bundle.getString ("WorkflowDesignerForm.menuDigestLists.text"));

					//---- menuItemAddItemsToDigestList ----
					menuItemAddItemsToDigestList.setText (bundle.getString ("WorkflowDesignerForm.menuItemAddItemsToDigestList.text"));
					menuItemAddItemsToDigestList.addActionListener (e -> menuItemAddItemsToDigestListActionPerformed (e));
					menuDigestLists.add (menuItemAddItemsToDigestList);

					//---- menuItemRemoveItemsFromDigestList ----
					menuItemRemoveItemsFromDigestList.setText (bundle.getString ("WorkflowDesignerForm.menuItemRemoveItemsFromDigestList.text"));
					menuItemRemoveItemsFromDigestList.addActionListener (e -> menuItemRemoveItemsFromDigestListActionPerformed (e));
					menuDigestLists.add (menuItemRemoveItemsFromDigestList);

					//---- menuItemManageDigestLists ----
					menuItemManageDigestLists.setText (bundle.getString ("WorkflowDesignerForm.menuItemManageDigestLists.text"));
					menuItemManageDigestLists.addActionListener (e -> menuItemManageDigestListsActionPerformed (e));
					menuDigestLists.add (menuItemManageDigestLists);

					//---- menuItemDeleteDigestList ----
					menuItemDeleteDigestList.setText (bundle.getString ("WorkflowDesignerForm.menuItemDeleteDigestList.text"));
					menuItemDeleteDigestList.addActionListener (e -> menuItemDeleteDigestListActionPerformed (e));
					menuDigestLists.add (menuItemDeleteDigestList);

					//---- menuItemDigestListImport ----
					menuItemDigestListImport.setText (bundle.getString ("WorkflowDesignerForm.menuItemDigestListImport.text"));
					menuItemDigestListImport.addActionListener (e -> menuItemDigestListImportActionPerformed (e));
					menuDigestLists.add (menuItemDigestListImport);

					//---- menuItemDigestListExport ----
					menuItemDigestListExport.setText (bundle.getString ("WorkflowDesignerForm.menuItemDigestListExport.text"));
					menuItemDigestListExport.addActionListener (e -> menuItemDigestListExportActionPerformed (e));
					menuDigestLists.add (menuItemDigestListExport);
				}
				menuAddAction.add (menuDigestLists);

				//======== menuSearchingTaggingMetadata ========
				{
					menuSearchingTaggingMetadata.setText (bundle.getString ("WorkflowDesignerForm.menuSearchingTaggingMetadata.text"));

					//---- menuItemDetectAndAssignCustodians ----
					menuItemDetectAndAssignCustodians.setText (bundle.getString ("WorkflowDesignerForm.menuItemDetectAndAssignCustodians.text"));
					menuItemDetectAndAssignCustodians.setActionCommand (bundle.getString ("WorkflowDesignerForm.menuItemDetectAndAssignCustodians.actionCommand"));
					menuItemDetectAndAssignCustodians
						.addActionListener (e -> menuItemAddDetectAndAssignCustodiansActionPerformed (e));
					menuSearchingTaggingMetadata.add (menuItemDetectAndAssignCustodians);

					//---- menuItemAddSearchAndTag ----
					menuItemAddSearchAndTag.setText (bundle.getString ("WorkflowDesignerForm.menuItemAddSearchAndTag.text"));
					menuItemAddSearchAndTag.addActionListener (e -> menuItemAddSearchAndTagActionPerformed (e));
					menuSearchingTaggingMetadata.add (menuItemAddSearchAndTag);

					//---- menuItemAddSearchAndAssignCustodians ----
					menuItemAddSearchAndAssignCustodians.setText (bundle.getString ("WorkflowDesignerForm.menuItemAddSearchAndAssignCustodians.text"));
					menuItemAddSearchAndAssignCustodians.addActionListener (e -> menuItemAddSearchAndAssignCustodiansActionPerformed (e));
					menuSearchingTaggingMetadata.add (menuItemAddSearchAndAssignCustodians);
					menuSearchingTaggingMetadata.addSeparator ();

					//---- menuItemTagItems ----
					menuItemTagItems.setText (bundle.getString ("WorkflowDesignerForm.menuItemTagItems.text"));
					menuItemTagItems.addActionListener (e -> menuItemTagItemsActionPerformed (e));
					menuSearchingTaggingMetadata.add (menuItemTagItems);

					//---- menuItemUntagItems ----
					menuItemUntagItems.setText (bundle.getString ("WorkflowDesignerForm.menuItemUntagItems.text"));
					menuItemUntagItems.addActionListener (e -> menuItemUntagItemsActionPerformed (e));
					menuSearchingTaggingMetadata.add (menuItemUntagItems);

					//---- menuItemMatchItems ----
					menuItemMatchItems.setText (bundle.getString ("WorkflowDesignerForm.menuItemMatchItems.text"));
					menuItemMatchItems.addActionListener (e -> menuItemMatchItemsActionPerformed (e));
					menuSearchingTaggingMetadata.add (menuItemMatchItems);
					menuSearchingTaggingMetadata.addSeparator ();

					//---- menuItemDateRangeFilter ----
					menuItemDateRangeFilter.setText (bundle.getString ("WorkflowDesignerForm.menuItemDateRangeFilter.text"));
					menuItemDateRangeFilter.addActionListener (e -> menuItemDateRangeFilterActionPerformed (e));
					menuSearchingTaggingMetadata.add (menuItemDateRangeFilter);

					//---- menuItemFindItemsWithWords ----
					menuItemFindItemsWithWords.setText (bundle.getString ("WorkflowDesignerForm.menuItemFindItemsWithWords.text"));
					menuItemFindItemsWithWords.addActionListener (e -> menuItemFindItemsWithWordsActionPerformed (e));
					menuSearchingTaggingMetadata.add (menuItemFindItemsWithWords);

					//---- menuItemFilterEmails ----
					menuItemFilterEmails.setText (bundle.getString ("WorkflowDesignerForm.menuItemFilterEmails.text"));
					menuItemFilterEmails.addActionListener (e -> menuItemFilterEmailsActionPerformed (e));
					menuSearchingTaggingMetadata.add (menuItemFilterEmails);

					//---- menuItemDetectAttachmentImpliedEmails ----
					menuItemDetectAttachmentImpliedEmails.setText (bundle.getString ("WorkflowDesignerForm.menuItemDetectAttachmentImpliedEmails.text"));
					menuItemDetectAttachmentImpliedEmails
						.addActionListener (e -> menuItemDetectAttachmentImpliedEmailsActionPerformed (e));
					menuSearchingTaggingMetadata.add (menuItemDetectAttachmentImpliedEmails);
					menuSearchingTaggingMetadata.addSeparator ();

					//---- menuItemAddOCR ----
					menuItemAddOCR.setText (bundle.getString ("WorkflowDesignerForm.menuItemAddOCR.text"));
					menuItemAddOCR.addActionListener (e -> menuItemAddOCRActionPerformed (e));
					menuSearchingTaggingMetadata.add (menuItemAddOCR);

					//---- menuItemNativeOcrConfiguration ----
					menuItemNativeOcrConfiguration.setText (bundle.getString ("WorkflowDesignerForm.menuItemNativeOcrConfiguration.text"));
					menuItemNativeOcrConfiguration.addActionListener (e -> menuItemNativeOcrConfigurationActionPerformed (e));
					menuSearchingTaggingMetadata.add (menuItemNativeOcrConfiguration);

					//---- menuItemNativeOcrItems ----
					menuItemNativeOcrItems.setText (bundle.getString ("WorkflowDesignerForm.menuItemNativeOcrItems.text"));
					menuItemNativeOcrItems.addActionListener (e -> menuItemNativeOcrItemsActionPerformed (e));
					menuSearchingTaggingMetadata.add (menuItemNativeOcrItems);

					//---- menuItemAddNativeOcrImages ----
					menuItemAddNativeOcrImages.setText (bundle.getString ("WorkflowDesignerForm.menuItemAddNativeOcrImages.text"));
					menuItemAddNativeOcrImages.addActionListener (e -> menuItemAddNativeOcrImagesActionPerformed (e));
					menuSearchingTaggingMetadata.add (menuItemAddNativeOcrImages);
					menuSearchingTaggingMetadata.addSeparator ();

					//---- menuItemAssignCustomMetadata ----
					menuItemAssignCustomMetadata.setText (bundle.getString ("WorkflowDesignerForm.menuItemAssignCustomMetadata.text"));
					// The null icon set here is replaced in the constructor, which runs after
					// initComponents and gives this item its own menu icon.
					menuItemAssignCustomMetadata.setIcon (null);
					menuItemAssignCustomMetadata.addActionListener (e -> menuItemAssignCustomMetadataActionPerformed (e));
					menuSearchingTaggingMetadata.add (menuItemAssignCustomMetadata);

					//---- menuItemAssignDataSetMetadata ----
					menuItemAssignDataSetMetadata.setText (bundle.getString ("WorkflowDesignerForm.menuItemAssignDataSetMetadata.text"));
					menuItemAssignDataSetMetadata.addActionListener (e -> menuItemAssignDataSetMetadataActionPerformed (e));
					menuSearchingTaggingMetadata.add (menuItemAssignDataSetMetadata);

					//---- menuItemAssociateGoogleVaultMetadata ----
					menuItemAssociateGoogleVaultMetadata
						.setText (bundle.getString ("WorkflowDesignerForm.menuItemAssociateGoogleVaultMetadata.text"));
					menuItemAssociateGoogleVaultMetadata.addActionListener (e -> menuItemAssociateGoogleVaultMetadataActionPerformed (e));
					menuSearchingTaggingMetadata.add (menuItemAssociateGoogleVaultMetadata);

					//---- menuItemRemoveCustomMetadata ----
					menuItemRemoveCustomMetadata.setText (bundle.getString ("WorkflowDesignerForm.menuItemRemoveCustomMetadata.text"));
					menuItemRemoveCustomMetadata.addActionListener (e -> menuItemRemoveCustomMetadataActionPerformed (e));
					menuSearchingTaggingMetadata.add (menuItemRemoveCustomMetadata);
					menuSearchingTaggingMetadata.addSeparator ();

					//---- menuItemAddItemsToClusterRun ----
					menuItemAddItemsToClusterRun.setText (bundle.getString ("WorkflowDesignerForm.menuItemAddItemsToClusterRun.text"));
					menuItemAddItemsToClusterRun.addActionListener (e -> menuItemAddItemsToClusterRunActionPerformed (e));
					menuSearchingTaggingMetadata.add (menuItemAddItemsToClusterRun);

					//---- menuItemMetadataToSql ----
					menuItemMetadataToSql.setText (bundle.getString ("WorkflowDesignerForm.menuItemMetadataToSql.text"));
					menuItemMetadataToSql.addActionListener (e -> menuItemMetadataToSqlActionPerformed (e));
					menuSearchingTaggingMetadata.add (menuItemMetadataToSql);

					//---- menuItemQueryFromSql ----
					menuItemQueryFromSql.setText (bundle.getString ("WorkflowDesignerForm.menuItemQueryFromSql.text"));
					menuItemQueryFromSql.addActionListener (e -> menuItemQueryFromSqlActionPerformed (e));
					menuSearchingTaggingMetadata.add (menuItemQueryFromSql);
				}
				menuAddAction.add (menuSearchingTaggingMetadata);

				//======== menuReloadReplace ========
				{
					menuReloadReplace.setText (bundle.getString ("WorkflowDesignerForm.menuReloadReplace.text"));

					//---- menuItemReloadItems ----
					menuItemReloadItems.setText (bundle.getString ("WorkflowDesignerForm.menuItemReloadItems.text"));
					menuItemReloadItems.addActionListener (e -> menuItemReloadItemsActionPerformed (e));
					menuReloadReplace.add (menuItemReloadItems);

					//---- menuItemReplaceItems ----
					menuItemReplaceItems.setText (bundle.getString ("WorkflowDesignerForm.menuItemReplaceItems.text"));
					menuItemReplaceItems.addActionListener (e -> menuItemReplaceItemsActionPerformed (e));
					menuReloadReplace.add (menuItemReplaceItems);

					//---- menuItemDeleteItems ----
					menuItemDeleteItems.setText (bundle.getString ("WorkflowDesignerForm.menuItemDeleteItems.text"));
					menuItemDeleteItems.addActionListener (e -> menuItemDeleteItemsActionPerformed (e));
					menuReloadReplace.add (menuItemDeleteItems);
					menuReloadReplace.addSeparator ();

					//---- menuItemReplaceText ----
					menuItemReplaceText.setText (bundle.getString ("WorkflowDesignerForm.menuItemReplaceText.text"));
					menuItemReplaceText.addActionListener (e -> menuItemReplaceTextActionPerformed (e));
					menuReloadReplace.add (menuItemReplaceText);

					//---- menuItemAddRemoveText ----
					menuItemAddRemoveText.setText (bundle.getString ("WorkflowDesignerForm.menuItemAddRemoveText.text"));
					menuItemAddRemoveText.addActionListener (e -> menuItemAddRemoveTextActionPerformed (e));
					menuReloadReplace.add (menuItemAddRemoveText);

					//---- menuItemRedactText ----
					menuItemRedactText.setText (bundle.getString ("WorkflowDesignerForm.menuItemRedactText.text"));
					menuItemRedactText.addActionListener (e -> menuItemRedactTextActionPerformed (e));
					menuReloadReplace.add (menuItemRedactText);
					menuReloadReplace.addSeparator ();

					//---- menuItemPopulateBinaryStore ----
					menuItemPopulateBinaryStore.setText (bundle.getString ("WorkflowDesignerForm.menuItemPopulateBinaryStore.text"));
					menuItemPopulateBinaryStore.addActionListener (e -> menuItemPopulateBinaryStoreActionPerformed (e));
					menuReloadReplace.add (menuItemPopulateBinaryStore);
				}
				menuAddAction.add (menuReloadReplace);

				//======== menuGenerateFields ========
				{
					menuGenerateFields.setText (bundle.getString ("WorkflowDesignerForm.menuGenerateFields.text"));

					//---- menuItemGenerateDuplicateFields ----
					menuItemGenerateDuplicateFields.setText (bundle.getString ("WorkflowDesignerForm.menuItemGenerateDuplicateFields.text"));
					menuItemGenerateDuplicateFields.addActionListener (e -> menuItemGenerateDuplicateFieldsActionPerformed (e));
					menuGenerateFields.add (menuItemGenerateDuplicateFields);

					//---- menuItemGenerateDuplicateCustodiansFields ----
					menuItemGenerateDuplicateCustodiansFields
						.setText (bundle.getString ("WorkflowDesignerForm.menuItemGenerateDuplicateCustodiansFields.text"));
					menuItemGenerateDuplicateCustodiansFields.addActionListener (e -> menuItemGenerateDuplicateCustodiansFieldsActionPerformed (e));
					menuGenerateFields.add (menuItemGenerateDuplicateCustodiansFields);

					//---- menuItemGenerateDomainFields ----
					menuItemGenerateDomainFields.setText (bundle.getString ("WorkflowDesignerForm.menuItemGenerateDomainFields.text"));
					menuItemGenerateDomainFields.addActionListener (e -> menuItemGenerateDomainFieldsActionPerformed (e));
					menuGenerateFields.add (menuItemGenerateDomainFields);

					//---- menuItemGeneratePrintedImages ----
					menuItemGeneratePrintedImages.setText (bundle.getString ("WorkflowDesignerForm.menuItemGeneratePrintedImages.text"));
					menuItemGeneratePrintedImages.addActionListener (e -> menuItemGeneratePrintedImagesActionPerformed (e));
					menuGenerateFields.add (menuItemGeneratePrintedImages);
				}
				menuAddAction.add (menuGenerateFields);

				//======== menuExport ========
				{
					menuExport.setText (bundle.getString ("WorkflowDesignerForm.menuExport.text"));

					//---- menuItemAddToProductionSet ----
					menuItemAddToProductionSet.setText (bundle.getString ("WorkflowDesignerForm.menuItemAddToProductionSet.text"));
					menuItemAddToProductionSet.addActionListener (e -> menuItemAddToProductionSetActionPerformed (e));
					menuExport.add (menuItemAddToProductionSet);

					//---- menuItemDeleteProductionSet ----
					menuItemDeleteProductionSet.setText (bundle.getString ("WorkflowDesignerForm.menuItemDeleteProductionSet.text"));
					menuItemDeleteProductionSet.addActionListener (e -> menuItemDeleteProductionSetActionPerformed (e));
					menuExport.add (menuItemDeleteProductionSet);

					//---- menuItemAddLegalExport ----
					menuItemAddLegalExport.setText (bundle.getString ("WorkflowDesignerForm.menuItemAddLegalExport.text"));
					menuItemAddLegalExport.setActionCommand (bundle.getString ("WorkflowDesignerForm.menuItemAddLegalExport.actionCommand"));
					menuItemAddLegalExport.addActionListener (e -> menuItemAddLegalExportActionPerformed (e));
					menuExport.add (menuItemAddLegalExport);
					menuExport.addSeparator ();

					//---- menuItemSetDiscoverCase ----
					menuItemSetDiscoverCase.setText (bundle.getString ("WorkflowDesignerForm.menuItemSetDiscoverCase.text"));
					menuItemSetDiscoverCase.addActionListener (e -> menuItemSetDiscoverCaseActionPerformed (e));
					menuExport.add (menuItemSetDiscoverCase);

					//---- menuItemPromoteToDiscover ----
					menuItemPromoteToDiscover.setText (bundle.getString ("WorkflowDesignerForm.menuItemPromoteToDiscover.text"));
					menuItemPromoteToDiscover.addActionListener (e -> menuItemPromoteToDiscoverActionPerformed (e));
					menuExport.add (menuItemPromoteToDiscover);
					menuExport.addSeparator ();

					//---- menuItemSetBrainspaceDataset ----
					menuItemSetBrainspaceDataset.setText (bundle.getString ("WorkflowDesignerForm.menuItemSetBrainspaceDataset.text"));
					menuItemSetBrainspaceDataset.addActionListener (e -> menuItemSetBrainspaceDatasetActionPerformed (e));
					menuExport.add (menuItemSetBrainspaceDataset);

					//---- menuItemPromoteToBrainspace ----
					menuItemPromoteToBrainspace.setText (bundle.getString ("WorkflowDesignerForm.menuItemPromoteToBrainspace.text"));
					menuItemPromoteToBrainspace.addActionListener (e -> menuItemPromoteToBrainspaceActionPerformed (e));
					menuExport.add (menuItemPromoteToBrainspace);

					//---- menuItemBuildBrainspaceDataset ----
					menuItemBuildBrainspaceDataset.setText (bundle.getString ("WorkflowDesignerForm.menuItemBuildBrainspaceDataset.text"));
					menuItemBuildBrainspaceDataset.addActionListener (e -> menuItemBuildBrainspaceDatasetActionPerformed (e));
					menuExport.add (menuItemBuildBrainspaceDataset);

					//---- menuItemPropagateTagsToBrainspace ----
					menuItemPropagateTagsToBrainspace.setText (bundle.getString ("WorkflowDesignerForm.menuItemPropagateTagsToBrainspace.text"));
					menuItemPropagateTagsToBrainspace.addActionListener (e -> menuItemPropagateTagsToBrainspaceActionPerformed (e));
					menuExport.add (menuItemPropagateTagsToBrainspace);

					//---- menuItemRetrieveFromBrainspace ----
					menuItemRetrieveFromBrainspace.setText (bundle.getString ("WorkflowDesignerForm.menuItemRetrieveFromBrainspace.text"));
					menuItemRetrieveFromBrainspace.addActionListener (e -> menuItemRetrieveFromBrainspaceActionPerformed (e));
					menuExport.add (menuItemRetrieveFromBrainspace);
					menuExport.addSeparator ();

					//---- menuItemCaseSubsetExport ----
					menuItemCaseSubsetExport.setText (bundle.getString ("WorkflowDesignerForm.menuItemCaseSubsetExport.text"));
					menuItemCaseSubsetExport.addActionListener (e -> menuItemCaseSubsetExportActionPerformed (e));
					menuExport.add (menuItemCaseSubsetExport);

					//---- menuItemExportItems ----
					menuItemExportItems.setText (bundle.getString ("WorkflowDesignerForm.menuItemExportItems.text"));
					menuItemExportItems.addActionListener (e -> menuItemExportItemsActionPerformed (e));
					menuExport.add (menuItemExportItems);

					//---- menuItemLogicalImageExport ----
					menuItemLogicalImageExport.setText (bundle.getString ("WorkflowDesignerForm.menuItemLogicalImageExport.text"));
					menuItemLogicalImageExport.addActionListener (e -> menuItemLogicalImageExportActionPerformed (e));
					menuExport.add (menuItemLogicalImageExport);

					//---- menuItemMetadataExport ----
					menuItemMetadataExport.setText (bundle.getString ("WorkflowDesignerForm.menuItemMetadataExport.text"));
					menuItemMetadataExport.addActionListener (e -> menuItemMetadataExportActionPerformed (e));
					menuExport.add (menuItemMetadataExport);

					//---- menuItemWordListExport ----
					menuItemWordListExport.setText (bundle.getString ("WorkflowDesignerForm.menuItemWordListExport.text"));
					menuItemWordListExport.addActionListener (e -> menuItemWordListExportActionPerformed (e));
					menuExport.add (menuItemWordListExport);
					menuExport.addSeparator ();

					//---- menuItemAzureContainerDownload ----
					menuItemAzureContainerDownload.setText ("Azure Container Download");
					menuItemAzureContainerDownload.addActionListener (e -> menuItemAzureContainerDownloadActionPerformed (e));
					menuExport.add (menuItemAzureContainerDownload);

					//---- menuItemConvertPurviewExport ----
					menuItemConvertPurviewExport.setText ("Convert Purview Export");
					menuItemConvertPurviewExport.addActionListener (e -> menuItemConvertPurviewExportActionPerformed (e));
					menuExport.add (menuItemConvertPurviewExport);
				}
				menuAddAction.add (menuExport);

				//======== menuRelativity ========
				{
					menuRelativity.setText ("Relativity");

					//---- menuItemSetRelativityWorkspaceAndFolder ----
					menuItemSetRelativityWorkspaceAndFolder
						.setText (bundle.getString ("WorkflowDesignerForm.menuItemSetRelativityWorkspaceAndFolder.text"));
					menuItemSetRelativityWorkspaceAndFolder.addActionListener (e -> menuItemSetRelativityWorkspaceAndFolderActionPerformed (e));
					menuRelativity.add (menuItemSetRelativityWorkspaceAndFolder);

					//---- menuItemRelativityCreateClient ----
					menuItemRelativityCreateClient.setText (bundle.getString ("WorkflowDesignerForm.menuItemRelativityCreateClient.text"));
					menuItemRelativityCreateClient.addActionListener (e -> menuItemRelativityCreateClientActionPerformed (e));
					menuRelativity.add (menuItemRelativityCreateClient);

					//---- menuItemRelativityCreateMatter ----
					menuItemRelativityCreateMatter.setText (bundle.getString ("WorkflowDesignerForm.menuItemRelativityCreateMatter.text"));
					menuItemRelativityCreateMatter.addActionListener (e -> menuItemRelativityCreateMatterActionPerformed (e));
					menuRelativity.add (menuItemRelativityCreateMatter);

					//---- menuItemRelativityConfigureWorkspace ----
					menuItemRelativityConfigureWorkspace.setText (bundle.getString ("WorkflowDesignerForm.menuItemRelativityConfigureWorkspace.text"));
					menuItemRelativityConfigureWorkspace.addActionListener (e -> menuItemRelativityConfigureWorkspaceActionPerformed (e));
					menuRelativity.add (menuItemRelativityConfigureWorkspace);
					menuRelativity.addSeparator ();

					//---- menuItemCreateRelativityGroup ----
					menuItemCreateRelativityGroup.setText (bundle.getString ("WorkflowDesignerForm.menuItemCreateRelativityGroup.text"));
					menuItemCreateRelativityGroup.addActionListener (e -> menuItemCreateRelativityGroupActionPerformed (e));
					menuRelativity.add (menuItemCreateRelativityGroup);

					//---- menuItemManageRelativityWorkspaceGroups ----
					menuItemManageRelativityWorkspaceGroups
						.setText (bundle.getString ("WorkflowDesignerForm.menuItemManageRelativityWorkspaceGroups.text"));
					menuItemManageRelativityWorkspaceGroups.addActionListener (e -> manageRelativityWorkspaceGroups (e));
					menuRelativity.add (menuItemManageRelativityWorkspaceGroups);

					//---- menuItemCreateRelativityUsers ----
					menuItemCreateRelativityUsers.setText (bundle.getString ("WorkflowDesignerForm.menuItemCreateRelativityUsers.text"));
					menuItemCreateRelativityUsers.addActionListener (e -> menuItemCreateRelativityUsers (e));
					menuRelativity.add (menuItemCreateRelativityUsers);

					//---- menuItemManageRelativityUsers ----
					menuItemManageRelativityUsers.setText (bundle.getString ("WorkflowDesignerForm.menuItemManageRelativityUsers.text"));
					menuItemManageRelativityUsers.addActionListener (e -> menuItemManageRelativityUsersActionPerformed (e));
					menuRelativity.add (menuItemManageRelativityUsers);

					//---- menuItemManageRelativityGroupUsers ----
					menuItemManageRelativityGroupUsers.setText (bundle.getString ("WorkflowDesignerForm.menuItemManageRelativityGroupUsers.text"));
					menuItemManageRelativityGroupUsers.addActionListener (e -> menuItemManageRelativityGroupUsersActionPerformed (e));
					menuRelativity.add (menuItemManageRelativityGroupUsers);
					menuRelativity.addSeparator ();

					//---- menuItemRelativityCreateFolders ----
					menuItemRelativityCreateFolders.setText (bundle.getString ("WorkflowDesignerForm.menuItemRelativityCreateFolders.text"));
					menuItemRelativityCreateFolders.addActionListener (e -> menuItemRelativityCreateFoldersActionPerformed (e));
					menuRelativity.add (menuItemRelativityCreateFolders);

					//---- menuItemRelativityLoadfileUpload ----
					menuItemRelativityLoadfileUpload.setText (bundle.getString ("WorkflowDesignerForm.menuItemRelativityLoadfileUpload.text"));
					menuItemRelativityLoadfileUpload.addActionListener (e -> menuItemRelativityLoadfileUploadActionPerformed (e));
					menuRelativity.add (menuItemRelativityLoadfileUpload);

					//---- menuItemRelativityImagesOverlay ----
					menuItemRelativityImagesOverlay.setText (bundle.getString ("WorkflowDesignerForm.menuItemRelativityImagesOverlay.text"));
					menuItemRelativityImagesOverlay.addActionListener (e -> menuItemRelativityImagesOverlayActionPerformed (e));
					menuRelativity.add (menuItemRelativityImagesOverlay);

					//---- menuItemRelativityCsvOverlay ----
					menuItemRelativityCsvOverlay.setText (bundle.getString ("WorkflowDesignerForm.menuItemRelativityCsvOverlay.text"));
					menuItemRelativityCsvOverlay.addActionListener (e -> menuItemRelativityCsvOverlayActionPerformed (e));
					menuRelativity.add (menuItemRelativityCsvOverlay);

					//---- menuItemRelativityQueryProperty ----
					menuItemRelativityQueryProperty.setText (bundle.getString ("WorkflowDesignerForm.menuItemRelativityQueryProperty.text"));
					// This listener drops the event, because its handler takes no parameters.
					menuItemRelativityQueryProperty.addActionListener (e -> menuItemRelativityQueryPropertyActionPerformed ());
					menuRelativity.add (menuItemRelativityQueryProperty);
					menuRelativity.addSeparator ();

					//---- menuItemRelativityListDocuments ----
					menuItemRelativityListDocuments.setText (bundle.getString ("WorkflowDesignerForm.menuItemRelativityListDocuments.text"));
					menuItemRelativityListDocuments.addActionListener (e -> menuItemRelativityListDocumentsActionPerformed (e));
					menuRelativity.add (menuItemRelativityListDocuments);

					//---- menuItemRelativityMetadataOverlay ----
					menuItemRelativityMetadataOverlay.setText (bundle.getString ("WorkflowDesignerForm.menuItemRelativityMetadataOverlay.text"));
					menuItemRelativityMetadataOverlay.addActionListener (e -> menuItemRelativityMetadataOverlayActionPerformed (e));
					menuRelativity.add (menuItemRelativityMetadataOverlay);
					menuRelativity.addSeparator ();

					//---- menuItemAddRelativityScript ----
					menuItemAddRelativityScript.setText (bundle.getString ("WorkflowDesignerForm.menuItemAddRelativityScript.text"));
					menuItemAddRelativityScript.addActionListener (e -> menuItemAddRelativityScriptActionPerformed (e));
					menuRelativity.add (menuItemAddRelativityScript);

					//---- menuItemRelativityScript ----
					menuItemRelativityScript.setText (bundle.getString ("WorkflowDesignerForm.menuItemRelativityScript.text"));
					menuItemRelativityScript.addActionListener (e -> menuItemRelativityScriptActionPerformed (e));
					menuRelativity.add (menuItemRelativityScript);

					//---- menuItemDeleteRelativityScript ----
					menuItemDeleteRelativityScript.setText (bundle.getString ("WorkflowDesignerForm.menuItemDeleteRelativityScript.text"));
					menuItemDeleteRelativityScript.addActionListener (e -> menuItemDeleteRelativityScriptActionPerformed (e));
					menuRelativity.add (menuItemDeleteRelativityScript);

					//---- menuItemManageRelativityDtSearch ----
					menuItemManageRelativityDtSearch.setText (bundle.getString ("WorkflowDesignerForm.menuItemManageRelativityDtSearch.text"));
					menuItemManageRelativityDtSearch.addActionListener (e -> menuItemManageRelativityDtSearchActionPerformed (e));
					menuRelativity.add (menuItemManageRelativityDtSearch);
				}
				menuAddAction.add (menuRelativity);

				//======== menuReporting ========
				{
					menuReporting.setText (bundle.getString ("WorkflowDesignerForm.menuReporting.text"));

					//---- menuItemAddNotification ----
					menuItemAddNotification.setText (bundle.getString ("WorkflowDesignerForm.menuItemAddNotification.text"));
					menuItemAddNotification.addActionListener (e -> menuItemAddNotificationActionPerformed (e));
					menuReporting.add (menuItemAddNotification);

					//---- menuItemProcessingReport ----
					menuItemProcessingReport.setText (bundle.getString ("WorkflowDesignerForm.menuItemProcessingReport.text"));
					menuItemProcessingReport.addActionListener (e -> menuItemReportingActionPerformed (e));
					menuReporting.add (menuItemProcessingReport);

					//---- menuItemTreeSizeReport ----
					menuItemTreeSizeReport.setText (bundle.getString ("WorkflowDesignerForm.menuItemTreeSizeReport.text"));
					menuItemTreeSizeReport.setActionCommand (bundle.getString ("WorkflowDesignerForm.menuItemTreeSizeReport.actionCommand"));
					menuItemTreeSizeReport.addActionListener (e -> menuItemTreeSizeReportActionPerformed (e));
					menuReporting.add (menuItemTreeSizeReport);

					//---- menuItemScanCaseStatistics ----
					menuItemScanCaseStatistics.setText (bundle.getString ("WorkflowDesignerForm.menuItemScanCaseStatistics.text"));
					menuItemScanCaseStatistics.addActionListener (e -> menuItemScanCaseStatisticsActionPerformed (e));
					menuReporting.add (menuItemScanCaseStatistics);
				}
				menuAddAction.add (menuReporting);

				//======== menuExternalCommand ========
				{
					menuExternalCommand.setText (bundle.getString ("WorkflowDesignerForm.menuExternalCommand.text"));

					//---- menuItemCallApi ----
					menuItemCallApi.setText ("Call API");
					menuItemCallApi.addActionListener (e -> menuItemCallApiActionPerformed (e));
					menuExternalCommand.add (menuItemCallApi);

					//---- menuItemRunExternalApplication ----
					menuItemRunExternalApplication.setText (bundle.getString ("WorkflowDesignerForm.menuItemRunExternalApplication.text"));
					menuItemRunExternalApplication.addActionListener (e -> menuItemRunExternalApplicationActionPerformed (e));
					menuExternalCommand.add (menuItemRunExternalApplication);

					//---- menuItemScript ----
					menuItemScript.setText (bundle.getString ("WorkflowDesignerForm.menuItemScript.text"));
					menuItemScript.addActionListener (e -> menuItemScriptActionPerformed (e));
					menuExternalCommand.add (menuItemScript);

					//---- menuItemPowerShell ----
					menuItemPowerShell.setText ("PowerShell");
					menuItemPowerShell.addActionListener (e -> menuItemPowerShellActionPerformed (e));
					menuExternalCommand.add (menuItemPowerShell);

					//---- menuSqlCommand ----
					menuSqlCommand.setText (bundle.getString ("WorkflowDesignerForm.menuSqlCommand.text"));
					menuSqlCommand.addActionListener (e -> menuSqlCommandActionPerformed (e));
					menuExternalCommand.add (menuSqlCommand);
				}
				menuAddAction.add (menuExternalCommand);
			}
			menuEdit.add (menuAddAction);
			menuEdit.addSeparator ();

			//---- menuItemCut ----
			menuItemCut.setText (bundle.getString ("WorkflowDesignerForm.menuItemCut.text"));
			// Cut uses the mnemonic T, Copy C and Paste P, with the usual Ctrl+X, Ctrl+C and
			// Ctrl+V accelerators. The popup copies further down set the same key strokes again.
			menuItemCut.setMnemonic ('T');
			menuItemCut.setAccelerator (KeyStroke.getKeyStroke (KeyEvent.VK_X, InputEvent.CTRL_DOWN_MASK));
			menuItemCut.addActionListener (e -> menuItemCutActionPerformed (e));
			menuEdit.add (menuItemCut);

			//---- menuItemCopy ----
			menuItemCopy.setText (bundle.getString ("WorkflowDesignerForm.menuItemCopy.text"));
			menuItemCopy.setMnemonic ('C');
			menuItemCopy.setAccelerator (KeyStroke.getKeyStroke (KeyEvent.VK_C, InputEvent.CTRL_DOWN_MASK));
			menuItemCopy.addActionListener (e -> menuItemCopyActionPerformed (e));
			menuEdit.add (menuItemCopy);

			//---- menuItemPaste ----
			menuItemPaste.setText (bundle.getString ("WorkflowDesignerForm.menuItemPaste.text"));
			menuItemPaste.setMnemonic ('P');
			menuItemPaste.setAccelerator (KeyStroke.getKeyStroke (KeyEvent.VK_V, InputEvent.CTRL_DOWN_MASK));
			menuItemPaste.addActionListener (e -> menuItemPasteActionPerformed (e));
			menuEdit.add (menuItemPaste);

			//---- menuItemRemoveAction ----
			menuItemRemoveAction.setText (bundle.getString ("WorkflowDesignerForm.menuItemRemoveAction.text"));
			menuItemRemoveAction.setMnemonic ('R');
			menuItemRemoveAction.setAccelerator (KeyStroke.getKeyStroke (KeyEvent.VK_DELETE, 0));
			menuItemRemoveAction.addActionListener (e -> menuItemRemoveActionActionPerformed (e));
			menuEdit.add (menuItemRemoveAction);
			menuEdit.addSeparator ();

			//---- menuItemFind ----
			menuItemFind.setText (bundle.getString ("WorkflowDesignerForm.menuItemFind.text"));
			menuItemFind.setMnemonic ('F');
			// Find, Replace and Go To start out disabled through updateSelection. selectOperation
			// enables them only for script operations, and their handlers forward the action to
			// the script panel.
			menuItemFind.setAccelerator (KeyStroke.getKeyStroke (KeyEvent.VK_F, InputEvent.CTRL_DOWN_MASK));
			menuItemFind.addActionListener (e -> menuItemFindActionPerformed (e));
			menuEdit.add (menuItemFind);

			//---- menuItemReplace ----
			menuItemReplace.setText (bundle.getString ("WorkflowDesignerForm.menuItemReplace.text"));
			menuItemReplace.setAccelerator (KeyStroke.getKeyStroke (KeyEvent.VK_R, InputEvent.CTRL_DOWN_MASK));
			menuItemReplace.addActionListener (e -> menuItemReplaceActionPerformed (e));
			menuEdit.add (menuItemReplace);

			//---- menuItemGoTo ----
			menuItemGoTo.setText (bundle.getString ("WorkflowDesignerForm.menuItemGoTo.text"));
			menuItemGoTo.setAccelerator (KeyStroke.getKeyStroke (KeyEvent.VK_G, InputEvent.CTRL_DOWN_MASK));
			menuItemGoTo.addActionListener (e -> menuItemGoToActionPerformed (e));
			menuEdit.add (menuItemGoTo);
			menuEdit.addSeparator ();

			//---- menuItemMoveToTop ----
			menuItemMoveToTop.setText (bundle.getString ("WorkflowDesignerForm.menuItemMoveToTop.text"));
			menuItemMoveToTop.setMnemonic ('T');
			menuItemMoveToTop.addActionListener (e -> menuItemMoveToTopActionPerformed (e));
			menuEdit.add (menuItemMoveToTop);

			//---- menuItemMoveUp ----
			menuItemMoveUp.setText (bundle.getString ("WorkflowDesignerForm.menuItemMoveUp.text"));
			menuItemMoveUp.setMnemonic ('U');
			menuItemMoveUp.setIcon (null);
			menuItemMoveUp.setAccelerator (KeyStroke.getKeyStroke (KeyEvent.VK_U, InputEvent.CTRL_DOWN_MASK));
			menuItemMoveUp.addActionListener (e -> menuItemMoveUpActionPerformed (e));
			menuEdit.add (menuItemMoveUp);

			//---- menuItemMoveDown ----
			menuItemMoveDown.setText (bundle.getString ("WorkflowDesignerForm.menuItemMoveDown.text"));
			menuItemMoveDown.setMnemonic ('D');
			menuItemMoveDown.setIcon (null);
			menuItemMoveDown.setAccelerator (KeyStroke.getKeyStroke (KeyEvent.VK_D, InputEvent.CTRL_DOWN_MASK));
			menuItemMoveDown.addActionListener (e -> menuItemMoveDownActionPerformed (e));
			menuEdit.add (menuItemMoveDown);

			//---- menuItemMoveToBottom ----
			menuItemMoveToBottom.setText (bundle.getString ("WorkflowDesignerForm.menuItemMoveToBottom.text"));
			menuItemMoveToBottom.setMnemonic ('B');
			menuItemMoveToBottom.addActionListener (e -> menuItemMoveToBottomActionPerformed (e));
			menuEdit.add (menuItemMoveToBottom);
			menuEdit.addSeparator ();

			//---- menuItemEnable ----
			menuItemEnable.setText (bundle.getString ("WorkflowDesignerForm.menuItemEnable.text"));
			// Enable and Disable pass a fixed state for every selected row to the controller,
			// while Toggle leaves the choice to controller.toggleEnabled. updateSelection decides
			// which of the three are enabled.
			menuItemEnable.addActionListener (e -> menuItemEnableActionPerformed (e));
			menuEdit.add (menuItemEnable);

			//---- menuItemDisable ----
			menuItemDisable.setText (bundle.getString ("WorkflowDesignerForm.menuItemDisable.text"));
			menuItemDisable.addActionListener (e -> menuItemDisableActionPerformed (e));
			menuEdit.add (menuItemDisable);

			//---- menuItemToggleEnabled ----
			menuItemToggleEnabled.setText (bundle.getString ("WorkflowDesignerForm.menuItemToggleEnabled.text"));
			menuItemToggleEnabled.addActionListener (e -> menuItemToggleEnabledActionPerformed (e));
			menuEdit.add (menuItemToggleEnabled);
			menuEdit.addSeparator ();

			//---- menuItemMakeSkippable ----
			menuItemMakeSkippable.setText (bundle.getString ("WorkflowDesignerForm.menuItemMakeSkippable.text"));
			menuItemMakeSkippable.addActionListener (e -> menuItemMakeSkippableActionPerformed (e));
			menuEdit.add (menuItemMakeSkippable);

			//---- menuItemRemoveSkippable ----
			menuItemRemoveSkippable.setText (bundle.getString ("WorkflowDesignerForm.menuItemRemoveSkippable.text"));
			menuItemRemoveSkippable.addActionListener (e -> menuItemRemoveSkippableActionPerformed (e));
			menuEdit.add (menuItemRemoveSkippable);
			menuEdit.addSeparator ();

			//---- menuItemContinueOnError ----
			menuItemContinueOnError.setText (bundle.getString ("WorkflowDesignerForm.menuItemContinueOnError.text"));
			menuItemContinueOnError.addActionListener (e -> menuItemContinueOnErrorActionPerformed (e));
			menuEdit.add (menuItemContinueOnError);

			//---- menuItemStopOnError ----
			menuItemStopOnError.setText (bundle.getString ("WorkflowDesignerForm.menuItemStopOnError.text"));
			menuItemStopOnError.addActionListener (e -> menuItemStopOnErrorActionPerformed (e));
			menuEdit.add (menuItemStopOnError);
			menuEdit.addSeparator ();

			//---- menuItemOptions ----
			menuItemOptions.setText (bundle.getString ("WorkflowDesignerForm.menuItemOptions.text"));
			menuItemOptions.addActionListener (e -> menuItemOptionsActionPerformed (e));
			menuEdit.add (menuItemOptions);
		}
		menuBar.add (menuEdit);

		//======== menuHelp ========
		{
			menuHelp.setText (bundle.getString ("WorkflowDesignerForm.menuHelp.text"));
			menuHelp.setMnemonic ('H');

			//---- menuItemHelpTopics ----
			menuItemHelpTopics.setText (bundle.getString ("WorkflowDesignerForm.menuItemHelpTopics.text"));
			menuItemHelpTopics.setActionCommand (bundle.getString ("WorkflowDesignerForm.menuItemHelpTopics.actionCommand"));
			menuItemHelpTopics.setAccelerator (KeyStroke.getKeyStroke (KeyEvent.VK_F1, 0));
			// Help Topics calls menuItemHelpTopicsActionPerformed, which opens the help.
			menuItemHelpTopics.addActionListener (e -> menuItemHelpTopicsActionPerformed (e));
			menuHelp.add (menuItemHelpTopics);

			//---- menuItemParametersGuide ----
			menuItemParametersGuide.setText (bundle.getString ("WorkflowDesignerForm.menuItemParametersGuide.text"));
			menuItemParametersGuide.addActionListener (e -> menuItemParametersGuideActionPerformed (e));
			menuHelp.add (menuItemParametersGuide);

			//---- menuItemAbout ----
			menuItemAbout.setText (bundle.getString ("WorkflowDesignerForm.menuItemAbout.text"));
			menuItemAbout.setMnemonic ('A');
			menuItemAbout.addActionListener (e -> menuItemAboutActionPerformed (e));
			menuHelp.add (menuItemAbout);
			menuHelp.addSeparator ();

			//---- menuItemCheckForUpdates ----
			menuItemCheckForUpdates.setText (bundle.getString ("WorkflowDesignerForm.menuItemCheckForUpdates.text"));
			menuItemCheckForUpdates.addActionListener (e -> menuItemCheckForUpdatesActionPerformed (e));
			menuHelp.add (menuItemCheckForUpdates);

			//---- menuItemBenchmark ----
			menuItemBenchmark.setText (bundle.getString ("WorkflowDesignerForm.menuItemBenchmark.text"));
			menuItemBenchmark.setEnabled (false);
			menuItemBenchmark.setVisible (false);
			menuItemBenchmark.addActionListener (e -> menuItemBenchmarkActionPerformed (e));
			menuHelp.add (menuItemBenchmark);
		}
		menuBar.add (menuHelp);
		// setJMenuBar places the bar above the content pane, outside the BorderLayout regions.
		setJMenuBar (menuBar);

		//======== splitPane ========
		{
			// With continuous layout, both sides are redrawn while the divider is being dragged,
			// not only when it is released.
			splitPane.setContinuousLayout (true);

			//======== panelWorkflow ========
			{
				panelWorkflow.setBorder (null);
				// Columns: a 2 dlu gap, then a column whose size is kept between 290 px and 600 px
				// and which grows into extra width. Rows: a 4 dlu gap, the label row, a 2 dlu gap,
				// then a row that fills and grows to hold the table.
				panelWorkflow.setLayout (new FormLayout (
					"2dlu, [290px,default,600px]:grow",
					"4dlu, default, 2dlu, fill:default:grow"));

				//---- labelWorkflow ----
				labelWorkflow.setText (bundle.getString ("WorkflowDesignerForm.labelWorkflow.text"));
				// The label sits at column 2, row 2. The scroll pane below spans columns 1 and 2
				// of row 4, so it reaches the left edge across the 2 dlu gap.
				panelWorkflow.add (labelWorkflow, CC.xy (2, 2));

				//======== scrollPaneWorkflow ========
				{
					scrollPaneWorkflow.setViewportBorder (null);

					//---- tableWorkflow ----
					tableWorkflow.setShowVerticalLines (false);
					tableWorkflow.setBorder (null);
					// These settings belong to the table built here. setNewWorkflow replaces it
					// with a new JTable that uses a row height of 24, so they only apply until the
					// first workflow is set.
					tableWorkflow.setRowHeight (18);
					tableWorkflow.addMouseListener (new MouseAdapter ()
					{
						@Override
						public void mouseClicked (MouseEvent e)
						{
							tableWorkflowMouseClicked (e);
						}
					});
					scrollPaneWorkflow.setViewportView (tableWorkflow);
				}
				panelWorkflow.add (scrollPaneWorkflow, CC.xywh (1, 4, 2, 1));
			}
			// The left side holds the workflow list. The right side starts as the intro scroll
			// pane, and selectOperation swaps it.
			splitPane.setLeftComponent (panelWorkflow);

			//======== scrollPaneIntro ========
			{
				scrollPaneIntro.setViewportBorder (null);

				//---- textAreaBlank ----
				textAreaBlank.setEditable (false);
				textAreaBlank.setEnabled (false);
				scrollPaneIntro.setViewportView (textAreaBlank);
			}
			splitPane.setRightComponent (scrollPaneIntro);
		}
		contentPane.add (splitPane, BorderLayout.CENTER);

		//======== panelStatus ========
		{
			// Dark grey applies only until the first updateOperationListView call, which colors
			// the bar according to the execution mode.
			panelStatus.setBackground (Color.darkGray);
			// The status row has a 10 px left margin, a growing column that right-aligns the mode
			// label, a standard gap and a trailing default column. Its single row is 22 px high,
			// fills, and grows.
			panelStatus.setLayout (new FormLayout (
				"10px, right:default:grow, $lcgap, default",
				"fill:22px:grow"));

			//---- labelMode ----
			labelMode.setText (bundle.getString ("WorkflowDesignerForm.labelMode.text"));
			labelMode.setBackground (Color.white);
			labelMode.setForeground (Color.white);
			panelStatus.add (labelMode, CC.xy (2, 1));
		}
		contentPane.add (panelStatus, BorderLayout.SOUTH);
		// With a null argument, the window is centered on the screen.
		setLocationRelativeTo (null);

		//======== popupMenuWorkflow ========
		{

			//---- menuItemCut2 ----
			menuItemCut2.setText (bundle.getString ("WorkflowDesignerForm.menuItemCut2.text"));
			// The popup items mirror the Edit menu and call the same handlers, so the behavior is
			// identical whichever menu is used. The three combined items further down get their
			// texts from updateSelection.
			menuItemCut2.setMnemonic ('T');
			menuItemCut2.setAccelerator (KeyStroke.getKeyStroke (KeyEvent.VK_X, InputEvent.CTRL_DOWN_MASK));
			menuItemCut2.addActionListener (e -> menuItemCutActionPerformed (e));
			popupMenuWorkflow.add (menuItemCut2);

			//---- menuItemCopy2 ----
			menuItemCopy2.setText (bundle.getString ("WorkflowDesignerForm.menuItemCopy2.text"));
			menuItemCopy2.setMnemonic ('C');
			menuItemCopy2.setAccelerator (KeyStroke.getKeyStroke (KeyEvent.VK_C, InputEvent.CTRL_DOWN_MASK));
			menuItemCopy2.addActionListener (e -> menuItemCopyActionPerformed (e));
			popupMenuWorkflow.add (menuItemCopy2);

			//---- menuItemPaste2 ----
			menuItemPaste2.setText (bundle.getString ("WorkflowDesignerForm.menuItemPaste2.text"));
			menuItemPaste2.setMnemonic ('P');
			menuItemPaste2.setAccelerator (KeyStroke.getKeyStroke (KeyEvent.VK_V, InputEvent.CTRL_DOWN_MASK));
			menuItemPaste2.addActionListener (e -> menuItemPasteActionPerformed (e));
			popupMenuWorkflow.add (menuItemPaste2);

			//---- menuItemRemoveAction2 ----
			menuItemRemoveAction2.setText (bundle.getString ("WorkflowDesignerForm.menuItemRemoveAction2.text"));
			menuItemRemoveAction2.setMnemonic ('L');
			menuItemRemoveAction2.addActionListener (e -> menuItemRemoveActionActionPerformed (e));
			popupMenuWorkflow.add (menuItemRemoveAction2);
			popupMenuWorkflow.addSeparator ();

			//---- menuItemMoveToTop2 ----
			menuItemMoveToTop2.setText (bundle.getString ("WorkflowDesignerForm.menuItemMoveToTop2.text"));
			menuItemMoveToTop2.setMnemonic ('T');
			menuItemMoveToTop2.addActionListener (e -> menuItemMoveToTopActionPerformed (e));
			popupMenuWorkflow.add (menuItemMoveToTop2);

			//---- menuItemMoveUp2 ----
			menuItemMoveUp2.setText (bundle.getString ("WorkflowDesignerForm.menuItemMoveUp2.text"));
			menuItemMoveUp2.setMnemonic ('U');
			menuItemMoveUp2.setIcon (null);
			menuItemMoveUp2.setAccelerator (KeyStroke.getKeyStroke (KeyEvent.VK_U, InputEvent.CTRL_DOWN_MASK));
			menuItemMoveUp2.addActionListener (e -> menuItemMoveUpActionPerformed (e));
			popupMenuWorkflow.add (menuItemMoveUp2);

			//---- menuItemMoveDown2 ----
			menuItemMoveDown2.setText (bundle.getString ("WorkflowDesignerForm.menuItemMoveDown2.text"));
			menuItemMoveDown2.setMnemonic ('D');
			menuItemMoveDown2.setIcon (null);
			menuItemMoveDown2.setAccelerator (KeyStroke.getKeyStroke (KeyEvent.VK_D, InputEvent.CTRL_DOWN_MASK));
			menuItemMoveDown2.addActionListener (e -> menuItemMoveDownActionPerformed (e));
			popupMenuWorkflow.add (menuItemMoveDown2);

			//---- menuItemMoveToBottom2 ----
			menuItemMoveToBottom2.setText (bundle.getString ("WorkflowDesignerForm.menuItemMoveToBottom2.text"));
			menuItemMoveToBottom2.setMnemonic ('B');
			menuItemMoveToBottom2.addActionListener (e -> menuItemMoveToBottomActionPerformed (e));
			popupMenuWorkflow.add (menuItemMoveToBottom2);
			popupMenuWorkflow.addSeparator ();

			//---- menuItemEnableDisable ----
			menuItemEnableDisable.setText (bundle.getString ("WorkflowDesignerForm.menuItemEnableDisable.text"));
			// A single popup item serves for both enabling and disabling. updateSelection sets its
			// text according to the selected operation's current state.
			menuItemEnableDisable.addActionListener (e -> menuItemEnableDisableActionPerformed (e));
			popupMenuWorkflow.add (menuItemEnableDisable);
			popupMenuWorkflow.addSeparator ();

			//---- menuItemMakeRemoveSkippable ----
			menuItemMakeRemoveSkippable.setText (bundle.getString ("WorkflowDesignerForm.menuItemMakeRemoveSkippable.text"));
			menuItemMakeRemoveSkippable.addActionListener (e -> menuItemMakeRemoveSkippableActionPerformed (e));
			popupMenuWorkflow.add (menuItemMakeRemoveSkippable);
			popupMenuWorkflow.addSeparator ();

			//---- menuItemContinueStopOnError ----
			menuItemContinueStopOnError.setText (bundle.getString ("WorkflowDesignerForm.menuItemContinueStopOnError.text"));
			menuItemContinueStopOnError.addActionListener (e -> menuItemContinueStopOnErrorActionPerformed (e));
			popupMenuWorkflow.add (menuItemContinueStopOnError);
		}

		//======== panelEditorPanelHost ========
		{
			// Clicks in the editor host area also count as user activity.
			panelEditorPanelHost.addMouseListener (new MouseAdapter ()
			{
				@Override
				public void mouseClicked (MouseEvent e)
				{
					panelEditorPanelHostMouseClicked (e);
				}
			});
			// The host has five columns and five rows around a center cell at (3, 3), which is at
			// least 100 dlu wide and grows. selectOperation places panelEditor in that cell.
			panelEditorPanelHost.setLayout (new FormLayout (
				"default, $lcgap, [100dlu,default]:grow, $lcgap, default",
				"default, $lgap, fill:default:grow, $lgap, default"));

			//======== scrollPaneEditorPanelHost ========
			{
				scrollPaneEditorPanelHost.setBackground (Color.white);
				scrollPaneEditorPanelHost.setHorizontalScrollBarPolicy (ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
				scrollPaneEditorPanelHost.setVerticalScrollBarPolicy (ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
			}
			panelEditorPanelHost.add (scrollPaneEditorPanelHost, CC.xy (3, 3));

			//======== panelEditor ========
			{
				// panelEditor holds the editor header in row 1 and, after a standard gap, the
				// editor's disabled panel in row 3, which fills and grows. selectOperation fills
				// both rows.
				panelEditor.setLayout (new FormLayout (
					"default:grow",
					"default, $lgap, fill:default:grow"));
			}
		}
	}

	boolean isOperationDisabled (int row)
	{
		// Indexes the workflow's operation list with a table row, so it relies on the table being
		// unsorted and in the same order as the list. The renderer in setNewWorkflow calls it for
		// every painted cell of columns 2 to 4.
		return controller.getWorkflow ().operations.get (row).disabled;
	}

	void setNewWorkflow (String workflowName)
	{
		// On a table built by an earlier call with rows selected, clearing fires its selection
		// listener, which passes -1 to controller.selectOperation while the table is enabled. The
		// table from initComponents has no such listener, so on the first call this only clears
		// the selection.
		tableWorkflow.clearSelection ();
		// A fresh JTable replaces the old one on every call, so all listeners and settings are
		// attached again below, and only the new table goes into the scroll pane.
		tableWorkflow = new JTable ()
		{
			// The class comes from the value in row 0, and JTable uses it to pick a default
			// renderer for any column without its own renderer, which here is only column 0. After
			// numbering, row 0 of column 0 holds an Integer, so numbers are drawn by the
			// right-aligned number renderer. With no rows, getValueAt throws, and the catch falls
			// back to String, as it does for a null cell.
			@Override
			public Class getColumnClass (int column)
			{
				try
				{
					Object value = getValueAt (0, column);
					if (value == null)
						return "".getClass ();
					else
						return value.getClass ();
				}
				catch (Exception e)
				{
				}

				return "".getClass ();
			}
		};

		tableWorkflow.setRowSelectionAllowed (true);
		// Selection is limited to one contiguous block. getInsertPosition, updateSelection and the
		// paste selection rely on this when they treat the first and last selected rows as the
		// bounds of the selection.
		tableWorkflow.setSelectionMode (ListSelectionModel.SINGLE_INTERVAL_SELECTION);
		// This listener links table selection to the controller through
		// tableWorkflowSelectionChanged.
		tableWorkflow.getSelectionModel ().addListSelectionListener (this::tableWorkflowSelectionChanged);
		tableWorkflow.addMouseListener (new MouseAdapter ()
		{
			@Override
			public void mouseClicked (MouseEvent e)
			{
				tableWorkflowMouseClicked (e);
			}
		});
		// The instance is not stored in a field, so any link it makes between the table and this
		// form is set up by its constructor.
		new ClipboardActionListener (tableWorkflow, this);

		scrollPaneWorkflow.setViewportView (tableWorkflow);

		// The model starts with no rows; in this class, rows are added only through
		// insertOperation.
		Object[][] workflowTableData =
			{
			};
		workflowTableModel = new DefaultTableModel (workflowTableData, workflowTableColumnNames)
		{
			// No cell is editable, so the table is display-only, and its contents change only
			// through the model calls in this class.
			@Override
			public boolean isCellEditable (int row, int column)
			{
				return false;
			}
		};
		tableWorkflow.setModel (workflowTableModel);
		// The number column's header is right-aligned to line up with the right-aligned numbers,
		// while the icon, name, notes and options headers are left-aligned.
		tableWorkflow.getTableHeader ().getColumnModel ().getColumn (0).setHeaderRenderer (new HeaderRenderer (tableWorkflow, SwingConstants.RIGHT));
		tableWorkflow.getTableHeader ().getColumnModel ().getColumn (0).setHeaderRenderer (new HeaderRenderer (tableWorkflow, SwingConstants.RIGHT));
		tableWorkflow.getTableHeader ().getColumnModel ().getColumn (1).setHeaderRenderer (new HeaderRenderer (tableWorkflow, SwingConstants.LEFT));
		tableWorkflow.getTableHeader ().getColumnModel ().getColumn (2).setHeaderRenderer (new HeaderRenderer (tableWorkflow, SwingConstants.LEFT));
		tableWorkflow.getTableHeader ().getColumnModel ().getColumn (3).setHeaderRenderer (new HeaderRenderer (tableWorkflow, SwingConstants.LEFT));
		tableWorkflow.getTableHeader ().getColumnModel ().getColumn (4).setHeaderRenderer (new HeaderRenderer (tableWorkflow, SwingConstants.LEFT));

		// The number column stays between 20 px and 30 px wide. The icon column has both its
		// minimum and maximum at 24 px, so it cannot be resized.
		tableWorkflow.getColumnModel ().getColumn (0).setMaxWidth (30);
		tableWorkflow.getColumnModel ().getColumn (0).setMinWidth (20);
		tableWorkflow.getColumnModel ().getColumn (0).setPreferredWidth (20);
		// Column 1 uses JTable's default Icon renderer explicitly, so the icon is drawn as an
		// image whatever class getColumnClass reports for that column.
		tableWorkflow.getColumnModel ().getColumn (1).setCellRenderer (tableWorkflow.getDefaultRenderer (Icon.class));
		tableWorkflow.getColumnModel ().getColumn (1).setMaxWidth (24);
		tableWorkflow.getColumnModel ().getColumn (1).setMinWidth (24);
		tableWorkflow.getColumnModel ().getColumn (2).setMinWidth (50);
		tableWorkflow.getColumnModel ().getColumn (2).setPreferredWidth (150);

		// Name, notes and options cells are each drawn as a new borderless JTextField. The field
		// copies the default rendering's colors, so selection highlighting carries over, and its
		// text turns light grey when the row's operation is disabled.
		DefaultTableCellRenderer disabledCellRenderer = new DefaultTableCellRenderer ()
		{
			@Override
			public Component getTableCellRendererComponent (JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
			{
				Component c = super.getTableCellRendererComponent (table, value, isSelected, hasFocus, row, 0);
				JTextField textField = new JTextField ();
				textField.setText (value.toString ());
				textField.setBackground (c.getBackground ());
				textField.setForeground (c.getForeground ());
				textField.setBorder (null);

				if (isOperationDisabled (row))
				{
					textField.setForeground (Color.lightGray);
				}

				return textField;
			}
		};
		tableWorkflow.getColumnModel ().getColumn (2).setCellRenderer (disabledCellRenderer);

		tableWorkflow.getColumnModel ().getColumn (3).setCellRenderer (disabledCellRenderer);
		tableWorkflow.getColumnModel ().getColumn (4).setCellRenderer (disabledCellRenderer);

		tableWorkflow.getColumnModel ().getColumn (3).setPreferredWidth (200);
		tableWorkflow.getColumnModel ().getColumn (4).setPreferredWidth (75);

		// Columns can be dragged and resized. setValueAt uses model column indexes, and the
		// renderers stay attached to their columns, so reordering changes only the display.
		tableWorkflow.getTableHeader ().setReorderingAllowed (true);
		tableWorkflow.getTableHeader ().setResizingAllowed (true);
		// Rows are 24 px high, the same as the width of the icon column.
		tableWorkflow.setRowHeight (24);

		setTitle (iu.getFormattedString ("WorkflowDesignerForm.Window.NotModified", new Object[]
			{ workflowName, WINDOW_NAME }));
	}

	public void setSelectionInterval (int start, int end)
	{
		// Replaces any current selection with rows start to end inclusive. Both indexes must lie
		// within the table's rows, otherwise JTable throws IllegalArgumentException; the selection
		// listener then reports the first selected row.
		tableWorkflow.setRowSelectionInterval (start, end);
	}

	void insertOperation (int position, Operation o)
	{
		// The editor panel is prepared before the row is filled, because updateOperationListView
		// reads o.editorPanel to sync its disabled panel.
		setEditorPanelForOperation (o);
		// Only the icon is filled at insert time. The number, name, notes and options come from
		// updateOperationListView, which finds the row through controller.getOperationPosition, so
		// those cells stay blank unless that lookup returns a non-negative position.
		Object[] row =
			{ "", Icons.getInstance ().getIcon (o.getIconType ()), "", "", "" };

		workflowTableModel.insertRow (position, row);
		// Whatever addRowSelectionInterval leaves selected, setSelectionInterval then makes the
		// new row the only selected one. The selection listener reports that row.
		tableWorkflow.addRowSelectionInterval (position, position);
		setSelectionInterval (position, position);
		updateOperationListView (o);
		// Example: inserting at position 1 into three rows gives four rows, and the rows now at 2
		// and 3 are renumbered to show 3 and 4.
		updateOperationsNumbering ();
	}

	/**
	 * Remove workflow row at specified position.
	 *
	 * @param position of row to remove
	 */
	void removeOperation (int position)
	{
		// Only the table row is removed here; the workflow's operation list is not changed by this
		// method.
		workflowTableModel.removeRow (position);

		// Example: removing row 4 of five rows leaves four, so min(4, 3) = 3 selects the new last
		// row. Removing row 1 keeps index 1, which is now the row that followed the removed one.
		// Removing the only row gives -1, and nothing is selected.
		int newlySelectedPosition = Math.min (position, workflowTableModel.getRowCount () - 1);
		if (newlySelectedPosition >= 0)
			tableWorkflow.setRowSelectionInterval (newlySelectedPosition, newlySelectedPosition);

		updateOperationsNumbering ();
	}

	void setWorkflowName (String workflowName)
	{
		// Always uses the not-modified title format, so the title shows the workflow as unchanged
		// regardless of its modified flag.
		setTitle (iu.getFormattedString ("WorkflowDesignerForm.Window.NotModified", new Object[]
			{ workflowName, WINDOW_NAME }));
	}

	void selectOperation (Operation operation, int position)
	{
		// Save current position of divider before removing and re-adding components
		selectedOperation = operation;
		int dividerLocation = splitPane.getDividerLocation ();

		// updateSelection runs first, so the menu states match the current table selection. Find,
		// Replace and Go To are then switched off and only switched back on below for a script
		// operation.
		updateSelection ();
		menuItemFind.setEnabled (false);
		menuItemReplace.setEnabled (false);
		menuItemGoTo.setEnabled (false);
		if (operation != null)
		{
			// Clearing the host also removes the scroll pane that initComponents placed at (3, 3).
			// From the first selection on, the host holds panelEditor in that cell instead.
			panelEditorPanelHost.removeAll ();

			panelEditor.removeAll ();
			// A new header is built on every selection and paired with the operation's editor
			// panel. Its disabled panel fills row 3 of panelEditor and is enabled only while the
			// operation is not disabled.
			OperationEditorHeader operationEditorHeaderPanel = new OperationEditorHeader (operation, (OperationEditorPanel) operation.editorPanel);
			panelEditor.add (operationEditorHeaderPanel, CC.xy (1, 1));
			panelEditor.add (operationEditorHeaderPanel.getDisabledPanel (), CC.xy (1, 3));
			operationEditorHeaderPanel.getDisabledPanel ().setEnabled (!operation.disabled);

			panelEditorPanelHost.add (panelEditor, CC.xy (3, 3));

			// Editors that handle their own scrolling go straight into the split pane. Other
			// editors are wrapped in scrollPaneIntro, which is emptied first and then given the
			// host as its view.
			if (((OperationEditorPanel) operation.editorPanel).getHandlesScrolling ())
			{
				splitPane.setRightComponent (panelEditorPanelHost);
			}
			else
			{
				scrollPaneIntro.setViewportView (null);
				scrollPaneIntro.setViewportView (panelEditorPanelHost);
				splitPane.setRightComponent (scrollPaneIntro);
			}

			// Enable Find, Replace and Go To for script operations
			if (operation instanceof ScriptOperation)
			{
				menuItemFind.setEnabled (true);
				menuItemReplace.setEnabled (true);
				menuItemGoTo.setEnabled (true);
			}
		}
		else
		{
			// With no operation, the right side shows the intro scroll pane with no view, which
			// leaves an empty area.
			splitPane.setRightComponent (scrollPaneIntro);
			scrollPaneIntro.setViewportView (null);
		}

		// Restore divider position
		splitPane.setDividerLocation (dividerLocation);
	}

	private Operation getSelectedOperation ()
	{
		// Returns an operation only when exactly one row is selected; zero or several selected
		// rows give null. menuItemContinueStopOnErrorActionPerformed checks for that null before
		// it reads softFail.
		int[] selectedRows = tableWorkflow.getSelectedRows ();
		if (selectedRows.length == 1)
		{
			int position = selectedRows[0];
			return controller.getWorkflow ().operations.get (position);
		}
		else
		{
			return null;
		}
	}

	public void updateSelection ()
	{
		try
		{
			// The three combined popup items get their default texts first, so a text set for an
			// earlier selection, such as the enable label shown for a disabled operation, does not
			// linger.
			int[] selectedrows = tableWorkflow.getSelectedRows ();
			// Reset all menu items that may have been changed by previous selections
			menuItemEnableDisable.setText (iu.getString ("General.Buttons.DisableExecution"));
			menuItemMakeRemoveSkippable.setText (iu.getString ("General.Buttons.MakeSkippable"));
			menuItemContinueStopOnError.setText (iu.getString ("General.Buttons.SetSoftFail"));

			// No operations selected
			if (selectedrows.length == 0)
			{
				menuItemEnable.setEnabled (false);
				menuItemDisable.setEnabled (false);
				menuItemToggleEnabled.setEnabled (false);

				menuItemEnableDisable.setEnabled (false);
				menuItemMakeRemoveSkippable.setEnabled (false);
				menuItemContinueStopOnError.setEnabled (false);

				menuItemMoveToTop.setEnabled (false);
				menuItemMoveToTop2.setEnabled (false);
				menuItemMoveUp.setEnabled (false);
				menuItemMoveUp2.setEnabled (false);
				menuItemMoveDown.setEnabled (false);
				menuItemMoveDown2.setEnabled (false);
				menuItemMoveToBottom.setEnabled (false);
				menuItemMoveToBottom2.setEnabled (false);

				menuItemCopy.setEnabled (false);
				menuItemCut.setEnabled (false);
				menuItemPaste.setEnabled (false);
				menuItemRemoveAction.setEnabled (false);

				menuItemMakeSkippable.setEnabled (false);
				menuItemRemoveSkippable.setEnabled (false);
				menuItemContinueOnError.setEnabled (false);
				menuItemStopOnError.setEnabled (false);

				menuItemEnableDisable.setText (iu.getString ("General.Buttons.EnableDisableExecution"));

				menuItemFind.setEnabled (false);
				menuItemReplace.setEnabled (false);
				menuItemGoTo.setEnabled (false);
			}
			else
			{
				// The selection is one block, so its first and last elements bound it. Moving up
				// is possible unless the block starts at row 0, and moving down unless it ends on
				// the last row. Example with four rows and rows 1..3 selected: Move Up and Move To
				// Top are enabled, while Move Down and Move To Bottom are not.
				int lastSelectedPosition = selectedrows[selectedrows.length - 1];
				int position = selectedrows[0];

				menuItemCopy.setEnabled (true);
				menuItemCut.setEnabled (true);
				menuItemPaste.setEnabled (true);
				menuItemRemoveAction.setEnabled (true);

				menuItemMoveToTop.setEnabled (position != 0);
				menuItemMoveToTop2.setEnabled (position != 0);
				menuItemMoveUp.setEnabled (position != 0);
				menuItemMoveUp2.setEnabled (position != 0);
				menuItemMoveDown.setEnabled (lastSelectedPosition != tableWorkflow.getRowCount () - 1);
				menuItemMoveDown2.setEnabled (lastSelectedPosition != tableWorkflow.getRowCount () - 1);
				menuItemMoveToBottom.setEnabled (lastSelectedPosition != tableWorkflow.getRowCount () - 1);
				menuItemMoveToBottom2.setEnabled (lastSelectedPosition != tableWorkflow.getRowCount () - 1);

				// The combined popup toggles work only on a single operation. They are switched
				// off here and switched back on in the single-row branch below.
				menuItemMakeRemoveSkippable.setEnabled (false);
				menuItemContinueStopOnError.setEnabled (false);

				if (selectedrows.length == 1)
				{
					// With one row selected, the separate Enable and Disable items offer only the
					// change that applies. A disabled operation enables Enable and relabels the
					// combined item, while an enabled operation enables Disable and keeps the
					// default label.
					menuItemEnable.setEnabled (false);
					menuItemDisable.setEnabled (false);
					menuItemToggleEnabled.setEnabled (true);

					Operation o = controller.getWorkflow ().operations.get (position);

					menuItemEnableDisable.setEnabled (true);

					if (o.disabled)
					{
						menuItemEnableDisable.setText (iu.getString ("General.Buttons.EnableExecution"));
						menuItemEnable.setEnabled (true);
					}
					else
					{
						menuItemDisable.setEnabled (true);
					}

					// Skippable and soft fail follow the same scheme: the four separate items are
					// cleared, then exactly one item of each pair is enabled according to the
					// operation's current flag, and the combined popup item gets the matching
					// text.
					menuItemMakeSkippable.setEnabled (false);
					menuItemRemoveSkippable.setEnabled (false);
					menuItemContinueOnError.setEnabled (false);
					menuItemStopOnError.setEnabled (false);

					menuItemMakeRemoveSkippable.setEnabled (true);
					menuItemContinueStopOnError.setEnabled (true);

					if (o.skippable)
					{
						menuItemMakeRemoveSkippable.setText (iu.getString ("General.Buttons.RemoveSkippable"));
						menuItemRemoveSkippable.setEnabled (true);
					}
					else
					{
						menuItemMakeSkippable.setEnabled (true);
					}

					// softFail may be null, and only Boolean.TRUE counts as soft fail, so a null
					// value is treated the same as stop on error.
					if (Boolean.TRUE.equals (o.softFail))
					{
						menuItemContinueStopOnError.setText (iu.getString ("General.Buttons.SetHardFail"));
						menuItemStopOnError.setEnabled (true);
					}
					else
					{
						menuItemContinueOnError.setEnabled (true);
					}
				}
				else
				{

					// With several rows, all three enable items start on, and the loop then works
					// out which to switch off. Enable is switched off when no selected operation
					// is disabled, and Disable when none is enabled. Example: disabled flags
					// (false, true) clear both allEnabled and allDisabled, so both items stay on.
					menuItemEnable.setEnabled (true);
					menuItemDisable.setEnabled (true);
					menuItemToggleEnabled.setEnabled (true);

					boolean allEnabled = true;
					boolean allDisabled = true;

					for (int row : selectedrows)
					{
						Operation o = controller.getWorkflow ().operations.get (row);
						if (o.disabled)
						{
							allEnabled = false; // If it's disabled, not all can be enabled.
						}
						else
						{
							allDisabled = false; // If it's not disabled, not all can be disabled.
						}
					}
					if (allEnabled)
						menuItemEnable.setEnabled (false);
					if (allDisabled)
						menuItemDisable.setEnabled (false);

					menuItemEnableDisable.setEnabled (true);
					menuItemEnableDisable.setText (iu.getString ("General.Buttons.EnableDisableExecution"));

					// With several rows selected, the skippable and error-mode items are all
					// offered, whatever the operations' current flags are.
					menuItemMakeSkippable.setEnabled (true);
					menuItemRemoveSkippable.setEnabled (true);
					menuItemContinueOnError.setEnabled (true);
					menuItemStopOnError.setEnabled (true);
				}
			} // else
		}
		catch (Exception e)
		{
			// Any exception, for instance a selected row index with no matching operation, reaches
			// only the debug log, and the menu states may be left partly updated.
			if (LOGGER.isDebugEnabled ())
				LOGGER.debug ("Cannot update selection", e);
		}
	}

	void enableWorkflowEvents (Boolean state)
	{
		// Disabling the table makes tableWorkflowSelectionChanged ignore selection events, so
		// selection changes made while it is off are not passed to controller.selectOperation. A
		// disabled table also stops the user from selecting rows with the mouse or keyboard.
		tableWorkflow.setEnabled (state);
	}

	private JMenuBar menuBar;
	private JMenu menuFile;
	private JMenuItem menuItemNew;
	private JMenuItem menuItemOpen;
	private JMenuItem menuItemOpenAppend;
	private JMenuItem menuItemCompareWithWorkflow;
	private JMenuItem menuItemSave;
	private JMenuItem menuItemSaveAs;
	private JMenuItem menuItemSaveWorkflowReport;
	private JMenuItem menuItemWorkflowExecution;
	private JMenuItem menuItemExit;
	private JMenu menuEdit;
	private JMenu menuAddAction;
	private JMenu menuConfiguration;
	private JMenuItem menuItemSetConfiguration;
	private JMenuItem menuItemUseCase;
	private JMenuItem menuItemAddToCompoundCase;
	private JMenuItem menuItemCloseCase;
	private JMenuItem menuItemCloseNuix;
	private JMenuItem menuItemSwitchLicence;
	private JMenuItem menuItemPlaceholder;
	private JMenu menuAddEvidence;
	private JMenuItem menuItemAddEvidence;
	private JMenuItem menuItemAddEvidenceRepository;
	private JMenuItem menuItemRescanEvidenceRepositories;
	private JMenu menuExclusions;
	private JMenuItem menuItemExcludeItems;
	private JMenuItem menuItemIncludeItems;
	private JMenu menuItemSets;
	private JMenuItem menuItemAddItemSet;
	private JMenuItem menuItemRemoveFromItemSet;
	private JMenuItem menuItemDeleteItemSet;
	private JMenu menuDigestLists;
	private JMenuItem menuItemAddItemsToDigestList;
	private JMenuItem menuItemRemoveItemsFromDigestList;
	private JMenuItem menuItemManageDigestLists;
	private JMenuItem menuItemDeleteDigestList;
	private JMenuItem menuItemDigestListImport;
	private JMenuItem menuItemDigestListExport;
	private JMenu menuSearchingTaggingMetadata;
	private JMenuItem menuItemDetectAndAssignCustodians;
	private JMenuItem menuItemAddSearchAndTag;
	private JMenuItem menuItemAddSearchAndAssignCustodians;
	private JMenuItem menuItemTagItems;
	private JMenuItem menuItemUntagItems;
	private JMenuItem menuItemMatchItems;
	private JMenuItem menuItemDateRangeFilter;
	private JMenuItem menuItemFindItemsWithWords;
	private JMenuItem menuItemFilterEmails;
	private JMenuItem menuItemDetectAttachmentImpliedEmails;
	private JMenuItem menuItemAddOCR;
	private JMenuItem menuItemNativeOcrConfiguration;
	private JMenuItem menuItemNativeOcrItems;
	private JMenuItem menuItemAddNativeOcrImages;
	private JMenuItem menuItemAssignCustomMetadata;
	private JMenuItem menuItemAssignDataSetMetadata;
	private JMenuItem menuItemAssociateGoogleVaultMetadata;
	private JMenuItem menuItemRemoveCustomMetadata;
	private JMenuItem menuItemAddItemsToClusterRun;
	private JMenuItem menuItemMetadataToSql;
	private JMenuItem menuItemQueryFromSql;
	private JMenu menuReloadReplace;
	private JMenuItem menuItemReloadItems;
	private JMenuItem menuItemReplaceItems;
	private JMenuItem menuItemDeleteItems;
	private JMenuItem menuItemReplaceText;
	private JMenuItem menuItemAddRemoveText;
	private JMenuItem menuItemRedactText;
	private JMenuItem menuItemPopulateBinaryStore;
	private JMenu menuGenerateFields;
	private JMenuItem menuItemGenerateDuplicateFields;
	private JMenuItem menuItemGenerateDuplicateCustodiansFields;
	private JMenuItem menuItemGenerateDomainFields;
	private JMenuItem menuItemGeneratePrintedImages;
	private JMenu menuExport;
	private JMenuItem menuItemAddToProductionSet;
	private JMenuItem menuItemDeleteProductionSet;
	private JMenuItem menuItemAddLegalExport;
	private JMenuItem menuItemSetDiscoverCase;
	private JMenuItem menuItemPromoteToDiscover;
	private JMenuItem menuItemSetBrainspaceDataset;
	private JMenuItem menuItemPromoteToBrainspace;
	private JMenuItem menuItemBuildBrainspaceDataset;
	private JMenuItem menuItemPropagateTagsToBrainspace;
	private JMenuItem menuItemRetrieveFromBrainspace;
	private JMenuItem menuItemCaseSubsetExport;
	private JMenuItem menuItemExportItems;
	private JMenuItem menuItemLogicalImageExport;
	private JMenuItem menuItemMetadataExport;
	private JMenuItem menuItemWordListExport;
	private JMenuItem menuItemAzureContainerDownload;
	private JMenuItem menuItemConvertPurviewExport;
	private JMenu menuRelativity;
	private JMenuItem menuItemSetRelativityWorkspaceAndFolder;
	private JMenuItem menuItemRelativityCreateClient;
	private JMenuItem menuItemRelativityCreateMatter;
	private JMenuItem menuItemRelativityConfigureWorkspace;
	private JMenuItem menuItemCreateRelativityGroup;
	private JMenuItem menuItemManageRelativityWorkspaceGroups;
	private JMenuItem menuItemCreateRelativityUsers;
	private JMenuItem menuItemManageRelativityUsers;
	private JMenuItem menuItemManageRelativityGroupUsers;
	private JMenuItem menuItemRelativityCreateFolders;
	private JMenuItem menuItemRelativityLoadfileUpload;
	private JMenuItem menuItemRelativityImagesOverlay;
	private JMenuItem menuItemRelativityCsvOverlay;
	private JMenuItem menuItemRelativityQueryProperty;
	private JMenuItem menuItemRelativityListDocuments;
	private JMenuItem menuItemRelativityMetadataOverlay;
	private JMenuItem menuItemAddRelativityScript;
	private JMenuItem menuItemRelativityScript;
	private JMenuItem menuItemDeleteRelativityScript;
	private JMenuItem menuItemManageRelativityDtSearch;
	private JMenu menuReporting;
	private JMenuItem menuItemAddNotification;
	private JMenuItem menuItemProcessingReport;
	private JMenuItem menuItemTreeSizeReport;
	private JMenuItem menuItemScanCaseStatistics;
	private JMenu menuExternalCommand;
	private JMenuItem menuItemCallApi;
	private JMenuItem menuItemRunExternalApplication;
	private JMenuItem menuItemScript;
	private JMenuItem menuItemPowerShell;
	private JMenuItem menuSqlCommand;
	private JMenuItem menuItemCut;
	private JMenuItem menuItemCopy;
	private JMenuItem menuItemPaste;
	private JMenuItem menuItemRemoveAction;
	private JMenuItem menuItemFind;
	private JMenuItem menuItemReplace;
	private JMenuItem menuItemGoTo;
	private JMenuItem menuItemMoveToTop;
	private JMenuItem menuItemMoveUp;
	private JMenuItem menuItemMoveDown;
	private JMenuItem menuItemMoveToBottom;
	private JMenuItem menuItemEnable;
	private JMenuItem menuItemDisable;
	private JMenuItem menuItemToggleEnabled;
	private JMenuItem menuItemMakeSkippable;
	private JMenuItem menuItemRemoveSkippable;
	private JMenuItem menuItemContinueOnError;
	private JMenuItem menuItemStopOnError;
	private JMenuItem menuItemOptions;
	private JMenu menuHelp;
	private JMenuItem menuItemHelpTopics;
	private JMenuItem menuItemParametersGuide;
	private JMenuItem menuItemAbout;
	private JMenuItem menuItemCheckForUpdates;
	private JMenuItem menuItemBenchmark;
	private JSplitPane splitPane;
	private JPanel panelWorkflow;
	private JLabel labelWorkflow;
	private JScrollPane scrollPaneWorkflow;
	/**
	 * Replaced by setNewWorkflow, so code that keeps a reference to the table across that call
	 * still holds the old one.
	 */
	private JTable tableWorkflow;
	/**
	 * Serves both as the holder of the blank placeholder and as the scrolling wrapper that
	 * selectOperation uses for editors that don't handle their own scrolling.
	 */
	private JScrollPane scrollPaneIntro;
	private JTextArea textAreaBlank;
	private JPanel panelStatus;
	private JLabel labelMode;
	/**
	 * Shown only by tableWorkflowMouseClicked, on a right click that leaves at least one row
	 * selected.
	 */
	private JPopupMenu popupMenuWorkflow;
	private JMenuItem menuItemCut2;
	private JMenuItem menuItemCopy2;
	private JMenuItem menuItemPaste2;
	private JMenuItem menuItemRemoveAction2;
	private JMenuItem menuItemMoveToTop2;
	private JMenuItem menuItemMoveUp2;
	private JMenuItem menuItemMoveDown2;
	private JMenuItem menuItemMoveToBottom2;
	private JMenuItem menuItemEnableDisable;
	private JMenuItem menuItemMakeRemoveSkippable;
	private JMenuItem menuItemContinueStopOnError;
	private JPanel panelEditorPanelHost;
	private JScrollPane scrollPaneEditorPanelHost;
	private JPanel panelEditor;
}
