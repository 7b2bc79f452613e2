/*
 * Holds the user-set options for a tagging step: a scope query, the tag name, which matching modes
 * run (the scope items themselves, their exact duplicates, their near duplicates), how the matched
 * set is widened before tagging, and whether a tag is created even when nothing matches. Two
 * display-condition getters show the duplicate grouping and the resemblance threshold only while
 * their enabling flag is on.
 */
package com.selmevik.workflow.core.execution.operations;

import com.selmevik.workflow.core.execution.annotations.ExcludeFromPrintableOptions;
import com.selmevik.workflow.core.execution.options.itemset.DeduplicateBy;
import com.selmevik.workflow.core.execution.options.matchitems.MatchScope;

public class TagItemsOperation extends Operation {
	
	/**
	 * Brace placeholders are replaced by the execution context when the operation starts, before
	 * the query runs.
	 */
	public String scope = "(guid:{last_evidence_guid} OR path-guid:{last_evidence_guid})";
	
	public String tagName = "Analysis|ItemsLoaded";
	
	public MatchScope tagScope = MatchScope.MATCHES;
	
	public boolean matchItemsInScope = true;
	
	public boolean matchDuplicatesOfItemsInScope = false;
	
	public boolean matchNearDuplicatesOfItemsInScope;
	
	public boolean matchCreateEmptyTags;
	
	@ExcludeFromPrintableOptions
	public DeduplicateBy duplicatesOfItemsInScopeBy = DeduplicateBy.FAMILY;
	
	@ExcludeFromPrintableOptions
	public double nearDuplicatesResemblanceThreshold;
	
	/**
	 * Display condition for duplicatesOfItemsInScopeBy.
	 */
	public boolean getDisplayDuplicatesOfItemsInScopeBy() {
		return matchDuplicatesOfItemsInScope;
	}
	
	/**
	 * Display condition for nearDuplicatesResemblanceThreshold.
	 */
	public boolean getDisplayNearDuplicatesResemblanceThreshold() {
		return matchNearDuplicatesOfItemsInScope;
	}
	
	public TagItemsOperation() {
		this.matchNearDuplicatesOfItemsInScope = false;
		// Resemblance threshold as a fraction; it is cast to float when passed to the
		// near-duplicate lookup.
		this.nearDuplicatesResemblanceThreshold = 0.85d;
		this.matchCreateEmptyTags = false;
	}
	
	@Override
	public String getName() {
		return iu.getString("TagItemsOperation.Property.Name");
	}
}
