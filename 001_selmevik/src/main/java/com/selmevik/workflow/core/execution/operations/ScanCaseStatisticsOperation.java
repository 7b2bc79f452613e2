/*
 * Holds the options for a case statistics scan and sets their defaults. Public boolean flags
 * choose which categories are scanned, and the fields annotated ExcludeFromPrintableOptions are
 * left out of the printed options. The constructor also builds a fresh utilization record that has
 * a random id and an empty collection for each category.
 */
package com.selmevik.workflow.core.execution.operations;

import com.selmevik.automate.utils.utilization.UtilizationRecords;
import com.selmevik.workflow.core.execution.annotations.ExcludeFromPrintableOptions;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.UUID;

public class ScanCaseStatisticsOperation extends OperationWithUtiliaztionRecords {

	public boolean scanEvidenceContainers;

	public boolean scanCustodians;

	public boolean scanLanguages;

	public boolean scanTags;

	public boolean scanDateRanges;

	public boolean scanItemSets;

	public boolean scanProductionSets;

	public boolean scanExclusions;

	public boolean scanHistory;

	public boolean computeDigestSize;

	@ExcludeFromPrintableOptions
	public long maxScanDuration;

	@ExcludeFromPrintableOptions
	public boolean skipExistingCase;

	@ExcludeFromPrintableOptions
	public boolean skipSelmevikEngineSessions;

	/**
	 * By default every category is scanned except history, and digest size is not computed.
	 * Existing cases are not skipped, engine sessions are skipped, and maxScanDuration starts at
	 * 3600.
	 */
	public ScanCaseStatisticsOperation() {
		this.scanEvidenceContainers = true;
		this.scanCustodians = true;
		this.scanLanguages = true;
		this.scanTags = true;
		this.scanDateRanges = true;
		this.scanProductionSets = true;
		this.scanItemSets = true;
		this.scanExclusions = true;
		this.scanHistory = false;
		this.skipExistingCase = false;
		this.skipSelmevikEngineSessions = true;
		this.maxScanDuration = 3600;
		this.computeDigestSize = false;
		this.utilizationRecords = new UtilizationRecords();
		// Every instance gets a new random UUID, so separately constructed operations do not share
		// a record id.
		utilizationRecords.setId(UUID.randomUUID().toString());
		// LinkedHashSet keeps entries in insertion order and drops duplicates; only the case
		// statistics use a list, so repeated entries are kept there.
		utilizationRecords.setClients(new LinkedHashSet<>());
		utilizationRecords.setDataRepositories(new LinkedHashSet<>());
		utilizationRecords.setDataSets(new LinkedHashSet<>());
		utilizationRecords.setEngines(new LinkedHashSet<>());
		utilizationRecords.setExecutionProfiles(new LinkedHashSet<>());
		utilizationRecords.setJobs(new LinkedHashSet<>());
		utilizationRecords.setLibraries(new LinkedHashSet<>());
		utilizationRecords.setMatters(new LinkedHashSet<>());
		utilizationRecords.setNuixCases(new LinkedHashSet<>());
		utilizationRecords.setOperations(new LinkedHashSet<>());
		utilizationRecords.setResourcePools(new LinkedHashSet<>());
		utilizationRecords.setServers(new LinkedHashSet<>());
		utilizationRecords.setSessions(new LinkedHashSet<>());
		utilizationRecords.setWorkflows(new LinkedHashSet<>());
		utilizationRecords.setUsers(new LinkedHashSet<>());
		utilizationRecords.setActivityDetails(new LinkedHashSet<>());
		utilizationRecords.setNuixCaseStats(new ArrayList<>());
		// This marks the scan as an operation that does not modify the case.
		this.modifiesNuixCase = false;
	}

	@Override
	public String getName() {
		return iu.getString("ScanCaseStatistics.Property.Name");
	}

}
