/*
 * Mutable holder for the statistics of one search: hit, family, top-level and descendant counts
 * and sizes, their exclusive-hit variants, and the keyword, query and custodian text, with
 * validity flags defaulting to false and text to empty.
 */
package com.selmevik.workflow.core.execution.operations;

public class SearchAndTagReportItemStats {
	public long hitsCount;
	public long familyCount;
	public long topLevelCount;
	
	public long descendantsCount;
	
	public long hitsSize;
	public long familySize;
	public long descendantsSize;

	public long exclusiveHitsCount;
	public long exclusiveFamilyCount;
	public long exclusiveTopLevelCount;

	public long exclusiveHitsSize;
	public long exclusiveFamilySize;

	public String keyword = "";
	public String searchQuery = "";
	public Boolean invalidQuery = false;
	public Boolean invalidTag = false;
	public Boolean additionalTextAfterQuery = false;
	
	public String custodian = "";
}
