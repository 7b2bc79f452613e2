/*
 * Edits a PowerShell operation whose script comes either from inline code in a syntax-highlighting
 * editor or from a file path with arguments, chosen by two grouped radio buttons. updateUi loads
 * the operation into the controls. Once a designer form is attached, it also creates find, replace
 * and go-to-line dialogs owned by that form, a single time. Change listeners on the editor, path
 * and argument fields write differing values back to the operation, mark it modified and refresh
 * the designer's operation list. radioButtonScriptSourceActionPerformed records the chosen source
 * and enables only the controls that belong to it.
 */
package com.selmevik.workflow.ui.operations.powershell;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.workflow.core.execution.operations.PowerShellOperation;
import com.selmevik.workflow.ui.general.DarkModeUtils;
import com.selmevik.workflow.ui.operations.OperationEditorPanel;
import com.selmevik.workflow.ui.utils.JTextComponentChangeListener;
import com.selmevik.workflow.ui.utils.JTextFieldAutoSelectAndCopy;
import com.selmevik.workflow.ui.utils.JTextPaneWithParameterHighlight;

import java.awt.Color;
import java.awt.ComponentOrientation;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.UIManager;
import javax.swing.filechooser.FileNameExtensionFilter;
import javax.swing.text.BadLocationException;

import org.fife.rsta.ui.GoToDialog;
import org.fife.rsta.ui.search.FindDialog;
import org.fife.rsta.ui.search.FindToolBar;
import org.fife.rsta.ui.search.ReplaceDialog;
import org.fife.rsta.ui.search.ReplaceToolBar;
import org.fife.rsta.ui.search.SearchEvent;
import org.fife.rsta.ui.search.SearchListener;
import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;
import org.fife.ui.rtextarea.RTextScrollPane;
import org.fife.ui.rtextarea.SearchContext;
import org.fife.ui.rtextarea.SearchEngine;
import org.fife.ui.rtextarea.SearchResult;

/**
 * UI form for the PowerShell operation.
 */
public class PowerShellPanel extends OperationEditorPanel {

	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(PowerShellPanel.class);

	private PowerShellOperation operation;

	/**
	 * The editor settings follow initComponents because they configure the text area and scroll
	 * pane it creates. updateUi runs last, after the three change listeners are registered.
	 */
	public PowerShellPanel(PowerShellOperation operation) {
		handlesScrolling = true;
		this.operation = operation;
		initComponents();

		DarkModeUtils.setComponentBackground(textAreaScript);
		textAreaScript.setCodeFoldingEnabled(true);
		textAreaScript.setPaintTabLines(true);
		textAreaScript.setTabSize(4);
		textAreaScript.setWhitespaceVisible(true);
		textAreaScript.setComponentOrientation(ComponentOrientation.LEFT_TO_RIGHT);
		scrollPaneScript.setLineNumbersEnabled(true);

		JTextComponentChangeListener.addChangeListener(textAreaScript, (e) -> textAreaScriptChanged());
		JTextComponentChangeListener.addChangeListener(textFieldPath, (e) -> textFieldPathChanged());
		JTextComponentChangeListener.addChangeListener(textFieldArguments, (e) -> textFieldArgumentsChanged());

		updateUi();
	}

	public String getSelectedText() {
		return textAreaScript.getSelectedText();
	}

	/**
	 * Hides whichever search dialogs are showing. This method and findText, replaceText and
	 * gotoLine all use dialog fields that stay null until initSearchDialogs has run from updateUi.
	 */
	public void resetFind() {
		if (replaceDialog.isVisible()) {
			replaceDialog.setVisible(false);
		}
		if (findDialog.isVisible()) {
			findDialog.setVisible(false);
		}
		if (goToDialog.isVisible()) {
			goToDialog.setVisible(false);
		}
	}

	/**
	 * Find and replace share one SearchContext, so closing replace before showing find keeps a
	 * single search dialog on screen while options such as match case carry over.
	 */
	public void findText() {
		if (replaceDialog.isVisible()) {
			replaceDialog.setVisible(false);
		}
		findDialog.setVisible(true);
	}

	public void replaceText() {
		if (findDialog.isVisible()) {
			findDialog.setVisible(false);
		}
		replaceDialog.setVisible(true);
	}

