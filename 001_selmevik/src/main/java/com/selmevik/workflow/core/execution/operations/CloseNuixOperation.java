package com.selmevik.workflow.core.execution.operations;

import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.workflow.core.execution.workflow.Feature;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Operation to close the Nuix Workstation.
 */

public class CloseNuixOperation extends Operation {
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(CloseNuixOperation.class);
	
	// Whether to close the Nuix Workstation window 
	public boolean closeNuixWorkstation;
	// Whether to close the Selmevik Workflow window 
	public boolean closeSelmevikWorkflow;
	
	/**
	 * By default the workstation is closed, the Selmevik window is not, and the operation starts
	 * disabled.
	 */
	public CloseNuixOperation() {
		requiresCase = false;
		closeNuixWorkstation = true;
		closeSelmevikWorkflow = false;
		modifiesNuixCase = false;	
		
        disabled=true;		
	}
	
	@Override
	public String getName() {
		return iu.getString("CloseNuixOperation.Property.Name");
	}
	
	@Override
	public List<String> getPrerequisites(PrerequisitesActivity prerequisitesActivity) {
	    List<String> prerequisites = new ArrayList<String>();

	    int operationIndex = -1;
	    // Matches by identity, so the last position holding this instance wins; if it is not
	    // found, the index stays -1.
	    for (int i=0; i<executionContext.workflowExecution.getWorkflow().operations.size(); i++) {
	        Operation o = executionContext.workflowExecution.getWorkflow().operations.get(i);
	        if (o == this)
	            operationIndex = i;
	    }
	    
        // Being anywhere but last always logs a warning, but it only blocks when the Selmevik
        // window is also to be closed. With 5 operations and this one at index 2, 2 != 4.
        if (operationIndex!= executionContext.workflowExecution.getWorkflow().operations.size()-1) {
            LOGGER.warn("Workflow contains other operations after the Close Nuix operation");
            if (closeSelmevikWorkflow)
              prerequisites.add("When selecting to close Selmevik Workflow, the Close Nuix operation must be the last operations in the workflow.");
        }

        
	    return prerequisites;
	}
	
	@Override
    public Set<Feature> getRequiredFeatures()
    {
        // Needs the workstation UI, whose windows are searched for the Exit item.
        Set<Feature> features = new HashSet<Feature>();
        features.add(Feature.NUIX_WORKSTATION);
        return features;
    }
}
