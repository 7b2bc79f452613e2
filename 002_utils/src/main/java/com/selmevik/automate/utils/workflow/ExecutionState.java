package com.selmevik.automate.utils.workflow;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.selmevik.automate.utils.utils.general.LocalizableEnumUtils;

public enum ExecutionState {
	@JsonProperty("NOT_STARTED")NOT_STARTED,                    /* the job has not started running yet                                                                         */
    		  @JsonProperty("PENDING")PENDING,                  /* the job is currently starting (and waiting)                                                                 */
              @JsonProperty("RUNNING")RUNNING,                  /* the job is running                                                                                          */
              @JsonProperty("PAUSED")PAUSED,                    /* the job is paused                                                                                           */
              @JsonProperty("PAUSING")PAUSING,                  /* the job is currently being paused (and waiting)                                                                          */
              @JsonProperty("STOPPED")STOPPED,                  /* the job has been stopped by a user interrupt, this will kill the entire execution                            */
              @JsonProperty("CANCELLED")CANCELLED,              /* the job has been cancelled due to an external event that is a blocking resource for the worker              */
              @JsonProperty("STOPPING")STOPPING,                /* the job is currently being stopped (and waiting)                                                            */
              @JsonProperty("FINISHED")FINISHED,                /* the job is finished and di not incur any critical errors                                                    */
              @JsonProperty("ERROR")ERROR,                      /* the job has incurred a critical error and will not continue working                                         */
              @JsonProperty("SOFT_ERROR")SOFT_ERROR,            /* the job is paused at an operation that has script between OnErrorStart and OnErrorEnd,  */
                                                                /* the user will have to go in and manually hit OnErrorResume to continue                                      */
              @JsonProperty("DISCONNECTED")DISCONNECTED;        /* the jobs in a running state but there isn't a client actively connected to it */
	
	/**
	 * The localized text is for display only. Parse stored values by the JSON name, not by this
	 * string.
	 */
	public String getLocalizedString(){
		return LocalizableEnumUtils.getLocalizedString(this);	
	}
}
