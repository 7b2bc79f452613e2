/*
 * Pairs an item with a status string and a mutable set of attachment items, which callers fill
 * through the set returned by getAttachments.
 */
package com.selmevik.workflow.core.execution.operations;

import java.util.HashSet;
import java.util.Set;

import nuix.Item;

class ThreadItem {
	private Item item;
	private String status;
	private Set<Item> attachments;

	ThreadItem(final Item item, final String status) {
		this.item = item;
		this.status = status;
		attachments = new HashSet<Item>();
	}

	public Item getItem() {
		return item;
	}

	public String getStatus() {
		return status;
	}

	Set<Item> getAttachments() {
		return attachments;
	}
}
