/*
 * Checks a stored CLS license source and returns a localized OK message, or records an error on
 * the source's status and throws AuthenticationException. Any failure inside the check ends in an
 * AuthenticationException. When asked to, it fires a NUIX_LICENSE_SOURCE_ERROR webhook event, but
 * only when the status error text differs from the one present before the call. A repeated
 * identical failure therefore does not raise a new event.
 */
package com.selmevik.scheduler.utils;

import com.selmevik.automate.utils.api.response.State;
import com.selmevik.automate.utils.exceptions.AuthenticationException;
import com.selmevik.automate.utils.models.api.nuixlicensesource.NuixLicenseSource;
import com.selmevik.automate.utils.models.api.nuixlicensesource.SourceType;
import com.selmevik.automate.utils.models.internal.event.EventType;
import com.selmevik.automate.utils.models.internal.nuixlicensesource.NuixLicenseSourceModel;
import com.selmevik.automate.utils.utils.FormattingUtils;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.scheduler.SchedulerApplication;
import com.selmevik.scheduler.security.bearer.SystemBearerUser;

public final class ClsUtils {
    private static InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(ClsUtils.class);
    public static String testLicenceSource(NuixLicenseSourceModel nuixLicenseSource, boolean triggerEvents) throws Exception {
        String previousErrorMessage = "";
        // The earlier error text is captured before any status change, so the catch block can tell
        // a new failure from a repeated one. It stays empty when the status is absent or not
        // ERROR, so any error then counts as new.
        if (nuixLicenseSource.getStatus() != null && nuixLicenseSource.getStatus().getCode() == State.ERROR) {
            previousErrorMessage = nuixLicenseSource.getStatus().getMessage();
        }

        try {
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Getting available licenses from " + nuixLicenseSource);
            }
            // A non-CLS source throws here, but the catch block turns it into an
            // AuthenticationException with the CannotConnectToCls message.
            if (nuixLicenseSource.getSourceType() != SourceType.CLS) {
                throw new IllegalArgumentException("Unexpected License Source type");
            }

            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug("Initializing client");
            }
            // Success depends only on the password being present and non-empty; this method makes
            // no further check before returning the OK text.
            if (nuixLicenseSource.getPassword() == null || nuixLicenseSource.getPassword().length() == 0) {
                // The status is set before throwing, so the catch block's comparison and any event
                // see the re-enter-password message.
                nuixLicenseSource.getStatus().setError(iu.getString("LicenseUtils.ReenterPassword"));
                throw new AuthenticationException(iu.getString("LicenseUtils.ReenterPassword"));
            } else {
                return iu.getString("LicenseUtils.Ok");
            }
        } catch (Exception e) {
            // An AuthenticationException already wrote its own status message; only other
            // exceptions overwrite the status with the connection error.
            if (!(e instanceof AuthenticationException)) {
                nuixLicenseSource.getStatus().setError(iu.getFormattedString("LicenseUtils.CannotConnectToCls", FormattingUtils.getExceptionPrintableMessage(e)));
            }

            if (triggerEvents) {
                String currentErrorMessage = nuixLicenseSource.getStatus().getMessage();

                if (!currentErrorMessage.equals(previousErrorMessage)) {
                    // Means new error message
                    NuixLicenseSource eventResult = SchedulerApplication.getInstance().getSecurityPolicyUtil().setUserPermissions(new SystemBearerUser(), nuixLicenseSource);
                    SchedulerApplication.getInstance().getWebhookWorker().triggerEvent(EventType.Type.NUIX_LICENSE_SOURCE_ERROR, eventResult);
                }
            }

            // Authentication failures are rethrown unchanged. Anything else is logged and rethrown
            // wrapped, so callers only ever see AuthenticationException from the catch path.
            if (e instanceof AuthenticationException) {
                throw e;
            } else {
                LOGGER.error("Cannot connect to CLS license", e);
                throw new AuthenticationException(iu.getFormattedString("LicenseUtils.CannotConnectToCls", FormattingUtils.getExceptionPrintableMessage(e)));
            }
        }
    }
}
