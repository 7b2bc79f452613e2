/*
 * Models one collection run as a series of stages: optional case creation and data source
 * indexing, adding to a review set, optionally waiting for other review-set additions, exporting,
 * and an optional processing job. Callers store the option objects and each stage's operation
 * objects on the collection. getNextState reads them to choose the state to move to, and
 * getPercentProgress weighs the same stages into a percentage. The constructor fills in a new
 * queued collection from a submission, and normalizeFields clears dates and operations. The add
 * methods write to the application logger and the per-collection log buffer, and for warnings and
 * errors also to the Status object.
 */
package com.selmevik.automate.utils.models.api.purview;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.selmevik.automate.utils.api.internal.permission.UserPermissionModel;
import com.selmevik.automate.utils.api.response.State;
import com.selmevik.automate.utils.api.response.Status;
import com.selmevik.automate.utils.models.api.collection.CollectionType;
import com.selmevik.automate.utils.models.internal.purview.operations.AddToReviewSetOperation;
import com.selmevik.automate.utils.models.internal.purview.operations.CaseOperation;
import com.selmevik.automate.utils.models.internal.purview.operations.CaseOperationStatus;
import com.selmevik.automate.utils.models.internal.purview.operations.ExportOperation;
import com.selmevik.automate.utils.models.internal.purview.operations.IndexOperation;
import com.selmevik.automate.utils.models.internal.purview.operations.ProcessingJobOperation;
import com.selmevik.automate.utils.utils.CircularBufferLog;
import com.selmevik.automate.utils.utils.TimestampedString;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class PurviewCollection extends UserPermissionModel {
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(PurviewCollection.class);
	
	/**
	 * Relative weight of each stage in getPercentProgress. The WAITING_FOR_REVIEW_SET entry is not
	 * read there, because the wait step uses the ADDING_TO_REVIEW_SET weight, which is also 100.
	 */
	private static final Map<PurviewCollectionState, Integer> stageWeights = new HashMap<PurviewCollectionState, Integer>();
	
	/**
	 * Capacity passed to the log buffer of each new instance. The field initializer reads it at
	 * construction, so a change through setMaxLogLines only affects objects built afterward.
	 */
	private static int MAX_LOG_LINES;
	
	// Create stage weights, such that case creation and data sources = 1, while everything else is heavier.
	static {
		stageWeights.put(PurviewCollectionState.CREATING_CASE, 1);
		stageWeights.put(PurviewCollectionState.ADDING_DATA_SOURCES, 1);
		stageWeights.put(PurviewCollectionState.ADDING_TO_REVIEW_SET, 100);
		stageWeights.put(PurviewCollectionState.WAITING_FOR_REVIEW_SET, 100);
		stageWeights.put(PurviewCollectionState.EXPORTING, 100);
		stageWeights.put(PurviewCollectionState.PROCESSING_JOB_RUNNING, 100);
		// The static block runs before any instance is built, so instances created before any
		// setMaxLogLines call get a capacity of 1000.
		MAX_LOG_LINES = 1000;
	}
	
	// Set the maximum log length.
	public static void setMaxLogLines(int maxLogLines) {
		MAX_LOG_LINES = maxLogLines;
	}
	
	@Schema(description = "Purview Collection ID", example = "11111111-1111-1111-1111-111111111111")
	private String id;

	@Schema(description = "Purview Collection Name", example = "Sample Purview Collection")
	private String name;

	@Schema(description = "Purview Collection Description", example = "Sample description")
	private String description;

	@Schema(description = "Collection Type", example = "PURVIEW")
	private CollectionType type;

	/**
	 * Stored stage; the no-argument getNextState starts from this value.
	 */
	@Schema(description = "Collection State", example = "READY")
	private PurviewCollectionState state;

	/**
	 * May stay null until getStatus first creates one.
	 */
	@Schema(description = "Collection Status")
	private Status status;
	
	@Schema(description = "Legal Hold ID", example = "11111111-1111-1111-1111-111111111111")
	private String legalHoldId;
	
	@Schema(description = "Notice Event ID", example = "11111111-1111-1111-1111-111111111111")
	private String noticeEventId;
	
	@Schema(description = "Client ID", example = "11111111-1111-1111-1111-111111111111")
	private String clientId;
	
	@Schema(description = "Matter ID", example = "11111111-1111-1111-1111-111111111111")
	private String matterId;
	
	@Schema(description = "Purview User Service ID", example = "11111111-1111-1111-1111-111111111111")
	private String userServiceId;

	@Schema(description = "eDiscovery Case Options")
	private EDiscoveryCaseOptions caseOptions;
	
	@Schema(description = "eDiscovery Review Set Options")
	private EDiscoveryReviewSetOptions reviewSetOptions;
	
	@Schema(description = "eDiscovery Export Options")
	private EDiscoveryExportOptions exportOptions;
	
	@Schema(description = "Processing Job Options")
	private ProcessingJobOptions processingJobOptions;

	@Schema(description = "Collection Created By", example = "jsmith@example.com")
	private String createdBy;

	@Schema(description = "Collection Created Date (Epoch)", example = "1641034800000")
	private Long createdDate;

	@Schema(description = "Collection Last Changed By", example = "jsmith@example.com")
	private String lastChangedBy;

	@Schema(description = "Collection Last Changed Date (Epoch)", example = "1641034800000")
	private Long lastChangedDate;
	
	@Schema(description = "Collection Started Date (Epoch)", example = "1641034800000")
	private Long startDate;

	@Schema(description = "Collection Ended Date (Epoch)", example = "1641034800000")
	private Long endDate;

	@Schema(description = "Collection Data Sources")
	private List<DataSource> dataSources;
    
	/**
	 * Read by getNextState and getPercentProgress only when the case mode is CREATE_NEW, where it
	 * must be non-null; normalizeFields resets it to an empty map in that mode.
	 */
	@Schema(description = "Data Source Index Operations")
	private Map<String, IndexOperation> indexOperations;
	
	/**
	 * Null means not yet known and holds the collection in the wait step. An empty map counts as
	 * nothing running, so the wait is complete.
	 */
	@Schema(description = "Add to Review Set Operation")
	private Map<String, CaseOperation> activeAddToReviewSetOperations;
	
	@Schema(description = "Add to Review Set Operation")
	private AddToReviewSetOperation addToReviewSetOperation;
	
	@Schema(description = "Review Set Export Operation")
	private ExportOperation exportOperation;

	@Schema(description = "Processing Job Operation")
	private ProcessingJobOperation processingJobOperation;
	
	/**
	 * Built with the value of MAX_LOG_LINES at the moment this object is constructed.
	 */
	@Schema(description = "Collection Log")
	private CircularBufferLog log = new CircularBufferLog(MAX_LOG_LINES);

    public PurviewCollection() { }
	
    /**
     * Creates a QUEUED collection whose id is a new random UUID and whose created date is the
     * current UTC time in epoch milliseconds. Legal hold, notice event, run dates and all
     * operations are left unset.
     */
    public PurviewCollection(String createdBy, PurviewCollectionSubmission purviewCollectionSubmission) {
    	this();
    	
    	this.setId(UUID.randomUUID().toString());
		this.setName(purviewCollectionSubmission.getName());
		this.setDescription(purviewCollectionSubmission.getDescription());
		this.setType(CollectionType.PURVIEW);
		this.setState(PurviewCollectionState.QUEUED);
		this.setClientId(purviewCollectionSubmission.getClientId());
		this.setMatterId(purviewCollectionSubmission.getMatterId());
		this.setUserServiceId(purviewCollectionSubmission.getUserServiceId());
		this.setCaseOptions(purviewCollectionSubmission.getCaseOptions());
		this.setReviewSetOptions(purviewCollectionSubmission.getReviewSetOptions());
		this.setExportOptions(purviewCollectionSubmission.getExportOptions());
		this.setProcessingJobOptions(purviewCollectionSubmission.getProcessingJobOptions());
		this.setCreatedDate(DateTime.now(DateTimeZone.UTC).getMillis());
		this.setCreatedBy(createdBy);
    }
    
	/**
	 * Clears the start and end dates and all four operation fields, and asks each option object to
	 * normalize itself. All four option objects must be non-null, or this throws
	 * NullPointerException.
	 */
	public void normalizeFields() {
    	this.startDate = null;
    	this.endDate = null;
    	this.caseOptions.normalizeFields();
    	this.reviewSetOptions.normalizeFields();
    	this.exportOptions.normalizeFields();
    	this.processingJobOptions.normalizeFields();
		
		// Data sources and index operations are emptied only when a new case is to be created; in
		// any other mode the existing ones are kept.
		if (this.caseOptions.getMode() == CaseOptionMode.CREATE_NEW) {
			this.dataSources = new ArrayList<DataSource>();
			this.indexOperations = new HashMap<String, IndexOperation>();
		}

		this.activeAddToReviewSetOperations = null;
		this.addToReviewSetOperation = null;
		this.exportOperation = null;
		this.processingJobOperation = null;
    }
    
	@JsonIgnore
	public boolean isRunning() {
		if (this.state != null) {
			return this.state.isRunning();
		} else {
			return false;
		}
	}
	
	/**
	 * True if any of the three single operations, or any active add-to-review-set operation,
	 * reports a warning, and null entries are skipped. As a public getter without JsonIgnore, it
	 * is also written out as a JSON property.
	 */
	public boolean getHasWarnings() {
		// Arrays.asList returns a fixed-size list, so it is copied into an ArrayList before
		// addAll. The list may hold nulls for operations not yet started.
		List<CaseOperation> caseOperations = new ArrayList<CaseOperation>(
			Arrays.asList(
				this.addToReviewSetOperation,
				this.exportOperation,
				this.processingJobOperation
			)
		);
		
		if (this.activeAddToReviewSetOperations != null) {
			caseOperations.addAll(this.activeAddToReviewSetOperations.values());
		}
		
		for (CaseOperation caseOperation : caseOperations) {
			if ((caseOperation != null) &&
				(caseOperation.hasWarning())) {
				return true;
			}
		}

		return false;
	}
	
    @JsonIgnore
	public PurviewCollectionState getNextState() {
		return getNextState(this.getState());
	}
    
    @JsonIgnore
	public PurviewCollectionState getNextState(PurviewCollectionState previousState) {
		// Null is mapped to UNKNOWN because a switch on a null enum throws; UNKNOWN starts at
		// default.
		if (previousState == null) {
			previousState = PurviewCollectionState.UNKNOWN;
		}
		
		// Each stage falls through to the next one once it is complete.
		switch (previousState) {
			default:
				// Case steps apply only when a new case is made; otherwise control drops through
				// to the review set checks.
				if (this.caseOptions.getMode() == CaseOptionMode.CREATE_NEW) {
					if (this.caseOptions.getCaseId() == null) {
						return PurviewCollectionState.CREATING_CASE;
					}

					// A case with custom settings stays in CREATING_CASE until it has also been
					// updated.
					if ((this.caseOptions.getUseCustomSettings() == Boolean.TRUE) &&
						(this.caseOptions.getUpdated() == false)) {
						return PurviewCollectionState.CREATING_CASE;
					}
					
					for (DataSourceSubmission dataSourceSubmission : this.caseOptions.getDataSourceSubmissions()) {
						if (dataSourceSubmission.getCreated() == false) {
							return PurviewCollectionState.ADDING_DATA_SOURCES;
						}
					}

					// Index operations are checked in map order, and the first one found running
					// or errored decides the result.
					for (IndexOperation indexOperation : this.indexOperations.values()) {
						if (indexOperation.isRunning()) {
							return PurviewCollectionState.ADDING_DATA_SOURCES;
						}
						
						if (indexOperation.isErrored()) {
							return PurviewCollectionState.ERROR;
						}
					}
				}
				
			case ADDING_TO_REVIEW_SET:
				// A review set step exists only in CREATE_NEW mode, and a null operation means it
				// has not started yet.
				if (this.reviewSetOptions.getMode() == ReviewSetOptionMode.CREATE_NEW) {
					if (this.addToReviewSetOperation == null) {
						return PurviewCollectionState.ADDING_TO_REVIEW_SET;
					}
					
					if (this.addToReviewSetOperation.isRunning()) {
						return PurviewCollectionState.ADDING_TO_REVIEW_SET;
					}
					
					if (this.addToReviewSetOperation.isErrored()) {
						return PurviewCollectionState.ERROR;
					}
				}

			case WAITING_FOR_REVIEW_SET:
				// The wait is skipped once an export exists, so a collection already exporting is
				// not held back here.
				if (this.exportOptions.getWaitForAddToReviewSetOperations() == Boolean.TRUE) {
					if (this.exportOperation == null) {
						// Results of Add to Review Set operations are not checked; they don't prevent an export.
						if ((this.activeAddToReviewSetOperations == null) ||
							(this.activeAddToReviewSetOperations.values().stream().
								anyMatch(x -> x.isRunning()))) {
							return PurviewCollectionState.WAITING_FOR_REVIEW_SET;
						}
					}
				}

			case EXPORTING:
				// Every path that reaches this point needs an export, and a null operation means
				// the export has not started.
				if (this.exportOperation == null) {
					return PurviewCollectionState.EXPORTING;
				}
				
				if (this.exportOperation.isRunning()) {
					return PurviewCollectionState.EXPORTING;
				}
				
				if (this.exportOperation.isErrored()) {
					return PurviewCollectionState.ERROR;
				}
				
				// With a processing job enabled, FINISHED is only reached once the processing job is complete.
				if ((this.exportOperation.isFinished()) &&
					(this.processingJobOptions.getEnabled() != Boolean.TRUE)) {
					return PurviewCollectionState.FINISHED;
				}

			// Example: previousState EXPORTING, export finished, processing job enabled TRUE, and
			// no processing operation yet. The EXPORTING checks do not return, so control falls
			// here and the result is PROCESSING_JOB_QUEUED.
			case PROCESSING_JOB_QUEUED:
				if ((this.processingJobOperation == null) ||
					(this.processingJobOperation.getStatus() == CaseOperationStatus.NOT_STARTED)) {
					return PurviewCollectionState.PROCESSING_JOB_QUEUED;
				}
				
			case PROCESSING_JOB_RUNNING:
				// A call that enters directly at PROCESSING_JOB_RUNNING requires
				// processingJobOperation to be set.
				if (this.processingJobOperation.isRunning()) {
					return PurviewCollectionState.PROCESSING_JOB_RUNNING;
				}
				
				if (this.processingJobOperation.isErrored()) {
					return PurviewCollectionState.ERROR;
				}
				
				if (this.processingJobOperation.isFinished()) {
					return PurviewCollectionState.FINISHED;
				}
		}
		
		// Reached only when no check above returned, and the state is then kept as given; a null
		// input comes back as UNKNOWN.
		return previousState;
	}
    
    /**
     * Adds the weight of every applicable stage to total and each stage's finished share to
     * current. It then returns current as a whole percent of total, truncated toward zero.
     * Example: new case with two data sources, both created, no index operations, a new review
     * set, no wait and nothing started. Then current = 1 + 2 = 3 and total = 1 + 2 + 100 + 100 +
     * 100 = 303, so the result is (3/303)*100 = 0.99, truncated to 0.
     */
    public int getPercentProgress() {
    	int current = 0;
    	int total = 0;
    	
    	// Case and data source steps count only in CREATE_NEW mode. The case step is complete
    	// under the same conditions that make getNextState leave CREATING_CASE.
    	if (this.caseOptions.getMode() == CaseOptionMode.CREATE_NEW) {
    		int stageWeight = stageWeights.get(PurviewCollectionState.CREATING_CASE);
			total += stageWeight;
	    	if (this.caseOptions.getCaseId() != null) {
				if ((this.caseOptions.getUseCustomSettings() != Boolean.TRUE) ||
					(this.caseOptions.getUpdated() == true)) {
					current += stageWeight;
				}
			}

	    	stageWeight = stageWeights.get(PurviewCollectionState.ADDING_DATA_SOURCES);
			// Each data source submission and each index operation adds one unit of weight to
			// total; an index operation reports its own share of that unit.
			for (DataSourceSubmission dataSourceSubmission : caseOptions.getDataSourceSubmissions()) {
				total += stageWeight;
	    		if (dataSourceSubmission.getCreated()) {
	    			current += stageWeight;
	    		}
    		}
			
			for (IndexOperation indexOperation : this.indexOperations.values()) {
				total += stageWeight;
				current += indexOperation.getStageWeightedProgress(stageWeight);
    		}
		}

    	if (this.reviewSetOptions.getMode() == ReviewSetOptionMode.CREATE_NEW) {
    		int stageWeight = stageWeights.get(PurviewCollectionState.ADDING_TO_REVIEW_SET);
			total += stageWeight;
	    	if (this.addToReviewSetOperation != null) {
	    		current += this.addToReviewSetOperation.getStageWeightedProgress(stageWeight);
	    	}
		}
    	
    	// The wait step uses the ADDING_TO_REVIEW_SET weight and counts as all or nothing. It gets
    	// full weight once the active map is known and none is running, so an empty map counts as
    	// done and a null map adds nothing.
    	if (this.exportOptions.getWaitForAddToReviewSetOperations() == Boolean.TRUE) {
    		int stageWeight = stageWeights.get(PurviewCollectionState.ADDING_TO_REVIEW_SET);
			total += stageWeight;
	    	if (this.activeAddToReviewSetOperations != null) {
	    		if (this.activeAddToReviewSetOperations.values().stream().
						noneMatch(x -> x.isRunning())) {
	    			current += stageWeight;
	    		}
	    	}
		}
    	
    	// Export and processing job stages are added to total on every call, and each operation,
    	// once present, reports its own share of the weight.
    	int stageWeight = stageWeights.get(PurviewCollectionState.EXPORTING);
		total += stageWeight;
    	if (this.exportOperation != null) {
			current += this.exportOperation.getStageWeightedProgress(stageWeight);
		}
		
    	stageWeight = stageWeights.get(PurviewCollectionState.PROCESSING_JOB_RUNNING);
		total += stageWeight;
    	if (this.processingJobOperation != null) {
    		current += this.processingJobOperation.getStageWeightedProgress(stageWeight);
		}
    	
    	if (total > 0) {
    		return (int)(((double)current / total) * 100);
    	} else {
    		return 0;
    	}
    }
    
    /**
     * Adds a null entry to the log buffer only, without writing to the application logger.
     */
    public void addNewLine() {
    	this.log.addLog(null);
    }
    
	/**
	 * Writes the line, prefixed with the collection name, to the application log at info level,
	 * and writes the unprefixed line to this collection's log buffer.
	 */
	public void addLog(String line) {
		LOGGER.info(this.getName() + ": " + line);
		this.log.addLog(line);
    }
    
	/**
	 * Works like addLog at warn level and also sets the status warning message. getStatus creates
	 * the Status if none exists, so status need not be set first.
	 */
	public void addWarning(String line) {
		LOGGER.warn(this.getName() + ": " + line);
		this.log.addLog(line);
        this.getStatus().setWarningMessage(line);
    }
    
	public void addError(String line) {
		addError(line, true);
    }
    
	/**
	 * With setStatus false, an existing error status keeps its message, and the line only goes to
	 * the logs.
	 */
	public void addError(String line, boolean setStatus) {
		LOGGER.error(this.getName() + ": " + line);
		this.log.addLog(line);
		
		// We only want to set the status message if setStatus is true, or if the state is not already an error.
		if ((setStatus) ||
			(this.getStatus().getCode() != State.ERROR)) {
			this.getStatus().setError(line);
		}
    }
    
	/**
	 * Copies through super.clone, then replaces each non-null option object with its own clone, so
	 * the copy does not share option objects with this one. Other reference fields, including
	 * operations, lists and the log buffer, are not replaced here. Returns null if cloning is not
	 * supported.
	 */
	public PurviewCollection clone() {
        try {
        	PurviewCollection clone = (PurviewCollection)super.clone();
        	
            if (this.caseOptions != null) {
            	clone.setCaseOptions(this.caseOptions.clone());
            }
            
            if (this.reviewSetOptions != null) {
            	clone.setReviewSetOptions(this.reviewSetOptions.clone());
            }
            
            if (this.exportOptions != null) {
            	clone.setExportOptions(this.exportOptions.clone());
            }
            
            if (this.processingJobOptions != null) {
            	clone.setProcessingJobOptions(this.processingJobOptions.clone());
            }
            
            return clone;
        } catch (CloneNotSupportedException e) {
            return null;
        }
    }

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public CollectionType getType() {
		return type;
	}

	public void setType(CollectionType type) {
		this.type = type;
	}

	public PurviewCollectionState getState() {
		return state;
	}

	public void setState(PurviewCollectionState state) {
		this.state = state;
	}

	/**
	 * Creates an empty Status on first use, so callers never receive null, though this means a
	 * getter call can change the object.
	 */
	public Status getStatus() {
		if (this.status == null) {
			this.status = new Status();
		}
		return status;
	}

	public void setStatus(Status status) {
		this.status = status;
	}

	public String getLegalHoldId() {
		return legalHoldId;
	}

	public void setLegalHoldId(String legalHoldId) {
		this.legalHoldId = legalHoldId;
	}

	public String getNoticeEventId() {
		return noticeEventId;
	}

	public void setNoticeEventId(String noticeEventId) {
		this.noticeEventId = noticeEventId;
	}

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public String getMatterId() {
		return matterId;
	}

	public void setMatterId(String matterId) {
		this.matterId = matterId;
	}

	public String getUserServiceId() {
		return userServiceId;
	}

	public void setUserServiceId(String userServiceId) {
		this.userServiceId = userServiceId;
	}

	public EDiscoveryCaseOptions getCaseOptions() {
		return caseOptions;
	}

	public void setCaseOptions(EDiscoveryCaseOptions caseOptions) {
		this.caseOptions = caseOptions;
	}

	public EDiscoveryReviewSetOptions getReviewSetOptions() {
		return reviewSetOptions;
	}

	public void setReviewSetOptions(EDiscoveryReviewSetOptions reviewSetOptions) {
		this.reviewSetOptions = reviewSetOptions;
	}

	public EDiscoveryExportOptions getExportOptions() {
		return exportOptions;
	}

	public void setExportOptions(EDiscoveryExportOptions exportOptions) {
		this.exportOptions = exportOptions;
	}
	
	public ProcessingJobOptions getProcessingJobOptions() {
		return processingJobOptions;
	}

	public void setProcessingJobOptions(ProcessingJobOptions processingJobOptions) {
		this.processingJobOptions = processingJobOptions;
	}
	
	public String getCreatedBy() {
		return createdBy;
	}

	public void setCreatedBy(String createdBy) {
		this.createdBy = createdBy;
	}

	public Long getCreatedDate() {
		return createdDate;
	}

	public void setCreatedDate(Long createdDate) {
		this.createdDate = createdDate;
	}


	public String getLastChangedBy() {
		return lastChangedBy;
	}

	public void setLastChangedBy(String lastChangedBy) {
		this.lastChangedBy = lastChangedBy;
	}

	public Long getLastChangedDate() {
		return lastChangedDate;
	}

	public void setLastChangedDate(Long lastChangedDate) {
		this.lastChangedDate = lastChangedDate;
	}

	public Long getStartDate() {
		return startDate;
	}

	public void setStartDate(Long startDate) {
		this.startDate = startDate;
	}

	public Long getEndDate() {
		return endDate;
	}

	public void setEndDate(Long endDate) {
		this.endDate = endDate;
	}

	public List<DataSource> getDataSources() {
		return dataSources;
	}

	public void setDataSources(List<DataSource> dataSources) {
		this.dataSources = dataSources;
	}

	public Map<String, IndexOperation> getIndexOperations() {
		return indexOperations;
	}

	public void setIndexOperations(Map<String, IndexOperation> indexOperations) {
		this.indexOperations = indexOperations;
	}

	public Map<String, CaseOperation> getActiveAddToReviewSetOperations() {
		return activeAddToReviewSetOperations;
	}

	public void setActiveAddToReviewSetOperations(Map<String, CaseOperation> activeAddToReviewSetOperations) {
		this.activeAddToReviewSetOperations = activeAddToReviewSetOperations;
	}
	
	public AddToReviewSetOperation getAddToReviewSetOperation() {
		return addToReviewSetOperation;
	}

	public void setAddToReviewSetOperation(AddToReviewSetOperation addToReviewSetOperation) {
		this.addToReviewSetOperation = addToReviewSetOperation;
	}

	public void setExportOperation(ExportOperation exportOperation) {
		this.exportOperation = exportOperation;
	}

	public ExportOperation getExportOperation() {
		return this.exportOperation;
	}

	public ProcessingJobOperation getProcessingJobOperation() {
		return processingJobOperation;
	}

	public void setProcessingJobOperation(ProcessingJobOperation processingJobOperation) {
		this.processingJobOperation = processingJobOperation;
	}
	
	/**
	 * Serialized as the list of entries held in the buffer, not as the buffer itself.
	 */
	public List<TimestampedString> getLog() {
		return this.log.getLog();
	}
	
	/**
	 * Appends the given entries to the existing buffer instead of replacing it, so entries already
	 * held are kept.
	 */
	public void setLog(List<TimestampedString> log) {
		this.log.addAll(log);
	}
	
    @JsonIgnore
	public CircularBufferLog getCircularBufferLog() {
		return this.log;
	}
	
    @JsonIgnore
	public void setCircularBufferLog(CircularBufferLog log) {
		this.log = log;
	}
}
