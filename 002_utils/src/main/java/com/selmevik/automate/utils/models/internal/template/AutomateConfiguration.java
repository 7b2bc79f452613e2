package com.selmevik.automate.utils.models.internal.template;

import com.selmevik.automate.utils.utils.SchedulerComponent;

/**
 * Only the centralized logging enable flag can be set through this interface. Retention, maximum
 * size and active line limits are read-only here.
 */
public interface AutomateConfiguration {

    SchedulerComponent getRole();

    String getEngineId();

    String getJobId();

    boolean getEnableCentralizedLogging();

    int getCentralizedLoggingRetention();

    long getCentralizedLoggingMaxSize();

    int getCentralizedLoggingMaxActiveLines();

    void setEnableCentralizedLogging(boolean centralizedLoggingEnabled);

    long getApiClientConnectionTimeout();

    long getApiClientReadTimeout();
}
