/*
 * Wraps an item so that equals and hashCode match items by a precomputed key, looked up by guid in
 * the CustomItemExpression's map, or else by the same guid.
 */
package com.selmevik.workflow.core.nuix;

import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;

import nuix.Item;

public class CustomDeduplicatorByItem {
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(CustomDeduplicatorByItem.class);
	
	// item by item
	private String guid;
	private String deduplicationKey;
	private int hashCode;
	private CustomItemExpression itemExpression;
	
	public CustomDeduplicatorByItem(Item item, CustomItemExpression itemExpression) {
		this.itemExpression = itemExpression;
		
		guid = item.getGuid();
		// A guid absent from the map gives a null key; the object then hashes to 0 and equals only
		// an object with the same guid.
		deduplicationKey = itemExpression.getGuidToDeduplicationKey().get(guid);
		
		// Logs every wrapped item at info level with its name and key.
		LOGGER.info("Item " + guid + "  - " + item.getName() + " has key " + deduplicationKey);
		
		if (deduplicationKey == null) {
			hashCode = 0;
		} else {
			hashCode = deduplicationKey.hashCode();
		}
	}
	
	public String getGuid() {
		return guid;
	}
	
	public String getDeduplicationKey() {
		return deduplicationKey;
	}
	
	
	// item by item
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof CustomDeduplicatorByItem)) return false;
		CustomDeduplicatorByItem compareTo = (CustomDeduplicatorByItem) o;
	
		if (guid.equals(compareTo.getGuid())) return true;
		
		String compareToDeduplicationKey = compareTo.getDeduplicationKey();
		// Two null keys never match, so items without a key are never merged with one another.
		if (deduplicationKey != null && compareToDeduplicationKey != null) {
			return deduplicationKey.equals(compareToDeduplicationKey);
		}
		
		return false;
	}
	
	@Override
	public int hashCode() {
		return hashCode;
	}
}
