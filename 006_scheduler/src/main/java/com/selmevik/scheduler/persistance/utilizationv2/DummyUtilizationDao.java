/*
 * Implements the UtilizationDao methods without touching any storage. No method reads or writes
 * anything, and the class keeps no state, so calls may come in any order and any number of times
 * with the same result. Table-creation, migration, add, replace and delete methods return having
 * done nothing. Getters for ids, lists, sets, single records and the session count return null.
 * Updates that report a row count return 0, and the two batch updates return an empty int array.
 */
package com.selmevik.scheduler.persistance.utilizationv2;

import com.selmevik.automate.utils.utilization.Activity;
import com.selmevik.automate.utils.utilization.Client;
import com.selmevik.automate.utils.utilization.CollectionTarget;
import com.selmevik.automate.utils.utilization.CustodianActivity;
import com.selmevik.automate.utils.utilization.CustodianNotice;
import com.selmevik.automate.utils.utilization.DataRepository;
import com.selmevik.automate.utils.utilization.DataSet;
import com.selmevik.automate.utils.utilization.Engine;
import com.selmevik.automate.utils.utilization.ExecutionProfile;
import com.selmevik.automate.utils.utilization.Job;
import com.selmevik.automate.utils.utilization.LegalHold;
import com.selmevik.automate.utils.utilization.Library;
import com.selmevik.automate.utils.utilization.License;
import com.selmevik.automate.utils.utilization.Matter;
import com.selmevik.automate.utils.utilization.MimeType;
import com.selmevik.automate.utils.utilization.MimeTypeVolume;
import com.selmevik.automate.utils.utilization.Notice;
import com.selmevik.automate.utils.utilization.NuixCase;
import com.selmevik.automate.utils.utilization.NuixCaseStat;
import com.selmevik.automate.utils.utilization.Operation;
import com.selmevik.automate.utils.utilization.OperationSetting;
import com.selmevik.automate.utils.utilization.Organization;
import com.selmevik.automate.utils.utilization.Parameter;
import com.selmevik.automate.utils.utilization.ResourcePool;
import com.selmevik.automate.utils.utilization.Server;
import com.selmevik.automate.utils.utilization.Session;
import com.selmevik.automate.utils.utilization.Transfer;
import com.selmevik.automate.utils.utilization.TransferVolume;
import com.selmevik.automate.utils.utilization.User;
import com.selmevik.automate.utils.utilization.Workflow;

import java.util.Collection;
import java.util.List;
import java.util.Set;

/**
 * Has no fields, so every instance behaves the same and no result depends on earlier calls; for
 * example, addClient followed by getClients still yields null.
 */
public class DummyUtilizationDao implements UtilizationDao {

	/**
	 * Returns 0 without opening any connection, so a caller comparing this to a status code sees
	 * the same value on every call whether or not a database is reachable.
	 */
	@Override
	public int checkConnection() {
		return 0;
	}

	/**
	 * Creates no table; the Mssql and Sqlite variants both return at once, so the dialect a caller
	 * picks makes no difference here.
	 */
	@Override
	public void createOrganizationTableMssql() {
		
	}

	@Override
	public void createOrganizationTableSqlite() {
		
	}

	/**
	 * Returns null rather than an id; a caller that treats null as "no rows yet" would take that
	 * branch on every call.
	 */
	@Override
	public String getFirstOrganizationId() {
		return null;
	}

	/**
	 * Discards the argument without reading it, so a null organization is accepted and a later
	 * getOrganizations still returns null.
	 */
	@Override
	public void addOrganization(Organization organization) {
		
	}

	/**
	 * Reports 0 as the affected-row count for any input, since no statement is run.
	 */
	@Override
	public int updateOrganization(Organization organizationModel) {
		return 0;
	}

	/**
	 * Returns null, not an empty list; a for-each over the result throws NullPointerException, so
	 * callers must check for null first.
	 */
	@Override
	public List<Organization> getOrganizations() {
		return null;
	}

	@Override
	public void createLicenseTableMssql() {
		
	}

	@Override
	public void createLicenseTableSqlite() {
		
	}

