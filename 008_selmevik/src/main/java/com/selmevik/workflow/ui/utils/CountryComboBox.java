/*
 * Filterable combo box of the two-letter ISO country codes from Locale, preselecting the default
 * locale's country code; the selection is read and set as that code string.
 */
package com.selmevik.workflow.ui.utils;

import com.jidesoft.converter.DefaultObjectConverter;
import com.nuix.swing.combobox.FilterableListExComboBox;

import java.util.Locale;

public class CountryComboBox extends FilterableListExComboBox {

    public CountryComboBox() {
        super(new ArrayComboBoxModel<>(Locale.getISOCountries()), new DefaultObjectConverter());
        this.setSelectedCountry(Locale.getDefault().getCountry());
    }

    public String getSelectedCountry() {
        return (String) this.getSelectedItem();
    }

    public void setSelectedCountry(final String country) {
        this.setSelectedItem(country);
    }
}
