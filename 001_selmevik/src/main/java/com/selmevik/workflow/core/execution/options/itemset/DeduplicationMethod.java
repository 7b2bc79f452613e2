/*
 * Item set deduplication methods, each mapped by toNuixString to an external string; MESSAGE_ID
 * and MAPI_SEARCH_KEY both map to "Scripted", and toString takes its text from
 * LocalizableEnumUtils.
 */
package com.selmevik.workflow.core.execution.options.itemset;

import com.selmevik.automate.utils.utils.general.LocalizableEnumUtils;

public enum DeduplicationMethod {
	NONE {
		@Override
		public String toNuixString() {
			return "None";
		}
		
	}, 
	
	MD5 {
		@Override
		public String toNuixString() {
			return "MD5";
		}
		
	}, 
	
	MD5_PER_CUSTODIAN {
		@Override
		public String toNuixString() {
			return "MD5 Per Custodian";
		}
		
	}, 
	
	MD5_RANKED_CUSTODIAN {
		@Override
		public String toNuixString() {
			return "MD5 Ranked Custodian";
		}
		
	},
	
	MESSAGE_ID {
		@Override
		public String toNuixString() {
			return "Scripted";
		}
		
	}, 
	
	MAPI_SEARCH_KEY {
		@Override
		public String toNuixString() {
			return "Scripted";
		}
		
	};
	
	@Override
	public String toString() {
		return LocalizableEnumUtils.getLocalizedString(this);
	}
	
	public abstract String toNuixString();
	
	/**
	 * Upper-cases the input and then matches underscore constant names, so "md5_per_custodian"
	 * gives MD5_PER_CUSTODIAN; "Scripted" resolves only to MESSAGE_ID, unknown names give null,
	 * and a null input throws NullPointerException.
	 */
	public static DeduplicationMethod getDeduplicationMethod(String nuixConstantName) {
		switch(nuixConstantName.toUpperCase()) {
		case "NONE": return NONE;
		case "MD5": return MD5;
		case "SCRIPTED": return MESSAGE_ID;
		case "MD5_PER_CUSTODIAN": return MD5_PER_CUSTODIAN;
		case "MD5_RANKED_CUSTODIAN": return MD5_RANKED_CUSTODIAN;
		default: return null;
		}
	}
}
