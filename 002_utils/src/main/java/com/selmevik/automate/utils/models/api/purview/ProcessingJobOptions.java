/*
 * Holds the settings for an optional processing job that a collection can run, with a validity
 * check and a clone. The validity check returns the first missing required field as a localized
 * message. The clone gives each copy its own list of parameters. The check only runs when enabled
 * is TRUE, so a disabled or unset job always passes with null.
 */
package com.selmevik.automate.utils.models.api.purview;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.selmevik.automate.utils.models.api.processingjob.Parameter;
import com.selmevik.automate.utils.models.api.processingjob.Priority;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.List;

public class ProcessingJobOptions implements Cloneable {
	/**
	 * Message text below is looked up in the SchedulerText bundle, and this one static instance
	 * serves every object of the class.
	 */
	private final static InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");
	
	@Schema(description = "Enabled", example = "True")
	private Boolean enabled;
	
	@Schema(description = "Library ID", example = "11111111-1111-1111-1111-111111111111")
	private String libraryId;
	
	@Schema(description = "Workflow Template ID", example = "11111111-1111-1111-1111-111111111111")
	private String workflowTemplateId;
	
	@Schema(description = "Execution Profile ID", example = "11111111-1111-1111-1111-111111111111")
	private String executionProfileId;
	
	@Schema(description = "Resource Pool ID", example = "11111111-1111-1111-1111-111111111111")
	private String resourcePoolId;

	@Schema(description = "Priority", example = "11111111-1111-1111-1111-111111111111")
	private Priority priority;
	
	@Schema(description = "Parameters")
	private List<Parameter> parameters;
	
    /**
     * Returns a localized message for the first missing field, or null when the options are valid
     * or not enabled. The checks run in the order workflow, execution profile, resource pool. So
     * with libraryId and resourcePoolId both null, only the workflow message is returned.
     * JsonIgnore keeps the result out of JSON output.
     */
    @JsonIgnore
    public String isInvalid() {
    	if (enabled == Boolean.TRUE) {
        	// A workflow needs both the library and the template, and either one being null gives
        	// the same message.
        	if ((libraryId == null) || 
        		(workflowTemplateId == null)) {
    			return iu.getString("ProcessingJobOptions.MissingJobWorkflow");
        	} else if (executionProfileId == null) {
        		return iu.getString("ProcessingJobOptions.MissingJobExecutionProfile");
        	} else if (resourcePoolId == null) {
        		return iu.getString("ProcessingJobOptions.MissingJobResourcePool");
        	}
    	}
    	
        return null;
    }
    
    public void normalizeFields() {
    	
    }
    
    /**
     * super.clone copies fields shallowly, which would leave the parameter list shared, so a new
     * list of cloned Parameter objects is built instead. A null list stays null in the copy.
     */
    public ProcessingJobOptions clone() throws CloneNotSupportedException {
    	ProcessingJobOptions clone = (ProcessingJobOptions)super.clone();

    	if (parameters != null) {
    		clone.parameters = new ArrayList<>();
    		for (Parameter parameterModel : parameters) {
    			clone.parameters.add(parameterModel.clone());
    		}
    	}
        
    	return clone;
    }
    
	public Boolean getEnabled() {
		return enabled;
	}
	public void setEnabled(Boolean enabled) {
		this.enabled = enabled;
	}
	public String getLibraryId() {
		return libraryId;
	}
	public void setLibraryId(String libraryId) {
		this.libraryId = libraryId;
	}
	public String getWorkflowTemplateId() {
		return workflowTemplateId;
	}
	public void setWorkflowTemplateId(String workflowTemplateId) {
		this.workflowTemplateId = workflowTemplateId;
	}
	public String getExecutionProfileId() {
		return executionProfileId;
	}
	public void setExecutionProfileId(String executionProfileId) {
		this.executionProfileId = executionProfileId;
	}
	public String getResourcePoolId() {
		return resourcePoolId;
	}
	public void setResourcePoolId(String resourcePoolId) {
		this.resourcePoolId = resourcePoolId;
	}
	public Priority getPriority() {
		return priority;
	}
	public void setPriority(Priority priority) {
		this.priority = priority;
	}
	public List<Parameter> getParameters() {
		return parameters;
	}
	public void setParameters(List<Parameter> parameters) {
		this.parameters = parameters;
	}
}
