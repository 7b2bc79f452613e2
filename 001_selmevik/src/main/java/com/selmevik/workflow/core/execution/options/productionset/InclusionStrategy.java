/*
 * Enumerates four ways of choosing the items for a production set; each constant returns its own
 * fixed lowercase token from toNuixString, while toString gives a localized label for display.
 */
package com.selmevik.workflow.core.execution.options.productionset;

import com.selmevik.automate.utils.utils.general.LocalizableEnumUtils;

public enum InclusionStrategy
{
	SELECTED_ITEMS
	{
		@Override
		public String toNuixString()
		{
			return "items";
		}
	},
	SELECTED_ITEMS_AND_DESCENDANTS
	{
		@Override
		public String toNuixString()
		{
			return "items_and_descendants";
		}
	},
	TOP_LEVEL_ITEMS
	{
		@Override
		public String toNuixString()
		{
			return "top_level_items";
		}
	},
	TOP_LEVEL_ITEMS_AND_DESCENDANTS
	{
		@Override
		public String toNuixString()
		{
			return "top_level_items_and_descendants";
		}
	};

	@Override
	public String toString()
	{
		return LocalizableEnumUtils.getLocalizedString(this);
	}

	/**
	 * Each constant supplies its own literal, so any new constant must define its token too.
	 */
	public abstract String toNuixString();
}
