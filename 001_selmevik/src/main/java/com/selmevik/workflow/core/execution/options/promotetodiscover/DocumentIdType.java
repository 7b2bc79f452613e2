/*
 * Two ways of assigning document IDs; each constant maps to a fixed token via toConnectApiString,
 * while toString returns a localized display label.
 */
package com.selmevik.workflow.core.execution.options.promotetodiscover;

import com.selmevik.automate.utils.utils.general.LocalizableEnumUtils;

public enum DocumentIdType
{
	DISCOVER_SEQUENTIAL
	{
		@Override
		public String toConnectApiString()
		{
			return "Sequential";
		}
	},
	PRODUCTION_SET
	{
		@Override
		public String toConnectApiString()
		{
			return "Existing";
		}
	};

	@Override
	public String toString()
	{
		return LocalizableEnumUtils.getLocalizedString(this);
	}

	public abstract String toConnectApiString();
}