	@Override
	public String getFirstLicenseId() {
		return null;
	}

	/**
	 * Ignores the license; null input raises nothing because the parameter is never dereferenced.
	 */
	@Override
	public void addLicense(License licenseUtilizationModel) {
		
	}

	@Override
	public int updateLicense(License licenseUtilizationModel) {
		return 0;
	}

	@Override
	public List<License> getLicenses() {
		return null;
	}

	@Override
	public void createClientTableMssql() {
		
	}

	@Override
	public void createClientTableSqlite() {
		
	}

	@Override
	public String getFirstClientId() {
		return null;
	}

	@Override
	public void addClient(Client client) {
		
	}

	/**
	 * Does not iterate the collection, so null, empty or duplicate-laden input all end the same
	 * way, with nothing stored.
	 */
	@Override
	public void addClients(Collection<Client> client) {
		
	}

	@Override
	public int updateClient(Client clientModel) {
		return 0;
	}

	@Override
	public List<Client> getClients() {
		return null;
	}

	/**
	 * Returns null rather than an empty Set; calling contains on the result would throw
	 * NullPointerException.
	 */
	@Override
	public Set<String> getClientIds() {
		return null;
	}

	/**
	 * Ignores the id, including null, and throws nothing even if no such client was ever added.
	 */
	@Override
	public void deleteClient(String clientId) {
		
	}

	@Override
	public void createUserTableMssql() {
		
	}

	@Override
	public void createUserTableSqlite() {
		
	}

	/**
	 * Returns null as the first user name whatever users were passed to addUser.
	 */
	@Override
	public String getFirstUserName() {
		return null;
	}

	@Override
	public void addUser(User user) {
		
	}

	@Override
	public int updateUser(User userModel) {
		return 0;
	}

	@Override
	public List<User> getUsers() {
		return null;
	}

	@Override
	public void createDataSetTableMssql() {
		
	}

	@Override
	public void createDataSetTableSqlite() {
		
	}

	@Override
	public String getFirstDataSetId() {
		return null;
	}

	@Override
	public void addDataSet(DataSet dataSetUtilizationModel) {
		
	}

	@Override
	public List<DataSet> getDataSets() {
		return null;
	}

	/**
	 * Applies no schema change, so repeated calls have no cumulative effect and need no guard
	 * against running twice.
	 */
	@Override
	public void updateDataSetTable1() {
		
	}

	/**
	 * Unlike most tables here, transfers have a single creation method with no dialect variants;
	 * it too does nothing.
	 */
	@Override
	public void createTransferTable() {
		
	}

	@Override
	public String getFirstTransferId() {
		return null;
	}

	@Override
	public void updateTransferTable1() {
		
	}

	@Override
	public void addTransfer(Transfer transfer) {
		
	}

	@Override
	public List<Transfer> getTransfers() {
		return null;
	}

	/**
	 * Neither bound is read; an inverted range such as afterDate 100 and beforeDate 50 still gives
	 * null, so no range check happens here.
	 */
	@Override
	public List<Transfer> getTransfersWithDateRange(long afterDate, long beforeDate) {
		return null;
	}
	
	@Override
	public void createTransferVolumeTable() {
		
	}

	@Override
	public String getFirstTransferVolumeId() {
		return null;
	}

	@Override
	public void addTransferVolume(TransferVolume transferVolume) {
		
	}

	@Override
	public void addTransferVolumes(Collection<TransferVolume> transferVolume) {
		
	}

	/**
	 * The transferId argument is not consulted, and this overload returns null just as the
	 * no-argument one does.
	 */
	@Override
	public List<TransferVolume> getTransferVolumes(String transferId) {
		return null;
	}
	
	@Override
	public List<TransferVolume> getTransferVolumes() {
		return null;
	}

	@Override
	public void createDataRepositoryTableMssql() {
		
	}

	@Override
	public void createDataRepositoryTableSqlite() {
		
	}

	@Override
	public String getFirstDataRepositoryId() {
		return null;
	}

	@Override
	public void addDataRepository(DataRepository dataRepository) {
		
	}

