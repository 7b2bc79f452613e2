/*
 * Holds the settings of a search-and-tag operation: the scope, the list of tag/query searches or a
 * keywords file, options for families, descendants, exclusive hits, sizes and totals, tag
 * handling, a report, and the fields to search. The getDisplay methods report which settings
 * apply: the inline searches or the keywords file, and the seven search-location switches, which
 * all return defaultNuixSearchLocations. normalize fills that flag from the switches when it is
 * unset, and getPrerequisites returns one message for each unmet setting rule.
 */
package com.selmevik.workflow.core.execution.operations;

import com.selmevik.automate.utils.utils.general.FileUtils;
import com.selmevik.workflow.core.execution.annotations.ExcludeFromPrintableOptions;
import com.selmevik.workflow.core.execution.options.searchandtag.RemoveTagsMethod;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SearchAndTagOperation extends Operation {
	
	public String scope;

	public boolean identifyFamilies;
	public boolean identifyDescendants;
	public boolean identifyExclusiveHits;
	public boolean computeSize;
	public boolean computeTotals;
	public boolean assignTags;

	public boolean alwaysCreateTags;
	public boolean removePreviousTags;
	public boolean breakdownByCustodian;
	public boolean logResults;

	/**
	 * The annotation keeps this option out of the printable options.
	 */
	@ExcludeFromPrintableOptions
	public RemoveTagsMethod removePreviousMethod;

	/**
	 * Each entry holds a tag name followed by its query, as in the sample entries and the column
	 * names used by loadListFromFile.
	 */
	public List<Object[]> searches;

	public String tagPrefix;

	public boolean writeReport;
	public String reportLocation;
	public String customReportTemplatePath;
	
	public String keywordsFileName;
	public boolean useKeywordsFile;
	
	@ExcludeFromPrintableOptions
	public boolean searchExcludedItems;
	
	@ExcludeFromPrintableOptions
	public boolean searchContent;
	
	@ExcludeFromPrintableOptions
	public boolean searchProperties;
	
	@ExcludeFromPrintableOptions
	public boolean searchCommunications;
	
	@ExcludeFromPrintableOptions
	public boolean searchNames;
	
	@ExcludeFromPrintableOptions
	public boolean searchPathNames;
	
	@ExcludeFromPrintableOptions
	public boolean searchEvidenceMetadata;
	
	@ExcludeFromPrintableOptions
	public boolean searchCustomMetadata;
	
	/**
	 * Boxed so that null can mean unset, which normalize then resolves.
	 */
	public Boolean defaultNuixSearchLocations = true;
	
	/**
	 * The two getters are complementary, so exactly one of the searches list and the keywords file
	 * name is reported as shown.
	 */
	public boolean getDisplaySearches() {
		return !this.useKeywordsFile;
	}
	
	public boolean getDisplayKeywordsFileName() {
		return this.useKeywordsFile;
	}
	
	/**
	 * All seven location getters return the same flag.
	 */
	public boolean getDisplaySearchContent(){
		return defaultNuixSearchLocations;
	}
	
	public boolean getDisplaySearchProperties(){
		return defaultNuixSearchLocations;
	}
	
	public boolean getDisplaySearchCommunications(){
		return defaultNuixSearchLocations;
	}
	
	public boolean getDisplaySearchNames(){
		return defaultNuixSearchLocations;
	}
	
	public boolean getDisplaySearchPathNames(){
		return defaultNuixSearchLocations;
	}
	
	public boolean getDisplaySearchEvidenceMetadata(){
		return defaultNuixSearchLocations;
	}
	
	public boolean getDisplaySearchCustomMetadata(){
		return defaultNuixSearchLocations;
	}

    //region initial values

	public SearchAndTagOperation() {
		searchExcludedItems = true;
		searchContent = true;
		searchProperties = true;
		searchNames = true;
		// With these defaults normalize would still derive true, because its check leaves
		// searchCommunications out.
		searchCommunications = false;
		searchPathNames = true;
		searchEvidenceMetadata = true;
		searchCustomMetadata = true;
		
		// By default the searches are limited to items carrying the audited flag.
		scope = "flag:audited";

		identifyFamilies = false;
		identifyDescendants = false;
		identifyExclusiveHits = false;
		computeSize = false;
		computeTotals = false;
		assignTags = true;

		alwaysCreateTags = true;
		removePreviousTags = false;

		tagPrefix = "Searches";

		// Sample searches
		searches = new ArrayList<>();
		searches.add(new String[] { "KW 01", "Plan*" });
		searches.add(new String[] { "KW 02", "Non-Conform*" });
		
		useKeywordsFile = false;
		keywordsFileName = null;

		removePreviousMethod = RemoveTagsMethod.RENAME;
		
		writeReport = false;
		// The default report path is a template built from brace-delimited parameters.
		reportLocation = "{case_folder}/Reports/{case_name} - Search Report {date_time}.xlsx";
		customReportTemplatePath = "";
    }

    //endregion

	@Override
	public String getName() {
		return iu.getString("SearchAndTagOperation.Property.Name");
	}
	
	@Override
	public void normalize() {
		// derive the default search locations flag when it is not set
		if(defaultNuixSearchLocations==null){
			// Example: if every switch except searchCommunications is on, the flag becomes true;
			// turning off searchNames makes it false.
			if(searchContent && searchProperties && searchNames && searchPathNames && searchEvidenceMetadata && searchCustomMetadata){
				defaultNuixSearchLocations = true;
			}else{
				defaultNuixSearchLocations = false;
			}
		}
	}

	@Override
	public List<String> getPrerequisites(Operation.PrerequisitesActivity activity) {
		List<String> prerequisites = new ArrayList<>();

		// A keywords file name is required only when the file is in use; null or whitespace-only
		// counts as missing.
		if(this.useKeywordsFile && (this.keywordsFileName == null || this.keywordsFileName.trim().length()==0)) {
			prerequisites.add(iu.getString("SearchAndTagOperation.Prerequisites.KeywordsFileMustBeSpecified"));
		}
		
		// at least one search field must be selected
		boolean searchAnyOption = defaultNuixSearchLocations
				|| searchContent
				|| searchProperties
				|| searchNames
				|| searchPathNames
				|| searchEvidenceMetadata
				|| searchCustomMetadata;
		
		// Reported only when the default flag and every listed switch are all off.
		if(!searchAnyOption){
			prerequisites.add(iu.getString("SearchAndTagOperation.Prerequisites.NoSearchFieldSelected"));
		}

		return prerequisites;
	}

	public void loadListFromFile(File f) throws IOException {
		// Replaces the whole searches list with the file's two columns, named tag and query.
		searches = FileUtils.loadTwoColumnDetectFormat(f, "searches", "tag", "query");
	}
}
