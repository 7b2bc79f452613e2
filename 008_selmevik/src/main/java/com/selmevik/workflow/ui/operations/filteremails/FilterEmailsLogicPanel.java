/*
 * Builds a Swing editor panel for the logic of a filter-emails operation, arranging its controls
 * in one row of vertical groups split by thin separators, using a JGoodies FormLayout. The
 * constructor runs initComponents, which creates each widget, reads its caption from the
 * WorkflowUiText resource bundle, places it by column and row, and binds the radio buttons into
 * three ButtonGroups. After that the constructor makes the list text pane multiline. All widgets
 * live in private fields, and the class offers no method beyond its constructor.
 */
package com.selmevik.workflow.ui.operations.filteremails;

import com.jgoodies.forms.factories.CC;
import com.jgoodies.forms.layout.FormLayout;
import com.selmevik.workflow.ui.utils.JTextPaneWithParameterHighlight;

import java.util.ResourceBundle;

import javax.swing.ButtonGroup;
import javax.swing.JPanel;

/**
 * Logic editor for the Filter Emails operation.
 *
 */
public class FilterEmailsLogicPanel extends JPanel {

    /**
     * Creates new form FilterEmailsLogicPanel
     */
    public FilterEmailsLogicPanel() {
        initComponents();
        // This must come after initComponents, because textPaneList is only created there; calling
        // it first would throw a NullPointerException.
        textPaneList.setMultiline(true);
    }

