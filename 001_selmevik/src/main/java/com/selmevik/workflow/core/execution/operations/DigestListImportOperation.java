/*
 * Holds the settings for importing MD5 hashes from a file into a named digest list, stored in the
 * case or at another location. Validation also decides whether an open case is needed, so that
 * flag only reflects the target once getPrerequisites has run.
 */
package com.selmevik.workflow.core.execution.operations;

import com.selmevik.workflow.core.utils.digestlist.DigestLocation;

import java.util.ArrayList;
import java.util.List;

public class DigestListImportOperation extends Operation {	
	public String digestListName;
	public String importFromLocation = "";
	public DigestLocation importToLocation;
	public boolean overwriteIfExists;
	
	public DigestListImportOperation() {
		digestListName = "";
		overwriteIfExists = false;
		// Defaults to storing the imported list in the case.
		importToLocation = DigestLocation.CASE;
	}
	
	@Override
	public String getName() {
		return iu.getString("DigestListImportOperation.Property.Name");
	}
	
	@Override
	public List<String> getPrerequisites(PrerequisitesActivity activity) {
		List<String> prerequisites = new ArrayList<String>();
		if (digestListName.trim().length() == 0) {
			prerequisites.add(iu.getString("DigestListImportOperation.Prerequisites.DigestListNameMustBeSpecified"));
		}
		
		if (importFromLocation.trim().length() == 0) {
			prerequisites.add(iu.getString("DigestListImportOperation.Prerequisites.FileToImportMD5HashesMustBeSpecified"));
		}
		
		// LOCAL_COMPUTER is accepted only when the os.name system property contains "Windows"; on
		// other systems a message naming that location is added.
		if (importToLocation == DigestLocation.LOCAL_COMPUTER && !System.getProperty("os.name").contains("Windows")) {
			prerequisites.add(iu.getFormattedString("DigestListImportOperation.Prerequisites.LocationNotSupported", DigestLocation.LOCAL_COMPUTER));
		}
		
		// Only a CASE target requires a case.
		requiresCase = (importToLocation == DigestLocation.CASE);
		return prerequisites;
	}	
}
