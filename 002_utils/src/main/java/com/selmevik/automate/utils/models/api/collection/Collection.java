/*
 * Stored model of a collection job. It extends UserPermissionModel for its permission data. It
 * records the client, matter and data repository it belongs to, an optional legal hold and notice
 * event, job status and progress, the computers involved, details, and two logs. A collection can
 * be seeded from a template, appended to with addLog, and cloned with its own copies of the log
 * lists. The static finishedStates set lets callers check whether a status is terminal.
 */
package com.selmevik.automate.utils.models.api.collection;

import com.selmevik.automate.utils.api.internal.permission.UserPermissionModel;
import com.selmevik.automate.utils.models.api.audit.AuditEvent;
import com.selmevik.automate.utils.models.api.collection.ecc.CollectionDetails;
import com.selmevik.automate.utils.models.api.collection.ecc.LogStrategy;
import com.selmevik.automate.utils.models.api.computer.ComputerDetails;
import com.selmevik.automate.utils.models.internal.collection.CollectionTemplateDetailsModel;
import com.selmevik.automate.utils.utils.ecc.responses.jobs.JobStatus;
import io.swagger.v3.oas.annotations.media.Schema;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * A collection of data from computers or custodians into a data repository.
 */
public class Collection extends UserPermissionModel {

    @Schema(description = "Id")
    private String id;

    @Schema(description = "Name")
    private String name;

    @Schema(description = "Description")
    private String description;

    @Schema(description = "Collection Type")
    private CollectionType collectionType;

    @Schema(description = "Client Id")
    private String clientId;

    @Schema(description = "Matter Id")
    private String matterId;

    @Schema(description = "Data Repository Id")
    private String dataRepositoryId;

    /**
     * Legal hold and notice event ids are not set by the template constructor, so they stay null
     * unless set.
     */
    @Schema(description = "Legal Hold Id")
    private String legalHoldId;

    @Schema(description = "Notice Event Id")
    private String noticeEventId;

    @Schema(description = "Created By")
    private String createdBy;

    /**
     * The four date fields are longs starting at 0; only the setters change them.
     */
    @Schema(description = "Created Date")
    private long createdDate;

    @Schema(description = "Last State Changed Date")
    private long lastStateChangedDate;

    @Schema(description = "Start Date")
    private long startDate;

    @Schema(description = "End Date")
    private long endDate;

    @Schema(description = "Status")
    private JobStatus status;

    /**
     * A Double rather than a double, so null can stand for no progress reported, unlike the date
     * fields.
     */
    @Schema(description = "Percentage Complete")
    private Double percentageComplete;

    @Schema(description = "Warning")
    private String warning;

    @Schema(description = "Log Strategy")
    private LogStrategy logStrategy;

    /**
     * Ids, names and full details of computers are three separate fields; nothing here keeps them
     * consistent with each other.
     */
    @Schema(description = "Computer Ids")
    private Set<String> computerIds;

    @Schema(description = "Computer Names")
    private Set<String> computerNames;

    @Schema(description = "Computers")
    private List<ComputerDetails> computers;

    @Schema(description = "Details")
    private CollectionDetails details;

    /**
     * Both logs start as empty lists, so a new object returns non-null lists. The setters still
     * accept null, which addLog and clone both handle.
     */
    @Schema(description = "Audit Log")
    private List<AuditEvent> auditLog = new ArrayList<>();

    @Schema(description = "Collection Log")
    private List<String> collectionLog = new ArrayList<>();

    /**
     * Holds the three terminal statuses. EnumSet.contains returns false for null, so a collection
     * with no status never counts as finished.
     */
    public static final Set<JobStatus> finishedStates = EnumSet.of(JobStatus.FINISHED, JobStatus.FAILED, JobStatus.CANCELLED);

    /**
     * Leaves every field at its default, apart from the two logs, which their initializers have
     * already set to empty lists.
     */
    public Collection() {
    }

