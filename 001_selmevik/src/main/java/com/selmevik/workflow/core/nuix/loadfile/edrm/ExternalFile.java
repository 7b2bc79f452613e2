package com.selmevik.workflow.core.nuix.loadfile.edrm;

import com.thoughtworks.xstream.annotations.XStreamAlias;
import com.thoughtworks.xstream.annotations.XStreamAsAttribute;

/**
 * An ExternalFile element: folder (relative to the export) and file name as attributes.
 */
public class ExternalFile {
	@XStreamAsAttribute
	@XStreamAlias("FilePath")
	private String filePath;

	@XStreamAsAttribute
	@XStreamAlias("FileName")
	private String fileName;

	public String getFilePath() {
		return filePath;
	}

	public String getFileName() {
		return fileName;
	}
}
