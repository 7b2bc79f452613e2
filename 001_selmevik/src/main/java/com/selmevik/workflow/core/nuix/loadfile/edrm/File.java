/*
 * Maps the EDRM File element for XStream, holding a nested ExternalFile element and a FileType
 * attribute, and is read and written through Serializer.
 */
package com.selmevik.workflow.core.nuix.loadfile.edrm;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

public class File {
	@XStreamAlias("ExternalFile")
	private ExternalFile externalFile;
	
	/**
	 * Written as an attribute of the File element rather than as a child element.
	 */
	@XStreamAsAttribute
	@XStreamAlias("FileType")
	private String fileType;

	public ExternalFile getExternalFile() {
		return externalFile;
	}

	public void setExternalFile(ExternalFile externalFile) {
		this.externalFile = externalFile;
	}

	public String getFileType() {
		return fileType;
	}

	public void setFileType(String fileType) {
		this.fileType = fileType;
	}
}
