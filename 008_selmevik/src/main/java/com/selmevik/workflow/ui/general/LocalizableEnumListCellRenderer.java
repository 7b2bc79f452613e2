package com.selmevik.workflow.ui.general;

import com.selmevik.automate.utils.utils.general.LocalizableEnumUtils;

import java.awt.Component;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

/**
 * Shows an enum constant by its localized text ("EnumSimpleName.CONSTANT" in WorkflowText). A
 * constant without one (the lookup gives back the key) shows its own toString; other values keep
 * the default rendering.
 */
public class LocalizableEnumListCellRenderer extends DefaultListCellRenderer
{
    @Override
    public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus)
    {
        if (value instanceof Enum)
        {
            Enum<?> constant = (Enum<?>) value;
            String text = LocalizableEnumUtils.getLocalizedString(constant);
            value = text.equals(constant.getDeclaringClass().getSimpleName() + "." + constant.name()) ? constant.toString() : text;
        }
        return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
    }
}
