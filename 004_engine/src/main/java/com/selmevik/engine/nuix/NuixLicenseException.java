/*
 * Checked exception for a failed licence acquisition whose message comes from the SchedulerText
 * bundle: either a fixed text or a formatted text that embeds a caller-supplied detail, with an
 * optional cause.
 */
package com.selmevik.engine.nuix;

import com.selmevik.automate.utils.utils.general.InternationalizationUtils;

public class NuixLicenseException extends Exception {

    private static InternationalizationUtils iu = InternationalizationUtils.getInstance(
            "SchedulerText");

    public NuixLicenseException() {
        super(iu.getString("EngineFactory.NuixLicenceCannotBeAcquired"));
    }

    public NuixLicenseException(Throwable t) {
        super(iu.getString("EngineFactory.NuixLicenceCannotBeAcquired"), t);
    }

    public NuixLicenseException(String message) {
        super(iu.getFormattedString("EngineFactory.NuixLicenceCannotBeAcquiredMessage", message));
    }

    public NuixLicenseException(String message, Throwable t) {
        super(iu.getFormattedString("EngineFactory.NuixLicenceCannotBeAcquiredMessage", message), t);
    }

}