    private void initComponents() {
		// ResourceBundle.getBundle throws MissingResourceException if the bundle is not found, and
		// each getString below throws the same exception for a missing key, so constructing the
		// panel fails on any absent caption.
		ResourceBundle bundle = ResourceBundle.getBundle("internationalization.WorkflowUiText");

        labelSelect = new javax.swing.JLabel();
        separator1 = new javax.swing.JSeparator();
        radioButtonCountAny = new javax.swing.JRadioButton();
        separator3 = new javax.swing.JSeparator();
        radioButtonAddressEmail = new javax.swing.JRadioButton();
        separator4 = new javax.swing.JSeparator();
        labelFrom = new javax.swing.JLabel();
        separator5 = new javax.swing.JSeparator();
        checkBoxFieldTo = new javax.swing.JCheckBox();
        separator6 = new javax.swing.JSeparator();
        labelfields = new javax.swing.JLabel();
        separator7 = new javax.swing.JSeparator();
        radioButtonInclusionAreIn = new javax.swing.JRadioButton();
        scrollPaneList = new javax.swing.JScrollPane();
        textPaneList = new JTextPaneWithParameterHighlight();
        radioButtonCountAll = new javax.swing.JRadioButton();
        radioButtonAddressDomain = new javax.swing.JRadioButton();
        checkBoxFieldFrom = new javax.swing.JCheckBox();
        radioButtonCountAtLeast = new javax.swing.JRadioButton();
        spinnerCountAtLeast = new javax.swing.JSpinner();
        radioButtonAddressDisplayName = new javax.swing.JRadioButton();
        checkBoxFieldCc = new javax.swing.JCheckBox();
        radioButtonInclusionAreNotIn = new javax.swing.JRadioButton();
        radioButtonCountAtMost = new javax.swing.JRadioButton();
        spinnerCountAtMost = new javax.swing.JSpinner();
        radioButtonAddressFull = new javax.swing.JRadioButton();
        checkBoxFieldBcc = new javax.swing.JCheckBox();
        radioButtonCountNo = new javax.swing.JRadioButton();
        checkBoxListOrEmpty = new javax.swing.JCheckBox();

        // The column spec gives 29 columns: odd columns 1, 5, 7, 11, 15, 19, 23, 27 and 29 hold
        // content; even columns are gaps; and the 1dlu columns 3, 9, 13, 17, 21 and 25 hold the
        // vertical separators. Only column 29 grows, with a minimum of 100dlu, so extra width goes
        // to the list editor. The row spec gives nine rows: odd rows 1 to 9 hold content, and even
        // rows are gaps.
        setLayout(new FormLayout("default, $lcgap, 1dlu, 2*($lcgap, default), $lcgap, " +
            "1dlu, $lcgap, default, $lcgap, 1dlu, $lcgap, default, $lcgap, 1dlu, $lcgap, " +
            "default, $lcgap, 1dlu, $lcgap, default, $lcgap, 1dlu, $lcgap, default, $lcgap, " +
            "[100dlu,default]:grow", "4*(default, $lgap), default"));

        /* Select */

        labelSelect.setText(bundle.getString("FilterEmailsLogicPanel.labelSelect.text")); // NOI18N
        // Spanning rows 1 to 9 lets the label cover the full height of the five count options
        // beside it.
        add(labelSelect, CC.xywh(1, 1, 1, 9));

        separator1.setOrientation(javax.swing.SwingConstants.VERTICAL);
        // Each group is closed off by a separator in a 1dlu column that spans all nine rows.
        add(separator1, CC.xywh(3, 1, 1, 9));

        radioButtonCountAny.setText(bundle.getString("FilterEmailsLogicPanel.radioButtonCountAny.text")); // NOI18N
        add(radioButtonCountAny, CC.xy(5, 1));

        radioButtonCountAll.setText(bundle.getString("FilterEmailsLogicPanel.radioButtonCountAll.text")); // NOI18N
        add(radioButtonCountAll, CC.xy(5, 3));

        radioButtonCountAtLeast.setText(bundle.getString("FilterEmailsLogicPanel.radioButtonCountAtLeast.text")); // NOI18N
        add(radioButtonCountAtLeast, CC.xy(5, 5));
        // The spinner sits in column 7 on the same row as its radio button. A JSpinner built with
        // no arguments uses an unbounded number model starting at 0, and nothing here links its
        // enabled state to the radio button.
        add(spinnerCountAtLeast, CC.xy(7, 5));

        radioButtonCountAtMost.setText(bundle.getString("FilterEmailsLogicPanel.radioButtonCountAtMost.text")); // NOI18N
        add(radioButtonCountAtMost, CC.xy(5, 7));
        add(spinnerCountAtMost, CC.xy(7, 7));

        radioButtonCountNo.setText(bundle.getString("FilterEmailsLogicPanel.radioButtonCountNo.text")); // NOI18N
        // The fifth count option fills row 9, the last content row.
        add(radioButtonCountNo, CC.xy(5, 9));

        /* Address Filter */

        separator3.setOrientation(javax.swing.SwingConstants.VERTICAL);
        add(separator3, CC.xywh(9, 1, 1, 9));

        radioButtonAddressEmail.setText(bundle.getString("FilterEmailsLogicPanel.radioButtonAddressEmail.text")); // NOI18N
        // The address options take rows 1, 3, 5 and 7 of column 11, leaving row 9 empty in that
        // column.
        add(radioButtonAddressEmail, CC.xy(11, 1));

        radioButtonAddressDomain.setText(bundle.getString("FilterEmailsLogicPanel.radioButtonAddressDomain.text")); // NOI18N
        add(radioButtonAddressDomain, CC.xy(11, 3));

        radioButtonAddressDisplayName.setText(bundle.getString("FilterEmailsLogicPanel.radioButtonAddressDisplayName.text")); // NOI18N
        add(radioButtonAddressDisplayName, CC.xy(11, 5));

        radioButtonAddressFull.setText(bundle.getString("FilterEmailsLogicPanel.radioButtonAddressFull.text")); // NOI18N
        add(radioButtonAddressFull, CC.xy(11, 7));

        /* Field Filter */

        separator4.setOrientation(javax.swing.SwingConstants.VERTICAL);
        add(separator4, CC.xywh(13, 1, 1, 9));

        labelFrom.setText(bundle.getString("FilterEmailsLogicPanel.labelFrom.text")); // NOI18N
        // Like labelSelect, this label spans all rows and sits between the separators in columns
        // 13 and 17.
        add(labelFrom, CC.xywh(15, 1, 1, 9));

        separator5.setOrientation(javax.swing.SwingConstants.VERTICAL);
        add(separator5, CC.xywh(17, 1, 1, 9));

        checkBoxFieldTo.setText(bundle.getString("FilterEmailsLogicPanel.checkBoxFieldTo.text")); // NOI18N
        // The field check boxes are not put into any ButtonGroup, so any combination can be
        // ticked, including none.
        add(checkBoxFieldTo, CC.xy(19, 1));

        checkBoxFieldFrom.setText(bundle.getString("FilterEmailsLogicPanel.checkBoxFieldFrom.text")); // NOI18N
        add(checkBoxFieldFrom, CC.xy(19, 3));

        checkBoxFieldCc.setText(bundle.getString("FilterEmailsLogicPanel.checkBoxFieldCc.text")); // NOI18N
        add(checkBoxFieldCc, CC.xy(19, 5));

        checkBoxFieldBcc.setText(bundle.getString("FilterEmailsLogicPanel.checkBoxFieldBcc.text")); // NOI18N
        add(checkBoxFieldBcc, CC.xy(19, 7));

        /* List */

        separator6.setOrientation(javax.swing.SwingConstants.VERTICAL);
        add(separator6, CC.xywh(21, 1, 1, 9));

        labelfields.setText(bundle.getString("FilterEmailsLogicPanel.labelfields.text")); // NOI18N
        add(labelfields, CC.xywh(23, 1, 1, 9));

        separator7.setOrientation(javax.swing.SwingConstants.VERTICAL);
        add(separator7, CC.xywh(25, 1, 1, 9));

        radioButtonInclusionAreIn.setText(bundle.getString("FilterEmailsLogicPanel.radioButtonInclusionAreIn.text")); // NOI18N
        // The two inclusion choices split the height: this one covers rows 1 to 3, and the next
        // covers rows 5 to 7.
        add(radioButtonInclusionAreIn, CC.xywh(27, 1, 1, 3));

        radioButtonInclusionAreNotIn.setText(bundle.getString("FilterEmailsLogicPanel.radioButtonInclusionAreNotIn.text")); // NOI18N
        add(radioButtonInclusionAreNotIn, CC.xywh(27, 5, 1, 3));

        scrollPaneList.setViewportView(textPaneList);
        // The scroll pane spans rows 1 to 7 of the growing column, which leaves row 9 free for the
        // check box below it.
        add(scrollPaneList, CC.xywh(29, 1, 1, 7));

        checkBoxListOrEmpty.setText(bundle.getString("FilterEmailsLogicPanel.checkBoxListOrEmpty.text")); // NOI18N
        add(checkBoxListOrEmpty, CC.xy(29, 9));

        // A ButtonGroup allows at most one selected button, and no button is selected at start
        // because setSelected is never called. The groups are local variables, and the buttons
        // keep them reachable through their models.
        ButtonGroup buttonGroupCount = new ButtonGroup();
        buttonGroupCount.add(radioButtonCountAny);
        buttonGroupCount.add(radioButtonCountAll);
        buttonGroupCount.add(radioButtonCountAtLeast);
        buttonGroupCount.add(radioButtonCountAtMost);
        buttonGroupCount.add(radioButtonCountNo);

        // The second group keeps exactly one address form chosen at a time once the user picks
        // one.
        ButtonGroup buttonGroupAddress = new ButtonGroup();
        buttonGroupAddress.add(radioButtonAddressEmail);
        buttonGroupAddress.add(radioButtonAddressDomain);
        buttonGroupAddress.add(radioButtonAddressDisplayName);
        buttonGroupAddress.add(radioButtonAddressFull);

        // Are-in and are-not-in exclude each other within this two-button group.
        ButtonGroup buttonGroupInclusion = new ButtonGroup();
        buttonGroupInclusion.add(radioButtonInclusionAreIn);
        buttonGroupInclusion.add(radioButtonInclusionAreNotIn);

    }

