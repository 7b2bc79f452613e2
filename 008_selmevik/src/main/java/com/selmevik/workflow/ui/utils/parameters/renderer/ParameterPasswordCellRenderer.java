package com.selmevik.workflow.ui.utils.parameters.renderer;

/**
 * Renders a protected or masked parameter value hidden: a non-empty value shows as a fixed row of
 * dots, so neither the text nor its length shows.
 */
public class ParameterPasswordCellRenderer extends ParameterCellRenderer
{
	@Override
	protected void setValue(Object value, int row, int column)
	{
		super.setValue(value == null || value.toString().isEmpty() ? "" : "\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022");
	}
}
