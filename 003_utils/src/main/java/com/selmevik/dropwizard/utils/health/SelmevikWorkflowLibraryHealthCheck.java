package com.selmevik.dropwizard.utils.health;

import com.codahale.metrics.health.HealthCheck;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;

/**
 * Always reports healthy, whatever the library's state, because check() inspects nothing.
 */
public class SelmevikWorkflowLibraryHealthCheck extends HealthCheck {
    private final static LoggerWrapper LOGGER = LogManagerUtils.getLogger(SelmevikWorkflowLibraryHealthCheck.class);
    private InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");
  
    @Override
    protected Result check() throws Exception {
    	// Declared to throw, but this body never does, so it always yields the healthy result.
    	return Result.healthy();
    }

}
