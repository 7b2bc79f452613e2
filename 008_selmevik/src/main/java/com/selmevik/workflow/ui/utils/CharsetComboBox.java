/*
 * Filterable combo box of the charset names available to the JVM, in the sorted order of
 * Charset.availableCharsets. It preselects the default charset's name, and the selection is read
 * and set as that name string.
 */
package com.selmevik.workflow.ui.utils;

import com.jidesoft.converter.DefaultObjectConverter;
import com.nuix.swing.combobox.FilterableListExComboBox;

import java.nio.charset.Charset;

public class CharsetComboBox extends FilterableListExComboBox {

    public CharsetComboBox() {
        super(new ArrayComboBoxModel<>(Charset.availableCharsets().keySet()), new DefaultObjectConverter());
        this.setSelectedCharset(Charset.defaultCharset().name());
    }

    public String getSelectedCharset() {
        return (String) this.getSelectedItem();
    }

    public void setSelectedCharset(final String charset) {
        this.setSelectedItem(charset);
    }
}