	/**
	 * Before showing go-to, both search dialogs are closed. The largest allowed line is capped at
	 * the editor's current line count.
	 */
	public void gotoLine() {
		if (findDialog.isVisible()) {
			findDialog.setVisible(false);
		}
		if (replaceDialog.isVisible()) {
			replaceDialog.setVisible(false);
		}
		goToDialog.setMaxLineNumberAllowed(textAreaScript.getLineCount());
		goToDialog.setVisible(true);
		int line = goToDialog.getLineNumber();
		if (line > 0) {
			try {
				textAreaScript.setCaretPosition(textAreaScript.getLineStartOffset(line - 1));
			} catch (BadLocationException ble) {
				UIManager.getLookAndFeel().provideErrorFeedback(textAreaScript);
				ble.printStackTrace();
			}
		}
	}

	/**
	 * Passes search events and the selected-text request from the search dialogs and tool bars
	 * back to the panel it was built with.
	 */
	private class Listener implements SearchListener {

		PowerShellPanel scriptPanel;

		public Listener(PowerShellPanel scriptPanel) {
			this.scriptPanel = scriptPanel;
		}

		public void searchEvent(SearchEvent searchEvent) {
			scriptPanel.searchEvent(searchEvent);
		}

		public String getSelectedText() {
			return scriptPanel.getSelectedText();
		}
	}

	private GoToDialog goToDialog;
	private ReplaceDialog replaceDialog;
	private FindDialog findDialog;
	private FindToolBar findToolBar;
	private ReplaceToolBar replaceToolBar;
	/**
	 * Guards initSearchDialogs so the dialogs and tool bars are created once, even though updateUi
	 * may run many times.
	 */
	private boolean searchInitialized;

	private void initSearchDialogs() {
		if (searchInitialized) {
			return;
		}

		searchInitialized = true;
		Listener listener = new Listener(this);
		// The dialogs are owned by workflowDesignerForm, so this must run only after that form is
		// set, as updateUi checks.
		findDialog = new FindDialog(workflowDesignerForm, listener);
		replaceDialog = new ReplaceDialog(workflowDesignerForm, listener);
		goToDialog = new GoToDialog(workflowDesignerForm);

		// This ties the properties of the two dialogs together (match case,
		// regex,
		// etc.).
		SearchContext context = findDialog.getSearchContext();
		replaceDialog.setSearchContext(context);

		// Create tool bars and tie their search contexts together also.
		findToolBar = new FindToolBar(listener);
		findToolBar.setSearchContext(context);
		replaceToolBar = new ReplaceToolBar(listener);
		replaceToolBar.setSearchContext(context);
	}

	/**
	 * Runs the requested search against the script editor. The default label shares the MARK_ALL
	 * branch, so result is assigned on every path. A miss in FIND or REPLACE triggers the look and
	 * feel's error feedback on the editor. REPLACE_ALL shows the replacement count in a message
	 * box with no parent.
	 */
	public void searchEvent(SearchEvent e) {

		SearchEvent.Type type = e.getType();
		SearchContext context = e.getSearchContext();
		SearchResult result;

		switch (type) {
			default:
			case MARK_ALL:
				result = SearchEngine.markAll(textAreaScript, context);
				break;
			case FIND:
				result = SearchEngine.find(textAreaScript, context);
				if (!result.wasFound()) {
					UIManager.getLookAndFeel().provideErrorFeedback(textAreaScript);
				}
				break;
			case REPLACE:
				result = SearchEngine.replace(textAreaScript, context);
				if (!result.wasFound()) {
					UIManager.getLookAndFeel().provideErrorFeedback(textAreaScript);
				}
				break;
			case REPLACE_ALL:
				result = SearchEngine.replaceAll(textAreaScript, context);
				JOptionPane.showMessageDialog(null, result.getCount() + " occurrences replaced.");
				break;
		}

		String text;
		if (result.wasFound()) {
			text = "Text found; occurrences marked: " + result.getMarkedCount();
		} else if (type == SearchEvent.Type.MARK_ALL) {
			if (result.getMarkedCount() > 0) {
				text = "Occurrences marked: " + result.getMarkedCount();
			} else {
				text = "";
			}
		} else {
			text = "Text not found";
		}
	}

	/**
	 * The editor text becomes the inline script only when it differs from powerShellCode, which
	 * must be non-null because equals is called on it.
	 */
	private void textAreaScriptChanged() {
		if ((!suspended) && (workflowDesignerForm != null)) {
			// make a copy of the setting
			if (!(operation.powerShellCode.equals(textAreaScript.getText()))) {
				operation.modifiedSinceWorkflowSaved = true;
				operation.powerShellCode = textAreaScript.getText();
				workflowDesignerForm.updateOperationListView(operation);
			}
		}
	}

