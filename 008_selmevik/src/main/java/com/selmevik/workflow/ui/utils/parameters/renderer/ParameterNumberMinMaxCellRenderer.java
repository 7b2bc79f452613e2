/*
 * Shows a row parameter's integer range as "[min TO max]" in place of the cell value, and flags
 * the cell when both bounds are set but min is not below max.
 */
package com.selmevik.workflow.ui.utils.parameters.renderer;

import com.selmevik.automate.utils.workflow.Parameter;

public class ParameterNumberMinMaxCellRenderer extends ParameterCellRenderer
{
	@Override
	protected void setValue(Object value, int row, int column)
	// -------------------------------------------------------
	{
		Parameter parameter = getParameter(row);
		if (parameter != null)
		{
			String max = parameter.getMax();
			String min = parameter.getMin();
			
			// A missing side shows as ":", so a min of 5 alone gives "[5 TO :]"; with no bounds
			// the base renderer's text is kept, unlike the date variant.
			if (max != null || min != null)
				setValue("[" + (min != null ? min : ":") + " TO "
				  + (max != null ? max : ":") + "]");
		}
	}
	
	@Override
	protected boolean isValueValid(int row)
	// -------------------------------------
	{
		try
		{
			Parameter parameter = getParameter(row);
			if (parameter == null)
				return true;
			
			String max = parameter.getMax();
			String min = parameter.getMin();
			
			if (max == null || min == null)
				return true;
			
			return Integer.parseInt(min) < Integer.parseInt(max);
		}
		catch (Exception ignore)
		{return false;}
	}
}
