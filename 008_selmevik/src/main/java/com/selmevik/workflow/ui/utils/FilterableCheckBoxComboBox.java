/*
 * Check box combo box whose popup is a filterable chooser panel.
 */
package com.selmevik.workflow.ui.utils;

import com.jidesoft.combobox.CheckBoxListExComboBox;
import com.jidesoft.combobox.MultiSelectListChooserPanel;
import com.jidesoft.converter.ConverterContext;
import com.jidesoft.converter.ObjectConverter;
import com.jidesoft.converter.StringConverter;
import com.nuix.swing.combobox.FilterableCheckBoxListChooserPanel;

import javax.swing.ComboBoxModel;

public class FilterableCheckBoxComboBox extends CheckBoxListExComboBox {

    protected MultiSelectListChooserPanel createListChooserPanel(ComboBoxModel comboBoxModel, Class<?> clazz, ConverterContext converterContext) {
        // Items are converted with a new StringConverter, while the model, element class,
        // converter context and the combo box's default OK and cancel actions pass through.
        return new FilterableCheckBoxListChooserPanel(comboBoxModel, (Class) clazz, (ObjectConverter) new StringConverter(), converterContext, getDefaultOKAction(), getDefaultCancelAction());
    }
}
