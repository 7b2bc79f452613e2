/*
 * Flags a cell as invalid unless its shown text is empty or exactly "True" or "False", matched
 * case-sensitively.
 */
package com.selmevik.workflow.ui.utils.parameters.renderer;

public class ParameterBooleanCellRenderer extends ParameterCellRenderer
{
	@Override
	protected boolean isValueValid(int row)
	{
		String value = getText();
		if (value == null || value.isEmpty())
			return true;
		
		return value.equals("True") || value.equals("False"); 
	}
}
