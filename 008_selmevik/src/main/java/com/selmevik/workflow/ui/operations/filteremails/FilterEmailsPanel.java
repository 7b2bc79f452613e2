/*
 * Swing editor panel that shows one FilterEmailsOperation and writes each user edit straight back
 * into that operation's public fields. initComponents builds the widgets, the constructor wires
 * text listeners and spinner commit behaviour, and updateUi copies the operation's values into the
 * widgets. Most handlers follow one path: return if the inherited suspended flag is set or no
 * workflowDesignerForm is attached, compare the widget with the stored value, and only on a
 * difference set modifiedSinceWorkflowSaved, store the value and ask the form to refresh the
 * operation's list entry. setAddressesText, setFieldsText and setComponentsEnabled then recompute
 * wording and enablement from the operation, so they must run after it has been updated.
 */
package com.selmevik.workflow.ui.operations.filteremails;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.workflow.core.execution.operations.FilterEmailsOperation;
import com.selmevik.workflow.core.execution.options.filteremails.AddressType;
import com.selmevik.workflow.ui.operations.OperationEditorPanel;
import com.selmevik.workflow.ui.utils.CustomTableModel;
import com.selmevik.workflow.ui.utils.JTextComponentChangeListener;
import com.selmevik.workflow.ui.utils.JTextPaneWithParameterHighlight;

import java.awt.event.ActionEvent;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.text.DefaultFormatter;

/**
 * Widget fields are declared at the bottom and created only in initComponents, so nothing may
 * touch a widget before that call has run; the inherited suspended flag and workflowDesignerForm
 * gate every write back to the operation.
 */
public class FilterEmailsPanel extends OperationEditorPanel {
    /**
     * Receives warnings from the spinner handlers when reading or storing a spinner value throws,
     * so a bad value is logged instead of escaping from the Swing event.
     */
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(FilterEmailsPanel.class);

    // Internationalization
    private InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");

    // Currently edited operation
    private FilterEmailsOperation operation;

    // Current Workflow OperationsTable Model
    private CustomTableModel workflowTableModel;

    // Current column names
    private List<String> columnsNames;

    private CustomTableModel.TableChangedCallback tableChangedCallback;

    /**
     * Keeps the given operation reference itself, so every handler below mutates the caller's
     * object. initComponents must come first because the listener registrations and editor lookups
     * that follow dereference the widgets it creates.
     */
    public FilterEmailsPanel(FilterEmailsOperation operation) {
        // Store operation to edit
        this.operation = operation;

        // Initialize GUI components
        initComponents();

        // Add listeners to fields
        JTextComponentChangeListener.addChangeListener(textFieldScope, e -> textFieldScopeChanged());
        // The scope, address list and tag name panes report document changes through
        // JTextComponentChangeListener; each lambda ignores the event object and its handler
        // re-reads the whole pane text.
        JTextComponentChangeListener.addChangeListener(textPaneList, e -> textPaneListChanged());
        JTextComponentChangeListener.addChangeListener(textFieldTagName, e -> textFieldTagNameChanged());

        // A spinner's default editor is a JFormattedTextField whose DefaultFormatter normally
        // commits only on Enter or focus loss; with commitsOnValidEdit each valid keystroke
        // updates the model and fires the ChangeEvent, so a typed count reaches the operation at
        // once. The same three steps repeat for all four spinners below.
        JFormattedTextField spinnerTextField = (JFormattedTextField)spinnerContainsAtLeast.getEditor().getComponent(0);
        DefaultFormatter spinnerFormatter = (DefaultFormatter)spinnerTextField.getFormatter();
        spinnerFormatter.setCommitsOnValidEdit(true);

        spinnerTextField = (JFormattedTextField)spinnerCountAtLeast.getEditor().getComponent(0);
        spinnerFormatter = (DefaultFormatter)spinnerTextField.getFormatter();
        spinnerFormatter.setCommitsOnValidEdit(true);

        spinnerTextField = (JFormattedTextField)spinnerCountAtMost.getEditor().getComponent(0);
        spinnerFormatter = (DefaultFormatter)spinnerTextField.getFormatter();
        spinnerFormatter.setCommitsOnValidEdit(true);

        spinnerTextField = (JFormattedTextField)spinnerCountExactly.getEditor().getComponent(0);
        spinnerFormatter = (DefaultFormatter)spinnerTextField.getFormatter();
        spinnerFormatter.setCommitsOnValidEdit(true);

        textFieldScope.setMultiline(true);
        textPaneList.setMultiline(true);
    }

    /**
     * Runs on every document change of the scope pane. The equality test keeps a reload from
     * marking the operation modified: when the pane holds the same text as operation.scope,
     * nothing is written and the list view is not refreshed.
     */
    private void textFieldScopeChanged() {
        if (!suspended) {
            if (workflowDesignerForm != null) {
                if (!operation.scope.equals(textFieldScope.getText())) {
                    operation.modifiedSinceWorkflowSaved = true;
                    operation.scope = textFieldScope.getText();
                    workflowDesignerForm.updateOperationListView(operation);
                }
            }
        }
    }

    /**
     * Stores the address pane as a list with one entry per line. The stored list is first joined
     * with newlines so the comparison is text against text; for example the list [a, b] joins to
     * "a\nb", and typing a third line "c" makes the texts differ, so the new text is split into
     * [a, b, c].
     */
    private void textPaneListChanged() {
        if (!suspended) {
            if (workflowDesignerForm != null) {
                String currentAddresses = String.join("\n", operation.addressesList);
                if (!currentAddresses.equals(textPaneList.getText())) {
                    operation.modifiedSinceWorkflowSaved = true;
                    // String.split drops trailing empty strings, so "a\nb\n" becomes [a, b], while
                    // an empty pane yields one empty entry; Arrays.asList wraps the split array in
                    // a fixed-size list.
                    operation.addressesList = Arrays.asList(textPaneList.getText().split("\n"));
                    workflowDesignerForm.updateOperationListView(operation);
                }
            }
        }
    }

    /**
     * Same compare-then-store pattern as the scope pane, applied to the predefined tag name.
     */
    private void textFieldTagNameChanged() {
        if (!suspended) {
            if (workflowDesignerForm != null) {
                if (!operation.tagPredefinedName.equals(textFieldTagName.getText())) {
                    operation.modifiedSinceWorkflowSaved = true;
                    operation.tagPredefinedName = textFieldTagName.getText();
                    workflowDesignerForm.updateOperationListView(operation);
                }
            }
        }
    }

