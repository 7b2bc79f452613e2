/*
 * Validates an integer cell: empty text passes, text that is not an integer fails, and otherwise
 * the value must lie within the row parameter's inclusive min and max where they are set.
 */
package com.selmevik.workflow.ui.utils.parameters.renderer;

import com.selmevik.automate.utils.utils.FormattingUtils;
import com.selmevik.automate.utils.workflow.Parameter;

public class ParameterNumberCellRenderer extends ParameterCellRenderer
{
	@Override
	protected boolean isValueValid(int row)
	// -------------------------------------
	{
		String value = getText();
		if (value == null || value.isEmpty())
			return true;
		
		if (!FormattingUtils.isInteger(value))
			return false;
		
		try
		{
			Parameter parameter = getParameter(row);
			if (parameter == null)
				return true;
			
			String max = parameter.getMax();
			String min = parameter.getMin();
			
			// A bound that does not parse as an int throws, and the catch marks the cell invalid.
			return (max == null || Integer.parseInt(value) <= Integer.parseInt(max))
			  && (min == null || Integer.parseInt(value) >= Integer.parseInt(min));
		}
		catch (Exception ignore)
		{return false;}
	}
}
