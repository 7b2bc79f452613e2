/*
 * Holds the connection, query and output settings for running a SQL query on a chosen platform and
 * matching its rows to items by a metadata header. The results can go to a CSV file, to custom
 * metadata, or to both. getRequiredFeatures, the only logic, asks for the NUIX feature only when
 * results are written as custom metadata.
 */
package com.selmevik.workflow.core.execution.operations;

import com.selmevik.workflow.core.execution.options.general.MetadataMatchHeader;
import com.selmevik.workflow.core.execution.options.sqlcommand.SqlEncryption;
import com.selmevik.workflow.core.execution.options.sqlcommand.SqlPlatform;
import com.selmevik.workflow.core.execution.workflow.Feature;

import java.util.HashSet;
import java.util.Set;

public class QueryFromSqlOperation  extends Operation{
	
	// configuration properties
	
	public String scope = "path-guid:{last_evidence_guid} AND flag:audited AND has-exclusion:0";
	
	public String sqlServerName="localhost";
	public int port=1433;
	public String instance="";
	public String domain="";
	public String username="";
	public String password="";
	
	public SqlPlatform sqlPlatform=SqlPlatform.MICROSOFT_SQL_SERVER;
	
	public String databaseName="Examplesoft";
	/**
	 * The default query selects a GUID column, and GUID is also the default match header.
	 */
	public String sqlQuery="SELECT [GUID]\n\t,[Name]\n\t,[Description]\n\t,[File Type]\nFROM [ItemsInfo]";
	
	public MetadataMatchHeader metadataMatchHeader=MetadataMatchHeader.GUID;
		
	public boolean resultsOutputCustomMetadata=false;
	/**
	 * Only matters when resultsOutputCustomMetadata is true.
	 */
	public boolean appendToPreviousMetadata=false;
	public boolean resultsOutputCsv=true;
	public String resultsCsvPath="{case_folder}/Export/SQL Metadata {date_time}.csv";
	
	public SqlEncryption sqlEncryption=SqlEncryption.REQUESTED;

	// operation properties

	@Override
	public String getName() {
		return iu.getString("QueryFromSqlOperation.Property.Name");
	}
	
	@Override
	public Set<Feature> getRequiredFeatures() {
		Set<Feature> features = new HashSet<Feature>();
		if (resultsOutputCustomMetadata) {
			features.add(Feature.NUIX);
		}
		return features;
	}
}
