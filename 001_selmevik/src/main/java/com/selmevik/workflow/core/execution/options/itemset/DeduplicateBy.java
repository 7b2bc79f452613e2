/*
 * Item set deduplication scope: toNuixString returns each constant's own name and getDeduplicateBy
 * maps that string back, while toString takes its text from LocalizableEnumUtils.
 */
package com.selmevik.workflow.core.execution.options.itemset;

import com.selmevik.automate.utils.utils.general.LocalizableEnumUtils;

public enum DeduplicateBy {
	INDIVIDUAL {
		@Override
		public String toNuixString() {
			return "INDIVIDUAL";
		}
	}, 
	FAMILY {
		@Override
		public String toNuixString() {
			return "FAMILY";
		}
	};
	
	@Override
	public String toString() {
		return LocalizableEnumUtils.getLocalizedString(this);
	}
	
	public abstract String toNuixString();
	
	/**
	 * The match is case-sensitive, so "family" gives null; a null argument throws
	 * NullPointerException from the string switch.
	 */
	public static DeduplicateBy getDeduplicateBy(String nuixString) {
		switch (nuixString) {
		case "INDIVIDUAL": return DeduplicateBy.INDIVIDUAL;
		case "FAMILY": return DeduplicateBy.FAMILY;
		default: return null;
		}
	}
}
