package com.selmevik.workflow.core.nuix.loadfile.edrm;

import com.thoughtworks.xstream.annotations.XStreamAlias;

import java.util.List;

/**
 * The Batch element and its Documents list.
 */
public class Batch {
	@XStreamAlias("Documents")
	private List<Document> documents;

	public List<Document> getDocuments() {
		return documents;
	}
}
