/*
 * Filterable combo box that lists the two-letter ISO 639 language codes and preselects the default
 * locale's language; the selection is read and set as a plain code string.
 */
package com.selmevik.workflow.ui.utils;

import com.jidesoft.converter.DefaultObjectConverter;
import com.nuix.swing.combobox.FilterableListExComboBox;

import java.util.Locale;

public class LanguageComboBox extends FilterableListExComboBox
{
    public LanguageComboBox()
    {
        super(new ArrayComboBoxModel<>(Locale.getISOLanguages()), new DefaultObjectConverter());
        setSelectedLanguage(Locale.getDefault().getLanguage());
    }

    public String getSelectedLanguage()
    {
        return (String) getSelectedItem();
    }

    public void setSelectedLanguage(String language)
    {
        setSelectedItem(language);
    }
}
