/*
 * Holds the options of the matter lookup-or-create operation and checks, before a run, whether the
 * workflow is set up for it. getPrerequisites scans the workflow's operations up to this one for a
 * connection operation and a client operation. It also checks the matter name, the matter number
 * and the licence, adding one localized message per problem found. The status display getters make
 * the status inputs depend on enableStatus.
 */
package com.selmevik.workflow.core.execution.operations;

import com.selmevik.automate.utils.licence.ModuleType;
import com.selmevik.workflow.core.execution.annotations.ExcludeFromPrintableOptions;
import com.selmevik.workflow.core.execution.options.userelativityworkspace.RelativityIdentifierType;
import com.selmevik.workflow.core.execution.workflow.Feature;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class RelativitySetMatterOperation extends Operation {
	@Override
	public String getName() {
		return iu.getString("RelativityCreateMatterOperation.Property.Name");
	}

	@Override
	public List<String> getPrerequisites(PrerequisitesActivity activity) {
		List<String> prerequisites = new ArrayList<>();

		boolean detectedRelativityCreateClientOperation = false;
		boolean detectedConfigureRelativityConnectionOperation = false;

		// Only operations up to and including this one count, because the loop breaks on reaching
		// it; a connection or client operation placed later does not satisfy the check.
		for (int i = 0; i < executionContext.workflowExecution.getWorkflow().operations.size(); i++) {
			Operation o = executionContext.workflowExecution.getWorkflow().operations.get(i);

			if (o instanceof ConfigureRelativityConnectionOperation) {
				detectedConfigureRelativityConnectionOperation = true;
			}
			
			if (o instanceof RelativitySetClientOperation) {
				detectedRelativityCreateClientOperation = true;
			}
			
			if (o == this) {
				break;
			}
		}

		if (!detectedConfigureRelativityConnectionOperation) {
			prerequisites.add(iu.getString("ConfigureRelativityConnectionOperation.Prerequisites.Missing"));
		}
		
		// A client operation is required only when creation is enabled, because creating a matter
		// parses the relativity_client_id that the client operation publishes; a plain lookup does
		// not read it.
		if (createMatterIfNotExists && !detectedRelativityCreateClientOperation) {
			prerequisites.add(iu.getString("Relativity.Prerequisites.MissingClient"));
		}
		
		if (matterIdentifier == null || matterIdentifier.trim().equals("")) {
			prerequisites.add(iu.getString("RelativityCreateMatterOperation.Prerequisites.MissingMatterName"));
		}
		
		// A matter number is likewise required only when creation is enabled.
		if (createMatterIfNotExists && (matterNumber == null || matterNumber.trim().equals(""))) {
			prerequisites.add(iu.getString("RelativityCreateMatterOperation.Prerequisites.MissingMatterNumber"));
		}

		// The licence check applies only to the two run activities; other prerequisite activities
		// skip it.
		if ((activity == PrerequisitesActivity.RUN_INTERACTIVE || activity == PrerequisitesActivity.RUN_UNATTENDED) && !getModuleLicensed(ModuleType.REVIEW_ADVANCED)) {
			prerequisites.add(iu.getString("SelmevikLicenseResource.Info.FeatureRequiresPremiumEdition"));
		}

		return prerequisites;
	}

	@Override
	public Set<Feature> getRequiredFeatures() {
		// The set is always empty, so this operation declares no required features.
		Set<Feature> features = new HashSet<>();

		return features;
	}

	public String matterIdentifier;

	@ExcludeFromPrintableOptions
	public RelativityIdentifierType matterIdentifierType;

	public String matterNumber;
	
	public String keywords;
	
	public String matterNotes;
	
	public Boolean enableStatus;
	

	/**
	 * Both display getters return true only when enableStatus is Boolean.TRUE; a null value counts
	 * as false.
	 */
	public boolean getDisplayStatusIdentifierType() {
		return Boolean.TRUE.equals(enableStatus);
	}
	
	@ExcludeFromPrintableOptions
	public RelativityIdentifierType statusIdentifierType;
	
	public boolean getDisplayStatusIdentifier() {
		return Boolean.TRUE.equals(enableStatus);
	}

	@ExcludeFromPrintableOptions
	public String statusIdentifier;
	
	public Boolean createMatterIfNotExists;


	public RelativitySetMatterOperation() {
		// All text options default to empty strings, identifiers match by NAME, and creation and
		// status selection are off. With these defaults, getPrerequisites reports at least the
		// missing matter name.
		this.requiresCase = false;

		this.matterIdentifier = "";
		this.matterIdentifierType = RelativityIdentifierType.NAME;
		
		this.matterNumber = "";
		this.createMatterIfNotExists = false;
		this.keywords = "";
		this.matterNotes = "";
		
		this.enableStatus = false;
		this.statusIdentifierType = RelativityIdentifierType.NAME;
		this.statusIdentifier = "";
	}
}
