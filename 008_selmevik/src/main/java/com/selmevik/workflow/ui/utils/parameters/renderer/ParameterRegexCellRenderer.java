/*
 * Marks the cell invalid when its shown text fails FormattingUtils.safeIsRegexValid.
 */
package com.selmevik.workflow.ui.utils.parameters.renderer;

import com.selmevik.automate.utils.utils.FormattingUtils;

public class ParameterRegexCellRenderer extends ParameterCellRenderer
{
	@Override
	protected boolean isValueValid(int row)
	// -------------------------------------
	{
		return FormattingUtils.safeIsRegexValid(getText());
	}
}