    /**
     * Pushes every stored setting into the widgets. Spinner values set here fire the spinner
     * handlers and pane text is seen by the pane handlers, so their equality checks, and the
     * suspended flag when set, keep this reload from being recorded as an edit; setSelected on
     * check boxes and radio buttons fires no ActionEvent, so those handlers do not run.
     */
    @Override
    public void updateUi() {
        // Update Ui with operation settings
        textFieldScope.setText(operation.scope);
        checkBoxCountAll.setSelected(operation.countAll);
        checkBoxCountAtLeast.setSelected(operation.countAtLeast);
        checkBoxCountExactly.setSelected(operation.countExactly);
        checkBoxCountAtMost.setSelected(operation.countAtMost);
        checkBoxCountNo.setSelected(operation.countNo);
        spinnerCountAtLeast.setValue(operation.countAtLeastValue);
        spinnerCountExactly.setValue(operation.countExactlyValue);
        spinnerCountAtMost.setValue(operation.countAtMostValue);
        // Exactly one address button matches each AddressType constant, and because they share
        // buttonGroupAddress, selecting it deselects the previous choice; a null addressType would
        // make this switch throw a NullPointerException.
        switch (operation.addressType) {
            case EMAIL_ADDRESS:
                radioButtonAddressEmail.setSelected(true);
                break;
            case DOMAIN_NAME:
                radioButtonAddressDomain.setSelected(true);
                break;
            case DISPLAY_NAME:
                radioButtonAddressDisplayName.setSelected(true);
                break;
            case FULL_ADDRESS:
                radioButtonAddressFull.setSelected(true);
                break;
        }
        checkBoxFieldTo.setSelected(operation.fieldTo);
        checkBoxFieldFrom.setSelected(operation.fieldFrom);
        checkBoxFieldCc.setSelected(operation.fieldCc);
        checkBoxFieldBcc.setSelected(operation.fieldBcc);
        // criteriaContains picks one of the two inclusion buttons; false selects the
        // does-not-contain button.
        if (operation.criteriaContains) {
            radioButtonContains.setSelected(true);
        } else {
            radioButtonDoesNotContain.setSelected(true);
        }
        checkBoxListOrEmpty.setSelected(operation.listOrEmpty);
        // Joins the stored entries with newlines, the same form textPaneListChanged compares
        // against, so the resulting document change finds equal text and writes nothing.
        textPaneList.setText(String.join("\n", operation.addressesList));
        textFieldTagName.setText(operation.tagPredefinedName);
        // The two contains-mode buttons are set from one flag with opposite values; within
        // buttonGroupContains the call passing true decides which one ends up selected.
        radioButtonContainsAtLeast.setSelected(!operation.criteriaContainsAny);
        spinnerContainsAtLeast.setValue(operation.criteriaContainsAtLeastValue);
        radioButtonContainsAnyOf.setSelected(operation.criteriaContainsAny);

        // Wording and enablement are recomputed last, once all widgets hold the stored state,
        // because both read the operation's current flags.
        setAddressesText();
        setComponentsEnabled();
    }

    /**
     * Recomputes which controls are usable. The three count spinners follow their own check boxes,
     * while the contains-mode controls read the operation: with criteriaContains false both
     * contains-mode buttons and the threshold spinner are disabled, and with countNo true the
     * at-least button is disabled. For example criteriaContains true and criteriaContainsAny false
     * enables the threshold spinner.
     */
    private void setComponentsEnabled() {
        spinnerCountAtMost.setEnabled(checkBoxCountAtMost.isSelected());
        spinnerCountExactly.setEnabled(checkBoxCountExactly.isSelected());
        spinnerCountAtLeast.setEnabled(checkBoxCountAtLeast.isSelected());
        spinnerContainsAtLeast.setEnabled(operation.criteriaContains && !operation.criteriaContainsAny);
        radioButtonContainsAnyOf.setEnabled(operation.criteriaContains);
        radioButtonContainsAtLeast.setEnabled(operation.criteriaContains && !operation.countNo);
    }

    private void buttonWizard(ActionEvent e) {
    }

    /**
     * Switches the address-type, inclusion and empty-list texts between singular and plural
     * resource keys according to operation.getCountSingular(). The empty-list wording also depends
     * on criteriaContains, giving four possible keys, while the does-not-contain key is the same
     * in both branches. Since it reads stored settings, callers run it after updating the
     * operation.
     */
    private void setAddressesText() {
        Boolean singular = operation.getCountSingular();
        if (singular) {
            radioButtonAddressEmail.setText(iu.getString("FilterEmailsOperation.Address.EmailAddress"));
            radioButtonAddressDomain.setText(iu.getString("FilterEmailsOperation.Address.DomainName"));
            radioButtonAddressDisplayName.setText(iu.getString("FilterEmailsOperation.Address.DisplayName"));
            radioButtonAddressFull.setText(iu.getString("FilterEmailsPanel.AddressEmailAndDisplayName"));
            radioButtonContains.setText(iu.getString("FilterEmailsOperation.Printable.Contains"));
            radioButtonDoesNotContain.setText(iu.getString("FilterEmailsOperation.Printable.DoesNotContainAnyOf"));
            if (operation.criteriaContains) {
                checkBoxListOrEmpty.setText(iu.getString("FilterEmailsOperation.Printable.OrIsEmpty"));
            } else {
                checkBoxListOrEmpty.setText(iu.getString("FilterEmailsOperation.Printable.AndIsNotEmpty"));
            }
        } else {
            radioButtonAddressEmail.setText(iu.getString("FilterEmailsOperation.Address.EmailAddresses"));
            radioButtonAddressDomain.setText(iu.getString("FilterEmailsOperation.Address.DomainNames"));
            radioButtonAddressDisplayName.setText(iu.getString("FilterEmailsOperation.Address.DisplayNames"));
            radioButtonAddressFull.setText(iu.getString("FilterEmailsPanel.AddressesEmailAndDisplayNames"));
            radioButtonContains.setText(iu.getString("FilterEmailsOperation.Printable.Contain"));
            radioButtonDoesNotContain.setText(iu.getString("FilterEmailsOperation.Printable.DoesNotContainAnyOf"));
            if (operation.criteriaContains) {
                checkBoxListOrEmpty.setText(iu.getString("FilterEmailsOperation.Printable.OrAreEmpty"));
            } else {
                checkBoxListOrEmpty.setText(iu.getString("FilterEmailsOperation.Printable.AndAreNotEmpty"));
            }
        }
    }