	/**
	 * Copies the path text into powerShellFileName when it differs. This handler also runs when
	 * the browse button sets the path field.
	 */
	private void textFieldPathChanged() {
		if ((!suspended) && (workflowDesignerForm != null)) {
			// make a copy of the setting
			if (!(operation.powerShellFileName.equals(textFieldPath.getText()))) {
				operation.modifiedSinceWorkflowSaved = true;
				operation.powerShellFileName = textFieldPath.getText();
				workflowDesignerForm.updateOperationListView(operation);
			}
		}
	}

	/**
	 * Copies the argument text into powerShellArguments when it differs. The stored arguments must
	 * be non-null.
	 */
	private void textFieldArgumentsChanged() {
		if ((!suspended) && (workflowDesignerForm != null)) {
			// make a copy of the setting
			if (!(operation.powerShellArguments.equals(textFieldArguments.getText()))) {
				operation.modifiedSinceWorkflowSaved = true;
				operation.powerShellArguments = textFieldArguments.getText();
				workflowDesignerForm.updateOperationListView(operation);
			}
		}
	}

	boolean controlStatus = false;
	private class GoToLineAction extends AbstractAction {

		@Override
		public void actionPerformed(ActionEvent e) {

		}

	}

	@Override
	public void updateUi() {
		// The search dialogs need the designer form as their owner, so they are created on the
		// first updateUi after the form is attached.
		if (workflowDesignerForm != null) {
			initSearchDialogs();
		}

		// Selecting one radio button deselects the other through their ButtonGroup. setSelected
		// fires no ActionEvent.
		if (operation.usePowerShellFile) {
			radioButtonScriptFile.setSelected(true);
		} else {
			radioButtonScriptCode.setSelected(true);
		}
		textFieldPath.setText(operation.powerShellFileName);
		textFieldArguments.setText(operation.powerShellArguments);
		textAreaScript.setText(operation.powerShellCode);

		// The source handler is called with a null event, which it never reads, so the enablement
		// matches the source just loaded.
		this.radioButtonScriptSourceActionPerformed(null);

		textAreaScript.setSyntaxEditingStyle("text/dockerfile");
	}

	private void buttonBrowseActionPerformed(ActionEvent e) {
		JFileChooser jFileChooser = new JFileChooser();
		// The chooser starts from the path field's text, but a non-empty stored file name replaces
		// that start. When the given path is a file, JFileChooser opens its parent directory.
		jFileChooser.setCurrentDirectory(new File(textFieldPath.getText()));
		jFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		jFileChooser.setDialogTitle("Select Script File");

		FileNameExtensionFilter filter = new FileNameExtensionFilter("PowerShell (*.ps1)", "ps1");
		jFileChooser.setFileFilter(filter);

		if ((this.operation.powerShellFileName != null) && (this.operation.powerShellFileName.length() != 0)) {
			jFileChooser.setCurrentDirectory(new File(this.operation.powerShellFileName));
		}

		int returnVal = jFileChooser.showDialog(this, "Select");

		if (returnVal == JFileChooser.APPROVE_OPTION) {
			File selectedPath = jFileChooser.getSelectedFile();
			// Setting the field's text fires textFieldPathChanged, which writes the chosen
			// absolute path into the operation. Cancelling leaves both the field and the operation
			// unchanged.
			textFieldPath.setText(selectedPath.getAbsolutePath());
		}
	}

	/**
	 * For example, choosing the file button enables browse, path and arguments, disables the
	 * editor and gives it the disabled background. Choosing the code button does the reverse.
	 */
	private void radioButtonScriptSourceActionPerformed(ActionEvent e) {
		boolean selectedUseScriptFile = radioButtonScriptFile.isSelected();

		// The source flag is written only on a real change, under the same suspended and form
		// checks as the text handlers. The enablement below runs in every case.
		if ((!suspended) && (workflowDesignerForm != null)) {
			// make a copy of the setting
			if (!(operation.usePowerShellFile == selectedUseScriptFile)) {
				operation.modifiedSinceWorkflowSaved = true;
				operation.usePowerShellFile = selectedUseScriptFile;
				workflowDesignerForm.updateOperationListView(operation);
			}
		}

		buttonBrowse.setEnabled(selectedUseScriptFile);
		textFieldPath.setEnabled(selectedUseScriptFile);
		textAreaScript.setEnabled(!selectedUseScriptFile);
		textFieldArguments.setEnabled(selectedUseScriptFile);

		if (!selectedUseScriptFile) {
			DarkModeUtils.setComponentBackground(textAreaScript);
		} else {
			DarkModeUtils.setDisabledComponentBackground(textAreaScript);
		}
	}

