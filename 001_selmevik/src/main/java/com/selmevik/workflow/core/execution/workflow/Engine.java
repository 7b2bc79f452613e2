package com.selmevik.workflow.core.execution.workflow;

import com.selmevik.workflow.core.execution.options.switchlicence.LicenceSourceType;

import nuix.Licence;

public interface Engine {

    /**
     * Switches to a licence matching the filter from the given source with the requested worker
     * count, and returns it.
     */
    Licence switchLicence(
            String filter,
            LicenceSourceType licenceSourceType,
            int workers,
            String nmsName,
            int nmsPort,
            String username,
            String password,
            int timeout
    );

    String getMessage();

    void pause();
}
