/*
 * Holds the options for a report of item counts and sizes per path, written to a spreadsheet
 * location whose default holds brace placeholders. Defaults are set in the constructor, which also
 * marks the operation as not modifying the case. getPrerequisites returns one message when the
 * report location is blank.
 */
package com.selmevik.workflow.core.execution.operations;

import com.selmevik.workflow.core.execution.options.report.SizeUnit;

import java.util.ArrayList;
import java.util.List;

public class TreeCountSizeReportOperation extends Operation {
	public String scope;
	public String reportLocation; // set in the constructor
	public String customReportTemplatePath; // set in the constructor
	public SizeUnit sizeUnit;
	public int maxPathDepth; // set in the constructor
	/**
	 * Left at 0 by default, so paths are reported in full.
	 */
	public int omitPathPrefixes;
	public boolean mergeIdenticalPaths; // set in the constructor
	
	public TreeCountSizeReportOperation() {
		this.scope = "flag:audited or kind:container";
		this.reportLocation = "{case_folder}/Reports/{case_name} - Tree Count Size Report {date}.xlsx";
		this.maxPathDepth = 8;
		this.customReportTemplatePath = "";
		this.mergeIdenticalPaths = false;
		this.sizeUnit = SizeUnit.GiB;
		
		modifiesNuixCase = false;
	}
	
	@Override
	public String getName() {
		return iu.getString("TreeCountSizeReportOperation.Property.Name");
	}
	
	@Override
	public List<String> getPrerequisites(Operation.PrerequisitesActivity activity) {
		List<String> prerequisites = new ArrayList<String>();
		
		// A location of only whitespace counts as blank, giving the single prerequisite message.
		if (reportLocation.trim().length() == 0) {
			prerequisites.add(iu.getString("TreeCountSizeReportOperation.Prerequisites.ReportLocationMustBeSpecified"));
		}
		
		return prerequisites;
	}
}