	@Override
	public int updateDataRepository(DataRepository dataRepositoryModel) {
		return 0;
	}

	@Override
	public List<DataRepository> getDataRepositories() {
		return null;
	}

	@Override
	public void createEngineTableMssql() {
		
	}

	@Override
	public void createEngineTableSqlite() {
		
	}

	@Override
	public String getFirstEngineId() {
		return null;
	}

	@Override
	public void addEngine(Engine engineUtilizationModel) {
		
	}

	@Override
	public int updateEngine(Engine engineUtilizationModel) {
		return 0;
	}

	@Override
	public List<Engine> getEngines() {
		return null;
	}

	@Override
	public void createExecutionProfileTableMssql() {
		
	}

	@Override
	public void createExecutionProfileTableSqlite() {
		
	}

	@Override
	public String getFirstExecutionProfileId() {
		return null;
	}

	@Override
	public void addExecutionProfile(ExecutionProfile executionProfile) {
		
	}

	@Override
	public int updateExecutionProfile(ExecutionProfile executionProfileModel) {
		return 0;
	}

	@Override
	public List<ExecutionProfile> getExecutionProfiles() {
		return null;
	}

	@Override
	public void createJobTableMssql() {
		
	}

	@Override
	public void createJobTableSqlite() {
		
	}

	@Override
	public String getFirstJobId() {
		return null;
	}

	@Override
	public void addJob(Job job) {
		
	}
	
	@Override
	public void addJobs(Collection<Job> jobs) {
		
	}
	
	/**
	 * Empty body: the given jobs are neither removed nor inserted.
	 */
	@Override
	public void replaceJobs(Collection<Job> jobs) {
	}

	@Override
	public int updateJob(Job job) {
		return 0;
	}

	/**
	 * Returns a zero-length array, not null; three jobs in still yield length 0, so the array
	 * length does not match the input size, and a loop over it runs zero times.
	 */
	@Override
	public int[] updateJobs(Collection<Job> job) {
		return new int[0];
	}

	/**
	 * The excludeMetrics flag is ignored; the result is 0 for true and for false alike.
	 */
	@Override
	public int updateJobExcludeMetrics(String jobId, boolean excludeMetrics) {
		return 0;
	}

	@Override
	public List<Job> getJobs() {
		return null;
	}

	@Override
	public List<Job> getJobsWithDateRange(long afterDate, long beforeDate) {
		return null;
	}

	/**
	 * Returns null for any id, so "not found" is the only outcome callers will see.
	 */
	@Override
	public Job getJob(String jobId) {
		return null;
	}

	@Override
	public Set<String> getJobIds() {
		return null;
	}

	@Override
	public void createCollectionTableMssql() {
		
	}

	@Override
	public void createCollectionTableSqlite() {
		
	}

	@Override
	public String getFirstCollectionId() {
		return null;
	}

	/**
	 * The fully qualified utilization Collection type is needed because java.util.Collection is
	 * also imported; the collection passed in is ignored.
	 */
	@Override
	public void addCollection(com.selmevik.automate.utils.utilization.Collection collection) {
		
	}

	@Override
	public int updateCollection(com.selmevik.automate.utils.utilization.Collection collection) {
		return 0;
	}

	/**
	 * Same fully qualified type as addCollection; the list itself is null rather than empty.
	 */
	@Override
	public List<com.selmevik.automate.utils.utilization.Collection> getCollections() {
		return null;
	}

	/**
	 * Both epoch-style long bounds are ignored, and the result is null.
	 */
	@Override
	public List<com.selmevik.automate.utils.utilization.Collection> getCollectionsWithDateRange(long afterDate, long beforeDate) {
		return null;
	}

	@Override
	public com.selmevik.automate.utils.utilization.Collection getCollection(String collectionId) {
		return null;
	}

	@Override
	public void createCollectionTargetTableMssql() {
		
	}

	@Override
	public void createCollectionTargetTableSqlite() {
		
	}

	@Override
	public String getFirstCollectionTargetId() {
		return null;
	}

	@Override
	public void addCollectionTarget(CollectionTarget collection) {
		
	}

