/*
 * Wraps an item as a value whose equals and hashCode make it match other items whose top-level
 * items share a deduplication key, so a hash-based deduplication treats whole families as
 * duplicates. Key and hash come from the top-level item, or from the item itself when it has none.
 * Comparisons read and set the deduplicationSecondPhase flag on the shared CustomItemExpression,
 * which changes how members of one family compare.
 */
package com.selmevik.workflow.core.nuix;

import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.workflow.core.utils.nuix.ItemsUtils;

import nuix.Item;

public class CustomDeduplicatorByFamily {
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(CustomDeduplicatorByFamily.class);
	
	private static final boolean verbose = false;
	
	// family by family
	private String topLevelKey;
	private int hashCode;
	private String guid;
	private String topLevelGuid;
	private CustomItemExpression itemExpression;
	
	public CustomDeduplicatorByFamily(Item item, CustomItemExpression itemExpression, CustomDeduplicationField customDeduplicationField) {
		this.itemExpression = itemExpression;
		
		Item topLevelItem = item.getTopLevelItem();
		if (topLevelItem == null) {
			topLevelItem = item;
		}
		if (topLevelItem != null) {
			topLevelKey = ItemsUtils.getItemKeyOrGuid(topLevelItem, customDeduplicationField);
		}
		
		guid = item.getGuid();
		topLevelGuid = topLevelItem.getGuid();
		
		// With no key the hash is 0, and such an object can only equal one with the same guid.
		if (topLevelKey == null) {
			hashCode = 0;
		} else {
			hashCode = topLevelKey.hashCode();
		}
	}
	
	public String getTopLevelGuid() {
		return topLevelGuid;
	}
	
	public String getGuid() {
		return guid;
	}
	
	public String getTopLevelKey() {
		return topLevelKey;
	}
	
	// family by family
	@Override
	public boolean equals(Object o) {
		if (!(o instanceof CustomDeduplicatorByFamily)) return false;
		CustomDeduplicatorByFamily compareTo = (CustomDeduplicatorByFamily) o;
		
		String prefix = "";
		
		if (guid.equals(compareTo.getGuid())) {
			// The flag lives on the CustomItemExpression and is never cleared here, so the first
			// same-guid comparison switches every deduplicator built from that expression into the
			// second phase.
			if (!itemExpression.deduplicationSecondPhase) {
				LOGGER.info("Deduplication reached second phase");
				itemExpression.deduplicationSecondPhase = true;
			}
			return true;
		}
		
		// Once the flag is set, different items under one top-level item stop matching: with
		// top-level key k, a parent and its attachment are equal through k before the flag, but
		// not after.
		if (itemExpression.deduplicationSecondPhase && topLevelGuid.equals(compareTo.getTopLevelGuid())) {
			return false;
		}
		
		String compareToKey = compareTo.getTopLevelKey();
		if (topLevelKey != null && compareToKey != null) {
			return topLevelKey.equals(compareToKey);
		}
		
		return false;
	}
	
	@Override
	public int hashCode() {
		return hashCode;
	}
}
