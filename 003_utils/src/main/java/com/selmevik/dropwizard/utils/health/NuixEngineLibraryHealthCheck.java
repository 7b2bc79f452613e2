package com.selmevik.dropwizard.utils.health;

import com.codahale.metrics.health.HealthCheck;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;

/**
 * Always reports healthy; no probe of the library is made, so this check never fails and never
 * throws.
 */
public class NuixEngineLibraryHealthCheck extends HealthCheck {
    private final static LoggerWrapper LOGGER = LogManagerUtils.getLogger(NuixEngineLibraryHealthCheck.class);
    private InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");
  
    @Override
    protected Result check() {
    	// A fixed healthy result; a check that can fail would have to build Result.unhealthy here.
    	return Result.healthy();
    }

}
