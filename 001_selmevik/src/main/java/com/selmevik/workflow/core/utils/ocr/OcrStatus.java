package com.selmevik.workflow.core.utils.ocr;

import com.selmevik.automate.utils.utils.general.LocalizableEnumUtils;

/**
 * An enum representing the different statuses that can occur while running OCR on a document
 *
 */
public enum OcrStatus {
	
	SUCCESS, //indicates that OCR was successfully performed on the document
	FAILED, //indicates that OCR was attempted on the document but failed for one reason or another
	UNSUPPORTED; //indicates that OCR is not supported (whether in general or for this particular document)

	/**
	 * Looks up the display text for this constant through LocalizableEnumUtils instead of
	 * returning the constant name.
	 */
	public String getLocalizedString() {
		return LocalizableEnumUtils.getLocalizedString(this);
	}
	
}
