/*
 * Runs the property query on a background thread. The connection and workspace settings are
 * resolved from workflow parameters before the thread starts. For each mapping, the thread asks
 * the Relativity client for the property value and stores it as a static parameter in the
 * execution's custom parameters. Failures are collected per property instead of stopping the loop,
 * so every mapping is tried before one combined error is raised. stageCount and stageSize are
 * written by the worker and feed getPercentageComplete; any throwable on the worker sets the
 * operation's exception and ERROR state instead of propagating.
 */
package com.selmevik.workflow.core.execution.operations;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.workflow.ExecutionState;
import com.selmevik.automate.utils.workflow.StaticParameter;
import com.selmevik.workflow.core.execution.options.legalexport.EndpointType;
import com.selmevik.workflow.core.execution.options.relativity.RelativityRestVersion;
import com.selmevik.workflow.core.execution.options.relativity.rsapi.ApiField;
import com.selmevik.workflow.core.utils.relativity.RelativityClient;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.ws.rs.NotFoundException;

public class RelativityPropertyQueryOperationImplementation extends RelativityPropertyQueryOperation {
	/**
	 * The logger is obtained for the base operation class, not this subclass.
	 */
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(RelativityPropertyQueryOperation.class);
	/**
	 * Progress counters are transient, so they are excluded from Java serialization of the
	 * operation.
	 */
	private transient int stageCount = 0;
	private transient int stageSize = 0;

	@Override
	protected void startTriggered() throws Exception {
		// Parameters are evaluated on the calling thread, so the worker only sees resolved
		// strings; the password comes through the protected-parameter path instead.
		String relativityHostname = executionContext.evalParameters("{wfn_relativity_hostname}", this);
		String relativityEndpointType = executionContext.evalParameters("{wfn_relativity_endpoint_type}", this);
		String relativityWorkspaceId = executionContext.evalParameters("{relativity_workspace_id}", this);
		String relativityUsername = executionContext.evalParameters("{wfn_relativity_username}", this);
		String relativityPassword = executionContext.evalProtectedParameter("{wfn_relativity_password}");
		String relativityRestVersion = executionContext.evalParameters("{wfn_relativity_rest_version}", this);

		startTriggerThread = new Thread(() -> {
			try {
				// valueOf throws IllegalArgumentException when the stored version or endpoint text
				// names no enum constant; the Throwable catch below then marks the operation as
				// failed.
				RelativityClient relativityRestClient = RelativityClient.getInstance(
						RelativityRestVersion.valueOf(relativityRestVersion),
						EndpointType.valueOf(relativityEndpointType), relativityHostname,
						relativityUsername, relativityPassword);

				// Progress is the fraction of mappings processed; for example, after the first of
				// the two default mappings it is 1 / 2 = 0.5.
				stageSize = parametersToProperties.size();
				addExecutionLog(iu.getFormattedString("RelativityPropertyQuery.Log.QueryingProperties", stageSize));
				Map<String, Exception> propertyErrors = new HashMap<>();

				for (Object[] parametersToProperty : parametersToProperties) {
					// The stop flag is checked before each property, so a stop takes effect
					// between queries and parameters already written stay in place.
					if (stopRequested) {
						trackStopped();
						return;
					}

					// Incremented before the query, so a property that fails still advances
					// progress.
					stageCount++;
					String parameterName = (String) parametersToProperty[0];
					String propertyName = (String) parametersToProperty[1];
					String relativityPropertyValue = "";

					try {
						relativityPropertyValue = relativityRestClient.getProperty(propertyName, relativityWorkspaceId);
						// A null value is recorded as an error and no parameter is written; an
						// empty string is stored as is.
						if (relativityPropertyValue != null) {
							StaticParameter parameter = new StaticParameter(parameterName, relativityPropertyValue);
							executionContext.getExecutionCustomParameters().put(parameter);
						} else {
							// Errors are keyed by property name, so two mappings that query the
							// same property keep only the last error.
							propertyErrors.put(propertyName, new RuntimeException("Property value returned null"));
						}
					} catch (IOException e) {
						propertyErrors.put(propertyName, e);
					}
				}

				if (propertyErrors.size() > 0) {
					// Each failure becomes "name,\n<exception>, <message>", and the blocks are
					// joined with a blank line between them.
					String errorsLog = propertyErrors.keySet().stream().map(key -> {
						Exception e = propertyErrors.get(key);
						return key + ",\n" + e + ", " + e.getLocalizedMessage();
					}).collect(Collectors.joining("\n\n"));

					// Thrown inside the worker, so it is caught below rather than reaching the
					// caller, and trackFinished is skipped.
					throw new NotFoundException(
							iu.getFormattedString("RelativityPropertyQuery.Error.CouldNotFindProperties", errorsLog));
				}

				trackFinished();
			} catch (Throwable e) {
				LOGGER.error("Operation unchecked exception", e);
				this.exception = e;
				this.executionState = ExecutionState.ERROR;
			}
		});

		startTriggerThread.setName("Selmevik - Operation " + getName());
		startTriggerThread.start();
	}

	@Override
	protected double getPercentageComplete() {
		// Until the worker sets stageSize, a tiny non-zero value is returned instead of dividing
		// by zero.
		if (stageSize == 0) {
			return 0.0001;
		}
		return (double) stageCount / stageSize;
	}

	@Override
	public String getPrintablePercentageComplete() {
		String result = "";
		// A NaN value gives an empty string; otherwise two decimals and the querying label follow,
		// so 0.5 prints as "50.00% / " plus the label.
		double percentageComplete = getNormalizedPercentageComplete();
		if (!Double.isNaN(percentageComplete))
			result = String.format("%.2f%%", percentageComplete * 100);

		if (result.length() > 0) {
			result = result + " / " + iu.getString("RelativityPropertyQuery.Progress.QueryingProperty");
		}

		return result;
	}

	/**
	 * Jackson binding for a workspace field record; unknown JSON keys are ignored, and each setter
	 * maps a Relativity key that contains spaces onto a field.
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	private static class WorkspaceProperty {
		private String name;
		private String type;
		private String guids;
		private long artifactId;
		private String relativityTextIdentifier;
		private long length;
		private List<ApiField> apiFields;

		public String getName() {
			return name;
		}

		@JsonProperty("Name")
		public void setName(String name) {
			this.name = name;
		}

		public String getType() {
			return type;
		}

		@JsonProperty("Field Type")
		public void setType(String type) {
			this.type = type;
		}

		public String getGuids() {
			return guids;
		}

		@JsonProperty("Field Guids")
		public void setGuids(String guids) {
			this.guids = guids;
		}

		public long getArtifactId() {
			return artifactId;
		}

		@JsonProperty("Artifact ID")
		public void setArtifactId(long artifactId) {
			this.artifactId = artifactId;
		}

		public String getRelativityTextIdentifier() {
			return relativityTextIdentifier;
		}

		@JsonProperty("Relativity Text Identifier")
		public void setRelativityTextIdentifier(String relativityTextIdentifier) {
			this.relativityTextIdentifier = relativityTextIdentifier;
		}

		public long getLength() {
			return length;
		}

		@JsonProperty("Length")
		public void setLength(long length) {
			this.length = length;
		}

		public List<ApiField> getApiFields() {
			return apiFields;
		}

		/**
		 * The "__Fields" key is bound as a list of ApiField objects.
		 */
		@JsonProperty("__Fields")
		public void setApiFields(List<ApiField> apiFields) {
			this.apiFields = apiFields;
		}
	}
}
