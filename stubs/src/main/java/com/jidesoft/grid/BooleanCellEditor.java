// Stand-in for the commercial JIDE widget com.jidesoft.grid.BooleanCellEditor (no registry serves it): plain Swing, only the members the designer calls.
package com.jidesoft.grid;

import javax.swing.DefaultCellEditor;
import javax.swing.JCheckBox;
import javax.swing.SwingConstants;

/**
 * A plain Swing table cell editor with a centred check box; its value is a Boolean.
 */
public class BooleanCellEditor extends DefaultCellEditor {

    public BooleanCellEditor() {
        super(new JCheckBox());
        ((JCheckBox) getComponent()).setHorizontalAlignment(SwingConstants.CENTER);
    }
}
