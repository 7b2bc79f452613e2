/*
 * Combo box model that keeps its items in the list model it extends and adds one selected item,
 * which need not be among the items.
 */
package com.selmevik.workflow.ui.utils;

import java.util.Arrays;
import java.util.Collection;
import java.util.Objects;

import javax.swing.ComboBoxModel;

public class ArrayComboBoxModel<E> extends ArrayListModel<E> implements ComboBoxModel<E> {

    private E selectedItem;

    public ArrayComboBoxModel() {
    }

    public ArrayComboBoxModel(final E[] array) {
        super(Arrays.asList(array));
    }

    public ArrayComboBoxModel(final Collection<? extends E> collection) {
        addAll(collection);
    }

    @Override
    public void setSelectedItem(final Object o) {
        // Selection events fire only on a real change, compared null-safely; the range -1, -1 is
        // the combo box convention for a selection change.
        if (!Objects.equals(this.selectedItem, o)) {
            this.selectedItem = (E) o;

            this.fireContentsChanged(this, -1, -1);
        }
    }

    @Override
    public E getSelectedItem() {
        return this.selectedItem;
    }
}
