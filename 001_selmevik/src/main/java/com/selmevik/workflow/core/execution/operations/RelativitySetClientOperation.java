/*
 * Holds the settings for selecting or creating a Relativity client: its identifier and identifier
 * type, client number, keywords, notes, an optional status, and whether to create the client when
 * it is not found. The two getDisplay methods make the status fields depend on enableStatus.
 * getPrerequisites requires an earlier connection operation and a non-blank identifier, and a
 * client number only when creation is enabled. When the operation actually runs, it also requires
 * the advanced review licence.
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

public class RelativitySetClientOperation extends Operation {
	/**
	 * The client identifier is read according to clientIdentifierType, which defaults to NAME.
	 */
	public String clientIdentifier;

	@ExcludeFromPrintableOptions
	public RelativityIdentifierType clientIdentifierType;
	public String clientNumber;

	public String keywords;
	public String clientNotes;

	public Boolean enableStatus;

	@ExcludeFromPrintableOptions
	public RelativityIdentifierType statusIdentifierType;

	@ExcludeFromPrintableOptions
	public String statusIdentifier;

	public Boolean createClientIfNotExists;

	/**
	 * Returns true only when enableStatus is Boolean.TRUE, so a null value counts as disabled.
	 */
	public boolean getDisplayStatusIdentifierType() {
		return Boolean.TRUE.equals(enableStatus);
	}

	public boolean getDisplayStatusIdentifier() {
		return Boolean.TRUE.equals(enableStatus);
	}

	public RelativitySetClientOperation() {
		super();
		this.requiresCase = false;

		this.clientIdentifier = "";
		this.clientIdentifierType = RelativityIdentifierType.NAME;
		this.createClientIfNotExists = false;
		this.clientNumber = "";

		this.keywords = "";
		this.clientNotes = "";

		this.enableStatus = false;
		this.statusIdentifierType = RelativityIdentifierType.NAME;
		this.statusIdentifier = "";
	}

	@Override
	public String getName() {
		return iu.getString("RelativityCreateClientOperation.Property.Name");
	}

	@Override
	public List<String> getPrerequisites(PrerequisitesActivity activity) {
		List<String> prerequisites = new ArrayList<>();

		boolean detectedConfigureRelativityConnectionOperation = false;
		// The scan stops at this instance, so a connection operation placed later does not count.
		for (int i = 0; i < executionContext.workflowExecution.getWorkflow().operations.size(); i++) {
			Operation o = executionContext.workflowExecution.getWorkflow().operations.get(i);

			if (o instanceof ConfigureRelativityConnectionOperation)
				detectedConfigureRelativityConnectionOperation = true;

			if (o == this)
				break;
		}

		if (!detectedConfigureRelativityConnectionOperation)
			prerequisites.add(iu.getString("ConfigureRelativityConnectionOperation.Prerequisites.Missing"));

		// Whitespace counts as missing, because "  " trims to "".
		if (clientIdentifier == null || clientIdentifier.trim().equals("")) {
			prerequisites.add(iu.getString("RelativityCreateClientOperation.Prerequisites.MissingClientName"));
		}

		// A client number is demanded only when creation is enabled, since a new client needs one
		// and an existing one is found by identifier.
		if (this.createClientIfNotExists && (clientNumber == null || clientNumber.trim().equals(""))) {
			prerequisites.add(iu.getString("RelativityCreateClientOperation.Prerequisites.MissingClientNumber"));
		}

		// The licence entry is added only for the two run activities.
		if (activity == PrerequisitesActivity.RUN_INTERACTIVE || activity == PrerequisitesActivity.RUN_UNATTENDED)
			if (!getModuleLicensed(ModuleType.REVIEW_ADVANCED))
				prerequisites.add(iu.getString("SelmevikLicenseResource.Info.FeatureRequiresPremiumEdition"));

		return prerequisites;
	}

	@Override
	public Set<Feature> getRequiredFeatures() {
		// Returned empty, so the operation requires no features.
		Set<Feature> features = new HashSet<Feature>();

		return features;
	}
}