    /**
     * Takes name, client, matter and repository from the template details, and type and log
     * strategy from the nested template. Id, status and dates stay unset. A template whose
     * getCollectionTemplate() is null throws NullPointerException here.
     */
    public Collection(CollectionTemplateDetailsModel template) {
        this.name = template.getCollectionName();
        this.clientId = template.getClientId();
        this.matterId = template.getMatterId();
        this.dataRepositoryId = template.getDataRepositoryId();
        this.collectionType = template.getCollectionTemplate().getCollectionType();
        this.logStrategy = template.getCollectionTemplate().getLogStrategy();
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

    public CollectionType getCollectionType() {
        return collectionType;
    }

    public void setCollectionType(CollectionType collectionType) {
        this.collectionType = collectionType;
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

    public String getDataRepositoryId() {
        return dataRepositoryId;
    }

    public void setDataRepositoryId(String dataRepositoryId) {
        this.dataRepositoryId = dataRepositoryId;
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

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    public long getCreatedDate() {
        return createdDate;
    }

    public void setCreatedDate(long createdDate) {
        this.createdDate = createdDate;
    }

    public long getLastStateChangedDate() {
        return lastStateChangedDate;
    }

    public void setLastStateChangedDate(long lastStateChangedDate) {
        this.lastStateChangedDate = lastStateChangedDate;
    }

    public long getStartDate() {
        return startDate;
    }

    public void setStartDate(long startDate) {
        this.startDate = startDate;
    }

    public long getEndDate() {
        return endDate;
    }

    public void setEndDate(long endDate) {
        this.endDate = endDate;
    }

    public JobStatus getStatus() {
        return status;
    }

    public void setStatus(JobStatus status) {
        this.status = status;
    }

    public Double getPercentageComplete() {
        return percentageComplete;
    }

    public void setPercentageComplete(Double percentageComplete) {
        this.percentageComplete = percentageComplete;
    }

    public String getWarning() {
        return warning;
    }

    public void setWarning(String warning) {
        this.warning = warning;
    }

    public LogStrategy getLogStrategy() {
        return logStrategy;
    }

    public void setLogStrategy(LogStrategy logStrategy) {
        this.logStrategy = logStrategy;
    }

    public Set<String> getComputerIds() {
        return computerIds;
    }

    public void setComputerIds(Set<String> computerIds) {
        this.computerIds = computerIds;
    }

    public Set<String> getComputerNames() {
        return computerNames;
    }

    public void setComputerNames(Set<String> computerNames) {
        this.computerNames = computerNames;
    }

    public List<ComputerDetails> getComputers() {
        return computers;
    }

    public void setComputers(List<ComputerDetails> computers) {
        this.computers = computers;
    }

    public CollectionDetails getDetails() {
        return details;
    }

    public void setDetails(CollectionDetails details) {
        this.details = details;
    }

    /**
     * Returns the live list, so a caller that adds to it changes this collection.
     */
    public List<AuditEvent> getAuditLog() {
        return auditLog;
    }

    public void setAuditLog(List<AuditEvent> auditLog) {
        this.auditLog = auditLog;
    }

    public List<String> getCollectionLog() {
        return collectionLog;
    }

    public void setCollectionLog(List<String> collectionLog) {
        this.collectionLog = collectionLog;
    }

    public void addLog(String line) {
        // A setter may have stored null, so the list is recreated before the first line is added.
        if (collectionLog == null) {
            collectionLog = new ArrayList<>();
        }
        // Joda's DateTime prints as ISO 8601 text in UTC, so each line reads as that timestamp, a
        // space, and then the line.
        collectionLog.add(DateTime.now(DateTimeZone.UTC) + " " + line);
    }

    /**
     * The audit log and collection log lists are copied, so clearing them on the clone leaves the
     * original's untouched; the other fields are shared.
     */
    @Override
    public Collection clone() {
        // Everything else is copied by the parent's clone; the next two lines replace only the log
        // lists.
        Collection cloned = (Collection) super.clone();
        // A null list stays null on the clone instead of becoming empty.
        cloned.auditLog = auditLog == null ? null : new ArrayList<>(auditLog);
        cloned.collectionLog = collectionLog == null ? null : new ArrayList<>(collectionLog);
        return cloned;
    }
}