	@Override
	public int updateCollectionTarget(CollectionTarget collectionTarget) {
		return 0;
	}

	@Override
	public List<CollectionTarget> getCollectionTargets() {
		return null;
	}

	/**
	 * The collectionId filter is not applied; this overload returns null exactly like the
	 * unfiltered one.
	 */
	@Override
	public List<CollectionTarget> getCollectionTargets(String collectionId) {
		return null;
	}

	@Override
	public void createLegalHoldTableMssql() {
		
	}

	@Override
	public void createLegalHoldTableSqlite() {
		
	}

	@Override
	public String getFirstLegalHoldId() {
		return null;
	}

	@Override
	public void addLegalHold(LegalHold legalHold) {
		
	}

	@Override
	public int updateLegalHold(LegalHold legalHold) {
		return 0;
	}

	@Override
	public List<LegalHold> getLegalHolds() {
		return null;
	}

	/**
	 * Ignores the date bounds and returns null, matching getLegalHolds.
	 */
	@Override
	public List<LegalHold> getLegalHoldsWithDateRange(long afterDate, long beforeDate) {
		return null;
	}

	@Override
	public LegalHold getLegalHold(String legalHoldId) {
		return null;
	}

	/**
	 * Notices have one creation method with no dialect split; it returns without creating
	 * anything.
	 */
	@Override
	public void createNoticeTable() {
		
	}

	@Override
	public String getFirstNoticeId() {
		return null;
	}

	@Override
	public void addNotice(Notice notice) {
		
	}

	@Override
	public List<Notice> getNotices() {
		return null;
	}

	@Override
	public Notice getNotice(String noticeId) {
		return null;
	}

	@Override
	public void createCustodianNoticeTable() {
		
	}

	@Override
	public String getFirstCustodianNoticeId() {
		return null;
	}

	@Override
	public void addCustodianNotice(CustodianNotice custodianNotice) {
		
	}

	/**
	 * Returns 0 rows updated even when the notice argument is null.
	 */
	@Override
	public int updateCustodianNotice(CustodianNotice custodianNotice) {
		return 0;
	}

	@Override
	public List<CustodianNotice> getCustodianNotices() {
		return null;
	}

	@Override
	public CustodianNotice getCustodianNotice(String custodianNoticeId) {
		return null;
	}

	/**
	 * Creates nothing, so the add and get methods for custodian activity that follow find no
	 * table, and none is needed.
	 */
	@Override
	public void createCustodianActivityTable() {
		
	}

	@Override
	public String getFirstCustodianActivityId() {
		return null;
	}

	@Override
	public void addCustodianActivity(CustodianActivity custodianActivity) {
		
	}

	@Override
	public List<CustodianActivity> getCustodianActivities() {
		return null;
	}

	@Override
	public CustodianActivity getCustodianActivity(String custodianActivityId) {
		return null;
	}

	@Override
	public void createLibraryTableMssql() {
		
	}

	@Override
	public void createLibraryTableSqlite() {
		
	}

	@Override
	public String getFirstLibraryId() {
		return null;
	}

	@Override
	public void addLibrary(Library library) {
		
	}

	@Override
	public int updateLibrary(Library libraryModel) {
		return 0;
	}

	@Override
	public List<Library> getLibraries() {
		return null;
	}

	@Override
	public void createMatterTableMssql() {
		
	}

	@Override
	public void createMatterTableSqlite() {
		
	}

	@Override
	public String getFirstMatterId() {
		return null;
	}

	@Override
	public void addMatter(Matter matterUtilizationModel) {
		
	}

	/**
	 * The collection is not iterated, so its size, including zero, has no effect.
	 */
	@Override
	public void addMatters(Collection<Matter> matterUtilizationModel) {
		
	}

	@Override
	public int updateMatter(Matter matterUtilizationModel) {
		return 0;
	}

	@Override
	public List<Matter> getMatters() {
		return null;
	}

	@Override
	public Set<String> getMatterIds() {
		return null;
	}

