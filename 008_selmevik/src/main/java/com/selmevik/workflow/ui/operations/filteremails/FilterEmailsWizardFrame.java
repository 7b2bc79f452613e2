/*
 * Runs a modal wizard dialog that fills in a FilterEmailsOperation for one of three preset
 * scenarios: emails only within a set of domains, emails between two people, and emails among a
 * group with a minimum number of members. initComponents builds an intro page with three radio
 * buttons and three scenario pages. It shows one page at a time in the centre of dialogPane, and
 * the contentPanel field always refers to the page on screen. Next on the intro page swaps in the
 * chosen scenario page. Next on a scenario page writes counts, address type, fields, criteria,
 * address list, scope and tag name into the operation, refreshes the operation's editor panel and
 * closes the dialog. Back always returns to the intro page, and setButtonsEnabled relabels the
 * buttons after each move.
 */
package com.selmevik.workflow.ui.operations.filteremails;

import com.jgoodies.forms.factories.Borders;
import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.workflow.core.execution.operations.FilterEmailsOperation;
import com.selmevik.workflow.core.execution.options.filteremails.AddressType;
import com.selmevik.workflow.ui.operations.OperationEditorPanel;
import com.selmevik.workflow.ui.utils.JTextPaneWithParameterHighlight;
import com.selmevik.workflow.ui.utils.JTextPaneWithPopupMenu;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.ResourceBundle;
import java.util.Set;

import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.WindowConstants;

/**
 * Wizard dialog that configures a Filter Emails operation from a few common scenarios.
 */
