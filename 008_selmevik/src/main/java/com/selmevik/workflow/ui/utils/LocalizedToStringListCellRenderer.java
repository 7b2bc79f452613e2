/*
 * Renders each list item using the result of a public no-argument toLocalizedString method found
 * through reflection. It falls back to the value's ordinary rendering when the value is null or
 * the method is missing, cannot be accessed, or throws.
 */
package com.selmevik.workflow.ui.utils;

import java.awt.Component;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

public class LocalizedToStringListCellRenderer<T> extends DefaultListCellRenderer
{
    @Override
    public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus)
    {
        if(value != null)
        {
            try
            {
                // getMethod finds only public methods, including inherited ones, so a non-public
                // toLocalizedString is not used.
                Method toLocalizedStringMethod = value.getClass().getMethod("toLocalizedString");
                String result = (String) toLocalizedStringMethod.invoke(value);
                return super.getListCellRendererComponent(list, result, index, isSelected, cellHasFocus);
            }
            catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e)
            {

            }
        }

        return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
    }
}
