/*
 * Two sort directions, each carrying a localized display name from toString and a fixed short code
 * from toNuixString.
 */
package com.selmevik.workflow.core.execution.options.sorting;

import com.selmevik.automate.utils.utils.general.LocalizableEnumUtils;

public enum SortDirection {
	ASCENDING {
		public String toNuixString() {
			return "ASC";
		}
	},
	DESCENDING{
		public String toNuixString() {
			return "DESC";
		}
	};
	
	
	@Override
	public String toString() {
		return LocalizableEnumUtils.getLocalizedString(this);
	}
	
	/**
	 * Each constant overrides this: ASCENDING gives ASC and DESCENDING gives DESC.
	 */
	public abstract String toNuixString();
}
