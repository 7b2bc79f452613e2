/*
 * Builds a processing report for the current case and for any additional cases it opens. For each
 * case it runs the configured processing-stage queries, ANDed with the scope query, and, when a
 * view needs them, a fixed set of irregular-item queries. It unions the hits into one item set and
 * counts every item into per-view category statistics, working in parallel chunks. startTriggered
 * does all of this on a background thread in a fixed order: resolve parameters, open cases,
 * search, choose the size measures, parse date ranges, count through processItems, call
 * writeReport, then close the extra cases. writeReport and normalizeCategories turn the shared
 * reportsStats into one worksheet per view, copied from a spreadsheet template, and also write a
 * JSON copy of the figures. Progress comes from shared stage counters, and the stop flag set by
 * stopTriggered is polled by the search loops, the item workers and the sheet writer.
 */
package com.selmevik.workflow.core.execution.operations;

import com.aspose.cells.AutoFitterOptions;
import com.aspose.cells.BuiltInDocumentPropertyCollection;
import com.aspose.cells.Cell;
import com.aspose.cells.CellArea;
import com.aspose.cells.CellsException;
import com.aspose.cells.Chart;
import com.aspose.cells.ChartCollection;
import com.aspose.cells.ConditionalFormattingCollection;
import com.aspose.cells.FindOptions;
import com.aspose.cells.FormatConditionCollection;
import com.aspose.cells.LoadOptions;
import com.aspose.cells.PdfSaveOptions;
import com.aspose.cells.Title;
import com.aspose.cells.Workbook;
import com.aspose.cells.Worksheet;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.ibm.icu.util.ULocale;
import com.selmevik.automate.utils.exceptions.InvalidCustomDigestSizeException;
import com.selmevik.automate.utils.exceptions.ParameterException;
import com.selmevik.automate.utils.utils.FormattingUtils;
import com.selmevik.automate.utils.utils.general.ExceptionUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.workflow.ExecutionState;
import com.selmevik.automate.utils.workflow.StaticParameter;
import com.selmevik.workflow.core.execution.exceptions.WorkflowExecutionStopRequested;
import com.selmevik.workflow.core.execution.options.report.DateUnits;
import com.selmevik.workflow.core.execution.options.report.ExcludeDates;
import com.selmevik.workflow.core.execution.options.report.ReportMeasure;
import com.selmevik.workflow.core.execution.options.report.ReportStats;
import com.selmevik.workflow.core.execution.options.report.ReportView;
import com.selmevik.workflow.core.execution.options.report.ReportViewFieldType;
import com.selmevik.workflow.core.execution.options.report.ReportViewSummarizeBy;
import com.selmevik.workflow.core.execution.options.report.SingleDimensionReportStats;
import com.selmevik.workflow.core.execution.options.report.SizeMethod;
import com.selmevik.workflow.core.execution.options.report.SizeUnit;
import com.selmevik.workflow.core.execution.options.report.TemplateWorksheetName;
import com.selmevik.workflow.core.execution.options.report.TwoDimensionReportStats;
import com.selmevik.workflow.core.execution.options.sorting.SortOrder;
import com.selmevik.workflow.core.persistance.ProcessingReportLinePersistence;
import com.selmevik.workflow.core.persistance.ProcessingReportPersistence;
import com.selmevik.workflow.core.persistance.ProcessingReportViewPersistence;
import com.selmevik.workflow.core.utils.general.AsposeUtils;
import com.selmevik.workflow.core.utils.general.ItemSortablePathNameExpression;
import com.selmevik.workflow.core.utils.general.NuixEmailUtils;
import com.selmevik.workflow.core.utils.nuix.MetadataItemUtils;
import com.selmevik.workflow.core.utils.nuix.NuixUtils;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import nuix.Address;
import nuix.Case;
import nuix.CaseFactory;
import nuix.Communication;
import nuix.Item;
import nuix.ItemSet;
import nuix.MetadataItem;
import nuix.MetadataProfile;
import nuix.ProductionSet;
import nuix.ProductionSetItem;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.openimaj.util.parallel.Parallel;
import org.openimaj.util.parallel.partition.FixedSizeChunkPartitioner;
import org.openimaj.util.parallel.partition.Partitioner;

/**
 * Per-run state lives in transient fields that startTriggered and writeReport assign as a run
 * proceeds. During the counting phase many worker threads share reportsStats, largeTextFilesSize
 * and the progress counters at once. For that reason the counters are atomic, the cache is a
 * ConcurrentHashMap, measures are created through putIfAbsent, and the stage tracking methods are
 * synchronized.
 */
