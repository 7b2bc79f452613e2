package com.selmevik.workflow.core.execution.operations;

import com.selmevik.workflow.core.execution.annotations.ExcludeFromPrintableOptions;

/**
 * This export operation exports a word-list into a text file in the case folder.
 */
public class WordListExportOperation extends Operation {

	public String scope = "path-guid:{last_evidence_guid} AND content:* AND NOT kind:system";

	public String exportLocation = "{case_folder}/Export/{case_name} - Word-List {date_time}.txt";

	/**
	 * Matches runs of characters other than ASCII letters and digits. For example, "e-mail_2"
	 * splits into "e", "mail" and "2".
	 */
	public String splitRegex = "[^a-zA-Z0-9]+";

	public int minLength = 4;

	public int maxLength = 99;

	public Boolean tagFailedItems = true;

	@ExcludeFromPrintableOptions
	public String failedItemTagName = "Selmevik|Failed Items|Export Word-List";

	/**
	 * This export operation exports a word-list into a text file in the case folder.
	 */
	public WordListExportOperation() {
		super();
		// Exporting a word list may tag failed items, so the operation is flagged as modifying
		// the Nuix case.
		this.modifiesNuixCase = true;
	}

	@Override
	public String getName() {
		return iu.getString("WordListExportOperation.Property.Name");
	}

}
