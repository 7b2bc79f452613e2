/*
 * Edits an AzureContainerDownloadOperation through three parameter-highlighting text panes (SAS
 * token, container URL and download folder) plus a folder chooser button. The constructor builds
 * the controls, attaches a change listener to each pane, reads whether the COLLECTIONS module is
 * licensed and then calls updateUi. updateUi fills the panes from the operation and shows the
 * license notice only when that module is not licensed. Each pane's handler writes its text into
 * the matching operation field when the inherited suspended flag is clear, a workflowDesignerForm
 * is attached and the text differs. It then flags the operation as modified and refreshes its list
 * entry. The browse button puts the chosen folder into the download pane, which reaches the
 * operation through that same handler.
 */
package com.selmevik.workflow.ui.operations.azurecontainerdownload;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.automate.utils.licence.ModuleType;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.workflow.core.execution.operations.AzureContainerDownloadOperation;
import com.selmevik.workflow.ui.operations.OperationEditorPanel;
import com.selmevik.workflow.ui.utils.JTextComponentChangeListener;
import com.selmevik.workflow.ui.utils.JTextPaneWithParameterHighlight;

import java.awt.event.ActionEvent;
import java.io.File;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;

public class AzureContainerDownloadPanel extends OperationEditorPanel
{

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(AzureContainerDownloadPanel.class);

    private InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");

    private AzureContainerDownloadOperation operation;
    /**
     * Cached result of the COLLECTIONS licence check; it stays false until the constructor reads
     * it, and updateUi only reads it.
     */
    private boolean collectionsLicensed = false;

    public AzureContainerDownloadPanel(AzureContainerDownloadOperation operation)
    {
        this.operation = operation;

        initComponents();

        JTextComponentChangeListener.addChangeListener(textFieldDownloadLocation, (ChangeEvent e) -> {
            textFieldDownloadLocationChanged();
        });

        JTextComponentChangeListener.addChangeListener(textFieldStorageAccountSasToken, (ChangeEvent e) -> {
            textFieldStorageAccountSasTokenChanged();
        });

        JTextComponentChangeListener.addChangeListener(textFieldStorageContainerUrl, (ChangeEvent e) -> {
            textFieldStorageContainerUrlChanged();
        });

        // Must be set before the updateUi call below, or updateUi would show the license notice
        // based on the false default.
        this.collectionsLicensed = operation.getModuleLicensed(ModuleType.COLLECTIONS);

        // This runs after the listeners exist, but the handlers' equals checks keep the
        // copied-back values from flagging the operation.
        updateUi();
    }

    @Override
    public void updateUi()
    {
        textFieldDownloadLocation.setText(operation.downloadLocation);
        textFieldStorageAccountSasToken.setText(operation.storageAccountSasToken);
        textFieldStorageContainerUrl.setText(operation.storageContainerUrl);
        // The notice is hidden when collections is licensed and shown otherwise.
        panelLicenseEditionInfo.setVisible(!collectionsLicensed);
    }

