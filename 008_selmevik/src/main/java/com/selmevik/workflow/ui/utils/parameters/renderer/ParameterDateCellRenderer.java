/*
 * Validates a date cell by parsing its shown text with the constructor's pattern and checking the
 * result against the row parameter's bounds; empty text or a missing parameter counts as valid.
 */
package com.selmevik.workflow.ui.utils.parameters.renderer;

import com.selmevik.automate.utils.workflow.Parameter;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

public class ParameterDateCellRenderer extends ParameterCellRenderer
{
	private final SimpleDateFormat simpleDateFormat;
	
	public ParameterDateCellRenderer(String pattern)
	// ----------------------------------------------
	{
		simpleDateFormat = new SimpleDateFormat(pattern);
		// UTC makes the parsed milliseconds the same whatever the host time zone.
		simpleDateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
	}
	
	@Override
	protected boolean isValueValid(int row)
	// -------------------------------------
	{
		String value = getText();
		if (value == null || value.isEmpty())
			return true;
		
		try
		{
			Parameter parameter = getParameter(row);
			if (parameter == null)
				return true;
			
			String max = parameter.getMax();
			String min = parameter.getMin();
			
			long date = simpleDateFormat.parse(value).getTime();
			
			// Bounds are epoch-millisecond strings and inclusive at both ends; a date or bound
			// that fails to parse throws into the catch, so the cell is marked invalid.
			return (min == null || date >= Long.parseLong(min))
			  && (max == null || date <= Long.parseLong(max));
		}
		catch (Exception ignore)
		{return false;}
	}
}
