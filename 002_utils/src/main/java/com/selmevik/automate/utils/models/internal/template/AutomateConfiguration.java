/*
 * Read and write contract for application settings: role, engine and job ids, API client timeouts
 * and secret, centralized logging limits, local server name and port, and name resolution, license
 * source and minidump options. Logging, server, timeout and minidump settings also have setters,
 * so they can be changed after construction, while role, ids, API timeouts and secret are
 * read-only here.
 */
package com.selmevik.automate.utils.models.internal.template;

import com.selmevik.automate.utils.utils.SchedulerComponent;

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

    String getApiSecret();

    void setCentralizedLoggingRetention(int centralizedLoggingRetention);

    void setCentralizedLoggingMaxSize(long centralizedLoggingMaxSize);

    void setCentralizedLoggingMaxActiveLines(int centralizedLoggingMaxActiveLines);

    int getServerLocalPort();

    void setServerLocalPort(int serverLocalPort);

    String getServerLocalName();

    void setServerLocalName(String serverLocalName);

    long getNameResolutionTimeout();

    void setNameResolutionTimeout(long nameResolutionTimeout);

    long getNuixLicenseSourceTimeout();

    void setNuixLicenseSourceTimeout(long nuixLicenseSourceTimeout);

    boolean getEnableEngineJavaMinidumps();

    void setEnableEngineJavaMinidumps(boolean enableEngineJavaMinidumps);
}
