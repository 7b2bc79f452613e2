/*
 * Holds the options for listing documents found in Relativity, with optional tagging of matches
 * and export of the list to a file. Prerequisite checks require Relativity connection and
 * workspace operations earlier in the workflow, and they require an advanced review licence for
 * interactive or unattended runs. The same checks also set requiresCase from tagMatches.
 * getRequiredFeatures asks for Nuix only when matches are tagged.
 */
package com.selmevik.workflow.core.execution.operations;

import com.selmevik.automate.utils.licence.ModuleType;
import com.selmevik.workflow.core.execution.annotations.ExcludeFromPrintableOptions;
import com.selmevik.workflow.core.execution.workflow.Feature;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ListRelativityDocumentsOperation extends Operation {
	public String scope;
	@ExcludeFromPrintableOptions
	public String tag;
	public boolean tagMatches;
	@ExcludeFromPrintableOptions
	public String exportLocation;
	public boolean exportMatches;
	
	public ListRelativityDocumentsOperation(){
		// A case starts as not required; getPrerequisites later sets requiresCase to the value of
		// tagMatches.
		this.requiresCase=false;
		this.scope="has-production-set:1";
		this.tag="Items in Relativity";
		this.tagMatches=false;
		this.exportLocation="{case_folder}/Export/ItemsInRelativity.txt";
		this.exportMatches=true;
	}

	@Override
	public String getName() { return this.iu.getString("ListRelativityDocumentsOperation.Property.Name"); }

	@Override
	public List<String> getPrerequisites(PrerequisitesActivity activity){
		List<String> prerequisites=new ArrayList<>();

		// This check has a side effect: requiresCase reflects the current tagMatches only after
		// this method has run.
		this.requiresCase=this.tagMatches;
		
		// Ensure prerequisites are present for the Relativity operations
		boolean detectedConfigureRelativityConnectionOperation=false;
		boolean detectedSetRelativityWorkspaceOperation=false;
		// Stops at this operation, so only connection and workspace operations placed before it,
		// or this one itself, count.
		for(int i=0;i<this.executionContext.workflowExecution.getWorkflow().operations.size();i++){
			Operation o=this.executionContext.workflowExecution.getWorkflow().operations.get(i);
			if(o instanceof ConfigureRelativityConnectionOperation){
				detectedConfigureRelativityConnectionOperation=true;
			}
			if(o instanceof RelativitySetWorkspaceOperation){
				detectedSetRelativityWorkspaceOperation=true;
			}
			if(o==this){
				break;
			}
		}
		if(!detectedConfigureRelativityConnectionOperation){
			prerequisites.add(this.iu.getString("ConfigureRelativityConnectionOperation.Prerequisites.Missing"));
		}
		if(!detectedSetRelativityWorkspaceOperation){
			prerequisites.add(this.iu.getString("RelativitySetWorkspaceOperation.Prerequisites.Missing"));
		}
		// The licence is checked only for interactive or unattended runs; other activities skip
		// this check.
		if(	(activity==PrerequisitesActivity.RUN_INTERACTIVE || activity==PrerequisitesActivity.RUN_UNATTENDED) &&
			!this.getModuleLicensed(ModuleType.REVIEW_ADVANCED)){
			prerequisites.add(this.iu.getString("SelmevikLicenseResource.Info.OperationRequiresPremiumEdition"));
		}
		return prerequisites;
	}

	@Override
	public Set<Feature> getRequiredFeatures() {
		Set<Feature> features=new HashSet<>();
		if(this.tagMatches) {
			features.add(Feature.NUIX);
		}
		return features;
	}
}