	/**
	 * Ignores the matter id and throws nothing for unknown or null ids.
	 */
	@Override
	public void deleteMatter(String matterId) {
		
	}

	@Override
	public void createNuixCaseTableMssql() {
		
	}

	@Override
	public void createNuixCaseTableSqlite() {
		
	}

	/**
	 * Empty migration step; calling it before or after createNuixCaseTableMssql or
	 * createNuixCaseTableSqlite is equally harmless.
	 */
	@Override
	public void updateNuixCaseTable1() {
		
	}

	@Override
	public String getFirstNuixCaseId() {
		return null;
	}

	@Override
	public void addNuixCase(NuixCase nuixCase) {
		
	}

	@Override
	public void addNuixCases(Collection<NuixCase> nuixCase) {
		
	}

	@Override
	public int updateNuixCase(NuixCase nuixCaseModel) {
		return 0;
	}
	
	/**
	 * Returns an empty array for any input size, like updateJobs.
	 */
	@Override
	public int[] updateNuixCases(Collection<NuixCase> nuixCaseModel) {
		return new int[0];
	}

	@Override
	public List<NuixCase> getNuixCases() {
		return null;
	}

	@Override
	public List<NuixCase> getNuixCasesWithDateRange(long afterDate, long beforeDate) {
		return null;
	}

	@Override
	public Set<String> getNuixCaseIds() {
		return null;
	}

	@Override
	public void createNuixCaseStatsTableMssql() {
		
	}

	@Override
	public void createNuixCaseStatsTableSqlite() {
		
	}

	/**
	 * Returns null for the first NuixCase stats id.
	 */
	@Override
	public String getFirstNuixStatsCaseId() {
		return null;
	}

	@Override
	public void addNuixCaseStat(NuixCaseStat nuixCaseStat) {
		
	}

	/**
	 * Empty body: existing stats are not cleared and the new ones are not stored.
	 */
	@Override
	public void replaceNuixCaseStats(Collection<NuixCaseStat> nuixCaseStats) {
		
	}
	
	@Override
	public int updateNuixCaseStat(NuixCaseStat nuixCaseStat) {
		return 0;
	}

	@Override
	public List<NuixCaseStat> getNuixCaseStats() {
		return null;
	}

	/**
	 * Empty migration step with no effect on any table.
	 */
	@Override
	public void updateNuixCaseStats1() {
		
	}

	@Override
	public void createOperationTableMssql() {
		
	}

	@Override
	public void createOperationTableSqlite() {
		
	}

	@Override
	public String getFirstOperationId() {
		return null;
	}

	@Override
	public void addOperation(Operation operation) {
		
	}
	
	@Override
	public void addOperations(Collection<Operation> operations) {
		
	}

	@Override
	public void replaceOperations(Collection<Operation> operations) {
		
	}
	
	@Override
	public List<Operation> getOperations() {
		return null;
	}

	@Override
	public List<Operation> getOperationsWithDateRange(long afterDate, long beforeDate) {
		return null;
	}
	
	/**
	 * Returns null, not a list of id strings, for any range.
	 */
	@Override
	public List<String> getOperationIdsWithDateRange(long afterDate, long beforeDate) {
		return null;
	}

	/**
	 * Returns null whatever sessionId is given; getNuixCaseSessions below does the same in the
	 * other direction.
	 */
	@Override
	public List<String> getSessionNuixCases(String sessionId) {
		return null;
	}

	@Override
	public List<String> getNuixCaseSessions(String nuixCaseId) {
		return null;
	}

	/**
	 * Returns null instead of a list of SessionCase pairs, so a caller expecting session-to-case
	 * links gets none.
	 */
	@Override
	public List<SessionCase> getSessionCases() {
		return null;
	}

	@Override
	public List<SessionCase> getSessionCasesWithDateRange(long afterDate, long beforeDate) {
		return null;
	}

	@Override
	public Set<String> getOperationIds() {
		return null;
	}

	@Override
	public void createParameterTableMssql() {
		
	}

	@Override
	public void createParameterTableSqlite() {
		
	}

	@Override
	public String getFirstParameterId() {
		return null;
	}

