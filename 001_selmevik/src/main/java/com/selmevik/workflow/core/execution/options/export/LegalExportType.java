/*
 * Legal export formats; toString gives display text from LocalizableEnumUtils.
 */
package com.selmevik.workflow.core.execution.options.export;

import com.selmevik.automate.utils.utils.general.LocalizableEnumUtils;

public enum LegalExportType {
	CONCORDANCE, SUMMATION, DISCOVERY_RADAR, DOCUMATRIX, EDRM_XML, EDRM_XML_ZIP, IPRO, RELATIVITY, RINGTAIL,
	XHTML_SUMMARY_REPORT, CSV_SUMMARY_REPORT;
	
	@Override
	public String toString() {
		return LocalizableEnumUtils.getLocalizedString(this);
	}
	
	/**
	 * Lower-cases the constant name and keeps the underscores, so EDRM_XML_ZIP gives
	 * "edrm_xml_zip".
	 */
	public String toNuixString() {
		return this.name().toLowerCase();
	}
}
