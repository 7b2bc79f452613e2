/*
 * Edits a ReplaceItemsOperation: its source folder and whether to keep the original. The folder
 * can be typed into a text pane or picked with a directory chooser, and in either case the pane's
 * change listener copies the text into the operation. The keep-original check box writes through
 * its own action handler. Both writers use the same guard (not suspended, designer form attached,
 * value changed) before flagging the operation modified and refreshing the designer's list. Two
 * match-by check boxes are shown selected and disabled and are never read from or written to the
 * operation.
 */
package com.selmevik.workflow.ui.operations.replaceitems;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.workflow.core.execution.operations.ReplaceItemsOperation;
import com.selmevik.workflow.ui.operations.OperationEditorPanel;
import com.selmevik.workflow.ui.utils.JTextComponentChangeListener;
import com.selmevik.workflow.ui.utils.JTextPaneWithParameterHighlight;

import java.awt.event.ActionEvent;
import java.io.File;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;

public class ReplaceItemsPanel extends OperationEditorPanel {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ReplaceItemsPanel.class);
    /**
     * Supplies the chooser's title and button text; the widget labels use the ResourceBundle
     * loaded in initComponents.
     */
    private InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");

    private ReplaceItemsOperation operation;

    public ReplaceItemsPanel(ReplaceItemsOperation operation) {
        this.operation = operation;

        initComponents();

        // Only the folder pane gets a change listener; the keep-original box is wired through an
        // action listener in initComponents.
        JTextComponentChangeListener.addChangeListener(textFieldSourceFolder, e -> textFieldSourceFolderScopeChanged());
    }

    @Override
    public void updateUi() {
        textFieldSourceFolder.setText(operation.sourceFolder);
        // The match-by check boxes are not touched here, so they keep the fixed state set in
        // initComponents.
        checkBoxKeepOriginal.setSelected(operation.keepOriginal);
    }

    private void buttonBrowseActionPerformed(ActionEvent e) {
        JFileChooser jFileChooser = new JFileChooser();
        // The chooser starts from whatever text the pane holds, including placeholder text such as
        // the default value, which is passed to File unchanged.
        jFileChooser.setCurrentDirectory(new File(textFieldSourceFolder.getText()));
        jFileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        jFileChooser.setDialogTitle(iu.getString("ReplaceItemsPanel.SelectReplacementTextFilesFolderTitle"));
        jFileChooser.setSelectedFile(new File(textFieldSourceFolder.getText()));
        // Cancelling leaves the field as it was. On approval the absolute path is written into the
        // pane, and the pane's change handling stores it in the operation if it differs.
        int returnVal = jFileChooser.showDialog(this, iu.getString("General.Dialogs.Select"));
        if (returnVal == JFileChooser.APPROVE_OPTION) {
            File selectedPath = jFileChooser.getSelectedFile();
            textFieldSourceFolder.setText(selectedPath.getAbsolutePath());
        }
    }

    private void textFieldSourceFolderScopeChanged() {
        // The equality test skips events whose text already matches the stored folder.
        if (!suspended && workflowDesignerForm != null &&
                !operation.sourceFolder.equals(textFieldSourceFolder.getText())) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.sourceFolder = textFieldSourceFolder.getText();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    private void checkBoxMatchItemsByMD5ActionPerformed(ActionEvent e) {
        // Nothing to do here
    }

    private void checkBoxKeepOriginalActionPerformed(ActionEvent e) {
        if (!suspended && workflowDesignerForm != null &&
                operation.keepOriginal != checkBoxKeepOriginal.isSelected()) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.keepOriginal = checkBoxKeepOriginal.isSelected();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    private void initComponents() {
        java.util.ResourceBundle bundle = java.util.ResourceBundle.getBundle("internationalization.WorkflowUiText");
        labelMatchItemsBy = new JLabel();
        checkBoxMatchItemsByMD5 = new JCheckBox();
        checkBoxMatchItemsByGUID = new JCheckBox();
        labelSourceFolder = new JLabel();
        textFieldSourceFolder = new JTextPaneWithParameterHighlight();
        buttonBrowse = new JButton();
        checkBoxKeepOriginal = new JCheckBox();

        //======== this ========
        setLayout(new FormLayout(
            "default, $lcgap, default:grow, $lcgap, default",
            "2*(default, $lgap), default, $nlgap, 3*(default, $lgap), default"));

        //---- labelMatchItemsBy ----
        labelMatchItemsBy.setText(bundle.getString("ReplaceItemsPanel.labelMatchItemsBy.text"));
        add(labelMatchItemsBy, CC.xy(1, 1));

        //---- checkBoxMatchItemsByMD5 ----
        checkBoxMatchItemsByMD5.setText(bundle.getString("ReplaceItemsPanel.checkBoxMatchItemsByMD5.text"));
        // The box is shown selected and disabled, and no listener is added to it, so the user
        // cannot change it; the GUID box below is set up the same way.
        checkBoxMatchItemsByMD5.setSelected(true);
        checkBoxMatchItemsByMD5.setEnabled(false);
        add(checkBoxMatchItemsByMD5, CC.xywh(3, 1, 3, 1));

        //---- checkBoxMatchItemsByGUID ----
        checkBoxMatchItemsByGUID.setText(bundle.getString("ReplaceItemsPanel.checkBoxMatchItemsByGUID.text"));
        checkBoxMatchItemsByGUID.setSelected(true);
        checkBoxMatchItemsByGUID.setEnabled(false);
        add(checkBoxMatchItemsByGUID, CC.xy(3, 3));

        //---- labelSourceFolder ----
        labelSourceFolder.setText(bundle.getString("ReplaceItemsPanel.labelSourceFolder.text"));
        add(labelSourceFolder, CC.xy(1, 5));

        //---- textFieldSourceFolder ----
        textFieldSourceFolder.setText("{case_folder}\\Export\\{last_production_set_name}");
        add(textFieldSourceFolder, CC.xy(3, 5));

        //---- buttonBrowse ----
        buttonBrowse.setText(bundle.getString("ReplaceItemsPanel.buttonBrowse.text"));
        buttonBrowse.addActionListener(e -> buttonBrowseActionPerformed(e));
        add(buttonBrowse, CC.xy(5, 5));

        //---- checkBoxKeepOriginal ----
        checkBoxKeepOriginal.setText(bundle.getString("ReplaceItemsPanel.checkBoxKeepOriginal.text"));
        checkBoxKeepOriginal.addActionListener(e -> checkBoxKeepOriginalActionPerformed(e));
        // Row 7 comes after a narrow gap row, and the check box spans all five columns.
        add(checkBoxKeepOriginal, CC.xywh(1, 7, 5, 1));
    }

    private JLabel labelMatchItemsBy;
    private JCheckBox checkBoxMatchItemsByMD5;
    private JCheckBox checkBoxMatchItemsByGUID;
    private JLabel labelSourceFolder;
    private JTextPaneWithParameterHighlight textFieldSourceFolder;
    private JButton buttonBrowse;
    private JCheckBox checkBoxKeepOriginal;
}
