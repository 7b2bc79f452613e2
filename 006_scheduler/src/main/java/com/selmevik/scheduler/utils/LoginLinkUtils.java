/*
 * Builds and checks signed login links whose token is a Base64 JSON payload joined by a dot to a
 * Base64 HMAC of that encoded payload, keyed by the login-link secret from the settings resource.
 * createLoginLink produces the link. When a link comes back, validateLinkSignature recomputes the
 * HMAC over the first token part, and parsePayload turns that part back into a LoginLinkPayload.
 * isPayloadValid then looks up the user, legal hold and user service to confirm links are still
 * allowed and the link has not expired. getSsoTokenSplit is the shared parser, so signing and
 * checking both depend on the same marker text and dot separator.
 */
package com.selmevik.scheduler.utils;

import com.selmevik.automate.utils.models.api.legalhold.LegalHold;
import com.selmevik.automate.utils.models.api.user.LoginLinkScope;
import com.selmevik.automate.utils.models.api.user.UserAccount;
import com.selmevik.automate.utils.models.internal.user.LoginLinkPayload;
import com.selmevik.automate.utils.models.internal.user.UserService;
import com.selmevik.automate.utils.utils.general.SerializationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.utils.security.SecurityUtils;
import com.selmevik.scheduler.SchedulerApplication;

