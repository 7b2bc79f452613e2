package com.selmevik.workflow.core.execution.workflow;

import com.selmevik.workflow.core.execution.options.switchlicence.LicenceSourceType;

import nuix.Licence;

public interface Engine {

    /**
     * Switches to a licence from the given source with the requested product codes and worker
     * count, and returns it.
     */
    Licence switchLicence(
            String productCodes,
            LicenceSourceType sourceType,
            int sourceId,
            String password,
            int productCodesMode,
            String user,
            String licenceType,
            int workers
    );

    String getMessage();

    void pause();
}
