/*
 * Switches or releases the engine licence on a background thread. startTriggered resolves the
 * filter and server credentials and, when the local worker count parameter parses as an integer,
 * uses it in place of the configured worker count. The thread asks the engine to switch licence
 * and treats it as a success only if a licence with at least one worker comes back. The NONE
 * source type releases the licence and finishes without that check. Progress is the time elapsed
 * since the start, measured against the timeout.
 */
package com.selmevik.workflow.core.execution.operations;

import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.workflow.ExecutionState;
import com.selmevik.workflow.core.execution.options.switchlicence.LicenceSourceType;
import com.selmevik.workflow.core.execution.workflow.Engine;

import java.io.IOException;

import nuix.Licence;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class SwitchLicenceOperationImplementation extends SwitchLicenceOperation {
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(SwitchLicenceOperation.class);

	transient private Engine engine;
	
	transient private String stageName;
	transient private double percentageComplete;

	
	@Override
	public void startTriggered() throws Exception {
		filter = executionContext.evalParameters(filter, this);

		nmsUsername = executionContext.evalParameters(nmsUsername, this);
		// The password is resolved through the protected-parameter path.
		nmsPassword = executionContext.evalProtectedParameter(nmsPassword);
		
		nmsName = executionContext.evalParameters(nmsName, this);
		
		try{
			// The context fields and workers are set only after parseInt succeeds, so if
			// evaluation throws or the text is not an integer nothing changes and the configured
			// count stays.
			executionContext.workflowLocalWorkersCount=Integer.parseInt(executionContext.evalParameters("{local_worker_count}", this));
			executionContext.workflowParallelSettings=true;
			workers=executionContext.workflowLocalWorkersCount;
			addExecutionLog(iu.getFormattedString(
					"SwitchLicenceOperation.Log.SetWorkerCountFromParameter",
					"{local_worker_count}",
					executionContext.workflowLocalWorkersCount));
		}catch(Exception ex){
			// no usable worker count parameter: keep the configured workers
		}

		startTriggerThread = new Thread(() -> {
			try {
				// Stays false unless an acquired licence passes the check below.
				boolean licenceAcquired = false;

				engine = executionContext.getEngine();

				// With no engine, only a warning is added here, and the check after this block
				// then fails the operation unless the source type is NONE.
				if (engine != null) {
					if (licenceSourceType == LicenceSourceType.NONE) {
						// release local licence
						addExecutionLog(iu.getString("SwitchLicenceOperation.Log.ReleaseLicense"));
						
						// The return value is ignored for a release, since NONE is exempt from the
						// acquisition check.
						engine.switchLicence(filter, licenceSourceType, workers, nmsName, nmsPort, nmsUsername, nmsPassword, timeout);
					} else {
						// get local licence
						addExecutionLog(iu.getFormattedString("SwitchLicenceOperation.Log.Filter", filter));
						addExecutionLog(iu.getFormattedString("SwitchLicenceOperation.Log.Source", licenceSourceType));
						addExecutionLog(iu.getFormattedString("SwitchLicenceOperation.Log.Workers", workers));

						// NMS
						if (licenceSourceType == LicenceSourceType.NMS) {
							addExecutionLog(iu.getFormattedString("SwitchLicenceOperation.Log.NuixManagementServerName", nmsName));
							addExecutionLog(iu.getFormattedString("SwitchLicenceOperation.Log.NuixManagementServerPort", nmsPort));
							addExecutionLog(iu.getFormattedString("SwitchLicenceOperation.Log.Username", nmsUsername));
						}

						// CLS
						if (licenceSourceType == LicenceSourceType.CLS) {
							// For CLS only the username is logged, because the server name and
							// port are NMS settings.
							addExecutionLog(iu.getFormattedString("SwitchLicenceOperation.Log.Username", nmsUsername));
						}

						addExecutionLog(iu.getNumeralString("SwitchLicenceOperation.Log.Timeout", timeout));
						
						Licence licence = null;
						try {
							// Any exception is logged and leaves licence null, which the check
							// below then treats as a failure.
							licence = engine.switchLicence(filter, licenceSourceType, workers, nmsName, nmsPort, nmsUsername, nmsPassword, timeout);
						} catch (Exception e) {
							LOGGER.warn("Cannot acquire licence", e);
						}

						// fewer workers than requested are accepted with a warning
						if (licence != null && licence.getWorkers() != null && licence.getWorkers() > 0) {
							// Example: 4 workers requested and 2 acquired logs a warning, but the
							// licence still counts as acquired.
							if(workers>0 && workers>licence.getWorkers().intValue()){
								LOGGER.warn("Required workers: " + workers + ". Engine acquired workers: " + licence.getWorkers());
							}
							
							licenceAcquired = true;

							addExecutionLog(iu.getFormattedString("SwitchLicenceOperation.Log.AcquiredLicense",
									licence.getDescription(), 
									iu.getNumeralString("SwitchLicenceOperation.Log.AcquiredLicenseWorkers", licence.getWorkers().intValue()), 
									licence.isAudited() ? iu.getString("SwitchLicenceOperation.Log.AcquiredLicenseAudited") : ""));
						}
					}
				} else {
					addWarning(iu.getString("SwitchLicenceOperation.Warning.EngineControllerNotAvailable"));
				}
				
				// fail unless a licence was acquired or released on purpose
				if(!licenceAcquired && licenceSourceType != LicenceSourceType.NONE){
					exception = new IOException(iu.getString("SwitchLicenceOperation.Exception.LicenseNotAcquired"));
					executionState = ExecutionState.ERROR;
					return;
				}
				
				trackFinished();
			} catch (Throwable e1) {
				LOGGER.error("Operation unchecked exception", e1);
				exception = e1;
				executionState = ExecutionState.ERROR;
			}
		});

		startTriggerThread.setName("Selmevik - Operation " + getName());
		startTriggerThread.start();
	}

	@Override
	public void stopTriggered() {
		// Interrupts the worker thread; how a switch already in progress reacts depends on the
		// engine.
		startTriggerThread.interrupt();
	}

	@Override
	protected double getPercentageComplete() {
		// progress is the elapsed fraction of the timeout
		try {
			// Example: timeout 300 and 150 000 ms elapsed gives 150000 / 300000.0 = 0.5; past the
			// timeout the value exceeds 1.
			percentageComplete = (DateTime.now(DateTimeZone.UTC).getMillis() - startDateTime.getMillis()) /(1000.0 * timeout);
		} catch (Exception e) {
			// A missing start time or any other failure yields 0.0.
			percentageComplete = 0.0;
		}

		return percentageComplete;
	}

	@Override
	public String getPrintablePercentageComplete() {
		String result = "";

		double percentageComplete = getNormalizedPercentageComplete();

		if (!Double.isNaN(percentageComplete)) {
			result = String.format("%.2f%%", percentageComplete*100);
		}

		if (engine != null) {
			// The stage text is the engine's current message, fetched again on every call.
			stageName = engine.getMessage();

			if (stageName != null && stageName.length() > 0) {
				if (result.length() > 0) {
					result += " / ";
				}

				result += stageName;
			}
		}

		return result;
	}
}
