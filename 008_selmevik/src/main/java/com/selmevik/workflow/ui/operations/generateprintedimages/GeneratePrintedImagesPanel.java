/*
 * Swing editor panel that shows one GeneratePrintedImagesOperation and writes user edits back into
 * that operation's public fields. The constructor builds the controls, attaches listeners, then
 * calls updateUi to copy the operation's values into the controls. Each handler follows the same
 * pattern: it returns early when the panel is suspended or has no workflowDesignerForm, compares
 * the control with the operation, and on a difference sets modifiedSinceWorkflowSaved, stores the
 * new value and asks the form to refresh the operation list. Checkbox handlers also switch
 * dependent controls on or off.
 */
package com.selmevik.workflow.ui.operations.generateprintedimages;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.workflow.core.execution.operations.GeneratePrintedImagesOperation;
import com.selmevik.workflow.ui.operations.OperationEditorPanel;
import com.selmevik.workflow.ui.utils.JTextComponentChangeListener;
import com.selmevik.workflow.ui.utils.JTextFieldAutoSelectAndCopy;
import com.selmevik.workflow.ui.utils.JTextPaneWithParameterHighlight;

import java.awt.Font;
import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.event.ChangeEvent;

/**
 * Editor for one operation; the inherited suspended flag and workflowDesignerForm decide whether
 * control changes reach the operation.
 */
public class GeneratePrintedImagesPanel extends OperationEditorPanel {

    /**
     * Only the split spinner handler uses this logger.
     */
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(GeneratePrintedImagesPanel.class);
    /**
     * The operation is edited in place, so every accepted change is visible at once to anything
     * else holding the same object.
     */
    private GeneratePrintedImagesOperation operation;

    /**
     * initComponents must come first, because every control field stays null until it runs;
     * updateUi comes last so the controls start from the operation's values.
     */
    public GeneratePrintedImagesPanel(GeneratePrintedImagesOperation operation) {
        this.operation = operation;
        initComponents();
        // The three text panes get their change listeners here, while the checkbox and spinner
        // listeners are attached inside initComponents.
        JTextComponentChangeListener.addChangeListener(textFieldScope, e -> textFieldScopeChanged());
        JTextComponentChangeListener.addChangeListener(textFieldImagingProfile, e -> textFieldImagingProfileChanged());
        JTextComponentChangeListener.addChangeListener(textFieldTagFailedItemsName, e -> textFieldTagFailedItemsNameChanged());

        updateUi();
    }