	private void initComponents() {
		ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowUiText");
		radioButtonScriptCode = new JRadioButton();
		scrollPaneScript = new RTextScrollPane();
		textAreaScript = new RSyntaxTextArea();
		radioButtonScriptFile = new JRadioButton();
		textFieldPath = new JTextPaneWithParameterHighlight();
		buttonBrowse = new JButton();
		labelArguments = new JLabel();
		textFieldArguments = new JTextPaneWithParameterHighlight();
		panelQuery = new JPanel();
		labelQuery = new JLabel();
		textFieldQuery = new JTextFieldAutoSelectAndCopy();

		// The editor spans columns 3 to 5 and rows 1 to 3, and row 3 is a glue row, so the editor
		// takes any extra height. The path and browse button sit on row 5, the arguments on row 7,
		// and the query panel across all columns on row 11.
		setLayout(new FormLayout(
				"default, $lcgap, pref:grow, $lcgap, default",
				"default, $lgap, $glue, 3*($lgap, default), $ugap, default, $lgap, default"));

		radioButtonScriptCode.setText("PowerShell code");
		radioButtonScriptCode.addActionListener(e -> radioButtonScriptSourceActionPerformed(e));
		add(radioButtonScriptCode, CC.xy(1, 1));

		scrollPaneScript.setLineNumbersEnabled(true);
		scrollPaneScript.setIconRowHeaderEnabled(true);
		scrollPaneScript.setFoldIndicatorEnabled(true);

		textAreaScript.setBackground(Color.white);
		textAreaScript.setText("\tthis is a test");
		scrollPaneScript.setViewportView(textAreaScript);
		add(scrollPaneScript, CC.xywh(3, 1, 3, 3));

		radioButtonScriptFile.setText("PowerShell file");
		radioButtonScriptFile.addActionListener(e -> radioButtonScriptSourceActionPerformed(e));
		add(radioButtonScriptFile, CC.xy(1, 5));

		textFieldPath.setEnabled(false);
		add(textFieldPath, CC.xy(3, 5));

		buttonBrowse.setText("Browse");
		buttonBrowse.setEnabled(false);
		buttonBrowse.addActionListener(e -> buttonBrowseActionPerformed(e));
		add(buttonBrowse, CC.xy(5, 5));

		labelArguments.setText("Arguments:");
		add(labelArguments, CC.xy(1, 7));

		textFieldArguments.setEnabled(false);
		add(textFieldArguments, CC.xywh(3, 7, 3, 1));

		panelQuery.setLayout(new FormLayout(
				"2*(default, $lcgap), default",
				"default"));

		labelQuery.setText("Query to retrieve the exit code:");
		panelQuery.add(labelQuery, CC.xy(1, 1));

		textFieldQuery.setText(bundle.getString("PowerShellPanel.textFieldQuery.text"));
		textFieldQuery.setEditable(false);
		textFieldQuery.setBorder(null);
		// OR-ing the current style with bold keeps any existing italic while adding bold.
		textFieldQuery.setFont(textFieldQuery.getFont().deriveFont(textFieldQuery.getFont().getStyle() | Font.BOLD));
		panelQuery.add(textFieldQuery, CC.xy(3, 1));

		add(panelQuery, CC.xywh(1, 11, 5, 1));

		// Grouping makes the two radio buttons mutually exclusive. Neither is selected here, and
		// updateUi selects one from the operation.
		ButtonGroup buttonGroupScriptSource = new ButtonGroup();
		buttonGroupScriptSource.add(radioButtonScriptCode);
		buttonGroupScriptSource.add(radioButtonScriptFile);
	}

	private JRadioButton radioButtonScriptCode;
	private RTextScrollPane scrollPaneScript;
	private RSyntaxTextArea textAreaScript;
	private JRadioButton radioButtonScriptFile;
	private JTextPaneWithParameterHighlight textFieldPath;
	private JButton buttonBrowse;
	private JLabel labelArguments;
	private JTextPaneWithParameterHighlight textFieldArguments;
	private JPanel panelQuery;
	private JLabel labelQuery;
	private JTextFieldAutoSelectAndCopy textFieldQuery;
}