    /**
     * Shared by both inclusion buttons; only the contains button's state is stored. There is no
     * comparison with the stored value, so each click while editing marks the operation modified.
     * The refresh below runs outside the guard, so the empty-list wording switches between its
     * OrIsEmpty and AndIsNotEmpty style keys even when nothing was written.
     */
    private void radioButtonInclusionActionPerformed(ActionEvent e) {
        if (!suspended) {
            if (workflowDesignerForm != null) {
                operation.modifiedSinceWorkflowSaved = true;
                operation.criteriaContains = radioButtonContains.isSelected();
                workflowDesignerForm.updateOperationListView(operation);
            }
        }

        setAddressesText();
        setComponentsEnabled();
    }

    /**
     * Keeps the at-least count no greater than the at-most count. When the new lower bound exceeds
     * the upper bound, the at-most spinner is pushed up to match, which fires
     * spinnerCountAtMostStateChanged to store it. For example at-most 3 and a new at-least 5 sets
     * at-most to 5; that handler then finds 5 > 5 false and stops, so the two cannot loop.
     */
    private void spinnerCountAtLeastStateChanged(ChangeEvent e) {
        try {
            // The cast relies on the spinner model holding Integer values; a failure here or in
            // the steps below is caught and logged rather than passed on to Swing.
            Integer spinnerValue = (Integer)spinnerCountAtLeast.getValue();
            if (!suspended) {
                if (workflowDesignerForm != null) {
                    if (operation.countAtLeastValue != spinnerValue) {
                        operation.modifiedSinceWorkflowSaved = true;
                        operation.countAtLeastValue = spinnerValue;
                        workflowDesignerForm.updateOperationListView(operation);
                        if (operation.countAtLeastValue > operation.countAtMostValue) {
                            spinnerCountAtMost.setValue(operation.countAtLeastValue);
                        }
                    }
                }
            }
            // Runs outside the guard, so the wording is refreshed on every spinner change,
            // including the ones fired while updateUi reloads values.
            setAddressesText();
        } catch (Exception ex) {
            LOGGER.warn("Cannot update spinner count", ex);
        }
    }

    /**
     * Mirror of the at-least handler: lowering the upper bound below the lower bound pulls the
     * at-least spinner down to the same value, and its handler then stores it. For example
     * at-least 4 and a new at-most 2 sets at-least to 2.
     */
    private void spinnerCountAtMostStateChanged(ChangeEvent e) {
        try {
            Integer spinnerValue = (Integer)spinnerCountAtMost.getValue();
            if (!suspended) {
                if (workflowDesignerForm != null) {
                    if (operation.countAtMostValue != spinnerValue) {
                        operation.modifiedSinceWorkflowSaved = true;
                        operation.countAtMostValue = spinnerValue;
                        workflowDesignerForm.updateOperationListView(operation);
                        if (operation.countAtLeastValue > operation.countAtMostValue) {
                            spinnerCountAtLeast.setValue(operation.countAtMostValue);
                        }
                    }
                }
            }
            setAddressesText();
        } catch (Exception ex) {
            LOGGER.warn("Cannot update spinner count at most", ex);
        }
    }

    /**
     * Maps the selected address button to an AddressType, with the final else covering the
     * full-address button. Choosing full address disables and unchecks the empty-list option and
     * sets listOrEmpty to false directly; this happens before and regardless of the suspended
     * check, and since setSelected fires no ActionEvent, checkBoxListOrEmptyActionPerformed does
     * not run.
     */
    private void radioButtonAddressActionPerformed(ActionEvent e) {
        AddressType newAddressType;
        if (radioButtonAddressEmail.isSelected()) {
            newAddressType = AddressType.EMAIL_ADDRESS;
            checkBoxListOrEmpty.setEnabled(true);
        } else if (radioButtonAddressDomain.isSelected()) {
            newAddressType = AddressType.DOMAIN_NAME;
            checkBoxListOrEmpty.setEnabled(true);
        } else if (radioButtonAddressDisplayName.isSelected()) {
            newAddressType = AddressType.DISPLAY_NAME;
            checkBoxListOrEmpty.setEnabled(true);
        } else {
            newAddressType = AddressType.FULL_ADDRESS;
            checkBoxListOrEmpty.setEnabled(false);
            checkBoxListOrEmpty.setSelected(false);
            operation.listOrEmpty = false;
        }

        if (!suspended) {
            if (workflowDesignerForm != null) {
                // Only a real change of type marks the operation modified and refreshes the
                // address wording; clicking the button that is already selected writes nothing.
                if (operation.addressType != newAddressType) {
                    operation.modifiedSinceWorkflowSaved = true;
                    operation.addressType = newAddressType;
                    setAddressesText();
                    workflowDesignerForm.updateOperationListView(operation);
                }
            }
        }
    }

    /**
     * Sets the fields label from the singular or plural key as operation.getFieldsSingular()
     * reports, which is why each field check box handler calls it after storing its flag.
     */
    private void setFieldsText() {
        Boolean fieldsSingular = operation.getFieldsSingular();
        if (fieldsSingular) {
            labelfields.setText(iu.getString("FilterEmailsOperation.Email.Field"));
        } else {
            labelfields.setText(iu.getString("FilterEmailsOperation.Email.Fields"));
        }
    }

    /**
     * The four field check box handlers share one pattern: store the flag when it differs, then
     * refresh the fields label outside the guard so the label follows the operation even when no
     * write happened.
     */
    private void checkBoxFieldFromActionPerformed(ActionEvent e) {
        if (!suspended) {
            if (workflowDesignerForm != null) {
                if (operation.fieldFrom != checkBoxFieldFrom.isSelected()) {
                    operation.modifiedSinceWorkflowSaved = true;
                    operation.fieldFrom = checkBoxFieldFrom.isSelected();
                    workflowDesignerForm.updateOperationListView(operation);
                }
            }
        }
        setFieldsText();
    }

