/*
 * Edits a ReportView cell through a button: getTableCellEditorComponent stores the cell's value
 * and returns the one shared button, and pressing it opens a ProcessingReportViewDialog on that
 * value. The dialog's result, read once setVisible returns, is copied into the stored object, so
 * the table keeps the same instance. The operation is then flagged as changed since the workflow
 * was saved, and its list entry is refreshed.
 */
package com.selmevik.workflow.ui.operations.processingreport;

import com.selmevik.workflow.core.execution.options.report.ReportView;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.AbstractCellEditor;
import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.table.TableCellEditor;

public class ProcessingReportViewCellEditor extends AbstractCellEditor implements TableCellEditor, ActionListener {

    ReportView currentReportView;

    JButton button;

    ProcessingReportViewDialog dialog;

    ProcessingReportPanel reportPanel;

    List<String> metadataProfileNames;

    public ProcessingReportViewCellEditor(ProcessingReportPanel reportPanel, List<String> metadataProfileNames) {
        super();
        this.metadataProfileNames = metadataProfileNames;
        button = new JButton();
        button.addActionListener(this);
        this.reportPanel = reportPanel;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // currentReportView is set only by getTableCellEditorComponent, so the table must have
        // started editing this cell before the button is clicked.
        dialog = new ProcessingReportViewDialog(currentReportView, reportPanel.getOperation().processingStages, metadataProfileNames);
        dialog.setVisible(true);
        fireEditingStopped(); //Make the renderer reappear.
        ReportView reportView = dialog.getReportView();
        // A null result leaves the view, the modified flag and the operation list untouched.
        if (reportView != null) {
            // Copying in place means getCellEditorValue returns the same, now updated, object the
            // table already held.
            this.currentReportView.copy(dialog.getReportView());
            reportPanel.getOperation().modifiedSinceWorkflowSaved = true;
            reportPanel.getWorkflowEditorForm().updateOperationListView(reportPanel.getOperation());
        }
    }

    public Object getCellEditorValue() {
        return currentReportView;
    }

    //Implement the one method defined by TableCellEditor.
    public Component getTableCellEditorComponent(JTable table,
            Object value,
            boolean isSelected,
            int row,
            int column) {
        currentReportView = (ReportView) value;
        return button;
    }

}
