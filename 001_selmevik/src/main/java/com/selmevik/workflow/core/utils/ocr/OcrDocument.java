package com.selmevik.workflow.core.utils.ocr;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * One document to OCR from an image folder: its base name, the extension of its first file and
 * its page images in order.
 */
public class OcrDocument {
	private String baseName;
	private String fileExtension;
	private final List<Path> imagePaths = new ArrayList<>();

	public String getBaseName() {
		return baseName;
	}

	public void setBaseName(String baseName) {
		this.baseName = baseName;
	}

	public String getFileExtension() {
		return fileExtension;
	}

	public void setFileExtension(String fileExtension) {
		this.fileExtension = fileExtension;
	}

	public List<Path> getImagePaths() {
		return imagePaths;
	}
}
