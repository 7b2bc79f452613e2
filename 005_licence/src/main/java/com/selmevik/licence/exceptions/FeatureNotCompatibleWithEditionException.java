package com.selmevik.licence.exceptions;

import com.selmevik.automate.utils.licence.exceptions.LicenceValidationException;
import com.selmevik.automate.utils.licence.services.Edition;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;

/**
 * Thrown to indicate that the feature you are trying to use is not compatible with the current
 * edition.
 * 
 */
public class FeatureNotCompatibleWithEditionException extends LicenceValidationException {
    /**
     * Shared by all instances; messages come from the WorkflowText bundle.
     */
    private static InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");
   
	/**
	 * The edition this feature is not compatible with
	 */
    private Edition edition;
    
    /**
     * Constructor that takes the incompatible edition as parameter
     * @param edition The edition this feature is not compatible with
     */
    public FeatureNotCompatibleWithEditionException(Edition edition) {
    	// The message is formatted once, at construction, from the edition's text. A null edition
    	// throws NullPointerException before the field is set.
    	super(iu.getFormattedString("Licence.Error.FeatureNotCompatibleWithEdition", edition.toString()));
    	this.edition = edition;
    }

    /**
     * Returns the edition this feature is not compatible with
     * 
     * @return edition this feature is not compatible with
     */
	public Edition getEdition() {
		return edition;
	}
}
