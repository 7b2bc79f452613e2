/*
 * Edits a ScriptOperation: its language, whether it runs inline code or a file, the file path, and
 * the code itself, shown in a syntax-highlighting editor with find, replace and go-to-line
 * dialogs. updateUi copies the operation's fields into the widgets. The change listeners and
 * radio-button handlers copy widget state back into the same operation object, set
 * modifiedSinceWorkflowSaved and ask workflowDesignerForm to refresh its operation list. Those
 * write-backs are skipped while the inherited suspended flag is set or no designer form is
 * attached. The search dialogs are built lazily, from updateUi, only once workflowDesignerForm is
 * non-null.
 */
package com.selmevik.workflow.ui.operations.script;

import com.google.common.io.Files;
import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.workflow.core.execution.operations.ScriptOperation;
import com.selmevik.workflow.core.execution.options.script.ScriptType;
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

public class ScriptPanel extends OperationEditorPanel {
    private final static LoggerWrapper LOGGER = LogManagerUtils.getLogger(ScriptPanel.class);
	/**
	 * The operation being edited; handlers mutate its public fields directly rather than working
	 * on a copy.
	 */
	private ScriptOperation operation;

	/**
	 * initComponents must run first because every later line dereferences the widgets it creates;
	 * updateUi runs last, after the listeners are attached, so the widgets end up showing the
	 * operation's values.
	 */
	public ScriptPanel(ScriptOperation operation) {
        this.handlesScrolling = true;
		this.operation = operation;
		initComponents();
        // Runs after initComponents, so it replaces the white background that initComponents gives
        // the editor.
        DarkModeUtils.setComponentBackground(this.textAreaScript);

		this.textAreaScript.setCodeFoldingEnabled(true);
        this.textAreaScript.setPaintTabLines(true);
        this.textAreaScript.setTabSize(4);
        this.textAreaScript.setWhitespaceVisible(true);
        this.textAreaScript.setComponentOrientation(ComponentOrientation.LEFT_TO_RIGHT);

        this.scrollPaneScript.setLineNumbersEnabled(true);
		
		// Change listeners
        JTextComponentChangeListener.addChangeListener(this.textAreaScript, e -> textAreaScriptChanged());
        JTextComponentChangeListener.addChangeListener(this.textFieldPath, e -> textFieldPathChanged());
		
		updateUi();
	}

    private class GoToLineAction extends AbstractAction {
        @Override
        public void actionPerformed(ActionEvent e) {
        }
    }

    boolean controlStatus = false;
    /**
     * These stay null until initSearchDialogs runs, and resetFind, findText, replaceText and
     * gotoLine dereference them without checks, so they depend on a designer form having been
     * attached and updateUi having run.
     */
    private FindDialog findDialog;
    private ReplaceDialog replaceDialog;
    private GoToDialog goToDialog;
    private FindToolBar findToolBar;
    private ReplaceToolBar replaceToolBar;

    /**
     * Guards initSearchDialogs so the dialogs are created only once, even though updateUi can run
     * many times.
     */
    private boolean searchInitialized;

    /**
     * Single adapter instance shared by both dialogs and both toolbars; it forwards search events
     * and selection requests to the panel.
     */
    private class Listener implements SearchListener {
        ScriptPanel scriptPanel;
        public Listener(ScriptPanel scriptPanel) {
            this.scriptPanel = scriptPanel;
        }

        public void searchEvent(SearchEvent e) {
            scriptPanel.searchEvent(e);
        }

        /**
         * Gives the search components the editor's current selection by delegating to the panel.
         */
        public String getSelectedText() { return scriptPanel.getSelectedText();
        }
    };

    public String getSelectedText() { return textAreaScript.getSelectedText();
    }

    /**
     * Hides whichever of the three dialogs are currently showing.
     */
    public void resetFind() {
        if (replaceDialog.isVisible()){
            replaceDialog.setVisible(false);
        }
        if (findDialog.isVisible()){
            findDialog.setVisible(false);
        }
        if (goToDialog.isVisible()){
            goToDialog.setVisible(false);
        }
    }

