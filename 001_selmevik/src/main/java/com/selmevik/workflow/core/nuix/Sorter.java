package com.selmevik.workflow.core.nuix;

import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.workflow.core.utils.general.ConfigurationParser;

import java.util.Arrays;
import java.util.List;

import nuix.Item;

public class Sorter {
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ConfigurationParser.class);
	
	/**
	 * Returns new list of items, sorted by top-level item's date
	 * @param originalItems The original list of items to be sorted
	 * @return A new list of items sorted by top-level item's date
	 */
	public List<Item> sortByTopLevelItemDate(List<Item> originalItems) {
		// Sorting a copied array leaves the caller's list unchanged. The result is a fixed-size
		// list backed by that array.
		final Item[] items = originalItems.toArray(new Item[0]);
		Arrays.sort(items, 
				(o1, o2) -> {
					long o1Millis = o1.getTopLevelItemDate().getMillis();
					long o2Millis = o2.getTopLevelItemDate().getMillis();

					// Items with equal top-level dates are ordered by position, so the result does
					// not depend on input order.
					if (o1Millis == o2Millis) {
						return o1.getPosition().compareTo(o2.getPosition());
					} else {
						if (o1Millis < o2Millis) {
							return -1;
						} else {
							return 1;
						}
					}
				}
		);
		
		return Arrays.asList(items);
	}
	
}
