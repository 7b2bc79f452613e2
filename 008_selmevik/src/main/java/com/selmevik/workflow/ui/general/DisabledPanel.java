package com.selmevik.workflow.ui.general;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;

import javax.swing.JComponent;
import javax.swing.JPanel;

/**
 * Wraps a component so that it can be disabled as a whole. Disabling greys out and blocks every
 * component inside; enabling gives each one back the state it had before. That state is kept on
 * the components themselves, so a new wrapper around the same component restores it too.
 */
public class DisabledPanel extends JPanel
{
    private static final String ENABLED_BEFORE = "DisabledPanel.enabledBefore";

    private final JComponent component;

    public DisabledPanel(JComponent component)
    {
        super(new BorderLayout());
        this.component = component;
        add(component, BorderLayout.CENTER);
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
        setEnabled(component, enabled);
    }

    private static void setEnabled(Component component, boolean enabled)
    {
        if (component instanceof JComponent)
        {
            JComponent jComponent = (JComponent) component;
            Object enabledBefore = jComponent.getClientProperty(ENABLED_BEFORE);
            if (!enabled && enabledBefore == null)
            {
                jComponent.putClientProperty(ENABLED_BEFORE, jComponent.isEnabled());
                jComponent.setEnabled(false);
            }
            else if (enabled && enabledBefore != null)
            {
                jComponent.putClientProperty(ENABLED_BEFORE, null);
                jComponent.setEnabled((Boolean) enabledBefore);
            }
        }
        if (component instanceof Container)
        {
            for (Component child : ((Container) component).getComponents())
                setEnabled(child, enabled);
        }
    }
}
