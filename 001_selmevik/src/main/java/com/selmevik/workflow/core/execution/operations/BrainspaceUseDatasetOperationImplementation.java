/*
 * Runs the Brainspace dataset step on a background thread. It resolves the configured URL, key,
 * fingerprint and dataset identifier, checks the connection by reading the server version, then
 * looks the dataset up. If the dataset is missing and cloning is enabled, it clones it from a
 * source dataset, optionally into a group. Results go out as execution parameters and log lines,
 * while the progress methods read stageName and percentageComplete as the worker writes them.
 * startTriggered returns as soon as the thread starts, so success is signalled by trackFinished
 * and failure by the stored exception and the ERROR state.
 */
package com.selmevik.workflow.core.execution.operations;

import com.selmevik.automate.utils.exceptions.ParameterException;
import com.selmevik.automate.utils.utils.general.LocalizableEnumUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.workflow.ExecutionState;
import com.selmevik.automate.utils.workflow.StaticParameter;
import com.selmevik.workflow.core.utils.brainspace.BrainspaceDatasetDoesNotExistException;
import com.selmevik.workflow.core.utils.brainspace.BrainspaceGroupDoesNotExistException;
import com.selmevik.workflow.core.utils.brainspace.BrainspaceObject;
import com.selmevik.workflow.core.utils.brainspace.BrainspaceRestClient;

import java.io.IOException;

public class BrainspaceUseDatasetOperationImplementation extends BrainspaceUseDatasetOperation {

    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(BrainspaceUseDatasetOperation.class);

    /**
     * Stage label added to the printed progress; transient so it is not serialized with the
     * operation's options.
     */
    private transient String stageName;

    /**
     * Used for the progress bar calculation strategy
     */
    private transient double percentageComplete;

    public BrainspaceUseDatasetOperationImplementation() {
        super();
    }