public class ProcessingReportOperationImplementation extends ProcessingReportOperation {
    // Constants

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ProcessingReportOperation.class);

    /**
     * Placeholder category for a missing, unreadable or out-of-range value. For top-level date
     * axes normalizeCategories moves it to the end of the list, and IMAGE_WIDTH/IMAGE_HEIGHT axes
     * always list it first.
     */
    private final transient String NA_VALUE = "[n/a]";
    /**
     * Shorter form used inside the "type (extension)" labels. An item with no extension gives a
     * label such as "Email (n/a)" rather than one with the bracketed placeholder.
     */
    private final transient String NA_VALUE_SIMPLIFIED = "n/a";

    /**
     * Joins the parts of a composite category into one map key, for example kind plus type, or the
     * first plus the second vertical field. writeReport splits keys on it to fill separate
     * columns, and horizontal headers show it as " - ".
     */
    private final transient String categorySeparator = "\u001F";

    /**
     * Extensions longer than this are cut by getExtension and get "..." appended, so a single odd
     * name cannot widen the category column.
     */
    private final transient int MAX_EXTENSION_LENGTH = 20;
    
    private final transient int IMAGE_SIZE_STEP = 100;
    private final transient int IMAGE_MAX_SIZE1 = 1000;
    private final transient int IMAGE_MAX_SIZE2 = 5000;
    
    /**
     * The spreadsheet per-cell text limit. Metadata values longer than this are shortened before
     * they are written, and one warning is raised per report.
     */
    private final transient int CELL_MAX_SIZE = 32767;

    // Transient variables

    private transient int stageCount;
    /**
     * stageId counts finished progress stages out of stageCount (10). stageProcessedItems divided
     * by stageTotalItems gives the fraction of the current stage, and getPercentageComplete adds
     * the two.
     */
    private transient int stageId;
    /**
     * Atomic because the parallel item workers in processItems each increment it once per item,
     * while the progress thread reads it.
     */
    private transient AtomicLong stageProcessedItems;
    private transient long stageTotalItems;
    /**
     * Human-readable label of the current step. It is appended to the percentage by
     * getPrintablePercentageComplete and updated before each search, merge, case open and case
     * close.
     */
    private transient String stageName;

    /**
     * Set by stopTriggered from another thread. It is checked between additional cases, between
     * stage searches, before and during each worker partition, and for each view and each metadata
     * row.
     */
    private transient boolean stopRequested = false;

    // Variables used during calculation

    private transient Map<String,ReportStats> reportsStats;
    
    /**
     * Cache of text size per item GUID for the current run. Each GUID is computed at most once
     * even when the item appears in several partitions, and the cache is cleared after the report
     * is written.
     */
    private transient ConcurrentHashMap<String,Long> largeTextFilesSize;
    
    /**
     * Returns the structured copy of the figures built by the most recent writeReport call. It is
     * null until a report has been written in this instance.
     */
    public ProcessingReportPersistence getReportPersistence() {
		return reportPersistence;
	}

	/**
	 * Index 0 holds the current case, followed by each additional case that opened without error.
	 * normalizeCategories uses this list for case-name and evidence-container axes, and
	 * closeAdditionalCases closes every entry except the current case.
	 */
	private transient List<Case> cases;
    /**
     * Comma-joined names of the cases in the order of cases. During writeReport it is exposed to
     * the template as the {case_name} parameter, and caseFolders as {case_folder}.
     */
    private transient String caseNames;
    private transient String caseFolders;
    
    /**
     * Fraction of the current metadata view's items written so far. getPercentageComplete adds it
     * to stageProcessedItems while the report is being built.
     */
    private transient double reportViewProgress;

    // Keep track of the names of the processing stages excluded from the Overview view
    private transient Set<String> processingStageNamesExcludedFromOverview;

    /**
     * The current case's investigation time zone. Every date category is converted to it,
     * including dates of items from additional cases, so a date near midnight may fall on a
     * different day or month than it does in the item's own zone.
     */
    private transient DateTimeZone caseDateTimeZone;
	
	/**
	 * Filled by writeReport with one entry per view and one line per category row or grid cell. It
	 * is serialized to JSON after the workbook is saved.
	 */
	private transient ProcessingReportPersistence reportPersistence;

	/**
	 * Built from the current case's production sets only. The PRODUCTION_SET axis looks up each
	 * item's production set GUID here to get a display name.
	 */
	private transient Map<String, String> productionSetGuidToName;
	/**
	 * Names of the metadata-profile fields that are Ruby scripts in the current metadata view.
	 * MetadataItemUtils.evaluate receives this set with each row, and the names are listed once in
	 * a warning.
	 */
	private transient Set<String> rubyFieldNames;

    /**
     * Optional metadata field name read from a parameter. It is passed to
     * NuixUtils.getItemDigestSize for each item whenever some used processing stage sizes by
     * digest.
     */
    private transient String customDigestSizeMetadataFieldName;
    /**
     * False unless the boolean parameter is set to true. When true, each item whose custom digest
     * size fails is logged; otherwise only the total count is reported once after counting.
     */
    private transient boolean logCustomDigestSizeWarnings;

    @Override
    public void startTriggered() throws Exception {
        // The scope is evaluated first because every stage and irregular query built later is
        // ANDed with it, and the scope count logged later also uses it.
        scope = executionContext.evalParameters(scope, this);

        // A ParameterException here means the optional parameter could not be resolved. It is
        // ignored, and the custom digest field name keeps its earlier value.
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
        
        // A fresh cache per run, so text sizes from an earlier run are never reused.
        largeTextFilesSize = new ConcurrentHashMap<String,Long>();

        // Converts the case's time zone ID with Joda. An unknown ID throws here, before the worker
        // thread starts.
        caseDateTimeZone = DateTimeZone.forID(executionContext.nuixCase.getInvestigationTimeZone());
        
        // Shared by all worker partitions. Each item whose custom digest size fails adds one, and
        // a single warning with the total is added after counting.
        AtomicLong itemsWithFailedCustomDigestSize = new AtomicLong(0l);
        
        // The whole search, count and write sequence runs inside this thread, and each stop check
        // closes the extra cases before returning.
        startTriggerThread = new Thread(()->{
            try {
                // Close any active tab folder tabs
                executionContext.closeAllTabs();
    
                // Number of total progress stages
                stageCount = 10;
                // Stage 0 covers case opening, searching and merging. stageId later moves to 1 for
                // counting, 9 for building the report and 10 at the end.
                stageId = 0;
                stageProcessedItems = new AtomicLong(0);
                
                // Check if any processing stages are flagged for exclusion from Overview
                processingStageNamesExcludedFromOverview = new HashSet<String>();
                // Each stage row holds [0] name, [1] query and [2] SizeMethod. A fourth entry,
                // read only when the row has exactly four elements, flags the stage for exclusion
                // from PROCESSING_STAGE axes.
                for(Object[] processingStageDetails : processingStages) {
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
                    // View names are evaluated in place, so reportsStats keys, sheet names and
                    // persistence entries all use the evaluated name. Stage names are not
                    // rewritten, which is why writeReport later compares both raw and evaluated
                    // stage names.
                    String reportViewName = reportViews.get(i)[0].toString();
                    // Evaluate any parameters in report view names
                    reportViewName = executionContext.evalParameters(reportViewName, this);
                    reportViews.get(i)[0] = reportViewName;
                }
    
                // Build the queries for irregular items
                Map<String,String> irregularQueries = new HashMap<String,String>();
                // Each key is a localized label that becomes the category text on IRREGULAR axes.
                // The value is the query that defines membership.
                irregularQueries.put(iu.getString("ProcessingReportOperation.Queries.Poisoned"), "flag:poison");
                irregularQueries.put(iu.getString("ProcessingReportOperation.Queries.Unrecognized"), "kind:unrecognised");
                irregularQueries.put(iu.getString("ProcessingReportOperation.Queries.Decrypted"), "flag:decrypted");
                irregularQueries.put(iu.getString("ProcessingReportOperation.Queries.Inaccessible"), "mime-type:filesystem/inaccessible");
                irregularQueries.put(iu.getString("ProcessingReportOperation.Queries.Archived"), "properties:(\"MAPI-content-class: urn:kvsplc-com:cc:vault:shortcut\" OR \"MAPI-message-class: IPM.Note.EnterpriseVault.Shortcut\") OR \nproperties:(\"MAPI-content-class: urn:cintent-classes-MsiStub\" OR \"MAPI-message-class: IPM.Note.MimosaStub*\")");
                irregularQueries.put(iu.getString("ProcessingReportOperation.Queries.CorruptedPST"), "file-extension:pst AND NOT mime-type:application/vnd.ms-outlook");
                // Version 7 and later use flag: terms for encrypted items and "content:*" for
                // searchable PDFs. Earlier versions use the encrypted:, deleted: and
                // contains-text: fields. Both branches register the same labels, so the map size
                // does not depend on the version.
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
    
                // Progress total for stage 0. Each case contributes two steps per stage (search
                // and merge), one per irregular query and one more, and each additional case adds
                // one for being opened. With 3 stages, 13 irregular queries and 1 additional case
                // this is (6 + 13 + 1) × 2 + 1 = 41.
                stageTotalItems = ((processingStages.size() * 2) + irregularQueries.size() + 1) * (additionalCasesLocations.size() + 1) + additionalCasesLocations.size();

                // Check if user specified a timezone to use for this analysis
                String timeZoneId = null;
                // Optional time zone override, applied only to additional cases when they are
                // opened. The current case keeps its own zone.
                String timezoneIdParameter = "{case_timezone_id}";
                String evaluatedTimezoneIdParameter = executionContext.evalParameters(timezoneIdParameter, this);
                // An evaluated value equal to the raw placeholder is treated as "parameter not
                // set", which leaves timeZoneId null.
                if (!timezoneIdParameter.equals(evaluatedTimezoneIdParameter)) {
	                if (evaluatedTimezoneIdParameter.length() > 0) {
	                	try {
	                		// Joda validates the ID and getID returns its canonical form. An
	                		// invalid ID is logged and leaves timeZoneId null, so the additional
	                		// cases keep their own zones.
	                		DateTimeZone dateTimeZone = DateTimeZone.forID(evaluatedTimezoneIdParameter);
	                		timeZoneId = dateTimeZone.getID();
	                    	LOGGER.info("Parsed specified timezone " + FormattingUtils.timeZoneToDisplayName(dateTimeZone) + " from ID " + timezoneIdParameter);
	                	} catch (Exception e) {
	                		LOGGER.error("Cannot set timezone " + evaluatedTimezoneIdParameter, e);
	                	}
	                } else {
	                	// A parameter set to an empty value yields "". The length check before
	                	// setInvestigationTimeZone treats that the same as not set.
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
                // The current case always comes first, so the first case's results seed
                // processingStagesItems and closeAdditionalCases can skip it by identity.
                cases.add(executionContext.nuixCase);
                // A location is opened only when it evaluates to a non-blank path. Blank entries
                // are skipped without a warning or a progress step.
                for (Object[] additionalCaseLocationsDetails : additionalCasesLocations) {
    
                    // Check if stop was requested
                    if (stopRequested){
                        // A stop request here closes the cases opened so far before reporting the
                        // run as stopped.
                        closeAdditionalCases();
                        trackStopped();
                        return;
                    }
    
                    // Adding an additional case
                    String additionalCaseLocation = (String) additionalCaseLocationsDetails[0];
    
                    // Evaluate any parameters in the additional case locations
                    additionalCaseLocation = executionContext.evalParameters(additionalCaseLocation, this);
                    // Whitespace-only locations are treated as blank and skipped.
                    if (additionalCaseLocation.trim().length() > 0) {
                        try {
                            // Get the Nuix case factory, so we can open cases
                            CaseFactory caseFactory = executionContext.nuixUtilities.getCaseFactory();
                            // The stage label shows which case is being opened while the case
                            // factory call blocks.
                            stageName = iu.getFormattedString("ProcessingReportOperation.Stage.OpeningCase", additionalCaseLocation);
                            LOGGER.info("Opening case " + additionalCaseLocation);
                            // Use the case factory to open the case
                            
                            if(NuixUtils.disablePreviousProcessingQueue(additionalCaseLocation)) {
                            	addWarning(iu.getFormattedString("ProcessingReportOperation.Warning.CaseContainsIncompleteProcessingQueue", additionalCaseLocation));
                            }
                            if(NuixUtils.disablePreviousPersistentQueue(additionalCaseLocation)) {
                            	addWarning(iu.getFormattedString("AddToCompoundCaseOperation.Warning.CaseIncompletePersistentQueue", additionalCaseLocation));
                            }
                            
                            // Any failure to open is caught below. The case is left out of cases
                            // and the loop continues, so the report covers fewer cases rather than
                            // failing.
                            Case additionalCase = caseFactory.open(additionalCaseLocation);

                            // Set the timezone we want to use for generating reports on the current case
                            if (timeZoneId != null && timeZoneId.length() > 0) {
                            	additionalCase.setInvestigationTimeZone(timeZoneId);
                            }
                            
                            // Add this case to our list
                            cases.add(additionalCase);

                            // Account for the work done it opening this case
                            stageProcessedItems.incrementAndGet();
                        } catch (Throwable exc) {
                            // The exception message becomes a run warning and the remaining
                            // locations are still tried.
                            LOGGER.error("Cannot open case", exc);
                            addWarning(exc.getLocalizedMessage());
                        }
                    }
                }
    
                // Define collection in which we'll place the union of items from all our processing sets
                Set<Item> allItems = null;
    
                // Keyed by the raw stage name. The first case stores its search result set
                // directly, and each later case replaces the entry with the union of the old and
                // new sets.
                Map<String,Set<Item>> processingStagesItems = new HashMap<String,Set<Item>>();
                // Same layout as processingStagesItems, keyed by irregular label. It stays empty
                // when no view needs irregular categories.
                Map<String,Set<Item>> irregularItems = new HashMap<String,Set<Item>>();
                
                // Now we'll do queries using scoping query on each case to find those items
                // This is a set of items for each processing set which we'll use to produce
                // our report
                caseNames = "";
                caseFolders = "";
                // The scope count is taken on the current case only and is used just for the log.
                addExecutionLog(iu.getFormattedString("ProcessingReportOperation.Log.ScopeQuery", scope));
                // Runs one extra search on the current case; the result is logged and not used
                // anywhere else.
                long scopeCount = executionContext.nuixCase.count(scope);
                addExecutionLog(iu.getNumeralString("ProcessingReportOperation.Log.ScopeCount", scopeCount));
                for (Case currentCase : cases) {
                	// Builds the comma-separated lists in case order, e.g. "Main, Extra" for two
                	// cases.
                	caseNames += ((caseNames.length() > 0) ? ", " : "") + currentCase.getName();
                	caseFolders += ((caseFolders.length() > 0) ? ", " : "") + currentCase.getLocation();
                	
                	// The "Case <name> - " prefix is added to log lines only when more than one
                	// case is searched.
                	String prefix = "";
                	if (cases.size() > 1) {
    					prefix = "Case " + currentCase.getName() + " - ";
    				}
    
                    // Ok time to start running those searches
                    LOGGER.info("Discovering items from case " + currentCase.getLocation());
                    // Stage searches run in configuration order for each case.
                    for(Object[] processingStageDetails:processingStages){
                        // Check if stop was requested
                        if(stopRequested){
                            closeAdditionalCases();
                            trackStopped();
                            return;
                        }
                        
                        // Get processing stage information
                        String processingStageName = processingStageDetails[0].toString();
                        // The raw query text. It may hold parameters, which are evaluated next.
                        String processingStageQuery = processingStageDetails[1].toString();
                        
                        // Evaluate any parameters in the processing stage query
                        try{
                            // A stage query that cannot be evaluated ends the whole run with a
                            // warning, because every later step depends on the stage sets.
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
                        	// The warning is repeated once for each case, because this check sits
                        	// inside the per-case loop.
                        	addWarning(iu.getString("ProcessingReportOperation.Warning.SkippedProcessingStageDueToBlankName"));
                        	continue;
                        }
                        
                        // A blank query is still run. It is only logged, and the search then
                        // effectively covers the scope alone.
                        if (processingStageQuery.length() == 0) {
                        	LOGGER.warn("Processing stage " + processingStageName + " has blank query");
                        }

                        // Determine stage progress
                        stageName = iu.getFormattedString("ProcessingReportOperation.Stage.SearchingFor", processingStageName);

                        // Scope the query for the case being processed
                        String query = NuixUtils.addAndQuery(scope, processingStageQuery);
                        // Logs the full combined query and its label for each stage and case.
                        LOGGER.info(stageName + ": " + query);
                        
                        try{
                            // Run the processing stage query on our working case
                            Set<Item> items = currentCase.searchUnsorted(query);
                            // Logs the hit count for this stage in this case before any merge.
                            LOGGER.info("Count " + FormattingUtils.itemsCountToDisplay(items.size()));
                            
                            // Check if we already have this processing stage category
                            Set<Item> existingItems = processingStagesItems.get(processingStageName);
                            // The first case seeds the entry. Later cases use the item utility's
                            // union, so an item that appears twice across cases is counted once.
                            if (existingItems == null) {
                            	processingStagesItems.put(processingStageName,items);
                            } else {
                                LOGGER.info("Adding to existing " + existingItems.size() + " items in this category");
                                Set<Item> mergedItems = executionContext.nuixUtilities.getItemUtility().union(existingItems, items);
                                processingStagesItems.put(processingStageName, mergedItems);
                            }
    
                            // The per-case hit count is logged with the case prefix, before the
                            // merge with earlier cases.
                            addExecutionLog(iu.getNumeralFormattedString("ProcessingReportOperation.Log.PrefixProcessingStageName", items.size(), prefix, processingStageName));
                        }
                        catch(IOException exc){
                            // A failed search ends the run, with the query text in the warning.
                            LOGGER.error("Error running query " + query,exc);
                            exception = exc;
                            addWarning(iu.getFormattedString("ProcessingReportOperation.Warning.CannotRunQuery", processingStageQuery));
                            trackFinished();
                            return;
                        }
                        // One progress step per stage search and case, matching the stage count
                        // part of stageTotalItems.
                        stageProcessedItems.incrementAndGet();
                    }
    
                    // Determines whether irregular fields must be processed
                    boolean irregularSearchesRequired = false;
                    // Irregular searches run only if some view uses IRREGULAR or
                    // IRREGULAR_AND_TYPE as its vertical or horizontal field. Other field types
                    // never trigger them.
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
                        // Every irregular query is run against each case, ANDed with the scope,
                        // and merged across cases the same way as the stage sets.
                        for(String irregularCategory:irregularQueries.keySet()) {
                            stageName = iu.getFormattedString("ProcessingReportOperation.Stage.SearchingFor", irregularCategory);

                            // Scope the query for the case being processed
                            String query = NuixUtils.addAndQuery(scope, irregularQueries.get(irregularCategory));
                            LOGGER.info(stageName + ": " + query);

                            try{
                                // Each irregular search returns an unsorted set, which is stored
                                // or merged below in the same way as the stage results.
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
                                // Unlike the stage branch, this warning shows the full scoped
                                // query rather than the raw irregular query.
                                addWarning(iu.getFormattedString("ProcessingReportOperation.Warning.CannotRunQuery", query));
                                trackFinished();
                                return;
                            }
                            stageProcessedItems.incrementAndGet();
                        }
                    } else {
                        // Logged once per case when no view needs the irregular searches.
                        LOGGER.info("Skipping irregular queries");
                        // The skipped searches still advance progress by the number of irregular
                        // queries, so stage 0's total is reached either way.
                        stageProcessedItems.addAndGet(irregularQueries.size());
                    }

                    // Now compute the union of these to produce our master items collection
                    stageName = iu.getString("ProcessingReportOperation.Stage.MergingSearches");
                    // Logs the merge step label once per case.
                    LOGGER.info(stageName);
                    // allItems is declared outside the case loop, so it accumulates over all
                    // cases. processingStagesItems already holds the sets merged across cases,
                    // which means each later case re-unions every stage. Stage names are used
                    // as-is for the lookup.
                    for(Object[] processingStageDetails:processingStages){
                        String processingStageName = processingStageDetails[0].toString();
                        Set<Item> processingStageItems = processingStagesItems.get(processingStageName);
                        LOGGER.info("Processing stage " + processingStageName + " has " + processingStageItems.size() + " items");
                    
                        // The first stage set is taken as is. Later stages create new union sets,
                        // so the stored stage sets are never changed by this merge.
                        if(allItems == null){
                            LOGGER.info("Setting as current allItems");
                            allItems = processingStagesItems.get(processingStageName);
                        } else {
                            
                            LOGGER.info("Merging with " + allItems.size() + " current items");
                            allItems = executionContext.nuixUtilities.getItemUtility().union(allItems,processingStageItems);
                            LOGGER.info("Merge resulted in " + allItems.size() + " items");
                        }
                        // One progress step per stage merge and case, the second half of the 2 ×
                        // stages per case.
                        stageProcessedItems.incrementAndGet();
                    }
                }
    
                // allItems is still null only when there are no processing stages at all. An empty
                // set lets counting and report writing run with nothing to count.
                if(allItems == null) {
                    addWarning(iu.getString("ProcessingReportOperation.Warning.NoItemsWereFoundInScope"));
                    allItems = new HashSet<Item>();
                }
    
                // Moves progress to stage 1, the item counting phase.
                stageId = stageId + 1;
                stageName = iu.getString("ProcessingReportOperation.Stage.ComputingStats");
                LOGGER.info("Computing stats on " + allItems.size() + " items");
    
                // Reset item progress tracker
                stageProcessedItems.set(0);
                // Counting adds one per item, so the stage fraction can reach 8. 1 + 8 gives 9 of
                // 10 stages (90%) once every item is counted, and the later jump of stageId by 8
                // continues from there. For 20,000 items the total is 2,500.
                stageTotalItems = (long) Math.ceil(allItems.size()/8.0);
    
                // Initialise reports statistics
                reportsStats = new HashMap<String,ReportStats>();
                // Views without a horizontal field get a one-dimension stats table and all others
                // a two-dimension grid. processItems and writeReport cast to the matching type by
                // the same test.
                for(Object[] reportViewDetails:reportViews){
                    String reportViewName = reportViewDetails[0].toString();
                    ReportView reportView = (ReportView) reportViewDetails[1];
                    if (reportView.horizontalFieldType == ReportViewFieldType.NONE) {
                        reportsStats.put(reportViewName, new SingleDimensionReportStats());
                    } else {
                    	reportsStats.put(reportViewName, new TwoDimensionReportStats());
                    }
                }
    
                // Determines whether the text size are required
                boolean reportComputeTextSize = false;
                // The five flags record which size measures any used stage asks for, so
                // processItems reads only the sizes some view can show.
                boolean reportComputeAuditedSize = false;
                boolean reportComputeDigestSize = false;
                boolean reportComputeAttachmentSize = false;
                boolean reportComputeFileSize = false;
                // A stage turns on its size measures only when some view uses it. A view with a
                // null stage counts as using every stage.
                for(Object[] processingStageDetails:processingStages){
                    String processingStageName = processingStageDetails[0].toString();
                    boolean processingStageUsed = false;
                    for(Object[] reportViewDetails:reportViews){
                        String reportName = reportViewDetails[0].toString();
                        ReportView reportView = (ReportView) reportViewDetails[1];
                        // A view with no processing stage covers all stages, so the first such
                        // view marks every stage as used.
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
                    	// A stage without a size method asks for no size, and its size columns
                    	// later show 0.
                    	if (sizeMethod != null) {
	                    	// AUDITED_TEXT_SIZE, for example, turns on both audited and text size,
	                    	// and the two are added later by getSizeFromReportMeasure.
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
	                    		// An unknown size method throws. The outer catch turns this into
	                    		// an ERROR state with the message as a warning.
	                    		throw new Exception(iu.getFormattedString("ProcessingReportOperation.Exception.UnsupportedSizeMethod", sizeMethod));
	                    	}
                    	}
                    }
                }
                // Final copies so the worker lambda can capture the flags.
                final boolean computeTextSize = reportComputeTextSize;
                final boolean computeAuditedSize = reportComputeAuditedSize;
                final boolean computeDigestSize = reportComputeDigestSize;
                final boolean computeAttachmentSize = reportComputeAttachmentSize;
                final boolean computeFileSize = reportComputeFileSize;
                
                // The four log lines record which sizes will be computed in this run.
                LOGGER.info("Compute text size required: " + computeTextSize);
                LOGGER.info("Compute audited size required: " + computeAuditedSize);
                LOGGER.info("Compute file size required: " + computeFileSize);
                LOGGER.info("Compute digest size required: " + computeDigestSize);
    
                // Parse date related parameters
                for(Object[] reportViewDetails:reportViews){
                    // Date ranges are parsed once per view here, so the worker threads only read
                    // the parsed maps.
                    String reportName = reportViewDetails[0].toString();
                    ReportView reportView = (ReportView) reportViewDetails[1];
                    
                    // For YEAR
                    if (reportView.horizontalFieldType == ReportViewFieldType.TOP_LEVEL_YEAR || reportView.horizontalFieldType == ReportViewFieldType.ITEM_YEAR) {
                        // Year axes read integer "Start" and "End" properties, plus an "Exclude"
                        // mode. A non-numeric value throws and fails the run.
                        reportView.horizontalFieldDateProperties = new HashMap<>();
                        reportView.horizontalFieldDateProperties.put(DateUnits.START_YEAR, Integer.parseInt(reportView.horizontalFieldProperties.get("Start")));
                        reportView.horizontalFieldDateProperties.put(DateUnits.END_YEAR, Integer.parseInt(reportView.horizontalFieldProperties.get("End")));
                    	String excludeEdgeDates = reportView.horizontalFieldProperties.get("Exclude");
                        reportView.horizontalFieldDateProperties.put(DateUnits.EXCLUDE, ExcludeDates.fromString(excludeEdgeDates));
                    } else if (reportView.horizontalFieldType == ReportViewFieldType.TOP_LEVEL_YEAR_MONTH || reportView.horizontalFieldType == ReportViewFieldType.ITEM_YEAR_MONTH) {
                        // Month axes expect "YYYY-MM". For "2018-04" this stores year 2018 and
                        // month 4 in the DateUnits map.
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
                    // The vertical fields also accept TOP_LEVEL_YEAR_AND_MONTH, which stores the
                    // same four numbers as the dash form.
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
                    // The second vertical field is parsed with the same rules, into its own
                    // property map.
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
                // Production set names are taken from the current case only, and
                // getItemStatsCategories reads them for PRODUCTION_SET axes.
                for (ProductionSet productionSet : executionContext.nuixCase.getProductionSets()) {
                	productionSetGuidToName.put(productionSet.getGuid(), productionSet.getName());
                }
                
                // Run calculations concurrently
                // Items are split into fixed chunks of 1000 that are processed in parallel. State
                // shared by the partitions (the atomic counters and the concurrent map) must stay
                // safe for concurrent updates.
                Partitioner<Item> partitioner = new FixedSizeChunkPartitioner<>(allItems, 1000);
                // processItems throws WorkflowExecutionStopRequested when stop is seen, and that
                // exception is caught here to close cases and report the stop.
                try {
                	Parallel.forEachPartitioned(partitioner, partition -> processItems(computeAuditedSize, computeAttachmentSize,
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

    			// A single warning gives the number of items whose custom digest size could not be
    			// read.
    			if (itemsWithFailedCustomDigestSize.get() > 0l) {
        			addWarning(iu.getNumeralString("ProcessingReportOperation.Warning.InvalidCustomDigestSize", itemsWithFailedCustomDigestSize.get()));
    			}
                
                // Moves to stage 9, building the report. Its total is the stage count plus one,
                // and writeReport adds one per finished view.
                stageId = stageId + 8;
                stageName = iu.getString("ProcessingReportOperation.Stage.BuildingReport");
                stageProcessedItems.set(0);
                stageTotalItems = processingStages.size() + 1;
                
                try{
                    // Report writing errors are turned into a warning. The additional cases are
                    // still closed and the run still finishes normally.
                    writeReport();
                }catch(Exception exc){
                    LOGGER.error("Error writing report",exc);
                    addWarning(iu.getFormattedString("ProcessingReportOperation.Warning.CannotWriteReport", ExceptionUtils.getExceptionPrintableMessage(exc)));
                }
                
                // Close any temporary additional cases we may have opened
                stageId = stageId + 1;
                // Closed only after writeReport, because normalizeCategories reads from these
                // cases while building axes.
                closeAdditionalCases();
                
                // Flush memory
                largeTextFilesSize.clear();
                
                // Log a summary and the report location
                addExecutionLog(iu.getNumeralString("ProcessingReportOperation.Log.SearchedFor", processingStages.size()));
                // Logs the number of stages searched and the final resolved report path, which
                // writeReport may have changed.
                addExecutionLog(iu.getFormattedString("ProcessingReportOperation.Log.ReportLocation", reportLocation));
                
                // Normal end of the background thread.
                trackFinished();
            } catch (Throwable t) {
            	// Any other error ends the run in ERROR with its message as a warning, after
            	// closing the opened cases.
            	LOGGER.error("Operation unchecked exception", t);
                exception = t;
                executionState = ExecutionState.ERROR;
                addWarning(t.getLocalizedMessage());
                closeAdditionalCases();
            }
        });
        
        // The thread name carries the operation name, so it can be told apart in thread dumps and
        // logs.
        startTriggerThread.setName("Selmevik - Operation " + getName());
        startTriggerThread.start();
    }



	/**
	 * Synchronized so the parallel workers update the tracking one at a time. A null item is
	 * tracked with the type "unknown", and the stage name gets the "_asis" suffix.
	 */
	public synchronized void itemProcessed(Item processedItem, String stageName) {
		String mimeType = "unknown";
			if (processedItem != null) {
				mimeType = processedItem.getType().getName();
			}

			trackItemProcessedRegular(mimeType, stageName + "_asis");
	}

	/**
	 * Stage-level tracking with the same "_asis" suffix. startTriggered calls it once for each
	 * configured stage before the searches.
	 */
	public synchronized void itemProcessed(String stageName) {
		trackItemProcessedStage(stageName + "_asis");
	}

	/**
	 * Closes every case in cases except the current case, compared by reference. A failure on one
	 * case is logged and the loop goes on to the next.
	 */
	private void closeAdditionalCases() {
		for (Case currentCase : cases)
			if (currentCase != executionContext.nuixCase)
				try {
					LOGGER.info("Closing case " + currentCase.getLocation());
					// The stage label names each case while it closes, so the progress text shows
					// what is blocking.
					this.stageName = iu.getFormattedString(
							"ProcessingReportOperation.Stage.ClosingCase", currentCase.getName());
					currentCase.close();
				}
				catch (Throwable e) {
					LOGGER.error("Cannot close case.", e);
				}
	}

	// Text size is cached per item GUID; falls back to the audited size when the text is too large to load
	private long getItemTextSize(Item item) {
		// Uses the cached size first. Otherwise it takes the stored text file's byte size, or the
		// text object's length when the stored size is 0 or unavailable. The result, including 0,
		// is cached by GUID.
		long size = 0;
			try {
				Long fileSize = largeTextFilesSize.get(item.getGuid());
				if (fileSize != null)
					size = fileSize;
				else {
					try {
						// Reading the stored file's size avoids loading the text. Failures here
						// are only logged at debug level and fall through to the length check.
						if (item.getTextObject().isStored())
							size = FileUtils.sizeOf(item.getTextObject().getStoredPath().toFile());
					}
					catch (Throwable e) {
						if (LOGGER.isDebugEnabled())
							LOGGER.debug("Cannot get text size from stored path");
					}

					// A zero from the stored path, or no stored text, falls back to the text
					// length, which loads the text.
					if (size == 0)
						size = item.getTextObject().length();
				}
			}
			catch (Exception e) {
				LOGGER.warn("Cannot get file size of item " + item.getGuid(), e);
			}
			catch (OutOfMemoryError e) {
				LOGGER.warn("Cannot get file size of item " + item.getGuid(), e);
				size = getItemAuditedSize(item);
			}

			// Cached even after an exception, so a failing item is tried only once per run.
			largeTextFilesSize.put(item.getGuid(), size);

 		return size;
	}

	private long getItemAuditedSize(Item item) {
		// Returns 0 when the audited size cannot be read, and the item still counts with 0 bytes.
		long size = 0;

		try {
			size = item.getAuditedSize();
		} catch (Throwable e) {
			if (LOGGER.isDebugEnabled())
				LOGGER.debug("Cannot get audited size of item " + item.getGuid(), e);
		}

		return size;
 	}

	// Counts the audited email or calendar ancestors up to and including the top-level item
	private long getIsItemNonEmbeddedAttachment(Item item) {
		// Top-level items count 0. For an attachment of an email nested inside another email's
		// attachment, two audited email ancestors give 2, and processItems multiplies the item's
		// audited size by this count.
		if (item.isTopLevel())
			return 0;

		long count = 0;

		Item parent = item.getParent();
		while (parent != null) {
			if (parent.isAudited()) {
				String kind = parent.getKind().getName();

				if (kind.equals("email") || kind.equals("calendar"))
					++count;
			}

			// The walk stops at the top-level item, so ancestors above it are never checked.
			if (parent.isTopLevel())
				break;

			parent = parent.getParent();
		}

		return count;
 	}

	private long getItemFileSize(Item item) {
		// Returns 0 when the file size cannot be read; the failure is logged only at debug level.
		long size = 0;
			try {
				size = item.getFileSize();
			} catch (Throwable e) {
				if (LOGGER.isDebugEnabled())
					LOGGER.debug("Cannot get file size of item " + item.getGuid(), e);
			}

 		return size;
	}

	/**
	 * Returns the display extension used on extension axes: without a leading dot, at most 20
	 * characters plus "...", and "[n/a]" when none is found.
	 */
	String getExtension(Item item) {
		String value = "";

		// For this type the text after the last dot of the item name is used; a name without a dot
		// yields the whole name.
		if (item.getType().toString().equals("application/vnd.ms-ole2")) {
			String[] splits = item.getName().split("\\.");
			value = splits[splits.length -1];
		} else {
			// The corrected extension is preferred, and an empty one falls back to the original
			// extension.
			value = item.getCorrectedExtension();
			if (value.length() == 0)
				value = item.getOriginalExtension();
		}

		if (value == null || value.length() == 0)
			value = NA_VALUE;
		else {
			// Keeps the text before the first ";?=&" sequence.
			String[] splits = value.split(";\\?=&");
			value = splits[0];
		}

		// For example "abcdefghijklmnopqrstuvwxyz" becomes "abcdefghijklmnopqrst...".
		if (value.length() > MAX_EXTENSION_LENGTH)
			value = value.substring(0, MAX_EXTENSION_LENGTH) + "...";

		return value;
	}



  private List<String> getItemStatsCategories(
      final Item item,
      final ReportViewFieldType reportViewFieldType,
      final Map<String, String> reportViewFieldProperties,
      final Map<DateUnits, Object> reportViewDateProperties,
      final Map<String, Set<Item>> processingStagesItems,
      final Map<String, Set<Item>> irregularItems) {
    // Returns the category keys for one item on one axis. The list may be empty, which means the
    // item is not counted on this axis, and it may hold several keys, which means the item is
    // counted once under each.
    final List<String> categories = new ArrayList<String>();
    try {
      // Any Throwable inside the switch is caught at the end, and "[n/a]" is added after whatever
      // was added before the failure.
      switch (reportViewFieldType) {
        case CATEGORY:
          categories.add(item.getItemCategory());
          break;
        case CUSTODIAN:
          // A missing custodian becomes "[n/a]", so such items still appear in the view.
          String value = item.getCustodian();
          if (value == null || value.length() == 0) {
            value = NA_VALUE;
          }
          categories.add(value);
          break;
        // Items without an exclusion get no category, so processItems leaves them out of this
        // view's totals.
        case EXCLUSION:
          value = item.getExclusion();
          if (value != null && value.length() > 0) {
            categories.add(value);
          }
          break;
        case EXCLUSION_AND_TYPE:
          value = item.getExclusion();
          if (value != null && value.length() > 0) {
            // The key holds the exclusion reason and the localized type name, joined by
            // categorySeparator.
            categories.add(value + categorySeparator + item.getType().getLocalisedName());
          }
          break;
        case EXCLUSION_AND_TYPE_FILE_EXTENSION:
          // Item label example: exclusion "Large" with type "PDF" and extension "PDF" gives
          // "Large", then the separator, then "PDF (.pdf)".
          final String exclusionName = item.getExclusion();
          if (exclusionName != null && exclusionName.length() > 0) {
            value = getExtension(item);
            if (value.equals(NA_VALUE)) {
              value = NA_VALUE_SIMPLIFIED;
            } else {
              value = "." + value;
            }
            categories.add(
                exclusionName + categorySeparator +
                item.getType().getLocalisedName() + " (" + value.toLowerCase() + ")");
          }
          break;
        // The batch load time is converted to the JVM default zone, not the case zone. If it
        // cannot be read, only a warning is logged and no category is added.
        case BATCH_LOAD_DATE:
          try {
            categories.add(
                FormattingUtils.dateTimeToLocalString(
                    item.getBatchLoadDetails().getLoaded().withZone(DateTimeZone.getDefault())));
          } catch (final RuntimeException e) {
            LOGGER.warn("Cannot get item " + item.getGuid() + " batchload details");
          }
          break;
        case CASE_NAME:
          categories.add(item.getCaseName());
          break;
        case CASE_NAME_EVIDENCE_CONTAINER:
          // The first element of the item path is its evidence container, so the key pairs the
          // case name with that container.
          categories.add(item.getCaseName() + categorySeparator + item.getPath().get(0).getName());
          break;
        case EVIDENCE_CONTAINER:
          categories.add(item.getPath().get(0).getName());
          break;
        case EVIDENCE_CONTAINER_CUSTODIAN:
          value = item.getCustodian();
          if (value == null || value.length() == 0) {
            value = NA_VALUE;
          }
          // An item without a custodian is shown as "[n/a]" under its evidence container.
          categories.add(item.getPath().get(0).getName() + categorySeparator + value);
          break;
        case FILE_EXTENSION:
          // Extensions are lowercased, so "PDF" and "pdf" fall into one category.
          value = getExtension(item);
          categories.add(value.toLowerCase());
          break;
        case IRREGULAR:
          // An item can match several irregular queries and is then counted under each matching
          // label.
          for (final String irregularCategory : irregularItems.keySet()) {
            if (irregularItems.get(irregularCategory).contains(item)) {
              categories.add(irregularCategory);
            }
          }
          break;
        case IRREGULAR_AND_TYPE:
          for (final String irregularCategory : irregularItems.keySet()) {
            if (irregularItems.get(irregularCategory).contains(item)) {
              categories.add(irregularCategory + categorySeparator + item.getType().getLocalisedName());
            }
          }
          break;
        case IRREGULAR_AND_TYPE_FILE_EXTENSION:
          // The extension is computed once and reused for every irregular label the item matches.
          if (irregularItems.keySet().size() > 0) {
            value = getExtension(item);
            if (value.equals(NA_VALUE)) {
              value = NA_VALUE_SIMPLIFIED;
            } else {
              // Extension values are taken as the actual extension, so if found add a '.'
              value = "." + value;
            }
            for (final String irregularCategory : irregularItems.keySet()) {
              if (irregularItems.get(irregularCategory).contains(item)) {
                categories.add(
                    irregularCategory + categorySeparator +
                    item.getType().getLocalisedName() + " (" + value.toLowerCase() + ")");
              }
            }
          }
          break;
        case IMAGE_WIDTH:
          // Items whose kind is not "image" get no category. A missing or non-integer Width is
          // caught and gives "[n/a]".
          if (item.getKind().getName().equals("image")) {
            try {
              final int size = (Integer) item.getProperties().get("Width");
              // Above 1000 the buckets are 1000 wide and below that 100 wide. Width 2345 gives
              // "2000 - 2999" and width 750 gives "700 - 799".
              if (size > 5000) {
                categories.add("> 5000");
              } else if (size > 1000) {
                final int lowerBound = size / 1000 * 1000;
                final int upperBound = lowerBound + 1000 - 1;
                categories.add(lowerBound + " - " + upperBound);
              } else {
                final int lowerBound = size / 100 * 100;
                final int upperBound = lowerBound + 100 - 1;
                categories.add(lowerBound + " - " + upperBound);
              }
            } catch (final Exception e) {
              categories.add(NA_VALUE);
            }
          }
          break;
        case IMAGE_HEIGHT:
          if (item.getKind().getName().equals("image")) {
            try {
              final int size = (Integer) item.getProperties().get("Height");
              if (size > 5000) {
                categories.add("> 5000");
              } else if (size > 1000) {
                // Uses the same buckets as the width case; the integer division has already
                // dropped the remainder before Math.floor.
                final int lowerBound = (int) Math.floor(size / 1000) * 1000;
                final int upperBound = lowerBound + 1000 - 1;
                categories.add(lowerBound + " - " + upperBound);
              } else {
                final int lowerBound = (int) Math.floor(size / 100) * 100;
                final int upperBound = lowerBound + 100 - 1;
                categories.add(lowerBound + " - " + upperBound);
              }
            } catch (final Exception e) {
              categories.add(NA_VALUE);
            }
          }
          break;
        case KIND:
          // The kind's localized name is the category.
          categories.add(item.getKind().getLocalisedName());
          break;
        case KIND_AND_TYPE:
          // The key joins the localized kind and type names with categorySeparator.
          categories.add(
              item.getKind().getLocalisedName() +
              categorySeparator +
              item.getType().getLocalisedName());
          break;
        case KIND_AND_TYPE_FILE_EXTENSION:
          value = getExtension(item);
          if (value.equals(NA_VALUE)) {
            value = NA_VALUE_SIMPLIFIED;
          } else {
            // Extension values are taken as the actual extension, so if found add a '.'
            value = "." + value;
          }
          categories.add(
              item.getKind().getLocalisedName() +
              categorySeparator +
              item.getType().getLocalisedName() + " (" + value.toLowerCase() + ")");
          break;
        case TYPE:
          // The type's localized name is the category.
          categories.add(item.getType().getLocalisedName());
          break;
        case TYPE_FILE_EXTENSION:
          value = getExtension(item);
          if (value.equals(NA_VALUE)) {
            value = NA_VALUE_SIMPLIFIED;
          } else {
            // Extension values are taken as the actual extension, so if found add a '.'
            value = "." + value;
          }
          categories.add(
              item.getType().getLocalisedName() + " (" + value.toLowerCase() + ")");
          break;
        case KIND_AND_FILE_EXTENSION:
          value = getExtension(item);
          // No dot is added here and a missing extension stays "[n/a]", unlike the labels built in
          // parentheses.
          categories.add(item.getKind().getLocalisedName() + categorySeparator + value.toLowerCase());
          break;
        case TAG:
          // The tag name is evaluated and trailing "|" separators are stripped. For name "A" and
          // item tags "A" and "A|B|C" the categories are "[root]" and "B|C"; an item with neither
          // gets "[n/a]".
          String tagName = reportViewFieldProperties.get("Name");
          tagName = executionContext.evalParameters(tagName, this);
          boolean match = false;
          // strip trailing tag separators
          while (tagName.endsWith("|")) {
            tagName = tagName.substring(0, tagName.length() - 1);
          }
          // Writes the stripped name back into the view's property map, which normalizeCategories
          // reads later.
          reportViewFieldProperties.put("Name", tagName);
          for (final String itemTags : item.getTags()) {
            if (tagName.equals(itemTags)) {
              categories.add("[root]");
              match = true;
            } else if (itemTags.startsWith(tagName + "|")) {
              match = true;
              categories.add(itemTags.substring(tagName.length() + 1));
            }
          }
          if (!match) {
            categories.add(NA_VALUE);
          }
          break;
        case PROCESSING_STAGE:
          // An item in several stages is counted under each of them. Stages flagged for exclusion
          // never become categories.
          for (final String processingStageName : processingStagesItems.keySet()) {
            if (!processingStageNamesExcludedFromOverview.contains(processingStageName)) {
              if (processingStagesItems.get(processingStageName).contains(item)) {
                categories.add(processingStageName);
              }
            }
          }
          break;
        case TOP_LEVEL_YEAR:
          // The range comes from the DateUnits map parsed in startTriggered, not from the raw
          // "Start" and "End" strings.
          int startYear = (Integer) reportViewDateProperties.get(DateUnits.START_YEAR);
          int endYear = (Integer) reportViewDateProperties.get(DateUnits.END_YEAR);
          DateTime itemDateTime = getTopLevelDateTime(item);
          // Dates before 1970 or after 2099, and missing dates, are all shown as "[n/a]" on every
          // date axis.
          if (itemDateTime == null || itemDateTime.getYear() < 1970 || itemDateTime.getYear() > 2099) {
            categories.add(NA_VALUE);
          } else {
            final int itemYear = itemDateTime.getYear();
            if (itemYear < startYear) {
              categories.add("[older]");
            } else if (itemYear > endYear) {
              categories.add("[newer]");
            } else {
              categories.add(String.valueOf(itemYear));
            }
          }
          break;
        case TOP_LEVEL_YEAR_MONTH:
          startYear = (Integer) reportViewDateProperties.get(DateUnits.START_YEAR);
          endYear = (Integer) reportViewDateProperties.get(DateUnits.END_YEAR);
          int startMonth = (Integer) reportViewDateProperties.get(DateUnits.START_MONTH);
          int endMonth = (Integer) reportViewDateProperties.get(DateUnits.END_MONTH);
          itemDateTime = getTopLevelDateTime(item);
          if (itemDateTime == null || itemDateTime.getYear() < 1970 || itemDateTime.getYear() > 2099) {
            categories.add(NA_VALUE);
          } else {
            int itemYear = itemDateTime.getYear();
            final int itemMonth = itemDateTime.getMonthOfYear();
            // Month-level comparison. With a range of 2015-03 to 2016-06, the item dates 2015-02,
            // 2015-07 and 2016-08 map to "[older]", "2015-07" and "[newer]".
            if (itemYear < startYear || (itemYear == startYear && itemMonth < startMonth)) {
              int olderThanYear;
              int olderThanMonth;
              olderThanYear = startYear;
              olderThanMonth = startMonth - 1;
              if (olderThanMonth == 0) {
                olderThanMonth += 12;
                olderThanYear -= 1;
              }
              categories.add("[older]");
            } else if (itemYear > endYear || (itemYear == endYear && itemMonth > endMonth)) {
              int newerThanYear;
              int newerThanMonth;
              newerThanYear = endYear;
              newerThanMonth = endMonth + 1;
              if (endMonth == 13) {
                newerThanMonth -= 12;
                newerThanYear += 1;
              }
              categories.add("[newer]");
            } else {
              // Months are zero-padded so the keys sort in order, e.g. "2015-07".
              categories.add(itemYear + "-" + String.format("%02d", itemMonth));
            }
          }
          break;
        case TOP_LEVEL_MONTH:
          itemDateTime = getTopLevelDateTime(item);
          if (itemDateTime == null || itemDateTime.getYear() < 1970 || itemDateTime.getYear() > 2099) {
            categories.add(NA_VALUE);
          } else {
            // The month alone, "01" to "12", with no year.
            categories.add(String.format("%02d", itemDateTime.getMonthOfYear()));
          }
          break;
        case TOP_LEVEL_DAY:
          itemDateTime = getTopLevelDateTime(item);
          if (itemDateTime == null || itemDateTime.getYear() < 1970 || itemDateTime.getYear() > 2099) {
            categories.add(NA_VALUE);
          } else {
            // The day of the month alone, "01" to "31".
            categories.add(String.format("%02d", itemDateTime.getDayOfMonth()));
          }
          break;
        case TOP_LEVEL_YEAR_AND_MONTH:
          startYear = (Integer) reportViewDateProperties.get(DateUnits.START_YEAR);
          endYear = (Integer) reportViewDateProperties.get(DateUnits.END_YEAR);
          startMonth = (Integer) reportViewDateProperties.get(DateUnits.START_MONTH);
          endMonth = (Integer) reportViewDateProperties.get(DateUnits.END_MONTH);
          itemDateTime = getTopLevelDateTime(item);
          if (itemDateTime == null || itemDateTime.getYear() < 1970 || itemDateTime.getYear() > 2099) {
            // This axis always yields two parts, so a missing date gives "[n/a]" in both the year
            // and the month part.
            categories.add(NA_VALUE + categorySeparator + NA_VALUE);
          } else {
            int itemYear = itemDateTime.getYear();
            final int itemMonth = itemDateTime.getMonthOfYear();
            if (itemYear < startYear || (itemYear == startYear && itemMonth < startMonth)) {
              int olderThanYear;
              int olderThanMonth;
              olderThanYear = startYear;
              olderThanMonth = startMonth - 1;
              if (olderThanMonth == 0) {
                olderThanMonth += 12;
                olderThanYear -= 1;
              }
              categories.add("[older]");
            } else if (itemYear > endYear || (itemYear == endYear && itemMonth > endMonth)) {
              int newerThanYear;
              int newerThanMonth;
              newerThanYear = endYear;
              newerThanMonth = endMonth + 1;
              if (endMonth == 13) {
                newerThanMonth -= 12;
                newerThanYear += 1;
              }
              categories.add("[newer]");
            } else {
              // Year and month are split into two parts so writeReport can show them in separate
              // columns.
              categories.add(itemYear + categorySeparator + String.format("%02d", itemMonth));
            }
          }
          break;
        case ITEM_YEAR:
          startYear = (Integer) reportViewDateProperties.get(DateUnits.START_YEAR);
          endYear = (Integer) reportViewDateProperties.get(DateUnits.END_YEAR);
          // The ITEM_ axes use the item's own date, while the TOP_LEVEL_ axes use its top-level
          // item's date. Both are converted to caseDateTimeZone.
          itemDateTime = getItemDateTime(item);
          if (itemDateTime == null || itemDateTime.getYear() < 1970 || itemDateTime.getYear() > 2099) {
            categories.add(NA_VALUE);
          } else {
            final int itemYear = itemDateTime.getYear();
            if (itemYear < startYear) {
              categories.add("[older]");
            } else if (itemYear > endYear) {
              categories.add("[newer]");
            } else {
              categories.add(String.valueOf(itemYear));
            }
          }
          break;
        case ITEM_YEAR_MONTH:
          startYear = (Integer) reportViewDateProperties.get(DateUnits.START_YEAR);
          endYear = (Integer) reportViewDateProperties.get(DateUnits.END_YEAR);
          startMonth = (Integer) reportViewDateProperties.get(DateUnits.START_MONTH);
          endMonth = (Integer) reportViewDateProperties.get(DateUnits.END_MONTH);
          itemDateTime = getItemDateTime(item);
          if (itemDateTime == null || itemDateTime.getYear() < 1970 || itemDateTime.getYear() > 2099) {
            categories.add(NA_VALUE);
          } else {
            int itemYear = itemDateTime.getYear();
            final int itemMonth = itemDateTime.getMonthOfYear();
            if (itemYear < startYear || (itemYear == startYear && itemMonth < startMonth)) {
              int olderThanYear;
              int olderThanMonth;
              olderThanYear = startYear;
              olderThanMonth = startMonth - 1;
              if (olderThanMonth == 0) {
                olderThanMonth += 12;
                olderThanYear -= 1;
              }
              categories.add("[older]");
            } else if (itemYear > endYear || (itemYear == endYear && itemMonth > endMonth)) {
              int newerThanYear;
              int newerThanMonth;
              newerThanYear = endYear;
              newerThanMonth = endMonth + 1;
              if (endMonth == 13) {
                newerThanMonth -= 12;
                newerThanYear += 1;
              }
              categories.add("[newer]");
            } else {
              categories.add(itemYear + "-" + String.format("%02d", itemMonth));
            }
          }
          break;
        case ITEM_MONTH:
          itemDateTime = getItemDateTime(item);
          if (itemDateTime == null || itemDateTime.getYear() < 1970 || itemDateTime.getYear() > 2099) {
            categories.add(NA_VALUE);
          } else {
            categories.add(String.format("%02d", itemDateTime.getMonthOfYear()));
          }
          break;
        case ITEM_DAY:
          itemDateTime = getItemDateTime(item);
          if (itemDateTime == null || itemDateTime.getYear() < 1970 || itemDateTime.getYear() > 2099) {
            categories.add(NA_VALUE);
          } else {
            categories.add(String.format("%02d", itemDateTime.getDayOfMonth()));
          }
          break;
        case METADATA:
          // Metadata views list items directly from a search in writeReport, so no category is
          // counted here.
          break;
        case LANGUAGE:
          value = item.getLanguage();
          if (value == null || value.length() == 0) {
            value = NA_VALUE;
          } else {
            // The language code is shown as a display name in the JVM default locale, e.g. code
            // "fr" under an English locale gives "French".
            final ULocale uLocale = new ULocale(value);
            value = uLocale.getDisplayLanguage();
          }
          categories.add(value);
          break;
        case PRODUCTION_SET:
          // An item in several production sets is counted once under each set's name, as looked up
          // in productionSetGuidToName.
          final Set<ProductionSetItem> productionSetItems = item.getProductionSetItems();
          if (productionSetItems.isEmpty()) {
            categories.add(NA_VALUE);
          } else {
            for (final ProductionSetItem productionSetItem : productionSetItems) {
              final String productionSetName = productionSetGuidToName.get(productionSetItem.getProductionSetGuid());
              categories.add(productionSetName);
            }
          }
          break;
        case ITEMSET:
          // Item sets of any role; an item in no set gets "[n/a]".
          Set<ItemSet> itemSets = item.getItemSets();
          if (itemSets.size() == 0) {
            categories.add(NA_VALUE);
          } else {
            for (final ItemSet itemSet : itemSets) {
              categories.add(itemSet.getName());
            }
          }
          break;
        case ITEMSET_ORIGINALS:
          final Set<ItemSet> itemSetOri = item.getItemSetsAsOriginal();
          if (itemSetOri.size() == 0) {
            categories.add(NA_VALUE);
          } else {
            for (final ItemSet itemSet : itemSetOri) {
              categories.add(itemSet.getName());
            }
          }
          break;
        case ITEMSET_DUPLICATES:
          final Set<ItemSet> itemSetDup = item.getItemSetsAsDuplicate();
          if (itemSetDup.size() == 0) {
            categories.add(NA_VALUE);
          } else {
            for (final ItemSet itemSet : itemSetDup) {
              categories.add(itemSet.getName());
            }
          }
          break;
        case ITEMSET_ORIGINALS_DUPLICATES:
          // Each set appears twice on this axis, with an "(Originals)" or "(Duplicates)" suffix
          // that matches the item's role in that set.
          match = false;
          itemSets = item.getItemSetsAsOriginal();
          for (final ItemSet itemSet : itemSets) {
            categories.add(itemSet.getName() + " (Originals)");
            match = true;
          }
          itemSets = item.getItemSetsAsDuplicate();
          for (final ItemSet itemSet : itemSets) {
            categories.add(itemSet.getName() + " (Duplicates)");
            match = true;
          }
          if (!match) {
            categories.add(NA_VALUE);
          }
          break;
        case ITEMSET_ORIGINALS_AND_DUPLICATES:
          // Same roles as the suffix form, but as two parts, so the role can go in its own column.
          match = false;
          itemSets = item.getItemSetsAsOriginal();
          for (final ItemSet itemSet : itemSets) {
            categories.add(
                itemSet.getName() + categorySeparator + "Originals");
            match = true;
          }
          itemSets = item.getItemSetsAsDuplicate();
          for (final ItemSet itemSet : itemSets) {
            categories.add(
                itemSet.getName() + categorySeparator + "Duplicates");
            match = true;
          }
          if (!match) {
            categories.add(
                NA_VALUE + categorySeparator + NA_VALUE);
          }
          break;
        case ALL_DOMAINS:
          // Collects To, From, Cc and Bcc. Items with no communication or no addresses get
          // "[n/a]"; otherwise they get each domain NuixEmailUtils.getDomains returns.
          List<Address> allAddresses = new ArrayList<>();
          final Communication communication = item.getCommunication();
          if (communication != null) {
            allAddresses.addAll(communication.getTo());
            allAddresses.addAll(communication.getFrom());
            allAddresses.addAll(communication.getCc());
            allAddresses.addAll(communication.getBcc());
          }
          if (allAddresses.size() == 0) {
            categories.add(NA_VALUE);
          } else {
            categories.addAll(NuixEmailUtils.getDomains(allAddresses));
          }
          break;
        case SENDER_DOMAINS:
          // Unlike the other domain axes, a missing sender adds no "[n/a]", so such items drop out
          // of this view.
          final Communication senderCommunication = item.getCommunication();
          if (senderCommunication != null) {
            categories.addAll(NuixEmailUtils.getDomains(senderCommunication.getFrom()));
          }
          break;
        case RECIPIENT_DOMAINS:
          // Recipient domains come from To, Bcc and Cc only.
          allAddresses = new ArrayList<>();
          final Communication recipientCommunication = item.getCommunication();
          if (recipientCommunication != null) {
            allAddresses.addAll(recipientCommunication.getTo());
            allAddresses.addAll(recipientCommunication.getBcc());
            allAddresses.addAll(recipientCommunication.getCc());
          }
          if (allAddresses.size() == 0) {
            categories.add(NA_VALUE);
          } else {
            categories.addAll(NuixEmailUtils.getDomains(allAddresses));
          }
          break;
        default:
          // should never reach this point
          LOGGER.error("Unsupported reporting category " + reportViewFieldType);
      }
    } catch (final Throwable e) {
      // Logs the failure with the item GUID and keeps the item in the view under "[n/a]".
      LOGGER.error("Cannot get stats for item " + item.getGuid(), e);
      categories.add(NA_VALUE);
    }
    return categories;
  }



	private Set<String> getSubTags(final Item item, final String tagName) {
		// Returns only the first level below tagName. For tagName "A" and tags "A", "A|B|C" and
		// "A|D", the result is {"[root]", "B", "D"}.
		final Set<String> subTags = new HashSet<>();
		
		final Set<String> tags = item.getTags();
		
		if (tags.contains(tagName)) {
			subTags.add("[root]");
		}
		final String tagPrefix = tagName + "|";
		
		for (final String tag : tags) {
			if (tag.startsWith(tagPrefix)) {
				final String tagSuffix = tag.substring(tagPrefix.length());
				
				final int indexOfDelimiter = tagSuffix.indexOf('|');
				String subTag;
				// A suffix without a further "|", or one starting with "|", is kept whole.
				if (indexOfDelimiter <= 0) {
					subTag = tagSuffix;
				} else {
					subTag = tagSuffix.substring(0, indexOfDelimiter);
				}
				subTags.add(subTag);
			}
		}
		
		return subTags;
	}
	
	private DateTime getTopLevelDateTime(final Item item) {
		// Returns the same instant expressed in caseDateTimeZone, or null when there is no date or
		// reading it fails, so the callers show "[n/a]".
		try {
			final DateTime date = item.getTopLevelItemDate();
			if (date == null) {
				return date;
			} else {
				return new DateTime(date, caseDateTimeZone);
			}
		} catch (final Throwable e) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Cannot get date for item " + item.getGuid());
			}
			return null;
		}
	}
	
	private DateTime getItemDateTime(final Item item) {
		// Same conversion as getTopLevelDateTime, but using the item's own date.
		try {
			final DateTime date = item.getDate();
			if (date == null) {
				return date;
			} else {
				return new DateTime(date, caseDateTimeZone);
			}
		} catch (final Throwable e) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Cannot get date for item " + item.getGuid());
			}
			return null;
		}
	}

	private void writeReport() throws Exception {
		// Shared by all views, so the truncation warning is raised at most once per report even
		// though every cut value is logged.
		boolean cellMaxSizeExceeded = false;

		// The license is applied before any workbook object is created.
		AsposeUtils.applyAsposeLicense();
		final LoadOptions loadOptions = new LoadOptions(6);
		
		File templateFile = null;
		// A custom template path that does not exist only produces a warning. The built-in
		// template is then used instead.
		if (customReportTemplatePath.length() > 0) {
			templateFile = new File(customReportTemplatePath);
			if (templateFile.exists() == false) {
				LOGGER.error("Cannot find report template file " + templateFile.getAbsolutePath());
				addWarning(iu.getFormattedString("ProcessingReportOperation.Warning.CouldNotFindReportTemplateFile", templateFile.getAbsolutePath()));
			}
		}
		
		// With no usable custom template, the bundled template is copied over the default template
		// file on every run before it is loaded.
		if (templateFile == null || templateFile.exists() == false) {
			/**
			 * We need to create the file as a template file
			 */
			templateFile = executionContext.getReportTemplate();
			LOGGER.info("Cannot find report template file " + templateFile.getAbsolutePath() + ". Creating default file");
					
			final File templateFolder = templateFile.getParentFile();
			if (templateFolder.exists() == false) {
				LOGGER.info("Creating folder " + templateFolder.getAbsolutePath());
				templateFolder.mkdirs();
			}
			
			InputStream templateStream;
			
			try {
				// The resource name uses language and country, e.g. "fr_FR" gives
				// /reports/template_fr_FR.xlsx. A missing resource makes getResourceAsStream
				// return null, which the check below handles.
				final String languageCode = iu.getLocale().getLanguage() + "_" + iu.getLocale().getCountry();
				templateStream = this.getClass().getResourceAsStream("/reports/template_" + languageCode + ".xlsx");
			} catch (Exception e) {
				LOGGER.warn("Cannot find report template for current locale");
				templateStream = this.getClass().getResourceAsStream("/reports/template_en_US.xlsx");
			}
			// Falls back to the US English template whenever the locale-specific one is absent.
			if (templateStream == null) {
				LOGGER.warn("Cannot find report template for current locale");
				templateStream = this.getClass().getResourceAsStream("/reports/template_en_US.xlsx");
			}
			final OutputStream outputStream = Files.newOutputStream(templateFile.toPath());

			byte[] buffer = new byte[1024];
			int bytesRead;
			// Plain copy loop with a 1 KB buffer; both streams are closed afterwards.
			while ((bytesRead = templateStream.read(buffer)) != -1) {
				outputStream.write(buffer, 0, bytesRead);
			}
			templateStream.close();
			outputStream.flush();
			outputStream.close();
		}
		
		@SuppressWarnings("resource")
		final Workbook workbook = new Workbook(templateFile.getAbsolutePath(), loadOptions);

		// Registered before placeholder replacement so template cells can use {case_name} and
		// {case_folder}. Both are removed again before the workbook is saved.
		executionContext.getExecutionCustomParameters().put(new StaticParameter("{case_name}", caseNames));
		executionContext.getExecutionCustomParameters().put(new StaticParameter("{case_folder}", caseFolders));

		// Every worksheet, template sheets included, has its placeholder cells resolved before the
		// sheets are copied, so copies inherit the resolved values.
		for (int worksheetId = 0; worksheetId < workbook.getWorksheets().getCount(); worksheetId++) {
			final Worksheet worksheet = workbook.getWorksheets().get(worksheetId);

			LOGGER.info("Pre-processing worksheet " + worksheet.getName());

			// Each known parameter name is searched for as text in the cells.
			for (final String placeholder : executionContext.getParameterNames()) {
				try {
					final FindOptions findOptions = new FindOptions();
					findOptions.setLookAtType(0);
					findOptions.setLookInType(1);

					Cell matchingCell = null;

					while (true) {
						// Each find starts after the previous match, so a cell whose text does not
						// change cannot be matched twice.
						matchingCell = worksheet.getCells().find(placeholder, matchingCell, findOptions);

						if (matchingCell == null) {
							break;
						}

						// The whole cell text is evaluated, so text around the placeholder, such
						// as "Report for {case_name}", is kept.
						final String unpackedPlaceholder = executionContext.evalParameters(matchingCell.getStringValue(), this);

						// Date placeholders get real date values rather than text, so the cell's
						// own number format decides how they look.
						if (placeholder.equals("{date_spreadsheet}") || placeholder.equals("{date_time_spreadsheet}")) {
							matchingCell.setValue(Calendar.getInstance());
						} else if (placeholder.equals("{time_spreadsheet}")) {
							matchingCell.setValue(new Date());
						} else {
							matchingCell.setValue(unpackedPlaceholder);
						}
						LOGGER.info("Searching for " + placeholder + ", got " + matchingCell);
					}
				} catch (final Exception e) {
					LOGGER.info("Cannot evaluate parameter " + placeholder, e);
				}
			}
		}
		
		// A fresh persistence object for this report; its views map is filled as each view is
		// written.
		reportPersistence = new ProcessingReportPersistence();
		reportPersistence.setCaseId(executionContext.nuixCase.getGuid());
		reportPersistence.setCaseName(executionContext.nuixCase.getName());
		reportPersistence.setGlobalFilter(scope);
		// The report time is stored as UTC epoch milliseconds.
		reportPersistence.setReportDateTime(new DateTime().toDateTime(DateTimeZone.UTC).getMillis());
		reportPersistence.setViews(new HashMap<String, ProcessingReportViewPersistence>());
		
		/**
		 * Process report views
		 */
		for (final Object[] reportViewDetails : reportViews) {

			// Counts the sheets written for this view. Only metadata views with more than
			// 1,000,000 items go past 1, adding sheets such as "View 2" and "View 3".
			int sheetCopy = 0;
			int itemsOffset = 0;

			boolean moreItemsOffset = true;
			List<Item> sortedItems = null;

			// Repeats while a metadata view still has unwritten items and no stop was requested;
			// every other branch runs once.
			while (moreItemsOffset && stopRequested == false) {

				moreItemsOffset = false;

				sheetCopy++;

				final String reportViewName = reportViewDetails[0].toString();
				final ReportView reportView = (ReportView) reportViewDetails[1];
				// Each pass registers a new persistence entry under the view name.
				final ProcessingReportViewPersistence viewPersistence = new ProcessingReportViewPersistence();
				viewPersistence.setLines(new ArrayList<ProcessingReportLinePersistence>());
				reportPersistence.getViews().put(reportViewName, viewPersistence);

				LOGGER.info("Writing view " + reportViewName);

				// A view's stage must match a configured stage by raw or evaluated name; a view
				// with no stage is always valid.
				boolean processingStageNameValid = false;
				if (reportView.processingStage == null) {
					processingStageNameValid = true;
				} else {
					for (final Object[] processingStageDetails : processingStages) {
						final String processingStageName = processingStageDetails[0].toString();

						final String evaluatedProcessingStageName = executionContext.evalParameters(processingStageName, this);
						if (processingStageName.equals(reportView.processingStage) || evaluatedProcessingStageName.equals(reportView.processingStage)) {
							processingStageNameValid = true;
						}
					}
				}

				// Views naming an unknown stage are skipped with a warning, and no sheet is
				// created for them.
				if (processingStageNameValid == false) {
					addWarning(iu.getFormattedString("ProcessingReportOperation.Warning.ProcessingStage", reportView.processingStage, reportViewName));
					continue;
				}

				// Views without a horizontal field are written as lists: either a metadata listing
				// or a category table with totals.
				if (reportView.horizontalFieldType == ReportViewFieldType.NONE) {
					/**
					 * Inventory report
					 */
					int templateWorksheetIndex;

					final String templateWorksheetName = reportView.templateWorksheetName;
					try {
						// Copies the named template sheet. A name the template lacks throws
						// CellsException and the view is skipped with a warning.
						templateWorksheetIndex = workbook.getWorksheets().addCopy(templateWorksheetName);
					} catch (final CellsException e) {
						addWarning(iu.getFormattedString(
								"ProcessingReportOperation.Warning.TemplateFileDoesNotHaveWorksheetNamed", templateWorksheetName, reportViewName));
						continue;
					}

					// All later edits for this view go to the copied sheet, and the template sheet
					// is left as it is.
					final Worksheet worksheet = workbook.getWorksheets().get(templateWorksheetIndex);

					int sr = 0;
					int sc = 0;

					final FindOptions findOptions = new FindOptions();
					findOptions.setLookAtType(0);
					findOptions.setLookInType(1);

					Cell matchingCell = null;

					// The "__START__" cell anchors the table: sr and sc are its row and column,
					// and the marker text is cleared. Without it the table starts at 0,0.
					matchingCell = worksheet.getCells().find("__START__", matchingCell, findOptions);

					if (matchingCell != null) {
						sr = matchingCell.getRow();
						sc = matchingCell.getColumn();

						matchingCell.setValue(null);
					}

					matchingCell = null;
					// Writes the view name into the cell holding "{view_name}", if the template
					// has one.
					matchingCell = worksheet.getCells().find("{view_name}", matchingCell, findOptions);
					if (matchingCell != null) {
						matchingCell.setValue(reportViewName);
					}
					
					// Copies after the first get a number suffix, e.g. "Items 2", so sheet names
					// stay distinct.
					String sheetName = reportViewName;
					if (sheetCopy > 1) {
						sheetName += " " + sheetCopy;
					}

					/**
					 * Setting the sheet name may fail for names Aspose rejects
					 */
					try {
						// A name the workbook rejects leaves the copied sheet's default name and
						// adds a warning.
						worksheet.setName(sheetName);
					} catch (final CellsException e) {
						addWarning(iu.getFormattedString("ProcessingReportOperation.Warning.CannotSetSheetName", reportViewName, e.getMessage()));
					}
					
					// Chart heights are saved now and restored after rows are inserted, because
					// inserting rows under a chart changes its height.
					final List<Integer> chartHeights = new ArrayList<>();
					final ChartCollection worksheetCharts = worksheet.getCharts();
					for (int i = 0; i < worksheetCharts.getCount(); i++) {
						final Chart chart = worksheetCharts.get(i);
						
						if (LOGGER.isDebugEnabled()) {
							LOGGER.debug("Chart has height " + chart.getChartObject().getHeight());
						}
						
						chartHeights.add(chart.getChartObject().getHeight());
					}

					// Metadata views list each item with the fields of a metadata profile, one row
					// per item, instead of counting categories.
					if (reportView.verticalFieldType == ReportViewFieldType.METADATA) {
						// For metadata, we insert rows as needed
						String processingStageQuery = "";

						// Takes the query of the stage whose raw name equals the view's stage; if
						// several match, the last one wins. With no match the query stays empty
						// and the listing covers the scope alone.
						for (final Object[] processingStageDetails : processingStages) {
							final String processingStageName = processingStageDetails[0].toString();

							if (processingStageName.equals(reportView.processingStage)) {
								processingStageQuery = processingStageDetails[1].toString();
							}
						}
						
						try {
							processingStageQuery = executionContext.evalParameters(processingStageQuery, this);
						} catch (final ParameterException e) {
							LOGGER.error("Error evaluating processing stage query", e);
							exception = e;
							executionState = ExecutionState.ERROR;
							addWarning(iu.getFormattedString(
									"ProcessingReportOperation.Warning.CannotEvaluateProcessingStageQuery", processingStageQuery));
							// Returns from writeReport, so the remaining views are not written and
							// the workbook is not saved.
							return;
						}
						LOGGER.info("Processing stage query: " + processingStageQuery);

						// Get metadata profile
						final String metadataProfileName = reportView.verticalFieldProperties.get(METADATA_PROFILE);
						MetadataProfile metadataProfile = NuixUtils.getMetadataProfile(executionContext.nuixCase, executionContext.nuixUtilities,
								metadataProfileName);

						if (metadataProfile == null) {
							addWarning(iu.getFormattedString(
									"ProcessingReportOperation.Warning.CannotFindMetadataProfile",
									metadataProfileName));
							continue;
						}

						// Scripted Ruby fields are collected before the rows are written and
						// listed together in one warning.
						rubyFieldNames = new TreeSet<>();
						for (MetadataItem metadataItem: metadataProfile.getMetadata()) {
							if (MetadataItemUtils.isRubyScript(metadataItem)) {
								rubyFieldNames.add(metadataItem.getName());
								LOGGER.info("Field " + metadataItem.getName() + " is scripted Ruby field");
							}
						}
						
						if (rubyFieldNames.size() > 0) {
							addWarning(iu.getFormattedString(
									"MetadataExportOperation.Warning.RubyFields",
									String.join(", ", rubyFieldNames)));
						}
						
						int rowId = 0;
						int columnId = 0;
						int columnsCount = 0;

						final List<MetadataItem> metadata = metadataProfile.getMetadata();
						
						// count cols
						for (final MetadataItem metadataItem : metadata) {
							// Only the number of profile fields is needed here, to size the
							// template's columns.
							columnsCount += 1;
						}
						
						// The template has three sample field columns. Five fields insert two
						// columns after the second one, copying its format; two or one field
						// delete the extra sample columns.
						if (columnsCount > 3) {
							for (int i = 0; i < columnsCount - 3; i++) {
								worksheet.getCells().insertColumn(sc + 2);

								// copy 'copy' column to new column
								worksheet.getCells().copyColumn(worksheet.getCells(), sc + 1, sc + 2);
							}

						} else if (columnsCount == 2) {
							//Field profile has 2 columns. The third (extra) column to be deleted
							worksheet.getCells().deleteColumn(sc + 1);
							
						} else if (columnsCount == 1) {
							//Field profile has 1 column. The second and third (extra) columns to be deleted
							worksheet.getCells().deleteColumn(sc + 1);
							worksheet.getCells().deleteColumn(sc + 1);

						}

						for (final MetadataItem metadataItem : metadata) {
							/**
							 * Write field name headers
							 */
							worksheet.getCells()
								.get(sr, sc + columnId)
								.setValue(metadataItem.getLocalisedName());

							// Field headers are written across the header row from column sc, in
							// profile order.
							columnId++;
						}

						// The sort order is read from the view properties. Date orders are pushed
						// into the search itself, while POSITION sorts the results afterwards.
						final SortOrder sortOrder = SortOrder
								.fromString(reportView.verticalFieldProperties.get(SORT_ORDER));
						List<Item> items = null;
						final String effectiveScopeQuery = NuixUtils.addAndQuery(scope, processingStageQuery);
						
						// Reset so progress within this view starts from zero.
						reportViewProgress = 0;
						
						try {
							// Closes open tabs before searching, as startTriggered does before its
							// searches.
							executionContext.closeAllTabs();
							final Map<String, String> searchOptions = new HashMap<String, String>();
							LOGGER.info("Searching for " + effectiveScopeQuery);
							// The search runs only on the first pass; later sheets of the same
							// view reuse the sorted list kept in sortedItems.
							if (sortedItems == null) {
								if (sortOrder == SortOrder.TOP_LEVEL_ITEM_DATE) {
									// Ties on the top-level date are broken by top-level GUID, so
									// items of one family stay together.
									searchOptions.put("order", "top-level-item-date ASC,top-level-guid ASC");
									items = executionContext.nuixCase.search(effectiveScopeQuery, searchOptions);
								} else if (sortOrder == SortOrder.TOP_LEVEL_ITEMS_DESCENDING) {
									searchOptions.put("order", "top-level-item-date DESC,top-level-guid ASC");
									items = executionContext.nuixCase.search(effectiveScopeQuery, searchOptions);
								}  else {
									items = executionContext.nuixCase.search(effectiveScopeQuery);
								}
								if (sortOrder == SortOrder.POSITION) {
									LOGGER.info("Sorting items");
									// Sorts by the item's path name expression, which places items
									// in tree order.
									items = executionContext.nuixUtilities.getItemSorter().sortItems(items, new ItemSortablePathNameExpression());
								}
							} else {
								items = sortedItems;
							}
						} catch (final IOException e) {
							LOGGER.error("Error searching scope items: " + effectiveScopeQuery, e);
							addWarning(iu.getFormattedString("ProcessingReportOperation.Warning.ErrorSearchingScopeItems",
									effectiveScopeQuery, e));
							continue;
						}
						
						// Caps the rows per sheet at 1,000,000. The first pass logs a note when
						// the view is larger than that.
						int maxReportSize = 1000000;
						if (items.size() > maxReportSize && sheetCopy == 1) {
							addExecutionLog(iu.getNumeralFormattedString("ProcessingReportOperation.Log.ReportView", items.size(), reportView, iu.getNumeralString("ProcessingReportOperation.Warning.MaxReportSize", maxReportSize)));
						}
						
						// Rows on this sheet. With 2,500,000 items the three passes write
						// 1,000,000, 1,000,000 and 500,000 rows.
						final int reportCount = Math.min(maxReportSize, items.size() - itemsOffset);
						// The template holds three sample rows. For fewer than three items the
						// unused sample rows are deleted, the last first, so the indices of the
						// earlier rows do not shift.
						if (reportCount == 2) {
							worksheet.getCells().deleteRow(sr + 3);
						} else if (reportCount == 1) {
							worksheet.getCells().deleteRow(sr + 3);
							worksheet.getCells().deleteRow(sr + 2);
						} else if (reportCount == 0) {
							worksheet.getCells().deleteRow(sr + 3);
							worksheet.getCells().deleteRow(sr + 2);
							worksheet.getCells().deleteRow(sr + 1);
						}

						for (int i = itemsOffset; i < itemsOffset+reportCount; i++) {
							final Item item = items.get(i);

							rowId++;

							// Keeps the third sample row as the last data row. With 5 items, rows
							// 3 and 4 each insert a blank row before it, pushing it to sr+5, where
							// item 5 is written.
							if (rowId > 2 && rowId != reportCount) {
								worksheet.getCells().insertRow(sr + rowId);
							}

							columnId = 0;

							// On a stop request the current row is filled with "[...]" in every
							// column, marking the listing as cut off, and the loop ends.
							if (stopRequested) {
								for (final MetadataItem metadataItem : metadata) {
									String metadataItemRepresentation = null;
									metadataItemRepresentation = "[...]";

									worksheet.getCells().get(sr + rowId, sc + columnId).setValue(metadataItemRepresentation);

									columnId++;
								}
								break;
							}
							
							try {
								if (stopRequested) {
									continue;
								}
								
								for (final MetadataItem metadataItem : metadata) {
									String metadataItemRepresentation = null;
									try {
										// A field that fails to evaluate shows the exception
										// message in its cell instead of a value.
										metadataItemRepresentation = MetadataItemUtils.evaluate(metadataItem, item, rubyFieldNames);
									} catch (Exception e) {
										metadataItemRepresentation = FormattingUtils.getExceptionPrintableMessage(e);
									}

									// Values over the limit are cut to their first 32,766
									// characters. The cell is logged in A1 form, and the first
									// such cell also raises a warning.
									if (metadataItemRepresentation.length() > CELL_MAX_SIZE) {
										LOGGER.error("CellsException: Row "
										+ FormattingUtils.cellRowColumnToExcelA1Style(sr + rowId, sc + columnId)
										+ " cell size is " + metadataItemRepresentation.length()
										+ ", stripping to "
										+ CELL_MAX_SIZE);
										
										if (cellMaxSizeExceeded == false) {
											cellMaxSizeExceeded = true;
											addWarning(iu.getFormattedString("ProcessingReportOperation.Warning.Worksheet", reportViewName, FormattingUtils.cellRowColumnToExcelA1Style(sr + rowId, sc + columnId)));
										}
										metadataItemRepresentation = metadataItemRepresentation.substring(0, 32766);
									}

									try {
										worksheet.getCells().get(sr + rowId, sc + columnId)
												.setValue(metadataItemRepresentation);
									} catch (final CellsException e) {
										LOGGER.error("Row " + (sr + rowId) + ", column " + (sc + columnId)
												+ " cell size " + metadataItemRepresentation.length(), e);
									}

									columnId++;
								}
							} catch (final Exception e) {
								LOGGER.warn("Generator thread interrupted", e);
								addWarning(ExceptionUtils.getExceptionPrintableMessage(e));
								return;
							}
							
							// Fraction of all the view's items, used by getPercentageComplete
							// while long listings are written.
							reportViewProgress = ((double) rowId / (double) items.size());
						}
						
						// More items remain, so the while loop makes another copy of the sheet,
						// continuing at the new offset with the same sorted list.
						if (itemsOffset + reportCount < items.size()) {
							moreItemsOffset = true;
							sortedItems = items;
							
							itemsOffset += reportCount;
						}
					} else {
						// These are reports where there is a top level category (single column)
						final SingleDimensionReportStats reportStats = (SingleDimensionReportStats) reportsStats.get(reportViewName);

						// Row offsets are relative to the __START__ row: row 0 is the header and
						// rows 1 to 3 are template rows.
						int rowId = 0;
						
						// With two vertical fields their names head columns sc and sc+1; with one,
						// sc gets "N/A" and is deleted at the end. Tag axes show the evaluated tag
						// name instead of the field type.
						if (reportView.verticalFieldType2 != ReportViewFieldType.NONE) {
							String evaluatedVerticalFieldPropertiesName = executionContext.evalParameters(reportView.verticalFieldProperties.get("Name"), this);
							if (reportView.verticalFieldType == ReportViewFieldType.TAG) {
								worksheet.getCells().get(sr + rowId, sc).setValue(evaluatedVerticalFieldPropertiesName);
								viewPersistence.setCat1Name(evaluatedVerticalFieldPropertiesName);
							} else {
								worksheet.getCells().get(sr + rowId, sc).setValue(reportView.verticalFieldType.toString());
								viewPersistence.setCat1Name(reportView.verticalFieldType.toString());
							}

							String evaluatedVerticalFieldProperties2Name = executionContext.evalParameters(reportView.verticalFieldProperties2.get("Name"), this);
							if (reportView.verticalFieldType2 == ReportViewFieldType.TAG) {
								worksheet.getCells().get(sr + rowId, sc + 1).setValue(evaluatedVerticalFieldProperties2Name);
								viewPersistence.setCat2Name(evaluatedVerticalFieldProperties2Name);
							} else {
								worksheet.getCells().get(sr + rowId, sc + 1).setValue(reportView.verticalFieldType2.toString());
								viewPersistence.setCat2Name(reportView.verticalFieldType2.toString());
							}
						} else {
							worksheet.getCells().get(sr + rowId, sc).setValue("N/A");
							String evaluatedVerticalFieldPropertiesName = executionContext.evalParameters(reportView.verticalFieldProperties.get("Name"), this);
							if (reportView.verticalFieldType == ReportViewFieldType.TAG) {
								worksheet.getCells().get(sr + rowId, sc + 1).setValue(evaluatedVerticalFieldPropertiesName);
								viewPersistence.setCat1Name(evaluatedVerticalFieldPropertiesName);
							} else {
								worksheet.getCells().get(sr + rowId, sc + 1).setValue(reportView.verticalFieldType.toString());
								viewPersistence.setCat1Name(reportView.verticalFieldType.toString());
							}
						}
						
						// Count and size headers go to sc+2 and, for COUNT_AND_SIZE, sc+3. The
						// size header includes the chosen unit.
						if (reportView.summarizeBy == ReportViewSummarizeBy.COUNT) {
							worksheet.getCells().get(sr + rowId, sc + 2).setValue(iu.getString("ReportViewSummarizeBy.COUNT"));
						} else if (reportView.summarizeBy == ReportViewSummarizeBy.SIZE) {
							worksheet.getCells().get(sr + rowId, sc + 2).setValue(iu.getString("ReportViewSummarizeBy.SIZE") + " (" + reportView.sizeUnit + ")");
						} else if (reportView.summarizeBy == ReportViewSummarizeBy.COUNT_AND_SIZE) {
							worksheet.getCells().get(sr + rowId, sc + 2).setValue(iu.getString("ReportViewSummarizeBy.COUNT"));
							worksheet.getCells().get(sr + rowId, sc + 3).setValue(iu.getString("ReportViewSummarizeBy.SIZE") + " ("+reportView.sizeUnit+")");
						}
						
						// Tracks the current first-level category and the row where it started, so
						// repeated first-level values can be merged into one cell.
						String previousMainCategory = null;
						int previousMainCategoryStart = 4;

						// Sorts the keys case-insensitively; the final row order is set by
						// normalization below.
						List<String> categories = new ArrayList<>(reportStats.stats.keySet());
						categories.sort(String.CASE_INSENSITIVE_ORDER);

						// Collects the distinct first-level values, taking the part before the
						// separator when there is a second field.
						Set<String> verticalCategories1 = new HashSet<>();
						for (final String category : categories) {
							if (reportView.verticalFieldType2 != ReportViewFieldType.NONE) {

								final String[] categorySplits = StringUtils.split(category, categorySeparator);
								verticalCategories1.add(categorySplits[0]);
							} else {
								verticalCategories1.add(category);
							}
						}

						// Adds the empty buckets the axis type calls for, such as missing years,
						// and sets the final order of the first level.
						final List<String> normalizedVerticalCategories1 = normalizeCategories(reportView.verticalFieldType, reportView.verticalFieldProperties, reportView.verticalFieldDateProperties, verticalCategories1);

						// Pairs each normalized first value with the second values seen under it,
						// normalized with the first field's type and value so item-set roles can
						// follow their set.
						if (reportView.verticalFieldType2 != ReportViewFieldType.NONE) {
							final List<String> normalizedVerticalCategories12 = new ArrayList<>();

							for (final String normalizedVerticalCategory1 : normalizedVerticalCategories1) {
								Set<String> verticalCategories2 = new HashSet<>();
								for (final String category : categories) {
									String[] categorySplits = StringUtils.split(category, categorySeparator);
									if (normalizedVerticalCategory1.equals(categorySplits[0])) {
										// We only want categories that apply to this normalized main category
										verticalCategories2.add(categorySplits[1]);
									}
								}

								List<String> normalizedVerticalCategories2;
								// Passing the first field's type and value lets an
								// ITEMSET_ORIGINALS_DUPLICATES second level list only the roles of
								// that set.
								normalizedVerticalCategories2 = normalizeCategories(reportView.verticalFieldType2, reportView.verticalFieldProperties2, reportView.verticalFieldDateProperties2, verticalCategories2,
										reportView.verticalFieldType, normalizedVerticalCategory1);
								
								for (String normalizedVerticalCategory2 : normalizedVerticalCategories2) {
									normalizedVerticalCategories12.add(
											normalizedVerticalCategory1 + categorySeparator + normalizedVerticalCategory2);
								}
								// A first value with no second values still gets a row, paired
								// with "[n/a]".
								if (normalizedVerticalCategories2.size() == 0) {
									normalizedVerticalCategories12
											.add(normalizedVerticalCategory1 + categorySeparator + NA_VALUE);
								}
							}
							categories = normalizedVerticalCategories12;

						} else {
							categories = normalizedVerticalCategories1;
						}

						// Data rows start at offset 4, because rowId is incremented before the
						// first row is written.
						rowId = 3;
						for (final String category : categories) {
							// Buckets added by normalization have no stats entry yet; an empty
							// measure makes them show 0.
							reportStats.stats.putIfAbsent(category, new ReportMeasure());
							
							if (reportStats.stats.containsKey(category) == false && reportView.verticalFieldType == ReportViewFieldType.PROCESSING_STAGE) {
								reportStats.stats.put(category, new ReportMeasure());
							}

							ProcessingReportLinePersistence linePersistence = new ProcessingReportLinePersistence();
							viewPersistence.getLines().add(linePersistence);

							// Each category inserts a row at its own position and pushes the
							// template rows below it further down.
							rowId++;
							if (rowId > 1) {
								worksheet.getCells().insertRow(sr + rowId);
							}

							if (reportView.verticalFieldType2 != ReportViewFieldType.NONE) {
								final String[] categorySplits = StringUtils.split(category, categorySeparator);
								if (categorySplits.length < 2) {
									LOGGER.error("[" + category + "] only has " + categorySplits.length + " splits");
								}

								// The first row, and rows with the same first value as the
								// previous row, copy row 2's style. A new first value copies row
								// 1's style and merges the previous group's first-column cells.
								if (previousMainCategory == null || categorySplits[0].equals(previousMainCategory)) {
									worksheet.getCells().copyRow(worksheet.getCells(), sr + 2, sr + rowId);
								} else {
									// Main category has changed
									worksheet.getCells().copyRow(worksheet.getCells(), sr + 1, sr + rowId);
									// With A/x, A/y, B/z in rows 4, 5 and 6, reaching B at row 6
									// merges rows 4 and 5 in column sc and starts the next group
									// at 6.
									worksheet.getCells().merge(sr + previousMainCategoryStart, sc, rowId - previousMainCategoryStart, 1);

									previousMainCategoryStart = rowId;
								}

								previousMainCategory = categorySplits[0];

								worksheet.getCells().get(sr + rowId, sc).setValue(categorySplits[0]);
								worksheet.getCells().get(sr + rowId, sc + 1).setValue(categorySplits[1]);

								linePersistence.setCat1(categorySplits[0]);
								linePersistence.setCat2(categorySplits[1]);
							} else {
								worksheet.getCells().copyRow(worksheet.getCells(), sr + 2, sr + rowId);

								worksheet.getCells().get(sr + rowId, sc).setValue("N/A");
								worksheet.getCells().get(sr + rowId, sc + 1).setValue(category);
								linePersistence.setCat1(category);
							}

							// Stays 0 unless the view sums sizes and a size method is found for
							// it.
							double size = 0;

							if (reportView.summarizeBy == ReportViewSummarizeBy.SIZE || reportView.summarizeBy == ReportViewSummarizeBy.COUNT_AND_SIZE) {
								SizeMethod sizeMethod = null;

								// A view tied to one stage uses that stage's size method.
								// Otherwise the category itself must be a stage name, as on
								// PROCESSING_STAGE axes; other categories get no size.
								if (reportView.processingStage != null) {
									for (final Object[] processingStageDetails : processingStages) {
										final String processingStageName = processingStageDetails[0].toString();

										if (reportView.processingStage.equals(processingStageName)) {
											sizeMethod = (SizeMethod) processingStageDetails[2];

											break;
										}
									}
								} else {
									for (final Object[] processingStageDetails : processingStages) {
										final String processingStageName = processingStageDetails[0].toString();

										if (category.equals(processingStageName)) {
											sizeMethod = (SizeMethod) processingStageDetails[2];
											break;
										}
									}
								}

								final ReportMeasure reportMeasure = reportStats.stats.get(category);
								if (sizeMethod != null) {
									// Converts the chosen measure to the view's unit; see
									// getSizeFromReportMeasure.
									size = getSizeFromReportMeasure(reportMeasure, sizeMethod, reportView.sizeUnit);
								}
							}
							
							// The count is written from the category's measure, and the size is
							// the converted value computed above.
							if (reportView.summarizeBy == ReportViewSummarizeBy.COUNT) {
								worksheet.getCells().get(sr + rowId, sc + 2).setValue(reportStats.stats.get(category).count);
							} else if (reportView.summarizeBy == ReportViewSummarizeBy.SIZE) {
								worksheet.getCells().get(sr + rowId, sc + 2).setValue(size);
							} else if (reportView.summarizeBy == ReportViewSummarizeBy.COUNT_AND_SIZE) {
								worksheet.getCells().get(sr + rowId, sc + 2).setValue(reportStats.stats.get(category).count);
								worksheet.getCells().get(sr + rowId, sc + 3).setValue(size);
							}
						
							// All five raw measures are stored in the persistence line, whatever
							// the view displays.
							linePersistence.setFileSize(reportStats.stats.get(category).fileSize.get());
							linePersistence.setAuditedSize(reportStats.stats.get(category).auditedSize.get());
							linePersistence.setCount(reportStats.stats.get(category).count.get());
							linePersistence.setTextSize(reportStats.stats.get(category).textSize.get());
							linePersistence.setDigestSize(reportStats.stats.get(category).digestSize.get());
						}

						// Each insert pushed the row first found at offset 4 one row down, so it
						// now sits just below the last category row and is deleted.
						worksheet.getCells().deleteRow(sr + rowId + 1);

						// Autofits the category and value columns, sc to sc+3.
						worksheet.autoFitColumns(sc, sc + 3);
						
						/**
						 * Restore the original chart heights
						 */
						for (int i = 0; i < worksheetCharts.getCount(); i++) {
							final Chart chart = worksheetCharts.get(i);
							
							if (LOGGER.isDebugEnabled()) {
								LOGGER.debug("Chart has height " + chart.getChartObject().getHeight() + " vs. original " + chartHeights.get(i));
							}
							// Puts back the heights recorded before the rows were inserted.
							chart.getChartObject().setHeight(chartHeights.get(i));
						}
						
						// Merges the last group, which no later change of first value closed. A
						// group of one row is left unmerged.
						if (reportView.verticalFieldType2 != ReportViewFieldType.NONE) {
							final int mergeCount = rowId - previousMainCategoryStart + 1;
							if (mergeCount > 1) {
								if (LOGGER.isDebugEnabled()) {
									LOGGER.debug("Merging cells from " + previousMainCategoryStart + " count "
											+ mergeCount);
								}
								worksheet.getCells().merge(sr + previousMainCategoryStart, sc, mergeCount, 1);
							}
						}
					
						// The totals row is the template row just below the deleted one.
						rowId++;
					
						// Totals are counted once per item, so they can be smaller than the sum of
						// the rows when items have several categories.
						boolean includeTotals = true;
						double size = 0;
						
						if (reportView.summarizeBy == ReportViewSummarizeBy.SIZE
								|| reportView.summarizeBy == ReportViewSummarizeBy.COUNT_AND_SIZE) {
							SizeMethod sizeMethod = null;

							if (reportView.processingStage != null) {
								for (final Object[] processingStageDetails : processingStages) {
									final String processingStageName = processingStageDetails[0].toString();

									if (reportView.processingStage.equals(processingStageName)) {
										sizeMethod = (SizeMethod) processingStageDetails[2];

										break;
									}
								}
							} else {
								// Last column fields have different size methods
								LOGGER.info("View " + reportViewName + " has different size methods. Skipping totals.");

								// A size view spread over several stages has no single size
								// method, so the totals row is removed.
								includeTotals = false;
							}

							if (sizeMethod != null) {
								ReportMeasure reportMeasure = reportStats.totals;
								size = getSizeFromReportMeasure(reportMeasure, sizeMethod, reportView.sizeUnit);
							}
						} 
						
						// Writes the totals row in the same layout as the category rows.
						if (includeTotals) {
							if (reportView.summarizeBy == ReportViewSummarizeBy.COUNT) {
								worksheet.getCells().get(sr + rowId, sc + 2).setValue(reportStats.totals.count);
							} else if (reportView.summarizeBy == ReportViewSummarizeBy.SIZE) {
								worksheet.getCells().get(sr + rowId, sc + 2).setValue(size);
							} else if (reportView.summarizeBy == ReportViewSummarizeBy.COUNT_AND_SIZE) {
								worksheet.getCells().get(sr + rowId, sc + 2).setValue(reportStats.totals.count);
								worksheet.getCells().get(sr + rowId, sc + 3).setValue(size);
							}
						} else {
							// Deletes the totals row, since no single size total applies to this
							// view.
							worksheet.getCells().deleteRow(sr + rowId);
						}
							
						// With one vertical field the placeholder "N/A" column at sc is removed.
						if (reportView.verticalFieldType2 == ReportViewFieldType.NONE) {
							worksheet.getCells().deleteColumn(sc);
						}

						// Three deletions at offset 1 remove the three template rows above the
						// data, so the header sits directly above the first category.
						worksheet.getCells().deleteRow(sr + 1);
						worksheet.getCells().deleteRow(sr + 1);
						worksheet.getCells().deleteRow(sr + 1);
					}
				} else {
					/**
					 * Simple graph report
					 */
					int templateWorksheetIndex;

					// Views with a horizontal field are written as a grid: vertical categories in
					// rows, horizontal categories in columns, with row and column totals.
					final String templateWorksheetName = reportView.templateWorksheetName;
					try {
						templateWorksheetIndex = workbook.getWorksheets().addCopy(templateWorksheetName);
					} catch (final CellsException e) {
						addWarning(iu.getFormattedString(
								"ProcessingReportOperation.Warning.TemplateFileDoesNotHaveWorksheetNamed", templateWorksheetName, reportViewName));
						continue;
					}

					final Worksheet worksheet = workbook.getWorksheets().get(templateWorksheetIndex);

					int sr = 0;
					int sc = 0;

					final FindOptions findOptions = new FindOptions();
					findOptions.setLookAtType(0);
					findOptions.setLookInType(1);

					Cell matchingCell = null;

					matchingCell = worksheet.getCells().find("__START__", matchingCell, findOptions);

					if (matchingCell != null) {
						sr = matchingCell.getRow();
						sc = matchingCell.getColumn();

						matchingCell.setValue(null);
					}

					matchingCell = null;
					matchingCell = worksheet.getCells().find("{view_name}", matchingCell, findOptions);
					if (matchingCell != null) {
						matchingCell.setValue(reportViewName);
					}
					
					/**
					 * Setting the sheet name may fail for names Aspose rejects
					 */
					try {
						// Grid views are written once, so no copy number is added to the sheet
						// name.
						worksheet.setName(reportViewName);
					} catch (final CellsException e) {
						addWarning(iu.getFormattedString("ProcessingReportOperation.Warning.CannotSetSheetName", reportViewName, e.getMessage()));
					}
					
                    // As in the list branch, chart heights are recorded before columns and rows
                    // are inserted.
                    final List<Integer> chartHeights = new ArrayList<>();
                    final ChartCollection worksheetCharts = worksheet.getCharts();
					for (int i = 0; i < worksheetCharts.getCount(); i++) {
						final Chart chart = worksheetCharts.get(i);
						
						if (LOGGER.isDebugEnabled()) {
							LOGGER.debug("Chart has height " + chart.getChartObject().getHeight());
						}
						
						chartHeights.add(chart.getChartObject().getHeight());
					}

					// The two-dimension stats for this view, filled by processItems.
					final TwoDimensionReportStats reportStats = (TwoDimensionReportStats) reportsStats.get(reportViewName);

					String previousMainCategory = null;
					// Grid data rows start at offset 5; the first row always opens a new group,
					// because previousMainCategory starts as null.
					int previousMainCategoryStart = 2;

					// The raw vertical keys, before any normalization.
					List<String> verticalCategories = new ArrayList<>(reportStats.stats.keySet());
					
					Set<String> verticalCategories1 = new HashSet<>();
					for (final String category : verticalCategories) {
						if (reportView.verticalFieldType2 != ReportViewFieldType.NONE) {

							final String[] categorySplits = StringUtils.split(category, categorySeparator);
							verticalCategories1.add(categorySplits[0]);
						} else {
							verticalCategories1.add(category);
						}
					}

					final List<String> normalizedVerticalCategories1 = normalizeCategories(reportView.verticalFieldType,
							reportView.verticalFieldProperties, reportView.verticalFieldDateProperties, verticalCategories1);

					if (reportView.verticalFieldType2 != ReportViewFieldType.NONE) {
						final List<String> normalizedVerticalCategories12 = new ArrayList<>();

						for (final String normalizedVerticalCategory1 : normalizedVerticalCategories1) {
							Set<String> verticalCategories2 = new HashSet<>();

							// We only want categories that apply to this normalized main category
							for (final String category : verticalCategories) {
								String[] categorySplits = StringUtils.split(category, categorySeparator);
								if (normalizedVerticalCategory1.equals(categorySplits[0])) {
									verticalCategories2.add(categorySplits[1]);
								}
							}
							// Unlike the list branch, the second level here is normalized without
							// the first field's type and value.
							final List<String> normalizedVerticalCategories2 = normalizeCategories(
									reportView.verticalFieldType2, reportView.verticalFieldProperties2,
									reportView.verticalFieldDateProperties2, verticalCategories2);
							for (final String normalizedVerticalCategory2 : normalizedVerticalCategories2) {
								normalizedVerticalCategories12
										.add(normalizedVerticalCategory1 + categorySeparator + normalizedVerticalCategory2);
							}
							if (normalizedVerticalCategories2.size() == 0) {
								normalizedVerticalCategories12.add(normalizedVerticalCategory1 + categorySeparator + NA_VALUE);
							}
						}
						verticalCategories = normalizedVerticalCategories12;

					} else {
						verticalCategories = normalizedVerticalCategories1;
					}

					// These are horizontal categories.
					final Set<String> horizontalCategoriesSet = new HashSet<>();
					// Horizontal categories are gathered from every vertical row, so each column
					// appears even where most rows have no items.
					for (final String verticalCategory : verticalCategories) {
						final Map<String, ReportMeasure> reportLine = reportStats.stats.get(verticalCategory);
						if (reportLine != null) {
							horizontalCategoriesSet.addAll(reportLine.keySet());
						}
					}
					// Normalizes and orders the columns, e.g. filling empty years or putting
					// stages in configuration order.
					final List<String> horizontalCategories = normalizeCategories(reportView.horizontalFieldType,
							reportView.horizontalFieldProperties, reportView.horizontalFieldDateProperties,
							horizontalCategoriesSet);


					/*
					 * Initialise categories for all vertical categories
					 */
					for (final String verticalCategory : verticalCategories) {
						// Fills the grid with empty measures, so each row and column pair has an
						// entry and writes as 0.
						reportStats.stats.putIfAbsent(verticalCategory, new HashMap<>());
						final Map<String, ReportMeasure> reportLine = reportStats.stats.get(verticalCategory);
						for (final String horizontalCategory : horizontalCategories) {
							reportLine.putIfAbsent(horizontalCategory, new ReportMeasure());
						}
					}

					/**
					 * Horizontal categories
					 */
					String verticalFieldSuffix = "";
					// The suffix names the measure in the column headers, e.g. " - Count", or " -
					// Size (GB)" when the unit is GB.
					if (reportView.summarizeBy == ReportViewSummarizeBy.COUNT
							|| reportView.summarizeBy == ReportViewSummarizeBy.COUNT_AND_SIZE) {
						verticalFieldSuffix += " - " + iu.getString("ReportViewSummarizeBy.COUNT");
					} else if (reportView.summarizeBy == ReportViewSummarizeBy.SIZE) {
						verticalFieldSuffix += " - " + iu.getString("ReportViewSummarizeBy.SIZE") +  " (" + reportView.sizeUnit + ")";
					}
					
					// Data columns start at offset 4, because columnId is incremented before the
					// first column is inserted.
					int columnId = 3;

					// The horizontal field name is stored for persistence, or the evaluated tag
					// name for tag axes.
					viewPersistence.setCat3Name(reportView.horizontalFieldType.toString());
					String evaluatedHorizontalFieldPropertiesName = executionContext.evalParameters(reportView.horizontalFieldProperties.get("Name"), this);
					if (reportView.horizontalFieldType == ReportViewFieldType.TAG) {
						viewPersistence.setCat3Name(evaluatedHorizontalFieldPropertiesName);
					}

					for (final String horizontalCategory : horizontalCategories) {
						// Moves to the column for the next horizontal category.
						columnId++;

						// Each category inserts a column and copies the previous column's format
						// into it.
						worksheet.getCells().insertColumn(sc + columnId);

						worksheet.getCells().copyColumn(worksheet.getCells(), sc + columnId - 1, sc + columnId);

						worksheet.getCells().get(sr + 1, sc + columnId).setValue(horizontalCategory.replace(categorySeparator, " - " ));
						worksheet.getCells().get(sr + 1, sc + columnId).setValue(horizontalCategory.replace(categorySeparator, " - " ));
						// Row sr holds the field name and measure suffix; row sr+1 holds the
						// category, with separators shown as " - ".
						worksheet.getCells().get(sr, sc + columnId).setValue(reportView.horizontalFieldType.toString() + verticalFieldSuffix);
						if (reportView.horizontalFieldType == ReportViewFieldType.TAG) {
							worksheet.getCells().get(sr, sc + columnId).setValue(evaluatedHorizontalFieldPropertiesName + verticalFieldSuffix);
						}
					}

					/**
					 * Update charts
					 */
					if (reportView.summarizeBy == ReportViewSummarizeBy.SIZE || reportView.summarizeBy == ReportViewSummarizeBy.COUNT_AND_SIZE) {
						// Chart titles in size views get the chosen unit, replacing " (GB)" or the
						// "__UNIT__" marker.
						for (int i = 0; i < worksheetCharts.getCount(); i++) {
							final Chart chart = worksheetCharts.get(i);
	
							final Title title = chart.getTitle();
							String text = title.getText();
							text = text.replace(" (GB)", " (" + reportView.sizeUnit + ")");
							text = text.replace("__UNIT__", reportView.sizeUnit.toString());
	
							title.setText(text);
						}
					}
					
					/*
					 * Add second section for size if summarise by count and size
					 */
					if (reportView.summarizeBy == ReportViewSummarizeBy.COUNT_AND_SIZE) {
						// For COUNT_AND_SIZE a second block of size columns is built after the
						// count block.
						verticalFieldSuffix = " - " + iu.getString("ReportViewSummarizeBy.SIZE") + " (" + reportView.sizeUnit + ")";
						
						// Seven steps skip the count block's blank, totals and spacer columns. The
						// first size column ends up n + 7 columns after the first count column,
						// where n is the number of horizontal categories.
						columnId++;								// Blank
						columnId++;								// Blank
						columnId++;								// Blank
						
						columnId++;								// Counts
						
						columnId++;								// Blank
						
						columnId++;								// Blank
						columnId++;								// Blank
	
						for (final String horizontalCategory : horizontalCategories) {
							columnId++;
	
							worksheet.getCells().insertColumn(sc + columnId);
	
							worksheet.getCells().copyColumn(worksheet.getCells(), sc + columnId - 1, sc + columnId);
	
							worksheet.getCells().get(sr + 1, sc + columnId).setValue(horizontalCategory.replace(categorySeparator, " - "));
							
							worksheet.getCells().get(sr, sc + columnId).setValue(reportView.horizontalFieldType.toString() + verticalFieldSuffix);
							if (reportView.horizontalFieldType == ReportViewFieldType.TAG) {
								worksheet.getCells().get(sr, sc + columnId).setValue(evaluatedHorizontalFieldPropertiesName + verticalFieldSuffix);
							}
						}
					}

					// Vertical field headers go in row sr+1, using the same "N/A" rule as the list
					// branch.
					if (reportView.verticalFieldType2 != ReportViewFieldType.NONE) {
						String evaluatedVerticalFieldPropertiesName = executionContext.evalParameters(reportView.verticalFieldProperties.get("Name"), this);
						if (reportView.verticalFieldType == ReportViewFieldType.TAG) {
							worksheet.getCells().get(sr + 1, sc).setValue(evaluatedVerticalFieldPropertiesName);
							viewPersistence.setCat1Name(evaluatedVerticalFieldPropertiesName);
						} else {
							worksheet.getCells().get(sr + 1, sc).setValue(reportView.verticalFieldType.toString());
							viewPersistence.setCat1Name(reportView.verticalFieldType.toString());
						}

						String evaluatedVerticalFieldProperties2Name = executionContext.evalParameters(reportView.verticalFieldProperties2.get("Name"), this);
						if (reportView.verticalFieldType2 == ReportViewFieldType.TAG) {
							worksheet.getCells().get(sr + 1, sc + 1).setValue(evaluatedVerticalFieldProperties2Name);
							viewPersistence.setCat2Name(evaluatedVerticalFieldProperties2Name);
						} else {
							worksheet.getCells().get(sr + 1, sc + 1).setValue(reportView.verticalFieldType2.toString());
							viewPersistence.setCat2Name(reportView.verticalFieldType2.toString());
						}
					} else {
						worksheet.getCells().get(sr + 1, sc).setValue("N/A");
						String evaluatedVerticalFieldPropertiesName = executionContext.evalParameters(reportView.verticalFieldProperties.get("Name"), this);
						if (reportView.verticalFieldType == ReportViewFieldType.TAG) {
							worksheet.getCells().get(sr + 1, sc + 1).setValue(evaluatedVerticalFieldPropertiesName);
							viewPersistence.setCat1Name(evaluatedVerticalFieldPropertiesName);
						} else {
							worksheet.getCells().get(sr + 1, sc + 1).setValue(reportView.verticalFieldType.toString());
							viewPersistence.setCat1Name(reportView.verticalFieldType.toString());
						}
					}

					// The size block repeats the vertical labels at column offset n + 7 from sc.
					if (reportView.summarizeBy == ReportViewSummarizeBy.COUNT_AND_SIZE) {
						String evaluatedVerticalFieldPropertiesName = executionContext.evalParameters(reportView.verticalFieldProperties.get("Name"), this);
						if (reportView.verticalFieldType2 != ReportViewFieldType.NONE) {
							if (reportView.verticalFieldType == ReportViewFieldType.TAG) {
								worksheet.getCells().get(sr + 1, sc + horizontalCategories.size() + 3 + 4).setValue(evaluatedVerticalFieldPropertiesName);
							} else {
								worksheet.getCells().get(sr + 1, sc + horizontalCategories.size() + 3 + 4).setValue(reportView.verticalFieldType.toString());
							}
	
							String evaluatedVerticalFieldProperties2Name = executionContext.evalParameters(reportView.verticalFieldProperties2.get("Name"), this);
							if (reportView.verticalFieldType2 == ReportViewFieldType.TAG) {
								worksheet.getCells().get(sr + 1, sc + 1 + horizontalCategories.size() + 3 + 4).setValue(evaluatedVerticalFieldProperties2Name);
							} else {
								worksheet.getCells().get(sr + 1, sc + 1 + horizontalCategories.size() + 3 + 4).setValue(reportView.verticalFieldType2.toString());
							}
						} else {
							worksheet.getCells().get(sr + 1, sc + horizontalCategories.size() + 3 + 4).setValue("N/A");
							if (reportView.verticalFieldType == ReportViewFieldType.TAG) {
								worksheet.getCells().get(sr + 1, sc + 1 + horizontalCategories.size() + 3 + 4).setValue(evaluatedVerticalFieldPropertiesName);
							} else {
								worksheet.getCells().get(sr + 1, sc + 1 + horizontalCategories.size() + 3 + 4).setValue(reportView.verticalFieldType.toString());
							}
						}
					}

					// The first data row is at offset 5, because rowId is incremented before each
					// row is written.
					int rowId = 4;
					for (final String verticalCategory : verticalCategories) {
						String persistanceCategory1 = null;
						String persistanceCategory2 = null; 

						if (reportStats.stats.containsKey(verticalCategory) == false && reportView.verticalFieldType == ReportViewFieldType.PROCESSING_STAGE) {
							reportStats.stats.put(verticalCategory, new ConcurrentHashMap<>());
						}

						if (reportView.verticalFieldType2 != ReportViewFieldType.NONE && (reportView.verticalFieldType == ReportViewFieldType.EXCLUSION_AND_TYPE || reportView.verticalFieldType == ReportViewFieldType.IRREGULAR_AND_TYPE || reportView.verticalFieldType == ReportViewFieldType.EXCLUSION || reportView.verticalFieldType == ReportViewFieldType.IRREGULAR)
								&& verticalCategory.equals(NA_VALUE)) {
							continue;
						}

						// Inserts a new row for this vertical category, pushing the template rows
						// below it further down.
						rowId++;
						if (rowId > 1) {
							worksheet.getCells().insertRow(sr + rowId);
						}

						if (reportView.verticalFieldType2 != ReportViewFieldType.NONE) {
							final String[] categorySplits = StringUtils.split(verticalCategory, categorySeparator);
							if (categorySplits.length < 2) {
								LOGGER.error("[" + verticalCategory + "] only has " + categorySplits.length + " splits");
							}

							// Continuing rows copy row 3's style. A new first value copies row 2's
							// style and merges the previous group. For the first row this merges
							// rows 2 to 4, which the three deletions at the end remove.
							if (categorySplits[0].equals(previousMainCategory)) {
								worksheet.getCells().copyRow(worksheet.getCells(), sr + 3, sr + rowId);
							} else {
								// Main category has changed
								worksheet.getCells().copyRow(worksheet.getCells(), sr + 2, sr + rowId);
								worksheet.getCells().merge(sr + previousMainCategoryStart, sc, rowId - previousMainCategoryStart, 1);

								if (reportView.summarizeBy == ReportViewSummarizeBy.COUNT_AND_SIZE) {
									// The same first-column merge is applied in the size block.
									worksheet.getCells().merge(sr + previousMainCategoryStart, sc + horizontalCategories.size() + 3 + 4, rowId - previousMainCategoryStart, 1);
								}

								previousMainCategoryStart = rowId;
							}

							previousMainCategory = categorySplits[0];

							worksheet.getCells().get(sr + rowId, sc).setValue(categorySplits[0]);
							worksheet.getCells().get(sr + rowId, sc + 1).setValue(categorySplits[1]);
							 // Category parts kept for each grid cell's persistence line.
							 persistanceCategory1 = categorySplits[0];
							 persistanceCategory2 = categorySplits[1];

							if (reportView.summarizeBy == ReportViewSummarizeBy.COUNT_AND_SIZE) {
								// The size block repeats the row's category labels at offset n +
								// 7.
								worksheet.getCells().get(sr + rowId, sc + horizontalCategories.size() + 3 + 4).setValue(categorySplits[0]);
								worksheet.getCells().get(sr + rowId, sc + 1 + horizontalCategories.size() + 3 + 4).setValue(categorySplits[1]);
							}
						} else {
							worksheet.getCells().copyRow(worksheet.getCells(), sr + 3, sr + rowId);

							worksheet.getCells().get(sr + rowId, sc).setValue("N/A");
							worksheet.getCells().get(sr + rowId, sc + 1).setValue(verticalCategory);
							persistanceCategory1 = verticalCategory;
							
							if (reportView.summarizeBy == ReportViewSummarizeBy.COUNT_AND_SIZE) {
								worksheet.getCells().get(sr + rowId, sc + horizontalCategories.size() + 3 + 4).setValue("N/A");
								worksheet.getCells().get(sr + rowId, sc + 1 + horizontalCategories.size() + 3 + 4).setValue(verticalCategory);
							}
						}

						// Holds the size method found for this row; it is reused for the row total
						// after the loop.
						SizeMethod sizeMethod = null;
						columnId = 3;
						for (final String horizontalCategory : horizontalCategories) {
							// One persistence line is made for each grid cell, carrying all three
							// category parts.
							final ProcessingReportLinePersistence linePersistance = new ProcessingReportLinePersistence();
							linePersistance.setCat1(persistanceCategory1);
							linePersistance.setCat2(persistanceCategory2);
							linePersistance.setCat3(horizontalCategory);
							viewPersistence.getLines().add(linePersistance);
							
							columnId += 1;

							// For a view tied to one stage, that stage's size method is used.
							// Otherwise the method comes from whichever axis holds stage names:
							// the row category for vertical stages, the column category for
							// horizontal ones.
							if (reportView.summarizeBy == ReportViewSummarizeBy.SIZE || reportView.summarizeBy == ReportViewSummarizeBy.COUNT_AND_SIZE) {
								if (reportView.processingStage != null) {
									for (final Object[] processingStageDetails : processingStages) {
										final String processingStageName = processingStageDetails[0].toString();

										if (reportView.processingStage.equals(processingStageName)) {
											sizeMethod = (SizeMethod) processingStageDetails[2];

											break;
										}
									}
								} else {
									// Processing stages change for each field
									for (final Object[] processingStageDetails : processingStages) {
										final String processingStageName = processingStageDetails[0].toString();

										if (reportView.verticalFieldType == ReportViewFieldType.PROCESSING_STAGE) {
											if (verticalCategory.equals(processingStageName)) {
												sizeMethod = (SizeMethod) processingStageDetails[2];
												break;
											}
										} else if (reportView.horizontalFieldType == ReportViewFieldType.PROCESSING_STAGE) {
											if (horizontalCategory.equals(processingStageName)) {
												sizeMethod = (SizeMethod) processingStageDetails[2];
												break;
											}
										}
									}
								}
							}
							
							long count = 0;
							double size = 0;

							// Every vertical category has a line and every horizontal category a
							// cell from the fill step, so this lookup finds an entry.
							Map<String, ReportMeasure> reportLine = reportStats.stats.get(verticalCategory);
							if (reportLine.containsKey(horizontalCategory)) {
								final ReportMeasure reportMeasure = reportLine.get(horizontalCategory);

								linePersistance.setFileSize(reportMeasure.fileSize.get());
								linePersistance.setAuditedSize(reportMeasure.auditedSize.get());
								linePersistance.setCount(reportMeasure.count.get());
								linePersistance.setTextSize(reportMeasure.textSize.get());
								linePersistance.setDigestSize(reportMeasure.digestSize.get());
								count = reportMeasure.count.get();
								if (sizeMethod != null) {
									// Converts the cell's measures to the view's size unit using
									// the method found above.
									size = getSizeFromReportMeasure(reportMeasure, sizeMethod, reportView.sizeUnit);
								}
							}
							// Writes the count or size, or both for COUNT_AND_SIZE, with the size
							// n + 7 columns to the right.
							if (reportView.summarizeBy == ReportViewSummarizeBy.COUNT) {
								worksheet.getCells().get(sr + rowId, sc + columnId).setValue(count);
							} else if (reportView.summarizeBy == ReportViewSummarizeBy.SIZE) {
								worksheet.getCells().get(sr + rowId, sc + columnId).setValue(size);
							} else if (reportView.summarizeBy == ReportViewSummarizeBy.COUNT_AND_SIZE) {
								worksheet.getCells().get(sr + rowId, sc + columnId).setValue(count);
								worksheet.getCells().get(sr + rowId, sc + columnId + horizontalCategories.size() + 3 + 4).setValue(size);
							}
						}

						/*
						 * Vertical total
						 */
						if (reportView.horizontalFieldType != ReportViewFieldType.PROCESSING_STAGE) {
							// The row total skips one blank column. It is left out when columns
							// are stages, and then uses the last size method found for the row.
							long count = 0;
							double size = 0;

							columnId++;
							columnId++;
							// Vertical totals count each item once per row even when it has
							// several column categories.
							final ReportMeasure reportMeasure = reportStats.verticalTotals.get(verticalCategory);
							if (reportMeasure != null) {
								count = reportMeasure.count.get();
								if (sizeMethod != null) {
									size = getSizeFromReportMeasure(reportMeasure, sizeMethod, reportView.sizeUnit);
								}
							}
							if (reportView.summarizeBy == ReportViewSummarizeBy.COUNT) {
								worksheet.getCells().get(sr + rowId, sc + columnId).setValue(count);
							} else if (reportView.summarizeBy == ReportViewSummarizeBy.SIZE) {
								worksheet.getCells().get(sr + rowId, sc + columnId).setValue(size);
							} else if (reportView.summarizeBy == ReportViewSummarizeBy.COUNT_AND_SIZE) {
								worksheet.getCells().get(sr + rowId, sc + columnId).setValue(count);
								worksheet.getCells().get(sr + rowId, sc + columnId + horizontalCategories.size() + 3 + 4).setValue(size);
							}
						}
					}

					// Removes the template row that the inserts pushed just below the last data
					// row, as in the list branch.
					worksheet.getCells().deleteRow(sr + rowId + 1);

					// Merges the last group of rows sharing a first value, in both blocks.
					if (reportView.verticalFieldType2 != ReportViewFieldType.NONE) {
						final int mergeCount = rowId - previousMainCategoryStart + 1;
						if (mergeCount > 1) {
							if (LOGGER.isDebugEnabled()) {
								LOGGER.debug("Merging cells from " + previousMainCategoryStart + " count "
										+ mergeCount);
							}
							worksheet.getCells().merge(sr + previousMainCategoryStart, sc, mergeCount, 1);

							if (reportView.summarizeBy == ReportViewSummarizeBy.COUNT_AND_SIZE) {
								if (LOGGER.isDebugEnabled()) {
									LOGGER.debug("Merging cells from " + previousMainCategoryStart + " count "
											+ mergeCount);
								}
								worksheet.getCells().merge(sr + previousMainCategoryStart, sc + horizontalCategories.size() + 3 + 4, mergeCount, 1);
							}
						}
					}

					// The column totals row sits just below the last data row.
					rowId++;

					// Found per column in the loop below. After the loop it keeps the last
					// column's method, which the grand total then uses.
					SizeMethod sizeMethod = null;
					columnId = 3;
					for (final String horizontalCategory : horizontalCategories) {
						columnId++;
						long count = 0;
						double size = 0;

						if (reportView.summarizeBy == ReportViewSummarizeBy.SIZE
								|| reportView.summarizeBy == ReportViewSummarizeBy.COUNT_AND_SIZE) {
							if (reportView.processingStage != null) {
								for (final Object[] processingStageDetails : processingStages) {
									final String processingStageName = processingStageDetails[0].toString();

									if (reportView.processingStage.equals(processingStageName)) {
										sizeMethod = (SizeMethod) processingStageDetails[2];

										break;
									}
								}
							} else {
								// Processing stages change for each field
								for (final Object[] processingStageDetails : processingStages) {
									final String processingStageName = processingStageDetails[0].toString();

									if (reportView.horizontalFieldType == ReportViewFieldType.PROCESSING_STAGE) {
										if (horizontalCategory.equals(processingStageName)) {
											sizeMethod = (SizeMethod) processingStageDetails[2];
											break;
										}
									}
								}
							}
						}

						// Horizontal totals count each item once per column even when it has
						// several row categories.
						final ReportMeasure reportMeasure = reportStats.horizontalTotals.get(horizontalCategory);
						if (reportMeasure != null) {
							count = reportMeasure.count.get();
							if (sizeMethod != null) {
								size = getSizeFromReportMeasure(reportMeasure, sizeMethod, reportView.sizeUnit);
							}
						}
						
						if (reportView.summarizeBy == ReportViewSummarizeBy.COUNT) {
							worksheet.getCells().get(sr + rowId, sc + columnId).setValue(count);
						} else if (reportView.summarizeBy == ReportViewSummarizeBy.SIZE) {
							worksheet.getCells().get(sr + rowId, sc + columnId).setValue(size);
						} else if (reportView.summarizeBy == ReportViewSummarizeBy.COUNT_AND_SIZE) {
							worksheet.getCells().get(sr + rowId, sc + columnId).setValue(count);
							worksheet.getCells().get(sr + rowId, sc + columnId + horizontalCategories.size() + 3 + 4).setValue(size);
						}
					}

					// The grand total sits two columns after the last category column, in the
					// totals row.
					columnId++;
					columnId++;
					final ReportMeasure reportMeasure = reportStats.totals;
					long count = reportMeasure.count.get();
					double size = 0;

					// For views without a single stage this uses the last column's size method,
					// and stays 0 when none was found.
					if (sizeMethod != null) {
						size = getSizeFromReportMeasure(reportMeasure, sizeMethod, reportView.sizeUnit);
					}

					if (reportView.summarizeBy == ReportViewSummarizeBy.COUNT) {
						worksheet.getCells().get(sr + rowId, sc + columnId).setValue(count);
					} else if (reportView.summarizeBy == ReportViewSummarizeBy.SIZE) {
						worksheet.getCells().get(sr + rowId, sc + columnId).setValue(size);
					} else if (reportView.summarizeBy == ReportViewSummarizeBy.COUNT_AND_SIZE) {
						worksheet.getCells().get(sr + rowId, sc + columnId).setValue(count);
						worksheet.getCells().get(sr + rowId, sc + columnId + horizontalCategories.size() + 3 + 4).setValue(size);
					}
					
					// Conditional formats in the template cover a small sample area; here they are
					// stretched to the grid's new size.
					final ConditionalFormattingCollection conditionalFormattings = worksheet.getConditionalFormattings();
					for (int formattingId = 0; formattingId < conditionalFormattings.getCount(); formattingId++) {
						final FormatConditionCollection formatConditions = conditionalFormattings.get(formattingId);
						
						for (int formatRangeId = 0; formatRangeId < formatConditions.getRangeCount(); formatRangeId++) {
							CellArea cellArea = formatConditions.getCellArea(formatRangeId);
							
							if (LOGGER.isDebugEnabled()) {
								LOGGER.debug("Original Format range " + formatRangeId + ": " + cellArea.StartColumn + "," + cellArea.StartRow + " -> " + cellArea.EndColumn + "," + cellArea.EndRow);
							}
							
							// A range covering zero-based cell (row 3, column 2) is stretched to
							// column 5 + n and row 5 + v. With 4 columns and 6 rows it ends at
							// column 9, row 11.
							if (cellArea.StartColumn <= 2 && cellArea.StartRow <= 3 && cellArea.EndColumn >= 2 && cellArea.EndRow >= 3) {
								cellArea.EndColumn = 5 + horizontalCategories.size();
								cellArea.EndRow = 5 + verticalCategories.size();
								if (LOGGER.isDebugEnabled()) {
									LOGGER.debug("Updated Format range " + formatRangeId + ": " + cellArea.StartColumn + "," + cellArea.StartRow + " -> " + cellArea.EndColumn + "," + cellArea.EndRow);
								}
							}
							
							// A range covering the first cell of the size block at column 2 + n +
							// 7 is stretched the same way, to column 5 + 2n + 7.
							if (cellArea.StartColumn <= 2 + horizontalCategories.size() + 3 + 4 && cellArea.StartRow <= 3 && cellArea.EndColumn >= 2 + horizontalCategories.size() + 3 + 4 && cellArea.EndRow >= 3) {
								cellArea.EndColumn = 5 + horizontalCategories.size() + horizontalCategories.size() +3 + 4;
								cellArea.EndRow = 5 + verticalCategories.size();
								
								if (LOGGER.isDebugEnabled()) {
									LOGGER.debug("Updated Format range " + formatRangeId + ": " + cellArea.StartColumn + "," + cellArea.StartRow + " -> " + cellArea.EndColumn + "," + cellArea.EndRow);
								}
							}
						}
					}
					
					// The two vertical header cells each span the two header rows.
					worksheet.getCells().merge(sr, sc, 2, 1);
					worksheet.getCells().merge(sr, sc + 1, 2, 1);
					
					if (reportView.summarizeBy == ReportViewSummarizeBy.COUNT_AND_SIZE) {
						worksheet.getCells().merge(sr, sc + horizontalCategories.size() + 3 + 4, 2, 1);
						worksheet.getCells().merge(sr, sc + 1 + horizontalCategories.size() + 3 + 4, 2, 1);
					}
					
					if (reportView.summarizeBy == ReportViewSummarizeBy.COUNT_AND_SIZE) {
						// Removes the size block's spare template columns, each deletion shifting
						// the next index left, before the same is done for the count block below.
						worksheet.getCells().deleteColumn(sc + 2 + horizontalCategories.size() + 3 + 4); // Size
						worksheet.getCells().deleteColumn(sc + 2 + horizontalCategories.size() + 3 + 4); // Blank
						worksheet.getCells().deleteColumn(sc + 2 + horizontalCategories.size() + 3 + 4 + horizontalCategories.size()); // Total
					}
					
					// Two deletions at sc+2 drop the count block's spare template columns, and the
					// third drops the spacer left after the last category column.
					worksheet.getCells().deleteColumn(sc + 2);
					worksheet.getCells().deleteColumn(sc + 2);
					worksheet.getCells().deleteColumn(sc + 2 + horizontalCategories.size());
					
					/**
					 * Merge the header cells above the horizontal categories
					 */
					worksheet.getCells().merge(sr, sc + 2, 1, horizontalCategories.size() + 1);
					
					// The size block's field header is merged across its category columns as well.
					if (reportView.summarizeBy == ReportViewSummarizeBy.COUNT_AND_SIZE) {
						worksheet.getCells().merge(sr, sc + 2 + horizontalCategories.size() + 4, 1, horizontalCategories.size() + 1);
					}
					
					// Autofit includes merged cells but only adjusts columns the template leaves
					// on automatic width.
					final AutoFitterOptions autoFitterOptions = new AutoFitterOptions();
					autoFitterOptions.setAutoFitMergedCells(true);
					autoFitterOptions.setOnlyAuto(true);
					worksheet.autoFitColumns(sc, sc + 3 + horizontalCategories.size(), autoFitterOptions);
					
					if (reportView.summarizeBy == ReportViewSummarizeBy.COUNT_AND_SIZE) {
						// Also autofits the columns of the size block.
						worksheet.autoFitColumns(sc + 3 + horizontalCategories.size() + 1, sc + 3 + horizontalCategories.size() + 1 + 3 + horizontalCategories.size(), autoFitterOptions);
					}

					/*
					 * Cleanup worksheet
					 */
					int deletedTotals = 0;
					// Stage columns have no totals column, so the unused one is deleted.
					// deletedTotals adjusts the later index in the size block.
					if (reportView.horizontalFieldType == ReportViewFieldType.PROCESSING_STAGE) {
						worksheet.getCells().deleteColumn(sc + 2 + horizontalCategories.size());
						
						deletedTotals++;
						
						if (reportView.summarizeBy == ReportViewSummarizeBy.COUNT_AND_SIZE) {
							worksheet.getCells().deleteColumn(sc + 2 + horizontalCategories.size() + 3 + horizontalCategories.size()); // Size
						}
					}
					// A stage-row grid drops its totals row, which is left blank for stage rows.
					if (reportView.verticalFieldType == ReportViewFieldType.PROCESSING_STAGE) {
						worksheet.getCells().deleteRow(sr + rowId);
					}
					// With one vertical field, the placeholder "N/A" column is removed in each
					// block.
					if (reportView.verticalFieldType2 == ReportViewFieldType.NONE) {
						worksheet.getCells().deleteColumn(sc);
						if (reportView.summarizeBy == ReportViewSummarizeBy.COUNT_AND_SIZE) {
							worksheet.getCells().deleteColumn(sc + horizontalCategories.size() + 3 - deletedTotals); // Size
						}
					}
					// Removes the three template rows between the headers and the data.
					worksheet.getCells().deleteRow(sr + 2);
					worksheet.getCells().deleteRow(sr + 2);
					worksheet.getCells().deleteRow(sr + 2);
				}
			}
			
			// One progress step per view, counting toward stage 9's total.
			stageProcessedItems.incrementAndGet();
		}

		// Removes the template sheets named in TemplateWorksheetName. Names that are not in the
		// workbook are logged and ignored.
		for (final TemplateWorksheetName templateWorksheetName : TemplateWorksheetName.values()) {
			try {
				workbook.getWorksheets().removeAt(templateWorksheetName.toString());
			} catch (final Exception e) {
				LOGGER.error("Cannot remove sheet " + templateWorksheetName);
			}
		}
		
		/**
		 * Remove internal sheets
		 */
		final Set<String> worksheetNames = new HashSet<>();
		for (int i = 0; i < workbook.getWorksheets().getCount(); i++) {
			final Worksheet worksheet = workbook.getWorksheets().get(i);
			
			worksheetNames.add(worksheet.getName());
		}
		// Sheets named in the internal form, e.g. "__DATA__", are removed; "Data" or "__data__"
		// are kept.
		final Pattern p = Pattern.compile("^__[A-Z0-9_]+__$");
		for (final String worksheetName : worksheetNames) {
			final Matcher m = p.matcher(worksheetName);
			if (m.matches()) {
				try {
					workbook.getWorksheets().removeAt(worksheetName.toString());
				} catch (final Exception e) {
					LOGGER.error("Cannot remove sheet " + worksheetName);
				}
			}
		}
		
		// Each view's own template sheet is removed as well, so only the generated sheets remain.
		for (final Object[] reportViewDetails : reportViews) {
			final ReportView reportView = (ReportView) reportViewDetails[1];

			try {
				workbook.getWorksheets().removeAt(reportView.templateWorksheetName);
			} catch (final Exception e) {
				LOGGER.error("Cannot remove sheet " + reportView.templateWorksheetName);
			}
		}
		
		// Removes the temporary case parameters added before placeholder replacement.
		executionContext.getExecutionCustomParameters().remove("{case_name}");
		executionContext.getExecutionCustomParameters().remove("{case_folder}");

		@SuppressWarnings("resource")
		final BuiltInDocumentPropertyCollection builtInDocumentProperties = workbook.getBuiltInDocumentProperties();
		// Sets the workbook's author document property.
		builtInDocumentProperties.setAuthor("Selmevik Workflow");

		// Default location: a Reports folder under the case folder, with the case name and time in
		// the file name.
		if (reportLocation == null) {
			reportLocation = "{case_folder}/Reports/{case_name} - Processing Report {date_time}.xlsx";
		}

		File reportFile;
		try {
			// Parameters are evaluated first, and the field then keeps the absolute path that
			// startTriggered logs.
			reportLocation = executionContext.evalParameters(reportLocation, this);
			reportFile = new File(reportLocation);
			reportLocation = reportFile.getAbsolutePath();

			final File reportFolder = reportFile.getParentFile();
			if (reportFolder.exists() == false) {
				reportFolder.mkdirs();
			}

			LOGGER.info("Saving report to " + reportFile.getAbsolutePath());

			// A .pdf name saves as PDF with each sheet's columns fitted to one page; such files
			// get no password.
			if (reportFile.getAbsolutePath().toLowerCase().endsWith(".pdf")) {
				final PdfSaveOptions saveOptions = new PdfSaveOptions();
				saveOptions.setAllColumnsInOnePagePerSheet(true);
				
				workbook.save(reportFile.getAbsolutePath(), saveOptions);
			} else {
				final String reportPasswordParameter = "{report_password}";
				// {report_password} is evaluated as a protected parameter. A result equal to the
				// placeholder means no password; an empty one still encrypts but also warns.
				final String reportPassword = executionContext.evalProtectedParameter(reportPasswordParameter);
				if (reportPassword.equals(reportPasswordParameter) == false) {
					addExecutionLog(iu.getString("ProcessingReportOperation.Log.SettingPassword"));
					
					if (reportPassword.length() == 0) {
						addWarning(iu.getString("ProcessingReportOperation.Log.BlankPassword"));
					}
					
					workbook.setEncryptionOptions(3, 128);
					workbook.getSettings().setPassword(reportPassword);
				}
				
				workbook.save(reportFile.getAbsolutePath());
			}
		} catch (final Exception e) {
			// If anything above fails, the report is saved to the default location as xlsx, with
			// the password set the same way.
			LOGGER.error("Cannot create report folder", e);
			addWarning(e.getLocalizedMessage());
			reportLocation = "{case_folder}/Reports/{case_name} - Processing Report {date_time}.xlsx";
			
			reportLocation = executionContext.evalParameters(reportLocation, this);
			reportFile = new File(reportLocation);
			reportLocation = reportFile.getAbsolutePath();
			
			final File reportFolder = reportFile.getParentFile();
			if (reportFolder.exists() == false) {
				reportFolder.mkdirs();
			}
			
			final String reportPasswordParameter = "{report_password}";
			// In this fallback path the password placeholder is evaluated with evalParameters
			// rather than as a protected parameter.
			final String reportPassword = executionContext.evalParameters(reportPasswordParameter, this);
			if (reportPassword.equals(reportPasswordParameter) == false) {
				addExecutionLog(iu.getString("ProcessingReportOperation.Log.SettingPassword"));
				
				if (reportPassword.length() == 0) {
					addWarning(iu.getString("ProcessingReportOperation.Log.BlankPassword"));
				}
				
				workbook.setEncryptionOptions(3, 128);
				workbook.getSettings().setPassword(reportPassword);
			}
			
			LOGGER.info("Saving report to " + reportFile.getAbsolutePath());
			workbook.save(reportFile.getAbsolutePath());
		}
			
		try {
			// The JSON copy goes to Stores/Reports under the case folder, named with the report
			// time.
			String jsonLocation = "{case_folder}/Stores/Reports/ProcessingReport_{date_time}.json";
			jsonLocation = executionContext.evalParameters(jsonLocation, this);
			final File jsonFile = new File(jsonLocation);
			File reportDirectory = jsonFile.getParentFile();
			if (reportDirectory.exists() == false) {
				reportDirectory.mkdirs();
			}
			
			final ObjectMapper objectMapper = new ObjectMapper();
			// Jackson writes reportPersistence as JSON, so a later process can read the figures
			// without opening the workbook.
			objectMapper.writer().writeValue(jsonFile, reportPersistence);
		} catch (final Throwable t) {
			// A failed JSON write only logs and adds a note, and the workbook is kept.
			LOGGER.error("Cannot write Report Persistence", t);
			addExecutionLog(iu.getString("ProcessingReportOperation.Log.SkippingReportPersistence"));
		}
		
		// Publishes the saved path and its folder as built-in parameters for later operations.
		executionContext.getExecutionBuiltInParameters()
				.put(new StaticParameter("{last_report_file}", reportFile.getAbsolutePath()));
		executionContext.getExecutionBuiltInParameters()
				.put(new StaticParameter("{last_export_folder}", reportFile.getParentFile().getAbsolutePath()));
	}



    private double getSizeFromReportMeasure(ReportMeasure reportMeasure, SizeMethod sizeMethod, SizeUnit sizeUnit) throws IllegalArgumentException {
        // Picks the measure or measures a size method stands for, adds them, and divides by the
        // unit's value. With auditedSize 2048, textSize 1024 and a unit value of 1024,
        // AUDITED_TEXT_SIZE gives 3.0.
        switch (sizeMethod) {
            case FILE_SISE -> {
                return reportMeasure.fileSize.doubleValue() / sizeUnit.getValue();
            }
            case AUDITED_SIZE -> {
                return reportMeasure.auditedSize.doubleValue() / sizeUnit.getValue();
            }
            case AUDITED_TEXT_SIZE -> {
                return (reportMeasure.auditedSize.doubleValue() + reportMeasure.textSize.doubleValue()) / sizeUnit.getValue();
            }
            case AUDITED_ATTACHMENTS_2X -> {
                // attachmentsAuditedSize already holds each item's audited size times its email or
                // calendar ancestor count, which is added on top of the plain audited size.
                return (reportMeasure.auditedSize.doubleValue() + reportMeasure.attachmentsAuditedSize.doubleValue()) / sizeUnit.getValue();
            }
            case AUDITED_ATTACHMENTS_2X_TEXT_SIZE -> {
                return (reportMeasure.auditedSize.doubleValue() + reportMeasure.attachmentsAuditedSize.doubleValue() + reportMeasure.textSize.doubleValue()) / sizeUnit.getValue();
            }
            case TEXT_SIZE -> {
                return reportMeasure.textSize.doubleValue() / sizeUnit.getValue();
            }
            case DIGEST_SIZE -> {
                return reportMeasure.digestSize.doubleValue() / sizeUnit.getValue();
            }
            default ->
                    throw new IllegalArgumentException(iu.getFormattedString("ProcessingReportOperation.Exception.UnsupportedSizeMethod", sizeMethod));
        }
    }

    private List<String> normalizeCategories(ReportViewFieldType reportViewFieldType, Map<String, String> fieldProperties, Map<DateUnits, Object> fieldDatesProperties, Set<String> originalCategories) throws IOException {
        // The no-parent form used for first-level and horizontal axes.
        return normalizeCategories(reportViewFieldType, fieldProperties, fieldDatesProperties, originalCategories, null, null);
    }

    private List<String> normalizeCategories(ReportViewFieldType reportViewFieldType, Map<String, String> fieldProperties, Map<DateUnits, Object> fieldDatesProperties, Set<String> originalCategories, ReportViewFieldType reportViewFieldType1, String verticalCategory1) throws IOException {
        // Works on a copy, so the caller's set is unchanged, and returns a new list in display
        // order.
        Set<String> categories = new HashSet<>();
        categories.addAll(originalCategories);

        // This branch reads "Start" and "End" directly from the text properties, unlike the month
        // branch, which uses the parsed DateUnits map.
        if (reportViewFieldType == ReportViewFieldType.TOP_LEVEL_YEAR) {
            int startYear = Integer.parseInt(fieldProperties.get("Start"));
            int endYear = Integer.parseInt(fieldProperties.get("End"));

            ExcludeDates excludeDates = ExcludeDates.fromString(fieldProperties.get("Exclude"));

            int effectiveStartYear = startYear;
            int effectiveEndYear = endYear;

            // With a range of 2010 to 2015 and data only for 2012 and 2014,
            // EDGE_DATES_WITH_NO_VALUES shows 2012 to 2014, and ANY_DATE_WITH_NO_VALUES shows just
            // 2012 and 2014. Any other mode shows all six years.
            if (excludeDates == ExcludeDates.EDGE_DATES_WITH_NO_VALUES) {
                while (effectiveStartYear != effectiveEndYear) {
                    if (categories.contains(String.valueOf(effectiveStartYear))) {
                        break;
                    }
                    effectiveStartYear++;
                }

                // Trims empty years from the end, stopping at the first year with data or when the
                // two ends meet.
                while (effectiveStartYear != effectiveEndYear) {
                    if (categories.contains(String.valueOf(effectiveEndYear))) {
                        break;
                    }
                    effectiveEndYear--;
                }
            }

            // Every year in the effective range gets a row, even one with no items.
            if (excludeDates != ExcludeDates.ANY_DATE_WITH_NO_VALUES) {
                for (int year = effectiveStartYear; year <= effectiveEndYear; year++) {
                    if (!categories.contains(String.valueOf(year))) {
                        categories.add(String.valueOf(year));
                    }
                }
            }
        } else if ((reportViewFieldType == ReportViewFieldType.TOP_LEVEL_YEAR_MONTH) || (reportViewFieldType == ReportViewFieldType.TOP_LEVEL_YEAR_AND_MONTH)) {
            int startYear = (Integer) fieldDatesProperties.get(DateUnits.START_YEAR);
            int endYear = (Integer) fieldDatesProperties.get(DateUnits.END_YEAR);
            int startMonth = (Integer) fieldDatesProperties.get(DateUnits.START_MONTH);
            int endMonth = (Integer) fieldDatesProperties.get(DateUnits.END_MONTH);

            ExcludeDates excludeDates = ExcludeDates.fromString(fieldProperties.get("Exclude"));

            int olderThanYear = startYear;
            int olderThanMonth = startMonth - 1;
            if (olderThanMonth == 0) {
                olderThanMonth = olderThanMonth + 12;
                olderThanYear--;
            }
            int newerThanYear = endYear;
            int newerThanMonth = endMonth + 1;
            if (newerThanMonth == 13) {
                newerThanMonth = newerThanMonth - 12;
                newerThanYear++;
            }

            int effectiveStartYear = startYear;
            int effectiveStartMonth = startMonth;
            int effectiveEndYear = endYear;
            int effectiveEndMonth = endMonth;

            // Steps month by month from each end toward the other, stopping at the first key with
            // data, with the key built in the axis's own format.
            if (excludeDates == ExcludeDates.EDGE_DATES_WITH_NO_VALUES) {
                while ((effectiveStartYear != effectiveEndYear) || (effectiveStartMonth != effectiveEndMonth)) {
                    String key = null;
                    if (reportViewFieldType == ReportViewFieldType.TOP_LEVEL_YEAR_MONTH) {
                        key = effectiveStartYear + "-" + String.format("%02d", effectiveStartMonth);
                    } else if (reportViewFieldType == ReportViewFieldType.TOP_LEVEL_YEAR_AND_MONTH) {
                        key = effectiveStartYear + categorySeparator + String.format("%02d", effectiveStartMonth);
                    }

                    if (categories.contains(key)) {
                        break;
                    }

                    effectiveStartMonth++;
                    if (effectiveStartMonth == 13) {
                        effectiveStartMonth = 1;
                        effectiveStartYear++;
                    }
                }

                while ((effectiveStartYear != effectiveEndYear) || (effectiveStartMonth != effectiveEndMonth)) {
                    String key = null;
                    if (reportViewFieldType == ReportViewFieldType.TOP_LEVEL_YEAR_MONTH) {
                        key = effectiveEndYear + "-" + String.format("%02d", effectiveEndMonth);
                    } else if (reportViewFieldType == ReportViewFieldType.TOP_LEVEL_YEAR_AND_MONTH) {
                        key = effectiveEndYear + categorySeparator + String.format("%02d", effectiveEndMonth);
                    }

                    if (categories.contains(key)) {
                        break;
                    }

                    effectiveEndMonth--;
                    if (effectiveEndMonth == 0) {
                        effectiveEndMonth = 12;
                        effectiveEndYear--;
                    }
                }
            }

            int currentYear = effectiveStartYear;
            int currentMonth = effectiveStartMonth;

            if (excludeDates != ExcludeDates.ANY_DATE_WITH_NO_VALUES) {
                // Months are compared as year × 12 + month. From 2019-11 to 2020-02 this adds
                // 2019-11, 2019-12, 2020-01 and 2020-02.
                while ((currentYear * 12 + currentMonth) <= (effectiveEndYear * 12 + effectiveEndMonth)) {
                    if (reportViewFieldType == ReportViewFieldType.TOP_LEVEL_YEAR_MONTH) {
                        categories.add(currentYear + "-" + String.format("%02d", currentMonth));
                    } else if (reportViewFieldType == ReportViewFieldType.TOP_LEVEL_YEAR_AND_MONTH) {
                        categories.add(currentYear + categorySeparator + String.format("%02d", currentMonth));
                    }

                    currentMonth++;

                    if (currentMonth == 13) {
                        currentMonth = 1;
                        currentYear++;
                    }
                }
            }

        } else if (reportViewFieldType == ReportViewFieldType.CASE_NAME) {
            // Every case gets a row, even one with no items in scope.
            for (Case currentCase : cases) {
                categories.add(currentCase.getName());
            }
        } else if (reportViewFieldType == ReportViewFieldType.CASE_NAME_EVIDENCE_CONTAINER) {
            for (Case currentCase : cases) {
                // Evidence containers are found in each case by their type and paired with the
                // case name.
                Set<Item> evidenceContainers = currentCase.searchUnsorted("mime-type:application/vnd.nuix-evidence");
                for (Item evidenceContainer : evidenceContainers) {
                    categories.add(currentCase.getName() + categorySeparator + evidenceContainer.getName());
                }
            }
        } else if (reportViewFieldType == ReportViewFieldType.EVIDENCE_CONTAINER_CUSTODIAN) {
            for (Case currentCase : cases) {
                Set<Item> evidenceContainers = currentCase.searchUnsorted("mime-type:application/vnd.nuix-evidence");
                for (Item evidenceContainer : evidenceContainers) {
                    // Adds every container and custodian pair in the case, whether or not any item
                    // has that pair.
                    for (String custodian : currentCase.getAllCustodians()) {
                        categories.add(evidenceContainer.getName() + categorySeparator + custodian);
                    }
                }
            }
        } else if (reportViewFieldType == ReportViewFieldType.TAG) {
            String tagName = fieldProperties.get("Name");

            // Strips trailing "|" in the same way as getItemStatsCategories, so the prefixes
            // match.
            while (tagName.endsWith("|")) {
                tagName = tagName.substring(0, tagName.length() - 1);
            }

            for (String caseTag : executionContext.nuixCase.getAllTags()) {
                if (!caseTag.startsWith(tagName + "|")) {
                    continue;
                }

                // Adds each case tag under the name prefix as its full remaining path, so unused
                // sub-tags still get rows.
                categories.add(caseTag.substring(tagName.length() + 1));
            }
        } else if (reportViewFieldType == ReportViewFieldType.IMAGE_HEIGHT || reportViewFieldType == ReportViewFieldType.IMAGE_WIDTH) {
            // These entries are replaced by the fixed bucket list further down, which also sets
            // their order.
            categories.add(NA_VALUE);

            int lowerBound = 0;
            int upperBound = lowerBound + 100 - 1;
            while (upperBound < 1000) {
                categories.add(lowerBound + " - " + upperBound);
                lowerBound += 100;
                upperBound = lowerBound + 100 - 1;
            }

            lowerBound = 1000;
            upperBound = lowerBound + 1000 - 1;
            while (upperBound < 5000) {
                categories.add(lowerBound + " - " + upperBound);
                lowerBound += 1000;
                upperBound = lowerBound + 1000 - 1;
            }

            categories.add("> 5000");
        }

        List<String> resultingCategories = new ArrayList<>();
        resultingCategories.addAll(categories);
        // The display order is case-insensitive alphabetical; the cases below override it.
        Collections.sort(resultingCategories, String.CASE_INSENSITIVE_ORDER);

        List<String> itemSetNames = new ArrayList<>();

        // On top-level date axes, "[older]" moves to the front, and "[newer]" and "[n/a]" move to
        // the end.
        if ((reportViewFieldType == ReportViewFieldType.TOP_LEVEL_YEAR) || (reportViewFieldType == ReportViewFieldType.TOP_LEVEL_YEAR_MONTH) || (reportViewFieldType == ReportViewFieldType.TOP_LEVEL_YEAR_AND_MONTH)) {
            boolean olderPresent = resultingCategories.remove("[older]");
            boolean newerPresent = resultingCategories.remove("[newer]");
            boolean naPresent = resultingCategories.remove(NA_VALUE);

            if (olderPresent) {
                resultingCategories.add(0, "[older]");
            }

            if (newerPresent) {
                resultingCategories.add("[newer]");
            }

            if (naPresent) {
                resultingCategories.add(NA_VALUE);
            }
        }

        // Item set names are read from the current case and sorted, for the two item-set role
        // axes.
        if (reportViewFieldType == ReportViewFieldType.ITEMSET_ORIGINALS_DUPLICATES || reportViewFieldType == ReportViewFieldType.ITEMSET_ORIGINALS_AND_DUPLICATES) {
            for (ItemSet itemSet : executionContext.nuixCase.getAllItemSets()) {
                itemSetNames.add(itemSet.getName());
            }
            Collections.sort(itemSetNames, String.CASE_INSENSITIVE_ORDER);
        }

        if (reportViewFieldType == ReportViewFieldType.ITEMSET_ORIGINALS_DUPLICATES) {
            // Under an ITEMSET first level only that set's two roles are listed; under "[n/a]"
            // only "[n/a]".
            if ((reportViewFieldType1 != null) && (reportViewFieldType1 == ReportViewFieldType.ITEMSET)) {
                resultingCategories.clear();
                if (!verticalCategory1.equals(NA_VALUE)) {
                    resultingCategories.add(verticalCategory1 + " (Originals)");
                    resultingCategories.add(verticalCategory1 + " (Duplicates)");
                } else {
                    resultingCategories.add(NA_VALUE);
                }
            } else {
                // With any other first level, the list is rebuilt from scratch: "[n/a]" followed
                // by both roles of every item set in the case.
                resultingCategories.clear(); // do not include related original categories in this case
                resultingCategories.add(NA_VALUE);
                for (String itemSetName : itemSetNames) {
                    resultingCategories.add(itemSetName + " (Originals)");
                    resultingCategories.add(itemSetName + " (Duplicates)");
                }
            }
        }

        // Always rebuilt as "[n/a]" plus both roles of each case item set, whatever categories
        // were seen.
        if (reportViewFieldType == ReportViewFieldType.ITEMSET_ORIGINALS_AND_DUPLICATES) {
            resultingCategories.clear();
            resultingCategories.add(NA_VALUE + categorySeparator + NA_VALUE);
            for (String itemSetName : itemSetNames) {
                resultingCategories.add(itemSetName + categorySeparator + "Originals");
                resultingCategories.add(itemSetName + categorySeparator + "Duplicates");
            }
        }

        // Stages are listed in configuration order, leaving out excluded stages, whatever
        // categories were seen.
        if (reportViewFieldType == ReportViewFieldType.PROCESSING_STAGE) {
            resultingCategories.clear();
            for (Object[] processingStageDetails : processingStages) {
                String processingStageName = processingStageDetails[0].toString();
                if (processingStageNamesExcludedFromOverview.contains(processingStageName)) {
                    continue;
                }
                resultingCategories.add(processingStageName);
            }
        }

        // A fixed list of 16 entries: "[n/a]", "0 - 99" up to "900 - 999", "1000 - 1999" up to
        // "4000 - 4999", and "> 5000".
        if (reportViewFieldType == ReportViewFieldType.IMAGE_HEIGHT || reportViewFieldType == ReportViewFieldType.IMAGE_WIDTH) {
            resultingCategories.clear();
            resultingCategories.add(NA_VALUE);

            int lowerBound = 0;
            int upperBound = lowerBound + 100 - 1;
            while (upperBound < 1000) {
                resultingCategories.add(lowerBound + " - " + upperBound);
                lowerBound += 100;
                upperBound = lowerBound + 100 - 1;
            }

            lowerBound = 1000;
            upperBound = lowerBound + 1000 - 1;
            while (upperBound < 5000) {
                resultingCategories.add(lowerBound + " - " + upperBound);
                lowerBound += 1000;
                upperBound = lowerBound + 1000 - 1;
            }

            resultingCategories.add("> 5000");
        }

        return resultingCategories;
    }



	@Override
	public void stopTriggered() {
		// Only sets the flag; the background thread notices it at its next check and stops.
		stopRequested = true;
	}

	@Override
	protected double getPercentageComplete() {
		// Combines stage and fraction. At stageId 1 with 10,000 of 20,000 items counted (total
		// 2,500), the fraction is 4, giving (1 + 4) / 10 = 0.5.
		double stagePercentageComplete = 0.;
		if (stageTotalItems > 0) {
			// reportViewProgress adds the share of a metadata view's rows written so far.
			stagePercentageComplete = (stageProcessedItems.doubleValue() + reportViewProgress) / stageTotalItems;
		}

		double percentageComplete = 0;
		if (stageCount > 0) {
			percentageComplete = (stageId + stagePercentageComplete) / stageCount;
		}

		// Before FINISHED the value is capped at 0.9999, and once started it is raised to at least
		// 0.0001, so 100% shows only at the end.
		if (executionState != ExecutionState.FINISHED) {
			percentageComplete = Math.min(percentageComplete, 0.9999);
		}

		if (executionState != ExecutionState.NOT_STARTED) {
			percentageComplete = Math.max(percentageComplete, 0.0001);
		}

		return percentageComplete;
	}

	@Override
	public String getPrintablePercentageComplete() {
		// Gives text such as "45.00% / " followed by the stage label, plus a processed-item count
		// when it applies.
		String result = "";

		double percentageComplete = -1;
		percentageComplete = getNormalizedPercentageComplete();

		// Add overall percentage complete
		if (!Double.isNaN(percentageComplete)) {
			// A NaN percentage is left out and only the stage label is shown.
			result = String.format("%.2f%%", percentageComplete * 100);
		}

		// Add stage name
		if (stageName != null && stageName.length() > 0) {
			if (result.length() > 0) {
				result += " / ";
			}

			result += stageName;
		}

		// Add items count
		if (stageId != 0 && stageId != stageCount - 1 && stageProcessedItems != null && stageProcessedItems.get() > 0) {
			result += iu.getNumeralString("ProcessingReportOperation.Progress.ItemsProcessed",
					stageProcessedItems.get());
		}

		return result;
	}

	private void processItems(boolean computeAuditedSize, boolean computeAttachmentSize, boolean computeTextSize,
			boolean computeDigestSize, AtomicLong itemsWithFailedCustomDigestSize, boolean computeFileSize,
			Map processingStagesItems, Map irregularItems, Iterator iterator) {
		// Checked before and during the loop. The exception ends this partition and is caught
		// around the parallel call.
		if (stopRequested) {
			throw new WorkflowExecutionStopRequested();
		}

		while (iterator.hasNext()) {
			if (stopRequested) {
				throw new WorkflowExecutionStopRequested();
			}

			Item item = (Item) iterator.next();

			// Each size is read once per item and reused by every view and category it falls into.
			long itemAuditedSize = 0;
			long itemAttachedAuditedSize = 0;
			if (computeAuditedSize) {
				itemAuditedSize = getItemAuditedSize(item);

				if (computeAttachmentSize) {
					// For example, an item with an audited size of 500 and two email ancestors
					// adds 1000 to attachmentsAuditedSize.
					itemAttachedAuditedSize = getIsItemNonEmbeddedAttachment(item) * itemAuditedSize;
				}
			}

			long itemTextSize = 0;
			if (computeTextSize) {
				itemTextSize = getItemTextSize(item);
			}

			long itemDigestSize = 0;
			if (computeDigestSize) {
				try {
					// A failed custom digest read counts the item and keeps a digest size of 0;
					// the item is still counted.
					itemDigestSize = NuixUtils.getItemDigestSize(item, customDigestSizeMetadataFieldName);
				} catch (InvalidCustomDigestSizeException e) {
					if (logCustomDigestSizeWarnings) {
						LOGGER.warn("Cannot compute digest for item " + item.getGuid() + ", "
								+ ExceptionUtils.getExceptionPrintableMessage(e));
					}
					itemsWithFailedCustomDigestSize.incrementAndGet();
				}
			}

			long itemFileSize = 0;
			if (computeFileSize) {
				itemFileSize = getItemFileSize(item);
			}

			// Views are evaluated independently, so one item can appear in many views.
			for (Object[] reportViewDetails : reportViews) {
				String reportViewName = reportViewDetails[0].toString();
				ReportView reportView = (ReportView) reportViewDetails[1];

				boolean itemInScope = true;
				// A view tied to a stage counts only that stage's items. A stage name with no
				// search result set leaves every item in scope.
				if (reportView.processingStage != null && reportView.processingStage.length() > 0) {
					Set<Item> processingStageItems = (Set<Item>) processingStagesItems.get(reportView.processingStage);
					if (processingStageItems != null && !processingStageItems.contains(item)) {
						itemInScope = false;
					}
				}

				if (itemInScope) {
					// Process one-dimension categories
					if (reportView.horizontalFieldType == ReportViewFieldType.NONE) {
						// One-dimension views use the vertical field, crossed with the second
						// vertical field when there is one.
						List<String> categories = getItemStatsCategories(item, reportView.verticalFieldType,
								reportView.verticalFieldProperties, reportView.verticalFieldDateProperties,
								processingStagesItems, irregularItems);

						// Cross product: categories {A, B} and {x} give "A·x" and "B·x", where ·
						// is categorySeparator. An empty side yields no keys.
						if (reportView.verticalFieldType2 != ReportViewFieldType.NONE) {
							List<String> categories1 = categories;
							List<String> categories2 = getItemStatsCategories(item, reportView.verticalFieldType2,
									reportView.verticalFieldProperties2, reportView.verticalFieldDateProperties2,
									processingStagesItems, irregularItems);
							categories = new ArrayList<>();
							for (String category1 : categories1) {
								for (String category2 : categories2) {
									categories.add(category1 + categorySeparator + category2);
								}
							}
						}

						SingleDimensionReportStats reportStats = (SingleDimensionReportStats) reportsStats
								.get(reportViewName);

						// Totals are counted once per item that has at least one category,
						// whatever the number of categories.
						if (categories.size() > 0) {
							reportStats.totals.count.incrementAndGet();

							reportStats.totals.auditedSize.addAndGet(itemAuditedSize);
							reportStats.totals.fileSize.addAndGet(itemFileSize);
							reportStats.totals.digestSize.addAndGet(itemDigestSize);
							reportStats.totals.attachmentsAuditedSize.addAndGet(itemAttachedAuditedSize);
							reportStats.totals.textSize.addAndGet(itemTextSize);
						}

						for (String category : categories) {
							// putIfAbsent returns the existing measure, or null when this thread's
							// new one was stored, which the get then returns. All threads
							// therefore add to the same measure object.
							ReportMeasure previousMeasure = reportStats.stats.putIfAbsent(category,
									new ReportMeasure());
							if (previousMeasure == null) {
								previousMeasure = reportStats.stats.get(category);
							}

							// Adds this item's count and sizes to each of its categories.
							previousMeasure.count.incrementAndGet();

							previousMeasure.auditedSize.addAndGet(itemAuditedSize);
							previousMeasure.fileSize.addAndGet(itemFileSize);
							previousMeasure.digestSize.addAndGet(itemDigestSize);
							previousMeasure.attachmentsAuditedSize.addAndGet(itemAttachedAuditedSize);
							previousMeasure.textSize.addAndGet(itemTextSize);
						}
					} else {
						// Process two-dimension categories
						List<String> verticalCategories = getItemStatsCategories(item, reportView.verticalFieldType,
								reportView.verticalFieldProperties, reportView.verticalFieldDateProperties,
								processingStagesItems, irregularItems);

						// The vertical keys are crossed with the second vertical field in the same
						// way as the one-dimension branch.
						if (reportView.verticalFieldType2 != ReportViewFieldType.NONE) {
							List<String> categories1 = verticalCategories;
							List<String> categories2 = getItemStatsCategories(item, reportView.verticalFieldType2,
									reportView.verticalFieldProperties2, reportView.verticalFieldDateProperties2,
									processingStagesItems, irregularItems);
							verticalCategories = new ArrayList<>();
							for (String category1 : categories1) {
								for (String category2 : categories2) {
									verticalCategories.add(category1 + categorySeparator + category2);
								}
							}
						}

						// The horizontal field supplies the grid's column keys.
						List<String> horizontalCategories = getItemStatsCategories(item,
								reportView.horizontalFieldType, reportView.horizontalFieldProperties,
								reportView.horizontalFieldDateProperties, processingStagesItems, irregularItems);

						TwoDimensionReportStats reportStats = (TwoDimensionReportStats) reportsStats
								.get(reportViewName);

						// Grid totals count an item only when it has both a row and a column.
						if (verticalCategories.size() > 0 && horizontalCategories.size() > 0) {
							reportStats.totals.count.incrementAndGet();

							reportStats.totals.auditedSize.addAndGet(itemAuditedSize);
							reportStats.totals.fileSize.addAndGet(itemFileSize);
							reportStats.totals.digestSize.addAndGet(itemDigestSize);
							reportStats.totals.attachmentsAuditedSize.addAndGet(itemAttachedAuditedSize);
							reportStats.totals.textSize.addAndGet(itemTextSize);
						}

						// Row totals count the item once per row, provided it falls in at least
						// one column.
						if (horizontalCategories.size() > 0) {
							for (String category : verticalCategories) {
								ReportMeasure previousMeasure = reportStats.verticalTotals.putIfAbsent(category,
										new ReportMeasure());
								if (previousMeasure == null) {
									previousMeasure = reportStats.verticalTotals.get(category);
								}

								previousMeasure.count.incrementAndGet();

								previousMeasure.auditedSize.addAndGet(itemAuditedSize);
								previousMeasure.fileSize.addAndGet(itemFileSize);
								previousMeasure.digestSize.addAndGet(itemDigestSize);
								previousMeasure.attachmentsAuditedSize.addAndGet(itemAttachedAuditedSize);
								previousMeasure.textSize.addAndGet(itemTextSize);
							}
						}

						// Column totals count the item once per column, provided it falls in at
						// least one row.
						if (verticalCategories.size() > 0) {
							for (String category : horizontalCategories) {
								ReportMeasure previousMeasure = reportStats.horizontalTotals.putIfAbsent(category,
										new ReportMeasure());
								if (previousMeasure == null) {
									previousMeasure = reportStats.horizontalTotals.get(category);
								}

								previousMeasure.count.incrementAndGet();

								previousMeasure.auditedSize.addAndGet(itemAuditedSize);
								previousMeasure.fileSize.addAndGet(itemFileSize);
								previousMeasure.digestSize.addAndGet(itemDigestSize);
								previousMeasure.attachmentsAuditedSize.addAndGet(itemAttachedAuditedSize);
								previousMeasure.textSize.addAndGet(itemTextSize);
							}
						}

						for (String verticalCategory : verticalCategories) {
							// Rows are ConcurrentHashMaps made through putIfAbsent, so two threads
							// adding the same new row share one map.
							Map<String, ReportMeasure> previousCategoryRecord = reportStats.stats.putIfAbsent(
									verticalCategory, new ConcurrentHashMap<String, ReportMeasure>());
							if (previousCategoryRecord == null) {
								previousCategoryRecord = reportStats.stats.get(verticalCategory);
							}

							for (String horizontalCategory : horizontalCategories) {
								// Each row and column pair gets this item's measures, with the
								// same putIfAbsent pattern for the cell.
								ReportMeasure previousMeasure = previousCategoryRecord.putIfAbsent(horizontalCategory,
										new ReportMeasure());
								if (previousMeasure == null) {
									previousMeasure = previousCategoryRecord.get(horizontalCategory);
								}

								previousMeasure.count.incrementAndGet();

								previousMeasure.auditedSize.addAndGet(itemAuditedSize);
								previousMeasure.fileSize.addAndGet(itemFileSize);
								previousMeasure.digestSize.addAndGet(itemDigestSize);
								previousMeasure.attachmentsAuditedSize.addAndGet(itemAttachedAuditedSize);
								previousMeasure.textSize.addAndGet(itemTextSize);
							}
						}
					}
				}
			}

			// Tracks the item once for each stage set that contains it, through the synchronized
			// itemProcessed.
			for (Object[] processingStageDetails : processingStages) {
				String processingStageName = processingStageDetails[0].toString();
				if (((Set<Item>) processingStagesItems.get(processingStageName)).contains(item)) {
					itemProcessed(item, processingStageName);
				}
			}

			// One progress step per item, toward the ceil(n / 8) total set for stage 1.
			stageProcessedItems.incrementAndGet();
		}
	}
}
