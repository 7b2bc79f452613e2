/*
 * Edits a DigestListExportOperation through a form with a list-name field, an export-location
 * field with a browse button, and an overwrite check box. The constructor builds the controls,
 * attaches the text listeners, then calls updateUi to copy the operation's values into them. A
 * user edit goes through a handler that writes it back only when it differs from the operation's
 * value. It then sets modifiedSinceWorkflowSaved and asks the inherited workflowDesignerForm to
 * refresh its operation list. The browse dialog puts its path into the location field, so the same
 * text handler records it.
 */
package com.selmevik.workflow.ui.operations.digestlistexport;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.workflow.core.execution.operations.DigestListExportOperation;
import com.selmevik.workflow.ui.operations.OperationEditorPanel;
import com.selmevik.workflow.ui.utils.CustomJFileChooser;
import com.selmevik.workflow.ui.utils.JTextComponentChangeListener;
import com.selmevik.workflow.ui.utils.JTextPaneWithParameterHighlight;

import java.awt.event.ActionEvent;
import java.nio.file.InvalidPathException;
import java.nio.file.Paths;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.filechooser.FileNameExtensionFilter;

public class DigestListExportPanel extends OperationEditorPanel {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(DigestListExportPanel.class);
    private InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");
    /**
     * The operation being edited. The handlers write user changes straight into its public fields,
     * and updateUi reads them back into the controls.
     */
    private DigestListExportOperation operation;

    public DigestListExportPanel(DigestListExportOperation operation) {
        this.operation = operation;
        initComponents();
        // Any change to the location field's text calls textFieldExportLocationChanged, whether
        // the user typed it or the browse dialog set it, so both routes reach the operation.
        JTextComponentChangeListener.addChangeListener(textFieldExportLocation, e -> textFieldExportLocationChanged());
        JTextComponentChangeListener.addChangeListener(textFieldDigestListName, e -> textFieldDigestListNameChanged());
        // Runs after the listeners are attached. The setText calls inside can reach the change
        // handlers, but those either return early or find the text equal to the operation's value,
        // so a plain refresh does not mark the workflow modified.
        updateUi();
    }

    /**
     * Copies digestListName, exportLocation and overwriteIfExists from the operation into the
     * three controls.
     */
    @Override
    public void updateUi() {
        textFieldDigestListName.setText(operation.digestListName);
        textFieldExportLocation.setText(operation.exportLocation);
        checkBoxOverwriteIfExists.setSelected(operation.overwriteIfExists);
    }

