package com.selmevik.workflow.core.nuix.loadfile.edrm;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

import java.util.List;

/**
 * A Document element: DocID as attribute and its Files list.
 */
public class Document {
	@XStreamAsAttribute
	@XStreamAlias("DocID")
	private String docId;

	@XStreamAlias("Files")
	private List<File> files;

	public String getDocId() {
		return docId;
	}

	public List<File> getFiles() {
		return files;
	}
}
