/*
 * Modal Swing editor for one report view: the user picks up to three axis fields (two vertical,
 * one horizontal), a processing stage, how values are summarized, a size unit and an output
 * worksheet template, and the choices are written into a working ReportView. The constructor
 * builds the widgets, fills the combo models, then selects the stored values. Those selections
 * fire the action handlers while guiInitialized is false, so the handlers add missing properties
 * but keep the saved ones. After that, each handler writes straight into the view's field types or
 * into its three per-axis property maps, keyed by START, END, EXCLUDE, "Name" and the operation's
 * metadata keys. The axis handlers also show or hide the tag, date and metadata panels, enable or
 * disable the processing-stage combo, and recompute the template name. OK copies the remaining
 * combo values and checks tag names before closing; Cancel or closing the window leaves
 * getReportView returning null.
 */
package com.selmevik.workflow.ui.operations.processingreport;

import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.workflow.core.execution.operations.ProcessingReportOperation;
import com.selmevik.workflow.core.execution.options.report.ExcludeDates;
import com.selmevik.workflow.core.execution.options.report.ReportView;
import com.selmevik.workflow.core.execution.options.report.ReportViewFieldType;
import com.selmevik.workflow.core.execution.options.report.ReportViewSummarizeBy;
import com.selmevik.workflow.core.execution.options.report.SizeUnit;
import com.selmevik.workflow.core.execution.options.report.TemplateWorksheetName;
import com.selmevik.workflow.core.execution.options.sorting.SortOrder;
import com.selmevik.workflow.ui.utils.JTextComponentChangeListener;
import com.selmevik.workflow.ui.utils.JTextPaneWithParameterHighlight;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.DefaultComboBoxModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

/**
 * Callers construct the dialog and make it visible, which blocks because it is application-modal,
 * then read getReportView. After it returns, a null result means the user cancelled or closed the
 * window.
 */
public class ProcessingReportViewDialog extends JDialog
{
    /**
     * Keys shared by the three axis property maps for a date range. START and END hold "YYYY" or
     * "YYYY-MM" strings taken from the date combos, and EXCLUDE holds the text of the exclude
     * setting.
     */
    public static final String START = "Start";
    public static final String END = "End";
    public static final String EXCLUDE = "Exclude";

	/**
	 * Used only to log failures of the start/end ordering checks in the date handlers.
	 */
	private static final LoggerWrapper logger = LogManagerUtils.getLogger(
			ProcessingReportViewDialog.class);
	private InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");

    /**
     * Rows supplied by the caller. Only element 0 of each row, the stage name, is read here, to
     * build the de-duplicated stage list.
     */
    List<Object[]> processingStages;
    /**
     * Trimmed, distinct stage names in first-seen order. Used to fill the stage combo at
     * construction and to refill it after updateAllowedProcessingStages has emptied it.
     */
    List<String> uniqueProcessingStages;
    /**
     * Names offered in the metadata profile combo, which is rebuilt from this list each time
     * METADATA is chosen on the first vertical axis.
     */
    List<String> metadataProfileNames;
    /**
     * Working view that every handler edits. It is set to null on Cancel or window close, which is
     * how getReportView signals that there is no result.
     */
    private ReportView reportView;
    /**
     * False while the constructor replays stored selections into the combos, so the axis handlers
     * keep existing properties instead of clearing them. True afterwards, when a change of field
     * type must drop the properties of the previous type.
     */
    private Boolean guiInitialized;


    public ProcessingReportViewDialog(ReportView reportView, List<Object[]> processingStages,
                                      List<String> metadataProfileNames)
    {
        // Must run first: every combo and text field used below is created there, and its
        // listeners are attached there as well, so the setSelectedItem calls further down already
        // reach the handlers.
        initComponents();

        guiInitialized = false;
        // Assigned before any selection below fires a handler, because every handler dereferences
        // reportView. The handlers edit this new object built from the argument.
        this.reportView = new ReportView(reportView);
        this.processingStages = processingStages;
        this.metadataProfileNames = metadataProfileNames;

        uniqueProcessingStages = new ArrayList<>();
        // Keeps each distinct stage name after trimming, in first-seen order. For example, rows
        // whose first elements are " Load", "Load " and "OCR" give ["Load", "OCR"]. A null first
        // element would throw a NullPointerException at toString.
        for (Object[] processingStageDetails : processingStages)
        {
            if (!uniqueProcessingStages.contains(processingStageDetails[0].toString().trim()))
            {
                uniqueProcessingStages.add(processingStageDetails[0].toString().trim());
            }
        }
        // A fresh DefaultComboBoxModel selects its first element. Replacing the model does not
        // fire an action event, so processingStage is only written once a selection is made below.
        comboBoxProcessingStage.setModel(new DefaultComboBoxModel<>(uniqueProcessingStages.toArray()));

        // Field types that none of the three axis combos offer. They are removed from each model
        // after the three models are built.
        List<ReportViewFieldType> hiddenTypes = new ArrayList<>();
        hiddenTypes.add(ReportViewFieldType.CASE_NAME_EVIDENCE_CONTAINER);
        hiddenTypes.add(ReportViewFieldType.EVIDENCE_CONTAINER_CUSTODIAN);
        hiddenTypes.add(ReportViewFieldType.TOP_LEVEL_YEAR_AND_MONTH);
        hiddenTypes.add(ReportViewFieldType.KIND_AND_TYPE);
        hiddenTypes.add(ReportViewFieldType.KIND_AND_FILE_EXTENSION);
        hiddenTypes.add(ReportViewFieldType.KIND_AND_TYPE_FILE_EXTENSION);
        hiddenTypes.add(ReportViewFieldType.IRREGULAR_AND_TYPE);
        hiddenTypes.add(ReportViewFieldType.ITEMSET_ORIGINALS_AND_DUPLICATES);
        hiddenTypes.add(ReportViewFieldType.EXCLUSION_AND_TYPE);
        hiddenTypes.add(ReportViewFieldType.EXCLUSION_AND_TYPE_FILE_EXTENSION);

        // The first vertical axis must always show a field, so NONE is taken out of its choices.
        // The other two axes keep NONE to mean "unused".
        comboBoxVerticalField.setModel(new DefaultComboBoxModel<>(ReportViewFieldType.values()));
        comboBoxVerticalField.removeItem(ReportViewFieldType.NONE);

        // The second vertical axis can show neither METADATA nor PROCESSING_STAGE. This is why its
        // handler has no metadata branch and updateAllowedProcessingStages does not check it.
        comboBoxVerticalField2.setModel(new DefaultComboBoxModel<>(ReportViewFieldType.values()));
        comboBoxVerticalField2.removeItem(ReportViewFieldType.METADATA);
        comboBoxVerticalField2.removeItem(ReportViewFieldType.PROCESSING_STAGE);

        // The horizontal axis may show PROCESSING_STAGE but not METADATA, which leaves METADATA to
        // the first vertical axis alone.
        comboBoxHorizontalField.setModel(new DefaultComboBoxModel<>(ReportViewFieldType.values()));
        comboBoxHorizontalField.removeItem(ReportViewFieldType.METADATA);

        // Hide obsolete field types
        for (ReportViewFieldType obsoleteType : hiddenTypes)
        {
            comboBoxVerticalField.removeItem(obsoleteType);
            comboBoxVerticalField2.removeItem(obsoleteType);
            comboBoxHorizontalField.removeItem(obsoleteType);
        }

        // Summarize-by, size unit and the three exclude combos list every constant of their enum.
        comboBoxSummarizeBy.setModel(new DefaultComboBoxModel<>(ReportViewSummarizeBy.values()));
        comboBoxSizeUnit.setModel(new DefaultComboBoxModel<>(SizeUnit.values()));
        comboBoxHorizontalExclude.setModel(new DefaultComboBoxModel<>(ExcludeDates.values()));
        comboBoxVerticalExclude.setModel(new DefaultComboBoxModel<>(ExcludeDates.values()));
        comboBoxVerticalExclude2.setModel(new DefaultComboBoxModel<>(ExcludeDates.values()));

        // Replays the stored choices. Each setSelectedItem fires the matching handler, and with
        // guiInitialized still false those handlers add default properties only where keys are
        // missing. The first vertical field is set before the second vertical and horizontal
        // fields. When it is METADATA, its handler forces the other two to NONE, and the next two
        // lines then select whatever the stored view holds for them.
        comboBoxProcessingStage.setSelectedItem(reportView.processingStage);
        comboBoxVerticalField.setSelectedItem(reportView.verticalFieldType);
        comboBoxVerticalField2.setSelectedItem(reportView.verticalFieldType2);
        comboBoxHorizontalField.setSelectedItem(reportView.horizontalFieldType);
        comboBoxSummarizeBy.setSelectedItem(reportView.summarizeBy);
        comboBoxSizeUnit.setSelectedItem(reportView.sizeUnit);

        // Keep the report view in sync with the text fields
        JTextComponentChangeListener.addChangeListener(textFieldVerticalName, e -> textFieldVerticalNameChanged());
        JTextComponentChangeListener.addChangeListener(textFieldVerticalName2, e -> textFieldVerticalName2Changed());
        JTextComponentChangeListener.addChangeListener(textFieldHorizontalName, e -> textFieldHorizontalNameChanged());
        JTextComponentChangeListener.addChangeListener(textFieldTemplateSheetName, e -> textFieldTemplateSheetNameChanged());

        // The stored template name survives only when the custom box ends up checked. The handler
        // calls above ran with the box unchecked, and updateReportViewTemplateName below replaces
        // this text again unless custom mode is on.
        textFieldTemplateSheetName.setText(reportView.templateWorksheetName);
        checkBoxCustom.setSelected(reportView.useCustomViewTemplate);

        setIconImage(new ImageIcon(getClass().getResource("/icons/Logo.png")).getImage());

        // The template text field is editable only in custom mode. The derived name is computed
        // once more now that checkBoxCustom holds the stored flag.
        setCustomTemplateEnabled();
        updateReportViewTemplateName();

        // From here on, axis changes come from the user, so the handlers remove properties that
        // belong to the previously selected field type.
        guiInitialized = true;
        // Sizes the window to the panels that the replayed handlers have just shown or hidden.
        pack();
    }

