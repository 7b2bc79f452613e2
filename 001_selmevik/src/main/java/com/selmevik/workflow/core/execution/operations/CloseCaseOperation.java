package com.selmevik.workflow.core.execution.operations;

import java.util.List;

/**
 * Operation to close the Nuix workstation case.
 */

public class CloseCaseOperation extends Operation {

    // Whether to also close the execution log for this case 
    public boolean closeExecutionLog;
    
	/**
	 * Defaults let this run with no case open; the implementation then only adds a warning instead
	 * of failing.
	 */
	public CloseCaseOperation() {
	    requiresCase = false;
	    modifiesNuixCase = false;
	}
	
	@Override
	public String getName() {
		return iu.getString("CloseCaseOperation.Property.Name");
	}
	
    @Override
    public List<String> getPrerequisites(PrerequisitesActivity prerequisitesActivity) {
        return null;
    };
}