    private void checkBoxFieldToActionPerformed(ActionEvent e) {
        if (!suspended) {
            if (workflowDesignerForm != null) {
                if (operation.fieldTo != checkBoxFieldTo.isSelected()) {
                    operation.modifiedSinceWorkflowSaved = true;
                    operation.fieldTo = checkBoxFieldTo.isSelected();
                    workflowDesignerForm.updateOperationListView(operation);
                }
            }
        }

        setFieldsText();
    }

    private void checkBoxFieldCcActionPerformed(ActionEvent e) {
        if (!suspended) {
            if (workflowDesignerForm != null) {
                if (operation.fieldCc != checkBoxFieldCc.isSelected()) {
                    operation.modifiedSinceWorkflowSaved = true;
                    operation.fieldCc = checkBoxFieldCc.isSelected();
                    workflowDesignerForm.updateOperationListView(operation);
                }
            }
        }

        setFieldsText();
    }

    private void checkBoxFieldBccActionPerformed(ActionEvent e) {
        if (!suspended) {
            if (workflowDesignerForm != null) {
                if (operation.fieldBcc != checkBoxFieldBcc.isSelected()) {
                    operation.modifiedSinceWorkflowSaved = true;
                    operation.fieldBcc = checkBoxFieldBcc.isSelected();
                    workflowDesignerForm.updateOperationListView(operation);
                }
            }
        }

        setFieldsText();
    }

    /**
     * Stores the empty-list option; this check box is disabled while full address is selected, and
     * radioButtonAddressActionPerformed forces the value to false in that case.
     */
    private void checkBoxListOrEmptyActionPerformed(ActionEvent e) {
        if (!suspended) {
            if (workflowDesignerForm != null) {
                if (operation.listOrEmpty != checkBoxListOrEmpty.isSelected()) {
                    operation.modifiedSinceWorkflowSaved = true;
                    operation.listOrEmpty = checkBoxListOrEmpty.isSelected();
                    workflowDesignerForm.updateOperationListView(operation);
                }
            }
        }
    }

    /**
     * Stores the exact count. On every change of this spinner it runs after
     * spinnerCountAtMostStateChanged, as wired in initComponents; that handler reads the at-most
     * spinner's own value, so it writes only if that value differs from the stored upper bound,
     * then refreshes the wording.
     */
    private void spinnerCountExactlyStateChanged(ChangeEvent e) {
        try {
            Integer spinnerValue = (Integer)spinnerCountExactly.getValue();
            if (!suspended) {
                if (workflowDesignerForm != null) {
                    if (operation.countExactlyValue != spinnerValue) {
                        operation.modifiedSinceWorkflowSaved = true;
                        operation.countExactlyValue = spinnerValue;

                        // Update Workflow Operation List View
                        workflowDesignerForm.updateOperationListView(operation);
                    }
                }
            }
            setAddressesText();
        } catch (Exception ex) {
            LOGGER.warn("Cannot update spinner count exactly", ex);
        }
    }

    /**
     * Selecting count-all clears count-none on screen and in the operation; unchecking count-all
     * changes nothing else. setSelected does not fire the other check box's action handler, so its
     * operation field is cleared here directly, a pattern all the count handlers below repeat.
     */
    private void checkBoxCountAllActionPerformed(ActionEvent e) {
        if (!suspended) {
            if (workflowDesignerForm != null) {
                if (operation.countAll != checkBoxCountAll.isSelected()) {
                    operation.modifiedSinceWorkflowSaved = true;
                    operation.countAll = checkBoxCountAll.isSelected();
                    if (checkBoxCountAll.isSelected()) {
                        checkBoxCountNo.setSelected(false);
                        operation.countNo = false;
                    }
                    workflowDesignerForm.updateOperationListView(operation);
                }
            }
        }
        setComponentsEnabled();
        setAddressesText();
    }

    /**
     * Selecting at-least clears count-none and exactly but leaves at-most alone, so at-least and
     * at-most can be combined as a range. setComponentsEnabled then enables only the spinners
     * whose check boxes remain selected.
     */
    private void checkBoxCountAtLeastActionPerformed(ActionEvent e) {
        if (!suspended) {
            if (workflowDesignerForm != null) {
                if (operation.countAtLeast != checkBoxCountAtLeast.isSelected()) {
                    operation.modifiedSinceWorkflowSaved = true;
                    operation.countAtLeast = checkBoxCountAtLeast.isSelected();
                    if (checkBoxCountAtLeast.isSelected()) {
                        checkBoxCountNo.setSelected(false);
                        operation.countNo = false;
                        checkBoxCountExactly.setSelected(false);
                        operation.countExactly = false;
                    }
                    workflowDesignerForm.updateOperationListView(operation);
                }
            }
        }
        setComponentsEnabled();
        setAddressesText();
    }

    /**
     * Selecting exactly clears count-none, at-least and at-most, since an exact count excludes a
     * range; count-all is left as it is.
     */
    private void checkBoxCountExactlyActionPerformed(ActionEvent e) {
        if (!suspended) {
            if (workflowDesignerForm != null) {
                if (operation.countExactly != checkBoxCountExactly.isSelected()) {
                    operation.modifiedSinceWorkflowSaved = true;
                    operation.countExactly = checkBoxCountExactly.isSelected();
                    if (checkBoxCountExactly.isSelected()) {
                        checkBoxCountNo.setSelected(false);
                        operation.countNo = false;
                        checkBoxCountAtLeast.setSelected(false);
                        operation.countAtLeast = false;
                        checkBoxCountAtMost.setSelected(false);
                        operation.countAtMost = false;
                    }
                    workflowDesignerForm.updateOperationListView(operation);
                }
            }
        }
        setComponentsEnabled();
        setAddressesText();
    }

    /**
     * Selecting at-most clears count-none and exactly, matching the at-least rule so the two
     * bounds can still be combined.
     */
    private void checkBoxCountAtMostActionPerformed(ActionEvent e) {
        if (!suspended) {
            if (workflowDesignerForm != null) {
                if (operation.countAtMost != checkBoxCountAtMost.isSelected()) {
                    operation.modifiedSinceWorkflowSaved = true;
                    operation.countAtMost = checkBoxCountAtMost.isSelected();
                    if (checkBoxCountAtMost.isSelected()) {
                        checkBoxCountNo.setSelected(false);
                        operation.countNo = false;
                        checkBoxCountExactly.setSelected(false);
                        operation.countExactly = false;
                    }
                    workflowDesignerForm.updateOperationListView(operation);
                }
            }
        }
        setComponentsEnabled();
        setAddressesText();
    }