    /**
     * These fields are null until initComponents assigns them, and the constructor is the only
     * caller.
     */
    private javax.swing.JCheckBox checkBoxFieldBcc;
    private javax.swing.JCheckBox checkBoxFieldCc;
    private javax.swing.JCheckBox checkBoxFieldFrom;
    private javax.swing.JCheckBox checkBoxFieldTo;
    private javax.swing.JCheckBox checkBoxListOrEmpty;
    private javax.swing.JLabel labelFrom;
    private javax.swing.JLabel labelSelect;
    private javax.swing.JLabel labelfields;
    private javax.swing.JRadioButton radioButtonAddressDisplayName;
    private javax.swing.JRadioButton radioButtonAddressDomain;
    private javax.swing.JRadioButton radioButtonAddressEmail;
    private javax.swing.JRadioButton radioButtonAddressFull;
    private javax.swing.JRadioButton radioButtonCountAll;
    private javax.swing.JRadioButton radioButtonCountAny;
    private javax.swing.JRadioButton radioButtonCountAtLeast;
    private javax.swing.JRadioButton radioButtonCountAtMost;
    private javax.swing.JRadioButton radioButtonCountNo;
    private javax.swing.JRadioButton radioButtonInclusionAreIn;
    private javax.swing.JRadioButton radioButtonInclusionAreNotIn;
    private javax.swing.JScrollPane scrollPaneList;
    private javax.swing.JSeparator separator1;
    private javax.swing.JSeparator separator3;
    private javax.swing.JSeparator separator4;
    private javax.swing.JSeparator separator5;
    private javax.swing.JSeparator separator6;
    private javax.swing.JSeparator separator7;
    private javax.swing.JSpinner spinnerCountAtLeast;
    private javax.swing.JSpinner spinnerCountAtMost;
    /**
     * textPaneList is declared with its concrete type rather than JTextPane, because setMultiline
     * is called on it in the constructor.
     */
    private com.selmevik.workflow.ui.utils.JTextPaneWithParameterHighlight textPaneList;
}