    /**
     * Find and replace are never shown together, so the replace dialog is hidden before the find
     * dialog opens.
     */
    public void findText() {
        if (replaceDialog.isVisible()){
            replaceDialog.setVisible(false);
        }
        findDialog.setVisible(true);
    }

    /**
     * Mirror of findText: hides the find dialog before showing the replace dialog.
     */
    public void replaceText() {
        if (findDialog.isVisible()){
            findDialog.setVisible(false);
        }
        replaceDialog.setVisible(true);
    }

    public void gotoLine() {
        if (findDialog.isVisible()){
            findDialog.setVisible(false);
        }
        if (replaceDialog.isVisible()){
            replaceDialog.setVisible(false);
        }
        // Caps the accepted line number at the editor's current line count, so a 40-line script
        // accepts values 1 to 40.
        goToDialog.setMaxLineNumberAllowed(textAreaScript.getLineCount());
        goToDialog.setVisible(true);
        // The entered number is read as soon as setVisible returns.
        int line = goToDialog.getLineNumber();
        // Entered numbers are 1-based while getLineStartOffset takes a 0-based index, so entering
        // 5 moves the caret to the start offset of line index 4; a value of 0 or less leaves the
        // caret unchanged.
        if (line>0) {
            try {
                textAreaScript.setCaretPosition(textAreaScript.getLineStartOffset(line-1));
            } catch (BadLocationException ble) {
                // On an invalid offset the look and feel gives its error feedback and the stack
                // trace is printed; the caret does not move.
                UIManager.getLookAndFeel().provideErrorFeedback(textAreaScript);
                ble.printStackTrace();
            }
        }
    }

    /**
     * The dialogs use workflowDesignerForm as their owner, which is why updateUi calls this only
     * after that field is set.
     */
    private void initSearchDialogs() {
        if (searchInitialized) {
            return;
        }

        this.searchInitialized = true;
        Listener listener = new Listener(this);
        this.findDialog = new FindDialog(workflowDesignerForm, listener);
        this.replaceDialog = new ReplaceDialog(workflowDesignerForm, listener);
        this.goToDialog = new GoToDialog(workflowDesignerForm);

    	// Link the search context between the dialogs:
        SearchContext context = this.findDialog.getSearchContext();
        this.replaceDialog.setSearchContext(context);

        this.findToolBar = new FindToolBar(listener);
        this.findToolBar.setSearchContext(context);
        this.replaceToolBar = new ReplaceToolBar(listener);
        this.replaceToolBar.setSearchContext(context);
    }

