/*
 * Five actions that can be requested on a search index; toString returns a localized label through
 * LocalizableEnumUtils.
 */
package com.selmevik.workflow.core.execution.options.relativity.restv1;

import com.selmevik.automate.utils.utils.general.LocalizableEnumUtils;

public enum RelativityDtSearchIndexAction
{
	FULL, INCREMENTAL, ACTIVATE, COMPRESS, DEACTIVATE;

	@Override
	public String toString()
	{
		return LocalizableEnumUtils.getLocalizedString(this);
	}
}