import java.net.URI;
import java.net.URISyntaxException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class LoginLinkUtils {
    
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(LoginLinkUtils.class);
    
    /**
     * Supplies the settings, users and legal hold resources used for the signing secret and for
     * every lookup below.
     */
    private final SchedulerApplication schedulerApplication;
    
    public LoginLinkUtils(SchedulerApplication schedulerApplication) {
        this.schedulerApplication = schedulerApplication;
    }
    
    public String createLoginLink(String schedulerUrl, LoginLinkPayload linkPayload) throws InvalidKeyException, NoSuchAlgorithmException {
        String payload = SerializationUtils.toJson(linkPayload);
        String encodedPayload = Base64.getEncoder().encodeToString(payload.getBytes());
        byte[] signatureBytes =
                SecurityUtils.computeHmac(encodedPayload, schedulerApplication.getSettingsResource().getLoginLinkKey().getSecret());
        String encodedSignature = Base64.getEncoder().encodeToString(signatureBytes);
        return schedulerUrl + "/#/login?ssotoken=" + encodedPayload + "." + encodedSignature;
    }
    
    public String getUrlFragment(String urlString) throws URISyntaxException {
        URI testUri = new URI(urlString);
        return testUri.getFragment();
    }
    
    /**
     * Applies the same rules as the first isPayloadValid overload, without logging, combined into
     * one boolean. A null flag never equals Boolean.TRUE, so a null silent flag counts as not
     * silent and a null enable flag counts as links disabled.
     */
    public boolean isLoginLinkEnabled(LegalHold legalHold, UserService userService, LoginLinkScope loginLinkScope) {
        boolean isLegalHoldValid = legalHold != null && legalHold.getSilent() != Boolean.TRUE &&
                legalHold.getEnableLoginLinks() == Boolean.TRUE && LegalHold.manageStates.contains(legalHold.getState());
        
        boolean isUserServiceValid = userService != null && userService.getEnabled() == Boolean.TRUE &&
                userService.getEnableLoginLinks() == Boolean.TRUE && userService.getLoginLinkAutoExpireInterval() != null &&
                userService.getLoginLinkAutoExpireInterval() > 0 && userService.getLoginLinkScope() == loginLinkScope;
        
        return isLegalHoldValid && isUserServiceValid;
    }
    
    /**
     * Checks the same rules as isLoginLinkEnabled in the same order, stopping at the first failure
     * and logging which rule failed, so the log shows why a link was refused.
     */
    public boolean isPayloadValid(LegalHold legalHold, UserService userService, LoginLinkScope loginLinkScope) {
        if (legalHold == null) {
            LOGGER.warn("Login link is not valid: Legal Hold is null");
            return false;
        }
        if (legalHold.getSilent() == Boolean.TRUE) {
            LOGGER.warn("Login link is not valid: Legal Hold is Silent");
            return false;
        }
        if (legalHold.getEnableLoginLinks() != Boolean.TRUE) {
            LOGGER.warn("Login link is not valid: Login Links are not enabled in the Legal Hold");
            return false;
        }
        if (!LegalHold.manageStates.contains(legalHold.getState())) {
            LOGGER.warn("Login link is not valid: Legal hold state is not present in managed states");
            return false;
        }
        if (userService == null) {
            LOGGER.warn("Login link is not valid: User service is null");
            return false;
        }
        if (userService.getEnabled() != Boolean.TRUE) {
            LOGGER.warn("Login link is not valid: User service is not enabled");
            return false;
        }
        if (userService.getEnableLoginLinks() != Boolean.TRUE) {
            LOGGER.warn("Login link is not valid: Login Links are not enabled in the User Service");
            return false;
        }
        if (userService.getLoginLinkAutoExpireInterval() == null) {
            LOGGER.warn("Login link is not valid: User Service Login Link Auto Expire Interval is null");
            return false;
        }
        if (userService.getLoginLinkAutoExpireInterval() <= 0) {
            LOGGER.warn("Login link is not valid: User Service Login Link Auto Expire Interval is not greater than 0");
            return false;
        }
        if (userService.getLoginLinkScope() != loginLinkScope) {
            LOGGER.warn("Login link is not valid: Link login scope is different than User Service login scope");
            return false;
        }
        return true;
    }
    
    /**
     * Checks only the link's content; the signature is checked separately by
     * validateLinkSignature. The user must exist and have an email, and the user service comes
     * from the user account rather than from the payload.
     */
    public boolean isPayloadValid(LoginLinkPayload linkPayload, boolean ignoreExpiration) {
        UserAccount userAccount = schedulerApplication.getUsersResource().getUser(linkPayload.getUserId());
        if (userAccount == null) {
            LOGGER.warn("Login link is not valid: User Account is null");
            return false;
        }
        if (!userAccount.hasEmail()) {
            LOGGER.warn("Login link is not valid: User Account does not have email");
            return false;
        }
        
        LegalHold legalHold = schedulerApplication.getLegalHoldResource().getLegalHold(linkPayload.getLegalHoldId());
        UserService userService = schedulerApplication.getUsersResource().getUserService(userAccount.getUserServiceId());
        
        // Passing this guarantees userService is non-null with a positive interval, which the age
        // calculation below relies on.
        if (!isPayloadValid(legalHold, userService, linkPayload.getScope())) {
            LOGGER.warn("Login link is not valid: Link failed payload validation");
            return false;
        }
        
        // This subtraction assumes createdDate holds epoch milliseconds; the UTC zone does not
        // change the value getMillis returns.
        long linkAge = DateTime.now(DateTimeZone.UTC).getMillis() - linkPayload.getCreatedDate();
        // The interval is in minutes and is widened to long before multiplying. Example: 30 gives
        // 30*60*1000 = 1,800,000 ms, so a link aged 1,800,000 ms or more is rejected unless
        // ignoreExpiration is true.
        long allowedAge = ((long) userService.getLoginLinkAutoExpireInterval()) * 60 * 1000;
        if (!ignoreExpiration && linkAge >= allowedAge) {
            LOGGER.warn("Login link is not valid: Link age " + linkAge + " is greater than the allowed age " + allowedAge);
            return false;
        }
        
        return true;
    }
    
    /**
     * Decodes only the payload part and does not verify the signature. A malformed link throws
     * from getSsoTokenSplit or the Base64 decoder instead of returning null.
     */
    public LoginLinkPayload parsePayload(String loginLink) {
        String[] ssoTokenSplit = getSsoTokenSplit(loginLink);
        String payload = new String(Base64.getDecoder().decode(ssoTokenSplit[0]));
        return SerializationUtils.fromJson(payload, LoginLinkPayload.class);
    }
    
    /**
     * Any exception from a malformed link, such as a missing marker, a missing dot or bad Base64,
     * is logged and leaves valid false, so this method returns false instead of throwing.
     */
    public boolean validateLinkSignature(String loginLink) {
        boolean valid = false;
        try {
            String[] ssoTokenSplit = getSsoTokenSplit(loginLink);
            String encodedPayload = ssoTokenSplit[0];
            byte[] signatureBytes = Base64.getDecoder().decode(ssoTokenSplit[1]);
            valid = SecurityUtils.validateHmac(
                    signatureBytes, encodedPayload, schedulerApplication.getSettingsResource().getLoginLinkKey().getSecret());
        } catch (Exception e) {
            LOGGER.error("Error validating sso link", e);
        }
        if (!valid) {
            LOGGER.error("Link signature is not valid");
        }
        return valid;
    }
    
    /**
     * Takes the text after the first marker and splits it on dots: index 0 is the encoded payload
     * and index 1 is the signature. Without the marker the first split has one element, and [1]
     * throws ArrayIndexOutOfBoundsException.
     */
    public String[] getSsoTokenSplit(String loginLink) {
        return loginLink.split("/#/login\\?ssotoken=")[1].split("\\.");
    }
}
