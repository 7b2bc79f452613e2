/*
 * Swing list model backed by an ArrayList. Each mutator changes the list first and then fires the
 * matching added, changed or removed interval, so listeners read the updated contents. Callers get
 * elements, indexes or a copy of the list, never the list itself.
 */
package com.selmevik.workflow.ui.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.swing.AbstractListModel;

public class ArrayListModel<E> extends AbstractListModel<E> {

    private List<E> delegate = new ArrayList<>();

    public ArrayListModel() {
    }

    public ArrayListModel(final Collection<? extends E> collection) {
        this.delegate.addAll(collection);
    }

    @Override
    public E getElementAt(final int index) {
        return this.delegate.get(index);
    }

    public List<E> getElements() {
        return new ArrayList<>(this.delegate);
    }

    public int indexOf(final E element) {
        return this.delegate.indexOf(element);
    }

    public final boolean contains(final E element) {
        return indexOf(element) != -1;
    }

    @Override
    public int getSize() {
        return this.delegate.size();
    }

    public final boolean isEmpty() {
        return getSize() == 0;
    }

    public void add(final E element) {
        add(this.getSize(), element);
    }

    public void add(final int position, final E element) {
        this.delegate.add(position, element);
        this.fireIntervalAdded(this, position, position);
    }

    public void set(final int position, final E element) {
        this.delegate.set(position, element);
        this.fireContentsChanged(this, position, position);
    }

    public void remove(final E element) {
        // An element that is not in the list gives index -1, which ArrayList.remove rejects with
        // IndexOutOfBoundsException before any event fires.
        remove(this.delegate.indexOf(element));
    }

    public E remove(final int position) {
        final E element = this.delegate.remove(position);
        this.fireIntervalRemoved(this, position, position);
        return element;
    }

    public void copyInto(final E[] array) {
        // ArrayList.toArray fills the given array only when it holds at least getSize() elements;
        // otherwise the copy goes into a new array that is discarded here.
        this.delegate.toArray(array);
    }

    public void addAll(final Collection<? extends E> collection) {
        if (!collection.isEmpty()) {
            // Positions are taken before the list grows: with 3 items and 2 added, the event
            // covers 3 to 4.
            final int firstItemPosition = this.delegate.size();
            final int lastItemPosition = firstItemPosition + collection.size() - 1;

            this.delegate.addAll(collection);

            this.fireIntervalAdded(this, firstItemPosition, lastItemPosition);
        }
    }

    public void removeAll() {
        if (!isEmpty()) {
            // The size is read before clearing, since it is zero afterwards: 4 items give a
            // removed range of 0 to 3.
            final int lastItemPosition = getSize() - 1;

            this.delegate.clear();

            this.fireIntervalRemoved(this, 0, lastItemPosition);
        }
    }
}
