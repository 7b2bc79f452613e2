/*
 * A one-method hook that the parameter highlighter implements to queue its colouring again.
 */
package com.selmevik.workflow.ui.utils;

public interface UndoManagerCallback
{
    void onUndo();
}
