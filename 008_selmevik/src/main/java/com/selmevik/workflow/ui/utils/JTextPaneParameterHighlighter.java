/*
 * Acts as the document filter of a text pane. Each insert, replace or remove goes through to the
 * document, with line feeds stripped unless multiline is on, and then a colouring pass is queued
 * on the Swing event thread. Each pass resets the text to the base style and colours every
 * brace-delimited token as a known or unknown parameter. Known names come from the designer's user
 * configuration parameters, from each ConfigurationOperation in the workflow, and from the
 * built-in check. updateField and onUndo queue the same pass.
 */
package com.selmevik.workflow.ui.utils;

import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.workflow.StaticParameter;
import com.selmevik.workflow.core.execution.operations.ConfigurationOperation;
import com.selmevik.workflow.ui.MainUi;
import com.selmevik.workflow.ui.general.DarkModeUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JTextPane;
import javax.swing.SwingUtilities;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.DocumentFilter;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyledDocument;

public class JTextPaneParameterHighlighter extends DocumentFilter implements UndoManagerCallback
{
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(JTextPaneParameterHighlighter.class);

    private JTextPane field;
    /**
     * When false, which is the default, line feeds are removed from inserted and replacing text,
     * so the content stays on one line.
     */
    private boolean hasMultiline = false;
    private StyledDocument styledDocument;
    private SimpleAttributeSet baseAttributeSet;
    private SimpleAttributeSet invalidParameter;
    private SimpleAttributeSet validParameter;

    public JTextPaneParameterHighlighter(JTextPane field)
    {
        this.field = field;

        styledDocument = field.getStyledDocument();

        baseAttributeSet = new SimpleAttributeSet();
        StyleConstants.setBold(baseAttributeSet, false);

        invalidParameter = new SimpleAttributeSet();
        StyleConstants.setForeground(invalidParameter, DarkModeUtils.getInvalidParameterForegroundColor());
        StyleConstants.setBackground(invalidParameter, DarkModeUtils.getInvalidParameterBackgroundColor());

        validParameter = new SimpleAttributeSet();
        StyleConstants.setForeground(validParameter, DarkModeUtils.getParameterForegroundColor());
    }

    @Override
    public void remove(DocumentFilter.FilterBypass fb, int offset, int length) throws BadLocationException
    {
        super.remove(fb, offset, length);
        handleTextChange();
    }

    @Override
    public void insertString(DocumentFilter.FilterBypass fb, int offset, String string, AttributeSet attr) throws BadLocationException
    {
        if(!hasMultiline)
        {
            // The regex "\\n" matches line feeds only, so a carriage return in the inserted text
            // is kept.
            super.insertString(fb, offset, string.replaceAll("\\n", ""), attr);
        }
        else
        {
            super.insertString(fb, offset, string, attr);
        }
        handleTextChange();
    }

    @Override
    public void replace(DocumentFilter.FilterBypass fb, int offset, int length, String text, AttributeSet attrs) throws BadLocationException
    {
        if(!hasMultiline)
        {
            super.replace(fb, offset, length, text.replaceAll("\\n", ""), attrs);
        }
        else
        {
            super.replace(fb, offset, length, text, attrs);
        }
        handleTextChange();
    }

    /**
     * Each edit queues its own pass, and every pass recomputes from the current text, so several
     * queued passes give the same result.
     */
    private void handleTextChange()
    {
        // Deferred so the check runs after the document change has been applied
        SwingUtilities.invokeLater(this::checkParameters);
    }

    private void checkParameters()
    {

        try{
            // Empty text needs no reset; a disabled pane is reset here but left uncoloured by the
            // return below.
            if(field != null && field.getText() != null && field.getText().length() != 0)
            {
                styledDocument.setCharacterAttributes(0, field.getText().length(), baseAttributeSet, true);
            }

            if(field == null || field.getText() == null || !field.isEnabled())
            {
                return;
            }

            String fieldText = field.getText();

            // The reluctant .*? ends each match at the first closing brace: "{a} and {b}" gives
            // "{a}" and "{b}", and "{a{b}}" gives "{a{b}". The braces stay in the group that is
            // looked up.
            Pattern pattern = Pattern.compile("(\\{.*?})");
            Matcher matcher = pattern.matcher(fieldText);
            boolean isInvalidParameter;
            Set<String> parameters = new HashSet<>();

            // The same name coming from several ConfigurationOperations is stored only once in the
            // set.
            if(MainUi.getInstance().workflowDesigner != null)
            {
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
                    // A token is invalid only when it is neither a gathered name nor a built-in
                    // one; without a designer, only the execution view's built-in check decides.
                    isInvalidParameter = !parameters.contains(matchedParameter) && !MainUi.getInstance().workflowDesigner.getExecutionContext().checkIfBuiltInParameter(matchedParameter);
                }
                else {
                    isInvalidParameter = !MainUi.getInstance().workflowExecution.getExecutionContext().checkIfBuiltInParameter(matchedParameter);
                }

                if(isInvalidParameter)
                {
                    // The false flag merges the colour over the base style; for "{abc}" at offset
                    // 3, start(1) is 3 and the length is 5.
                    styledDocument.setCharacterAttributes(matcher.start(1), matcher.end(1) - matcher.start(1), this.invalidParameter, false);
                }
                else
                {
                    styledDocument.setCharacterAttributes(matcher.start(1), matcher.end(1) - matcher.start(1), this.validParameter, false);
                }
            }
        }
        catch (Exception e2)
        {
            LOGGER.error("Unexpected error", e2);
        }
    }

    /**
     * Affects only later edits; newlines already in the text stay.
     */
    public void setMultiline(boolean value)
    {
        this.hasMultiline = value;
    }

    public void updateField()
    {
        this.handleTextChange();
    }

    @Override
    public void onUndo()
    {
        this.handleTextChange();
    }
}