	@Override
	public void addParameter(Parameter parameterUtilizationModel) {
		
	}

	@Override
	public int updateParameter(Parameter parameterUtilizationModel) {
		return 0;
	}

	@Override
	public List<Parameter> getParameters() {
		return null;
	}

	/**
	 * Returns null rather than a list of parameter names.
	 */
	@Override
	public List<String> getParameterNames() {
		return null;
	}

	@Override
	public void createResourcePoolTableMssql() {
		
	}

	@Override
	public void createResourcePoolTableSqlite() {
		
	}

	@Override
	public String getFirstResourcePoolId() {
		return null;
	}

	@Override
	public void addResourcePool(ResourcePool resourcePoolUtilizationModel) {
		
	}

	@Override
	public int updateResourcePool(ResourcePool resourcePoolUtilizationModel) {
		return 0;
	}

	@Override
	public List<ResourcePool> getResourcePools() {
		return null;
	}

	@Override
	public void createServerTableMssql() {
		
	}

	@Override
	public void createServerTableSqlite() {
		
	}

	@Override
	public String getFirstServerId() {
		return null;
	}

	@Override
	public void addServer(Server serverUtilizationModel) {
		
	}

	@Override
	public int updateServer(Server serverUtilizationModel) {
		return 0;
	}

	@Override
	public List<Server> getServers() {
		return null;
	}

	@Override
	public void createWorkflowTableMssql() {
		
	}

	@Override
	public void createWorkflowTableSqlite() {
		
	}

	@Override
	public String getFirstWorkflowId() {
		return null;
	}

	@Override
	public void addWorkflow(Workflow workflowUtilizationModel) {
		
	}

	@Override
	public int updateWorkflow(Workflow workflowUtilizationModel) {
		return 0;
	}

	@Override
	public List<Workflow> getWorkflows() {
		return null;
	}
	
	// Session DAO interface implementation
	
	@Override
	public void createSessionTable() {
	}
	
	/**
	 * Returns null instead of any probe result; testSessionsTable2 and testSessionsTable3 do the
	 * same, and the update methods paired with them are empty.
	 */
	@Override
	public String testSessionsTable1() {
		return null;
	}
	
	@Override
	public void updateSessionsTable1() {
	}
	
	@Override
	public String testSessionsTable2() {
		return null;
	}
	
	@Override
	public void updateSessionsTable2() {
	}
	
	@Override
	public String testSessionsTable3() {
		return null;
	}
	
	/**
	 * The 3a, 3b and 3c updates are all empty, so the order in which they are called does not
	 * matter here.
	 */
	@Override
	public void updateSessionsTable3a() {
	}
	
	@Override
	public void updateSessionsTable3b() {
	}
	
	@Override
	public void updateSessionsTable3c() {
	}
	
	@Override
	public String getFirstSessionId() {
		return null;
	}

	@Override
	public void addSession(Session sessionUtilizationModel) {
		
	}
	
	@Override
	public void addSessions(Collection<Session> sessionUtilizationModel) {
		
	}

	@Override
	public void replaceSessions(Collection<Session> sessions) {
		
	}
	
	/**
	 * Returns 0 for a single session, while updateSessions below returns void and does nothing.
	 */
	@Override
	public int updateSession(Session sessionUtilizationModel) {
		return 0;
	}
	
	@Override
	public void updateSessions(Collection<Session> sessions) {
	}

	@Override
	public List<Session> getSessions() {
		return null;
	}

	@Override
	public List<Session> getSessionsWithDateRange(long afterDate, long beforeDate) {
		return null;
	}

	@Override
	public Session getSession(String sessionId) {
		return null;
	}

	/**
	 * Returns null for any job id, not a list of that job's sessions.
	 */
	@Override
	public List<Session> getJobSession(String jobId) {
		return null;
	}

	@Override
	public Set<String> getSessionIds() {
		return null;
	}

	/**
	 * Returns a boxed Integer that is null; assigning it to an int unboxes it and throws
	 * NullPointerException, so callers should read it as Integer and check for null.
	 */
	@Override
	public Integer countSessions() {
		return null;
	}
	
