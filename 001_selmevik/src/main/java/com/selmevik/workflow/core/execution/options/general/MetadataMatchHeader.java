/*
 * Header choices for metadata matching; toString takes its text from LocalizableEnumUtils, not
 * from the mixed-case name DocIDs.
 */
package com.selmevik.workflow.core.execution.options.general;

import com.selmevik.automate.utils.utils.general.LocalizableEnumUtils;

public enum MetadataMatchHeader {
	GUID, DocIDs;
	
	@Override
	public String toString() {
		return LocalizableEnumUtils.getLocalizedString(this);
	}
}
