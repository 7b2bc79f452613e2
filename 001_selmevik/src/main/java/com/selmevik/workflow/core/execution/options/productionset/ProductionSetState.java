/*
 * Three production set states, whose toString returns a localized label instead of the constant
 * name.
 */
package com.selmevik.workflow.core.execution.options.productionset;

import com.selmevik.automate.utils.utils.general.LocalizableEnumUtils;

public enum ProductionSetState
{
	FROZEN,
	UNFROZEN,
	FROZEN_AND_UNFROZEN;

	@Override
	public String toString()
	{
		return LocalizableEnumUtils.getLocalizedString(this);
	}
}
