/*
 * Builds a form for a generic Operation holding a "Description:" label, a scrollable description
 * text pane and a fixed "Custom operation" label. The constructor stores the operation and
 * execution context, then creates and lays out the components; updateUi makes no change to them.
 */
package com.selmevik.workflow.ui.operations.custom;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.workflow.core.execution.operations.Operation;
import com.selmevik.workflow.core.nuix.ExecutionContext;
import com.selmevik.workflow.ui.operations.OperationEditorPanel;
import com.selmevik.workflow.ui.utils.JTextPaneWithPopupMenu;

import javax.swing.JLabel;
import javax.swing.JScrollPane;

/**
 * Panel for editing custom operations
 */
public class CustomOperationPanel extends OperationEditorPanel {

    /**
     * Logger
     */
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(CustomOperationPanel.class);

    /**
     * Operation being edited
     */
    private Operation operation;

    private ExecutionContext executionContext;

    public CustomOperationPanel(Operation operation, ExecutionContext executionContext) {
        // Remember execution context
        this.executionContext = executionContext;

        // Remember the operation being edited
        this.operation = operation;

        initComponents();

    }

    /**
     * Updates UI according to operation settings
     */
    @Override
    public void updateUi() {
    }


    // GEN-BEGIN:initComponents
    // Initializes components and layout
    private void initComponents() {
        labelDescription = new JLabel();
        scrollPaneDescription = new JScrollPane();
        editorPaneDescription = new JTextPaneWithPopupMenu();
        labelCustom = new JLabel();

        //======== this ========
        setLayout(new FormLayout(
                "default, $lcgap, default:grow, 2*($lcgap, default)",
                "fill:[24dlu,default], 2*($lgap, default), $lgap, default:grow, $lgap, default"));

        //---- labelDescription ----
        labelDescription.setText("Description:");
        // The column spec expands to seven columns (default, gap, grow, gap, default, gap,
        // default). The row spec expands to nine rows, with content in rows 1, 3, 5, 7 and 9, and
        // row 7 growing.
        add(labelDescription, CC.xy(1, 1));

        //======== scrollPaneDescription ========
        {
            // The text pane is the scroll pane's viewport, so long text scrolls instead of
            // stretching the form.
            scrollPaneDescription.setViewportView(editorPaneDescription);
        }
        // Spans columns 3 to 7, so the description fills the growing column and both trailing
        // ones; row 1 is at least 24dlu high and the pane fills it vertically.
        add(scrollPaneDescription, CC.xywh(3, 1, 5, 1));

        //---- labelCustom ----
        labelCustom.setText("Custom operation");
        // Sits in row 3, the first content row below the description.
        add(labelCustom, CC.xy(1, 3));
    }
    // GEN-END:initComponents

    // GEN-BEGIN:variables
    // Variables declaration - do not modify
    private JLabel labelDescription;
    private JScrollPane scrollPaneDescription;
    private JTextPaneWithPopupMenu editorPaneDescription;
    private JLabel labelCustom;
    // End of variables declaration//GEN-END:variables
}