    /**
     * Selecting count-none clears the four other count options and forces the any-of contains
     * mode. setComponentsEnabled then disables the at-least contains button because countNo is
     * true, so that mode stays unavailable until count-none is cleared. For example, with at-least
     * and at-most both checked, checking count-none leaves only count-none checked and any-of
     * selected.
     */
    private void checkBoxCountNoActionPerformed(ActionEvent e) {
        if (!suspended) {
            if (workflowDesignerForm != null) {
                if (operation.countNo != checkBoxCountNo.isSelected()) {
                    operation.modifiedSinceWorkflowSaved = true;
                    operation.countNo = checkBoxCountNo.isSelected();
                    if (checkBoxCountNo.isSelected()) {
                        checkBoxCountAll.setSelected(false);
                        operation.countAll = false;
                        checkBoxCountAtLeast.setSelected(false);
                        operation.countAtLeast = false;
                        checkBoxCountAtMost.setSelected(false);
                        operation.countAtMost = false;
                        checkBoxCountExactly.setSelected(false);
                        operation.countExactly = false;
                        radioButtonContainsAnyOf.setSelected(true);
                        operation.criteriaContainsAny = true;
                    }
                    workflowDesignerForm.updateOperationListView(operation);
                }
            }
        }
        setComponentsEnabled();
        setAddressesText();
    }

    /**
     * Shared by the any-of and at-least contains buttons; the any-of state alone decides
     * criteriaContainsAny, and the refresh afterwards enables the threshold spinner only when
     * at-least is chosen under contains.
     */
    private void radioButtonContainsActionPerformed(ActionEvent e) {
        if (!suspended) {
            if (workflowDesignerForm != null) {
                if (operation.criteriaContainsAny != radioButtonContainsAnyOf.isSelected()) {
                    operation.modifiedSinceWorkflowSaved = true;
                    operation.criteriaContainsAny = radioButtonContainsAnyOf.isSelected();
                    workflowDesignerForm.updateOperationListView(operation);
                }
            }
        }
        setComponentsEnabled();
    }

    /**
     * Stores the threshold for the at-least contains mode; unlike the count spinner handlers it
     * does not refresh any wording afterwards.
     */
    private void spinnerContainsAtLeastStateChanged(ChangeEvent e) {
        try {
            Integer spinnerValue = (Integer)spinnerContainsAtLeast.getValue();
            if (!suspended) {
                if (workflowDesignerForm != null) {
                    if (operation.criteriaContainsAtLeastValue != spinnerValue) {
                        operation.modifiedSinceWorkflowSaved = true;
                        operation.criteriaContainsAtLeastValue = spinnerValue;

                        // Update Workflow Operation List View
                        workflowDesignerForm.updateOperationListView(operation);
                    }
                }
            }
        } catch (Exception ex) {
            LOGGER.warn("Cannot update spinner count at least", ex);
        }
    }

    /**
     * Opens a wizard frame on the same operation reference and gives it the designer form's icon;
     * this path dereferences workflowDesignerForm, so the panel must be attached to a form before
     * the button is used.
     */
    private void buttonWizardActionPerformed(ActionEvent e) {
        FilterEmailsWizardFrame filterEmailsWizardFrame = new FilterEmailsWizardFrame(operation);
        filterEmailsWizardFrame.setIconImage(workflowDesignerForm.getIconImage());
        filterEmailsWizardFrame.setVisible(true);
    }

