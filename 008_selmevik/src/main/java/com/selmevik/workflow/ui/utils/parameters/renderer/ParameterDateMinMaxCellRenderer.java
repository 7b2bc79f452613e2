/*
 * Shows a row parameter's date range in place of the cell value, and flags the cell when both
 * bounds are set but min is not strictly before max. The base renderer calls setValue after its
 * own text is set, then checks the result with isValueValid.
 */
package com.selmevik.workflow.ui.utils.parameters.renderer;

import com.selmevik.automate.utils.workflow.Parameter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class ParameterDateMinMaxCellRenderer extends ParameterCellRenderer
{
	private final SimpleDateFormat simpleDateFormat;
	
	public ParameterDateMinMaxCellRenderer(String pattern)
	// ----------------------------------------------
	{
		simpleDateFormat = new SimpleDateFormat(pattern);
		simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	}
	
	@Override
	protected void setValue(Object value, int row, int column)
	// -------------------------------------------------------
	{
		// With no parameter, the text already set by the base renderer stays as it is.
		Parameter parameter = getParameter(row);
		if (parameter != null)
		{
			String max = parameter.getMax();
			String min = parameter.getMin();
			
			// Bounds are epoch-millisecond strings formatted in UTC, and a missing side shows as
			// ":", so a min alone gives "[<min date> TO :]"; with neither bound the cell is
			// blanked.
			if (max != null || min != null)
				setValue("[" + (min != null ? simpleDateFormat.format(new Date(Long.parseLong(min))) : ":") + " TO "
				  + (max != null ? simpleDateFormat.format(new Date(Long.parseLong(max))) : ":") + "]");
			else
				setValue("");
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
			
			// Equal bounds count as invalid, and a bound that is not a number throws into the
			// catch.
			return Long.parseLong(min) < Long.parseLong(max);
		}
		catch (Exception ignore)
		{return false;}
	}
}
