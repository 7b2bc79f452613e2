package com.selmevik.workflow.core.execution.operations;

import java.util.ArrayList;
import java.util.List;

/**
 * Options for finding the emails of each thread in a cluster run that are implied by a later
 * email: same thread, and every attachment found again in a later email.
 */
public class DetectThreadingAttachmentImpliedOperation extends Operation {
	public String scope = "path-guid:{last_evidence_guid} AND flag:audited";
	public String clusterRunName = "Cluster run";
	public boolean ignoreImmaterialFamilyItems = true;

	@Override
	public String getName() {
		return iu.getString("DetectThreadingAttachmentImpliedOperation.Property.Name");
	}

	@Override
	public List<String> getPrerequisites(PrerequisitesActivity activity) {
		List<String> prerequisites = new ArrayList<>();
		if (clusterRunName.trim().length() == 0) {
			prerequisites.add(iu.getString("AddItemsToClusterRunOperation.Prerequisites.ClusterRunNameMustBeSpecified"));
		}
		return prerequisites;
	}
}