	// Activity interface implementation

	@Override
	public void createActivityTable() {
	}

	/**
	 * Neither the rename nor dropActivity2_0Table does anything, so calling the drop without the
	 * rename first raises no error.
	 */
	@Override
	public void renameActivityTableTo2_0() {
	}

	@Override
	public void dropActivity2_0Table() {
	}
	
	@Override
	public String getFirstActivityUserId() {
		return null;
	}
	
	/**
	 * Returns null instead of a probe result for the activity table.
	 */
	@Override
	public String testActivityTable1() {
		return null;
	}
	
	@Override
	public void updateActivityTable1() {
	}
	
	@Override
	public void updateActivityTable2() {
	}
		
	@Override
	public void addActivity(Activity activity) {
	}

	@Override
	public void addActivities(List<Activity> activities) {
	}
	
	@Override
	public void replaceActivities(List<Activity> activities) {
		
	}

	/**
	 * Returns 0 regardless of the activity's duration.
	 */
	@Override
	public int addActivityDuration(Activity activity) {
		return 0;
	}

	/**
	 * Returns 0 for any job and matter pair, since nothing is reassigned.
	 */
	@Override
	public int updateActivityMatterForJob(String jobId, String matterId) {
		return 0;
	}

	/**
	 * Returns null; getActivitesWithDateRange below also ignores its bounds and returns null.
	 */
	@Override
	public List<Activity> getActivites() {
		return null;
	}
	
	@Override
	public List<Activity> getActivitesWithDateRange(long afterDate, long beforeDate) {
		return null;
	}

	// MimeType interface implementation

	@Override
	public void createMimeTypeTableMssql() {
	}

	@Override
	public void createMimeTypeTableSqlite() {
	}

	@Override
	public String getFirstMimeTypeId() {
		return null;
	}

	@Override
	public void addMimeType(MimeType mimeTypeModel) {
	}
	
	/**
	 * The collection is not iterated; nothing is stored.
	 */
	@Override
	public void addMimeTypes(Collection<MimeType> mimeTypes) {
	}

	@Override
	public int updateMimeType(MimeType mimeTypeModel) {
		return 0;
	}

	@Override
	public List<MimeType> getMimeTypes() {
		return null;
	}
	
	// MimeTypeVolume interface implementation

	@Override
	public void createMimeTypeVolumeTable() {
	}

	@Override
	public String getFirstMimeTypeVolumeId() {
		return null;
	}

	@Override
	public void addMimeTypeVolume(MimeTypeVolume mimeTypeVolume) {
	}
	
	@Override
	public void addMimeTypeVolumes(Collection<MimeTypeVolume> mimeTypeVolume) {
	}
	
	@Override
	public void replaceMimeTypeVolumes(Collection<MimeTypeVolume> mimeTypeVolume) {
	}

	@Override
	public List<MimeTypeVolume> getMimeTypeVolumes() {
		return null;
	}

	/**
	 * Returns null rather than a set of operation ids.
	 */
	@Override
	public Set<String> getMimeTypeOperationIds() {
		return null;
	}
	
	/**
	 * Empty migration step for mime-type volumes.
	 */
	@Override
	public void updateMimeTypeVolume1() {
	}
	
	// OperationSetting interface implementation

	@Override
	public void createOperationSettingTableMssql() {
	}

	@Override
	public void createOperationSettingTableSqlite() {
	}

	@Override
	public String getFirstOperationSettingName() {
		return null;
	}

	@Override
	public void addOperationSetting(OperationSetting operationSetting) {
	}
	
	@Override
	public void addOperationSettings(Collection<OperationSetting> operationSetting) {
	}

	/**
	 * Neither clears nor inserts operation settings.
	 */
	@Override
	public void replaceOperationSettings(Collection<OperationSetting> operationSetting) {
	}
	
	@Override
	public List<OperationSetting> getOperationSettings() {
		return null;
	}

	/**
	 * Returns null rather than a set of operation ids.
	 */
	@Override
	public Set<String> getOperationSettingsOperationIds() {
		return null;
	}

}
