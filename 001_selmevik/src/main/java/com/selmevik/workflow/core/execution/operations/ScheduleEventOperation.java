package com.selmevik.workflow.core.execution.operations;

import com.selmevik.automate.utils.workflow.ScheduleEvent;

/**
 * Implemented by operations that need a schedule event assigned to them.
 */
public interface ScheduleEventOperation {

	/**
	 * Sets the schedule event of the operation
	 * 
	 * @param scheduleEvent
	 */
	public void setScheduleEvent(ScheduleEvent scheduleEvent);

}
