/*
 * Holds the settings for associating Google Vault metadata: a default scope of audited top-level
 * items under the last evidence, and a query for metadata.xml or metadata.csv files containing the
 * expected fields. It also has separate switches for mail and drive handling and returns an empty
 * prerequisites list.
 */
package com.selmevik.workflow.core.execution.operations;

import java.util.ArrayList;
import java.util.List;

public class AssociateGoogleVaultMetadataOperation extends Operation {
	public String scope = "path-guid:{last_evidence_guid} AND flag:audited AND flag:top_level";
	public String metadataScope = "(name:metadata.xml AND content:(Native AND Text AND DateTime AND Labels)) "
			+ "or (name:*metadata.csv AND content:(Rfc822MessageId AND GmailMessageId AND Labels))";
	public boolean handleGoogleMail = true;
	public boolean handleGoogleDrive = true;

	@Override
	public String getName() {
		return iu.getString("AssociateGoogleVaultMetadata.Property.Name");
	}

	@Override
	public List<String> getPrerequisites(PrerequisitesActivity activity) {
		List<String> prerequisites = new ArrayList<String>();
		return prerequisites;
	}
}
