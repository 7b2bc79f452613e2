/*
 * Builds the Swing editor panel for a ScanCaseStatisticsOperation, with one checkbox per scan area
 * plus a group of size checkboxes. The constructor keeps a reference to the operation, creates and
 * lays out the components, and then copies the operation's boolean fields into the checkboxes.
 * Each editable checkbox has its own action handler that writes the new state straight back into
 * the matching field of the same operation object. When a field actually changes, the handler
 * marks the operation as modified and asks the designer form to refresh its operation list. The
 * audited and physical size boxes are display-only and never touch the operation.
 */
package com.selmevik.workflow.ui.operations.scancasestatistics;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.workflow.core.execution.operations.ScanCaseStatisticsOperation;
import com.selmevik.workflow.ui.operations.OperationEditorPanel;

import java.awt.event.ActionEvent;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Works as a two-way view over one operation object: updateUi pushes field values into the boxes,
 * and the handlers pull box states back into the fields.
 */
public class ScanCaseStatisticsPanel extends OperationEditorPanel {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ScanCaseStatisticsPanel.class);

    /**
     * This is the same object the handlers change in place, so edits show up on it right away and
     * are not held in a separate copy.
     */
    private ScanCaseStatisticsOperation operation;

    /**
     * The operation must not be null, because updateUi reads its fields as soon as the panel is
     * built.
     */
    public ScanCaseStatisticsPanel(ScanCaseStatisticsOperation operation) {
        this.operation = operation;

        // This must run before updateUi, since updateUi calls setSelected on the checkboxes and
        // would fail on fields that are still null.
        initComponents();
        updateUi();
    }

    /**
     * Only reads from the operation; it never sets modifiedSinceWorkflowSaved, so calling it to
     * refresh the view does not mark the workflow as changed.
     */
    @Override
    public void updateUi() {
        checkBoxScanCustodians.setSelected(operation.scanCustodians);
        checkBoxScanDateRanges.setSelected(operation.scanDateRanges);
        checkBoxScanEvidenceContainers.setSelected(operation.scanEvidenceContainers);
        checkBoxScanLanguages.setSelected(operation.scanLanguages);
        checkBoxScanTags.setSelected(operation.scanTags);
        checkBoxItemSets.setSelected(operation.scanItemSets);
        checkBoxProductionSets.setSelected(operation.scanProductionSets);
        checkBoxExclusions.setSelected(operation.scanExclusions);
        checkBoxHistory.setSelected(operation.scanHistory);
        checkBoxDigestSize.setSelected(operation.computeDigestSize);

        // Audited and physical sizes are always shown as selected and cannot be changed
        checkBoxAuditedSize.setSelected(true);
        checkBoxPhysicalSize.setSelected(true);
    }

    /**
     * Every handler follows the same pattern. For example, if this box is now checked and the
     * field is false, the operation is flagged as modified, the field becomes true and the list
     * view is refreshed. A later event that finds both already true does nothing.
     */
    private void checkBoxScanEvidenceContainersActionPerformed(ActionEvent e) {
        // No edits are made while suspended is set, or while no designer form is attached to
        // receive the list update.
        if (!suspended && workflowDesignerForm != null) {
            // Comparing with the stored value means the modified flag is set only when the state
            // really differs, not on every event.
            if (checkBoxScanEvidenceContainers.isSelected() != operation.scanEvidenceContainers) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.scanEvidenceContainers = checkBoxScanEvidenceContainers.isSelected();
                // Runs after the field is written, so the list view shows the new value.
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    /**
     * Same pattern as above, for the custodians flag.
     */
    private void checkBoxScanCustodiansActionPerformed(ActionEvent e) {
        if (!suspended && workflowDesignerForm != null) {
            if (checkBoxScanCustodians.isSelected() != operation.scanCustodians) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.scanCustodians = checkBoxScanCustodians.isSelected();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    private void checkBoxScanLanguagesActionPerformed(ActionEvent e) {
        if (!suspended && workflowDesignerForm != null) {
            if (checkBoxScanLanguages.isSelected() != operation.scanLanguages) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.scanLanguages = checkBoxScanLanguages.isSelected();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    private void checkBoxScanTagsActionPerformed(ActionEvent e) {
        if (!suspended && workflowDesignerForm != null) {
            if (checkBoxScanTags.isSelected() != operation.scanTags) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.scanTags = checkBoxScanTags.isSelected();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    private void checkBoxScanDateRangesActionPerformed(ActionEvent e) {
        if (!suspended && workflowDesignerForm != null) {
            if (checkBoxScanDateRanges.isSelected() != operation.scanDateRanges) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.scanDateRanges = checkBoxScanDateRanges.isSelected();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    /**
     * The field names here drop the "scan" prefix of the box names, but they still map one to one
     * onto scanItemSets, scanProductionSets, scanExclusions and scanHistory.
     */
    private void checkBoxItemSetsActionPerformed(ActionEvent e) {
        if (!suspended && workflowDesignerForm != null) {
            if (checkBoxItemSets.isSelected() != operation.scanItemSets) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.scanItemSets = checkBoxItemSets.isSelected();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    private void checkBoxProductionSetsActionPerformed(ActionEvent e) {
        if (!suspended && workflowDesignerForm != null) {
            if (checkBoxProductionSets.isSelected() != operation.scanProductionSets) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.scanProductionSets = checkBoxProductionSets.isSelected();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    private void checkBoxExclusionsActionPerformed(ActionEvent e) {
        if (!suspended && workflowDesignerForm != null) {
            if (checkBoxExclusions.isSelected() != operation.scanExclusions) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.scanExclusions = checkBoxExclusions.isSelected();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    private void checkBoxHistoryActionPerformed(ActionEvent e) {
        if (!suspended && workflowDesignerForm != null) {
            if (checkBoxHistory.isSelected() != operation.scanHistory) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.scanHistory = checkBoxHistory.isSelected();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    /**
     * The only editable box in the size group; it maps to computeDigestSize rather than to a scan
     * flag.
     */
    private void checkBoxDigestSizeActionPerformed(ActionEvent e) {
        if (!suspended && workflowDesignerForm != null) {
            if (checkBoxDigestSize.isSelected() != operation.computeDigestSize) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.computeDigestSize = checkBoxDigestSize.isSelected();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    /**
     * Builds the two sub-panels and connects each editable box to its handler. The row and column
     * numbers below must match the FormLayout specs, or the component placements will fail.
     */
    private void initComponents() {
        panelScan = new JPanel();
        labelScan = new JLabel();
        checkBoxScanEvidenceContainers = new JCheckBox();
        checkBoxScanCustodians = new JCheckBox();
        checkBoxScanLanguages = new JCheckBox();
        checkBoxScanTags = new JCheckBox();
        checkBoxScanDateRanges = new JCheckBox();
        checkBoxItemSets = new JCheckBox();
        checkBoxProductionSets = new JCheckBox();
        checkBoxExclusions = new JCheckBox();
        checkBoxHistory = new JCheckBox();
        panelSize = new JPanel();
        labelComputeSize = new JLabel();
        checkBoxAuditedSize = new JCheckBox();
        checkBoxPhysicalSize = new JCheckBox();
        checkBoxDigestSize = new JCheckBox();

        // Stacks the two sub-panels vertically: the scan panel goes in row 1 and the size panel in
        // row 3, with row 2 as the gap between them.
        setLayout(new FormLayout("default", "default, $ugap, default"));

        // "8*(default, $lgap), default" expands to 17 rows. The nine scan checkboxes use the odd
        // rows 1 to 17 of column 3, with the gap rows in between.
        panelScan.setLayout(new FormLayout("default, $lcgap, default", "8*(default, $lgap), default"));

        labelScan.setText("Scan:");
        // The label shares row 1 with the first checkbox, so it lines up with the top of the
        // column.
        panelScan.add(labelScan, CC.xy(1, 1));

        checkBoxScanEvidenceContainers.setText("Evidence containers");
        checkBoxScanEvidenceContainers.addActionListener(e -> checkBoxScanEvidenceContainersActionPerformed(e));
        panelScan.add(checkBoxScanEvidenceContainers, CC.xy(3, 1));

        checkBoxScanCustodians.setText("Custodians");
        checkBoxScanCustodians.addActionListener(e -> checkBoxScanCustodiansActionPerformed(e));
        panelScan.add(checkBoxScanCustodians, CC.xy(3, 3));

        checkBoxScanLanguages.setText("Languages");
        checkBoxScanLanguages.addActionListener(e -> checkBoxScanLanguagesActionPerformed(e));
        panelScan.add(checkBoxScanLanguages, CC.xy(3, 5));

        checkBoxScanTags.setText("Tags");
        checkBoxScanTags.addActionListener(e -> checkBoxScanTagsActionPerformed(e));
        panelScan.add(checkBoxScanTags, CC.xy(3, 7));

        checkBoxScanDateRanges.setText("Date ranges");
        checkBoxScanDateRanges.addActionListener(e -> checkBoxScanDateRangesActionPerformed(e));
        panelScan.add(checkBoxScanDateRanges, CC.xy(3, 9));

        checkBoxItemSets.setText("Item sets");
        checkBoxItemSets.addActionListener(e -> checkBoxItemSetsActionPerformed(e));
        panelScan.add(checkBoxItemSets, CC.xy(3, 11));

        checkBoxProductionSets.setText("Production sets");
        checkBoxProductionSets.addActionListener(e -> checkBoxProductionSetsActionPerformed(e));
        panelScan.add(checkBoxProductionSets, CC.xy(3, 13));

        checkBoxExclusions.setText("Exclusions");
        checkBoxExclusions.addActionListener(e -> checkBoxExclusionsActionPerformed(e));
        panelScan.add(checkBoxExclusions, CC.xy(3, 15));

        checkBoxHistory.setText("Case History");
        checkBoxHistory.addActionListener(e -> checkBoxHistoryActionPerformed(e));
        panelScan.add(checkBoxHistory, CC.xy(3, 17));

        // Added only after all its checkboxes are placed, but FormLayout would accept the children
        // in any order.
        add(panelScan, CC.xy(1, 1));

        // Five columns and five rows, where only columns 1 and 3 and rows 1, 3 and 5 hold
        // components.
        panelSize.setLayout(new FormLayout("2*(default, $lcgap), default", "2*(default, $lgap), default"));

        labelComputeSize.setText("Compute Size:");
        panelSize.add(labelComputeSize, CC.xy(1, 1));

        checkBoxAuditedSize.setText("Audited");
        // Disabled and given no listener, so the user cannot change this box and it never writes
        // to the operation. updateUi sets it to selected again each time.
        checkBoxAuditedSize.setEnabled(false);
        checkBoxAuditedSize.setSelected(true);
        panelSize.add(checkBoxAuditedSize, CC.xy(3, 1));

        checkBoxPhysicalSize.setText("Physical");
        checkBoxPhysicalSize.setEnabled(false);
        checkBoxPhysicalSize.setSelected(true);
        panelSize.add(checkBoxPhysicalSize, CC.xy(3, 3));

        checkBoxDigestSize.setText("Digest");
        // Unlike the audited and physical boxes, this one has a handler, so the user can toggle
        // digest-size computation.
        checkBoxDigestSize.addActionListener(e -> checkBoxDigestSizeActionPerformed(e));
        panelSize.add(checkBoxDigestSize, CC.xy(3, 5));

        // Goes in row 3 of the outer layout, below the scan panel.
        add(panelSize, CC.xy(1, 3));
    }

    /**
     * Assigned only in initComponents. The handlers and updateUi assume that method has already
     * run.
     */
    private JPanel panelScan;
    private JLabel labelScan;
    private JCheckBox checkBoxScanEvidenceContainers;
    private JCheckBox checkBoxScanCustodians;
    private JCheckBox checkBoxScanLanguages;
    private JCheckBox checkBoxScanTags;
    private JCheckBox checkBoxScanDateRanges;
    private JCheckBox checkBoxItemSets;
    private JCheckBox checkBoxProductionSets;
    private JCheckBox checkBoxExclusions;
    private JCheckBox checkBoxHistory;
    private JPanel panelSize;
    private JLabel labelComputeSize;
    private JCheckBox checkBoxAuditedSize;
    private JCheckBox checkBoxPhysicalSize;
    private JCheckBox checkBoxDigestSize;
}