    void textFieldScopeChanged() {
        // The equality test means a change that leaves the text equal to operation.scope, such as
        // updateUi setting the same text, does not mark the workflow modified.
        if (!suspended && workflowDesignerForm != null && !operation.scope.equals(textFieldScope.getText())) {
            // The dirty flag is set before the value is stored, and the list view is refreshed
            // last so it shows the new value.
            operation.modifiedSinceWorkflowSaved = true;
            operation.scope = textFieldScope.getText();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    void textFieldImagingProfileChanged() {
        if (!suspended && workflowDesignerForm != null) {
            // A null imaging profile is replaced by an empty string so the equals comparison below
            // can run; an empty pane then counts as unchanged.
            if (operation.imagingProfile == null) {
                operation.imagingProfile = "";
            }
            if (!operation.imagingProfile.equals(textFieldImagingProfile.getText())) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.imagingProfile = textFieldImagingProfile.getText();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    @Override
    public void updateUi() {
        textFieldScope.setText(operation.scope);
        textFieldImagingProfile.setText(operation.imagingProfile);
        checkBoxRegenerateStoredImages.setSelected(operation.regenerateStoredImages);
        checkBoxSplit.setSelected(operation.splitWork);
        spinnerSplit.setValue(operation.splitWorkAt);
        // The spinner and its label are enabled only while splitWork is true.
        spinnerSplit.setEnabled(operation.splitWork);
        labelSplitItems.setEnabled(operation.splitWork);
        textFieldTagFailedItemsName.setText(operation.failedItemTagName);
        checkBoxTagFailedItems.setSelected(operation.tagFailedItems);
        checkBoxUntagItemsExportedSuccessfully.setSelected(operation.untagSuccessfulItems);

        // All four failed-item controls follow tagFailedItems; with it false, the tag name pane,
        // the query label, the query text and the untag checkbox are all disabled.
        textFieldTagFailedItemsName.setEnabled(operation.tagFailedItems);
        labelQueryFailedItems.setEnabled(operation.tagFailedItems);
        textFieldQueryFailedItems.setEnabled(operation.tagFailedItems);
        checkBoxUntagItemsExportedSuccessfully.setEnabled(operation.tagFailedItems);
    }

    private void checkBoxRegenerateStoredImagesActionPerformed(ActionEvent e) {
        // A click that leaves the checkbox equal to the stored value changes nothing and sends no
        // list refresh.
        if (!suspended && workflowDesignerForm != null && operation.regenerateStoredImages != checkBoxRegenerateStoredImages.isSelected()) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.regenerateStoredImages = checkBoxRegenerateStoredImages.isSelected();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    private void checkBoxSplitActionPerformed(ActionEvent e) {
        if (!suspended && workflowDesignerForm != null && operation.splitWork != checkBoxSplit.isSelected()) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.splitWork = checkBoxSplit.isSelected();
            workflowDesignerForm.updateOperationListView(operation);
        }
        // Enablement is read from the operation, not the checkbox, and runs outside the guard;
        // while suspended, ticking the box leaves splitWork false, so the spinner stays disabled.
        spinnerSplit.setEnabled(operation.splitWork);
        labelSplitItems.setEnabled(operation.splitWork);
    }

    private void spinnerSplitStateChanged(ChangeEvent e) {
        try {
            // The model is a SpinnerNumberModel built from int arguments, so its value is cast
            // straight to int.
            int spinnerValue = (int) spinnerSplit.getValue();
            // Programmatic changes from updateUi set the same value the operation already holds,
            // so the inequality test stops them from marking the workflow modified.
            if (!suspended && workflowDesignerForm != null && operation.splitWorkAt != spinnerValue) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.splitWorkAt = spinnerValue;
                workflowDesignerForm.updateOperationListView(operation);
            }
        } catch (NumberFormatException ex) {
            // On this exception the operation keeps its previous splitWorkAt.
            LOGGER.warn("Cannot convert user input " + spinnerSplit.getValue() + " to int", ex);
        }
    }

    private void checkBoxTagFailedItemsActionPerformed(ActionEvent e) {
        if (!suspended && workflowDesignerForm != null && operation.tagFailedItems != checkBoxTagFailedItems.isSelected()) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.tagFailedItems = checkBoxTagFailedItems.isSelected();
            workflowDesignerForm.updateOperationListView(operation);
        }
        // As in the split handler, the four dependent controls follow the stored tagFailedItems,
        // not the checkbox, and update even when the guard skips the write.
        textFieldTagFailedItemsName.setEnabled(operation.tagFailedItems);
        labelQueryFailedItems.setEnabled(operation.tagFailedItems);
        textFieldQueryFailedItems.setEnabled(operation.tagFailedItems);
        checkBoxUntagItemsExportedSuccessfully.setEnabled(operation.tagFailedItems);
    }

    private void checkBoxUntagItemsExportedSuccessfullyActionPerformed(ActionEvent e) {
        // Only the stored flag changes here; whether the checkbox is enabled depends on
        // tagFailedItems.
        if (!suspended && workflowDesignerForm != null && operation.untagSuccessfulItems != checkBoxUntagItemsExportedSuccessfully.isSelected()) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.untagSuccessfulItems = checkBoxUntagItemsExportedSuccessfully.isSelected();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    void textFieldTagFailedItemsNameChanged() {
        // Same pattern as the scope handler, comparing the pane text with failedItemTagName.
        if (!suspended && workflowDesignerForm != null && !operation.failedItemTagName.equals(textFieldTagFailedItemsName.getText())) {
            operation.modifiedSinceWorkflowSaved = true;
            operation.failedItemTagName = textFieldTagFailedItemsName.getText();
            workflowDesignerForm.updateOperationListView(operation);
        }
    }

    private void initComponents() {
        // getString throws MissingResourceException if a key below is absent from this bundle, so
        // renaming a key here needs the same change in the bundle.
        ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowUiText");
        labebScope = new JLabel();
        textFieldScope = new JTextPaneWithParameterHighlight();
        labelImagingProfile = new JLabel();
        textFieldImagingProfile = new JTextPaneWithParameterHighlight();
        checkBoxRegenerateStoredImages = new JCheckBox();
        checkBoxSplit = new JCheckBox();
        panelQuery2 = new JPanel();
        spinnerSplit = new JSpinner();
        labelSplitItems = new JLabel();
        checkBoxTagFailedItems = new JCheckBox();
        textFieldTagFailedItemsName = new JTextPaneWithParameterHighlight();
        checkBoxUntagItemsExportedSuccessfully = new JCheckBox();
        panelQuery3 = new JPanel();
        labelQueryFailedItems = new JLabel();
        textFieldQueryFailedItems = new JTextFieldAutoSelectAndCopy();

        //======== this ========
        setLayout(new FormLayout(
                "default, $lcgap, default:grow, $lcgap, default",
                "5*(default, $lgap), 18dlu, $lgap, default"));

        //---- labebScope ----
        labebScope.setText(bundle.getString("GeneratePrintedImagesPanel.labebScope.text"));
        // The main grid places components in columns 1, 3 and 5, with gaps in 2 and 4; rows 1, 3,
        // 5, 7 and 9 hold controls, row 11 is an empty 18dlu spacer and row 13 holds the query
        // panel.
        add(labebScope, CC.xy(1, 1));
        // Spanning three columns from column 3 covers columns 3 to 5, so the scope pane fills the
        // full width right of its label.
        add(textFieldScope, CC.xywh(3, 1, 3, 1));

        //---- labelImagingProfile ----
        labelImagingProfile.setText(bundle.getString("GeneratePrintedImagesPanel.labelImagingProfile.text"));
        add(labelImagingProfile, CC.xy(1, 3));

        //---- textFieldImagingProfile ----
        add(textFieldImagingProfile, CC.xywh(3, 3, 3, 1));

        //---- checkBoxRegenerateStoredImages ----
        checkBoxRegenerateStoredImages.setText(bundle.getString("GeneratePrintedImagesPanel.checkBoxRegenerateStoredImages.text"));
        checkBoxRegenerateStoredImages.addActionListener(this::checkBoxRegenerateStoredImagesActionPerformed);
        // Columns 1 to 3 are spanned so the checkbox text can extend under the field column.
        add(checkBoxRegenerateStoredImages, CC.xywh(1, 5, 3, 1));

        //---- checkBoxSplit ----
        checkBoxSplit.setText(bundle.getString("GeneratePrintedImagesPanel.checkBoxSplit.text"));
        checkBoxSplit.addActionListener(this::checkBoxSplitActionPerformed);
        add(checkBoxSplit, CC.xy(1, 7));

        //======== panelQuery2 ========
        {
            // The nested grid gives the spinner a fixed 50dlu column with its label two columns to
            // the right.
            panelQuery2.setLayout(new FormLayout(
                    "50dlu, $lcgap, default, $ugap, default",
                    "default"));

            //---- spinnerSplit ----
            spinnerSplit.setModel(new SpinnerNumberModel(100000, 1, null, 1));
            // The model set just above starts at 100000, has a minimum of 1, no upper bound and a
            // step of 1; updateUi later replaces the starting value with splitWorkAt.
            spinnerSplit.addChangeListener(this::spinnerSplitStateChanged);
            panelQuery2.add(spinnerSplit, CC.xy(1, 1));

            //---- labelSplitItems ----
            labelSplitItems.setText(bundle.getString("GeneratePrintedImagesPanel.labelSplitItems.text"));
            panelQuery2.add(labelSplitItems, CC.xy(3, 1));
        }
        add(panelQuery2, CC.xy(3, 7));

        //---- checkBoxTagFailedItems ----
        checkBoxTagFailedItems.setText(bundle.getString("GeneratePrintedImagesPanel.checkBoxTagFailedItems.text"));
        checkBoxTagFailedItems.addActionListener(this::checkBoxTagFailedItemsActionPerformed);
        add(checkBoxTagFailedItems, CC.xy(1, 9));
        // The tag name pane sits in column 3 of row 9, between its checkbox in column 1 and the
        // untag checkbox in column 5.
        add(textFieldTagFailedItemsName, CC.xy(3, 9));

        //---- checkBoxUntagItemsExportedSuccessfully ----
        checkBoxUntagItemsExportedSuccessfully.setText(bundle.getString("GeneratePrintedImagesPanel.checkBoxUntagItemsExportedSuccessfully.text"));
        checkBoxUntagItemsExportedSuccessfully.addActionListener(this::checkBoxUntagItemsExportedSuccessfullyActionPerformed);
        add(checkBoxUntagItemsExportedSuccessfully, CC.xy(5, 9));

        //======== panelQuery3 ========
        {
            panelQuery3.setLayout(new FormLayout(
                    "default, $lcgap, default:grow, $lcgap, default",
                    "default"));

            //---- labelQueryFailedItems ----
            labelQueryFailedItems.setText(bundle.getString("GeneratePrintedImagesPanel.labelQueryFailedItems.text"));
            panelQuery3.add(labelQueryFailedItems, CC.xy(1, 1));

            //---- textFieldQueryFailedItems ----
            textFieldQueryFailedItems.setText("tag:\"{last_failed_items_tag_name}\"");
            // The query text is fixed in code, contains a braced placeholder, and is shown
            // read-only without a border so it reads like a label.
            textFieldQueryFailedItems.setEditable(false);
            textFieldQueryFailedItems.setBorder(null);
            // OR-ing Font.BOLD into the current style keeps any style already present, such as
            // italic, while adding bold.
            textFieldQueryFailedItems.setFont(textFieldQueryFailedItems.getFont().deriveFont(textFieldQueryFailedItems.getFont().getStyle() | Font.BOLD));
            panelQuery3.add(textFieldQueryFailedItems, CC.xy(3, 1));
        }
        // Spanning all five columns from column 1 lets the query line use the panel's full width
        // below the spacer row.
        add(panelQuery3, CC.xywh(1, 13, 5, 1));
    }

    /**
     * All controls below are created in initComponents and stay null until it runs.
     */
    private JLabel labebScope;
    private JTextPaneWithParameterHighlight textFieldScope;
    private JLabel labelImagingProfile;
    private JTextPaneWithParameterHighlight textFieldImagingProfile;
    private JCheckBox checkBoxRegenerateStoredImages;
    private JCheckBox checkBoxSplit;
    private JPanel panelQuery2;
    private JSpinner spinnerSplit;
    private JLabel labelSplitItems;
    private JCheckBox checkBoxTagFailedItems;
    private JTextPaneWithParameterHighlight textFieldTagFailedItemsName;
    private JCheckBox checkBoxUntagItemsExportedSuccessfully;
    private JPanel panelQuery3;
    private JLabel labelQueryFailedItems;
    private JTextFieldAutoSelectAndCopy textFieldQueryFailedItems;
}
