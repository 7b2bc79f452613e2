package com.selmevik.licence;

import com.selmevik.automate.utils.licence.Licence;
import com.selmevik.automate.utils.licence.ModuleType;
import com.selmevik.automate.utils.licence.exceptions.FeatureRequiredEditionException;
import com.selmevik.automate.utils.licence.exceptions.LicenceValidationException;
import com.selmevik.automate.utils.licence.services.Edition;
import com.selmevik.automate.utils.licence.services.LicenceInfo;
import com.selmevik.licence.exceptions.FeatureNotCompatibleWithEditionException;
import com.selmevik.licence.exceptions.LicenceNotValidException;
import com.selmevik.licence.exceptions.ModuleNotLicensedException;
import com.selmevik.licence.exceptions.NoLicenceFoundException;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;

/**
 * Utility class containing helper functions to work with Licences. It holds the licence info,
 * taken either from the deployed licence or from one provided as argument, optionally together
 * with the legacy Licence it was converted from, and checks editions and modules against it.
 */
public class LicenceUtils {

    /**
     * Null until a setter runs; until then every assert throws NoLicenceFoundException and every
     * get method returns false.
     */
    private LicenceInfo licenceInfo = null;

    /**
     * Reads the deployed licence and sets the licence info from it
     *
     * @throws IOException if the deployed licence cannot be read
     */
    public void setLicenseInfoFromDeployedLicense() throws IOException {
    	
    	LicenceFactory licenceFactory = LicenceFactory.getInstance();
    	// A deployed legacy licence takes precedence over deployed licence info.
    	Licence selmevikLicence = licenceFactory.getDeployedLicence();
		if (selmevikLicence != null) {
			// A legacy licence is deployed, convert it to the licence info
			licenceInfo =  LicenceFactory.getInstance().convert(selmevikLicence);
		}
		else {
			// Otherwise use the deployed licence info directly
			licenceInfo = licenceFactory.getDeployedLicenceInfo();
		}
		
    }

	// Sets the licence info and clears any legacy licence
	public void setLicenceInfo(LicenceInfo licenceInfo) {
		// Clearing the legacy licence makes later validation check this info rather than a legacy
		// licence set earlier.
		this.licenceInfo = licenceInfo;
		this.legacyLicence = null;
	}
    
	
	// Sets the legacy licence and the licence info converted from it
	public void setLegacyLicence(Licence legacyLicence) {
		this.legacyLicence = legacyLicence;
		// Both fields change together, so validation and the edition checks describe the same
		// licence.
		this.licenceInfo = LicenceFactory.getInstance().convert(legacyLicence);
	}
	
	private Licence legacyLicence;
    
    /**
     * Assert a licence is for a specific module or throw an exception
     * 
     * @param moduleType the type of module that should be in licence info
     * @throws ModuleNotLicensedException if the module is not in licence
     */
    public void assertModuleLicensed(ModuleType moduleType) {
    	assertModuleLicensed(moduleType, true);
    }

