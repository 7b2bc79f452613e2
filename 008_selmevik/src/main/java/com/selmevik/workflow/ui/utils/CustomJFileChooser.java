/*
 * File chooser that, in a save dialog, asks before approving a file that already exists and
 * records a confirmed overwrite in explicitOverwrite; other dialog types approve directly.
 */
package com.selmevik.workflow.ui.utils;

import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

//Not checking existance of files unless the file browser was launched due to intent to Save As
public class CustomJFileChooser extends JFileChooser {

    public Boolean explicitOverwrite = false;

    public CustomJFileChooser() {
        super();
    }

    public CustomJFileChooser(String approveButtonName) {
        super();

        this.setApproveButtonText(approveButtonName);
    }

    @Override
    public void approveSelection() {
        File f = getSelectedFile();
        // Choosing No or closing the prompt returns without approving, so the chooser stays open
        // for another name.
        if (f.exists() && getDialogType() == SAVE_DIALOG) {
            int result = JOptionPane.showConfirmDialog(this,
                    f.getName() + " already exists. Do you want to replace it?", "Confirm Save As",
                    JOptionPane.YES_NO_OPTION);
            switch (result) {
                case JOptionPane.YES_OPTION:
                    this.explicitOverwrite = true;
                    super.approveSelection();
                    return;
                default:
                    return;
            }
        }

        super.approveSelection();
    }

}
