/*
 * Two case backends, classic or Elastic, each shown by toString as its localized name.
 */
package com.selmevik.workflow.core.execution.options.usecase;

import com.selmevik.automate.utils.utils.general.LocalizableEnumUtils;

public enum CaseBackend {
	CLASSIC,
	ELASTIC;
	
	@Override
	public String toString() {
		return LocalizableEnumUtils.getLocalizedString(this);
	}
}
