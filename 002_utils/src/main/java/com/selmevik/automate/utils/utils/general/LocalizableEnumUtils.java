/*
 * Looks up an enum constant's localized text under the key "SimpleClassName.CONSTANT", using the
 * WorkflowText bundle unless another base name is given.
 */
package com.selmevik.automate.utils.utils.general;

public class LocalizableEnumUtils {
	public static String getLocalizedString(Enum e) {
		return getLocalizedString("WorkflowText", e);
	}

	public static String getLocalizedString(String iuBaseName, Enum e) {
		InternationalizationUtils iu = InternationalizationUtils.getInstance(iuBaseName);
		return iu.getString(e.getDeclaringClass().getSimpleName() + "." + e.name());
	}
}
