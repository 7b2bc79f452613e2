package com.selmevik.licence.exceptions;

import com.selmevik.automate.utils.licence.ModuleType;
import com.selmevik.automate.utils.licence.exceptions.LicenceValidationException;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;

/**
 * Thrown to indicate that the current Licence is missing a required Module for the feature
 * the user is trying to use
 * 
 */
public class ModuleNotLicensedException extends LicenceValidationException {
	private static InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");
	private ModuleType moduleType;

	/**
	 * The message is built from the module's text at construction. A null module throws
	 * NullPointerException.
	 */
	public ModuleNotLicensedException(ModuleType moduleType) {
		super(iu.getFormattedString("Licence.Error.ModuleNotLicensed", moduleType.toString()));
		this.moduleType = moduleType;
	}

	/**
	 * Returns the Module required for this feature
	 * 
	 * @return Module required for this feature
	 */
	public ModuleType getModuleType() {
		// Lets callers tell which module was missing without parsing the message.
		return moduleType;
	}
}
