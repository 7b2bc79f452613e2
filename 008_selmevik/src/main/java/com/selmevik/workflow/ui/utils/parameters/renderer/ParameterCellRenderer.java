package com.selmevik.workflow.ui.utils.parameters.renderer;

import com.selmevik.automate.utils.workflow.Parameter;
import com.selmevik.workflow.core.execution.operations.ConfigurationOperation;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.table.DefaultTableCellRenderer;

public abstract class ParameterCellRenderer extends DefaultTableCellRenderer
{
	protected ConfigurationOperation operation;
	
	/**
	 * Called when a new cell is displayed on the table.
	 */
	@Override
	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus,
	  int row, int column)
	// -------------------------------------------------------------------------------------------
	{
		// Reset colors
		setForeground(null);
		// A null color clears the stored unselected color, so super falls back to the table's
		// colors. Without this, a shared renderer would keep an earlier invalid row's red.
		setBackground(null);
		
		super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		// This runs after super so a subclass's text replaces the default. It must run before the
		// validity check, because isValueValid reads getText().
		setValue(value, row, column);
		
		if (!isValueValid(row))
		{
			// Override colors if value is invalid
			if (isSelected)
			{
				setBackground(new Color(150, 0, 0));
				setForeground(Color.white);
			}
			else
			{
				// This tints the normal background toward red. For example, white (255,255,255)
				// becomes (255,240,240). Each channel is clamped at 0 so dark themes cannot go
				// negative.
				setBackground(new Color(
				  getBackground().getRed(),
				  Math.max(0, getBackground().getGreen() - 15),
				  Math.max(0, getBackground().getBlue() - 15)));
				setForeground(new Color(210, 0, 0));
			}
		}
		
		return this;
	}
	
	/**
	 * Sets the ConfigurationOperation that owns this cell
	 * @param operation {@link ConfigurationOperation}
	 */
	public void setOperation(ConfigurationOperation operation)
	// -------------------------------------------------------
	{
		this.operation = operation;
	}
	
	/**
	 * Checks if the value in the row is valid.
	 * @param row row of the parameter
	 * @return true if the value is valid
	 */
	protected boolean isValueValid(int row)
	// ------------------------------------
	{
		return true;
	}
	
	/**
	 * Sets the value of the cell.
	 * @param value value
	 * @param row row index of the parameter
	 * @param column column index of the parameter
	 */
	protected void setValue(Object value, int row, int column)
	// -------------------------------------------------------
	{
		super.setValue(value);
	}
	
	/**
	 * @param row row of the parameter
	 * @return the parameter in the row.
	 */
	protected Parameter getParameter(int row)
	// ---------------------------------------
	{
		// Returns null when there is no operation, no parameter list, or the row is past its end.
		// Subclasses treat null as valid.
		if (operation == null || operation.parameters == null || operation.parameters.size() <= row)
			return null;
		
		return operation.parameters.get(row);
	}
}