    /**
     * Expects operation.downloadLocation to be non-null for equals. It also runs when the browse
     * button sets the pane's text, so a picked folder is stored and flagged here.
     */
    private void textFieldDownloadLocationChanged()
    {
        if (!suspended && workflowDesignerForm != null)
        {
            if (!operation.downloadLocation.equals(textFieldDownloadLocation.getText()))
            {
                operation.modifiedSinceWorkflowSaved = true;
                operation.downloadLocation = textFieldDownloadLocation.getText();

                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    /**
     * Same compare-then-assign flow, applied to the SAS token text.
     */
    private void textFieldStorageAccountSasTokenChanged()
    {
        if (!suspended && workflowDesignerForm != null)
        {
            if (!operation.storageAccountSasToken.equals(textFieldStorageAccountSasToken.getText()))
            {
                operation.modifiedSinceWorkflowSaved = true;
                operation.storageAccountSasToken = textFieldStorageAccountSasToken.getText();

                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    /**
     * Same compare-then-assign flow, applied to the container URL text.
     */
    private void textFieldStorageContainerUrlChanged()
    {
        if (!suspended && workflowDesignerForm != null)
        {
            if (!operation.storageContainerUrl.equals(textFieldStorageContainerUrl.getText()))
            {
                operation.modifiedSinceWorkflowSaved = true;
                operation.storageContainerUrl = textFieldStorageContainerUrl.getText();

                workflowDesignerForm.updateOperationListView(operation);
            }
        }
    }

    /**
     * Opens a folders-only chooser that starts at the pane's current path. Only APPROVE_OPTION
     * writes back, so cancelling or closing leaves both pane and operation unchanged. The absolute
     * path goes into the pane, and the pane's change listener, not this method, updates
     * operation.downloadLocation.
     */
    private void buttonBrowseActionPerformed(ActionEvent e)
    {
        JFileChooser jFileChooser = new JFileChooser();
        jFileChooser.setCurrentDirectory(new File(textFieldDownloadLocation.getText()));
        jFileChooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        jFileChooser.setDialogTitle(iu.getString("AzureContainerDownloadOperation.SelectDownloadFolder"));
        jFileChooser.setSelectedFile(new File(textFieldDownloadLocation.getText()));
        int returnVal = jFileChooser.showDialog(this, iu.getString("General.Dialogs.Select"));
        if (returnVal == JFileChooser.APPROVE_OPTION)
        {
            File selectedPath = jFileChooser.getSelectedFile();
            textFieldDownloadLocation.setText(selectedPath.getAbsolutePath());
        }
    }

    private void buttonLicenseEditionsActionPerformed(ActionEvent e)
    {
    }

    private void initComponents()
    {
        ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowUiText");

        panelLicenseEditionInfo = new JPanel();
        labelCorporateLicenseInfo = new JLabel();
        buttonLicenseEditions = new JButton();
        labelStorageAccountSasToken = new JLabel();
        textFieldStorageAccountSasToken = new JTextPaneWithParameterHighlight();
        labelStorageContainerUrl = new JLabel();
        textFieldStorageContainerUrl = new JTextPaneWithParameterHighlight();
        labelDownloadLocation = new JLabel();
        textFieldDownloadLocation = new JTextPaneWithParameterHighlight();
        buttonBrowse = new JButton();

        // Seven columns: labels in 1, panes starting at 3, a growing column 5 and the browse
        // button in 7. Rows 1, 3, 5 and 7 hold content.
        setLayout(new FormLayout(
            "2*(default, $lcgap), default:grow, $lcgap, default",
            "4*(default, $lgap), default"));

        //======== panelLicenseEditionInfo ========
        {
            panelLicenseEditionInfo.setLayout(new FormLayout(
                "default, $lcgap, 20dlu",
                "default"));

            //---- labelCorporateLicenseInfo ----
            labelCorporateLicenseInfo.setText(bundle.getString("AzureContainerDownload.labelCorporateLicenseInfo.text"));
            panelLicenseEditionInfo.add(labelCorporateLicenseInfo, CC.xy(1, 1));

            //---- buttonLicenseEditions ----
            buttonLicenseEditions.setIcon(new ImageIcon(getClass().getResource("/icons/Warning16.png")));
            buttonLicenseEditions.addActionListener(e -> buttonLicenseEditionsActionPerformed(e));
            panelLicenseEditionInfo.add(buttonLicenseEditions, CC.xy(3, 1));
        }
        // The license notice spans all seven columns on row 1, and updateUi toggles its
        // visibility.
        add(panelLicenseEditionInfo, CC.xywh(1, 1, 7, 1));

        //---- labelStorageAccountSasToken ----
        labelStorageAccountSasToken.setText(bundle.getString("AzureContainerDownload.labelStorageAccountSasToken.text"));
        add(labelStorageAccountSasToken, CC.xy(1, 3));
        // The token and URL panes span columns 3 to 7, the full width to the right of the labels.
        add(textFieldStorageAccountSasToken, CC.xywh(3, 3, 5, 1));

        //---- labelStorageContainerUrl ----
        labelStorageContainerUrl.setText(bundle.getString("AzureContainerDownload.labelStorageContainerUrl.text"));
        add(labelStorageContainerUrl, CC.xy(1, 5));
        add(textFieldStorageContainerUrl, CC.xywh(3, 5, 5, 1));

        //---- labelDownloadLocation ----
        labelDownloadLocation.setText(bundle.getString("AzureContainerDownload.labelDownloadLocation.text"));
        add(labelDownloadLocation, CC.xy(1, 7));
        // This pane stops at column 5 so the browse button fits in column 7 on the same row.
        add(textFieldDownloadLocation, CC.xywh(3, 7, 3, 1));

        //---- buttonBrowse ----
        buttonBrowse.setText(bundle.getString("UntagItemsPanel.buttonBrowse.text_2"));
        buttonBrowse.addActionListener(e -> buttonBrowseActionPerformed(e));
        add(buttonBrowse, CC.xy(7, 7));
    }

    private JPanel panelLicenseEditionInfo;
    private JLabel labelCorporateLicenseInfo;
    private JButton buttonLicenseEditions;
    private JLabel labelStorageAccountSasToken;
    private JTextPaneWithParameterHighlight textFieldStorageAccountSasToken;
    private JLabel labelStorageContainerUrl;
    private JTextPaneWithParameterHighlight textFieldStorageContainerUrl;
    private JLabel labelDownloadLocation;
    private JTextPaneWithParameterHighlight textFieldDownloadLocation;
    private JButton buttonBrowse;
}
