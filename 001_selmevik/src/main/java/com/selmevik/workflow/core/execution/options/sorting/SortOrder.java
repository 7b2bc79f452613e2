/*
 * Sort orders that convert both ways between constants, fixed lowercase codes and localized
 * display names. CUSTOM has no code, so it can only be reached by display name.
 */
package com.selmevik.workflow.core.execution.options.sorting;

import com.selmevik.automate.utils.utils.general.LocalizableEnumUtils;

public enum SortOrder {
	NONE {
		public String toNuixString() {
			return "none";
		}
	},
	TOP_LEVEL_ITEM_DATE {
		public String toNuixString() {
			return "top_level_item_date";
		}
	},
	TOP_LEVEL_ITEMS_DESCENDING {
		public String toNuixString() {
			return "top_level_item_date_descending";
		}
	},
	POSITION {
		public String toNuixString() {
			return "position";
		}
	},
	CUSTOM {
		public String toNuixString() {
			return null;
		}
	};

	/**
	 * A null argument never matches, and CUSTOM is never returned because its null code cannot
	 * equal a non-null string. Any other unmatched code also returns null.
	 */
	public static SortOrder fromNuixString(String nuixString) {
		for (SortOrder sortOrder : SortOrder.values()) {
			if (nuixString != null && nuixString.equals(sortOrder.toNuixString())) return sortOrder;
		}
		return null;
	}
	
	/**
	 * Compares against toString, which is the localized name, so the input must be the displayed
	 * text. For example, a caller passing "POSITION" matches only if that is the localized name.
	 * No match returns null.
	 */
	public static SortOrder fromString(String string) {
		for (SortOrder sortOrder : SortOrder.values()) {
			if (sortOrder.toString().equals(string)) return sortOrder;
		}
		return null;
	}
	
	@Override
	public String toString() {
		return LocalizableEnumUtils.getLocalizedString(this);
	}
	
	public abstract String toNuixString();
}
