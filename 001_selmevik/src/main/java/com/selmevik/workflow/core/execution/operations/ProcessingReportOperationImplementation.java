package com.selmevik.workflow.core.execution.operations;

import com.selmevik.automate.utils.exceptions.ParameterException;
import com.selmevik.automate.utils.utils.general.ExceptionUtils;
import com.selmevik.automate.utils.utils.general.FormattingUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.workflow.ExecutionState;
import com.selmevik.workflow.core.execution.exceptions.WorkflowExecutionStopRequested;
import com.selmevik.workflow.core.execution.options.report.DateUnits;
import com.selmevik.workflow.core.execution.options.report.ExcludeDates;
import com.selmevik.workflow.core.execution.options.report.ReportStats;
import com.selmevik.workflow.core.execution.options.report.ReportView;
import com.selmevik.workflow.core.execution.options.report.ReportViewFieldType;
import com.selmevik.workflow.core.execution.options.report.SingleDimensionReportStats;
import com.selmevik.workflow.core.execution.options.report.SizeMethod;
import com.selmevik.workflow.core.execution.options.report.TwoDimensionReportStats;
import com.selmevik.workflow.core.persistance.ProcessingReportPersistence;
import com.selmevik.workflow.core.utils.nuix.NuixUtils;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import nuix.Case;
import nuix.CaseFactory;
import nuix.Item;
import nuix.ProductionSet;
import org.joda.time.DateTimeZone;
import org.openimaj.util.parallel.Parallel;
import org.openimaj.util.parallel.partition.FixedSizeChunkPartitioner;
import org.openimaj.util.parallel.partition.Partitioner;

