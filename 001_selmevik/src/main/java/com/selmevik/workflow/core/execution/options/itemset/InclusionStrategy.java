/*
 * Item set inclusion strategies whose toNuixString returns the constant name verbatim, with
 * getInclusionStrategy as the reverse lookup; toString takes its text from LocalizableEnumUtils.
 */
package com.selmevik.workflow.core.execution.options.itemset;

import com.selmevik.automate.utils.utils.general.LocalizableEnumUtils;

public enum InclusionStrategy {
	SELECTED_ITEMS {
		@Override
		public String toNuixString() {
			return "SELECTED_ITEMS";
		}
	}, 
	SELECTED_ITEMS_AND_DESCENDANTS {
		@Override
		public String toNuixString() {
			return "SELECTED_ITEMS_AND_DESCENDANTS";
		}
	}, 
	TOP_LEVEL_ITEMS {
		@Override
		public String toNuixString() {
			return "TOP_LEVEL_ITEMS";
		}
	}, 
	TOP_LEVEL_ITEMS_AND_DESCENDANTS {
		@Override
		public String toNuixString() {
			return "TOP_LEVEL_ITEMS_AND_DESCENDANTS";
		}
	};
	
	@Override
	public String toString() {
		return LocalizableEnumUtils.getLocalizedString(this);
	}
	
	/**
	 * Each constant overrides this; a new constant also needs a case in getInclusionStrategy, or
	 * parsing its string back gives null.
	 */
	public abstract String toNuixString();
	
	/**
	 * Exact, case-sensitive match; unknown strings give null and a null input throws
	 * NullPointerException.
	 */
	public static InclusionStrategy getInclusionStrategy(String nuixString) {
		switch (nuixString) {
		case "SELECTED_ITEMS": return InclusionStrategy.SELECTED_ITEMS;
		case "SELECTED_ITEMS_AND_DESCENDANTS": return InclusionStrategy.SELECTED_ITEMS_AND_DESCENDANTS;
		case "TOP_LEVEL_ITEMS": return InclusionStrategy.TOP_LEVEL_ITEMS;
		case "TOP_LEVEL_ITEMS_AND_DESCENDANTS": return InclusionStrategy.TOP_LEVEL_ITEMS_AND_DESCENDANTS;
		default: return null;
		}
	}
}
