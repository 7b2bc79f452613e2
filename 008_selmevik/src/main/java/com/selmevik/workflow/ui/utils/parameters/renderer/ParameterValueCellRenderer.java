/*
 * Hands validation to the owning operation's check for the row and treats an
 * IllegalArgumentException as invalid, so setOperation must have been called first.
 */
package com.selmevik.workflow.ui.utils.parameters.renderer;

public class ParameterValueCellRenderer extends ParameterCellRenderer
{
	@Override
	protected boolean isValueValid(int row)
	// -------------------------------------
	{
		try
		{
			operation.checkIfParameterIsValid(row);
			return true;
		}
		catch (IllegalArgumentException exception)
		{return false;}
	}
}
