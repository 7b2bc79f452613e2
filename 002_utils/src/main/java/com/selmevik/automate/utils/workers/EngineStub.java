/*
 * Remote control interface for a processing engine, published through Java RMI. A client holding a
 * stub configures the engine with a job and licence models. It then drives the run (start, pause,
 * stop, abort, skip) and polls state, logs and collected events. Most calls return an EngineModel,
 * so the caller gets the engine's state after each command. Arguments and results cross the wire
 * by serialization unless they are remote objects themselves. Changes a caller makes to a returned
 * model therefore stay local until sent back through a method such as updateEngine or
 * updateJobModel.
 */
package com.selmevik.automate.utils.workers;

import com.selmevik.automate.utils.api.internal.rampivalicense.SelmevikLicenceModel;
import com.selmevik.automate.utils.licence.services.EventInfo;
import com.selmevik.automate.utils.models.api.processingjob.OperationStatus;
import com.selmevik.automate.utils.models.api.processingjob.ProcessingJobOperationEvent;
import com.selmevik.automate.utils.models.api.workflowlibrary.WorkflowDynamicUpdate;
import com.selmevik.automate.utils.models.internal.engine.EngineModel;
import com.selmevik.automate.utils.models.internal.logging.LogEventModel;
import com.selmevik.automate.utils.models.internal.logging.RunningLogEventsModel;
import com.selmevik.automate.utils.models.internal.nuixlicensesource.NuixLicenseSourceModel;
import com.selmevik.automate.utils.models.internal.processingjob.BootstrappableJob;
import com.selmevik.automate.utils.models.internal.processingjob.JobModel;
import com.selmevik.automate.utils.utilization.OperationUtilizationModel;
import com.selmevik.automate.utils.utils.OperationMimeTypeStats;

import java.rmi.Remote;
import java.rmi.RemoteException;
import java.util.List;

/**
 * Extends Remote, and every method declares RemoteException as RMI requires; callers must handle
 * that exception for connection or server failures.
 */
public interface EngineStub extends Remote {
	/**
	 * The resume flag travels with the engine model, the job and both licence models; the returned
	 * EngineModel is a serialized copy, not a live view of the engine.
	 */
	EngineModel configure(EngineModel model, BootstrappableJob job, SelmevikLicenceModel selmevikLicenceModel,
			NuixLicenseSourceModel licenseSourceModel, boolean resume) throws java.rmi.RemoteException;
	
	EngineModel updateEngine(EngineModel model, NuixLicenseSourceModel licenseSourceModel) throws java.rmi.RemoteException;

	EngineModel ping() throws java.rmi.RemoteException;

	EngineModel standby() throws java.rmi.RemoteException;

	EngineModel shutdown() throws java.rmi.RemoteException;

	EngineModel abort() throws java.rmi.RemoteException;

	EngineModel skipOperation(int index) throws java.rmi.RemoteException;

	EngineModel stop() throws java.rmi.RemoteException;

	EngineModel pauseJob() throws java.rmi.RemoteException;

	void setNuixLicenceSourceModel(NuixLicenseSourceModel nuixLicenceSourceModel) throws java.rmi.RemoteException;
	
	JobModel getRunningJobStatus() throws java.rmi.RemoteException;

	EngineModel acknowledgeFinishedStatus() throws java.rmi.RemoteException;

	EngineModel acknowledgeWorkerAgentJobDone()  throws java.rmi.RemoteException;

	List<OperationStatus> getOperations() throws java.rmi.RemoteException;

	EngineModel runBootstrappedJob() throws java.rmi.RemoteException;

	EngineModel joinWorkerBroker() throws java.rmi.RemoteException;

	List<OperationUtilizationModel> removeUtilizations() throws java.rmi.RemoteException;

	List<ProcessingJobOperationEvent> removeProcessingEvents() throws java.rmi.RemoteException;

	List<WorkflowDynamicUpdate> removeWorkflowDynamicUpdates() throws java.rmi.RemoteException;

	List<EventInfo> removeSessionEventInfos() throws java.rmi.RemoteException;

	/**
	 * Sends a JobModel and receives one back; as with every model here, the result is a separate
	 * copy from the argument.
	 */
	JobModel updateJobModel(JobModel model) throws java.rmi.RemoteException;

	List<LogEventModel> getEngineLogs() throws java.rmi.RemoteException;

	List<LogEventModel> getExecutionLogs() throws java.rmi.RemoteException;

	void updateEngineLogModel(boolean exportAsZipFile) throws java.rmi.RemoteException;

	List<OperationMimeTypeStats> getOperationMimeTypeStats() throws java.rmi.RemoteException;

	RunningLogEventsModel getRunningLog() throws java.rmi.RemoteException;

}
