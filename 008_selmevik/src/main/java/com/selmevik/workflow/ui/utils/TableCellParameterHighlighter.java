/*
 * Table cell renderer that shows each cell's text in one reused JTextPane, copying the colours
 * chosen by the default renderer. It then colours brace-delimited tokens in the same way as the
 * text-pane highlighter: tokens that are neither designer parameter names nor built-ins are marked
 * invalid, and the rest get the parameter colour. In selected rows, valid tokens get a light grey
 * instead. Colouring happens only when a designer exists; otherwise the cell shows its text in the
 * base style.
 */
package com.selmevik.workflow.ui.utils;

import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.workflow.StaticParameter;
import com.selmevik.workflow.core.execution.operations.ConfigurationOperation;
import com.selmevik.workflow.ui.MainUi;
import com.selmevik.workflow.ui.general.DarkModeUtils;

import java.awt.Color;
import java.awt.Component;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JTable;
import javax.swing.JTextPane;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

public class TableCellParameterHighlighter extends DefaultTableCellRenderer
{
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(TableCellParameterHighlighter.class);

    /**
     * One pane serves every cell, so each call must reset its text and attributes before returning
     * it; the table paints the pane before the next cell reuses it.
     */
    private JTextPane field;
    private StyledDocument styledDocument;
    private SimpleAttributeSet baseAttributeSet;
    private SimpleAttributeSet invalidParameter;
    private SimpleAttributeSet validParameter;
    private SimpleAttributeSet validParameterHighlight;

    public TableCellParameterHighlighter()
    {
        field = new JTextPane();
        styledDocument = field.getStyledDocument();

        baseAttributeSet = new SimpleAttributeSet();
        StyleConstants.setBold(baseAttributeSet, false);

        invalidParameter = new SimpleAttributeSet();
        StyleConstants.setForeground(invalidParameter, DarkModeUtils.getInvalidParameterForegroundColor());
        StyleConstants.setBackground(invalidParameter, DarkModeUtils.getInvalidParameterBackgroundColor());

        validParameter = new SimpleAttributeSet();
        StyleConstants.setForeground(validParameter, DarkModeUtils.getParameterForegroundColor());

        validParameterHighlight = new SimpleAttributeSet();
        // A fixed light grey, not taken from DarkModeUtils, used for valid tokens in selected
        // rows.
        StyleConstants.setForeground(validParameterHighlight, new Color(228, 228, 228));
    }

    @Override
    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
    {
        // The superclass call is used only to get the colours that depend on selection and focus;
        // the label it configures is not returned.
        Component original = super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);

        // A null cell becomes empty text, which also skips the attribute reset below.
        field.setText(value == null ? "" : value.toString());
        field.setBackground(original.getBackground());
        field.setForeground(original.getForeground());
        field.setBorder(null);

        if(field != null && field.getText() != null && field.getText().length() != 0)
        {
            // Replacing all attributes clears colours left over from the previous cell drawn with
            // this pane.
            styledDocument.setCharacterAttributes(0, field.getText().length(), baseAttributeSet, true);
        }

        // Without a designer no token is coloured, and the text keeps the base style set above.
        if(MainUi.getInstance().workflowDesigner != null)
        {
            try{
                if(field == null || field.getText() == null)
                {
                    return field;
                }

                String fieldText = field.getText();

                // Uses the same reluctant brace pattern as the text-pane highlighter: "{x}{y}"
                // yields "{x}" and "{y}".
                Pattern pattern = Pattern.compile("(\\{.*?})");
                Matcher matcher = pattern.matcher(fieldText);
                boolean isInvalidParameter;
                Set<String> parameters = new HashSet<>();

                if(MainUi.getInstance().workflowDesigner != null)
                {
                    // The set is rebuilt for every rendered cell, reading the user configuration
                    // names and walking every workflow operation.
                    parameters.addAll(MainUi.getInstance().workflowDesigner.getExecutionContext().getUserConfigParameters().getNames());

                    for(int i = 0; i < MainUi.getInstance().getWorkflowDesigner().getWorkflow().operations.size(); i++)
                    {
                        if(MainUi.getInstance().workflowDesigner.getWorkflow().operations.get(i) instanceof ConfigurationOperation)
                        {
                            List<StaticParameter> userDefinedParameters = ((ConfigurationOperation) (MainUi.getInstance().workflowDesigner.getWorkflow().operations.get(i))).parameters;
                            for(StaticParameter p: userDefinedParameters)
                            {
                                parameters.add(p.getName());
                            }
                        }
                    }
                }

                while (matcher.find())
                {
                    String matchedParameter = matcher.group(1);

                    if(MainUi.getInstance().workflowDesigner != null)
                    {
                        // A token is invalid only when it is in neither the gathered set nor the
                        // built-in list.
                        isInvalidParameter = !parameters.contains(matchedParameter) && !MainUi.getInstance().workflowDesigner.getExecutionContext().checkIfBuiltInParameter(matchedParameter);
                    }
                    else {
                        isInvalidParameter = !MainUi.getInstance().workflowExecution.getExecutionContext().checkIfBuiltInParameter(matchedParameter);
                    }

                    if(isInvalidParameter)
                    {
                        styledDocument.setCharacterAttributes(matcher.start(1), matcher.end(1) - matcher.start(1), this.invalidParameter, false);
                    }
                    else
                    {
                        // Selected rows take the light grey in place of the parameter colour;
                        // invalid tokens look the same whether selected or not.
                        if(isSelected)
                        {
                            styledDocument.setCharacterAttributes(matcher.start(1), matcher.end(1) - matcher.start(1), this.validParameterHighlight, false);
                        }
                        else
                        {
                            styledDocument.setCharacterAttributes(matcher.start(1), matcher.end(1) - matcher.start(1), this.validParameter, false);
                        }

                    }
                }
            }
            catch (Exception e2)
            {
                LOGGER.error("Unexpected error", e2);
            }
        }

        return field;
    }


}
