/*
 * Three API variants selectable as an option; toString returns a localized label through
 * LocalizableEnumUtils.
 */
package com.selmevik.workflow.core.execution.options.relativity;

import com.selmevik.automate.utils.utils.general.LocalizableEnumUtils;

public enum RelativityRestVersion
{
	RSAPI,
	REST_V1,
	REST_SERVER_2021;

	@Override
	public String toString()
	{
		return LocalizableEnumUtils.getLocalizedString(this);
	}
}