    /**
     * Stores the first vertical tag text under "Name". The change listener calls this on every
     * edit; replace and put both leave the same mapping, and the branch only picks which call
     * makes it.
     */
    private void textFieldVerticalNameChanged() {
        if (reportView.verticalFieldProperties.containsKey("Name"))
        {
            reportView.verticalFieldProperties.replace("Name", textFieldVerticalName.getText());
        }
        else
        {
            reportView.verticalFieldProperties.put("Name", textFieldVerticalName.getText());
        }
    }

    /**
     * Same as the first vertical name handler, but writes to the second vertical axis map.
     */
    private void textFieldVerticalName2Changed() {
        if (reportView.verticalFieldProperties2.containsKey("Name"))
        {
            reportView.verticalFieldProperties2.replace("Name", textFieldVerticalName2.getText());
        }
        else
        {
            reportView.verticalFieldProperties2.put("Name", textFieldVerticalName2.getText());
        }
    }

    /**
     * Same as the vertical name handlers, but writes to the horizontal axis map.
     */
    private void textFieldHorizontalNameChanged() {
        if (reportView.horizontalFieldProperties.containsKey("Name"))
        {
            reportView.horizontalFieldProperties.replace("Name", textFieldHorizontalName.getText());
        }
        else
        {
            reportView.horizontalFieldProperties.put("Name", textFieldHorizontalName.getText());
        }
    }

    /**
     * Keeps templateWorksheetName equal to the field text whenever the change listener reports an
     * edit. OK copies it again before closing.
     */
    private void textFieldTemplateSheetNameChanged() {
        reportView.templateWorksheetName = textFieldTemplateSheetName.getText();
    }

    /**
     * Returns the edited view after OK, or null after Cancel or a window close. While the dialog
     * is still open it returns the working object in its current state.
     */
    public ReportView getReportView()
	{
		return reportView;
	}

	/**
	 * Dropping the working view is what marks the dialog as cancelled for getReportView. dispose
	 * then ends the modal wait in the caller.
	 */
	private void cancelButtonActionPerformed(ActionEvent e) {
	    reportView = null;
		dispose();
	}

	/**
	 * Copies the combo, checkbox and template values into the working view first, then checks tag
	 * names. If a check fails the dialog stays open, and the values already copied remain in the
	 * view until the next OK overwrites them.
	 */
	private void okButtonActionPerformed(ActionEvent e) {
        reportView.verticalFieldType = (ReportViewFieldType) comboBoxVerticalField.getSelectedItem();
        reportView.verticalFieldType2 = (ReportViewFieldType) comboBoxVerticalField2.getSelectedItem();
		reportView.horizontalFieldType = (ReportViewFieldType) comboBoxHorizontalField.getSelectedItem();
		reportView.summarizeBy = (ReportViewSummarizeBy) comboBoxSummarizeBy.getSelectedItem();
		reportView.sizeUnit = (SizeUnit) comboBoxSizeUnit.getSelectedItem();
        reportView.useCustomViewTemplate = checkBoxCustom.isSelected();
        reportView.templateWorksheetName = textFieldTemplateSheetName.getText();

        // A TAG axis needs a non-blank name: "  " trims to length 0 and is rejected. The same
        // check repeats for the second vertical and then the horizontal axis, and only the first
        // failure is reported.
        if ((reportView.verticalFieldType == ReportViewFieldType.TAG) &&
            (textFieldVerticalName.getText().trim().length() == 0))
        {
            // Because an explicit options array is passed, only the single "OK" button is shown,
            // whatever the option type says.
            String[] options = new String[] {"OK"}; //$NON-NLS-1$
            JOptionPane.showOptionDialog(this,"Tag name cannot be empty.",
                    "Selmevik Workflow Designer",
                    JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE, null, options, options[0]);
            return;
        }

        if ((reportView.verticalFieldType2 == ReportViewFieldType.TAG) &&
                (textFieldVerticalName2.getText().trim().length() == 0))
        {
            String[] options = new String[] {"OK"}; //$NON-NLS-1$
            JOptionPane.showOptionDialog(this,"Tag name cannot be empty.",
                    "Selmevik Workflow Designer",
                    JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE, null, options, options[0]);
            return;
        }

        if ((reportView.horizontalFieldType == ReportViewFieldType.TAG) &&
                (textFieldHorizontalName.getText().trim().length() == 0))
        {
            String[] options = new String[] {"OK"}; //$NON-NLS-1$
            JOptionPane.showOptionDialog(this,"Tag name cannot be empty.",
                    "Selmevik Workflow Designer",
                    JOptionPane.YES_NO_OPTION, JOptionPane.ERROR_MESSAGE, null, options, options[0]);
            return;
        }

        // The stage is copied only after every check has passed. A combo emptied because an axis
        // shows PROCESSING_STAGE has no selection, which yields a null stage.
        if (comboBoxProcessingStage.getSelectedItem() != null)
        {
            reportView.processingStage = comboBoxProcessingStage.getSelectedItem().toString();
        }
        else
        {
            reportView.processingStage = null;
        }

		dispose();
	}

