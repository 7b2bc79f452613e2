/*
 * Holds the settings for exporting a named digest list to a location, with an overwrite flag.
 * Before a run it checks that the list name and the export location are both non-blank. The run
 * itself is done by DigestListExportOperationImplementation, which extends this class.
 */
package com.selmevik.workflow.core.execution.operations;

import java.util.ArrayList;
import java.util.List;

public class DigestListExportOperation extends Operation {
	public String digestListName;
	public String exportLocation;
	public boolean overwriteIfExists;
	
	public DigestListExportOperation() {
		// Cleared so the operation is not flagged as needing a case; the import settings class
		// instead sets this from its target location.
		requiresCase = false;
		digestListName = "";
		exportLocation = "";
		overwriteIfExists = false;
	}
	
	@Override
	public String getName() {
		return iu.getString("DigestListExportOperation.Property.Name");
	}
	
	@Override
	public List<String> getPrerequisites(PrerequisitesActivity activity) {
		List<String> prerequisites = new ArrayList<String>();
		// Whitespace-only values count as missing, and each missing field adds its own message, so
		// an empty list means no problem was found.
		if (digestListName.trim().length() == 0) {
			prerequisites.add(iu.getString("DigestListExportOperation.Prerequisites.ListNameMustBeSpecified"));
		}
		if (exportLocation.trim().length() == 0) {
			prerequisites.add(iu.getString("DigestListExportOperation.Prerequisites.ExportLocationMustBeSpecified"));
		}
		return prerequisites;
	}
	
}