    /**
     * Sends each search event to the matching SearchEngine call on the script editor; a type not
     * listed in the switch takes the default branch and is handled like MARK_ALL.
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
                // A failed find or replace gives only the look and feel's error feedback, with no
                // message.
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
                // Replace-all reports its count in a message dialog that has no parent component.
                JOptionPane.showMessageDialog(null, result.getCount() + " occurrences replaced.");
                break;
        }
        String text;
        if (result.wasFound()) {
            text = "Text found; occurrences marked: " + result.getMarkedCount();
        } else
        if (type==SearchEvent.Type.MARK_ALL) {
            if (result.getMarkedCount()>0) {
                text = "Occurrences marked: " + result.getMarkedCount();
            } else {
                text = "";
            }
        } else {
            text = "Text not found";
        }
    }

    /*
	 * ###########################################################
	 * change listeners
	 * ###########################################################
	 */
    private void textAreaScriptChanged() {
        // Copies the editor text into operation.scriptCode only when it actually differs, so
        // loading the operation's own text in updateUi does not mark it modified; scriptCode is
        // dereferenced here, so it must not be null.
        if (!suspended && workflowDesignerForm != null && !this.operation.scriptCode.equals(textAreaScript.getText())) {
            this.operation.modifiedSinceWorkflowSaved = true;
            this.operation.scriptCode = textAreaScript.getText();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }
    
    private void textFieldPathChanged() {
    	 // Same rule for the file path: operation.scriptFileName must be non-null, and only a real
    	 // difference marks the operation modified and refreshes the list view.
    	 if (!suspended && workflowDesignerForm != null && !this.operation.scriptFileName.equals(textFieldPath.getText())) {
			this.operation.modifiedSinceWorkflowSaved = true;
			this.operation.scriptFileName = textFieldPath.getText();
			workflowDesignerForm.updateOperationListView(operation);
        }
    }
    
	@Override
	public void updateUi() {

        // Only initialize once the workflow designer form has been set.
        if(workflowDesignerForm != null) {
            initSearchDialogs();
        }

		// A script type with no matching case leaves the language buttons as they were.
		switch(this.operation.scriptType) {
		case PYTHON:
			this.radioButtonPython.setSelected(true);
			break;
		case ECMA_SCRIPT:
			this.radioButtonECMAScript.setSelected(true);
			break;
		case RUBY:
			this.radioButtonRuby.setSelected(true);
			break;
        default:
            break;
		}
		if(this.operation.useScriptFile) {
			this.radioButtonScriptFile.setSelected(true);
		} else {
			this.radioButtonScriptCode.setSelected(true);
		}

		// Setting these texts fires the change listeners, but the new text equals the operation's
		// fields, so nothing is written back.
		this.textFieldPath.setText(this.operation.scriptFileName);
		this.textAreaScript.setText(this.operation.scriptCode);
		// Handlers are called directly with a null event to apply the syntax style and the enabled
		// states; since the buttons now match the operation, their write-back branches do nothing.
		radioButtonScriptActionPerformed(null);
		radioButtonScriptSourceActionPerformed(null);
	}

	/**
	 * Maps the selected language button to a ScriptType and the matching syntax style, then stores
	 * the type if it changed.
	 */
	private void radioButtonScriptActionPerformed(ActionEvent e) {
		ScriptType selectedScriptType = null;
		if (this.radioButtonECMAScript.isSelected()) {
			selectedScriptType = ScriptType.ECMA_SCRIPT;
			this.textAreaScript.setSyntaxEditingStyle(org.fife.ui.rsyntaxtextarea.SyntaxConstants.SYNTAX_STYLE_JAVASCRIPT);
			this.textAreaScript.repaint();
		} else if (this.radioButtonPython.isSelected()) {
			selectedScriptType = ScriptType.PYTHON;
			this.textAreaScript.setSyntaxEditingStyle(org.fife.ui.rsyntaxtextarea.SyntaxConstants.SYNTAX_STYLE_PYTHON);
			this.textAreaScript.repaint();
		} else if (this.radioButtonRuby.isSelected()) {
			selectedScriptType = ScriptType.RUBY;
			this.textAreaScript.setSyntaxEditingStyle(org.fife.ui.rsyntaxtextarea.SyntaxConstants.SYNTAX_STYLE_RUBY);
			this.textAreaScript.repaint();
		}

        if (!suspended && workflowDesignerForm != null && this.operation.scriptType != selectedScriptType) {
        	this.operation.modifiedSinceWorkflowSaved = true;
			this.operation.scriptType = selectedScriptType;
			workflowDesignerForm.updateOperationListView(operation);
        }
	}

	/**
	 * Lets the user pick a script file, fills in the path, and selects the language that matches
	 * the file's extension.
	 */
	private void buttonBrowseActionPerformed(ActionEvent e) {
        JFileChooser jFileChooser = new JFileChooser();
        jFileChooser.setCurrentDirectory(new File(this.textFieldPath.getText()));
        jFileChooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
        jFileChooser.setDialogTitle( "Select Script File" );
        // The first filter, covering all three extensions together, is the one selected by
        // default; the three single-language filters are extra choices.
        FileNameExtensionFilter filter = new FileNameExtensionFilter( "Script", "js", "py", "rb" );
        jFileChooser.setFileFilter(filter);
        filter = new FileNameExtensionFilter( "ECMAScript (*.js)", "js" );
        jFileChooser.addChoosableFileFilter(filter);
        filter = new FileNameExtensionFilter( "Python (*.py)", "py" );
        jFileChooser.addChoosableFileFilter(filter);
        filter = new FileNameExtensionFilter( "Ruby (*.rb)", "rb" );
        jFileChooser.addChoosableFileFilter(filter);
        // With no stored file name, the chooser starts in a fixed default scripts directory;
        // otherwise it starts from the stored path.
        if(this.operation.scriptFileName == null || this.operation.scriptFileName.length()==0) {
            jFileChooser.setCurrentDirectory(new File("C:\\ProgramData\\Nuix\\Scripts\\"));
        } else {
            jFileChooser.setCurrentDirectory(new File(this.operation.scriptFileName));
        }
        int returnVal = jFileChooser.showDialog(this, "Select");
        if( returnVal == JFileChooser.APPROVE_OPTION ) {
            File selectedPath = jFileChooser.getSelectedFile();
            // Setting the text fires textFieldPathChanged, which stores the new path in the
            // operation.
            this.textFieldPath.setText(selectedPath.getAbsolutePath());

            // The extension is lowercased before matching, so "Run.PY" gives "py" and selects
            // Python; any other extension leaves the language unchanged.
            String fileExtension = Files.getFileExtension(selectedPath.getAbsolutePath()).toLowerCase();
            if(fileExtension.equals("js")) {
            	this.radioButtonECMAScript.setSelected(true);
            	// setSelected does not fire the button's action listeners, so the handler is
            	// called directly to store the type and switch the syntax style.
            	radioButtonScriptActionPerformed(null);
            	
            } else if(fileExtension.equals("py")) {
            	this.radioButtonPython.setSelected(true);
            	radioButtonScriptActionPerformed(null);
            	
            } else if(fileExtension.equals("rb")) {
            	this.radioButtonRuby.setSelected(true);
            	radioButtonScriptActionPerformed(null);
            	
            }
        }
	}
	
	/**
	 * Stores whether the operation uses a file or inline code, then enables the controls for the
	 * chosen source.
	 */
	private void radioButtonScriptSourceActionPerformed(ActionEvent e) {
        boolean selectedUseScriptFile = this.radioButtonScriptFile.isSelected();
        if (!suspended && workflowDesignerForm != null && this.operation.useScriptFile != selectedUseScriptFile) {
        	this.operation.modifiedSinceWorkflowSaved = true;
			this.operation.useScriptFile = selectedUseScriptFile;
			workflowDesignerForm.updateOperationListView(operation);
        }
        
		// File mode enables the path field and browse button and disables the editor; inline mode
		// does the reverse.
		this.buttonBrowse.setEnabled(selectedUseScriptFile);
		this.textFieldPath.setEnabled(selectedUseScriptFile);
		this.textAreaScript.setEnabled(!selectedUseScriptFile);
		// The editor's background follows its enabled state, using DarkModeUtils' normal or
		// disabled colour.
		if (!selectedUseScriptFile) {
            DarkModeUtils.setComponentBackground(this.textAreaScript);
        } else {
            DarkModeUtils.setDisabledComponentBackground(this.textAreaScript);
        }
	}

	/**
	 * Builds the widgets and places them on a FormLayout grid; the constructor configures the
	 * editor further afterwards.
	 */
	private void initComponents() {
		// JFormDesigner - Component initialization - DO NOT MODIFY  //GEN-BEGIN:initComponents
		ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowUiText");
		panelScriptLanguage = new JPanel();
		labelLanguage = new JLabel();
		radioButtonECMAScript = new JRadioButton();
		radioButtonPython = new JRadioButton();
		radioButtonRuby = new JRadioButton();
		radioButtonScriptCode = new JRadioButton();
		scrollPaneScript = new RTextScrollPane();
		textAreaScript = new RSyntaxTextArea();
		radioButtonScriptFile = new JRadioButton();
		textFieldPath = new JTextPaneWithParameterHighlight();
		buttonBrowse = new JButton();
		panelQuery = new JPanel();
		labelQuery = new JLabel();
		textFieldQuery = new JTextFieldAutoSelectAndCopy();
		panelQuery2 = new JPanel();
		labelQuery2 = new JLabel();
		textFieldQuery2 = new JTextFieldAutoSelectAndCopy();
		panelQuery3 = new JPanel();
		labelQuery3 = new JLabel();
		textFieldQuery3 = new JTextFieldAutoSelectAndCopy();

		//======== this ========
		setLayout(new FormLayout(
			"default, $lcgap, pref:grow, $lcgap, default",
			"2*(default, $lgap), $glue, $lgap, default, $ugap, 2*(default, $lgap), default, $ugap, default"));

		//======== panelScriptLanguage ========
		{
			// Nested grid: the label and the three language buttons sit in columns 1, 3, 5 and 7
			// of one row.
			panelScriptLanguage.setLayout(new FormLayout(
				"4*(default, $lcgap), default",
				"default"));

			//---- labelLanguage ----
			labelLanguage.setText(bundle.getString("ScriptPanel.labelLanguage.text"));
			panelScriptLanguage.add(labelLanguage, CC.xy(1, 1));

			//---- radioButtonECMAScript ----
			radioButtonECMAScript.setText("ECMAScript");
			radioButtonECMAScript.addActionListener(e -> radioButtonScriptActionPerformed(e));
			panelScriptLanguage.add(radioButtonECMAScript, CC.xy(3, 1));

			//---- radioButtonPython ----
			radioButtonPython.setText("python");
			radioButtonPython.addActionListener(e -> radioButtonScriptActionPerformed(e));
			panelScriptLanguage.add(radioButtonPython, CC.xy(5, 1));

			//---- radioButtonRuby ----
			radioButtonRuby.setText("ruby");
			radioButtonRuby.addActionListener(e -> radioButtonScriptActionPerformed(e));
			panelScriptLanguage.add(radioButtonRuby, CC.xy(7, 1));
		}
		// The language row spans all five columns of the outer grid.
		add(panelScriptLanguage, CC.xywh(1, 1, 5, 1));

		//---- radioButtonScriptCode ----
		radioButtonScriptCode.setText(bundle.getString("ScriptPanel.radioButtonScriptCode.text"));
		radioButtonScriptCode.addActionListener(e -> radioButtonScriptSourceActionPerformed(e));
		add(radioButtonScriptCode, CC.xy(1, 3));

		//======== scrollPaneScript ========
		{
			scrollPaneScript.setLineNumbersEnabled(true);
			scrollPaneScript.setIconRowHeaderEnabled(true);
			scrollPaneScript.setFoldIndicatorEnabled(true);

			//---- textAreaScript ----
			textAreaScript.setBackground(Color.white);
			textAreaScript.setText("\tthis is a test");
			scrollPaneScript.setViewportView(textAreaScript);
		}
		// The editor spans columns 3 to 5 and rows 3 to 5; expanding the row spec, row 5 is the
		// $glue row and column 3 is pref:grow, so the editor takes any spare space in both
		// directions.
		add(scrollPaneScript, CC.xywh(3, 3, 3, 3));

		//---- radioButtonScriptFile ----
		radioButtonScriptFile.setText(bundle.getString("ScriptPanel.radioButtonScriptFile.text"));
		radioButtonScriptFile.addActionListener(e -> radioButtonScriptSourceActionPerformed(e));
		add(radioButtonScriptFile, CC.xy(1, 7));

		//---- textFieldPath ----
		textFieldPath.setEnabled(false);
		// The path field sits in the same column as the editor, with the browse button in column
		// 5.
		add(textFieldPath, CC.xy(3, 7));

		//---- buttonBrowse ----
		buttonBrowse.setText(bundle.getString("ScriptPanel.buttonBrowse.text"));
		// Starts disabled, like the path field; radioButtonScriptSourceActionPerformed enables
		// both when the file source is chosen.
		buttonBrowse.setEnabled(false);
		buttonBrowse.addActionListener(e -> buttonBrowseActionPerformed(e));
		add(buttonBrowse, CC.xy(5, 7));

		//======== panelQuery ========
		{
			panelQuery.setLayout(new FormLayout(
				"2*(default, $lcgap), default",
				"default"));

			//---- labelQuery ----
			labelQuery.setText(bundle.getString("ScriptPanel.labelQuery.text"));
			panelQuery.add(labelQuery, CC.xy(1, 1));

			//---- textFieldQuery ----
			textFieldQuery.setText("{last_script_output}");
			// Read-only, borderless and bold, so the fixed token in this field reads like a label
			// while its text can still be selected.
			textFieldQuery.setEditable(false);
			textFieldQuery.setBorder(null);
			textFieldQuery.setFont(textFieldQuery.getFont().deriveFont(textFieldQuery.getFont().getStyle() | Font.BOLD));
			panelQuery.add(textFieldQuery, CC.xy(3, 1));
		}
		// The three token rows sit at rows 9, 11 and 13 below the file row, each spanning the full
		// width.
		add(panelQuery, CC.xywh(1, 9, 5, 1));

		//======== panelQuery2 ========
		{
			panelQuery2.setLayout(new FormLayout(
				"default, $lcgap, default",
				"default"));

			//---- labelQuery2 ----
			labelQuery2.setText(bundle.getString("ScriptPanel.labelQuery2.text"));
			panelQuery2.add(labelQuery2, CC.xy(1, 1));

			//---- textFieldQuery2 ----
			textFieldQuery2.setText("{last_script_error}");
			// Same read-only, borderless, bold treatment as the first token field.
			textFieldQuery2.setEditable(false);
			textFieldQuery2.setBorder(null);
			textFieldQuery2.setFont(textFieldQuery2.getFont().deriveFont(textFieldQuery2.getFont().getStyle() | Font.BOLD));
			panelQuery2.add(textFieldQuery2, CC.xy(3, 1));
		}
		add(panelQuery2, CC.xywh(1, 11, 5, 1));

		//======== panelQuery3 ========
		{
			panelQuery3.setLayout(new FormLayout(
				"default, $lcgap, default",
				"default"));

			//---- labelQuery3 ----
			labelQuery3.setText(bundle.getString("ScriptPanel.labelQuery3.text"));
			panelQuery3.add(labelQuery3, CC.xy(1, 1));

			//---- textFieldQuery3 ----
			textFieldQuery3.setText("{last_script_return_value}");
			// Same treatment again for the third token field.
			textFieldQuery3.setEditable(false);
			textFieldQuery3.setBorder(null);
			textFieldQuery3.setFont(textFieldQuery3.getFont().deriveFont(textFieldQuery3.getFont().getStyle() | Font.BOLD));
			panelQuery3.add(textFieldQuery3, CC.xy(3, 1));
		}
		add(panelQuery3, CC.xywh(1, 13, 5, 1));

		//---- buttonGroupScript ----
		ButtonGroup buttonGroupScript = new ButtonGroup();
		// Grouping makes the three language buttons mutually exclusive; the group starts with none
		// selected until updateUi selects one.
		buttonGroupScript.add(radioButtonECMAScript);
		buttonGroupScript.add(radioButtonPython);
		buttonGroupScript.add(radioButtonRuby);

		//---- buttonGroupScriptSource ----
		ButtonGroup buttonGroupScriptSource = new ButtonGroup();
		// Separate group for the code/file choice, so picking a source never clears the language
		// selection.
		buttonGroupScriptSource.add(radioButtonScriptCode);
		buttonGroupScriptSource.add(radioButtonScriptFile);
		// JFormDesigner - End of component initialization  //GEN-END:initComponents
	}

	// JFormDesigner - Variables declaration - DO NOT MODIFY  //GEN-BEGIN:variables
	private JPanel panelScriptLanguage;
	private JLabel labelLanguage;
	private JRadioButton radioButtonECMAScript;
	private JRadioButton radioButtonPython;
	private JRadioButton radioButtonRuby;
	private JRadioButton radioButtonScriptCode;
	private RTextScrollPane scrollPaneScript;
	/**
	 * Shared by the change listener, the search engine calls, the go-to-line logic and the
	 * syntax-style switching.
	 */
	private RSyntaxTextArea textAreaScript;
	private JRadioButton radioButtonScriptFile;
	private JTextPaneWithParameterHighlight textFieldPath;
	private JButton buttonBrowse;
	private JPanel panelQuery;
	private JLabel labelQuery;
	private JTextFieldAutoSelectAndCopy textFieldQuery;
	private JPanel panelQuery2;
	private JLabel labelQuery2;
	private JTextFieldAutoSelectAndCopy textFieldQuery2;
	private JPanel panelQuery3;
	private JLabel labelQuery3;
	private JTextFieldAutoSelectAndCopy textFieldQuery3;
	// JFormDesigner - End of variables declaration  //GEN-END:variables
}
