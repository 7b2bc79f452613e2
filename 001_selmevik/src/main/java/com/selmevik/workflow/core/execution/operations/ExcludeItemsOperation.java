/*
 * Holds the settings for excluding items: a scope query, whether to skip items already excluded,
 * and named exclusion queries given inline or loaded from a file. useExclusionsFile selects the
 * source, drives which of the two display getters is true, and controls whether a file name is
 * required.
 */
package com.selmevik.workflow.core.execution.operations;

import java.util.ArrayList;
import java.util.List;

public class ExcludeItemsOperation extends Operation {
	public String scope = "flag:audited";
	public boolean skipPreviouslyExcluded = true;
	public boolean useExclusionsFile;
	public String exclusionFileName;
	/**
	 * Each entry is a name followed by a query; the constructor seeds three default entries.
	 */
	public List<Object[]> exclusions = new ArrayList<>();

	public boolean getDisplayExclusionFileName() {
		return useExclusionsFile;
	}

	public boolean getDisplayExclusions() {
		return !useExclusionsFile;
	}
	
	public ExcludeItemsOperation() {
		exclusions.add(new String[] { "Logo images", "kind:image (integer-properties:width:[0 TO 400] OR integer-properties:height:[0 TO 200])" });
		exclusions.add(new String[] { "Inaccessible", "path-kind:document AND mime-type:filesystem/inaccessible" });
		exclusions.add(new String[] { "Unrecognised", "kind:unrecognised AND NOT mime-type:text/plain" });
		
		useExclusionsFile = false;
		exclusionFileName = null;
	}
	
	@Override
	public String getName() {
		return iu.getString("ExcludeItemsOperation.Property.Name");
	}
	
	@Override
	public List<String> getPrerequisites(PrerequisitesActivity activity) {
		List<String> prerequisites = new ArrayList<String>();
		// A null or blank file name fails validation only when the file source is selected.
		if (useExclusionsFile && (exclusionFileName == null || exclusionFileName.trim().length() == 0)) {
			prerequisites.add(iu.getString("ExcludeItemsOperation.Prerequisites.ExclusionsFileMustBeSpecified"));
		}
		return prerequisites;
	}	
}