    /**
     * Assert a licence is for a specific module or throw an exception
     * 
     * @param moduleType the type of module that should be in licence info
     * @throws ModuleNotLicensedException if the module is not in licence
     */
    public void assertModuleLicensed(ModuleType moduleType, boolean validateLicense) {        
    	// Checked before validation, so a missing licence is reported as not found rather than as
    	// invalid.
    	if (licenceInfo == null)
    		throw new NoLicenceFoundException(); 
    	
		if (validateLicense) {

			// The legacy licence, when present, is validated instead of the licence info
			String errorMessage = null;
			// A null error message means the licence is valid.
			if (legacyLicence != null)
				errorMessage = LicenceFactory.getInstance().getLicenceErrorMessage(legacyLicence, false);
			else
				errorMessage = LicenceFactory.getInstance().getLicenceErrorMessage(licenceInfo);

			if (errorMessage != null) {
				throw new LicenceNotValidException(errorMessage);
			}
		}     	


        // Check if that is part of the edition first
        if (moduleType.equals(ModuleType.DASHBOARD)) {
            // A failed edition check does not throw here; it falls through to the module list, so
            // a module may be granted either by edition or by being listed.
            if (getEditionOrHigher(Edition.BUSINESS, validateLicense))
                return;
        }
        else if (moduleType.equals(ModuleType.CLOUD)) {
            if (getEditionOrHigher(Edition.PREMIUM, validateLicense))
                return;
        }
        else if (moduleType.equals(ModuleType.JSS)) {
            if (getEditionOrHigher(Edition.PREMIUM, validateLicense))
                return;
        }
        else if (moduleType.equals(ModuleType.REVIEW_ADVANCED)) {
            if (getEditionOrHigher(Edition.PREMIUM, validateLicense))
                return;
        }
        else if (moduleType.equals(ModuleType.COLLECTIONS)) {
            if (getEditionOrHigher(Edition.CORPORATE, validateLicense))
                return;
        }
        else if (moduleType.equals(ModuleType.API_ADVANCED)) {
            if (getEditionOrHigher(Edition.PREMIUM, validateLicense))
                return;
        }
        else if (moduleType.equals(ModuleType.NATIVE_OCR)) {
            if (getEditionOrHigher(Edition.PREMIUM, validateLicense))
                return;
        }
        
        // A null module list counts as no modules licensed.
        if (licenceInfo.getModules() == null || !licenceInfo.getModules().contains(moduleType))
        	throw new ModuleNotLicensedException(moduleType);
    }


    /**
     * Asserts the licence is one of the editions (will succeed if one of the editions is
     * above or equal the current licence, e.g. Business and Corporate for Business Licence)
     * @param editions - The editions to check
     * @throws FeatureRequiredEditionException - in case no edition matches
     */
    public void assertAnyOfEditions(Edition[] editions) {
        assertAnyOfEditions(Arrays.asList(editions));
    }

    /**
     *Asserts the licence is one of the editions (will succeed if one of the editions is
     * above or equal the current licence, e.g. Business and Corporate for Business Licence)
     * @param editions - The editions to check
     * @throws FeatureRequiredEditionException - in case no edition matches
     */
    public void assertAnyOfEditions(Collection<Edition> editions) {
        // Keeps the first failure, so the message names the first edition requested. With an empty
        // collection this stays null, and throw null raises a NullPointerException.
        FeatureRequiredEditionException firstException = null;
        for(Edition edition : editions) {
            try {
                // Runs with full validation, so an invalid licence fails every edition in the
                // list.
                assertEditionOrHigher(edition);
                return;
            } catch (FeatureRequiredEditionException e) {
                if(firstException == null) {
                    firstException = e;
                }
            }
        }

        throw firstException;
    }

    /**
     * Asserts the licence is one of the editions (will succeed if one of the editions is
     * above or equal the current licence, e.g. Business and Corporate for Business Licence)
     * @param editions - The editions to check
     * @return boolean if one of the editions is enforced by the licence info
     */
    public boolean getAnyOfEditions(Edition[] editions) {
        try {
            assertAnyOfEditions(editions);
            return true;
        }
        catch (LicenceValidationException e) {
            return false;
        }
    }
    
    /**
     * Validate an edition is at least of a specific level
     * 
     * @param edition The edition expected at least
     * @return true if the current licence is that edition level or higher
     */    
    public boolean getEditionOrHigher(Edition edition) {
    	// Skips validation by default, unlike assertEditionOrHigher and getModule, which validate
    	// by default.
    	return getEditionOrHigher(edition, false);
    }
    
    /**
     * Validate an edition is at least of a specific level
     * 
     * @param edition The edition expected at least
     * @return true if the current licence is that edition level or higher
     */
    public boolean getEditionOrHigher(Edition edition, boolean validateLicense) {
    	try {
    		assertEditionOrHigher(edition, validateLicense);
    		return true;
    	}
    	catch (LicenceValidationException e) {
    		// A missing licence also gives false, since NoLicenceFoundException is a
    		// LicenceValidationException.
    		return false;
    	}
    }
    