public class FilterEmailsWizardFrame
       extends JDialog
{
    /**
     * Supplies localized text for tag names and the Next/Finish labels from the "WorkflowText"
     * bundle, which is separate from the ResourceBundle that initComponents reads for the initial
     * widget texts.
     */
    private InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");
    /**
     * Edited in place when the user finishes. Its editorPanel is cast to OperationEditorPanel on
     * every finish path, so it must hold one by then.
     */
    FilterEmailsOperation operation;

    /**
     * Create the frame.
     *
     * @param operation Operation
     */
    public FilterEmailsWizardFrame(FilterEmailsOperation operation)
    {
        this.operation = operation;

        // Must run before the setMultiline calls below, because the text panes are only created
        // inside initComponents; reversing the order would throw a NullPointerException.
        initComponents();

        // Allow multi-line input in the editable text panes
        textPanelInternalOnlyDomains.setMultiline(true);
        textPaneBetweenTwoIndividualsIdentifiers1.setMultiline(true);
        textPaneBetweenTwoIndividualsIdentifiers2.setMultiline(true);
        textPanelBetweenGroupMembers.setMultiline(true);
    }

    /**
     * Dispatches on which page contentPanel currently holds. From the intro page it only changes
     * pages; from any scenario page it overwrites the operation's settings and closes the wizard,
     * so Next doubles as Finish.
     */
    private void buttonNextActionPerformed(ActionEvent e)
    {
        // Pages are compared by reference, which works because contentPanel is only ever assigned
        // one of the page panel fields.
        if (contentPanel == panelPageIntro)
        {
            // The old page is removed first because adding a second component at
            // BorderLayout.CENTER only replaces it in the layout and would leave it as a child of
            // dialogPane.
            dialogPane.remove(contentPanel);

            // The first radio button starts selected and the ButtonGroup keeps one selected, so
            // one of these three branches runs.
            if (radioButtonIntroInternalOnly.isSelected())
            {
                contentPanel = panelPageInternalOnly;
                dialogPane.add(contentPanel, BorderLayout.CENTER);
                // Puts the caret in the page's input pane so the user can type straight away.
                textPanelInternalOnlyDomains.requestFocus();
            }
            else if (radioButtonIntroBetweenTwoIndividuals.isSelected())
            {
                contentPanel = panelPageBetweenTwoIndividuals;
                dialogPane.add(contentPanel, BorderLayout.CENTER);
                textPaneBetweenTwoIndividualsIdentifiers1.requestFocus();
            }
            else if (radioButtonIntroWithinGroup.isSelected())
            {
                contentPanel = panelPageBetweenGroup;
                dialogPane.add(contentPanel, BorderLayout.CENTER);
                textPanelBetweenGroupMembers.requestFocus();
            }

            // The visible container's children changed, so it must be laid out and painted again;
            // without this the old page can stay on screen.
            dialogPane.revalidate();
            dialogPane.repaint();
        }
        else if (contentPanel == panelPageInternalOnly)
        {
            // Internal-only preset: only countAll is on, and the unused at-least, at-most and
            // exactly values are reset to fixed defaults so no earlier values remain.
            operation.countAll = true;
            operation.countAtLeast = false;
            operation.countAtLeastValue = 1;
            operation.countAtMost = false;
            operation.countAtMostValue = 10;
            operation.countExactly = false;
            operation.countExactlyValue = 1;
            operation.countNo = false;
            // Entries are matched as domain names, in line with the domain list shown in the
            // example pane.
            operation.addressType = AddressType.DOMAIN_NAME;
            operation.fieldFrom = true;
            operation.fieldTo = true;
            operation.fieldCc = true;
            operation.fieldBcc = true;
            operation.criteriaContains = true;
            operation.criteriaContainsAny = true;
            operation.criteriaContainsAtLeastValue = 1;

            // Create set of domains, removing empty lines and duplicates
            Set<String> domains = new HashSet<>();
            // One entry per line, lower-cased, trimmed and with double quotes turned into single
            // quotes; blank lines are skipped and the HashSet drops repeats. For example "
            // Internal.COM \n\ninternal.com" yields just "internal.com". trim also strips a
            // trailing carriage return from pasted text.
            for (String domain : textPanelInternalOnlyDomains.getText().split("\n"))
            {
                String normalizedDomain = domain.toLowerCase().replace("\"", "'").trim();
                if (normalizedDomain.length() > 0)
                {
                    domains.add(normalizedDomain);
                }
            }
            // HashSet iteration order is unspecified, so the list order is arbitrary. An empty
            // text pane gives an empty list.
            operation.addressesList = new ArrayList<String>(domains);

            operation.listOrEmpty = true;
            operation.scope = "has-communication:1";
            // The tag name is localized here, not taken from the user.
            operation.tagPredefinedName = iu.getString("FilterEmailsWizardFrame.InternalOnlyEmails");

            ((OperationEditorPanel)operation.editorPanel).updateUi();

            // Hiding the modal dialog returns control to whoever showed it, and dispose releases
            // its native window resources.
            setVisible(false);
            dispose();
        }
        else if (contentPanel == panelPageBetweenTwoIndividuals)
        {
            // Two-individuals preset: at least 2 matches, full addresses and all four header
            // fields. criteriaContainsAny is false and criteriaContainsAtLeastValue is 2. The
            // at-most and exactly values are left as they were, since their flags are off.
            operation.countAll = true;
            operation.countAtLeast = true;
            operation.countAtLeastValue = 2;
            operation.countAtMost = false;
            operation.countExactly = false;
            operation.countNo = false;
            operation.addressType = AddressType.FULL_ADDRESS;
            operation.fieldFrom = true;
            operation.fieldTo = true;
            operation.fieldCc = true;
            operation.fieldBcc = true;
            operation.criteriaContains = true;
            operation.criteriaContainsAny = false;
            operation.criteriaContainsAtLeastValue = 2;

            // addresses collects both sides for addressesList, while addresses1 and addresses2
            // keep each side's entries in quoted form for the scope query.
            Set<String> addresses = new HashSet<>();
            Set<String> addresses1 = new HashSet<>();
            for (String address : textPaneBetweenTwoIndividualsIdentifiers1.getText().split("\n"))
            {
                // Turning double quotes into single quotes keeps an entry from closing the double
                // quotes that wrap it in the scope query below.
                String normalizedAddress = address.toLowerCase().replace("\"", "'").trim();
                if (normalizedAddress.length() > 0)
                {
                    addresses.add(normalizedAddress);
                    // Wrapping keeps multi-word entries together as one term. For example "Smith,
                    // John" becomes "\"smith, john\"".
                    addresses1.add("\"" + normalizedAddress + "\"");
                }
            }
            Set<String> addresses2 = new HashSet<>();
            for (String address : textPaneBetweenTwoIndividualsIdentifiers2.getText().split("\n"))
            {
                String normalizedAddress = address.toLowerCase().replace("\"", "'").trim();
                if (normalizedAddress.length() > 0)
                {
                    addresses.add(normalizedAddress);
                    addresses2.add("\"" + normalizedAddress + "\"");
                }
            }

            // Requires a match on both sides. For side 1 {jsmith, john smith} and side 2 {abaker}
            // this gives has-communication:1 AND address:("jsmith" OR "john smith") AND
            // address:("abaker"), with the OR terms in HashSet order. An empty side yields
            // "address:()".
            operation.scope = "has-communication:1 AND " +
                         "address:(" + String.join(" OR ", addresses1) + ") AND " +
                         "address:(" + String.join(" OR ", addresses2) + ")";
            // An identifier entered on both sides is stored once, because the union set drops the
            // repeat.
            operation.addressesList = new ArrayList<String>(addresses);

            operation.listOrEmpty = true;
            operation.tagPredefinedName = iu.getString("FilterEmailsWizardFrame.EmailsBetweenIndividuals");

            ((OperationEditorPanel)operation.editorPanel).updateUi();

            setVisible(false);
            dispose();
        }
        else if (contentPanel == panelPageBetweenGroup)
        {
            // The spinner's SpinnerNumberModel was built from Integer values with a minimum of 1,
            // so this cast holds and the value is at least 1.
            Integer spinnerValue = (Integer)spinnerBetweenGroupMembersMinimum.getValue();

            operation.countAll = true;
            operation.countAtLeast = true;
            operation.countAtLeastValue = spinnerValue;
            operation.countAtMost = false;
            operation.countExactly = false;
            operation.countNo = false;
            operation.addressType = AddressType.FULL_ADDRESS;
            operation.fieldFrom = true;
            operation.fieldTo = true;
            operation.fieldCc = true;
            operation.fieldBcc = true;
            operation.criteriaContains = true;
            operation.criteriaContainsAny = false;
            // The one spinner value drives both the at-least count and the contains-at-least
            // threshold. With the spinner at 3, both become 3.
            operation.criteriaContainsAtLeastValue = spinnerValue;

            // Create set of addresses, removing empty lines and duplicates
            Set<String> addresses = new HashSet<>();
            for (String address : textPanelBetweenGroupMembers.getText().split("\n"))
            {
                // Same normalization as the other pages: lower-case, quotes to single quotes,
                // trim, skip blanks, drop repeats.
                String normalizedAddress = address.toLowerCase().replace("\"", "'").trim();
                if (normalizedAddress.length() > 0)
                {
                    addresses.add(normalizedAddress);
                }
            }

            operation.scope = "has-communication:1";
            operation.addressesList = new ArrayList<String>(addresses);

            operation.listOrEmpty = true;
            // The tag name embeds the chosen minimum, so a spinner value of 3 is passed to the
            // "EmailsBetweenAtLeast" format.
            operation.tagPredefinedName = iu.getFormattedString("FilterEmailsWizardFrame.EmailsBetweenAtLeast", spinnerValue);

            ((OperationEditorPanel)operation.editorPanel).updateUi();

            setVisible(false);
            dispose();
        }

        // After an intro-page Next this switches Back on and relabels Next as Finish. After a
        // finish branch the dialog is already disposed, and this only touches its buttons.
        setButtonsEnabled();
    }

    /**
     * Back is disabled on the intro page because there is nowhere earlier to go. On any scenario
     * page Next is relabeled Finish, because pressing it there writes the operation and closes the
     * dialog.
     */
    private void setButtonsEnabled()
    {
        if (contentPanel == panelPageIntro)
        {
            buttonBack.setEnabled(false);
            buttonNext.setEnabled(true);
            buttonNext.setText(iu.getString("FilterEmailsWizardFrame.NextButton"));
        }
        else
        {
            buttonBack.setEnabled(true);
            buttonNext.setEnabled(true);
            buttonNext.setText(iu.getString("FilterEmailsWizardFrame.FinishButton"));
        }
    }

    /**
     * Always returns to the intro page from whichever scenario page is showing. Text typed on that
     * page is not cleared, so it is still there if the user picks the same scenario again.
     */
    private void buttonBackActionPerformed(ActionEvent e)
    {
        dialogPane.remove(contentPanel);

        contentPanel = panelPageIntro;
        dialogPane.add(contentPanel, BorderLayout.CENTER);

        dialogPane.revalidate();
        dialogPane.repaint();

        setButtonsEnabled();
    }

    /**
     * Closes without writing anything to the operation.
     */
    private void buttonCancelActionPerformed(ActionEvent e)
    {
        setVisible(false);
        dispose();
    }

    /**
     * Creates every widget, sets up the dialog and builds all four pages. Only the placeholder
     * contentPanel is attached while building, and it is swapped for the intro page at the end.
     */
    private void initComponents()
    {
        ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowUiText");
        dialogPane = new JPanel();
        contentPanel = new JPanel();
        buttonBar = new JPanel();
        buttonBack = new JButton();
        buttonNext = new JButton();
        buttonCancel = new JButton();
        panelPageIntro = new JPanel();
        labelIntroInstructions = new JLabel();
        radioButtonIntroInternalOnly = new JRadioButton();
        radioButtonIntroBetweenTwoIndividuals = new JRadioButton();
        radioButtonIntroWithinGroup = new JRadioButton();
        panelPageInternalOnly = new JPanel();
        labelInternalOnlyInstructions = new JLabel();
        labelInternalOnlyInstructions4 = new JLabel();
        scrollPaneInternalOnly1 = new JScrollPane();
        textPanelInternalOnlyDomains = new JTextPaneWithParameterHighlight();
        scrollPaneInternalOnly2 = new JScrollPane();
        textPanelInternalOnlyExample = new JTextPaneWithPopupMenu();
        panelPageBetweenTwoIndividuals = new JPanel();
        labelBetweenTwoIndividualsInstructions1 = new JLabel();
        labelBetweenTwoIndividualsInstructions2 = new JLabel();
        labelBetweenTwoIndividualsExample = new JLabel();
        scrollPane2 = new JScrollPane();
        textPaneBetweenTwoIndividualsIdentifiers1 = new JTextPaneWithParameterHighlight();
        scrollPane4 = new JScrollPane();
        textPaneBetweenTwoIndividualsIdentifiers2 = new JTextPaneWithParameterHighlight();
        scrollPane3 = new JScrollPane();
        textPaneBetweenTwoIndividualsExample = new JTextPaneWithPopupMenu();
        panelPageBetweenGroup = new JPanel();
        labelInternalOnlyInstructions2 = new JLabel();
        labelInternalOnlyInstructions5 = new JLabel();
        scrollPaneInternalOnly3 = new JScrollPane();
        textPanelBetweenGroupMembers = new JTextPaneWithParameterHighlight();
        scrollPaneInternalOnly4 = new JScrollPane();
        textPanelBetweenGroupExample = new JTextPaneWithPopupMenu();
        panel1 = new JPanel();
        labelBetweenGroupMembersMinimum = new JLabel();
        spinnerBetweenGroupMembersMinimum = new JSpinner();

        //======== this ========
        setAlwaysOnTop(true);
        // Closing through the window frame disposes the dialog just like Cancel, leaving the
        // operation unchanged.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
        // Modal, so the code that shows the dialog blocks until it is hidden.
        setModal(true);
        setTitle(bundle.getString("FilterEmailsWizardFrame.this.title"));
        setType(Window.Type.POPUP);
        Container contentPane = getContentPane();
        contentPane.setLayout(new BorderLayout());

        //======== dialogPane ========
        {
            dialogPane.setBorder(Borders.createEmptyBorder("7dlu, 7dlu, 7dlu, 7dlu"));
            dialogPane.setLayout(new BorderLayout());

            //======== contentPanel ========
            {
                // This layout is never shown with content, because the placeholder panel is
                // removed at the end of initComponents.
                contentPanel.setLayout(new FormLayout(
                    "2*(default, $lcgap), default",
                    "default, $lgap, default"));
            }
            dialogPane.add(contentPanel, BorderLayout.CENTER);

            //======== buttonBar ========
            {
                buttonBar.setBorder(Borders.createEmptyBorder("5dlu, 0dlu, 0dlu, 0dlu"));
                // The first column grows and pushes the buttons to the right: Back goes in column
                // 3, Next in column 5 and Cancel in column 7.
                buttonBar.setLayout(new FormLayout(
                    "${growing-button}, $lcgap, [50dlu,default], $lcgap, $button, $rgap, $button",
                    "pref"));

                //---- buttonBack ----
                buttonBack.setText(bundle.getString("FilterEmailsWizardFrame.buttonBack.text"));
                // Starts disabled to match the intro page shown first, so it agrees with what
                // setButtonsEnabled would set.
                buttonBack.setEnabled(false);
                buttonBack.addActionListener(e -> {
                buttonBackActionPerformed(e);
            });
                buttonBar.add(buttonBack, CC.xy(3, 1));

                //---- buttonNext ----
                buttonNext.setText(bundle.getString("FilterEmailsWizardFrame.buttonNext.text"));
                buttonNext.addActionListener(e -> {
                buttonNextActionPerformed(e);
            });
                buttonBar.add(buttonNext, CC.xy(5, 1));

                //---- buttonCancel ----
                buttonCancel.setText(bundle.getString("FilterEmailsWizardFrame.buttonCancel.text"));
                buttonCancel.setIcon(null);
                buttonCancel.addActionListener(e -> {
                buttonCancelActionPerformed(e);
            });
                buttonBar.add(buttonCancel, CC.xy(7, 1));
            }
            dialogPane.add(buttonBar, BorderLayout.PAGE_END);
        }
        contentPane.add(dialogPane, BorderLayout.CENTER);
        setSize(655, 425);
        setLocationRelativeTo(getOwner());

        //======== panelPageIntro ========
        {
            panelPageIntro.setLayout(new FormLayout(
                "default, $lcgap, default",
                "3*(default, $lgap), default"));

            //---- labelIntroInstructions ----
            labelIntroInstructions.setText(bundle.getString("FilterEmailsWizardFrame.labelIntroInstructions.text"));
            panelPageIntro.add(labelIntroInstructions, CC.xy(1, 1));

            //---- radioButtonIntroInternalOnly ----
            radioButtonIntroInternalOnly.setText(bundle.getString("FilterEmailsWizardFrame.radioButtonIntroInternalOnly.text"));
            // Preselecting a scenario means Next on the intro page always has a page to open.
            radioButtonIntroInternalOnly.setSelected(true);
            panelPageIntro.add(radioButtonIntroInternalOnly, CC.xy(1, 3));

            //---- radioButtonIntroBetweenTwoIndividuals ----
            radioButtonIntroBetweenTwoIndividuals.setText(bundle.getString("FilterEmailsWizardFrame.radioButtonIntroBetweenTwoIndividuals.text"));
            panelPageIntro.add(radioButtonIntroBetweenTwoIndividuals, CC.xy(1, 5));

            //---- radioButtonIntroWithinGroup ----
            radioButtonIntroWithinGroup.setText(bundle.getString("FilterEmailsWizardFrame.radioButtonIntroWithinGroup.text"));
            panelPageIntro.add(radioButtonIntroWithinGroup, CC.xy(1, 7));
        }

        //======== panelPageInternalOnly ========
        {
            panelPageInternalOnly.setLayout(new FormLayout(
                "[150dlu,default], $lcgap, default, $lcgap, [100dlu,default]",
                "default, $lgap, [60dlu,default]:grow, 2*($lgap, default)"));

            //---- labelInternalOnlyInstructions ----
            labelInternalOnlyInstructions.setText(bundle.getString("FilterEmailsWizardFrame.labelInternalOnlyInstructions.text"));
            panelPageInternalOnly.add(labelInternalOnlyInstructions, CC.xy(1, 1));

            //---- labelInternalOnlyInstructions4 ----
            labelInternalOnlyInstructions4.setText(bundle.getString("FilterEmailsWizardFrame.labelInternalOnlyInstructions4.text"));
            panelPageInternalOnly.add(labelInternalOnlyInstructions4, CC.xy(5, 1));

            //======== scrollPaneInternalOnly1 ========
            {
                scrollPaneInternalOnly1.setViewportView(textPanelInternalOnlyDomains);
            }
            // Spans rows 3 to 5 so the input grows with row 3, which is the row marked grow.
            panelPageInternalOnly.add(scrollPaneInternalOnly1, CC.xywh(1, 3, 1, 3));

            //======== scrollPaneInternalOnly2 ========
            {
                // The example panes are disabled and read-only; they only show the expected input
                // format and are never read back.
                textPanelInternalOnlyExample.setEnabled(false);
                textPanelInternalOnlyExample.setEditable(false);
                textPanelInternalOnlyExample.setText("internal.com\ninternal.global\ninternal-gateway.com\n");
                scrollPaneInternalOnly2.setViewportView(textPanelInternalOnlyExample);
            }
            panelPageInternalOnly.add(scrollPaneInternalOnly2, CC.xywh(5, 3, 1, 3));
        }

        //======== panelPageBetweenTwoIndividuals ========
        {
            // Two input columns, one per person, plus a narrower example column at position 9.
            panelPageBetweenTwoIndividuals.setLayout(new FormLayout(
                "[150dlu,default], $lcgap, default, $lcgap, [150dlu,default], $lcgap, default, $lcgap, [100dlu,default]",
                "default, $lgap, [60dlu,default]:grow, $lgap, default"));

            //---- labelBetweenTwoIndividualsInstructions1 ----
            labelBetweenTwoIndividualsInstructions1.setText(bundle.getString("FilterEmailsWizardFrame.labelBetweenTwoIndividualsInstructions1.text"));
            panelPageBetweenTwoIndividuals.add(labelBetweenTwoIndividualsInstructions1, CC.xy(1, 1));

            //---- labelBetweenTwoIndividualsInstructions2 ----
            labelBetweenTwoIndividualsInstructions2.setText(bundle.getString("FilterEmailsWizardFrame.labelBetweenTwoIndividualsInstructions2.text"));
            panelPageBetweenTwoIndividuals.add(labelBetweenTwoIndividualsInstructions2, CC.xy(5, 1));

            //---- labelBetweenTwoIndividualsExample ----
            labelBetweenTwoIndividualsExample.setText(bundle.getString("FilterEmailsWizardFrame.labelBetweenTwoIndividualsExample.text"));
            panelPageBetweenTwoIndividuals.add(labelBetweenTwoIndividualsExample, CC.xy(9, 1));

            //======== scrollPane2 ========
            {
                scrollPane2.setViewportView(textPaneBetweenTwoIndividualsIdentifiers1);
            }
            // The first person's identifiers go in column 1 and the second person's in column 5,
            // matching the two instruction labels above them.
            panelPageBetweenTwoIndividuals.add(scrollPane2, CC.xywh(1, 3, 1, 3));

            //======== scrollPane4 ========
            {
                scrollPane4.setViewportView(textPaneBetweenTwoIndividualsIdentifiers2);
            }
            panelPageBetweenTwoIndividuals.add(scrollPane4, CC.xywh(5, 3, 1, 3));

            //======== scrollPane3 ========
            {
                textPaneBetweenTwoIndividualsExample.setEnabled(false);
                textPaneBetweenTwoIndividualsExample.setEditable(false);
                textPaneBetweenTwoIndividualsExample.setText("John Smith\nSmith, John\njsmith");
                scrollPane3.setViewportView(textPaneBetweenTwoIndividualsExample);
            }
            panelPageBetweenTwoIndividuals.add(scrollPane3, CC.xywh(9, 3, 1, 3));
        }

        //======== panelPageBetweenGroup ========
        {
            panelPageBetweenGroup.setLayout(new FormLayout(
                "[150dlu,default], $lcgap, default, $lcgap, [100dlu,default]",
                "default, $lgap, [60dlu,default]:grow, 2*($lgap, default)"));

            //---- labelInternalOnlyInstructions2 ----
            labelInternalOnlyInstructions2.setText(bundle.getString("FilterEmailsWizardFrame.labelInternalOnlyInstructions2.text"));
            panelPageBetweenGroup.add(labelInternalOnlyInstructions2, CC.xy(1, 1));

            //---- labelInternalOnlyInstructions5 ----
            labelInternalOnlyInstructions5.setText(bundle.getString("FilterEmailsWizardFrame.labelInternalOnlyInstructions5.text"));
            panelPageBetweenGroup.add(labelInternalOnlyInstructions5, CC.xy(5, 1));

            //======== scrollPaneInternalOnly3 ========
            {
                scrollPaneInternalOnly3.setViewportView(textPanelBetweenGroupMembers);
            }
            panelPageBetweenGroup.add(scrollPaneInternalOnly3, CC.xywh(1, 3, 1, 3));

            //======== scrollPaneInternalOnly4 ========
            {
                textPanelBetweenGroupExample.setEnabled(false);
                textPanelBetweenGroupExample.setEditable(false);
                textPanelBetweenGroupExample.setText("jsmith@example.com\namandabaker@example.com\n/cn=amandabaker");
                scrollPaneInternalOnly4.setViewportView(textPanelBetweenGroupExample);
            }
            panelPageBetweenGroup.add(scrollPaneInternalOnly4, CC.xywh(5, 3, 1, 3));

            //======== panel1 ========
            {
                panel1.setLayout(new FormLayout(
                    "default, $lcgap, [25dlu,default]",
                    "default"));

                //---- labelBetweenGroupMembersMinimum ----
                labelBetweenGroupMembersMinimum.setText(bundle.getString("FilterEmailsWizardFrame.labelBetweenGroupMembersMinimum.text"));
                panel1.add(labelBetweenGroupMembersMinimum, CC.xy(1, 1));

                //---- spinnerBetweenGroupMembersMinimum ----
                spinnerBetweenGroupMembersMinimum.setModel(new SpinnerNumberModel(2, 1, null, 1));
                panel1.add(spinnerBetweenGroupMembersMinimum, CC.xy(3, 1));
            }
            // Spans all five columns in row 7, below the member and example panes.
            panelPageBetweenGroup.add(panel1, CC.xywh(1, 7, 5, 1));
        }

        // ---- buttonGroupIntro ----
        ButtonGroup buttonGroupIntro = new ButtonGroup();
        // Grouping makes the three scenario choices mutually exclusive.
        buttonGroupIntro.add(radioButtonIntroInternalOnly);
        buttonGroupIntro.add(radioButtonIntroBetweenTwoIndividuals);
        buttonGroupIntro.add(radioButtonIntroWithinGroup);

        // Removes the placeholder so the intro page is the only component in the centre.
        dialogPane.remove(contentPanel);

        // Default page
        contentPanel = panelPageIntro;
        dialogPane.add(contentPanel, BorderLayout.CENTER);
    }

    private JPanel dialogPane;
    /**
     * Holds the page currently shown. It is only ever one of the four page panels and is compared
     * by reference to decide what Next does and how the buttons are labeled.
     */
    private JPanel contentPanel;
    private JPanel buttonBar;
    private JButton buttonBack;
    private JButton buttonNext;
    private JButton buttonCancel;
    private JPanel panelPageIntro;
    private JLabel labelIntroInstructions;
    private JRadioButton radioButtonIntroInternalOnly;
    private JRadioButton radioButtonIntroBetweenTwoIndividuals;
    private JRadioButton radioButtonIntroWithinGroup;
    private JPanel panelPageInternalOnly;
    private JLabel labelInternalOnlyInstructions;
    private JLabel labelInternalOnlyInstructions4;
    private JScrollPane scrollPaneInternalOnly1;
    /**
     * Read on finish of the internal-only page, one domain per line.
     */
    private JTextPaneWithParameterHighlight textPanelInternalOnlyDomains;
    private JScrollPane scrollPaneInternalOnly2;
    private JTextPaneWithPopupMenu textPanelInternalOnlyExample;
    private JPanel panelPageBetweenTwoIndividuals;
    private JLabel labelBetweenTwoIndividualsInstructions1;
    private JLabel labelBetweenTwoIndividualsInstructions2;
    private JLabel labelBetweenTwoIndividualsExample;
    private JScrollPane scrollPane2;
    /**
     * First person's identifiers, read on finish into addresses1 and the shared address list.
     */
    private JTextPaneWithParameterHighlight textPaneBetweenTwoIndividualsIdentifiers1;
    private JScrollPane scrollPane4;
    /**
     * Second person's identifiers, read on finish into addresses2 and the shared address list.
     */
    private JTextPaneWithParameterHighlight textPaneBetweenTwoIndividualsIdentifiers2;
    private JScrollPane scrollPane3;
    private JTextPaneWithPopupMenu textPaneBetweenTwoIndividualsExample;
    private JPanel panelPageBetweenGroup;
    private JLabel labelInternalOnlyInstructions2;
    private JLabel labelInternalOnlyInstructions5;
    private JScrollPane scrollPaneInternalOnly3;
    /**
     * Group members, one address per line, read on finish of the group page.
     */
    private JTextPaneWithParameterHighlight textPanelBetweenGroupMembers;
    private JScrollPane scrollPaneInternalOnly4;
    private JTextPaneWithPopupMenu textPanelBetweenGroupExample;
    private JPanel panel1;
    private JLabel labelBetweenGroupMembersMinimum;
    /**
     * Minimum member count for the group page, used both as the count threshold and in the tag
     * name.
     */
    private JSpinner spinnerBetweenGroupMembersMinimum;
}