    /**
     * Does nothing while the inherited suspended flag is set or no designer form is attached.
     * operation.exportLocation must be non-null because equals is called on it. Comparing first
     * means that retyping the same text leaves the workflow unmodified.
     */
    private void textFieldExportLocationChanged() {
        if (!suspended && workflowDesignerForm != null) {
            String exportLocation = textFieldExportLocation.getText();
            if (!operation.exportLocation.equals(exportLocation)) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.exportLocation = exportLocation;
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    /**
     * Follows the same rule as the location handler, applied to digestListName, which must
     * likewise be non-null.
     */
    private void textFieldDigestListNameChanged() {
        if (!suspended && workflowDesignerForm != null) {
            String listName = textFieldDigestListName.getText();
            if (!operation.digestListName.equals(listName)) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.digestListName = listName;
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    /**
     * Opens a save dialog filtered to .txt files, with the current field text preselected as the
     * file when it parses as a path.
     */
    private void buttonBrowseExportLocationActionPerformed(ActionEvent e) {
        CustomJFileChooser jFileChooser = new CustomJFileChooser();
        jFileChooser.setDialogTitle(iu.getString("General.Dialogs.SaveAs"));
        FileNameExtensionFilter filter = new FileNameExtensionFilter(iu.getString("Formats.Txt"), "txt");
        jFileChooser.setFileFilter(filter);
        // Paths.get throws InvalidPathException if the field text is not a valid path on this
        // platform; the chooser then opens without a preselected file.
        try {
            jFileChooser.setSelectedFile(Paths.get(textFieldExportLocation.getText()).toFile());
        } catch (InvalidPathException ex) {
            // Leave the chooser at its default location.
        }
        // On approval the absolute path goes into the field, and the field's listener then updates
        // exportLocation. The overwrite flag comes from the chooser's explicitOverwrite and is
        // stored here directly, because setSelected on the check box fires no ActionEvent and so
        // never reaches checkBoxOverwriteIfExistsActionPerformed.
        if (jFileChooser.showSaveDialog(this) == JFileChooser.APPROVE_OPTION) {
            String selectedPath = jFileChooser.getSelectedFile().getAbsolutePath();
            textFieldExportLocation.setText(selectedPath);
            if (operation.overwriteIfExists != jFileChooser.explicitOverwrite) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.overwriteIfExists = jFileChooser.explicitOverwrite;
                if (workflowDesignerForm != null) {
                    workflowDesignerForm.updateOperationListView(operation);
                }
            }
            checkBoxOverwriteIfExists.setSelected(jFileChooser.explicitOverwrite);
        }
    }

    /**
     * Runs only on a user toggle. It stores the new state when it differs from the operation's
     * flag and no suspension or missing form blocks it.
     */
    private void checkBoxOverwriteIfExistsActionPerformed(ActionEvent e) {
        if (!suspended && workflowDesignerForm != null) {
            boolean overwrite = checkBoxOverwriteIfExists.isSelected();
            if (operation.overwriteIfExists != overwrite) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.overwriteIfExists = overwrite;
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    private void initComponents() {
        // JFormDesigner - Component initialization - DO NOT MODIFY  //GEN-BEGIN:initComponents
        ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowUiText");
        labelDigestListName = new JLabel();
        textFieldDigestListName = new JTextPaneWithParameterHighlight();
        labelExportLocation = new JLabel();
        textFieldExportLocation = new JTextPaneWithParameterHighlight();
        buttonBrowseExportLocation = new JButton();
        checkBoxOverwriteIfExists = new JCheckBox();

        //======== this ========
        setLayout(new FormLayout(
                "default, $lcgap, default:grow, $lcgap, default",
                "2*(default, $lgap), default"));

        //---- labelDigestListName ----
        labelDigestListName.setText(bundle.getString("DigestListExportPanel.labelDigestListName.text"));
        // The layout has five columns (label, gap, growing field, gap, button) and five rows, with
        // content in rows 1, 3 and 5. The name field spans columns 3 to 5. The location field
        // stays in column 3 so that column 5 holds the browse button.
        add(labelDigestListName, CC.xy(1, 1));
        add(textFieldDigestListName, CC.xywh(3, 1, 3, 1));

        //---- labelExportLocation ----
        labelExportLocation.setText(bundle.getString("DigestListExportPanel.labelExportLocation.text"));
        add(labelExportLocation, CC.xy(1, 3));
        add(textFieldExportLocation, CC.xy(3, 3));

        //---- buttonBrowseExportLocation ----
        buttonBrowseExportLocation.setText(bundle.getString("DigestListExportPanel.buttonBrowseExportLocation.text"));
        buttonBrowseExportLocation.addActionListener(e -> buttonBrowseExportLocationActionPerformed(e));
        add(buttonBrowseExportLocation, CC.xy(5, 3));

        //---- checkBoxOverwriteIfExists ----
        checkBoxOverwriteIfExists.setText(bundle.getString("DigestListExportPanel.checkBoxOverwriteIfExists.text"));
        checkBoxOverwriteIfExists.addActionListener(e -> checkBoxOverwriteIfExistsActionPerformed(e));
        add(checkBoxOverwriteIfExists, CC.xy(3, 5));
        // JFormDesigner - End of component initialization  //GEN-END:initComponents
    }

    // JFormDesigner - Variables declaration - DO NOT MODIFY  //GEN-BEGIN:variables
    private JLabel labelDigestListName;
    private JTextPaneWithParameterHighlight textFieldDigestListName;
    private JLabel labelExportLocation;
    private JTextPaneWithParameterHighlight textFieldExportLocation;
    private JButton buttonBrowseExportLocation;
    private JCheckBox checkBoxOverwriteIfExists;
    // JFormDesigner - End of variables declaration  //GEN-END:variables
}
