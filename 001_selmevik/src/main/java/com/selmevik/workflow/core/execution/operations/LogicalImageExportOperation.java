/*
 * Declares a logical image export operation over a search scope, with public defaults for the
 * scope, export folder, name, case number and family inclusion. Its prerequisite check asks for a
 * Nuix update when the running version is below 7.0.0 and the operation is to run interactively or
 * unattended.
 */
package com.selmevik.workflow.core.execution.operations;

import com.selmevik.automate.utils.nuix.Version;

import java.util.ArrayList;
import java.util.List;

public class LogicalImageExportOperation extends Operation {
	public String scope = "flag:audited";

	public String exportFolder = "{case_folder}/Export/Logical Image";
	public String name = "logical-image";
	public String caseNumber = "{case_name}";
	public String evidenceNumber;
	public Boolean includeFamilies = true;
	
	public LogicalImageExportOperation() {
	}

	@Override
	public String getName() {
		return iu.getString("LogicalImageExportOperation.Property.Name");
	}
	
	/**
	 * Returns one update message when the case's Nuix version compares below 7.0.0; other
	 * activities, or newer versions, get an empty list.
	 */
	@Override
	public List<String> getPrerequisites(Operation.PrerequisitesActivity activity) {
		List<String> prerequisites = new ArrayList<String>();

		if (activity == PrerequisitesActivity.RUN_INTERACTIVE || activity == PrerequisitesActivity.RUN_UNATTENDED) {
			Version requiredNuixVersion = new Version("7.0.0");
			int requiredVersionSatisfied = executionContext.nuixVersion.compareTo(requiredNuixVersion);
			if (requiredVersionSatisfied < 0) {
				prerequisites.add(iu.getString("LogicalImageExportOperation.Prerequisites.UpdateNuixVersion"));
			}
		}

		return prerequisites;
	}
}
