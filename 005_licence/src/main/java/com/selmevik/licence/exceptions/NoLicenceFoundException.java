package com.selmevik.licence.exceptions;

import com.selmevik.automate.utils.licence.exceptions.LicenceValidationException;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;

/**
 * Thrown to indicate that the current Licence is not present and every interaction requiring a
 * Licence is expected to fail.
 * 
 */
public class NoLicenceFoundException extends LicenceValidationException {
    private static InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");
   
    /**
     * Generic exception with message defined by the not found licence error in the localized message bundle 
     */
    public NoLicenceFoundException() {
    	super(iu.getString("Licence.Error.NoLicenceFound"));
    }

    /**
     * Generic exception with message returned from localized error text
     */
	@Override
	public String getMessage() {
		// Read from the bundle again on every call, rather than returning the text captured at
		// construction.
		return iu.getString("Licence.Error.NoLicenceFound");
	}
}