public class ProcessingReportOperationImplementation extends ProcessingReportOperation {
    // Constants

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ProcessingReportOperation.class);

    private final transient String NA_VALUE = "[n/a]";
    private final transient String NA_VALUE_SIMPLIFIED = "n/a";

    /**
     * Unit separator control character, used to join category parts. Ordinary text values rarely
     * contain it.
     */
    private final transient String categorySeparator = "\u001F";

    private final transient int MAX_EXTENSION_LENGTH = 20;
    
    private final transient int IMAGE_SIZE_STEP = 100;
    private final transient int IMAGE_MAX_SIZE1 = 1000;
    private final transient int IMAGE_MAX_SIZE2 = 5000;
    
    private final transient int CELL_MAX_SIZE = 32767;

    // Transient variables

    private transient int stageCount;
    private transient int stageId;
    private transient AtomicLong stageProcessedItems;
    private transient long stageTotalItems;
    private transient String stageName;

    private transient boolean stopRequested = false;

    // Variables used during calculation

    private transient Map<String,ReportStats> reportsStats;
    
    private transient ConcurrentHashMap<String,Long> largeTextFilesSize;
    
    public ProcessingReportPersistence getReportPersistence() {
		return reportPersistence;
	}

	private transient List<Case> cases;
    private transient String caseNames;
    private transient String caseFolders;
    
    private transient double reportViewProgress;

    // Keep track of the names of the processing stages excluded from the Overview view
    private transient Set<String> processingStageNamesExcludedFromOverview;

    private transient DateTimeZone caseDateTimeZone;
	
	private transient ProcessingReportPersistence reportPersistence;

	private transient Map<String, String> productionSetGuidToName;
	private transient Set<String> rubyFieldNames;

    private transient String customDigestSizeMetadataFieldName;
    private transient boolean logCustomDigestSizeWarnings;

    @Override
    public void startTriggered() throws Exception {
        // The scope is evaluated before the worker starts, and every search below is ANDed with
        // it.
        scope = executionContext.evalParameters(scope, this);

        try {
	        // Check if we have a custom digest size metadata field name
        	customDigestSizeMetadataFieldName = executionContext.evalParametersIfSet("{custom_digest_size_metadata_field_name}", this);
	        addExecutionLog(iu.getFormattedString("ProcessingReportOperation.Log.InferCustomDigestSizeMetadataFieldName", customDigestSizeMetadataFieldName));
        } catch (ParameterException e) {
        	// Ignore
        }

        try {
	        // Check if we want all warnings for custom digest field names ?
	        Boolean parameter = executionContext.evalBooleanParameter("{log_custom_digest_size_warnings}", this);
	        // A null result leaves the default of false in place.
	        if (parameter != null) {
	        	logCustomDigestSizeWarnings = parameter;
	        }
	        if (logCustomDigestSizeWarnings) {
	        	addExecutionLog(iu.getString("ProcessingReportOperation.Log.LogCustomDigestSizeMetadataWarnings"));
	        }
        } catch (ParameterException e) {
        	// Ignore
        }

        // Check for any parameters in custom report template path
        customReportTemplatePath = executionContext.evalParameters(customReportTemplatePath, this);
        
        // A fresh concurrent map is created for each run because the parallel statistics pass uses
        // it from many threads.
        largeTextFilesSize = new ConcurrentHashMap<String,Long>();

        // This is read from the main case before any timezone parameter is applied.
        caseDateTimeZone = DateTimeZone.forID(executionContext.nuixCase.getInvestigationTimeZone());
        
        AtomicLong itemsWithFailedCustomDigestSize = new AtomicLong(0l);
        
        // All work runs on a separate thread, so this method returns right away. Progress and the
        // final state are reported through the tracking fields and calls.
        startTriggerThread = new Thread(()->{
            try {
                // Close any active tab folder tabs
                executionContext.closeAllTabs();
    
                // Number of total progress stages
                stageCount = 10;
                stageId = 0;
                stageProcessedItems = new AtomicLong(0);
                
                // Check if any processing stages are flagged for exclusion from Overview
                processingStageNamesExcludedFromOverview = new HashSet<String>();
                // Stage entries hold the name at index 0, the query at 1 and the size method at 2.
                for(Object[] processingStageDetails : processingStages) {
                    // Only four-element stage entries carry an exclusion flag; shorter entries are
                    // never excluded from the Overview. When present, element 3 must be a non-null
                    // Boolean, since it is unboxed.
                    if(processingStageDetails.length == 4) {
                        String stageName = (String) processingStageDetails[0];
                        boolean stageExcluded = (boolean) processingStageDetails[3];
                        if(stageExcluded) {
                            processingStageNamesExcludedFromOverview.add(stageName);
                        }
                    }
                }
    
                // Apply parameter values to any View names
                for(int i=0;i<reportViews.size();i++) {
                    // View names are rewritten in place with their evaluated values. reportsStats
                    // is keyed by these evaluated names further down.
                    String reportViewName = reportViews.get(i)[0].toString();
                    // Evaluate any parameters in report view names
                    reportViewName = executionContext.evalParameters(reportViewName, this);
                    reportViews.get(i)[0] = reportViewName;
                }
    
                // Build the queries for irregular items
                Map<String,String> irregularQueries = new HashMap<String,String>();
                // Keys are localized display names. If two localized strings are equal, the later
                // put replaces the earlier query and the map gets smaller, which also lowers the
                // progress total.
                irregularQueries.put(iu.getString("ProcessingReportOperation.Queries.Poisoned"), "flag:poison");
                irregularQueries.put(iu.getString("ProcessingReportOperation.Queries.Unrecognized"), "kind:unrecognised");
                irregularQueries.put(iu.getString("ProcessingReportOperation.Queries.Decrypted"), "flag:decrypted");
                irregularQueries.put(iu.getString("ProcessingReportOperation.Queries.Inaccessible"), "mime-type:filesystem/inaccessible");
                irregularQueries.put(iu.getString("ProcessingReportOperation.Queries.Archived"), "properties:(\"MAPI-content-class: urn:kvsplc-com:cc:vault:shortcut\" OR \"MAPI-message-class: IPM.Note.EnterpriseVault.Shortcut\") OR \nproperties:(\"MAPI-content-class: urn:cintent-classes-MsiStub\" OR \"MAPI-message-class: IPM.Note.MimosaStub*\")");
                irregularQueries.put(iu.getString("ProcessingReportOperation.Queries.CorruptedPST"), "file-extension:pst AND NOT mime-type:application/vnd.ms-outlook");
                // From Nuix 7 on, encryption and deletion are queried as flags. Older versions use
                // the encrypted, deleted and contains-text fields. Both branches put the same
                // category keys, so report views see identical category names either way.
                if(executionContext.nuixVersion.getMajor() >= 7) {
                    irregularQueries.put(iu.getString("ProcessingReportOperation.Queries.Corrupted"), "properties:FailureDetail AND NOT flag:encrypted");
                    irregularQueries.put(iu.getString("ProcessingReportOperation.Queries.CorruptedContainer"), "properties:FailureDetail AND NOT flag:encrypted AND has-text:0 AND ( has-embedded-data:1 OR kind:container OR kind:database )");
                    irregularQueries.put(iu.getString("ProcessingReportOperation.Queries.UnsupportedItems"), "NOT flag:encrypted AND has-embedded-data:0 AND ( ( has-text:0 AND has-image:0 AND NOT flag:not_processed AND NOT kind:multimedia AND NOT mime-type:application/vnd.ms-shortcut AND NOT mime-type:application/x-contact AND NOT kind:system AND NOT mime-type:( application/vnd.apache-error-log-entry OR application/vnd.linux-syslog-entry OR application/vnd.logstash-log-entry OR application/vnd.ms-iis-log-entry OR application/vnd.ms-windows-event-log-record OR application/vnd.ms-windows-event-logx-record OR application/vnd.ms-windows-setup-api-win7-win8-log-boot-entry OR application/vnd.ms-windows-setup-api-win7-win8-log-section-entry OR application/vnd.ms-windows-setup-api-xp-log-entry OR application/vnd.squid-access-log-entry OR application/vnd.tcpdump.record OR application/vnd.tcpdump.tcp.stream OR application/vnd.tcpdump.udp.stream OR application/x-pcapng-entry OR filesystem/x-linux-login-logfile-record OR filesystem/x-ntfs-logfile-record OR server/dropbox-log-event OR text/x-common-log-entry OR text/x-log-entry ) AND NOT kind:log AND NOT mime-type:application/vnd.ms-exchange-stm ) OR mime-type:application/vnd.lotus-notes )");
                    irregularQueries.put(iu.getString("ProcessingReportOperation.Queries.UnsupportedContainers"), "kind:( container OR database ) AND NOT flag:encrypted AND has-embedded-data:0 AND NOT flag:partially_processed AND NOT flag:not_processed AND NOT properties:FailureDetail");
                    irregularQueries.put(iu.getString("ProcessingReportOperation.Queries.Deleted"), "flag:deleted");
                    irregularQueries.put(iu.getString("ProcessingReportOperation.Queries.Encrypted"), "flag:encrypted");
                    irregularQueries.put(iu.getString("ProcessingReportOperation.Queries.NonSearchablePDFs"), "mime-type:application/pdf AND NOT content:*");
                } else {
                    irregularQueries.put(iu.getString("ProcessingReportOperation.Queries.Corrupted"), "properties:FailureDetail AND NOT encrypted:1");
                    irregularQueries.put(iu.getString("ProcessingReportOperation.Queries.CorruptedContainer"), "properties:FailureDetail AND NOT encrypted:1 AND has-text:0 AND ( has-embedded-data:1 OR kind:container OR kind:database )");
                    irregularQueries.put(iu.getString("ProcessingReportOperation.Queries.UnsupportedItems"), "encrypted:0 AND has-embedded-data:0 AND ( ( has-text:0 AND has-image:0 AND NOT flag:not_processed AND NOT kind:multimedia AND NOT mime-type:application/vnd.ms-shortcut AND NOT mime-type:application/x-contact AND NOT kind:system AND NOT mime-type:( application/vnd.apache-error-log-entry OR application/vnd.linux-syslog-entry OR application/vnd.logstash-log-entry OR application/vnd.ms-iis-log-entry OR application/vnd.ms-windows-event-log-record OR application/vnd.ms-windows-event-logx-record OR application/vnd.ms-windows-setup-api-win7-win8-log-boot-entry OR application/vnd.ms-windows-setup-api-win7-win8-log-section-entry OR application/vnd.ms-windows-setup-api-xp-log-entry OR application/vnd.squid-access-log-entry OR application/vnd.tcpdump.record OR application/vnd.tcpdump.tcp.stream OR application/vnd.tcpdump.udp.stream OR application/x-pcapng-entry OR filesystem/x-linux-login-logfile-record OR filesystem/x-ntfs-logfile-record OR server/dropbox-log-event OR text/x-common-log-entry OR text/x-log-entry ) AND NOT kind:log AND NOT mime-type:application/vnd.ms-exchange-stm ) OR mime-type:application/vnd.lotus-notes )");
                    irregularQueries.put(iu.getString("ProcessingReportOperation.Queries.UnsupportedContainers"), "kind:( container OR database ) AND encrypted:0 AND has-embedded-data:0 AND NOT flag:partially_processed AND NOT flag:not_processed AND NOT properties:FailureDetail");
                    irregularQueries.put(iu.getString("ProcessingReportOperation.Queries.Deleted"), "deleted:1");
                    irregularQueries.put(iu.getString("ProcessingReportOperation.Queries.Encrypted"), "encrypted:1");
                    irregularQueries.put(iu.getString("ProcessingReportOperation.Queries.NonSearchablePDFs"), "mime-type:application/pdf AND contains-text:0");
                }
    
                // Progress units for the discovery stage. Each case gets two units per processing
                // stage (one for its query, one for merging it into the master set), one per
                // irregular query, and one more; each additional case adds one unit for being
                // opened. With 3 stages, 13 irregular queries and 1 additional case this gives
                // ((3*2)+13+1)*(1+1)+1 = 41.
                stageTotalItems = ((processingStages.size() * 2) + irregularQueries.size() + 1) * (additionalCasesLocations.size() + 1) + additionalCasesLocations.size();

                // Check if user specified a timezone to use for this analysis
                String timeZoneId = null;
                String timezoneIdParameter = "{case_timezone_id}";
                String evaluatedTimezoneIdParameter = executionContext.evalParameters(timezoneIdParameter, this);
                // If the placeholder comes back unchanged, the parameter is not defined and
                // timeZoneId stays null. An empty value gives "", and an ID that Joda cannot parse
                // is logged and also leaves null. Only a non-empty parsed ID is applied later.
                if (!timezoneIdParameter.equals(evaluatedTimezoneIdParameter)) {
	                if (evaluatedTimezoneIdParameter.length() > 0) {
	                	try {
	                		DateTimeZone dateTimeZone = DateTimeZone.forID(evaluatedTimezoneIdParameter);
	                		timeZoneId = dateTimeZone.getID();
	                    	LOGGER.info("Parsed specified timezone " + FormattingUtils.timeZoneToDisplayName(dateTimeZone) + " from ID " + timezoneIdParameter);
	                	} catch (Exception e) {
	                		LOGGER.error("Cannot set timezone " + evaluatedTimezoneIdParameter, e);
	                	}
	                } else {
	                	timeZoneId = "";
	                }
                }
    
                // Prepare processing stages as item sets and update progress bar
                for(Object[] processingStageDetails:processingStages){
                    // Update status of this stage based on how many different stages we're undertaking
                    String processingStageName = processingStageDetails[0].toString();
    
                    // Track that we build this filter
                    itemProcessed(processingStageName);
                }
    
                // Discover all cases to use in the analysis
                cases = new ArrayList<Case>();
                // The main case always comes first in the list, ahead of any additional cases.
                cases.add(executionContext.nuixCase);
                for (Object[] additionalCaseLocationsDetails : additionalCasesLocations) {
    
                    // Check if stop was requested
                    if (stopRequested){
                        closeAdditionalCases();
                        trackStopped();
                        return;
                    }
    
                    // Adding an additional case
                    String additionalCaseLocation = (String) additionalCaseLocationsDetails[0];
    
                    // Evaluate any parameters in the additional case locations
                    additionalCaseLocation = executionContext.evalParameters(additionalCaseLocation, this);
                    // Blank locations are skipped without a progress unit and without a warning.
                    if (additionalCaseLocation.trim().length() > 0) {
                        try {
                            // Get the Nuix case factory, so we can open cases
                            CaseFactory caseFactory = executionContext.nuixUtilities.getCaseFactory();
                            stageName = iu.getFormattedString("ProcessingReportOperation.Stage.OpeningCase", additionalCaseLocation);
                            LOGGER.info("Opening case " + additionalCaseLocation);
                            // Use the case factory to open the case
                            
                            if(NuixUtils.disablePreviousProcessingQueue(additionalCaseLocation)) {
                            	addWarning(iu.getFormattedString("ProcessingReportOperation.Warning.CaseContainsIncompleteProcessingQueue", additionalCaseLocation));
                            }
                            if(NuixUtils.disablePreviousPersistentQueue(additionalCaseLocation)) {
                            	addWarning(iu.getFormattedString("AddToCompoundCaseOperation.Warning.CaseIncompletePersistentQueue", additionalCaseLocation));
                            }
                            
                            // Any failure to open the case, including Errors, is turned into a
                            // warning. The case is left out, no progress unit is counted for it,
                            // and the remaining cases are still tried.
                            Case additionalCase = caseFactory.open(additionalCaseLocation);

                            // Set the timezone we want to use for generating reports on the current case
                            if (timeZoneId != null && timeZoneId.length() > 0) {
                            	// This runs once for each additional case that opens successfully,
                            	// and only when a non-empty timezone ID was parsed.
                            	executionContext.nuixCase.setInvestigationTimeZone(timeZoneId);
                            }
                            
                            // Add this case to our list
                            cases.add(additionalCase);

                            // Account for the work done it opening this case
                            stageProcessedItems.incrementAndGet();
                        } catch (Throwable exc) {
                            LOGGER.error("Cannot open case", exc);
                            addWarning(exc.getLocalizedMessage());
                        }
                    }
                }
    
                // Define collection in which we'll place the union of items from all our processing sets
                Set<Item> allItems = null;
    
                Map<String,Set<Item>> processingStagesItems = new HashMap<String,Set<Item>>();
                Map<String,Set<Item>> irregularItems = new HashMap<String,Set<Item>>();
                
                // Now we'll do queries using scoping query on each case to find those items
                // This is a set of items for each processing set which we'll use to produce
                // our report
                caseNames = "";
                caseFolders = "";
                addExecutionLog(iu.getFormattedString("ProcessingReportOperation.Log.ScopeQuery", scope));
                // The scope count is logged for the main case only.
                long scopeCount = executionContext.nuixCase.count(scope);
                addExecutionLog(iu.getNumeralString("ProcessingReportOperation.Log.ScopeCount", scopeCount));
                for (Case currentCase : cases) {
                	caseNames += ((caseNames.length() > 0) ? ", " : "") + currentCase.getName();
                	caseFolders += ((caseFolders.length() > 0) ? ", " : "") + currentCase.getLocation();
                	
                	String prefix = "";
                	// The case-name prefix is used only in logs when more than one case takes
                	// part.
                	if (cases.size() > 1) {
    					prefix = "Case " + currentCase.getName() + " - ";
    				}
    
                    // Ok time to start running those searches
                    LOGGER.info("Discovering items from case " + currentCase.getLocation());
                    for(Object[] processingStageDetails:processingStages){
                        // Check if stop was requested
                        if(stopRequested){
                            closeAdditionalCases();
                            trackStopped();
                            return;
                        }
                        
                        // Get processing stage information
                        String processingStageName = processingStageDetails[0].toString();
                        String processingStageQuery = processingStageDetails[1].toString();
                        
                        // Evaluate any parameters in the processing stage query
                        try{
                            processingStageQuery = executionContext.evalParameters(processingStageQuery, this);
                        }
                        catch(ParameterException exc){
                            LOGGER.error("Error evaluating processing stage query",exc);
                            exception = exc;
                            addWarning(iu.getFormattedString("ProcessingReportOperation.Warning.CannotEvaluateStageQuery", processingStageQuery));
                            trackFinished();
                            return;
                        }
                        
                        // Skip processing stages with blank names
                        if (processingStageName.length() == 0) {
                        	addWarning(iu.getString("ProcessingReportOperation.Warning.SkippedProcessingStageDueToBlankName"));
                        	continue;
                        }
                        
                        // A blank query is only logged. It is still combined with the scope and
                        // searched.
                        if (processingStageQuery.length() == 0) {
                        	LOGGER.warn("Processing stage " + processingStageName + " has blank query");
                        }

                        // Determine stage progress
                        stageName = iu.getFormattedString("ProcessingReportOperation.Stage.SearchingFor", processingStageName);

                        // Scope the query for the case being processed
                        String query = NuixUtils.addAndQuery(scope, processingStageQuery);
                        LOGGER.info(stageName + ": " + query);
                        
                        // An IOException from either search ends the operation as finished with a
                        // warning. Items found up to that point are not reported.
                        try{
                            // Run the processing stage query on our working case
                            Set<Item> items = currentCase.searchUnsorted(query);
                            LOGGER.info("Count " + FormattingUtils.itemsCountToDisplay(items.size()));
                            
                            // Check if we already have this processing stage category
                            Set<Item> existingItems = processingStagesItems.get(processingStageName);
                            // The same stage name found in several cases, or defined twice, gets
                            // its results unioned instead of replaced.
                            if (existingItems == null) {
                            	processingStagesItems.put(processingStageName,items);
                            } else {
                                LOGGER.info("Adding to existing " + existingItems.size() + " items in this category");
                                Set<Item> mergedItems = executionContext.nuixUtilities.getItemUtility().union(existingItems, items);
                                processingStagesItems.put(processingStageName, mergedItems);
                            }
    
                            addExecutionLog(iu.getNumeralFormattedString("ProcessingReportOperation.Log.PrefixProcessingStageName", items.size(), prefix, processingStageName));
                        }
                        catch(IOException exc){
                            LOGGER.error("Error running query " + query,exc);
                            exception = exc;
                            addWarning(iu.getFormattedString("ProcessingReportOperation.Warning.CannotRunQuery", processingStageQuery));
                            trackFinished();
                            return;
                        }
                        stageProcessedItems.incrementAndGet();
                    }
    
                    // Determines whether irregular fields must be processed
                    boolean irregularSearchesRequired = false;
                    // Irregular searches are costly. They run only when at least one view uses an
                    // irregular field type on either axis.
                    for(Object[] reportViewDetails:reportViews) {
                        String reportName = reportViewDetails[0].toString();
                        ReportView reportView = (ReportView) reportViewDetails[1];
                        if (reportView.verticalFieldType == ReportViewFieldType.IRREGULAR || reportView.verticalFieldType == ReportViewFieldType.IRREGULAR_AND_TYPE){
                            irregularSearchesRequired = true;
                            break;
                        } else if (reportView.horizontalFieldType == ReportViewFieldType.IRREGULAR || reportView.horizontalFieldType == ReportViewFieldType.IRREGULAR_AND_TYPE){
                            irregularSearchesRequired = true;
                            break;
                        }
                    }
                    
                    // Runs irregular searches only if required
                    if (irregularSearchesRequired) {
                        // HashMap key order is not fixed, so the order of the searches can vary
                        // between runs. Only logging and progress depend on it.
                        for(String irregularCategory:irregularQueries.keySet()) {
                            stageName = iu.getFormattedString("ProcessingReportOperation.Stage.SearchingFor", irregularCategory);

                            // Scope the query for the case being processed
                            String query = NuixUtils.addAndQuery(scope, irregularQueries.get(irregularCategory));
                            LOGGER.info(stageName + ": " + query);

                            try{
                                Set<Item> items = currentCase.searchUnsorted(query);
                                LOGGER.info("Count " + FormattingUtils.itemsCountToDisplay(items.size()));
                                Set<Item> existingItems = irregularItems.get(irregularCategory);
                                if (existingItems == null) {
                                	irregularItems.put(irregularCategory,items);
                                } else {
                                    LOGGER.info("Adding to existing " + existingItems.size() + " items in this category");
                                    Set<Item> mergedItems = executionContext.nuixUtilities.getItemUtility().union(existingItems, items);
                                    irregularItems.put(irregularCategory, mergedItems);
                                }
                            }
                            catch(IOException exc){
                                LOGGER.error("Error running query " + query,exc);
                                exception = exc;
                                addWarning(iu.getFormattedString("ProcessingReportOperation.Warning.CannotRunQuery", query));
                                trackFinished();
                                return;
                            }
                            stageProcessedItems.incrementAndGet();
                        }
                    } else {
                        LOGGER.info("Skipping irregular queries");
                        // When the searches are skipped, progress still advances by the full query
                        // count so the discovery total computed earlier is reached.
                        stageProcessedItems.addAndGet(irregularQueries.size());
                    }

                    // Now compute the union of these to produce our master items collection
                    stageName = iu.getString("ProcessingReportOperation.Stage.MergingSearches");
                    LOGGER.info(stageName);
                    // allItems is declared outside the case loop, so it accumulates over all
                    // cases. processingStagesItems already holds the sets merged across cases,
                    // which means each later case re-unions every stage. Stage names are trimmed
                    // here before the lookup.
                    for(Object[] processingStageDetails:processingStages){
                        String processingStageName = processingStageDetails[0].toString().trim();
                        Set<Item> processingStageItems = processingStagesItems.get(processingStageName);
                        LOGGER.info("Processing stage " + processingStageName + " has " + processingStageItems.size() + " items");
                    
                        if(allItems == null){
                            LOGGER.info("Setting as current allItems");
                            // The first stage's set is assigned by reference, not copied. allItems
                            // only becomes a separate set after the first union.
                            allItems = processingStagesItems.get(processingStageName);
                        } else {
                            
                            LOGGER.info("Merging with " + allItems.size() + " current items");
                            allItems = executionContext.nuixUtilities.getItemUtility().union(allItems,processingStageItems);
                            LOGGER.info("Merge resulted in " + allItems.size() + " items");
                        }
                        stageProcessedItems.incrementAndGet();
                    }
                }
    
                // allItems stays null only when no processing stages are defined. The report then
                // continues over an empty set with a warning.
                if(allItems == null) {
                    addWarning(iu.getString("ProcessingReportOperation.Warning.NoItemsWereFoundInScope"));
                    allItems = new HashSet<Item>();
                }
    
                // Stage numbering out of stageCount 10: discovery is stage 0, statistics is stage
                // 1, and the jump of 8 after the parallel pass gives statistics eight of the ten
                // stages in overall progress. Report writing follows as stage 9 and closing cases
                // as stage 10.
                stageId = stageId + 1;
                stageName = iu.getString("ProcessingReportOperation.Stage.ComputingStats");
                LOGGER.info("Computing stats on " + allItems.size() + " items");
    
                // Reset item progress tracker
                stageProcessedItems.set(0);
                // Statistics progress is counted in units of eight items. For example, 1000 items
                // give ceil(1000/8.0) = 125 units, and 1001 give 126.
                stageTotalItems = (long) Math.ceil(allItems.size()/8.0);
    
                // Initialise reports statistics
                reportsStats = new HashMap<String,ReportStats>();
                for(Object[] reportViewDetails:reportViews){
                    String reportViewName = reportViewDetails[0].toString();
                    ReportView reportView = (ReportView) reportViewDetails[1];
                    // Views without a horizontal field collect single-dimension stats; all others
                    // collect two-dimension stats.
                    if (reportView.horizontalFieldType == ReportViewFieldType.NONE) {
                        reportsStats.put(reportViewName, new SingleDimensionReportStats());
                    } else {
                    	reportsStats.put(reportViewName, new TwoDimensionReportStats());
                    }
                }
    
                // Determines whether the text size are required
                boolean reportComputeTextSize = false;
                boolean reportComputeAuditedSize = false;
                boolean reportComputeDigestSize = false;
                boolean reportComputeAttachmentSize = false;
                boolean reportComputeFileSize = false;
                for(Object[] processingStageDetails:processingStages){
                    String processingStageName = processingStageDetails[0].toString();
                    boolean processingStageUsed = false;
                    for(Object[] reportViewDetails:reportViews){
                        String reportName = reportViewDetails[0].toString();
                        ReportView reportView = (ReportView) reportViewDetails[1];
                        // A view with no processing stage applies to every stage. Size flags are
                        // gathered only from stages that some view uses.
                        if (reportView.processingStage == null || reportView.processingStage.equals(processingStageName)){
                            processingStageUsed = true;
                            break;
                        }
                    }
                    
                    if(!processingStageUsed){
                        LOGGER.info("Processing stage " + processingStageName + " defined but not used in any processing report view");
                    }else{
                    	String processingStageQuery = processingStageDetails[1].toString();
                    	SizeMethod sizeMethod = (SizeMethod) processingStageDetails[2];
                    	// A null size method adds no size computation for that stage. An unknown
                    	// one throws, and the outer handler marks the operation as an error.
                    	if (sizeMethod != null) {
	                    	switch(sizeMethod) {
	                    	case FILE_SISE:
	                    		reportComputeFileSize = true;
	                    		break;
	                    	case AUDITED_SIZE:
	                    		reportComputeAuditedSize = true;
	                    		break;
	                    	case AUDITED_TEXT_SIZE:
	                    		reportComputeAuditedSize = true;
	                    		reportComputeTextSize = true;
	                    		break;
	                    	case AUDITED_ATTACHMENTS_2X:
	                    		reportComputeAuditedSize = true;
	                    		reportComputeAttachmentSize = true;
	                    		break;
	                    	case AUDITED_ATTACHMENTS_2X_TEXT_SIZE:
	                    		reportComputeAuditedSize = true;
	                    		reportComputeTextSize = true;
	                    		reportComputeAttachmentSize = true;
	                    		break;
	                    	case TEXT_SIZE:
	                    		reportComputeTextSize = true;
	                    		break;
	                    	case DIGEST_SIZE:
	                    		reportComputeDigestSize = true;
	                    		break;
	                    	default:
	                    		throw new Exception(iu.getFormattedString("ProcessingReportOperation.Exception.UnsupportedSizeMethod", sizeMethod));
	                    	}
                    	}
                    }
                }
                // Final copies are needed because the lambda below can only capture effectively
                // final locals.
                final boolean computeTextSize = reportComputeTextSize;
                final boolean computeAuditedSize = reportComputeAuditedSize;
                final boolean computeDigestSize = reportComputeDigestSize;
                final boolean computeAttachmentSize = reportComputeAttachmentSize;
                final boolean computeFileSize = reportComputeFileSize;
                
                LOGGER.info("Compute text size required: " + computeTextSize);
                LOGGER.info("Compute audited size required: " + computeAuditedSize);
                LOGGER.info("Compute file size required: " + computeFileSize);
                LOGGER.info("Compute digest size required: " + computeDigestSize);
    
                // Parse date related parameters
                for(Object[] reportViewDetails:reportViews){
                    String reportName = reportViewDetails[0].toString();
                    ReportView reportView = (ReportView) reportViewDetails[1];
                    
                    // For YEAR
                    if (reportView.horizontalFieldType == ReportViewFieldType.TOP_LEVEL_YEAR || reportView.horizontalFieldType == ReportViewFieldType.ITEM_YEAR) {
                        reportView.horizontalFieldDateProperties = new HashMap<>();
                        reportView.horizontalFieldDateProperties.put(DateUnits.START_YEAR, Integer.parseInt(reportView.horizontalFieldProperties.get("Start")));
                        reportView.horizontalFieldDateProperties.put(DateUnits.END_YEAR, Integer.parseInt(reportView.horizontalFieldProperties.get("End")));
                    	String excludeEdgeDates = reportView.horizontalFieldProperties.get("Exclude");
                        reportView.horizontalFieldDateProperties.put(DateUnits.EXCLUDE, ExcludeDates.fromString(excludeEdgeDates));
                    } else if (reportView.horizontalFieldType == ReportViewFieldType.TOP_LEVEL_YEAR_MONTH || reportView.horizontalFieldType == ReportViewFieldType.ITEM_YEAR_MONTH) {
                        String[] startSplits = reportView.horizontalFieldProperties.get("Start").split("-");
                        String[] endSplits = reportView.horizontalFieldProperties.get("End").split("-");
                        reportView.horizontalFieldDateProperties = new HashMap<>();
                        reportView.horizontalFieldDateProperties.put(DateUnits.START_YEAR, Integer.parseInt(startSplits[0]));
                        reportView.horizontalFieldDateProperties.put(DateUnits.START_MONTH, Integer.parseInt(startSplits[1]));
                        reportView.horizontalFieldDateProperties.put(DateUnits.END_YEAR, Integer.parseInt(endSplits[0]));
                        reportView.horizontalFieldDateProperties.put(DateUnits.END_MONTH, Integer.parseInt(endSplits[1]));
                        String excludeEdgeDates = reportView.horizontalFieldProperties.get("Exclude");
                        reportView.horizontalFieldDateProperties.put(DateUnits.EXCLUDE, ExcludeDates.fromString(excludeEdgeDates));
                    }
                    if (reportView.verticalFieldType == ReportViewFieldType.TOP_LEVEL_YEAR || reportView.verticalFieldType == ReportViewFieldType.ITEM_YEAR) {
                        reportView.verticalFieldDateProperties = new HashMap<>();
                        reportView.verticalFieldDateProperties.put(DateUnits.START_YEAR, Integer.parseInt(reportView.verticalFieldProperties.get("Start")));
                        reportView.verticalFieldDateProperties.put(DateUnits.END_YEAR, Integer.parseInt(reportView.verticalFieldProperties.get("End")));
                    	String excludeEdgeDates = reportView.verticalFieldProperties.get("Exclude");
                        reportView.verticalFieldDateProperties.put(DateUnits.EXCLUDE, ExcludeDates.fromString(excludeEdgeDates));
                    } else if (reportView.verticalFieldType == ReportViewFieldType.TOP_LEVEL_YEAR_AND_MONTH || reportView.verticalFieldType == ReportViewFieldType.TOP_LEVEL_YEAR_MONTH || reportView.verticalFieldType == ReportViewFieldType.ITEM_YEAR_MONTH) {
                        String[] startSplits = reportView.verticalFieldProperties.get("Start").split("-");
                        String[] endSplits = reportView.verticalFieldProperties.get("End").split("-");
                        reportView.verticalFieldDateProperties = new HashMap<>();
                        reportView.verticalFieldDateProperties.put(DateUnits.START_YEAR, Integer.parseInt(startSplits[0]));
                        reportView.verticalFieldDateProperties.put(DateUnits.START_MONTH, Integer.parseInt(startSplits[1]));
                        reportView.verticalFieldDateProperties.put(DateUnits.END_YEAR, Integer.parseInt(endSplits[0]));
                        reportView.verticalFieldDateProperties.put(DateUnits.END_MONTH, Integer.parseInt(endSplits[1]));
                        String excludeEdgeDates = reportView.verticalFieldProperties.get("Exclude");
                        reportView.verticalFieldDateProperties.put(DateUnits.EXCLUDE, ExcludeDates.fromString(excludeEdgeDates));
                    }
                    if (reportView.verticalFieldType2 == ReportViewFieldType.TOP_LEVEL_YEAR || reportView.verticalFieldType2 == ReportViewFieldType.ITEM_YEAR) {
                        reportView.verticalFieldDateProperties2 = new HashMap<>();
                        reportView.verticalFieldDateProperties2.put(DateUnits.START_YEAR, Integer.parseInt(reportView.verticalFieldProperties2.get("Start")));
                        reportView.verticalFieldDateProperties2.put(DateUnits.END_YEAR, Integer.parseInt(reportView.verticalFieldProperties2.get("End")));
                    	String excludeEdgeDates = reportView.verticalFieldProperties2.get("Exclude");
                        reportView.verticalFieldDateProperties2.put(DateUnits.EXCLUDE, ExcludeDates.fromString(excludeEdgeDates));
                    } else if (reportView.verticalFieldType2 == ReportViewFieldType.TOP_LEVEL_YEAR_AND_MONTH || reportView.verticalFieldType2 == ReportViewFieldType.TOP_LEVEL_YEAR_MONTH || reportView.verticalFieldType2 == ReportViewFieldType.ITEM_YEAR_MONTH) {
                        String[] startSplits = reportView.verticalFieldProperties2.get("Start").split("-");
                        String[] endSplits = reportView.verticalFieldProperties2.get("End").split("-");
                        reportView.verticalFieldDateProperties2 = new HashMap<>();
                        reportView.verticalFieldDateProperties2.put(DateUnits.START_YEAR, Integer.parseInt(startSplits[0]));
                        reportView.verticalFieldDateProperties2.put(DateUnits.START_MONTH, Integer.parseInt(startSplits[1]));
                        reportView.verticalFieldDateProperties2.put(DateUnits.END_YEAR, Integer.parseInt(endSplits[0]));
                        reportView.verticalFieldDateProperties2.put(DateUnits.END_MONTH, Integer.parseInt(endSplits[1]));
                        String excludeEdgeDates = reportView.verticalFieldProperties2.get("Exclude");
                        reportView.verticalFieldDateProperties2.put(DateUnits.EXCLUDE, ExcludeDates.fromString(excludeEdgeDates));
                    }
                }
    
                // Map production set GUIDs to their names
                productionSetGuidToName = new HashMap<String, String>();
                // Production set names come from the main case only.
                for (ProductionSet productionSet : executionContext.nuixCase.getProductionSets()) {
                	productionSetGuidToName.put(productionSet.getGuid(), productionSet.getName());
                }
                
                // Run calculations concurrently
                int count = 0;
                // Items are split into fixed chunks of 1000 that are processed in parallel. State
                // shared by the partitions (the atomic counters and the concurrent map) must stay
                // safe for concurrent updates.
                Partitioner<Item> partitioner = new FixedSizeChunkPartitioner<>(allItems, 1000);
                try {
                	// A stop request raised while a partition runs ends up here. The operation
                	// then closes the extra cases and reports as stopped rather than failed.
                	Parallel.forEachPartitioned(partitioner, partition -> _lambda$startTriggered$0(computeAuditedSize, computeAttachmentSize,
                			computeTextSize, computeDigestSize, itemsWithFailedCustomDigestSize,
                			computeFileSize, processingStagesItems, irregularItems, partition));
                } catch (WorkflowExecutionStopRequested e) {
                    closeAdditionalCases();
                    trackStopped();
                    return;
                }
                
                // Check if stop was requested
                if(stopRequested){
                    closeAdditionalCases();
                    trackStopped();
                    return;
                }

    			// One summary warning is given with the total count, not one per item.
    			if (itemsWithFailedCustomDigestSize.get() > 0l) {
        			addWarning(iu.getNumeralString("ProcessingReportOperation.Warning.InvalidCustomDigestSize", itemsWithFailedCustomDigestSize.get()));
    			}
                
                stageId = stageId + 8;
                stageName = iu.getString("ProcessingReportOperation.Stage.BuildingReport");
                stageProcessedItems.set(0);
                // Report-writing progress is one unit per processing stage plus one.
                stageTotalItems = processingStages.size() + 1;
                
                // A failure while writing the report is only a warning. Cases are still closed and
                // the operation finishes normally.
                try{
                    writeReport();
                }catch(Exception exc){
                    LOGGER.error("Error writing report",exc);
                    addWarning(iu.getFormattedString("ProcessingReportOperation.Warning.CannotWriteReport", ExceptionUtils.getExceptionPrintableMessage(exc)));
                }
                
                // Close any temporary additional cases we may have opened
                stageId = stageId + 1;
                closeAdditionalCases();
                
                // Flush memory
                largeTextFilesSize.clear();
                
                // Log a summary and the report location
                addExecutionLog(iu.getNumeralString("ProcessingReportOperation.Log.SearchedFor", processingStages.size()));
                addExecutionLog(iu.getFormattedString("ProcessingReportOperation.Log.ReportLocation", reportLocation));
                
                trackFinished();
            } catch (Throwable t) {
            	LOGGER.error("Operation unchecked exception", t);
                exception = t;
                executionState = ExecutionState.ERROR;
                addWarning(t.getLocalizedMessage());
                closeAdditionalCases();
            }
        });
        
        // The thread is named after the operation so it can be identified in thread dumps and
        // logs.
        startTriggerThread.setName("Selmevik - Operation " + getName());
        startTriggerThread.start();
    }
}