    /**
     * Asserts the type of module is part of the licence info
     * 
     * @return true if the module is in the licence info
     */
    public boolean getModule(ModuleType moduleType) {
    	// Validates the licence by default.
    	return getModule(moduleType, true);
    }
    
    /**
     * Asserts the type of module is part of the licence info
     *
     * @return true if the module is both validate and in the licence info
     */
    public boolean getModule(ModuleType moduleType, boolean validateLicense) {
    	try {
    		assertModuleLicensed(moduleType, validateLicense);
    		return true;
    	}
    	catch (LicenceValidationException e) {
    		return false;
    	}
    }
        
    /**
     * Validate the given licence info is at least of a specific edition level
     * 
     * @param licenceInfo The licence info to check
     * @param edition The edition expected at least
     * @throws LicenceNotValidException when the licence is not valid
     */
    public void assertEdition(LicenceInfo licenceInfo, Edition edition) {
        // Validation uses the stored legacy licence when one is set, otherwise the given info. The
        // edition check always uses the given info, never the field.
        if (licenceInfo == null)
        	throw new NoLicenceFoundException();  

        String errorMessage = null;
		if (legacyLicence != null)
			errorMessage = LicenceFactory.getInstance().getLicenceErrorMessage(legacyLicence, false);
		else
			errorMessage = LicenceFactory.getInstance().getLicenceErrorMessage(licenceInfo);
		if (errorMessage != null)
			throw new LicenceNotValidException(errorMessage);

        licenceInfo.assertEditionOrHigher(edition);
    }

    /**
     * Validate an edition is at least of a specific level
     * 
     * @param edition The edition expected at least
     * @throws LicenceNotValidException when the licence is not valid
     */
    public void assertEditionOrHigher(Edition edition) {
    	assertEditionOrHigher(edition, true);
    }
    
    /**
     * Validate an edition is at least of a specific level
     * 
     * @param edition The edition expected at least
     * @throws LicenceNotValidException when the licence is validated and not valid
     */
    public void assertEditionOrHigher(Edition edition, boolean validateLicense) {
    	if (licenceInfo == null)
    		throw new NoLicenceFoundException(); 
    	
    	// With validation off, only presence and edition are checked. An expired or otherwise
    	// invalid licence can still pass.
    	if (validateLicense) {
            String errorMessage = null;
            if (legacyLicence != null)
            	errorMessage = LicenceFactory.getInstance().getLicenceErrorMessage(legacyLicence, false);
            else
            	errorMessage = LicenceFactory.getInstance().getLicenceErrorMessage(licenceInfo);
            if (errorMessage != null)
            	throw new LicenceNotValidException(errorMessage);
    	}

		
        // Call the info object method
        licenceInfo.assertEditionOrHigher(edition);
    }

	/**
	 * @return the licenceInfo
	 */
	public LicenceInfo getLicenceInfo() {
		return licenceInfo;
	}

	/**
	 * Rejects only an exact match of the edition; higher and lower editions pass. Always validates
	 * the licence first.
	 */
	public void assertNotEdition(Edition edition) {
        if (licenceInfo == null)
            throw new NoLicenceFoundException();

        String errorMessage = null;
        if (legacyLicence != null)
            errorMessage = LicenceFactory.getInstance().getLicenceErrorMessage(legacyLicence, false);
        else
            errorMessage = LicenceFactory.getInstance().getLicenceErrorMessage(licenceInfo);
        if (errorMessage != null)
            throw new LicenceNotValidException(errorMessage);

        // A null edition in the licence info throws NullPointerException here.
        if(licenceInfo.getEdition().equals(edition)) {
            throw new FeatureNotCompatibleWithEditionException(edition);
        }
    }
}
