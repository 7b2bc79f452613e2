package com.selmevik.workflow.core.nuix.loadfile.edrm;

import com.thoughtworks.xstream.annotations.XStreamAlias;

/**
 * Root element of an EDRM XML load file, holding its Batch.
 */
public class Root {
	@XStreamAlias("Batch")
	private Batch batch;

	public Batch getBatch() {
		return batch;
	}
}
