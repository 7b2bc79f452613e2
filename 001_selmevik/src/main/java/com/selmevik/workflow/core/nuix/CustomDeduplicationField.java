/*
 * Names the two fields a custom deduplication key can come from, mapped one to one from the
 * DeduplicationMethod values of the same name.
 */
package com.selmevik.workflow.core.nuix;

import com.selmevik.workflow.core.execution.options.itemset.DeduplicationMethod;

public enum CustomDeduplicationField {
	MESSAGE_ID, MAPI_SEARCH_KEY;
	
	public static CustomDeduplicationField getFromDeduplicationMethod(DeduplicationMethod deduplicationMethod) {
		if (deduplicationMethod == null) return null;
		
		switch (deduplicationMethod) {
		case MESSAGE_ID:
			return MESSAGE_ID;
			
		case MAPI_SEARCH_KEY:
			return MAPI_SEARCH_KEY;
			
		// Any other method, like a null one, gives null, meaning no custom field applies.
		default:
			return null;
		}
	}
}