	/**
	 * Runs on each change of the first vertical field, both from the user and from the
	 * constructor's replay. It handles three independent aspects in turn (metadata, tag, dates),
	 * then updates stage availability, the template name and the window size.
	 */
	private void comboBoxVerticalFieldActionPerformed(ActionEvent e) {
        // METADATA uses the first axis alone: the second vertical and horizontal axes are forced
        // to NONE and disabled, and summarize-by is cleared and disabled.
        if (comboBoxVerticalField.getSelectedItem() == ReportViewFieldType.METADATA)
        {
            comboBoxVerticalField2.setSelectedItem(ReportViewFieldType.NONE);
            comboBoxVerticalField2.setEnabled(false);
            comboBoxHorizontalField.setSelectedItem(ReportViewFieldType.NONE);
            comboBoxHorizontalField.setEnabled(false);
            // Clearing summarize-by fires its handler. The size unit is then disabled, because a
            // null selection is neither SIZE nor COUNT_AND_SIZE.
            comboBoxSummarizeBy.setSelectedItem(null);
            comboBoxSummarizeBy.setEnabled(false);

            panelVerticalMetadata.setVisible(true);
            // Adding the panel again with new constraints moves it into column 1 of the options
            // panel, the slot the tag panel also uses. Both cannot be visible at once, since the
            // field cannot be METADATA and TAG at the same time.
            panelVerticalOptions.add(panelVerticalMetadata, CC.xy(1, 1));

            // Show metadata profiles
            DefaultComboBoxModel comboboxMetadataProfileModel = new DefaultComboBoxModel();
            // The profile model is rebuilt from metadataProfileNames each time METADATA is chosen.
            // The stored profile is reselected, or "Default" when none is stored; a name that is
            // not in the list leaves the first entry selected.
            for (String metadataProfileName : metadataProfileNames)
            {
                comboboxMetadataProfileModel.addElement(metadataProfileName);
            }
            comboBoxMetadataProfile.setModel(comboboxMetadataProfileModel);
            if (reportView.verticalFieldProperties.containsKey(ProcessingReportOperation.METADATA_PROFILE))
            {
                comboBoxMetadataProfile.setSelectedItem(reportView.verticalFieldProperties.get(ProcessingReportOperation.METADATA_PROFILE));
            }
            else
            {
                comboBoxMetadataProfile.setSelectedItem("Default");
            }

            // Set items
            comboBoxSortOrder.setModel(new DefaultComboBoxModel<>(SortOrder.values()));

            // Set properties
            if (!reportView.verticalFieldProperties.containsKey(ProcessingReportOperation.SORT_ORDER))
            {
                reportView.verticalFieldProperties.put(ProcessingReportOperation.SORT_ORDER, SortOrder.TOP_LEVEL_ITEM_DATE.toString());
            }
            // The stored string is turned back into a SortOrder constant so that it matches an
            // item of the enum-based model. If no order was stored, the default written just above
            // is TOP_LEVEL_ITEM_DATE in its string form.
            comboBoxSortOrder.setSelectedItem(SortOrder.fromString(reportView.verticalFieldProperties.
                            get(ProcessingReportOperation.SORT_ORDER)));
        }
        else
        {
            // Leaving METADATA enables the other axes again. Summarize-by falls back to COUNT only
            // when it had been cleared, so a SIZE choice survives a switch between two
            // non-metadata fields.
            panelVerticalMetadata.setVisible(false);
            comboBoxVerticalField2.setEnabled(true);
            comboBoxHorizontalField.setEnabled(true);
            if (comboBoxSummarizeBy.getSelectedItem() == null)
            {
                // Set default value
                comboBoxSummarizeBy.setSelectedItem(ReportViewSummarizeBy.COUNT);
            }
            comboBoxSummarizeBy.setEnabled(true);
        }

        if (comboBoxVerticalField.getSelectedItem() == ReportViewFieldType.TAG)
        {
            // TAG shows the name field, moves the tag panel into column 1 and seeds an empty
            // "Name" entry, so the map always has the key that the text field then displays.
            panelVerticalTag.setVisible(true);
            panelVerticalOptions.add(panelVerticalTag, CC.xy(1, 1));

            // Set properties
            if (!reportView.verticalFieldProperties.containsKey("Name"))
            {
                reportView.verticalFieldProperties.put("Name", "");
            }
            textFieldVerticalName.setText(reportView.verticalFieldProperties.get("Name"));
        }
        else
        {
            // Once the dialog is live, moving away from TAG drops the name so that it does not
            // stay with the new field type. During the replay it is kept.
            panelVerticalTag.setVisible(false);

            // Update properties
            if (guiInitialized)
            {
                if (reportView.verticalFieldProperties.containsKey("Name"))
                {
                    reportView.verticalFieldProperties.remove("Name");
                }
            }
        }

        // Set up dates
        if ((comboBoxVerticalField.getSelectedItem() == ReportViewFieldType.TOP_LEVEL_YEAR) ||
                (comboBoxVerticalField.getSelectedItem() == ReportViewFieldType.TOP_LEVEL_YEAR_MONTH) ||
                (comboBoxVerticalField.getSelectedItem() == ReportViewFieldType.TOP_LEVEL_YEAR_AND_MONTH) ||
                (comboBoxVerticalField.getSelectedItem() == ReportViewFieldType.ITEM_YEAR) ||
                (comboBoxVerticalField.getSelectedItem() == ReportViewFieldType.ITEM_YEAR_MONTH))
        {
            // Update properties
            if (guiInitialized)
            {
                // Choosing a date type after construction discards the previous range, because a
                // "YYYY" range does not fit a year-month field and the other way round. The
                // defaults below then fill the gaps.
                if (reportView.verticalFieldProperties.containsKey(START))
                {
                    reportView.verticalFieldProperties.remove(START);
                }
                if (reportView.verticalFieldProperties.containsKey(END))
                {
                    reportView.verticalFieldProperties.remove(END);
                }
                if (reportView.verticalFieldProperties.containsKey(EXCLUDE))
                {
                    reportView.verticalFieldProperties.remove(EXCLUDE);
                }
            }

            // Set properties
            panelVerticalDates.setVisible(true);

            // Only the year-month defaults use the current year.
            int currentYear = Calendar.getInstance().get(Calendar.YEAR);

            // For fields with year only
            if ((comboBoxVerticalField.getSelectedItem() == ReportViewFieldType.TOP_LEVEL_YEAR) ||
                    (comboBoxVerticalField.getSelectedItem() == ReportViewFieldType.ITEM_YEAR))
            {
                // Year-only fields default to the full list span, "1980" to "2029", with EXCLUDE
                // set to EDGE_DATES_WITH_NO_VALUES. Keys already present are left as they are.
                if (!reportView.verticalFieldProperties.containsKey(START))
                {
                    reportView.verticalFieldProperties.put(START, "1980");
                }
                if (!reportView.verticalFieldProperties.containsKey(END))
                {
                    reportView.verticalFieldProperties.put(END, "2029");
                }
                if (!reportView.verticalFieldProperties.containsKey(EXCLUDE))
                {
                    reportView.verticalFieldProperties.put(EXCLUDE, String.valueOf(ExcludeDates.
                            EDGE_DATES_WITH_NO_VALUES));
                }

                // Start and end each get their own model of 50 strings, "1980" through "2029". A
                // DefaultComboBoxModel holds its own selection, so sharing one model would tie the
                // two selections together.
                DefaultComboBoxModel comboBoxYearModel = new DefaultComboBoxModel();
                for (int year = 1980; year <= 2029; year++)
                {
                    comboBoxYearModel.addElement(String.valueOf(year));
                }
                comboBoxVerticalStart.setModel(comboBoxYearModel);
                comboBoxYearModel = new DefaultComboBoxModel();
                for (int year = 1980; year <= 2029; year++)
                {
                    comboBoxYearModel.addElement(String.valueOf(year));
                }
                comboBoxVerticalEnd.setModel(comboBoxYearModel);
            }
            else
            {
                if (!reportView.verticalFieldProperties.containsKey(START))
                {
                    // The int arithmetic runs before the concatenation because the leftmost
                    // operands are ints. A current year Y gives "(Y-5)-01" as the default start
                    // and "(Y+1)-12" as the default end, both zero-padded by %02d.
                    reportView.verticalFieldProperties.put(START, currentYear - 5 + "-" + //$NON-NLS-1$
                            String.format("%02d", 1)); //$NON-NLS-1$
                }
                if (!reportView.verticalFieldProperties.containsKey(END))
                {
                    reportView.verticalFieldProperties.put(END, currentYear + 1 + "-" + //$NON-NLS-1$
                            String.format("%02d", 12)); //$NON-NLS-1$
                }
                if (!reportView.verticalFieldProperties.containsKey(EXCLUDE))
                {
                    reportView.verticalFieldProperties.put(EXCLUDE, String.valueOf(ExcludeDates.
                            EDGE_DATES_WITH_NO_VALUES));
                }

                // Year-month models hold 50 years times 12 months: 600 zero-padded entries from
                // "1980-01" to "2029-12". As with the year lists, start and end need separate
                // models.
                DefaultComboBoxModel comboBoxYearModel = new DefaultComboBoxModel();
                for (int year = 1980; year <= 2029; year++)
                {
                    for (int month = 1; month <= 12; month++)
                    {
                        comboBoxYearModel.addElement(year + "-" + String.format("%02d", month)); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                }
                comboBoxVerticalStart.setModel(comboBoxYearModel);
                comboBoxYearModel = new DefaultComboBoxModel();
                for (int year = 1980; year <= 2029; year++)
                {
                    for (int month = 1; month <= 12; month++)
                    {
                        comboBoxYearModel.addElement(year + "-" + String.format("%02d", month)); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                }
                comboBoxVerticalEnd.setModel(comboBoxYearModel);
            }

            // End is selected before start on purpose, because each selection fires its handler.
            // If start were set first while end still held the model's first entry, the start
            // handler would pull end up to the new start and overwrite the stored END before it is
            // read here.
            comboBoxVerticalEnd.setSelectedItem(reportView.verticalFieldProperties.get(END));
            comboBoxVerticalStart.setSelectedItem(reportView.verticalFieldProperties.get(START));
            // EXCLUDE is kept as a string and turned back into its ExcludeDates constant so that
            // it matches an item of the enum-based combo.
            comboBoxVerticalExclude.setSelectedItem(ExcludeDates.fromString(
                    reportView.verticalFieldProperties.get(EXCLUDE)));
        }
        else
        {
            // Update properties
            if (guiInitialized)
            {
                // Once the dialog is live, non-date fields drop any range, so after construction
                // START, END and EXCLUDE stay in the map only while a date field is chosen.
                if (reportView.verticalFieldProperties.containsKey(START))
                {
                    reportView.verticalFieldProperties.remove(START);
                }
                if (reportView.verticalFieldProperties.containsKey(END))
                {
                    reportView.verticalFieldProperties.remove(END);
                }
                if (reportView.verticalFieldProperties.containsKey(EXCLUDE))
                {
                    reportView.verticalFieldProperties.remove(EXCLUDE);
                }
            }

            panelVerticalDates.setVisible(false);
        }

        // Update allowed processing stages
        updateAllowedProcessingStages();

	    // The template name depends on the first vertical type, so it is recomputed after each
	    // change. pack then resizes the window for the panels just shown or hidden.
	    updateReportViewTemplateName();
	    pack();
	}

    /**
     * Only the first vertical and horizontal fields are checked, since PROCESSING_STAGE is not
     * offered on the second vertical axis. Emptying the combo clears its selection, and the stage
     * handler then stores null as the view's stage.
     */
    private void updateAllowedProcessingStages() {
        // The processing stage selection is disabled when an axis shows the processing stage
        if ((comboBoxVerticalField.getSelectedItem() != ReportViewFieldType.PROCESSING_STAGE) &&
                (comboBoxHorizontalField.getSelectedItem() != ReportViewFieldType.PROCESSING_STAGE))
        {
            comboBoxProcessingStage.setEnabled(true);
            labelProcessingStage.setEnabled(true);

            // Refill the unique processing stages
            if (comboBoxProcessingStage.getItemCount() == 0)
            {
                comboBoxProcessingStage.setModel(new DefaultComboBoxModel<>(uniqueProcessingStages.toArray()));
                comboBoxProcessingStage.setSelectedIndex(0);
            }
        }
        else
        {
            comboBoxProcessingStage.removeAllItems();
            comboBoxProcessingStage.setEnabled(false);
            labelProcessingStage.setEnabled(false);
        }
    }

    /**
     * Writes the chosen start into the first vertical axis map, then keeps the range ordered by
     * moving end up when it sorts before the new start. Plain string comparison is enough because
     * the entries are fixed-width and zero-padded: "2019-03" sorts before "2019-11" since '0' <
     * '1'.
     */
    private void comboBoxVerticalStartActionPerformed(ActionEvent e) {
        // Update properties
        if (reportView.verticalFieldProperties.containsKey(START))
        {
            reportView.verticalFieldProperties.replace(START, comboBoxVerticalStart.getSelectedItem().toString());
        }
        else
        {
            reportView.verticalFieldProperties.put(START, comboBoxVerticalStart.getSelectedItem().toString());
        }

        // Prevent selection of invalid date periods
        try
        {
            String selectedEnd = comboBoxVerticalEnd.getSelectedItem().toString();
            if (selectedEnd.compareTo(comboBoxVerticalStart.getSelectedItem().toString()) < 0)
            {
                // Setting end fires its own handler, which writes the new END and then finds start
                // no later than end. The two handlers therefore stop after one round.
                comboBoxVerticalEnd.setSelectedItem(comboBoxVerticalStart.getSelectedItem());
            }
        }
        catch (Exception ex)
        {
            // Failures in the ordering check are only logged; the START value already written
            // above is kept.
            logger.error("Cannot set start-end date", ex); //$NON-NLS-1$
        }
    }

    /**
     * Mirror of the start handler: a new end earlier than start pulls start down to it. For
     * example, start "2021" with end changed to "2018" sets start to "2018", and the start handler
     * then writes START.
     */
    private void comboBoxVerticalEndActionPerformed(ActionEvent e) {
        // Update properties
        if (reportView.verticalFieldProperties.containsKey(END))
        {
            reportView.verticalFieldProperties.replace(END, comboBoxVerticalEnd.getSelectedItem().toString());
        }
        else
        {
            reportView.verticalFieldProperties.put(END, comboBoxVerticalEnd.getSelectedItem().toString());
        }

        // Prevent selection of invalid date periods
        try
        {
            String selectedStart = comboBoxVerticalStart.getSelectedItem().toString();
            if (selectedStart.compareTo(comboBoxVerticalEnd.getSelectedItem().toString()) > 0)
            {
                comboBoxVerticalStart.setSelectedItem(comboBoxVerticalEnd.getSelectedItem());
            }
        }
        catch (Exception ex)
        {
            logger.error("Cannot set start-end date", ex); //$NON-NLS-1$
        }
    }

    /**
     * Closing through the window's close control counts as Cancel. Only the result is cleared
     * here; the window is then hidden by the dialog's default close operation.
     */
    private void thisWindowClosing(WindowEvent e) {
        reportView = null;
    }

    /**
     * Horizontal counterpart of the first vertical handler, writing to horizontalFieldProperties.
     * It has no METADATA branch, because METADATA is not in this combo. Like the vertical
     * handlers, it seeds only missing keys during the replay and discards old properties once the
     * dialog is live.
     */
    private void comboBoxHorizontalFieldActionPerformed(ActionEvent e) {
        if (comboBoxHorizontalField.getSelectedItem() == ReportViewFieldType.TAG)
        {
            // The horizontal tag panel stays in its fixed column 1 slot; unlike the vertical one
            // it is not moved here.
            panelHorizontalTag.setVisible(true);

            // Set properties
            if (!reportView.horizontalFieldProperties.containsKey("Name"))
            {
                reportView.horizontalFieldProperties.put("Name", "");
            }
            // An empty "Name" is seeded first, so the text field always shows a value that is
            // present in the map.
            textFieldHorizontalName.setText(reportView.horizontalFieldProperties.get("Name"));
        }
        else
        {
            panelHorizontalTag.setVisible(false);

            // Update properties
            if (guiInitialized)
            {
                if (reportView.horizontalFieldProperties.containsKey("Name"))
                {
                    reportView.horizontalFieldProperties.remove("Name");
                }
            }
        }

        // Set up dates
        if ((comboBoxHorizontalField.getSelectedItem() == ReportViewFieldType.TOP_LEVEL_YEAR) ||
                (comboBoxHorizontalField.getSelectedItem() == ReportViewFieldType.TOP_LEVEL_YEAR_MONTH) ||
                (comboBoxHorizontalField.getSelectedItem() == ReportViewFieldType.TOP_LEVEL_YEAR_AND_MONTH) ||
                (comboBoxHorizontalField.getSelectedItem() == ReportViewFieldType.ITEM_YEAR) ||
                (comboBoxHorizontalField.getSelectedItem() == ReportViewFieldType.ITEM_YEAR_MONTH))
        {
            // Update properties
            if (guiInitialized)
            {
                // After construction, a new date type starts from fresh defaults instead of the
                // previous range, whose format may be different.
                if (reportView.horizontalFieldProperties.containsKey(START))
                {
                    reportView.horizontalFieldProperties.remove(START);
                }
                if (reportView.horizontalFieldProperties.containsKey(END))
                {
                    reportView.horizontalFieldProperties.remove(END);
                }
                if (reportView.horizontalFieldProperties.containsKey(EXCLUDE))
                {
                    reportView.horizontalFieldProperties.remove(EXCLUDE);
                }
            }

            // Set properties
            panelHorizontalDates.setVisible(true);

            int currentYear = Calendar.getInstance().get(Calendar.YEAR);

            // For fields with year only
            if ((comboBoxHorizontalField.getSelectedItem() == ReportViewFieldType.TOP_LEVEL_YEAR) ||
                    (comboBoxHorizontalField.getSelectedItem() == ReportViewFieldType.ITEM_YEAR))
            {
                // Year-only defaults span the whole list, "1980" to "2029". Existing keys are
                // kept, so a stored horizontal range survives the constructor's replay.
                if (!reportView.horizontalFieldProperties.containsKey(START))
                {
                    reportView.horizontalFieldProperties.put(START, "1980");
                }
                if (!reportView.horizontalFieldProperties.containsKey(END))
                {
                    reportView.horizontalFieldProperties.put(END, "2029");
                }
                if (!reportView.horizontalFieldProperties.containsKey(EXCLUDE))
                {
                    reportView.horizontalFieldProperties.put(EXCLUDE, "true");
                }

                // Separate 50-entry models for start and end, so that each combo keeps its own
                // selection.
                DefaultComboBoxModel comboBoxYearModel = new DefaultComboBoxModel();
                for (int year = 1980; year <= 2029; year++)
                {
                    comboBoxYearModel.addElement(String.valueOf(year));
                }
                comboBoxHorizontalStart.setModel(comboBoxYearModel);
                comboBoxYearModel = new DefaultComboBoxModel();
                for (int year = 1980; year <= 2029; year++)
                {
                    comboBoxYearModel.addElement(String.valueOf(year));
                }
                comboBoxHorizontalEnd.setModel(comboBoxYearModel);
            }
            else
            {
                if (!reportView.horizontalFieldProperties.containsKey(START))
                {
                    // Same year-month defaults as the vertical axes: five years back from January
                    // of the current year to December of the next year.
                    reportView.horizontalFieldProperties.put(START, currentYear - 5 + "-" + //$NON-NLS-1$
                            String.format("%02d", 1)); //$NON-NLS-1$
                }
                if (!reportView.horizontalFieldProperties.containsKey(END))
                {
                    reportView.horizontalFieldProperties.put(END, currentYear + 1 + "-" + //$NON-NLS-1$
                            String.format("%02d", 12)); //$NON-NLS-1$
                }
                if (!reportView.horizontalFieldProperties.containsKey(EXCLUDE))
                {
                    reportView.horizontalFieldProperties.put(EXCLUDE, "true");
                }

                // 600 entries "1980-01" to "2029-12", built once for start and once more for end.
                DefaultComboBoxModel comboBoxYearModel = new DefaultComboBoxModel();
                for (int year = 1980; year <= 2029; year++)
                {
                    for (int month = 1; month <= 12; month++)
                    {
                        comboBoxYearModel.addElement(year + "-" + String.format("%02d", month)); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                }
                comboBoxHorizontalStart.setModel(comboBoxYearModel);
                comboBoxYearModel = new DefaultComboBoxModel();
                for (int year = 1980; year <= 2029; year++)
                {
                    for (int month = 1; month <= 12; month++)
                    {
                        comboBoxYearModel.addElement(year + "-" + String.format("%02d", month)); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                }
                comboBoxHorizontalEnd.setModel(comboBoxYearModel);
            }

            // End before start, for the same reason as on the vertical axis: setting start first
            // would let its handler overwrite the stored END.
            comboBoxHorizontalEnd.setSelectedItem(reportView.horizontalFieldProperties.get(END));
            comboBoxHorizontalStart.setSelectedItem(reportView.horizontalFieldProperties.get(START));
            comboBoxHorizontalExclude.setSelectedItem(ExcludeDates.fromString(
                    reportView.horizontalFieldProperties.get(EXCLUDE)));
        }
        else
        {
            // Update properties
            if (guiInitialized)
            {
                // Outside the replay, non-date horizontal fields drop START, END and EXCLUDE.
                if (reportView.horizontalFieldProperties.containsKey(START))
                {
                    reportView.horizontalFieldProperties.remove(START);
                }
                if (reportView.horizontalFieldProperties.containsKey(END))
                {
                    reportView.horizontalFieldProperties.remove(END);
                }
                if (reportView.horizontalFieldProperties.containsKey(EXCLUDE))
                {
                    reportView.horizontalFieldProperties.remove(EXCLUDE);
                }
            }

            // Hides the horizontal date panel when the horizontal field is not a date type; pack
            // at the end of the method resizes the window.
            panelHorizontalDates.setVisible(false);
        }

        // Update allowed processing stages
        updateAllowedProcessingStages();

        updateReportViewTemplateName();
        pack();
    }

    /**
     * Derives the template worksheet name from the horizontal field, the first vertical field and
     * summarize-by, but only when custom mode is off; in custom mode the user's text is left
     * alone. For example, horizontal NONE with COUNT gives TEMPLATE_SINGLE_COUNT_CHART, and
     * horizontal TAG with vertical PROCESSING_STAGE and SIZE gives TEMPLATE_2D_SIZE.
     */
    private void updateReportViewTemplateName() {
        if (!checkBoxCustom.isSelected())
        {
            ReportViewFieldType selectedHorizontalFieldType =
                    (ReportViewFieldType) comboBoxHorizontalField.getSelectedItem();
            ReportViewFieldType selectedVerticalFieldType =
                    (ReportViewFieldType) comboBoxVerticalField.getSelectedItem();
            ReportViewSummarizeBy selectedSummarizeBy =
                    (ReportViewSummarizeBy) comboBoxSummarizeBy.getSelectedItem();

            // No horizontal field means the single templates. A null summarize-by matches no
            // branch and leaves the text unchanged.
            if (selectedHorizontalFieldType == ReportViewFieldType.NONE)
            {
                if (selectedSummarizeBy == ReportViewSummarizeBy.COUNT)
                {
                    textFieldTemplateSheetName.setText(TemplateWorksheetName.
                            TEMPLATE_SINGLE_COUNT_CHART.toString());
                }
                else if (selectedSummarizeBy == ReportViewSummarizeBy.SIZE)
                {
                    textFieldTemplateSheetName.setText(TemplateWorksheetName.
                            TEMPLATE_SINGLE_SIZE_CHART.toString());
                }
                else if (selectedSummarizeBy == ReportViewSummarizeBy.COUNT_AND_SIZE)
                {
                    textFieldTemplateSheetName.setText(TemplateWorksheetName.
                            TEMPLATE_SINGLE_COUNT_SIZE_CHART.toString());
                }
            }
            else
            {
                // With two dimensions, a processing-stage vertical axis uses the 2D templates
                // without "CHART" in their name; every other vertical type uses the chart
                // variants.
                if (selectedVerticalFieldType != ReportViewFieldType.PROCESSING_STAGE)
                {
                    if (selectedSummarizeBy == ReportViewSummarizeBy.COUNT)
                    {
                        textFieldTemplateSheetName.setText(TemplateWorksheetName.
                                TEMPLATE_2D_COUNT_CHART.toString());
                    }
                    else if (selectedSummarizeBy == ReportViewSummarizeBy.SIZE)
                    {
                        textFieldTemplateSheetName.setText(TemplateWorksheetName.
                                TEMPLATE_2D_SIZE_CHART.toString());
                    }
                    else if (selectedSummarizeBy == ReportViewSummarizeBy.COUNT_AND_SIZE)
                    {
                        textFieldTemplateSheetName.setText(TemplateWorksheetName.
                                TEMPLATE_2D_COUNT_SIZE_CHART.toString());
                    }
                }
                else
                {
                    if (selectedSummarizeBy == ReportViewSummarizeBy.COUNT)
                    {
                        textFieldTemplateSheetName.setText(TemplateWorksheetName.
                                TEMPLATE_2D_COUNT.toString());
                    }
                    else if (selectedSummarizeBy == ReportViewSummarizeBy.SIZE)
                    {
                        textFieldTemplateSheetName.setText(TemplateWorksheetName.
                                TEMPLATE_2D_SIZE.toString());
                    }
                    else if (selectedSummarizeBy == ReportViewSummarizeBy.COUNT_AND_SIZE)
                    {
                        textFieldTemplateSheetName.setText(TemplateWorksheetName.
                                TEMPLATE_2D_COUNT_SIZE.toString());
                    }
                }
            }

            // METADATA is checked last, so it replaces any name picked above.
            if (selectedVerticalFieldType == ReportViewFieldType.METADATA)
            {
                textFieldTemplateSheetName.setText(TemplateWorksheetName.
                        TEMPLATE_METADATA.toString());
            }
        }
    }

    /**
     * Horizontal copy of the start handler: stores START, then raises end to the new start when
     * end sorts earlier. The comparison relies on the fixed-width "YYYY" or "YYYY-MM" strings.
     */
    private void comboBoxHorizontalStartActionPerformed(ActionEvent e) {
        // Update properties
        if (reportView.horizontalFieldProperties.containsKey(START))
        {
            reportView.horizontalFieldProperties.replace(START, comboBoxHorizontalStart.getSelectedItem().toString());
        }
        else
        {
            reportView.horizontalFieldProperties.put(START, comboBoxHorizontalStart.getSelectedItem().toString());
        }

        // Prevent selection of invalid date periods
        try
        {
            String selectedEnd = comboBoxHorizontalEnd.getSelectedItem().toString();
            if (selectedEnd.compareTo(comboBoxHorizontalStart.getSelectedItem().toString()) < 0)
            {
                comboBoxHorizontalEnd.setSelectedItem(comboBoxHorizontalStart.getSelectedItem());
            }
        }
        catch (Exception ex)
        {
            // Only logged; the START value written above stays in the map.
            logger.error("Cannot set start-end date", ex); //$NON-NLS-1$
        }
    }

    /**
     * Horizontal copy of the end handler: stores END, then lowers start to the new end when start
     * sorts later. The resulting start event finds the range ordered and stops there.
     */
    private void comboBoxHorizontalEndActionPerformed(ActionEvent e) {
        // Update properties
        if (reportView.horizontalFieldProperties.containsKey(END))
        {
            reportView.horizontalFieldProperties.replace(END, comboBoxHorizontalEnd.getSelectedItem().toString());
        }
        else
        {
            reportView.horizontalFieldProperties.put(END, comboBoxHorizontalEnd.getSelectedItem().toString());
        }

        // Prevent selection of invalid date periods
        try
        {
            String selectedStart = comboBoxHorizontalStart.getSelectedItem().toString();
            if (selectedStart.compareTo(comboBoxHorizontalEnd.getSelectedItem().toString()) > 0)
            {
                comboBoxHorizontalStart.setSelectedItem(comboBoxHorizontalEnd.getSelectedItem());
            }
        }
        catch (Exception ex)
        {
            // Only logged; the END value written above stays in the map.
            logger.error("Cannot set start-end date", ex); //$NON-NLS-1$
        }
    }

    /**
     * Keeps processingStage in step with the combo. The emptied combo left by
     * updateAllowedProcessingStages has no selection, which arrives here as null.
     */
    private void comboBoxProcessingStageActionPerformed(ActionEvent e) {
        if (comboBoxProcessingStage.getSelectedItem() != null)
        {
            reportView.processingStage = comboBoxProcessingStage.getSelectedItem().toString();
        }
        else
        {
            reportView.processingStage = null;
        }
    }

    /**
     * Makes the template text editable or read-only. Turning custom mode off at once replaces the
     * user's text with the derived name; turning it on keeps the current text as the starting
     * point.
     */
    private void checkBoxCustomActionPerformed(ActionEvent e) {
        setCustomTemplateEnabled();

        if (!checkBoxCustom.isSelected())
        {
            updateReportViewTemplateName();
        }
    }

    private void setCustomTemplateEnabled() {
        textFieldTemplateSheetName.setEnabled(checkBoxCustom.isSelected());
    }

    /**
     * Recomputes the template name, which depends on summarize-by. The size unit is enabled only
     * for summaries that involve size; a null selection, set when METADATA is chosen, disables it.
     */
    private void comboBoxSummarizeByActionPerformed(ActionEvent e) {
        updateReportViewTemplateName();

        // Size unit
        ReportViewSummarizeBy summarizeBy = (ReportViewSummarizeBy) comboBoxSummarizeBy.getSelectedItem();
        boolean sizeUnitEnabled = ((summarizeBy == ReportViewSummarizeBy.SIZE) ||
                (summarizeBy == ReportViewSummarizeBy.COUNT_AND_SIZE));
        comboBoxSizeUnit.setEnabled(sizeUnitEnabled);
    }

    /**
     * Stores the chosen profile under the operation's METADATA_PROFILE key in the first vertical
     * axis map, from which the METADATA branch reselects it.
     */
    private void comboBoxMetadataProfileActionPerformed(ActionEvent e) {
        if (reportView.verticalFieldProperties.containsKey(ProcessingReportOperation.METADATA_PROFILE))
        {
            reportView.verticalFieldProperties.replace(ProcessingReportOperation.METADATA_PROFILE, comboBoxMetadataProfile.
                getSelectedItem().toString());
        }
        else
        {
            reportView.verticalFieldProperties.put(ProcessingReportOperation.METADATA_PROFILE, comboBoxMetadataProfile.
                getSelectedItem().toString());
        }
    }

    /**
     * Ignores a null selection, so a cleared combo never removes SORT_ORDER. Otherwise it stores
     * the constant's string form, the same form the METADATA branch reads back with
     * SortOrder.fromString.
     */
    private void comboBoxSortOrderActionPerformed(ActionEvent e) {
        if (comboBoxSortOrder.getSelectedItem() != null)
        {
            if (reportView.verticalFieldProperties.containsKey(ProcessingReportOperation.SORT_ORDER))
            {
                reportView.verticalFieldProperties.replace(ProcessingReportOperation.SORT_ORDER,
                    ((SortOrder) comboBoxSortOrder.getSelectedItem()).toString()); //$NON-NLS-1$
            }
            else
            {
                reportView.verticalFieldProperties.put(ProcessingReportOperation.SORT_ORDER,
                    ((SortOrder) comboBoxSortOrder.getSelectedItem()).toString()); //$NON-NLS-1$
            }
        }
    }

    /**
     * Stores the first vertical exclude choice as a string. The date branch maps it back with
     * ExcludeDates.fromString when the combo is set up again.
     */
    private void comboBoxVerticalExcludeActionPerformed(ActionEvent e) {
        if (reportView.verticalFieldProperties.containsKey(EXCLUDE))
        {
            reportView.verticalFieldProperties.replace(EXCLUDE, comboBoxVerticalExclude.getSelectedItem().toString());
        }
        else
        {
            reportView.verticalFieldProperties.put(EXCLUDE, comboBoxVerticalExclude.getSelectedItem().toString());
        }
    }

    /**
     * Horizontal counterpart: stores the exclude choice as the string that the horizontal date
     * branch reads back.
     */
    private void comboBoxHorizontalExcludeActionPerformed(ActionEvent e) {
        if (reportView.horizontalFieldProperties.containsKey(EXCLUDE))
        {
            reportView.horizontalFieldProperties.replace(EXCLUDE,
                    comboBoxHorizontalExclude.getSelectedItem().toString());
        }
        else
        {
            reportView.horizontalFieldProperties.put(EXCLUDE,
                    comboBoxHorizontalExclude.getSelectedItem().toString());
        }
    }

    /**
     * Second-vertical counterpart of the first handler, writing to verticalFieldProperties2. It
     * has no METADATA branch because METADATA is not offered here, but it still refreshes stage
     * availability and the template name, as the other axis handlers do.
     */
    private void comboBoxVerticalField2ActionPerformed(ActionEvent e) {
        if (comboBoxVerticalField2.getSelectedItem() == ReportViewFieldType.TAG)
        {
            panelVerticalTag2.setVisible(true);
            // Moves the tag panel into column 1 of its options panel; the dates panel stays in
            // column 2.
            panelVerticalOptions2.add(panelVerticalTag2, CC.xy(1, 1));

            // Set properties
            if (!reportView.verticalFieldProperties2.containsKey("Name"))
            {
                reportView.verticalFieldProperties2.put("Name", "");
            }
            // The name is seeded as "" when missing, so the field shows exactly the map's value.
            textFieldVerticalName2.setText(reportView.verticalFieldProperties2.get("Name"));
        }
        else
        {
            panelVerticalTag2.setVisible(false);

            // Update properties
            if (guiInitialized)
            {
                // After construction, leaving TAG removes the stored tag name for this axis.
                if (reportView.verticalFieldProperties2.containsKey("Name"))
                {
                    reportView.verticalFieldProperties2.remove("Name");
                }
            }
        }

        // Set up dates
        if ((comboBoxVerticalField2.getSelectedItem() == ReportViewFieldType.TOP_LEVEL_YEAR) ||
                (comboBoxVerticalField2.getSelectedItem() == ReportViewFieldType.TOP_LEVEL_YEAR_MONTH) ||
                (comboBoxVerticalField2.getSelectedItem() == ReportViewFieldType.TOP_LEVEL_YEAR_AND_MONTH) ||
                (comboBoxVerticalField2.getSelectedItem() == ReportViewFieldType.ITEM_YEAR) ||
                (comboBoxVerticalField2.getSelectedItem() == ReportViewFieldType.ITEM_YEAR_MONTH))
        {
            // Update properties
            if (guiInitialized)
            {
                // A change to a date type after construction starts a fresh range, because year
                // and year-month strings differ in format.
                if (reportView.verticalFieldProperties2.containsKey(START))
                {
                    reportView.verticalFieldProperties2.remove(START);
                }
                if (reportView.verticalFieldProperties2.containsKey(END))
                {
                    reportView.verticalFieldProperties2.remove(END);
                }
                if (reportView.verticalFieldProperties2.containsKey(EXCLUDE))
                {
                    reportView.verticalFieldProperties2.remove(EXCLUDE);
                }
            }

            // Set properties
            panelVerticalDates2.setVisible(true);

            int currentYear = Calendar.getInstance().get(Calendar.YEAR);

            // For fields with year only
            if ((comboBoxVerticalField2.getSelectedItem() == ReportViewFieldType.TOP_LEVEL_YEAR) ||
                    (comboBoxVerticalField2.getSelectedItem() == ReportViewFieldType.ITEM_YEAR))
            {
                // Year-only defaults: "1980" to "2029" with EDGE_DATES_WITH_NO_VALUES. Keys
                // already present are kept.
                if (!reportView.verticalFieldProperties2.containsKey(START))
                {
                    reportView.verticalFieldProperties2.put(START, "1980");
                }
                if (!reportView.verticalFieldProperties2.containsKey(END))
                {
                    reportView.verticalFieldProperties2.put(END, "2029");
                }
                if (!reportView.verticalFieldProperties2.containsKey(EXCLUDE))
                {
                    reportView.verticalFieldProperties2.put(EXCLUDE, String.valueOf(ExcludeDates.
                            EDGE_DATES_WITH_NO_VALUES));
                }

                // Two separate 50-entry models, so the start and end selections stay independent.
                DefaultComboBoxModel comboBoxYearModel = new DefaultComboBoxModel();
                for (int year = 1980; year <= 2029; year++)
                {
                    comboBoxYearModel.addElement(String.valueOf(year));
                }
                comboBoxVerticalStart2.setModel(comboBoxYearModel);
                comboBoxYearModel = new DefaultComboBoxModel();
                for (int year = 1980; year <= 2029; year++)
                {
                    comboBoxYearModel.addElement(String.valueOf(year));
                }
                comboBoxVerticalEnd2.setModel(comboBoxYearModel);
            }
            else
            {
                if (!reportView.verticalFieldProperties2.containsKey(START))
                {
                    // Defaults from (Y-5)-01 to (Y+1)-12 for a current year Y. The year sums are
                    // computed as ints before the "-" is appended.
                    reportView.verticalFieldProperties2.put(START, currentYear - 5 + "-" + //$NON-NLS-1$
                            String.format("%02d", 1)); //$NON-NLS-1$
                }
                if (!reportView.verticalFieldProperties2.containsKey(END))
                {
                    reportView.verticalFieldProperties2.put(END, currentYear + 1 + "-" + //$NON-NLS-1$
                            String.format("%02d", 12)); //$NON-NLS-1$
                }
                if (!reportView.verticalFieldProperties2.containsKey(EXCLUDE))
                {
                    reportView.verticalFieldProperties2.put(EXCLUDE, String.valueOf(ExcludeDates.
                            EDGE_DATES_WITH_NO_VALUES));
                }

                // 600 zero-padded month entries, built separately for start and end.
                DefaultComboBoxModel comboBoxYearModel = new DefaultComboBoxModel();
                for (int year = 1980; year <= 2029; year++)
                {
                    for (int month = 1; month <= 12; month++)
                    {
                        comboBoxYearModel.addElement(year + "-" + String.format("%02d", month)); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                }
                comboBoxVerticalStart2.setModel(comboBoxYearModel);
                comboBoxYearModel = new DefaultComboBoxModel();
                for (int year = 1980; year <= 2029; year++)
                {
                    for (int month = 1; month <= 12; month++)
                    {
                        comboBoxYearModel.addElement(year + "-" + String.format("%02d", month)); //$NON-NLS-1$ //$NON-NLS-2$
                    }
                }
                comboBoxVerticalEnd2.setModel(comboBoxYearModel);
            }

            // End first, then start, so the start handler cannot overwrite the stored END before
            // it is read.
            comboBoxVerticalEnd2.setSelectedItem(reportView.verticalFieldProperties2.get(END));
            comboBoxVerticalStart2.setSelectedItem(reportView.verticalFieldProperties2.get(START));
            comboBoxVerticalExclude2.setSelectedItem(ExcludeDates.fromString(
                    reportView.verticalFieldProperties2.get(EXCLUDE)));
        }
        else
        {
            // Update properties
            if (guiInitialized)
            {
                // Outside the replay, non-date fields drop the range keys for this axis.
                if (reportView.verticalFieldProperties2.containsKey(START))
                {
                    reportView.verticalFieldProperties2.remove(START);
                }
                if (reportView.verticalFieldProperties2.containsKey(END))
                {
                    reportView.verticalFieldProperties2.remove(END);
                }
                if (reportView.verticalFieldProperties2.containsKey(EXCLUDE))
                {
                    reportView.verticalFieldProperties2.remove(EXCLUDE);
                }
            }

            panelVerticalDates2.setVisible(false);
        }

        // Update allowed processing stages
        updateAllowedProcessingStages();

        // Refreshes the template name and resizes for the panels just shown or hidden.
        updateReportViewTemplateName();
        pack();
    }

    /**
     * Second-vertical start handler: stores START, then moves end up when it sorts before start,
     * using the same fixed-width string comparison as the other axes.
     */
    private void comboBoxVerticalStart2ActionPerformed(ActionEvent e) {
        // Update properties
        if (reportView.verticalFieldProperties2.containsKey(START))
        {
            reportView.verticalFieldProperties2.replace(START, comboBoxVerticalStart2.getSelectedItem().toString());
        }
        else
        {
            reportView.verticalFieldProperties2.put(START, comboBoxVerticalStart2.getSelectedItem().toString());
        }

        // Prevent selection of invalid date periods
        try
        {
            String selectedEnd = comboBoxVerticalEnd2.getSelectedItem().toString();
            if (selectedEnd.compareTo(comboBoxVerticalStart2.getSelectedItem().toString()) < 0)
            {
                comboBoxVerticalEnd2.setSelectedItem(comboBoxVerticalStart2.getSelectedItem());
            }
        }
        catch (Exception ex)
        {
            // Only logged; START is already stored.
            logger.error("Cannot set start-end date", ex); //$NON-NLS-1$
        }
    }

    /**
     * Second-vertical end handler: stores END, then moves start down when it sorts after end.
     */
    private void comboBoxVerticalEnd2ActionPerformed(ActionEvent e) {
        // Update properties
        if (reportView.verticalFieldProperties2.containsKey(END))
        {
            reportView.verticalFieldProperties2.replace(END, comboBoxVerticalEnd2.getSelectedItem().toString());
        }
        else
        {
            reportView.verticalFieldProperties2.put(END, comboBoxVerticalEnd2.getSelectedItem().toString());
        }

        // Prevent selection of invalid date periods
        try
        {
            String selectedStart = comboBoxVerticalStart2.getSelectedItem().toString();
            if (selectedStart.compareTo(comboBoxVerticalEnd2.getSelectedItem().toString()) > 0)
            {
                comboBoxVerticalStart2.setSelectedItem(comboBoxVerticalEnd2.getSelectedItem());
            }
        }
        catch (Exception ex)
        {
            // Only logged; END is already stored.
            logger.error("Cannot set start-end date", ex); //$NON-NLS-1$
        }
    }

    /**
     * Stores the second vertical exclude choice as a string in verticalFieldProperties2.
     */
    private void comboBoxVerticalExclude2ActionPerformed(ActionEvent e) {
        if (reportView.verticalFieldProperties2.containsKey(EXCLUDE))
        {
            reportView.verticalFieldProperties2.replace(EXCLUDE, comboBoxVerticalExclude2.getSelectedItem().
                    toString());
        }
        else
        {
            reportView.verticalFieldProperties2.put(EXCLUDE, comboBoxVerticalExclude2.getSelectedItem().
                    toString());
        }
    }


    /**
     * Creates and lays out every widget with JGoodies FormLayout and attaches each listener as a
     * lambda that calls the matching handler, so it must run before the constructor touches any
     * widget field. Label text comes from the WorkflowUiText resource bundle;
     * ResourceBundle.getString throws MissingResourceException for an absent key.
     */
    private void initComponents() {
		// JFormDesigner - Component initialization - DO NOT MODIFY  //GEN-BEGIN:initComponents
		ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowUiText"); //$NON-NLS-1$
		dialogPane = new JPanel();
		contentPanel = new JPanel();
		labelVerticalField = new JLabel();
		comboBoxVerticalField = new JComboBox<>();
		panelVerticalOptions = new JPanel();
		panelVerticalTag = new JPanel();
		labelVerticalName = new JLabel();
		textFieldVerticalName = new JTextPaneWithParameterHighlight();
		panelVerticalDates = new JPanel();
		labelVerticalStart = new JLabel();
		comboBoxVerticalStart = new JComboBox<>();
		labelVerticalEnd = new JLabel();
		comboBoxVerticalEnd = new JComboBox<>();
		labelVerticalExclude = new JLabel();
		comboBoxVerticalExclude = new JComboBox<>();
		panelVerticalMetadata = new JPanel();
		labelProfile = new JLabel();
		comboBoxMetadataProfile = new JComboBox<>();
		labelSortOrder = new JLabel();
		comboBoxSortOrder = new JComboBox<>();
		labelVerticalField2 = new JLabel();
		comboBoxVerticalField2 = new JComboBox<>();
		panelVerticalOptions2 = new JPanel();
		panelVerticalTag2 = new JPanel();
		labelVerticalName2 = new JLabel();
		textFieldVerticalName2 = new JTextPaneWithParameterHighlight();
		panelVerticalDates2 = new JPanel();
		labelVerticalStart2 = new JLabel();
		comboBoxVerticalStart2 = new JComboBox<>();
		labelVerticalEnd2 = new JLabel();
		comboBoxVerticalEnd2 = new JComboBox<>();
		labelVerticalExclude2 = new JLabel();
		comboBoxVerticalExclude2 = new JComboBox<>();
		labelHorizontalField = new JLabel();
		comboBoxHorizontalField = new JComboBox<>();
		panelHorizontalOptions = new JPanel();
		panelHorizontalTag = new JPanel();
		labelHorizontalName = new JLabel();
		textFieldHorizontalName = new JTextPaneWithParameterHighlight();
		panelHorizontalDates = new JPanel();
		labelHorizontalStart = new JLabel();
		comboBoxHorizontalStart = new JComboBox<>();
		labelHorizontalEnd = new JLabel();
		comboBoxHorizontalEnd = new JComboBox<>();
		labelHorizontalExclude = new JLabel();
		comboBoxHorizontalExclude = new JComboBox<>();
		labelProcessingStage = new JLabel();
		comboBoxProcessingStage = new JComboBox<>();
		labelSummarizeBy = new JLabel();
		comboBoxSummarizeBy = new JComboBox<>();
		labelSizeUnit = new JLabel();
		comboBoxSizeUnit = new JComboBox<>();
		checkBoxCustom = new JCheckBox();
		textFieldTemplateSheetName = new JTextPaneWithParameterHighlight();
		buttonBar = new JPanel();
		okButton = new JButton();
		cancelButton = new JButton();

		//======== this ========
		setModal(true);
		// Application-modal: setVisible(true) blocks the caller until OK, Cancel or a close hides
		// the dialog, and other windows of the application cannot be used meanwhile. The dialog
		// also stays above other windows.
		setModalityType(Dialog.ModalityType.APPLICATION_MODAL);
		setTitle(bundle.getString("ProcessingReportViewDialog.this.title")); //$NON-NLS-1$
		setAlwaysOnTop(true);
		// Sends the close-button event to thisWindowClosing, so closing clears the result just as
		// Cancel does.
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				thisWindowClosing(e);
			}
		});
		Container contentPane = getContentPane();
		contentPane.setLayout(new BorderLayout());

		//======== dialogPane ========
		{
			dialogPane.setBorder(Borders.createEmptyBorder("7dlu, 7dlu, 7dlu, 7dlu")); //$NON-NLS-1$
			dialogPane.setLayout(new BorderLayout());

			//======== contentPanel ========
			{
				// Columns: labels, a related gap, the field combos, an unrelated gap, then a
				// growing column for the option panels. Rows alternate default height with line
				// gaps, and the widgets occupy the odd rows 1 through 13.
				contentPanel.setLayout(new FormLayout(
					"default, $lcgap, default, $ugap, default:grow", //$NON-NLS-1$
					"7*(default, $lgap), default")); //$NON-NLS-1$

				//---- labelVerticalField ----
				labelVerticalField.setText(bundle.getString("ProcessingReportViewDialog.labelVerticalField.text")); //$NON-NLS-1$
				contentPanel.add(labelVerticalField, CC.xy(1, 1));

				//---- comboBoxVerticalField ----
				comboBoxVerticalField.addActionListener(e -> comboBoxVerticalFieldActionPerformed(e));
				contentPanel.add(comboBoxVerticalField, CC.xy(3, 1));

				//======== panelVerticalOptions ========
				{
					// Four columns: the tag panel in 1, the dates panel in 2, a gap, then the
					// metadata panel in 4. The first-vertical handler later moves the tag or
					// metadata panel into column 1.
					panelVerticalOptions.setLayout(new FormLayout(
						"2*(default), $lcgap, default", //$NON-NLS-1$
						"default")); //$NON-NLS-1$

					//======== panelVerticalTag ========
					{
						panelVerticalTag.setLayout(new FormLayout(
							"default, $lcgap, 113dlu", //$NON-NLS-1$
							"default")); //$NON-NLS-1$

						//---- labelVerticalName ----
						labelVerticalName.setText(bundle.getString("ProcessingReportViewDialog.labelVerticalName.text")); //$NON-NLS-1$
						panelVerticalTag.add(labelVerticalName, CC.xy(1, 1));
						panelVerticalTag.add(textFieldVerticalName, CC.xy(3, 1));
					}
					panelVerticalOptions.add(panelVerticalTag, CC.xy(1, 1));

					//======== panelVerticalDates ========
					{
						// Thirteen columns with a zero-width first column. The odd columns 3 to 13
						// hold the start label and combo, the end label and combo, and the exclude
						// label and combo.
						panelVerticalDates.setLayout(new FormLayout(
							"0dlu, 2*($lcgap, default), $ugap, 3*(default, $lcgap), default", //$NON-NLS-1$
							"default")); //$NON-NLS-1$

						//---- labelVerticalStart ----
						labelVerticalStart.setText(bundle.getString("ProcessingReportViewDialog.labelVerticalStart.text")); //$NON-NLS-1$
						panelVerticalDates.add(labelVerticalStart, CC.xy(3, 1));

						//---- comboBoxVerticalStart ----
						comboBoxVerticalStart.addActionListener(e -> comboBoxVerticalStartActionPerformed(e));
						panelVerticalDates.add(comboBoxVerticalStart, CC.xy(5, 1));

						//---- labelVerticalEnd ----
						labelVerticalEnd.setText(bundle.getString("ProcessingReportViewDialog.labelVerticalEnd.text")); //$NON-NLS-1$
						panelVerticalDates.add(labelVerticalEnd, CC.xy(7, 1));

						//---- comboBoxVerticalEnd ----
						comboBoxVerticalEnd.addActionListener(e -> comboBoxVerticalEndActionPerformed(e));
						panelVerticalDates.add(comboBoxVerticalEnd, CC.xy(9, 1));

						//---- labelVerticalExclude ----
						labelVerticalExclude.setText(bundle.getString("ProcessingReportViewDialog.labelVerticalExclude.text")); //$NON-NLS-1$
						panelVerticalDates.add(labelVerticalExclude, CC.xy(11, 1));

						//---- comboBoxVerticalExclude ----
						comboBoxVerticalExclude.addActionListener(e -> comboBoxVerticalExcludeActionPerformed(e));
						panelVerticalDates.add(comboBoxVerticalExclude, CC.xy(13, 1));
					}
					panelVerticalOptions.add(panelVerticalDates, CC.xy(2, 1));

					//======== panelVerticalMetadata ========
					{
						panelVerticalMetadata.setLayout(new FormLayout(
							"0dlu, 2*($lcgap, default), $ugap, default, $lcgap, default", //$NON-NLS-1$
							"default")); //$NON-NLS-1$

						//---- labelProfile ----
						labelProfile.setText(bundle.getString("ProcessingReportViewDialog.labelProfile.text")); //$NON-NLS-1$
						panelVerticalMetadata.add(labelProfile, CC.xy(3, 1));

						//---- comboBoxMetadataProfile ----
						comboBoxMetadataProfile.addActionListener(e -> comboBoxMetadataProfileActionPerformed(e));
						panelVerticalMetadata.add(comboBoxMetadataProfile, CC.xy(5, 1));

						//---- labelSortOrder ----
						labelSortOrder.setText(bundle.getString("ProcessingReportViewDialog.labelSortOrder.text")); //$NON-NLS-1$
						panelVerticalMetadata.add(labelSortOrder, CC.xy(7, 1));

						//---- comboBoxSortOrder ----
						comboBoxSortOrder.addActionListener(e -> comboBoxSortOrderActionPerformed(e));
						panelVerticalMetadata.add(comboBoxSortOrder, CC.xy(9, 1));
					}
					panelVerticalOptions.add(panelVerticalMetadata, CC.xy(4, 1));
				}
				contentPanel.add(panelVerticalOptions, CC.xy(5, 1));

				//---- labelVerticalField2 ----
				labelVerticalField2.setText(bundle.getString("ProcessingReportViewDialog.labelVerticalField2.text")); //$NON-NLS-1$
				contentPanel.add(labelVerticalField2, CC.xy(1, 3));

				//---- comboBoxVerticalField2 ----
				comboBoxVerticalField2.addActionListener(e -> comboBoxVerticalField2ActionPerformed(e));
				contentPanel.add(comboBoxVerticalField2, CC.xy(3, 3));

				//======== panelVerticalOptions2 ========
				{
					// Two columns, tag panel and dates panel side by side. There is no metadata
					// slot, because the second vertical axis cannot show METADATA.
					panelVerticalOptions2.setLayout(new FormLayout(
						"2*(default)", //$NON-NLS-1$
						"default")); //$NON-NLS-1$

					//======== panelVerticalTag2 ========
					{
						panelVerticalTag2.setLayout(new FormLayout(
							"default, $lcgap, 113dlu", //$NON-NLS-1$
							"default")); //$NON-NLS-1$

						//---- labelVerticalName2 ----
						labelVerticalName2.setText(bundle.getString("ProcessingReportViewDialog.labelVerticalName2.text")); //$NON-NLS-1$
						panelVerticalTag2.add(labelVerticalName2, CC.xy(1, 1));
						panelVerticalTag2.add(textFieldVerticalName2, CC.xy(3, 1));
					}
					panelVerticalOptions2.add(panelVerticalTag2, CC.xy(1, 1));

					//======== panelVerticalDates2 ========
					{
						panelVerticalDates2.setLayout(new FormLayout(
							"0dlu, 2*($lcgap, default), $ugap, 3*(default, $lcgap), default", //$NON-NLS-1$
							"default")); //$NON-NLS-1$

						//---- labelVerticalStart2 ----
						labelVerticalStart2.setText(bundle.getString("ProcessingReportViewDialog.labelVerticalStart2.text")); //$NON-NLS-1$
						panelVerticalDates2.add(labelVerticalStart2, CC.xy(3, 1));

						//---- comboBoxVerticalStart2 ----
						comboBoxVerticalStart2.addActionListener(e -> comboBoxVerticalStart2ActionPerformed(e));
						panelVerticalDates2.add(comboBoxVerticalStart2, CC.xy(5, 1));

						//---- labelVerticalEnd2 ----
						labelVerticalEnd2.setText(bundle.getString("ProcessingReportViewDialog.labelVerticalEnd2.text")); //$NON-NLS-1$
						panelVerticalDates2.add(labelVerticalEnd2, CC.xy(7, 1));

						//---- comboBoxVerticalEnd2 ----
						comboBoxVerticalEnd2.addActionListener(e -> comboBoxVerticalEnd2ActionPerformed(e));
						panelVerticalDates2.add(comboBoxVerticalEnd2, CC.xy(9, 1));

						//---- labelVerticalExclude2 ----
						labelVerticalExclude2.setText(bundle.getString("ProcessingReportViewDialog.labelVerticalExclude2.text")); //$NON-NLS-1$
						panelVerticalDates2.add(labelVerticalExclude2, CC.xy(11, 1));

						//---- comboBoxVerticalExclude2 ----
						comboBoxVerticalExclude2.addActionListener(e -> comboBoxVerticalExclude2ActionPerformed(e));
						panelVerticalDates2.add(comboBoxVerticalExclude2, CC.xy(13, 1));
					}
					panelVerticalOptions2.add(panelVerticalDates2, CC.xy(2, 1));
				}
				contentPanel.add(panelVerticalOptions2, CC.xy(5, 3));

				//---- labelHorizontalField ----
				labelHorizontalField.setText(bundle.getString("ProcessingReportViewDialog.labelHorizontalField.text")); //$NON-NLS-1$
				contentPanel.add(labelHorizontalField, CC.xy(1, 5));

				//---- comboBoxHorizontalField ----
				comboBoxHorizontalField.addActionListener(e -> comboBoxHorizontalFieldActionPerformed(e));
				contentPanel.add(comboBoxHorizontalField, CC.xy(3, 5));

				//======== panelHorizontalOptions ========
				{
					// Two columns for the horizontal tag and dates panels; METADATA is not offered
					// on this axis.
					panelHorizontalOptions.setLayout(new FormLayout(
						"2*(default)", //$NON-NLS-1$
						"default")); //$NON-NLS-1$

					//======== panelHorizontalTag ========
					{
						panelHorizontalTag.setLayout(new FormLayout(
							"default, $lcgap, 113dlu", //$NON-NLS-1$
							"default")); //$NON-NLS-1$

						//---- labelHorizontalName ----
						labelHorizontalName.setText(bundle.getString("ProcessingReportViewDialog.labelHorizontalName.text")); //$NON-NLS-1$
						panelHorizontalTag.add(labelHorizontalName, CC.xy(1, 1));
						panelHorizontalTag.add(textFieldHorizontalName, CC.xy(3, 1));
					}
					panelHorizontalOptions.add(panelHorizontalTag, CC.xy(1, 1));

					//======== panelHorizontalDates ========
					{
						// Same thirteen-column shape as the vertical date panels, with a fixed
						// 3dlu gap between the start label and its combo.
						panelHorizontalDates.setLayout(new FormLayout(
							"0dlu, $lcgap, default, 3dlu, default, $ugap, 3*(default, $lcgap), default", //$NON-NLS-1$
							"default")); //$NON-NLS-1$

						//---- labelHorizontalStart ----
						labelHorizontalStart.setText(bundle.getString("ProcessingReportViewDialog.labelHorizontalStart.text")); //$NON-NLS-1$
						panelHorizontalDates.add(labelHorizontalStart, CC.xy(3, 1));

						//---- comboBoxHorizontalStart ----
						comboBoxHorizontalStart.addActionListener(e -> comboBoxHorizontalStartActionPerformed(e));
						panelHorizontalDates.add(comboBoxHorizontalStart, CC.xy(5, 1));

						//---- labelHorizontalEnd ----
						labelHorizontalEnd.setText(bundle.getString("ProcessingReportViewDialog.labelHorizontalEnd.text")); //$NON-NLS-1$
						panelHorizontalDates.add(labelHorizontalEnd, CC.xy(7, 1));

						//---- comboBoxHorizontalEnd ----
						comboBoxHorizontalEnd.addActionListener(e -> comboBoxHorizontalEndActionPerformed(e));
						panelHorizontalDates.add(comboBoxHorizontalEnd, CC.xy(9, 1));

						//---- labelHorizontalExclude ----
						labelHorizontalExclude.setText(bundle.getString("ProcessingReportViewDialog.labelHorizontalExclude.text")); //$NON-NLS-1$
						panelHorizontalDates.add(labelHorizontalExclude, CC.xy(11, 1));

						//---- comboBoxHorizontalExclude ----
						comboBoxHorizontalExclude.addActionListener(e -> comboBoxHorizontalExcludeActionPerformed(e));
						panelHorizontalDates.add(comboBoxHorizontalExclude, CC.xy(13, 1));
					}
					panelHorizontalOptions.add(panelHorizontalDates, CC.xy(2, 1));
				}
				contentPanel.add(panelHorizontalOptions, CC.xy(5, 5));

				//---- labelProcessingStage ----
				labelProcessingStage.setText(bundle.getString("ProcessingReportViewDialog.labelProcessingStage.text")); //$NON-NLS-1$
				contentPanel.add(labelProcessingStage, CC.xy(1, 7));

				//---- comboBoxProcessingStage ----
				comboBoxProcessingStage.addActionListener(e -> comboBoxProcessingStageActionPerformed(e));
				contentPanel.add(comboBoxProcessingStage, CC.xy(3, 7));

				//---- labelSummarizeBy ----
				labelSummarizeBy.setText(bundle.getString("ProcessingReportViewDialog.labelSummarizeBy.text")); //$NON-NLS-1$
				contentPanel.add(labelSummarizeBy, CC.xy(1, 9));

				//---- comboBoxSummarizeBy ----
				comboBoxSummarizeBy.addActionListener(e -> comboBoxSummarizeByActionPerformed(e));
				contentPanel.add(comboBoxSummarizeBy, CC.xy(3, 9));

				//---- labelSizeUnit ----
				labelSizeUnit.setText(bundle.getString("ProcessingReportViewDialog.labelSizeUnit.text")); //$NON-NLS-1$
				contentPanel.add(labelSizeUnit, CC.xy(1, 11));
				// The size unit combo has no listener. Its value reaches the view only when OK is
				// pressed, and it is enabled or disabled by the summarize-by handler.
				contentPanel.add(comboBoxSizeUnit, CC.xy(3, 11));

				//---- checkBoxCustom ----
				checkBoxCustom.setText(bundle.getString("ProcessingReportViewDialog.checkBoxCustom.text")); //$NON-NLS-1$
				checkBoxCustom.addActionListener(e -> checkBoxCustomActionPerformed(e));
				contentPanel.add(checkBoxCustom, CC.xy(1, 13));
				// The template name spans columns 3 to 5, reaching into the growing column.
				contentPanel.add(textFieldTemplateSheetName, CC.xywh(3, 13, 3, 1));
			}
			dialogPane.add(contentPanel, BorderLayout.CENTER);

			//======== buttonBar ========
			{
				buttonBar.setBorder(Borders.createEmptyBorder("5dlu, 0dlu, 0dlu, 0dlu")); //$NON-NLS-1$
				// Glue in the first column pushes both buttons to the right edge, OK before
				// Cancel.
				buttonBar.setLayout(new FormLayout(
					"$glue, $button, $rgap, $button", //$NON-NLS-1$
					"pref")); //$NON-NLS-1$

				//---- okButton ----
				okButton.setText(bundle.getString("ProcessingReportViewDialog.okButton.text")); //$NON-NLS-1$
				okButton.addActionListener(e -> okButtonActionPerformed(e));
				buttonBar.add(okButton, CC.xy(2, 1));

				//---- cancelButton ----
				cancelButton.setText(bundle.getString("ProcessingReportViewDialog.cancelButton.text")); //$NON-NLS-1$
				cancelButton.addActionListener(e -> cancelButtonActionPerformed(e));
				buttonBar.add(cancelButton, CC.xy(4, 1));
			}
			dialogPane.add(buttonBar, BorderLayout.SOUTH);
		}
		contentPane.add(dialogPane, BorderLayout.CENTER);
		pack();
		// The implicit JDialog() constructor leaves Swing's shared hidden frame as owner. That
		// frame is not showing, so the dialog is centered on the screen.
		setLocationRelativeTo(getOwner());
		// JFormDesigner - End of component initialization  //GEN-END:initComponents
	}

	// JFormDesigner - Variables declaration - DO NOT MODIFY  //GEN-BEGIN:variables
	private JPanel dialogPane;
	private JPanel contentPanel;
	private JLabel labelVerticalField;
	/**
	 * Raw JComboBox: items are plain Objects, so the handlers cast the selection back to
	 * ReportViewFieldType or compare it by identity with the enum constants.
	 */
	private JComboBox comboBoxVerticalField;
	private JPanel panelVerticalOptions;
	private JPanel panelVerticalTag;
	private JLabel labelVerticalName;
	private JTextPaneWithParameterHighlight textFieldVerticalName;
	private JPanel panelVerticalDates;
	private JLabel labelVerticalStart;
	private JComboBox comboBoxVerticalStart;
	private JLabel labelVerticalEnd;
	private JComboBox comboBoxVerticalEnd;
	private JLabel labelVerticalExclude;
	private JComboBox comboBoxVerticalExclude;
	private JPanel panelVerticalMetadata;
	private JLabel labelProfile;
	private JComboBox comboBoxMetadataProfile;
	private JLabel labelSortOrder;
	private JComboBox comboBoxSortOrder;
	private JLabel labelVerticalField2;
	private JComboBox comboBoxVerticalField2;
	private JPanel panelVerticalOptions2;
	private JPanel panelVerticalTag2;
	private JLabel labelVerticalName2;
	private JTextPaneWithParameterHighlight textFieldVerticalName2;
	private JPanel panelVerticalDates2;
	private JLabel labelVerticalStart2;
	private JComboBox comboBoxVerticalStart2;
	private JLabel labelVerticalEnd2;
	private JComboBox comboBoxVerticalEnd2;
	private JLabel labelVerticalExclude2;
	private JComboBox comboBoxVerticalExclude2;
	private JLabel labelHorizontalField;
	private JComboBox comboBoxHorizontalField;
	private JPanel panelHorizontalOptions;
	private JPanel panelHorizontalTag;
	private JLabel labelHorizontalName;
	private JTextPaneWithParameterHighlight textFieldHorizontalName;
	private JPanel panelHorizontalDates;
	private JLabel labelHorizontalStart;
	private JComboBox comboBoxHorizontalStart;
	private JLabel labelHorizontalEnd;
	private JComboBox comboBoxHorizontalEnd;
	private JLabel labelHorizontalExclude;
	private JComboBox comboBoxHorizontalExclude;
	private JLabel labelProcessingStage;
	/**
	 * Holds stage names. It is emptied and disabled while an axis shows PROCESSING_STAGE, and
	 * refilled from uniqueProcessingStages afterwards.
	 */
	private JComboBox comboBoxProcessingStage;
	private JLabel labelSummarizeBy;
	/**
	 * Holds ReportViewSummarizeBy constants; set to no selection while the first vertical field is
	 * METADATA.
	 */
	private JComboBox comboBoxSummarizeBy;
	private JLabel labelSizeUnit;
	/**
	 * Holds SizeUnit constants; enabled only for SIZE or COUNT_AND_SIZE summaries.
	 */
	private JComboBox comboBoxSizeUnit;
	private JCheckBox checkBoxCustom;
	/**
	 * Editable only in custom mode; otherwise its text is set by updateReportViewTemplateName and
	 * mirrored into the view by its change listener.
	 */
	private JTextPaneWithParameterHighlight textFieldTemplateSheetName;
	private JPanel buttonBar;
	private JButton okButton;
	private JButton cancelButton;
	// JFormDesigner - End of variables declaration  //GEN-END:variables
}
