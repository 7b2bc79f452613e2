/*
 * Supplies the value a Nuix item expression evaluates for each item: a key string when
 * deduplicating individually, or a CustomDeduplicatorByFamily whose equals and hashCode define
 * grouping when deduplicating by family. It also holds the guid-to-key map read by
 * CustomDeduplicatorByItem and the second-phase flag that family deduplicators set while being
 * compared.
 */
package com.selmevik.workflow.core.nuix;

import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.workflow.core.execution.options.itemset.DeduplicateBy;
import com.selmevik.workflow.core.utils.nuix.ItemsUtils;

import java.util.Map;

import nuix.Item;
import nuix.ItemExpression;

public class CustomItemExpression implements ItemExpression {
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(CustomItemExpression.class);
	
	private DeduplicateBy deduplicateBy;
	private Map<String, String> guidToDeduplicationKey;
	private CustomDeduplicationField customDeduplicationField;
	
	/**
	 * Package-private so CustomDeduplicatorByFamily can set it; it starts false and this class
	 * never resets it.
	 */
	boolean deduplicationSecondPhase = false;
	
	
	public CustomItemExpression(DeduplicateBy deduplicateBy, Map<String, String> guidToDeduplicationKey, CustomDeduplicationField customDeduplicationField) {
		this.deduplicateBy = deduplicateBy;
		this.guidToDeduplicationKey = guidToDeduplicationKey;
		this.customDeduplicationField = customDeduplicationField;
	}
	
	public Map<String, String> getGuidToDeduplicationKey() {
		return guidToDeduplicationKey;
	}

	@Override
	public Object evaluate(Item item) {
		if (deduplicateBy == DeduplicateBy.INDIVIDUAL) {
			return ItemsUtils.getItemKeyOrGuid(item, customDeduplicationField);
		} else if (deduplicateBy == DeduplicateBy.FAMILY) {
			return new CustomDeduplicatorByFamily(item, this, customDeduplicationField);
		}
		
		// Any other DeduplicateBy value, including null, evaluates to null.
		return null;
	}
	
}