    /**
     * Creates every widget, lays them out with JGoodies FormLayout and registers the listeners
     * that route into the handlers above. Initial texts come from the WorkflowUiText bundle; texts
     * that change between singular and plural are later replaced through iu by setAddressesText
     * and setFieldsText, and no widget reflects the operation until updateUi runs.
     */
    private void initComponents() {
        // JFormDesigner - Component initialization - DO NOT MODIFY  //GEN-BEGIN:initComponents
        ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowUiText");
        // All components are created before any is configured, so each lambda registered below can
        // reach widgets that are placed later in the layout.
        buttonWizard = new JButton();
        labelScope = new JLabel();
        scrollPane1 = new JScrollPane();
        textFieldScope = new JTextPaneWithParameterHighlight();
        panelLogic = new JPanel();
        panelButtons = new JPanel();
        panelLogicDetails = new JPanel();
        labelSelect = new JLabel();
        separator1 = new JSeparator();
        checkBoxCountAll = new JCheckBox();
        separator3 = new JSeparator();
        radioButtonAddressEmail = new JRadioButton();
        separator4 = new JSeparator();
        labelFrom = new JLabel();
        separator5 = new JSeparator();
        checkBoxFieldFrom = new JCheckBox();
        separator6 = new JSeparator();
        labelfields = new JLabel();
        separator7 = new JSeparator();
        radioButtonContains = new JRadioButton();
        separator9 = new JSeparator();
        radioButtonContainsAnyOf = new JRadioButton();
        separator8 = new JSeparator();
        scrollPaneList = new JScrollPane();
        textPaneList = new JTextPaneWithParameterHighlight();
        checkBoxCountAtLeast = new JCheckBox();
        spinnerCountAtLeast = new JSpinner();
        radioButtonAddressDomain = new JRadioButton();
        checkBoxFieldTo = new JCheckBox();
        radioButtonContainsAtLeast = new JRadioButton();
        spinnerContainsAtLeast = new JSpinner();
        label1 = new JLabel();
        checkBoxCountExactly = new JCheckBox();
        spinnerCountExactly = new JSpinner();
        radioButtonAddressDisplayName = new JRadioButton();
        checkBoxFieldCc = new JCheckBox();
        radioButtonDoesNotContain = new JRadioButton();
        checkBoxCountAtMost = new JCheckBox();
        spinnerCountAtMost = new JSpinner();
        radioButtonAddressFull = new JRadioButton();
        checkBoxFieldBcc = new JCheckBox();
        checkBoxCountNo = new JCheckBox();
        checkBoxListOrEmpty = new JCheckBox();
        labelTagName = new JLabel();
        scrollPane2 = new JScrollPane();
        textFieldTagName = new JTextPaneWithParameterHighlight();

        //======== this ========
        setLayout(new FormLayout(
            "default, $lcgap, 150dlu, $lcgap, [50dlu,pref,200dlu]:grow",
            "default, $ugap, default, 1dlu, [12dlu,default], $lgap, default, $ugap, default"));

        //---- buttonWizard ----
        buttonWizard.setText(bundle.getString("FilterEmailsPanel.buttonWizard.text"));
        // The icon path is resolved from the classpath root; Class.getResource returns null when
        // the file is not on the classpath.
        buttonWizard.setIcon(new ImageIcon(getClass().getResource("/icons/Wizard16.png")));
        buttonWizard.addActionListener(e -> buttonWizardActionPerformed(e));
        add(buttonWizard, CC.xy(1, 1));

        //---- labelScope ----
        labelScope.setText(bundle.getString("FilterEmailsPanel.labelScope.text"));
        // In the outer grid, gaps count as columns and rows, so content sits in columns 1, 3 and 5
        // and rows 1, 3, 5, 7 and 9; the wizard button takes cell (1,1) and this label (1,3).
        add(labelScope, CC.xy(1, 3));

        //======== scrollPane1 ========
        {

            //---- textFieldScope ----
            textFieldScope.setText("flag:audited has-production-set:0");
            // The text set just above is shown only until updateUi overwrites it with
            // operation.scope.
            scrollPane1.setViewportView(textFieldScope);
        }
        // xywh(3, 3, 3, 4) spans columns 3 to 5 and rows 3 to 6, so the scope pane fills both
        // content columns and also covers the 1dlu row and the row of at least 12dlu below the
        // label.
        add(scrollPane1, CC.xywh(3, 3, 3, 4));

        //======== panelLogic ========
        {
            // The titled box stacks a button row (row 1) over the detail grid (row 3), both in its
            // single growing column.
            panelLogic.setBorder(new TitledBorder(bundle.getString("FilterEmailsPanel.panelLogic.border")));
            panelLogic.setLayout(new FormLayout(
                "${growing-button}",
                "default, $lgap, default"));

            //======== panelButtons ========
            {
                panelButtons.setLayout(new FormLayout(
                    "default",
                    "default"));
            }
            panelLogic.add(panelButtons, CC.xy(1, 1));

            //======== panelLogicDetails ========
            {
                // Counting gaps, content columns are the odd numbers 1 to 39: the 1dlu columns 3,
                // 9, 13, 17, 21, 25, 29 and 37 hold vertical separators, and column 39, the
                // growing one, holds the address list. The row spec expands to eleven rows, with
                // widgets on rows 1, 3, 5, 7 and 9.
                panelLogicDetails.setLayout(new FormLayout(
                    "default, $lcgap, 1dlu, $lcgap, default, $lcgap, [30dlu,default], $lcgap, 1dlu, $lcgap, [135dlu,default], $lcgap, 1dlu, $lcgap, " +
                    "default, $lcgap, 1dlu, $lcgap, default, $lcgap, 1dlu, $lcgap, [18dlu,default], $lcgap, 1dlu, $lcgap, [50dlu,default], $lcgap, 1dlu, " +
                    "3*($lcgap, default), $lcgap, 1dlu, $lcgap, [100dlu,default]:grow",
                    "5*(default, $lgap), default"));

                //---- labelSelect ----
                labelSelect.setText(bundle.getString("FilterEmailsPanel.labelSelect.text"));
                // The grid reads left to right as one sentence: count options in columns 5 to 7,
                // address types in 11, the from label in 15, field check boxes in 19, the fields
                // label in 23, inclusion in 27, contains modes in 31 to 35 and the list in 39.
                panelLogicDetails.add(labelSelect, CC.xywh(1, 1, 1, 9));

                //---- separator1 ----
                separator1.setOrientation(SwingConstants.VERTICAL);
                panelLogicDetails.add(separator1, CC.xywh(3, 1, 1, 9));

                //---- checkBoxCountAll ----
                checkBoxCountAll.setText(bundle.getString("FilterEmailsPanel.checkBoxCountAll.text"));
                checkBoxCountAll.addActionListener(e -> checkBoxCountAllActionPerformed(e));
                panelLogicDetails.add(checkBoxCountAll, CC.xy(5, 1));

                //---- separator3 ----
                separator3.setOrientation(SwingConstants.VERTICAL);
                panelLogicDetails.add(separator3, CC.xywh(9, 1, 1, 9));

                //---- radioButtonAddressEmail ----
                radioButtonAddressEmail.setText(bundle.getString("FilterEmailsPanel.radioButtonAddressEmail.text"));
                radioButtonAddressEmail.addActionListener(e -> radioButtonAddressActionPerformed(e));
                panelLogicDetails.add(radioButtonAddressEmail, CC.xy(11, 1));

                //---- separator4 ----
                separator4.setOrientation(SwingConstants.VERTICAL);
                panelLogicDetails.add(separator4, CC.xywh(13, 1, 1, 9));

                //---- labelFrom ----
                labelFrom.setText(bundle.getString("FilterEmailsPanel.labelFrom.text"));
                panelLogicDetails.add(labelFrom, CC.xywh(15, 1, 1, 9));

                //---- separator5 ----
                separator5.setOrientation(SwingConstants.VERTICAL);
                panelLogicDetails.add(separator5, CC.xywh(17, 1, 1, 9));

                //---- checkBoxFieldFrom ----
                checkBoxFieldFrom.setText(bundle.getString("FilterEmailsPanel.checkBoxFieldFrom.text"));
                checkBoxFieldFrom.addActionListener(e -> checkBoxFieldFromActionPerformed(e));
                panelLogicDetails.add(checkBoxFieldFrom, CC.xy(19, 1));

                //---- separator6 ----
                separator6.setOrientation(SwingConstants.VERTICAL);
                panelLogicDetails.add(separator6, CC.xywh(21, 1, 1, 9));

                //---- labelfields ----
                labelfields.setText(bundle.getString("FilterEmailsPanel.labelfields.text"));
                panelLogicDetails.add(labelfields, CC.xywh(23, 1, 1, 9));

                //---- separator7 ----
                separator7.setOrientation(SwingConstants.VERTICAL);
                panelLogicDetails.add(separator7, CC.xywh(25, 1, 1, 9));

                //---- radioButtonContains ----
                radioButtonContains.setText(bundle.getString("FilterEmailsPanel.radioButtonContains.text"));
                radioButtonContains.addActionListener(e -> radioButtonInclusionActionPerformed(e));
                // The contains button spans rows 1 to 3 so it lines up with both contains-mode
                // buttons, which sit beside it past separator9 over the same rows.
                panelLogicDetails.add(radioButtonContains, CC.xywh(27, 1, 1, 3));

                //---- separator9 ----
                separator9.setOrientation(SwingConstants.VERTICAL);
                panelLogicDetails.add(separator9, CC.xywh(29, 1, 1, 3));

                //---- radioButtonContainsAnyOf ----
                radioButtonContainsAnyOf.setText(bundle.getString("FilterEmailsPanel.radioButtonContainsAnyOf.text"));
                radioButtonContainsAnyOf.addActionListener(e -> radioButtonContainsActionPerformed(e));
                panelLogicDetails.add(radioButtonContainsAnyOf, CC.xy(31, 1));

                //---- separator8 ----
                separator8.setOrientation(SwingConstants.VERTICAL);
                panelLogicDetails.add(separator8, CC.xywh(37, 1, 1, 9));

                //======== scrollPaneList ========
                {
                    scrollPaneList.setViewportView(textPaneList);
                }
                // The address list spans rows 1 to 7, leaving row 9 of the same column for the
                // empty-list check box.
                panelLogicDetails.add(scrollPaneList, CC.xywh(39, 1, 1, 7));

                //---- checkBoxCountAtLeast ----
                checkBoxCountAtLeast.setText(bundle.getString("FilterEmailsPanel.checkBoxCountAtLeast.text"));
                checkBoxCountAtLeast.addActionListener(e -> checkBoxCountAtLeastActionPerformed(e));
                panelLogicDetails.add(checkBoxCountAtLeast, CC.xy(5, 3));

                //---- spinnerCountAtLeast ----
                spinnerCountAtLeast.setModel(new SpinnerNumberModel(1, 1, null, 1));
                // With the model set just above (value 1, minimum 1, no maximum, step 1), arrow
                // steps never take a count below one; the other count spinners and the contains
                // threshold use the same model.
                spinnerCountAtLeast.addChangeListener(e -> spinnerCountAtLeastStateChanged(e));
                panelLogicDetails.add(spinnerCountAtLeast, CC.xy(7, 3));

                //---- radioButtonAddressDomain ----
                radioButtonAddressDomain.setText(bundle.getString("FilterEmailsPanel.radioButtonAddressDomain.text"));
                radioButtonAddressDomain.addActionListener(e -> radioButtonAddressActionPerformed(e));
                panelLogicDetails.add(radioButtonAddressDomain, CC.xy(11, 3));

                //---- checkBoxFieldTo ----
                checkBoxFieldTo.setText(bundle.getString("FilterEmailsPanel.checkBoxFieldTo.text"));
                checkBoxFieldTo.addActionListener(e -> checkBoxFieldToActionPerformed(e));
                panelLogicDetails.add(checkBoxFieldTo, CC.xy(19, 3));

                //---- radioButtonContainsAtLeast ----
                radioButtonContainsAtLeast.setText(bundle.getString("FilterEmailsPanel.radioButtonContainsAtLeast.text"));
                radioButtonContainsAtLeast.addActionListener(e -> radioButtonContainsActionPerformed(e));
                panelLogicDetails.add(radioButtonContainsAtLeast, CC.xy(31, 3));

                //---- spinnerContainsAtLeast ----
                spinnerContainsAtLeast.setModel(new SpinnerNumberModel(1, 1, null, 1));
                spinnerContainsAtLeast.addChangeListener(e -> spinnerContainsAtLeastStateChanged(e));
                panelLogicDetails.add(spinnerContainsAtLeast, CC.xy(33, 3));

                //---- label1 ----
                label1.setText(bundle.getString("FilterEmailsPanel.label1.text"));
                panelLogicDetails.add(label1, CC.xy(35, 3));

                //---- checkBoxCountExactly ----
                checkBoxCountExactly.setText(bundle.getString("FilterEmailsPanel.checkBoxCountExactly.text"));
                checkBoxCountExactly.addActionListener(e -> checkBoxCountExactlyActionPerformed(e));
                panelLogicDetails.add(checkBoxCountExactly, CC.xy(5, 5));

                //---- spinnerCountExactly ----
                spinnerCountExactly.setModel(new SpinnerNumberModel(1, 1, null, 1));
                // Unlike the other spinners, two handlers are chained here, at-most first and
                // exactly second; each has its own guard and comparison, so either may find
                // nothing to store.
                spinnerCountExactly.addChangeListener(e -> {
			spinnerCountAtMostStateChanged(e);
			spinnerCountExactlyStateChanged(e);
		});
                panelLogicDetails.add(spinnerCountExactly, CC.xy(7, 5));

                //---- radioButtonAddressDisplayName ----
                radioButtonAddressDisplayName.setText(bundle.getString("FilterEmailsPanel.radioButtonAddressDisplayName.text"));
                radioButtonAddressDisplayName.addActionListener(e -> radioButtonAddressActionPerformed(e));
                panelLogicDetails.add(radioButtonAddressDisplayName, CC.xy(11, 5));

                //---- checkBoxFieldCc ----
                checkBoxFieldCc.setText(bundle.getString("FilterEmailsPanel.checkBoxFieldCc.text"));
                checkBoxFieldCc.addActionListener(e -> checkBoxFieldCcActionPerformed(e));
                panelLogicDetails.add(checkBoxFieldCc, CC.xy(19, 5));

                //---- radioButtonDoesNotContain ----
                radioButtonDoesNotContain.setText(bundle.getString("FilterEmailsPanel.radioButtonDoesNotContain.text"));
                radioButtonDoesNotContain.addActionListener(e -> radioButtonInclusionActionPerformed(e));
                // Does-not-contain spans columns 27 to 35 on row 7, below the contains-mode block,
                // because those modes are enabled only under contains.
                panelLogicDetails.add(radioButtonDoesNotContain, CC.xywh(27, 7, 9, 1));

                //---- checkBoxCountAtMost ----
                checkBoxCountAtMost.setText(bundle.getString("FilterEmailsPanel.checkBoxCountAtMost.text"));
                checkBoxCountAtMost.addActionListener(e -> checkBoxCountAtMostActionPerformed(e));
                panelLogicDetails.add(checkBoxCountAtMost, CC.xy(5, 7));

                //---- spinnerCountAtMost ----
                spinnerCountAtMost.setModel(new SpinnerNumberModel(1, 1, null, 1));
                spinnerCountAtMost.addChangeListener(e -> spinnerCountAtMostStateChanged(e));
                panelLogicDetails.add(spinnerCountAtMost, CC.xy(7, 7));

                //---- radioButtonAddressFull ----
                radioButtonAddressFull.setText(bundle.getString("FilterEmailsPanel.radioButtonAddressFull.text"));
                radioButtonAddressFull.addActionListener(e -> radioButtonAddressActionPerformed(e));
                panelLogicDetails.add(radioButtonAddressFull, CC.xy(11, 7));

                //---- checkBoxFieldBcc ----
                checkBoxFieldBcc.setText(bundle.getString("FilterEmailsPanel.checkBoxFieldBcc.text"));
                checkBoxFieldBcc.addActionListener(e -> checkBoxFieldBccActionPerformed(e));
                panelLogicDetails.add(checkBoxFieldBcc, CC.xy(19, 7));

                //---- checkBoxCountNo ----
                checkBoxCountNo.setText(bundle.getString("FilterEmailsPanel.checkBoxCountNo.text"));
                checkBoxCountNo.addActionListener(e -> checkBoxCountNoActionPerformed(e));
                panelLogicDetails.add(checkBoxCountNo, CC.xy(5, 9));

                //---- checkBoxListOrEmpty ----
                checkBoxListOrEmpty.setText(bundle.getString("FilterEmailsPanel.checkBoxListOrEmpty.text"));
                checkBoxListOrEmpty.addActionListener(e -> checkBoxListOrEmptyActionPerformed(e));
                panelLogicDetails.add(checkBoxListOrEmpty, CC.xy(39, 9));
            }
            panelLogic.add(panelLogicDetails, CC.xy(1, 3));
        }
        add(panelLogic, CC.xywh(1, 7, 5, 1));

        //---- labelTagName ----
        labelTagName.setText(bundle.getString("FilterEmailsPanel.labelTagName.text"));
        add(labelTagName, CC.xy(1, 9));

        //======== scrollPane2 ========
        {
            scrollPane2.setViewportView(textFieldTagName);
        }
        add(scrollPane2, CC.xy(3, 9));

        //---- buttonGroupAddress ----
        ButtonGroup buttonGroupAddress = new ButtonGroup();
        // Each ButtonGroup makes its buttons mutually exclusive: the four address types, the two
        // inclusion choices and the two contains modes. The groups stay local, so the handlers
        // tell the selection apart by querying the buttons themselves.
        buttonGroupAddress.add(radioButtonAddressEmail);
        buttonGroupAddress.add(radioButtonAddressDomain);
        buttonGroupAddress.add(radioButtonAddressDisplayName);
        buttonGroupAddress.add(radioButtonAddressFull);

        //---- buttonGroupInclusion ----
        ButtonGroup buttonGroupInclusion = new ButtonGroup();
        buttonGroupInclusion.add(radioButtonContains);
        buttonGroupInclusion.add(radioButtonDoesNotContain);

        //---- buttonGroupContains ----
        ButtonGroup buttonGroupContains = new ButtonGroup();
        buttonGroupContains.add(radioButtonContainsAnyOf);
        buttonGroupContains.add(radioButtonContainsAtLeast);
        // JFormDesigner - End of component initialization  //GEN-END:initComponents
    }

