package com.selmevik.licence.exceptions;

import com.selmevik.automate.utils.licence.exceptions.LicenceValidationException;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;

/**
 * Thrown to indicate that the current Licence is encountering a problem, and therefore 
 * should not be used until is revised by ensuring the Licence is correctly installed.
 * 
 */
public class LicenceNotValidException extends LicenceValidationException {
    private static InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");
   
    /**
     * Generic exception
     * @param errorMessage the licence validation error message
     */
    public LicenceNotValidException(String errorMessage) {
    	// Passes the validation error text through unchanged, without looking it up in the bundle.
    	super(errorMessage);
    }
}