    @Override
    public void startTriggered() throws Exception {
        // All remote work runs on this thread so the caller is not blocked; progress fields are
        // updated from here.
        startTriggerThread = new Thread(() -> {

            try {
                // Cleared first so no stage is shown while the connection is still being checked.
                stageName = "";

                // Get API Url
                apiUrl = this.executionContext.evalParameters(this.apiUrl, this);

                // Remove any trailing slash - allows to use {brainspace_api_url}/api
                apiUrl = apiUrl.replaceAll("[/]+$", "");

                // Get API Key
                apiKey = this.executionContext.evalProtectedParameter(this.apiKey);

                // Check that it has not been removed
                if (apiKey.length() == 0) {
                    // Reached when the protected parameter resolves to nothing, so no connection
                    // is attempted with an empty key.
                    throw new ParameterException(iu.getString("UseBrainspaceDataset.Error.BrainspaceApiKeyIsInvalid"));
                }

				// Get certificate fingerprint
				certificateFingerprint = this.executionContext.evalParameters(this.certificateFingerprint, this);

                // Get dataset identifier
                datasetIdentifier = this.executionContext.evalParameters(this.datasetIdentifier, this);

                // Set built-in parameters
                executionContext.getExecutionBuiltInParameters().put(new StaticParameter("{wfn_brainspace_api_url}", apiUrl));
                executionContext.getExecutionBuiltInParameters().put(new StaticParameter("{wfn_brainspace_api_key_protected}", apiKey));
				executionContext.getExecutionBuiltInParameters().put(new StaticParameter("{wfn_brainspace_api_certificate_fingerprint}", certificateFingerprint));

                // Create the rest client
                BrainspaceRestClient brainspaceRestClient = new BrainspaceRestClient(apiUrl, apiKey, certificateFingerprint);

                // Check connection
                try {
                    // Reading the version doubles as the connection and credential check; the
                    // version is also exposed as {brainspace_version}.
                    String brainspaceVersion = brainspaceRestClient.getVersion();
                    addExecutionLog(iu.getFormattedString("UseBrainspaceDataset.Log.BrainspaceVersion", brainspaceVersion));
                    this.executionContext.getExecutionCustomParameters().put(new StaticParameter("{brainspace_version}", brainspaceVersion));
                } catch (IOException e) {
                    // Only when the handshake failed and no fingerprint is set, a second client
                    // with a placeholder fingerprint tells an untrusted certificate apart from
                    // other handshake failures.
                    if (e.getMessage().contains("SSLHandshakeException") && (certificateFingerprint == null || certificateFingerprint.trim().length() == 0)) {
                        try {
                            BrainspaceRestClient dummyBrainspaceRestClient = new BrainspaceRestClient(apiUrl, apiKey, "dummy-fingerprint");
                            dummyBrainspaceRestClient.getVersion(); // this will fail if the certificate is not trusted, 
                                                                    // otherwise (if the certificate is ok) it won't fail even if the fingerprint is invalid
                        } catch (IOException e2) {
                            // The retry failed, so the certificate is not trusted and its error
                            // message is reported instead.
                            throw new IOException(iu.getFormattedString("RestClientFactory.CanotConnectToApi", e2.getMessage()));
                        }
                    }
                    // Every other case, including a successful retry, reports the original
                    // connection error.
                    throw new IOException(iu.getFormattedString("RestClientFactory.CanotConnectToApi", e.getMessage()));
                }

				// 30% once the connection is verified; this is the only intermediate value set,
				// and completion comes through trackFinished.
				percentageComplete = 0.3;

				// Get dataset
	            stageName = iu.getString("UseBrainspaceDataset.Stage.GettingDataset");

                BrainspaceObject brainspaceDataset = null;
	            try {
					// A missing dataset arrives as an exception, which selects the clone-or-fail
					// branch below.
					brainspaceDataset = brainspaceRestClient.getDataset(datasetIdentifierType, datasetIdentifier);
					executionContext.getExecutionCustomParameters().put(new StaticParameter("{brainspace_dataset_id}", String.valueOf(brainspaceDataset.getId())));
					executionContext.getExecutionCustomParameters().put(new StaticParameter("{brainspace_dataset_name}", brainspaceDataset.getName()));
					addExecutionLog(iu.getFormattedString("UseBrainspaceDataset.Log.DatasetId", brainspaceDataset.getId()));
					addExecutionLog(iu.getFormattedString("UseBrainspaceDataset.Log.DatasetName", brainspaceDataset.getName()));
				} catch (BrainspaceDatasetDoesNotExistException e) {
	                if (cloneDatasetIfNotExists) {
		                addExecutionLog(iu.getString("UseBrainspaceDataset.Log.CouldNotFindDatasetCloning"));

						// Get source dataset
		                BrainspaceObject sourceDataset = null;
		                try {
							// A missing source dataset is fatal and is reported with the localized
							// identifier type and the identifier value.
							sourceDataset = brainspaceRestClient.getDataset(sourceDatasetIdentifierType, sourceDatasetIdentifier);
							addExecutionLog(iu.getFormattedString("UseBrainspaceDataset.Log.SourceDatasetId", sourceDataset.getId()));
			                addExecutionLog(iu.getFormattedString("UseBrainspaceDataset.Log.SourceDatasetName", sourceDataset.getName()));
		                } catch (BrainspaceDatasetDoesNotExistException ex) {
			                throw new IOException(iu.getFormattedString("UseBrainspaceDataset.Error.CannotFindDataset", LocalizableEnumUtils.getLocalizedString(sourceDatasetIdentifierType), sourceDatasetIdentifier));
		                }

						// Only logged here; the flag takes effect through the cloneDataset call.
						if (copyGroups) {
							addExecutionLog(iu.getString("UseBrainspaceDataset.Log.CopyGroups"));
						}

						// Get group to add the new dataset to
		                BrainspaceObject group = null;
		                // When no group is requested, group stays null and is passed as null to
		                // cloneDataset.
		                if (addNewDatasetToGroup) {
			                try {
								group = brainspaceRestClient.getGroup(addToGroupIdentifierType, addToGroupIdentifier);
								addExecutionLog(iu.getFormattedString("UseBrainspaceDataset.Log.AddingToGroup", group.getName()));
			                } catch (BrainspaceGroupDoesNotExistException ex) {
				                throw new IOException(iu.getFormattedString("UseBrainspaceDataset.Error.CannotFindGroup", LocalizableEnumUtils.getLocalizedString(addToGroupIdentifierType), addToGroupIdentifier));
			                }
		                }
						
		                // Clone the dataset
						brainspaceDataset = brainspaceRestClient.cloneDataset(datasetIdentifier, sourceDataset, copyGroups, group);

		                // Same parameters as the direct lookup, so later steps see
		                // {brainspace_dataset_id} and {brainspace_dataset_name} whichever path
		                // ran.
		                executionContext.getExecutionCustomParameters().put(new StaticParameter("{brainspace_dataset_id}", String.valueOf(brainspaceDataset.getId())));
		                executionContext.getExecutionCustomParameters().put(new StaticParameter("{brainspace_dataset_name}", brainspaceDataset.getName()));
			            addExecutionLog(iu.getFormattedString("UseBrainspaceDataset.Log.DatasetId", brainspaceDataset.getId()));
			            addExecutionLog(iu.getFormattedString("UseBrainspaceDataset.Log.DatasetName", brainspaceDataset.getName()));
	                } else {
		                // Dataset missing and cloning disabled: the step fails.
		                throw new IOException(iu.getFormattedString("UseBrainspaceDataset.Error.CannotFindDataset", LocalizableEnumUtils.getLocalizedString(datasetIdentifierType), datasetIdentifier));
	                }
				}

                // Reached only when the dataset was found or cloned.
                trackFinished();
            } catch (Throwable e) {
                // Catching Throwable keeps any failure, errors included, from ending the thread
                // unreported; the failure is exposed through exception and executionState.
                LOGGER.error("Operation unchecked exception", e);
	            this.exception = e;
	            executionState = ExecutionState.ERROR;
            }
        });

        // Naming the thread after the operation makes it identifiable in logs and thread dumps.
        startTriggerThread.setName("Selmevik - Operation " + getName());
        startTriggerThread.start();
    }

    @Override
    protected double getPercentageComplete() {
        return percentageComplete;
    }

    @Override
    public String getPrintablePercentageComplete() {
        String result = "";

        double percentageComplete = -1;

        percentageComplete = getNormalizedPercentageComplete();

        // For example, a normalized value of 0.3 prints "30.00%", which becomes "30.00% / " plus
        // the stage when one is set; a NaN shows only the stage, and neither gives an empty
        // string.
        if (!Double.isNaN(percentageComplete)) {
            result = String.format("%.2f%%", percentageComplete * 100);
        }

        if (stageName != null && stageName.length() > 0) {
            result = result + " / " + stageName;
        }

        return result;
    }
}
