/*
 * Exposes a running Dropwizard application's run id, Java version and Environment, and starts or
 * stops its centralized logging adapter.
 */
package com.selmevik.automate.utils.models.internal.template;

import io.dropwizard.setup.Environment;

public interface AutomateApplication {

    String getRunId();

    String getJavaVersion();

    Environment getEnvironment();

    void startCentralizedLoggingAdapter();

    void stopCentralizedLoggingAdapter();
}