    // JFormDesigner - Variables declaration - DO NOT MODIFY  //GEN-BEGIN:variables
    private JButton buttonWizard;
    private JLabel labelScope;
    private JScrollPane scrollPane1;
    private JTextPaneWithParameterHighlight textFieldScope;
    private JPanel panelLogic;
    private JPanel panelButtons;
    private JPanel panelLogicDetails;
    private JLabel labelSelect;
    private JSeparator separator1;
    /**
     * The five count check boxes share no ButtonGroup because at-least and at-most may both be
     * selected; their exclusions are applied by the count action handlers instead.
     */
    private JCheckBox checkBoxCountAll;
    private JSeparator separator3;
    private JRadioButton radioButtonAddressEmail;
    private JSeparator separator4;
    private JLabel labelFrom;
    private JSeparator separator5;
    private JCheckBox checkBoxFieldFrom;
    private JSeparator separator6;
    private JLabel labelfields;
    private JSeparator separator7;
    private JRadioButton radioButtonContains;
    private JSeparator separator9;
    private JRadioButton radioButtonContainsAnyOf;
    private JSeparator separator8;
    private JScrollPane scrollPaneList;
    /**
     * Holds one address per line; textPaneListChanged splits its text on newlines and updateUi
     * joins the stored list back the same way.
     */
    private JTextPaneWithParameterHighlight textPaneList;
    private JCheckBox checkBoxCountAtLeast;
    private JSpinner spinnerCountAtLeast;
    private JRadioButton radioButtonAddressDomain;
    private JCheckBox checkBoxFieldTo;
    private JRadioButton radioButtonContainsAtLeast;
    private JSpinner spinnerContainsAtLeast;
    private JLabel label1;
    private JCheckBox checkBoxCountExactly;
    private JSpinner spinnerCountExactly;
    private JRadioButton radioButtonAddressDisplayName;
    private JCheckBox checkBoxFieldCc;
    private JRadioButton radioButtonDoesNotContain;
    private JCheckBox checkBoxCountAtMost;
    /**
     * The at-most spinner also receives values pushed from the at-least handler and is read by the
     * handler chain of the exactly spinner.
     */
    private JSpinner spinnerCountAtMost;
    private JRadioButton radioButtonAddressFull;
    private JCheckBox checkBoxFieldBcc;
    private JCheckBox checkBoxCountNo;
    private JCheckBox checkBoxListOrEmpty;
    private JLabel labelTagName;
    private JScrollPane scrollPane2;
    private JTextPaneWithParameterHighlight textFieldTagName;
    // JFormDesigner - End of variables declaration  //GEN-END:variables
}
