/*
 * Serves the /v1/users endpoints that sign users in and out and tell the UI what each user may do.
 * Password logins are routed by scope to UMS, LDAP or configured internal credentials. OIDC logins
 * run through a redirect, a provider callback and a nonce exchange. Legal-hold login links are
 * issued, consumed and refreshed against a shared in-memory set of active link fragments. Attempts
 * and outcomes go to the audit log and to webhooks, and successful logins end in registerUser on
 * the bearer authenticator. Utilization pings are merged per user under a lock and stored as
 * hourly slices, and getUserFeatures turns policy permissions into UI features.
 */
package com.selmevik.scheduler.resources;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.selmevik.automate.utils.api.internal.permission.Permission;
import com.selmevik.automate.utils.api.response.ResponseStatus;
import com.selmevik.automate.utils.api.response.TranslationResponseStatus;
import com.selmevik.automate.utils.exceptions.AuthenticationException;
import com.selmevik.automate.utils.licence.ModuleType;
import com.selmevik.automate.utils.licence.services.Edition;
import com.selmevik.automate.utils.licence.services.LicenceInfo;
import com.selmevik.automate.utils.models.api.audit.AuditEvent;
import com.selmevik.automate.utils.models.api.legalhold.LegalHold;
import com.selmevik.automate.utils.models.api.securitypolicy.Identifier;
import com.selmevik.automate.utils.models.api.securitypolicy.SecurityPolicy;
import com.selmevik.automate.utils.models.api.user.LoginAttempt;
import com.selmevik.automate.utils.models.api.user.LoginFailure;
import com.selmevik.automate.utils.models.api.user.LoginLinkScope;
import com.selmevik.automate.utils.models.api.user.Logout;
import com.selmevik.automate.utils.models.api.user.Nonce;
import com.selmevik.automate.utils.models.api.user.PasswordAuthenticationSubmission;
import com.selmevik.automate.utils.models.api.user.SystemApiKeyAuthenticationSubmission;
import com.selmevik.automate.utils.models.api.user.UserAccount;
import com.selmevik.automate.utils.models.api.user.UserSession;
import com.selmevik.automate.utils.models.internal.event.EventType;
import com.selmevik.automate.utils.models.internal.processingjob.JobDetailsModel;
import com.selmevik.automate.utils.models.internal.smtp.EmailType;
import com.selmevik.automate.utils.models.internal.smtp.SmtpEmailModel;
import com.selmevik.automate.utils.models.internal.smtp.SmtpServerModel;
import com.selmevik.automate.utils.models.internal.user.ErrorModel;
import com.selmevik.automate.utils.models.internal.user.LoginLinkPayload;
import com.selmevik.automate.utils.models.internal.user.OidcUserService;
import com.selmevik.automate.utils.models.internal.user.UserService;
import com.selmevik.automate.utils.security.policies.ApplicationFeatures;
import com.selmevik.automate.utils.security.policies.BuiltInPrincipalIdentifiers;
import com.selmevik.automate.utils.security.policies.BuiltInScopeIdentifiers;
import com.selmevik.automate.utils.security.policies.IdentifierType;
import com.selmevik.automate.utils.utilization.Activity;
import com.selmevik.automate.utils.utilization.ActivityDetails;
import com.selmevik.automate.utils.utilization.ActivityType;
import com.selmevik.automate.utils.utilization.User;
import com.selmevik.automate.utils.utils.general.ExceptionUtils;
import com.selmevik.automate.utils.utils.general.InternationalizationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.utils.responsecache.CacheException;
import com.selmevik.automate.utils.utils.responsecache.CacheKey;
import com.selmevik.automate.utils.utils.responsecache.ResponseCache;
import com.selmevik.dropwizard.utils.security.bearer.ApiBearerUser;
import com.selmevik.dropwizard.utils.security.bearer.BearerUser;
import com.selmevik.licence.services.LicenceSession;
import com.selmevik.scheduler.SchedulerApplication;
import com.selmevik.scheduler.SchedulerConfiguration;
import com.selmevik.scheduler.security.AuthType;
import com.selmevik.scheduler.security.bearer.BearerUserToken;
import com.selmevik.scheduler.security.bearer.LoginLinkBearerUser;
import com.selmevik.scheduler.security.internal.Credential;
import com.selmevik.scheduler.security.internal.InternalBearerUser;
import com.selmevik.scheduler.security.ldap.LdapClient;
import com.selmevik.scheduler.security.oidc.OidcUserServiceClient;
import com.selmevik.scheduler.security.oidc.generic.OidcBearerUser;
import com.selmevik.scheduler.security.oidc.microsoft.MicrosoftOidcUserServiceClient;
import com.selmevik.scheduler.security.oidc.microsoft.MicrosoftUserService;
import com.selmevik.scheduler.security.oidc.microsoft.OidcMicrosoftBearerUser;
import com.selmevik.scheduler.security.ums.UmsUtil;
import com.selmevik.scheduler.utils.HttpAddressUtils;
import com.selmevik.scheduler.utils.LoginLinkUtils;
import com.selmevik.scheduler.workers.EmailWorker;
import com.unboundid.ldap.sdk.LDAPException;

import io.dropwizard.auth.Auth;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.enums.SecuritySchemeIn;
import io.swagger.v3.oas.annotations.enums.SecuritySchemeType;
import io.swagger.v3.oas.annotations.media.ArraySchema;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;
import io.swagger.v3.oas.annotations.security.SecurityScheme;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.annotation.security.PermitAll;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.FormParam;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.UriBuilder;
import javax.ws.rs.core.UriInfo;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.skife.jdbi.v2.exceptions.StatementException;

@SecurityScheme(
    type = SecuritySchemeType.APIKEY,
    in = SecuritySchemeIn.HEADER,
    name = "Bearer_Token",
    paramName = "Authorization",
    description = "**Bearer** followed by token, for example:\n\n"
            + "`Bearer bf46c49d-986a-b3bf4dd8582e:clOd6StgcRADPVpeGK`\n\n")
@Path("/v1/users")
public class UserResource {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(UserResource.class);
    /**
     * Localized messages come from the SchedulerText bundle. Keys such as
     * UserResource.InvalidLoginLink feed both the audit event text and the webhook failure
     * reasons, so a renamed key has to be renamed in the bundle as well.
     */
    private InternationalizationUtils iu = InternationalizationUtils.getInstance("SchedulerText");
    private SchedulerApplication schedulerApplication;
    private SchedulerConfiguration schedulerConfiguration;
    /**
     * Holds the open utilization activity for each hashed user id, at most one per id. It is a
     * plain HashMap, so every read and write goes through synchronized(userActivities) in
     * trackUserUtilization, handleUtilizationUserLogOut and handleUtilizationShutdown. Any new
     * code that touches the map must take the same lock.
     */
    private Map<String, ActivityDetails> userActivities;
    /**
     * Creates login links, parses their payloads and checks their signatures and payload validity.
     * Every login-link method in this class delegates these steps to it.
     */
    private final LoginLinkUtils loginLinkUtils;
    /**
     * URL fragments of login links that can still be used. A fragment is added when a link is
     * issued, in createLegalHoldLoginLink or refreshLoginLink. It is removed when the link is
     * used, when it is refreshed, or when the expiry worker finds it invalid, which makes each
     * link single-use. The concurrent key set lets request threads and the scheduled worker change
     * it without extra locking. It rejects null elements.
     */
    private final Set<String> loginLinks;

    /**
     * Wires the resource to the application and configuration and starts the expiry worker at
     * once. For that reason schedulerApplication.getScheduledExecutorService() must already return
     * a running executor when this constructor runs. The active-link set is created empty here and
     * lives only in memory. A new instance therefore knows none of the links issued before it, and
     * such links can only reach the signature checks in authenticateWithLoginLink.
     */
    public UserResource(final SchedulerApplication schedulerApplication, SchedulerConfiguration schedulerConfiguration) {
        this.schedulerApplication = schedulerApplication;
        this.schedulerConfiguration = schedulerConfiguration;
        this.userActivities = new HashMap<>();
        this.loginLinkUtils = new LoginLinkUtils(schedulerApplication);
        this.loginLinks = ConcurrentHashMap.newKeySet();
        initializeLoginLinkExpireWorker();
    }

    /**
     * Drops every active fragment whose parsed payload fails isPayloadValid(payload, false). The
     * first run happens immediately and later runs follow every 60 seconds. scheduleWithFixedDelay
     * counts the delay from the end of one run to the start of the next, so runs never overlap. If
     * a run throws, for example because an entry cannot be parsed, the executor suppresses all
     * later runs.
     */
    public void initializeLoginLinkExpireWorker() {
        schedulerApplication.getScheduledExecutorService().scheduleWithFixedDelay(() -> {
            loginLinks.removeIf(loginLink -> {
                LoginLinkPayload linkPayload = loginLinkUtils.parsePayload(loginLink);
                return !loginLinkUtils.isPayloadValid(linkPayload, false);
            });
        }, 0, 60, TimeUnit.SECONDS);
    }

    /**
     * Builds the URL a legal-hold custodian is sent, choosing among three forms. Users of a
     * Microsoft user service get a link that starts an OIDC login on that service. Otherwise, when
     * login links are enabled for this hold, service and the LEGAL_HOLD scope, a signed single-use
     * link is made and its fragment is registered as active. In every remaining case, including a
     * signing failure, a plain URL to the navigation target is returned.
     */
    public String createLegalHoldLoginLink(UserAccount userAccount, LegalHold legalHold, String navigationUrl) {
        final UserService userService = schedulerApplication.getUsersResource().getUserService(userAccount.getUserServiceId());
        if (userService instanceof MicrosoftUserService) {
            // URLEncoder uses form encoding. Example: a service named "Corp Users" and
            // navigationUrl "holds/7" give schedulerUrl +
            // "/#/?oidcScope=Corp+Users&redirectUrl=holds%2F7". OidcRedirect in
            // authenticateWithLoginLink carries the same pair of values: the service name and the
            // redirect target.
            return legalHold.getSchedulerUrl()
                    + "/#/?oidcScope="
                    + URLEncoder.encode(userService.getName(), StandardCharsets.UTF_8)
                    + "&redirectUrl="
                    + URLEncoder.encode(navigationUrl, StandardCharsets.UTF_8);
        }
        
        if (loginLinkUtils.isLoginLinkEnabled(legalHold, userService, LoginLinkScope.LEGAL_HOLD)) {
            // The payload ties the link to one user id, one legal hold id and the LEGAL_HOLD
            // scope. The redirect URL is stored in the payload, and authenticateWithLoginLink
            // hands it back after a successful login.
            LoginLinkPayload linkPayload = new LoginLinkPayload(
                    userAccount.getId(), legalHold.getId(), LoginLinkScope.LEGAL_HOLD);
            linkPayload.setRedirectUrl(navigationUrl);

            try {
                String loginLink = loginLinkUtils.createLoginLink(legalHold.getSchedulerUrl(), linkPayload);
                // Only the fragment is remembered, and authenticateWithLoginLink and
                // refreshLoginLink look links up by the same getUrlFragment result. The fragment
                // is added only after createLoginLink succeeds, so a link that failed to build is
                // never marked active.
                loginLinks.add(loginLinkUtils.getUrlFragment(loginLink));
                
                return loginLink;
            } catch (InvalidKeyException | NoSuchAlgorithmException | URISyntaxException e) {
                // Signing and URI errors are only logged. The method then falls through to the
                // plain URL below instead of failing the caller.
                LOGGER.error("Failed to create login link", e);
            }
        }
        return legalHold.getSchedulerUrl() + "/#/" + navigationUrl;
    }

    /**
     * Exchanges a login link for a session or for an OIDC redirect. To succeed, the link must be
     * well formed, be present in loginLinks, belong to an enabled user and pass
     * isPayloadValid(payload, false); removing it from loginLinks consumes it. A link that fails
     * those checks but still has a valid signature and an enabled owner gets 404. That 404 carries
     * loginLinkExpired when isPayloadValid(payload, true) holds and loginLinkNoLongerValid
     * otherwise. Everything else, including any exception, ends in the shared 401 loginLinkInvalid
     * path at the bottom.
     */
    @Operation(
            tags = "Security",
            operationId = "AuthenticateWithLoginLink",
            summary = "Authenticate With Login Link",
            description = "Authenticate user with a login link",
            responses = {
                    @ApiResponse(
                            description = "The user session",
                            content = @Content(
                                    schema = @Schema(implementation = UserSession.class)
                            )
                    ),
                    @ApiResponse(
                            responseCode = "401",
                            description = "Invalid login link, or user is not authorized to use this application"
                    ),
                    @ApiResponse(
                            responseCode = "404",
                            description = "Login link was not be found"
                    ),
                    @ApiResponse(
                            responseCode = "500",
                            description = "Error communicating with the authentication server"
                    )
            }
    )
    @POST
    @Path("/loginLink")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response authenticateWithLoginLink(
            @Parameter(hidden = true) @Context HttpServletRequest request,
            String loginLink) {
        // The body arrives as a JSON string literal, so its surrounding quotes are stripped to get
        // the bare link. replace removes every double quote in the string, not only the outer
        // pair.
        loginLink = loginLink.replace("\"", "");
        LOGGER.info("Received request to authenticate login link");
        // This single id ties together every audit entry and webhook event of the attempt. On
        // success it also becomes the session id of the registered user.
        String sessionId = UUID.randomUUID().toString();
        try {
            LoginAttempt loginAttempt = new LoginAttempt(
                    "LoginLink", 
                    "LoginLink", 
                    "N/A", sessionId);
            // The attempt is announced before anything is parsed, so even a malformed link
            // produces AUTH_LOGIN_ATTEMPTED. A success or failure event follows in every case
            // except the Microsoft redirect, which returns with neither.
            schedulerApplication.getWebhookWorker().triggerEvent(
                    EventType.Type.AUTH_LOGIN_ATTEMPTED, loginAttempt, "N/A");
            
            // Parse payload from URL; if there is an encoding problem, there is a value 
            // missing from the link and it cannot possibly be valid.
            boolean formatValid = true;
            // The audit entry records only element 0 of getSsoTokenSplit, not the whole link. If
            // splitting throws, the raw link is recorded instead. In that case formatValid is
            // false, which skips every later check and sends the request to the 401 path.
            String auditLoginLink = loginLink;
            try {
                String[] ssoTokenSplit = loginLinkUtils.getSsoTokenSplit(loginLink);
                auditLoginLink = ssoTokenSplit[0];
            } catch (Exception e) {
                LOGGER.error("Exception parsing login link", e);
                formatValid = false;
            }
            
            schedulerApplication.getAuditLogDao().addAuditEvent(new AuditEvent(
                    UUID.randomUUID().toString(),
                    sessionId,
                    DateTime.now(DateTimeZone.UTC).getMillis(),
                    "N/A",
                    EventType.Type.AUTH_LOGIN_ATTEMPTED,
                    iu.getFormattedString("UserResource.LoginLink", auditLoginLink),
                    (request!=null) ? request.getRemoteAddr() : "N/A"));
            
            // userDisabled carries over from the active-link branch into the signature branch
            // below. Once a disabled owner has been seen, the signature branch is skipped, so the
            // reply is the generic 401 rather than a 404 that describes the link.
            boolean userDisabled = false;
            if (formatValid) {
                String linkFragment = null;
                try {
                    // If the fragment cannot be read, linkFragment stays null. The concurrent key
                    // set throws NullPointerException on remove(null), and the outer catch turns
                    // that into the 401 path.
                    linkFragment = loginLinkUtils.getUrlFragment(loginLink);
                } catch (URISyntaxException e) {
                    LOGGER.error("Invalid link fragment", e);
                }
                // remove both tests and consumes the link: a second request with the same link
                // finds nothing here and can at best reach the 404 answers below. The link is
                // consumed before the user and payload checks run, so a failure after this point
                // also uses it up.
                if (loginLinks.remove(linkFragment)) {
                    // Link was still active, check if payload is valid
                    LoginLinkPayload linkPayload = loginLinkUtils.parsePayload(loginLink);
                    
                    // The payload's user id is looked up afresh, so the account as it stands now
                    // is used, not as it was when the link was issued.
                    UserAccount userAccount = schedulerApplication.getUsersResource().getUser(linkPayload.getUserId());
                    // A false result from getUserAndServiceIsEnabled stops the session from being
                    // issued here. It also blocks the signature branch below through userDisabled.
                    userDisabled = !schedulerApplication.getUsersResource().getUserAndServiceIsEnabled(userAccount);
                    
                    // With false as the second argument, this is the same test the expiry worker
                    // applies. A link the worker would purge is therefore refused here too.
                    if (loginLinkUtils.isPayloadValid(linkPayload, false)) {
                        String redirectUrl = linkPayload.getRedirectUrl();
                        if (!userDisabled) {
                            UserService userService = schedulerApplication.getUsersResource().getUserService(userAccount.getUserServiceId());
                            // A Microsoft user service gets no session from the link. The reply is
                            // an OidcRedirect naming the service and the redirect target. The link
                            // has already been removed from loginLinks and cannot be used again.
                            if (userService instanceof MicrosoftUserService) {
                                // Microsoft users are sent to the OIDC login of their user service
                                OidcRedirect oidcRedirect = new OidcRedirect(userService.getName());
                                oidcRedirect.setRedirectUrl(redirectUrl);
                                
                                return Response
                                        .status(Response.Status.OK)
                                        .entity(oidcRedirect)
                                        .build();
                            }

                            // LoginLinkBearerUser wraps the stored account. Setting the attempt's
                            // session id before registerUser keeps the session and its audit
                            // entries under the same id.
                            BearerUser user = new LoginLinkBearerUser(userAccount);
                            user.setSessionId(sessionId);

                            UserSession userSession = schedulerApplication.getBearerAuthenticator().registerUser(user);
                            // The payload's redirect URL is returned inside the session, next to
                            // the token.
                            userSession.setRedirectUrl(redirectUrl);

                            schedulerApplication.getAuditLogDao().addAuditEvent(new AuditEvent(
                                    UUID.randomUUID().toString(), 
                                    sessionId, 
                                    DateTime.now(DateTimeZone.UTC).getMillis(), 
                                    user.getName(), 
                                    EventType.Type.AUTH_LOGIN_SUCCESSFUL, 
                                    "", 
                                    (request!=null)?request.getRemoteAddr():"N/A"));
                            
                            // A fresh LoginAttempt is built for the success event so that it
                            // carries the resolved user name, where the first one had "N/A".
                            loginAttempt = new LoginAttempt(
                                    "LoginLink", 
                                    "LoginLink", 
                                    user.getName(), sessionId);
                            schedulerApplication.getWebhookWorker().triggerEvent(
                                    EventType.Type.AUTH_LOGIN_SUCCESSFUL, loginAttempt, user.getName());

                            return Response
                                    .status(Response.Status.OK)
                                    .type(MediaType.APPLICATION_JSON_TYPE)
                                    .entity(userSession)
                                    .build();
                        }
                    } else {
                        LOGGER.warn("Login link is not valid");
                    }
                } else {
                    LOGGER.warn("Login link is not valid: Link was not found in list of active links");
                }
                // This is reached when the link was not active, when its payload failed, or after
                // an exception-free pass where the owner was enabled but the payload was invalid.
                // validateLinkSignature does not consult loginLinks, so a correctly signed link
                // that was already used or purged still arrives here.
                if (!userDisabled && loginLinkUtils.validateLinkSignature(loginLink)) {
                    LoginLinkPayload linkPayload = loginLinkUtils.parsePayload(loginLink);
                    
                    UserAccount userAccount = schedulerApplication.getUsersResource().getUser(linkPayload.getUserId());
                    // The owner is looked up again because the first branch may not have run. A
                    // disabled owner here leads straight to the 401 path.
                    userDisabled = !schedulerApplication.getUsersResource().getUserAndServiceIsEnabled(userAccount);
                    // Example: a link whose fragment the expiry worker removed, but whose payload
                    // passes with true, is answered 404 loginLinkExpired. A payload that fails
                    // this test as well is answered 404 loginLinkNoLongerValid. Both answers write
                    // their own audit entry and webhook event.
                    if (!userDisabled) {
                        // Payload signature is valid; determine why login link is invalid
                        if (loginLinkUtils.isPayloadValid(linkPayload, true)) {
                            // Link has expired
                            schedulerApplication.getAuditLogDao().addAuditEvent(new AuditEvent(
                                    UUID.randomUUID().toString(), 
                                    sessionId, 
                                    DateTime.now(DateTimeZone.UTC).getMillis(), 
                                    "N/A", 
                                    EventType.Type.AUTH_LOGIN_FAILED, 
                                    iu.getString("UserResource.ExpiredLoginLink"), 
                                    (request!=null) ? request.getRemoteAddr() : "N/A"));
                            LoginFailure loginFailure = new LoginFailure(
                                    "LoginLink", 
                                    "LoginLink", 
                                    "N/A", sessionId, iu.getString("UserResource.ExpiredLoginLink"));
                            schedulerApplication.getWebhookWorker().triggerEvent(
                                    EventType.Type.AUTH_LOGIN_FAILED, loginFailure, "N/A");
                            return ExceptionUtils.toResponse("loginLinkExpired", Response.Status.NOT_FOUND);
                        } else {
                            schedulerApplication.getAuditLogDao().addAuditEvent(new AuditEvent(
                                    UUID.randomUUID().toString(), 
                                    sessionId, 
                                    DateTime.now(DateTimeZone.UTC).getMillis(), 
                                    "N/A", 
                                    EventType.Type.AUTH_LOGIN_FAILED, 
                                    iu.getString("UserResource.LoginLinkNoLongerValid"), 
                                    (request!=null) ? request.getRemoteAddr() : "N/A"));

                            LoginFailure loginFailure = new LoginFailure(
                                    "LoginLink", 
                                    "LoginLink", 
                                    "N/A", sessionId, 
                                    iu.getString("UserResource.LoginLinkNoLongerValid"));
                            schedulerApplication.getWebhookWorker().triggerEvent(
                                    EventType.Type.AUTH_LOGIN_FAILED, loginFailure, "N/A");
                            return ExceptionUtils.toResponse("loginLinkNoLongerValid", Response.Status.NOT_FOUND);
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception from parsing, lookup or session registration is only logged. Control
            // then continues to the shared failure path, so the caller sees the same 401 as for a
            // bad link.
            LOGGER.error("Cannot authenticate with login link", e);
        }
        // Shared 401 ending for malformed links, disabled owners, unsigned links and exceptions.
        // The reason text is always UserResource.InvalidLoginLink.
        schedulerApplication.getAuditLogDao().addAuditEvent(new AuditEvent(
                UUID.randomUUID().toString(), 
                sessionId, 
                DateTime.now(DateTimeZone.UTC).getMillis(), 
                "N/A", 
                EventType.Type.AUTH_LOGIN_FAILED, 
                iu.getString("UserResource.InvalidLoginLink"), 
                (request!=null) ? request.getRemoteAddr() : "N/A"));
        LoginFailure loginFailure = new LoginFailure(
                "LoginLink", 
                "LoginLink", 
                "N/A", sessionId, iu.getString("UserResource.InvalidLoginLink"));
        schedulerApplication.getWebhookWorker().triggerEvent(
                EventType.Type.AUTH_LOGIN_FAILED, loginFailure, "N/A");
        return ExceptionUtils.toResponse("loginLinkInvalid", Response.Status.UNAUTHORIZED);
    }
    
    /**
     * Replaces a login link with a new one and emails it to the link's user. The old link must
     * carry a valid signature, or the answer is 401. Its payload must pass isPayloadValid(payload,
     * true), or the answer is 404. The old fragment is removed before the payload test, so even a
     * refused refresh retires the old link. The owner must be enabled and the legal hold's SMTP
     * server must exist. The new link is registered as active before the email is queued.
     */
    @Operation(
            tags = "Security",
            operationId = "RefreshLoginLink",
            summary = "Refresh Login Link",
            description = "Refresh and email a new login link to user",
            responses = {
                    @ApiResponse(
                            responseCode = "200",
                            description = "Login link refreshed and emailed to user"
                    ),
                    @ApiResponse(
                            responseCode = "401",
                            description = "Invalid login link, or user is not authorized to use this application"
                    ),
                    @ApiResponse(
                            responseCode = "404",
                            description = "Could not find smtpServer used to send refreshed login link"
                    ),
                    @ApiResponse(
                            responseCode = "500",
                            description = "Error communicating with the authentication server"
                    )
            }
    )
    @POST
    @Path("/loginLink/refresh")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response refreshLoginLink(String loginLink) {
        loginLink = loginLink.replace("\"", "");
        LOGGER.info("Received request to refresh login link");
        // The signature is checked before anything else, so an unsigned or altered link never
        // touches loginLinks or the user lookups.
        if (!loginLinkUtils.validateLinkSignature(loginLink)) {
            return ExceptionUtils.toResponse("loginLinkInvalid", Response.Status.UNAUTHORIZED);
        }
        // Remove the login link already sent
        String linkFragment = null;
        try {
            linkFragment = loginLinkUtils.getUrlFragment(loginLink);
        } catch (URISyntaxException e) {
            LOGGER.error("Invalid link fragment", e);
        }
        // Dropping the old fragment before a replacement is made means a refresh never leaves both
        // the old and the new link of this chain active.
        loginLinks.remove(linkFragment);
        
        LoginLinkPayload linkPayload = loginLinkUtils.parsePayload(loginLink);
        // The second argument true is the same test authenticateWithLoginLink uses to call a link
        // expired rather than no longer valid. A payload failing it cannot be refreshed and gets
        // 404 loginLinkNoLongerValid.
        if (!loginLinkUtils.isPayloadValid(linkPayload, true)) {
            return ExceptionUtils.toResponse("loginLinkNoLongerValid", Response.Status.NOT_FOUND);
        }
        
        // The legal hold named in the payload supplies both the SMTP server and the scheduler URL
        // for the new link.
        LegalHold legalHold = schedulerApplication.getLegalHoldResource().getLegalHold(linkPayload.getLegalHoldId());
        try {
            UserAccount userAccount = schedulerApplication.getUsersResource().getUser(linkPayload.getUserId());
            if (!schedulerApplication.getUsersResource().getUserAndServiceIsEnabled(userAccount)) {
                // Thrown rather than returned so that it reaches the shared catch below and
                // becomes a failedToRefreshLoginLink response.
                throw new IllegalStateException("User is not active");
            }
            
            SmtpServerModel smtpServerModel = schedulerApplication.getSmtpServerResource().getSmtpServer(legalHold.getSmtpServerId());
            if (smtpServerModel == null) {
                // The double-brace HashMap is an anonymous subclass whose initializer puts
                // smtpServerId into the error's parameters.
                return ExceptionUtils.toResponse("cannotFindSmtpServer", new HashMap<String, String>() {{
                    put("smtpServerId", legalHold.getSmtpServerId());
                }}, Response.Status.NOT_FOUND);
            }
            
            LoginLinkPayload refreshedPayload = new LoginLinkPayload(linkPayload);
            SmtpEmailModel emailModel = new SmtpEmailModel(legalHold.getSmtpServerId());
            emailModel.setType(EmailType.LOGIN_LINK_REFRESH);
            // The subject is a fixed prefix followed by the email type's toString. The sender
            // comes from the SMTP server and the recipient from the account.
            emailModel.setSubject("Automate - " + EmailType.LOGIN_LINK_REFRESH.toString());
            emailModel.setFrom(smtpServerModel.getFrom());
            emailModel.setTo(userAccount.getEmail());
            
            String refreshedLoginLink = loginLinkUtils.createLoginLink(legalHold.getSchedulerUrl(), refreshedPayload);
            // The new fragment is registered before sending, so the link is already usable when
            // the email arrives.
            loginLinks.add(loginLinkUtils.getUrlFragment(refreshedLoginLink));
            String emailDescription = iu.getFormattedString("EmailResource.LoginLinkRefreshed", userAccount.getEmail());
            emailModel.setHtmlFormat(true);
            // The HTML body is rendered from the shared email template, using the localized
            // description and the link itself.
            emailModel.setMessage(EmailWorker.buildTemplateHtmlMessage(null, emailModel, emailDescription, refreshedLoginLink));
            
            schedulerApplication.getEmailWorker().submitEmail(emailModel);
            return Response.status(Response.Status.OK).build();
        } catch (InvalidKeyException | NoSuchAlgorithmException | URISyntaxException | IllegalStateException e) {
            // Signing errors, URI errors and an inactive user all share this answer. The old link
            // was already removed, so the user has no active link from this chain until a later
            // refresh succeeds.
            LOGGER.error("Failed to create and send refreshed login link", e);
            return ExceptionUtils.toResponse("failedToRefreshLoginLink", e);
        }
    }
    
    /**
     * Routes a password login by scope. The scope's AuthType in getAuthScopeTypes() picks UMS,
     * LDAP or internal credentials, and each of those paths writes its own audit entries and
     * webhook events. A scope with no mapping, or one mapped to any other AuthType, is recorded
     * here as a failed login and answered with 400 authenticationMethodNotSupported.
     */
    @Operation(
            tags = "Security",
            operationId = "AuthenticateWithPassword",
            summary = "Authenticate With Password",
            description = "Authenticate user with username and password against the specified scope",
            responses = {
                    @ApiResponse(
                            description = "The user session",
                            content = @Content(
                                    schema = @Schema(implementation = UserSession.class)
                            )
                    ),
                    @ApiResponse(
                            responseCode = "400",
                            description = "Authentication method not supported"
                    ),
                    @ApiResponse(
                            responseCode = "401",
                            description = "Incorrect username/password, or user is not authorized to use this application"
                    ),
                    @ApiResponse(
                            responseCode = "500",
                            description = "Error communicating with the authentication server"
                    )
            }
    )
    @POST
    @Path("/password")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response authenticateWithPassword(@Context HttpServletRequest request, @Context UriInfo uriInfo, PasswordAuthenticationSubmission passwordAuthenticationSubmission) {
        String scope = passwordAuthenticationSubmission.getScope();
        // A missing scope falls back to the first key the scope map yields, so the method used
        // depends on that map's iteration order. An empty map makes next() throw
        // NoSuchElementException.
        if (scope == null) {
            /* Set default scope if it is null. */
            scope = schedulerApplication.getUsersResource().getAuthScopeTypes().keySet().iterator().next();
            LOGGER.warn("Attempted to authenticate without a scope, defaulting to " + scope);
        }
        AuthType authType = schedulerApplication.getUsersResource().getAuthScopeTypes().get(scope);
        String method = "N/A"; 
        if (authType != null) {
            switch(authType) {
            case UMS:
                method = "UMS";
                return authenticateUms(request, passwordAuthenticationSubmission);
            case LDAP:
                method = "LDAP";
                return authenticateLdap(request, passwordAuthenticationSubmission);
            case INTERNAL:
                method = "Internal";
                // Internal login also receives the caller's address so that the localhost
                // restriction can be checked. Without a request the address is "N/A".
                return authenticateInternal(request, passwordAuthenticationSubmission, 
                        (request != null) ? request.getRemoteAddr() : "N/A");
            default:
                break;
            }
        }
        schedulerApplication.getAuditLogDao().addAuditEvent(new AuditEvent(
                UUID.randomUUID().toString(),
                "N/A",
                DateTime.now(DateTimeZone.UTC).getMillis(),
                passwordAuthenticationSubmission.getUsername(),
                EventType.Type.AUTH_LOGIN_FAILED,
                iu.getString("UserResource.MethodNotSupported"),
                (request!=null) ? request.getRemoteAddr() : "N/A"));

        // The failure event reports the submitted scope, which is still null when the default
        // above was used, while routing used the defaulted value.
        schedulerApplication.getWebhookWorker().triggerEvent(
                EventType.Type.AUTH_LOGIN_FAILED,
                new LoginFailure(method, passwordAuthenticationSubmission.getScope(),
                        passwordAuthenticationSubmission.getUsername(), "N/A",
                        iu.getString("UserResource.MethodNotSupported")),
                passwordAuthenticationSubmission.getUsername());
        return Response.status(Response.Status.BAD_REQUEST).type(MediaType.APPLICATION_JSON_TYPE).
                entity(new TranslationResponseStatus("authenticationMethodNotSupported")).build();
    }

    @POST
    @Path("/internalCode")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response authenticateWithSystemApiKey(SystemApiKeyAuthenticationSubmission systemApiKeyAuthenticationSubmission, @Parameter(hidden = true) @Context HttpServletRequest request) {
        String username = systemApiKeyAuthenticationSubmission.getUsername()+"@"+request.getRemoteAddr()+":"+request.getRemotePort();
        String expectedCode = schedulerApplication.getBearerAuthenticator().getTokenFromApiSecret(systemApiKeyAuthenticationSubmission.getNonce());
        // equals is called on expectedCode, so a null submitted code simply counts as a mismatch.
        if (expectedCode.equals(systemApiKeyAuthenticationSubmission.getCode())) {
            BearerUser user = new ApiBearerUser(username);
            user.setSessionId(UUID.randomUUID().toString());
            
            UserSession userSession = schedulerApplication.getBearerAuthenticator().registerUser(user);
            schedulerApplication.getAuditLogDao().addAuditEvent(new AuditEvent(
                    UUID.randomUUID().toString(), 
                    user.getSessionId(), 
                    DateTime.now(DateTimeZone.UTC).getMillis(), 
                    username, 
                    EventType.Type.AUTH_LOGIN_SUCCESSFUL, 
                    "", 
                    (request!=null) ? request.getRemoteAddr() : "N/A"));
            
            schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.AUTH_LOGIN_SUCCESSFUL, 
                    new LoginAttempt("SystemAPI", 
                            (request!=null) ? request.getRemoteAddr() : "N/A"+":"+request.getRemotePort(), 
                            systemApiKeyAuthenticationSubmission.getUsername(), user.getSessionId()),
                    systemApiKeyAuthenticationSubmission.getUsername());

            LOGGER.info("Authenticated API user " + username);
            return Response.status(Response.Status.OK)
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(userSession)
                    .build();
        } else {
            schedulerApplication.getAuditLogDao().addAuditEvent(new AuditEvent(
                    UUID.randomUUID().toString(), 
                    "N/A", 
                    DateTime.now(DateTimeZone.UTC).getMillis(), 
                    username, 
                    EventType.Type.AUTH_LOGIN_FAILED,
                    iu.getString("UserResource.InvalidSystemKey"), 
                    (request != null) ? request.getRemoteAddr() : "N/A"));
            
            schedulerApplication.getWebhookWorker().triggerEvent(
                    EventType.Type.AUTH_LOGIN_FAILED, 
                    new LoginFailure("SystemAPI", 
                            (request != null) ? request.getRemoteAddr() : "N/A"+":"+request.getRemotePort(), 
                            systemApiKeyAuthenticationSubmission.getUsername(),
                            "N/A", iu.getString("UserResource.InvalidSystemKey")), 
                    "N/A");
            
            return Response.status(Response.Status.UNAUTHORIZED)
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(iu.getString("UserResource.InvalidCredentials"))
                    .build();
        }
    }
    
    /**
     * Authenticates against the UMS client bound to the submitted scope. A missing client gives
     * 400. AuthenticationException gives 401 loginError. A null user, a null user name or any
     * other exception gives 401 errorCommunicatingWithAuthenticationServer. Each of these failures
     * writes an audit entry and a webhook event first. A user whose name matches a built-in
     * principal identifier is refused with 401 invalidUsername before any session is made.
     */
    private Response authenticateUms(
            @Parameter(hidden = true) @Context HttpServletRequest request, 
            PasswordAuthenticationSubmission passwordAuthenticationSubmission) {
        
        LOGGER.info("Received request to authenticate user " + passwordAuthenticationSubmission.getUsername());
        String sessionId = UUID.randomUUID().toString();
        schedulerApplication.getAuditLogDao().addAuditEvent(new AuditEvent(
                UUID.randomUUID().toString(),
                sessionId,
                DateTime.now(DateTimeZone.UTC).getMillis(),
                passwordAuthenticationSubmission.getUsername(),
                EventType.Type.AUTH_LOGIN_ATTEMPTED,
                iu.getString("UserResource.UmsUserPassword"),
                (request != null) ? request.getRemoteAddr() : "N/A"));
        
        schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.AUTH_LOGIN_ATTEMPTED, 
                new LoginAttempt("UMS", 
                passwordAuthenticationSubmission.getScope(), 
                passwordAuthenticationSubmission.getUsername(), sessionId),
                passwordAuthenticationSubmission.getUsername());
        
        try {
            UmsUtil umsClient = schedulerApplication.getUsersResource().getUmsClientForScope(passwordAuthenticationSubmission.getScope());
            if (umsClient == null) {
                schedulerApplication.getAuditLogDao().addAuditEvent(new AuditEvent(
                        UUID.randomUUID().toString(), 
                        sessionId, 
                        DateTime.now(DateTimeZone.UTC).getMillis(), 
                        passwordAuthenticationSubmission.getUsername(), 
                        EventType.Type.AUTH_LOGIN_FAILED, 
                        iu.getString("UserResource.MethodNotSupported"), 
                        (request != null) ? request.getRemoteAddr() : "N/A"));
                
                schedulerApplication.getWebhookWorker().triggerEvent(
                        EventType.Type.AUTH_LOGIN_FAILED,
                        new LoginFailure("UMS",
                        passwordAuthenticationSubmission.getScope(),
                        passwordAuthenticationSubmission.getUsername(), sessionId,
                        iu.getString("UserResource.MethodNotSupported")),
                        passwordAuthenticationSubmission.getUsername());
                
                return Response.status(Response.Status.BAD_REQUEST)
                        .type(MediaType.APPLICATION_JSON_TYPE)
                        .entity(new TranslationResponseStatus("authenticationMethodNotSupported"))
                        .build();
            }
            
            BearerUser user = umsClient.authenticateUser(passwordAuthenticationSubmission);
            if (user == null) {
                // The generic Exception sends a missing user into the catch below. There it is
                // audited with this message and answered as a communication error.
                throw new Exception("User is null");
            }
            if (user.getName() == null) {
                throw new Exception("User name is null");
            }
            try {
                // Enum valueOf never returns null: it either returns the constant with exactly
                // this name or throws IllegalArgumentException, which the empty catch swallows so
                // that ordinary names carry on. A name equal to a constant name therefore always
                // hits the 401.
                if (BuiltInPrincipalIdentifiers.valueOf(user.getName())!=null) {
                    return Response.status(Response.Status.UNAUTHORIZED)
                            .type(MediaType.APPLICATION_JSON_TYPE)
                            .entity(new TranslationResponseStatus("invalidUsername"))
                            .build();
                }
            } catch (IllegalArgumentException e) {
            }
            // fromString is a second test for a built-in identifier, matching whatever textual
            // form that method accepts. A non-null result is refused the same way. Neither refusal
            // writes an audit failure or a webhook event.
            if (BuiltInPrincipalIdentifiers.fromString(user.getName())!=null) {
                return Response.status(Response.Status.UNAUTHORIZED)
                        .type(MediaType.APPLICATION_JSON_TYPE)
                        .entity(new TranslationResponseStatus("invalidUsername"))
                        .build();
            }
            
            // The session id chosen at the start is attached before registerUser, so the session
            // and the attempt's audit entries share it.
            user.setSessionId(sessionId);
            UserSession userSession = schedulerApplication.getBearerAuthenticator().registerUser(user);
            schedulerApplication.getAuditLogDao().addAuditEvent(new AuditEvent(
                    UUID.randomUUID().toString(), 
                    sessionId, 
                    DateTime.now(DateTimeZone.UTC).getMillis(), 
                    passwordAuthenticationSubmission.getUsername(), 
                    EventType.Type.AUTH_LOGIN_SUCCESSFUL, 
                    "", 
                    (request!=null) ? request.getRemoteAddr() : "N/A"));
            
            schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.AUTH_LOGIN_SUCCESSFUL, 
                    new LoginAttempt("UMS", 
                    passwordAuthenticationSubmission.getScope(), 
                    passwordAuthenticationSubmission.getUsername(), sessionId),
                    passwordAuthenticationSubmission.getUsername());
            
            return Response.status(Response.Status.OK)
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(userSession)
                    .build();
        } catch (Exception e) {
            LOGGER.error("Cannot authenticate user", e);

            schedulerApplication.getAuditLogDao().addAuditEvent(new AuditEvent(
                    UUID.randomUUID().toString(), 
                    sessionId, 
                    DateTime.now(DateTimeZone.UTC).getMillis(), 
                    passwordAuthenticationSubmission.getUsername(), 
                    EventType.Type.AUTH_LOGIN_FAILED, 
                    e.getLocalizedMessage(), 
                    (request!=null) ? request.getRemoteAddr() : "N/A"));
            
            schedulerApplication.getWebhookWorker().triggerEvent(
                    EventType.Type.AUTH_LOGIN_FAILED, 
                    new LoginFailure("UMS", 
                    passwordAuthenticationSubmission.getScope(),
                    passwordAuthenticationSubmission.getUsername(),
                    sessionId,
                    e.getLocalizedMessage()),
                    passwordAuthenticationSubmission.getUsername());
            
            // AuthenticationException is answered as loginError. Every other exception, including
            // the null checks above, is answered as a failure to communicate with the
            // authentication server.
            if (e instanceof AuthenticationException) {
                return Response.status(Response.Status.UNAUTHORIZED)
                        .type(MediaType.APPLICATION_JSON_TYPE)
                        .entity(new TranslationResponseStatus("loginError"))
                        .build();
            }
            return Response.status(Response.Status.UNAUTHORIZED)
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(new TranslationResponseStatus("errorCommunicatingWithAuthenticationServer"))
                    .build();
        }
    }
    
    /**
     * Authenticates against the LDAP client bound to the submitted scope, using the same audit and
     * webhook pattern as the UMS path. A missing client gives 400. Every later failure gives 401:
     * ldapAuthenticationException for an AuthenticationException or LDAP result code 49, and
     * ldapException for anything else.
     */
    private Response authenticateLdap(
            @Parameter(hidden = true) @Context HttpServletRequest request, 
            PasswordAuthenticationSubmission passwordAuthenticationSubmission) {
        LOGGER.info("Received request to authenticate user against LDAP " + passwordAuthenticationSubmission.getUsername());
        String sessionId = UUID.randomUUID().toString();
        schedulerApplication.getAuditLogDao().addAuditEvent(new AuditEvent(
                UUID.randomUUID().toString(),
                sessionId,
                DateTime.now(DateTimeZone.UTC).getMillis(),
                passwordAuthenticationSubmission.getUsername(),
                EventType.Type.AUTH_LOGIN_ATTEMPTED,
                iu.getString("UserResource.LdapUserPassword"),
                (request!=null) ? request.getRemoteAddr() : "N/A"));
        
        schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.AUTH_LOGIN_ATTEMPTED, 
                new LoginAttempt("LDAP", 
                passwordAuthenticationSubmission.getScope(), 
                passwordAuthenticationSubmission.getUsername(), sessionId),
                passwordAuthenticationSubmission.getUsername());
        
        LdapClient client = schedulerApplication.getUsersResource().getLdapClientForScope(passwordAuthenticationSubmission.getScope());
        if (client == null) {
            // With no client, the failure audit entry names the user "N/A", while the webhook
            // still carries the submitted name.
            schedulerApplication.getAuditLogDao().addAuditEvent(new AuditEvent(
                    UUID.randomUUID().toString(), 
                    sessionId, 
                    DateTime.now(DateTimeZone.UTC).getMillis(), 
                    "N/A", 
                    EventType.Type.AUTH_LOGIN_FAILED, 
                    iu.getString("UserResource.MethodNotSupported"), 
                    (request!=null) ? request.getRemoteAddr() : "N/A"));
            
            schedulerApplication.getWebhookWorker().triggerEvent(
                    EventType.Type.AUTH_LOGIN_FAILED,
                    new LoginFailure("LDAP",
                    passwordAuthenticationSubmission.getScope(),
                    passwordAuthenticationSubmission.getUsername(), sessionId,
                    iu.getString("UserResource.MethodNotSupported")),
                    passwordAuthenticationSubmission.getUsername());
            
            return Response.status(Response.Status.BAD_REQUEST)
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(new TranslationResponseStatus("authenticationMethodNotSupported"))
                    .build();
        }
        
        try {
            // Any exception from the LDAP call or from session registration is handled by the
            // catch below. No partial session is returned.
            BearerUser user = client.authenticateUser(passwordAuthenticationSubmission);
            user.setSessionId(sessionId);

            UserSession userSession = schedulerApplication.getBearerAuthenticator().registerUser(user);
            schedulerApplication.getAuditLogDao().addAuditEvent(new AuditEvent(
                    UUID.randomUUID().toString(), 
                    sessionId, 
                    DateTime.now(DateTimeZone.UTC).getMillis(), 
                    passwordAuthenticationSubmission.getUsername(), 
                    EventType.Type.AUTH_LOGIN_SUCCESSFUL, 
                    "", 
                    (request!=null) ? request.getRemoteAddr() : "N/A"));
            
            schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.AUTH_LOGIN_SUCCESSFUL, 
                    new LoginAttempt("LDAP", 
                    passwordAuthenticationSubmission.getScope(), 
                    passwordAuthenticationSubmission.getUsername(), sessionId),
                    passwordAuthenticationSubmission.getUsername());

            return Response.status(Response.Status.OK)
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(userSession)
                    .build();
        } catch (Exception e) {
            LOGGER.error("Cannot authenticate user", e);

            schedulerApplication.getAuditLogDao().addAuditEvent(new AuditEvent(
                    UUID.randomUUID().toString(), 
                    sessionId, 
                    DateTime.now(DateTimeZone.UTC).getMillis(), 
                    passwordAuthenticationSubmission.getUsername(), 
                    EventType.Type.AUTH_LOGIN_FAILED, 
                    e.getLocalizedMessage(), 
                    (request!=null) ? request.getRemoteAddr() : "N/A"));
            
            schedulerApplication.getWebhookWorker().triggerEvent(
                    EventType.Type.AUTH_LOGIN_FAILED, 
                    new LoginFailure("LDAP", 
                    passwordAuthenticationSubmission.getScope(),
                    passwordAuthenticationSubmission.getUsername(),
                    sessionId,
                    e.getLocalizedMessage()),
                    passwordAuthenticationSubmission.getUsername());
            
            if (e instanceof AuthenticationException) {
                return ExceptionUtils.toResponse("ldapAuthenticationException", Response.Status.UNAUTHORIZED);
            } else if (e instanceof LDAPException) {
                // 49 is the LDAP result code for invalid credentials, so it is reported like an
                // authentication failure. Every other result code becomes ldapException.
                switch(((LDAPException)e).getResultCode().intValue()) {
                case 49:
                    // Invalid credentials
                    return ExceptionUtils.toResponse("ldapAuthenticationException", Response.Status.UNAUTHORIZED);
                default:
                    return ExceptionUtils.toResponse("ldapException", Response.Status.UNAUTHORIZED);
                }
            } else {
                return ExceptionUtils.toResponse("ldapException", Response.Status.UNAUTHORIZED);
            }
        }
    }
    
    /**
     * Authenticates against usernames and passwords held in the scheduler configuration. No
     * internal credentials configured gives 400. When the localhost restriction is on, callers
     * from other addresses are refused. The first credential whose name matches case-insensitively
     * and whose password checks out becomes the user. AuthenticationException is answered 401
     * loginError and other exceptions 401 errorCommunicatingWithAuthenticationServer. Built-in
     * principal names are refused with 401 invalidUsername, as in the UMS path.
     */
    private Response authenticateInternal(
            @Parameter(hidden = true) @Context HttpServletRequest request, 
            PasswordAuthenticationSubmission passwordAuthenticationSubmission,
            String remoteAddress) {
        
        LOGGER.info("Received request to authenticate user " + passwordAuthenticationSubmission.getUsername());
        String sessionId = UUID.randomUUID().toString();
        schedulerApplication.getAuditLogDao().addAuditEvent(new AuditEvent(
                UUID.randomUUID().toString(),
                sessionId,
                DateTime.now(DateTimeZone.UTC).getMillis(),
                passwordAuthenticationSubmission.getUsername(),
                EventType.Type.AUTH_LOGIN_ATTEMPTED,
                iu.getString("UserResource.InternalUserPassword"),
                (request!=null) ? request.getRemoteAddr() : "N/A"));
        
        schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.AUTH_LOGIN_ATTEMPTED, 
                new LoginAttempt("Internal", 
                passwordAuthenticationSubmission.getScope(), 
                passwordAuthenticationSubmission.getUsername(), sessionId),
                passwordAuthenticationSubmission.getUsername());
        
        try {
            if (schedulerConfiguration.getInternalCredentials() == null) {
                schedulerApplication.getAuditLogDao().addAuditEvent(new AuditEvent(
                        UUID.randomUUID().toString(), 
                        sessionId, 
                        DateTime.now(DateTimeZone.UTC).getMillis(), 
                        passwordAuthenticationSubmission.getUsername(), 
                        EventType.Type.AUTH_LOGIN_FAILED, 
                        iu.getString("UserResource.MethodNotSupported"), 
                        (request!=null) ? request.getRemoteAddr() : "N/A"));
                
                schedulerApplication.getWebhookWorker().triggerEvent(
                        EventType.Type.AUTH_LOGIN_FAILED,
                        new LoginFailure("Internal",
                        passwordAuthenticationSubmission.getScope(),
                        passwordAuthenticationSubmission.getUsername(), sessionId,
                        iu.getString("UserResource.MethodNotSupported")),
                        passwordAuthenticationSubmission.getUsername());
                
                return Response.status(Response.Status.BAD_REQUEST)
                        .type(MediaType.APPLICATION_JSON_TYPE)
                        .entity(new TranslationResponseStatus("authenticationMethodNotSupported"))
                        .build();
            }
            
            BearerUser user = null;
            // The restriction is tested before any password is checked. It throws
            // AuthenticationException, which the first catch answers as loginError. remoteAddress
            // is the request's remote address or "N/A".
            if (schedulerConfiguration.getInternalCredentials().getRestrictToLocalhost() && !HttpAddressUtils.isAddressLocalhost(remoteAddress)) {
                LOGGER.warn("Denied login for username " + passwordAuthenticationSubmission.getUsername() + " from " + remoteAddress + ". Internal authentication restricted to localhost.");
                throw new AuthenticationException(iu.getString("InternalUtil.UserRestrictedToLocalhost"));
            }
            // Entries are scanned in configuration order. A name match with the wrong password
            // does not stop the scan, so several entries with the same name in any letter case are
            // each tried. The session name is the configured spelling: logging in as "ADMIN"
            // against an entry "admin" yields user "admin".
            for (Credential credential: schedulerConfiguration.getInternalCredentials().getCredentials()) {
                if (credential.getUsername().equalsIgnoreCase(passwordAuthenticationSubmission.getUsername())) {
                    if (credential.checkPassword(passwordAuthenticationSubmission.getPassword())) {
                        user = new InternalBearerUser(credential.getUsername(), credential.getId());
                        break;
                    }
                }
            }
            if (user == null) {
                throw new AuthenticationException(iu.getString("InternalUtil.IncorrectUsernamePassword"));
            }
            // Same built-in-name refusal as in authenticateUms. valueOf throws for names that are
            // not constants, and the empty catch lets those names continue to the fromString test.
            try {
                if (BuiltInPrincipalIdentifiers.valueOf(user.getName())!=null) {
                    return Response.status(Response.Status.UNAUTHORIZED)
                            .type(MediaType.APPLICATION_JSON_TYPE)
                            .entity(new TranslationResponseStatus("invalidUsername"))
                            .build();
                }
            } catch (IllegalArgumentException e) {
            }
            if (BuiltInPrincipalIdentifiers.fromString(user.getName())!=null) {
                return Response.status(Response.Status.UNAUTHORIZED)
                        .type(MediaType.APPLICATION_JSON_TYPE)
                        .entity(new TranslationResponseStatus("invalidUsername"))
                        .build();
            }
            
            user.setSessionId(sessionId);
            UserSession userSession = schedulerApplication.getBearerAuthenticator().registerUser(user);
            schedulerApplication.getAuditLogDao().addAuditEvent(new AuditEvent(
                    UUID.randomUUID().toString(), 
                    sessionId, 
                    DateTime.now(DateTimeZone.UTC).getMillis(), 
                    passwordAuthenticationSubmission.getUsername(), 
                    EventType.Type.AUTH_LOGIN_SUCCESSFUL, 
                    "", 
                    (request!=null) ? request.getRemoteAddr() : "N/A"));
            
            schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.AUTH_LOGIN_SUCCESSFUL, 
                    new LoginAttempt("Internal", 
                    passwordAuthenticationSubmission.getScope(), 
                    passwordAuthenticationSubmission.getUsername(), sessionId),
                    passwordAuthenticationSubmission.getUsername());
            
            return Response.status(Response.Status.OK)
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(userSession)
                    .build();
        } catch (AuthenticationException e) {
            // Wrong credentials and the localhost restriction both arrive here. The client
            // receives only loginError, while the localized exception text goes to the audit log
            // and the webhook.
            LOGGER.error("Cannot authenticate user", e);

            schedulerApplication.getAuditLogDao().addAuditEvent(new AuditEvent(
                    UUID.randomUUID().toString(), 
                    sessionId, 
                    DateTime.now(DateTimeZone.UTC).getMillis(), 
                    passwordAuthenticationSubmission.getUsername(), 
                    EventType.Type.AUTH_LOGIN_FAILED, 
                    e.getLocalizedMessage(), 
                    (request!=null) ? request.getRemoteAddr() : "N/A"));
            
            schedulerApplication.getWebhookWorker().triggerEvent(
                    EventType.Type.AUTH_LOGIN_FAILED, 
                    new LoginFailure("Internal", 
                    passwordAuthenticationSubmission.getScope(),
                    passwordAuthenticationSubmission.getUsername(),
                    sessionId,
                    e.getLocalizedMessage()),
                    passwordAuthenticationSubmission.getUsername());

            return Response.status(Response.Status.UNAUTHORIZED)
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(new TranslationResponseStatus("loginError"))
                    .build();
        } catch (Exception e) {
            LOGGER.error("Cannot authenticate user", e);

            schedulerApplication.getAuditLogDao().addAuditEvent(new AuditEvent(
                    UUID.randomUUID().toString(), 
                    sessionId, 
                    DateTime.now(DateTimeZone.UTC).getMillis(), 
                    passwordAuthenticationSubmission.getUsername(), 
                    EventType.Type.AUTH_LOGIN_FAILED, 
                    e.getLocalizedMessage(), 
                    (request!=null) ? request.getRemoteAddr() : "N/A"));
            
            schedulerApplication.getWebhookWorker().triggerEvent(
                    EventType.Type.AUTH_LOGIN_FAILED, 
                    new LoginFailure("Internal", 
                    passwordAuthenticationSubmission.getScope(),
                    passwordAuthenticationSubmission.getUsername(),
                    sessionId,
                    e.getLocalizedMessage()),
                    passwordAuthenticationSubmission.getUsername());
            
            return Response.status(Response.Status.UNAUTHORIZED)
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(new TranslationResponseStatus("errorCommunicatingWithAuthenticationServer"))
                    .build();
        }
    }
    
    /**
     * Ends the caller's session. For OIDC users the status also carries the provider's sign-out
     * URL. That URL is built before the token is invalidated, so if building it throws, the catch
     * answers cannotDeauthenticateUser and the token stays valid.
     */
    @Operation(
            tags = "Security",
            operationId = "Deauthenticate",
            summary = "Deauthenticate",
            description = "Log user out and destroy the session",
            responses = {
                    @ApiResponse(
                            description = "Deauthentication status",
                            content = @Content(
                                    schema = @Schema(implementation = ResponseStatus.class)
                            )
                    )
            }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @PermitAll
    @DELETE
    @Produces(MediaType.APPLICATION_JSON)
    public Response deauthenticate(@Parameter(hidden = true) @Auth BearerUser user, @Parameter(hidden = true) @Context HttpServletRequest req, @Context UriInfo uriInfo) {
        LOGGER.info("Received request to deauthenticate user " + user.getName());
        try {
            TranslationResponseStatus statusModel = new TranslationResponseStatus("userSignedOut");
            // The Microsoft check comes before the generic OIDC check, so a user matching both
            // takes this branch.
            if (user instanceof OidcMicrosoftBearerUser) {
                URI redirectUri = UriBuilder.fromUri(getBaseUri(req, uriInfo).replace("/api/", "/#login")).build();
                // The cast requires the user's client to be a MicrosoftOidcUserServiceClient. Any
                // other type throws ClassCastException and ends in the cannotDeauthenticateUser
                // response.
                MicrosoftOidcUserServiceClient client = (MicrosoftOidcUserServiceClient) ((OidcMicrosoftBearerUser)user).getClient();
                statusModel.setRedirectUrl(client.getOAuthSignOutUrl(redirectUri.toString()));
            } else if (user instanceof OidcBearerUser) {
                OidcBearerUser oidcBearerUser = (OidcBearerUser) user;
                // Generic providers return to the GET oidcResponse endpoint below, which redirects
                // on to the base URI without "/api/". The user's ID token is given to the client
                // together with that address.
                URI redirectUri = UriBuilder.fromUri(getBaseUri(req, uriInfo) + "v1/users/oidcResponse").build();
                OidcUserServiceClient oidcUserServiceClient = schedulerApplication.getUsersResource().getOidcUserServiceClient(oidcBearerUser.getUserServiceId());
                statusModel.setRedirectUrl(oidcUserServiceClient.getOAuthSignOutUrl(redirectUri.toString(), oidcBearerUser.getIdToken()));
            }
        
            // The token is invalidated only after the redirect URL is ready. user was
            // authenticated by the framework, so getBearerToken names the session making this
            // request.
            schedulerApplication.getBearerAuthenticator().invalidateUserToken(user.getBearerToken());
            return Response.status(Response.Status.OK)
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(statusModel)
                    .build();
        } catch (Exception e) {
            return ExceptionUtils.toResponse("cannotDeauthenticateUser", e);
        }
    }

    /**
     * Takes the nonce and scope from the form and the eDiscoveryManagerLogin flag from the query
     * string, and passes them on unchanged. Its behaviour is therefore identical to
     * redirectToOidcAuthUrl; only the path and the API docs differ.
     */
    @Operation(
            tags = "Security",
            operationId = "InitiateAuthenticationWithAzureAd",
            summary = "Initiate Authentication With Azure AD",
            description = "Redirect to Azure AD login page",
            responses = {
                    @ApiResponse(
                            description = "Redirect to Azure AD"
                    ),
                    @ApiResponse(
                            responseCode = "400",
                            description = "Authentication method not supported"
                    )
            }
    )
    @Path("/oidcMicrosoftAuth")
    @POST
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    public Response redirectToMicrosoftOidcAuthUrl(
            @Context HttpServletRequest req, @Context UriInfo uriInfo,
            @FormParam("nonce") String nonce,
            @FormParam("scope") String scope,
            @QueryParam("eDiscoveryManagerLogin") boolean eDiscoveryManagerLogin) {
        return genericRedirectToOidcAuthUrl(req, uriInfo, nonce, scope, eDiscoveryManagerLogin);
    }

    /**
     * Shares all behaviour with redirectToMicrosoftOidcAuthUrl through
     * genericRedirectToOidcAuthUrl. Which provider is used depends on the scope, not on which of
     * the two paths is called.
     */
    @Operation(
            tags = "Security",
            operationId = "InitiateAuthenticationWithOidc",
            summary = "Initiate Authentication With OIDC",
            description = "Redirect to OIDC authentication page",
            responses = {
                    @ApiResponse(
                            description = "Redirect to OIDC"
                    ),
                    @ApiResponse(
                            responseCode = "400",
                            description = "Authentication method not supported"
                    )
            }
    )
    @Path("/oidcAuth")
    @POST
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    public Response redirectToOidcAuthUrl(
            @Context HttpServletRequest req, @Context UriInfo uriInfo,
            @FormParam("nonce") String nonce,
            @FormParam("scope") String scope,
            @QueryParam("eDiscoveryManagerLogin") boolean eDiscoveryManagerLogin) {
        return genericRedirectToOidcAuthUrl(req, uriInfo, nonce, scope, eDiscoveryManagerLogin);
    }

    /**
     * Starts an OIDC login. scope is a display name that, together with eDiscoveryManagerLogin, is
     * resolved to a user service id. The attempt is audited, and the browser is then sent with 303
     * See Other to the provider's authorize URL. The provider is told to return to
     * v1/users/oidcResponse under the base URI, and the nonce and a fresh session id are handed to
     * the client when the URL is built. An unknown scope gives 400, and an encoding or hashing
     * error gives cannotPrepareOAuthUrl.
     */
    private Response genericRedirectToOidcAuthUrl(
            HttpServletRequest request, UriInfo uriInfo,
            String nonce,
            String scope,
            boolean eDiscoveryManagerLogin) {
    	// The lookup happens first, but its null result is checked only after the attempt has been
    	// recorded. An unknown scope therefore still shows an attempt entry followed by a failure
    	// entry.
    	String oidcUserServiceId = schedulerApplication.getUsersResource().getOidcUserServiceIdForDisplayName(scope, eDiscoveryManagerLogin);
    	
        // Track session ID
        String sessionId = UUID.randomUUID().toString();
        schedulerApplication.getAuditLogDao().addAuditEvent(new AuditEvent(
                UUID.randomUUID().toString(),
                sessionId,
                DateTime.now(DateTimeZone.UTC).getMillis(),
                "N/A",
                EventType.Type.AUTH_LOGIN_ATTEMPTED,
                iu.getString("UserResource.OpenIdConnect"),
                (request != null) ? request.getRemoteAddr() : "N/A"));
        
        schedulerApplication.getWebhookWorker().triggerEvent(EventType.Type.AUTH_LOGIN_ATTEMPTED, 
                new LoginAttempt("OIDC", scope, "N/A", sessionId),
                "N/A");
        
        if (oidcUserServiceId == null) {
            // OIDC user service does not exist
            schedulerApplication.getAuditLogDao().addAuditEvent(new AuditEvent(
                    UUID.randomUUID().toString(), 
                    sessionId, 
                    DateTime.now(DateTimeZone.UTC).getMillis(), 
                    "N/A", 
                    EventType.Type.AUTH_LOGIN_FAILED, 
                    iu.getString("UserResource.MethodNotSupported"), 
                    (request != null) ? request.getRemoteAddr() : "N/A"));
            
            schedulerApplication.getWebhookWorker().triggerEvent(
                    EventType.Type.AUTH_LOGIN_FAILED,
                    new LoginFailure("OIDC",
                    scope, "N/A", sessionId,
                    iu.getString("UserResource.MethodNotSupported")),
                    "N/A");
            
            return Response.status(Response.Status.BAD_REQUEST).type(MediaType.APPLICATION_JSON_TYPE).
                    entity(new TranslationResponseStatus("authenticationMethodNotSupported")).build();
        }
        
        try {
            OidcUserServiceClient oidcUserServiceClient = schedulerApplication.getUsersResource().getOidcUserServiceClient(oidcUserServiceId);
            String oAuthAuthorizeUrl;
            if (oidcUserServiceClient instanceof MicrosoftOidcUserServiceClient) {
                String extraScope = null;
                // The extra scope is passed only to Microsoft clients. For any other client, the
                // flag affects only which user service id was resolved above.
                if (eDiscoveryManagerLogin) {
                    extraScope = "eDiscovery.ReadWrite.All";
                }
                // eDiscoveryManagerLogin needs to be handled differently for Microsoft because we have to 
                // send an extra scope of eDiscovery.ReadWrite.All to the authorize page
                oAuthAuthorizeUrl = ((MicrosoftOidcUserServiceClient)oidcUserServiceClient).getOAuthAuthorizeUrl(
                        getBaseUri(request, uriInfo) + "v1/users/oidcResponse", nonce, 
                        sessionId, extraScope);
            } else {
                oAuthAuthorizeUrl = oidcUserServiceClient.getOAuthAuthorizeUrl(
                        getBaseUri(request, uriInfo) + "v1/users/oidcResponse", nonce, 
                        sessionId);
            }
            
            URI uri = UriBuilder.fromUri(oAuthAuthorizeUrl).build();
            // seeOther builds a 303 response, so the browser follows it with a GET to the
            // provider.
            return Response.seeOther(uri).build();
        } catch (UnsupportedEncodingException | NoSuchAlgorithmException e) {
            schedulerApplication.getAuditLogDao().addAuditEvent(new AuditEvent(
                    UUID.randomUUID().toString(), 
                    sessionId, 
                    DateTime.now(DateTimeZone.UTC).getMillis(), 
                    "N/A", 
                    EventType.Type.AUTH_LOGIN_FAILED, 
                    e.getLocalizedMessage(), 
                    (request != null) ? request.getRemoteAddr() : "N/A"));
            
            schedulerApplication.getWebhookWorker().triggerEvent(
                    EventType.Type.AUTH_LOGIN_FAILED,
                    new LoginFailure("OIDC",
                    scope, "N/A", sessionId,
                    e.getLocalizedMessage()),
                    "N/A");
            
            return ExceptionUtils.toResponse("cannotPrepareOAuthUrl", new HashMap<>(), e);
        }
    }
    
    @Path("/oidcResponse")
    @GET
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    public Response processGenericOAuthResponse(@Context HttpServletRequest req, @Context UriInfo uriInfo) {
        URI redirectUri = UriBuilder.fromUri(getBaseUri(req, uriInfo).replace("/api/", "")).build();
        return Response.seeOther(redirectUri).build();
    }

    /**
     * Receives the provider's form-posted answer. Each user service is asked for its OIDC client;
     * services without one return null and are skipped. The first client that tracks this state
     * value processes the whole response and produces the reply. If no client tracks the state,
     * the answer is 400 authenticationMethodNotSupported.
     */
    @Path("/oidcResponse")
    @POST
    @Consumes(MediaType.APPLICATION_FORM_URLENCODED)
    public Response processGenericOAuthResponse(@Context HttpServletRequest req, @Context UriInfo uriInfo,
            @FormParam("access_token") String access_token,
            @FormParam("state") String state,
            @FormParam("code") String code,
            @FormParam("session_state") String session_state,
            @FormParam("error") String error,
            @FormParam("error_description") String error_description) {
    	
        for (UserService userService : schedulerApplication.getUsersResource().getUserServices()) {
            OidcUserServiceClient oidcUserServiceClient = schedulerApplication.getUsersResource().getOidcUserServiceClient(userService.getId());
            if ((oidcUserServiceClient != null) && (oidcUserServiceClient.isStateTracked(state))) {
                return oidcUserServiceClient.processOidcOAuthResponse(req, uriInfo, access_token, state, code, session_state, error, error_description);
            }
        }
        
        return Response.status(Response.Status.BAD_REQUEST).type(MediaType.APPLICATION_JSON_TYPE).
                entity(new TranslationResponseStatus("authenticationMethodNotSupported")).build();
    }

    /**
     * Final step of the OIDC flow from the browser. The scope display name and the flag pick the
     * user service, and the nonce is accepted only if that service's client tracks it as a UI
     * nonce. A missing client or an untracked nonce gives 400. Otherwise authenticateWithOidcNonce
     * turns the stored outcome into a response.
     */
    @Operation(
            tags = "Security",
            operationId = "AuthenticateWithOidcNonce",
            summary = "Authenticate With OIDC Nonce",
            description = "Complete the authentication with the nonce obtained from the OIDC provider",
            responses = {
                    @ApiResponse(
                            description = "The user session",
                            content = @Content(
                                    schema = @Schema(implementation = UserSession.class)
                            )
                    ),
                    @ApiResponse(
                            responseCode = "400",
                            description = "Authentication method not supported"
                    )
            }
    )
    @Path("/oidcNonce")
    @POST
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public Response authenticateWithNonce(Nonce nonce, 
            @QueryParam("eDiscoveryManagerLogin") boolean eDiscoveryManagerLogin) {
    	String userServiceId = schedulerApplication.getUsersResource().getOidcUserServiceIdForDisplayName(nonce.getScope(), eDiscoveryManagerLogin);
        OidcUserServiceClient oidcUserServiceClient = schedulerApplication.getUsersResource().getOidcUserServiceClient(userServiceId);
        if ((oidcUserServiceClient != null) && (oidcUserServiceClient.isUiNonceTracked(nonce.getNonce()))) {
            return authenticateWithOidcNonce(oidcUserServiceClient, nonce.getNonce(), eDiscoveryManagerLogin);
        }
        
        return Response.status(Response.Status.BAD_REQUEST).type(MediaType.APPLICATION_JSON_TYPE).
                entity(new TranslationResponseStatus("authenticationMethodNotSupported")).build();
    }
    
    /**
     * Collects the outcome the OIDC client stored under the UI nonce. A stored exception takes
     * precedence: the stored user is also removed, and the reply is oidcError carrying the best
     * message available. Otherwise the stored user is removed and either registered as a session
     * or, for an eDiscovery manager login, passed to registerEDiscoveryManager.
     */
    public Response authenticateWithOidcNonce(OidcUserServiceClient oidcUserServiceClient, String uiNonce, 
            boolean eDiscoveryManagerLogin) {
        // The exception is checked before the user, so a failed login never turns into a session
        // even if a user was stored as well.
        Exception e = oidcUserServiceClient.removeException(uiNonce);
        if (e != null) {
            oidcUserServiceClient.removeUser(uiNonce);

            String message = e.getLocalizedMessage();
            // When a cause exists, its message is parsed as a JSON ErrorModel. A non-null error
            // description replaces the message. Any Throwable from parsing is ignored, and the raw
            // cause message is kept.
            if (e.getCause() != null) {
                message = e.getCause().getLocalizedMessage();
                ObjectMapper mapper = new ObjectMapper();
                try {
                    ErrorModel errorModel = mapper.readValue(message, new TypeReference<ErrorModel>() {});
                    if (errorModel.getErrorDescription() != null) {
                        message = errorModel.getErrorDescription();
                    }
                } catch (Throwable t) {
                }
            }
            // Copied into a final local because the anonymous HashMap's initializer can only
            // capture effectively final variables.
            final String finalMessage = message;
            
            return ExceptionUtils.toResponse("oidcError", new HashMap<String, String>() {{
                put("message", finalMessage);
            }});
        }
        
        BearerUser user = oidcUserServiceClient.removeUser(uiNonce);
        
        // Handle eDiscoveryManager sign-in
        if (eDiscoveryManagerLogin) {
        	OidcUserService userService = oidcUserServiceClient.getOidcUserService();
        	// Both the user and the service must be of the Microsoft types. Anything else with the
        	// flag set is refused with 400 invalidEDiscoveryManagerLogin, and no session is
        	// created on either branch of this flag.
        	if ((user instanceof OidcMicrosoftBearerUser) && (userService instanceof MicrosoftUserService)) {
        		return registerEDiscoveryManager(user, (MicrosoftUserService) userService);
        	} else {
        		return ExceptionUtils.toResponse("invalidEDiscoveryManagerLogin", Response.Status.BAD_REQUEST);
        	}
        }
        
        // Normal path: the session returned by registerUser is the response entity.
        UserSession userSession = schedulerApplication.getBearerAuthenticator().registerUser(user);
        return Response.status(Response.Status.OK)
                .type(MediaType.APPLICATION_JSON_TYPE)
                .entity(userSession)
                .build();
    }
    
    /**
     * Stores a Microsoft user as the eDiscovery manager of their user service. The user needs
     * MODIFY on that service, or the answer is 403. Next, the name and token are set on the
     * service object and the permissions are tested. Only a passing test is persisted and followed
     * by a reset of the two user-service cache entries. Success answers 200 with no body and
     * registers no session.
     */
    private Response registerEDiscoveryManager(BearerUser user, MicrosoftUserService microsoftUserService) {
    	OidcMicrosoftBearerUser microsoftBearerUser = (OidcMicrosoftBearerUser) user;
    	
        // Resolve the user's permissions on the user service
        Set<Permission> userPermissions = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, microsoftUserService).getUserPermissions();
        // The user's permissions come from setUserPermissions on this service, read through
        // getUserPermissions. Without MODIFY, nothing on the service is changed.
        if (!userPermissions.contains(Permission.MODIFY)) {
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", Response.Status.FORBIDDEN);
        }
    	
    	// The manager name and token are set on the service before the permission test below runs.
    	// A failing test returns after these in-memory changes but before updateUserService, so
    	// nothing is written through the DAO.
    	microsoftUserService.setEDiscoveryManager(microsoftBearerUser.getName());
        microsoftUserService.setEDiscoveryManagerToken(microsoftBearerUser.getTokenResponse());
        microsoftUserService.addLog(iu.getFormattedString("UserService.SigningInAsEDiscoveryManager", microsoftBearerUser.getName()));
        
        // A non-null response means the test failed, and it is returned to the caller unchanged.
        Response errorResponse = schedulerApplication.getUsersResource().testMicrosoftUserServiceEDiscoveryManagerPermissions(microsoftUserService);
        if (errorResponse != null) {
            return errorResponse;
        }

        microsoftUserService.addLog(iu.getFormattedString("UserService.SignedInAsEDiscoveryManager", microsoftBearerUser.getName()));
        schedulerApplication.getSchedulerConfigurationDao().updateUserService(microsoftUserService);
        // Both the list entry, with key id "", and this service's own entry are reset after the
        // update is saved.
        ResponseCache.getInstance().resetKeyId(CacheKey.USER_SERVICE_CONFIGURATIONS, "");
        ResponseCache.getInstance().resetKeyId(CacheKey.USER_SERVICE_CONFIGURATION, microsoftUserService.getId());
        
        return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).build();
    }

	/**
	 * Issues a refreshed session for the caller's current token, unless that token was
	 * invalidated. A token with an invalidation date, or any exception from refreshUserToken, is
	 * answered with 400.
	 */
	@Operation(
            tags = "Security",
            operationId = "RefreshUserToken",
            summary = "Refresh user token",
            description = "Refresh user token",
            responses = {
                    @ApiResponse(
                            responseCode = "200",
                            description = "User token refreshed"
                    ),
                    @ApiResponse(
                            responseCode = "500",
                            description = "Error communicating with the authentication server"
                    )
            }
    )
    @POST
    @Path("/refresh")
    @Produces(MediaType.APPLICATION_JSON)
    public Response refreshUserToken(
            @Parameter(hidden = true) @Context HttpServletRequest request, 
            @Parameter(hidden = true) @Auth BearerUser user) {
        
        String authHeader = request.getHeader("Authorization");
        // The raw token is read from the header rather than from user, by dropping the six
        // characters of "Bearer" and trimming. Example: "Bearer ab12:cd34" gives "ab12:cd34".
        String token = authHeader.substring("Bearer".length()).trim();
        // The looked-up object supplies both the invalidation date tested next and the token
        // passed to refreshUserToken.
        BearerUserToken bearerUserToken = schedulerApplication.getBearerAuthenticator().getBearerUserToken(token);

        Long invalidatedDate = bearerUserToken.getInvalidatedDate();
        if (invalidatedDate != null) {
            LOGGER.error("Cannot refresh invalidated token");
            return Response.status(Response.Status.BAD_REQUEST).type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(new TranslationResponseStatus("cannotRefreshInvalidatedToken")).build();
        }
        try {
            UserSession userSession = schedulerApplication.getBearerAuthenticator().refreshUserToken(bearerUserToken.getToken());
            return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(userSession).build();
        } catch (Exception e) {
            LOGGER.error("Failed to refresh user session", e);
            return Response.status(Response.Status.BAD_REQUEST).type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(new TranslationResponseStatus("couldNotRefreshToken")).build();
        }
    }

    /**
     * Returns the caller's feature set with an ETag equal to the hash of that set.
     * ResponseCache.getResponse is tried first with the hash and the request. When it throws
     * CacheException, the full 200 response with the ETag header is built here instead. The set is
     * recomputed on every call, so the hash follows any change in permissions or policies.
     */
    @Operation(
            tags = "Security",
            operationId = "GetUserApplicationFeatures",
            summary = "Get User Application Features",
            description = "Returns the list of application features that the current user has access to",
            responses = {
                    @ApiResponse(
                            description = "The list of application features available to the current user",
                            content = @Content(
                                    array = @ArraySchema(
                                            schema = @Schema(implementation = ApplicationFeatures.class)
                                    )
                            )
                    )
            }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @PermitAll
    @GET
    @Path("/features")
    @Produces(MediaType.APPLICATION_JSON)
    public Response getFeatures(@Parameter(hidden = true) @Auth BearerUser user, @Parameter(hidden = true) @Context HttpServletRequest request) {
        // getUserFeatures returns a TreeSet, so equal sets always iterate in the same order before
        // they are hashed.
        Set<ApplicationFeatures> result = getUserFeatures(user);
        String lastHash = ResponseCache.getInstance().hashObject(result);
        try {
            return ResponseCache.getInstance().getResponse(lastHash, request);
        } catch (CacheException e) {
            return Response.status(Response.Status.OK).header("ETag", lastHash).type(MediaType.APPLICATION_JSON_TYPE).entity(result).build();
        }
    }

    /**
     * Records one utilization ping for the caller. The ping is first reported to the licence
     * session and then merged into the user's open activity. An activity that has not expired and
     * matches on type, matter and key is extended. Otherwise the old activity is closed and
     * stored, and a new one starts. A JOB_MONITORING ping for a known job also carries the job id
     * as its key and the job's matter id. Without licence info nothing is recorded, and the body
     * is "NOP".
     */
    @SecurityRequirement(name = "Bearer_Token")
    @Produces(MediaType.APPLICATION_JSON)
    @Consumes(MediaType.APPLICATION_JSON)
    @Path("/utilization/{activityType}")
    @POST
    public Response trackUserUtilization(@Auth BearerUser user, @PathParam("activityType") ActivityType activityType, String targetId) {
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Received User Utilization: user: " + user.getName() + ", session: " + user.getSessionId() + ", activityType: " + activityType + ", targetId: " + targetId);
        }
        long currentMillis = DateTime.now(DateTimeZone.UTC).getMillis();
        
        // The user name is turned into an id using the diagnostic secret.
        // handleUtilizationUserLogOut derives the id the same way, which is how it finds the
        // activity opened here.
        String userId = User.getIdFromName(user.getName(), schedulerApplication.getSettingsResource().getDiagnosticKey().getSecret());
        LicenceSession licenseSession = schedulerApplication.getSelmevikLicenceResource().getLicenceSession();
        if (licenseSession.getLicenceInfo() == null) {
            // no licence: do nothing
            return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity("NOP").build();
        }
        
        // assemble an activity from the request
        ActivityDetails dummyActivity = new ActivityDetails();
        dummyActivity.setUserId(userId);
        dummyActivity.setStartEpoch(currentMillis);
        dummyActivity.setActivityType(activityType);
        if (targetId != null && targetId.length() > 0) {
            // The body is a JSON string literal, so its quotes are removed to get the bare id. An
            // empty or missing body leaves the ping without a target.
            targetId = targetId.replace("\"", "");
        }
        if (activityType == ActivityType.JOB_MONITORING && targetId != null && targetId.length() > 0) {
            // targetId is the jobId for job monitoring
            JobDetailsModel job = schedulerApplication.getJobResource().getJobDetailsModel(targetId);
            // For an unknown job id, the activity keeps a null key and matter. It can therefore
            // merge only with other unattributed pings of the same type.
            if (job != null) {
                dummyActivity.setActivityKey(targetId);
                dummyActivity.setMatterId(job.getSettings().getMatterId());
            } else {
                LOGGER.warn("Cannot map utilization to matter: user: " + user.getName() + ", session: " + user.getSessionId() + ", activityType: " + activityType + ", targetId: " + targetId);
            }
        }
        
        if (licenseSession != null) {
            // The licence session sees every ping, whether or not the ping starts a new activity
            // here.
            licenseSession.handleActivityEvent(userId, dummyActivity.getMatterId(), dummyActivity.getActivityKey(), activityType);
        }

        ActivityDetails finishedActivity = null;
        // Map changes happen under the lock. The finished activity is stored after the lock is
        // released, so its database writes do not delay other users' pings.
        synchronized(userActivities) {
            // Get the existing activity based on the userId
            ActivityDetails activity = userActivities.get(userId);
            
            if (activity != null) {
                // An expired activity is closed with the last epoch it already had, so idle time
                // after its last ping is not counted.
                if (activity.isExpired(currentMillis))  {
                    // the activity has expired.
                    // we should close it, and start a new activity.
                    finishedActivity = activity;
                    userActivities.remove(userId);
                    activity = null;
                } else {
                    // update the last epoch -- we are still active
                    activity.setLastEpoch(currentMillis);
                    
                    // check if the current activity matches the existing activity
                    if (!activity.getActivityType().equals(activityType) 
                            || activity.getMatterId() != null && !activity.getMatterId().equals(dummyActivity.getMatterId()) 
                            || dummyActivity.getMatterId() != null && !dummyActivity.getMatterId().equals(activity.getMatterId()) 
                            || activity.getActivityKey() != null && !activity.getActivityKey().equals(dummyActivity.getActivityKey()) 
                            || dummyActivity.getActivityKey() != null && !dummyActivity.getActivityKey().equals(activity.getActivityKey()) ) {
                        // activities do not match, we should close the existing activity, and start a new activity.
                        finishedActivity = activity;
                        // The last epoch was moved to this ping before the comparison, so an
                        // activity closed for a mismatch ends at this ping's time. The type must
                        // match, and matter id and key must each be equal or both null. Example:
                        // with {JOB_MONITORING, M1, J1} open, a ping for J1 in M1 only extends it.
                        // A ping for J2 closes it, and so does a ping for an unknown job, since M1
                        // differs from null.
                        userActivities.remove(userId);
                        activity = null;
                    }
                }
            }
            
            if (activity == null) {
                // start a new activity
                activity = dummyActivity;
                // The assembled activity itself becomes the open one. Its start epoch and last
                // epoch are both this ping's time.
                activity.setLastEpoch(currentMillis);
                userActivities.put(activity.getUserId(), activity);
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("START " + activity);
                }
            }
        }
        // Stored outside the lock. trackFinishedActivity may split it into several hourly records.
        if (finishedActivity != null) {
            trackFinishedActivity(finishedActivity);
        }
        return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity("OK").build();
    
    }
    
    /**
     * Closes the open activity of a user who signs out. If the activity had not expired, its end
     * moves to now and the licence session is told once more before it is stored. An expired
     * activity is stored with its old end. When no activity is open, nothing is stored.
     */
    public void handleUtilizationUserLogOut(String username) {
        String userId = User.getIdFromName(username, schedulerApplication.getSettingsResource().getDiagnosticKey().getSecret());
        long currentMillis = DateTime.now(DateTimeZone.UTC).getMillis();
        
        LicenceSession licenseSession = schedulerApplication.getSelmevikLicenceResource().getLicenceSession();
        if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("handling logout: " + username);
        }
        ActivityDetails activity;
        boolean previousActivityExpired = true;
        synchronized(userActivities) {
            // Removing the entry under the lock means any later ping from the same user starts a
            // fresh activity instead of extending this one.
            activity = userActivities.remove(userId);
            if (activity != null) {
                if (!activity.isExpired(currentMillis)) {
                    activity.setLastEpoch(currentMillis);
                    previousActivityExpired = false;
                }
            }
        }
        
        if (activity != null) {
            if (!previousActivityExpired) {
                // if the activity is not expired, report it to the licence session before tracking it
                if (licenseSession != null) {
                    licenseSession.handleActivityEvent(activity.getUserId(), activity.getMatterId(), activity.getActivityKey(), activity.getActivityType());
                }
            }
            // if the activity is expired, then its last time was already recorded.  So we just finish the timeslice.
            trackFinishedActivity(activity);
        }

    }
    
    /**
     * Stores every open activity at shutdown, extending unexpired ones to now, and then tells the
     * licence session to finish all activities. The entries stay in the map afterwards.
     */
    public void handleUtilizationShutdown() {
        long currentMillis = DateTime.now(DateTimeZone.UTC).getMillis();
        synchronized (userActivities) {
            for (ActivityDetails activity : userActivities.values()) {
                if (!activity.isExpired(currentMillis)) {
                    activity.setLastEpoch(currentMillis);
                }
                // Each store runs while the lock is held, so pings arriving during shutdown wait
                // until all open activities are written.
                trackFinishedActivity(activity);
            }
        }
        LicenceSession licenseSession = schedulerApplication.getSelmevikLicenceResource().getLicenceSession();
        if (licenseSession != null) {
            licenseSession.finishAllActivities(null);
        }
    }
    
    /**
     * Stores an activity as hourly records tagged with the licence id and returns how many records
     * were written. Each record is inserted first. If the insert throws StatementException and
     * onlyNewActivities is false, addActivityDuration is called for that record instead, and it is
     * counted. With onlyNewActivities true, failed inserts are skipped and not counted. Without
     * licence info nothing is stored, and 0 is returned.
     */
    public int trackFinishedActivity(ActivityDetails activityDetails, boolean onlyNewActivities) {
        int count = 0;
        LicenceInfo licenseInfo = schedulerApplication.getLicenceUtils().getLicenceInfo();
        if (licenseInfo == null) {
            LOGGER.warn("Skipping activities because there is no license");
            return 0;
        }

        List<Activity> activities = getActivitiesFromActivityDetails(activityDetails);
        for (Activity activity : activities) {
            activity.setLicenseId(schedulerApplication.getLicenceUtils().getLicenceInfo().getId());
            try {
                // attempt to insert activity.
                schedulerApplication.getUtilizationDaoV2().addActivity(activity);
                if (LOGGER.isDebugEnabled()) {
                    LOGGER.debug("first save of activity: " + activity);
                }
                count++;
            } catch (StatementException e) {
                // if the insert failed, then we add the duration with increment.
                if (!onlyNewActivities) {
                    schedulerApplication.getUtilizationDaoV2().addActivityDuration(activity);
                    if (LOGGER.isDebugEnabled()) {
                        LOGGER.debug("increased activity time: " + activity);
                    }
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Default form, in which a record whose insert fails has its duration added through
     * addActivityDuration.
     */
    public int trackFinishedActivity(ActivityDetails activityDetails) {
        return trackFinishedActivity(activityDetails, false);
    }

    /**
     * Splits the span from start epoch to last epoch into one record per clock hour it touches.
     * Each record's period is the hour's start, and its duration is the whole seconds inside that
     * hour. Example: start 3,000,000 ms (00:50) and end 7,800,000 ms (02:10) give three records:
     * hour 0 with 600 s, hour 3,600,000 with 3600 s, and hour 7,200,000 with 600 s. Equal start
     * and end still give one record of 0 s.
     */
    public List<Activity> getActivitiesFromActivityDetails(ActivityDetails activityDetails) {
        long startMillis = activityDetails.getStartEpoch();
        long endMillis = activityDetails.getLastEpoch();
        
        String userId = activityDetails.getUserId();
        String matterId = activityDetails.getMatterId();
        String activityKey = activityDetails.getActivityKey();
        ActivityType activityType = activityDetails.getActivityType();

        List<Activity> activities = new ArrayList<>();
        long startHour;
        long nextHour; 
        do {
            // Integer division truncates to the hour: 3,000,000 / 3,600,000 is 0, so startHour is
            // 0. Every later pass starts exactly on an hour. Epoch hours line up with UTC hours.
            // Durations are divided by 1000 with truncation, so sub-second remainders are dropped
            // in each hour.
            startHour = (startMillis / 3600000L) * 3600000L;
            nextHour = startHour + 3600000L;
            long duration;
            // An end exactly on nextHour takes the else branch. The loop then stops because
            // startMillis equals endMillis, so no empty trailing record is made.
            if (endMillis > nextHour) {
                // the activity continues past this hour
                duration = (nextHour - startMillis) / 1000;
            } else {
                // the activity ends within this hour
                duration = (endMillis - startMillis) / 1000;
            }
            // create the activity for this hour
            Activity activity = new Activity();
            activity.setUserId(userId);
            activity.setMatterId(matterId);
            activity.setActivityKey(activityKey);
            activity.setActivityType(activityType);
            activity.setActivityPeriodEpoch(startHour);
            activity.setActivityDuration(duration);
            activities.add(activity);

            // Next hour!
            startMillis = nextHour;
        } while (startMillis < endMillis);
        
        return activities;
    }

    /**
     * Builds the set of UI features for a user from the user's identifiers. Most blocks ask the
     * security policy util for the permissions on one or two built-in scopes and map VIEW, MODIFY,
     * CREATE or SUBMIT_JOB to features. Later blocks scan legal holds and enabled policies so that
     * access to single objects grants the matching view features. Licence features are decided
     * before the module check. If any step from that check onward throws, the features gathered so
     * far are returned.
     */
    public Set<ApplicationFeatures> getUserFeatures(BearerUser user) {
        Set<ApplicationFeatures> features = new TreeSet<>();
        // API_ACCESS depends only on holding the built-in API_USER identifier, not on any policy.
        if (user.getIdentifiers().contains(
                new Identifier(IdentifierType.BUILTIN, BuiltInPrincipalIdentifiers.API_USER))) {
            features.add(ApplicationFeatures.API_ACCESS);
        }
        
        Set<Identifier> resourceIdentifiers;
        Set<Permission> permissions;
        
        resourceIdentifiers = new HashSet<>();
        // These licence features are computed before the module check, so they are still granted
        // when the scheduler module is not licensed.
        resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.SELMEVIK_LICENCE));
        resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
        permissions = schedulerApplication.getSecurityPolicyUtil().getPermissions(user.getIdentifiers(), resourceIdentifiers);
        if (permissions.contains(Permission.VIEW)) {
            features.add(ApplicationFeatures.VIEW_SELMEVIK_LICENCE);
        }
        if (permissions.contains(Permission.MODIFY)) {
            features.add(ApplicationFeatures.MODIFY_SELMEVIK_LICENCE);
        }

        try {
            // The catch at the end treats an exception from this call as the scheduler not being
            // licensed. Control jumps there, and none of the features below are added.
            schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);

            resourceIdentifiers = new HashSet<>();
            resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.SECURITY));
            permissions = schedulerApplication.getSecurityPolicyUtil().getPermissions(user.getIdentifiers(), resourceIdentifiers);
            if (permissions.contains(Permission.VIEW)) {
                features.add(ApplicationFeatures.VIEW_SECURITY);
            }
            if (permissions.contains(Permission.MODIFY)) {
                features.add(ApplicationFeatures.ADD_SECURITY);
            }
            
            resourceIdentifiers = new HashSet<>();
            resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.API_KEYS));
            resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_API_KEYS));
            permissions = schedulerApplication.getSecurityPolicyUtil().getPermissions(user.getIdentifiers(), resourceIdentifiers);
            if (permissions.contains(Permission.VIEW)) {
                features.add(ApplicationFeatures.VIEW_API_KEYS);
            }
            if (permissions.contains(Permission.MODIFY)) {
                features.add(ApplicationFeatures.ADD_API_KEYS);
            }
            
            resourceIdentifiers = new HashSet<>();
            resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.WEBHOOKS));
            permissions = schedulerApplication.getSecurityPolicyUtil().getPermissions(user.getIdentifiers(), resourceIdentifiers);
            if (permissions.contains(Permission.VIEW)) {
                features.add(ApplicationFeatures.VIEW_WEBHOOKS);
            }
            if (permissions.contains(Permission.MODIFY)) {
                features.add(ApplicationFeatures.ADD_WEBHOOKS);
            }
            
            resourceIdentifiers = new HashSet<>();
            resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.USER_SERVICES));
            permissions = schedulerApplication.getSecurityPolicyUtil().getPermissions(user.getIdentifiers(), resourceIdentifiers);
            if (permissions.contains(Permission.VIEW)) {
                features.add(ApplicationFeatures.VIEW_USER_SERVICES);
            }
            if (permissions.contains(Permission.MODIFY)) {
                features.add(ApplicationFeatures.MODIFY_USER_SERVICES);
            }
            
            resourceIdentifiers = new HashSet<>();
            resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_DATA_REPOSITORIES));
            permissions = schedulerApplication.getSecurityPolicyUtil().getPermissions(user.getIdentifiers(), resourceIdentifiers);
            if (permissions.contains(Permission.VIEW)) {
                features.add(ApplicationFeatures.VIEW_DATA_REPOSITORIES);
            }
            if (permissions.contains(Permission.MODIFY)) {
                features.add(ApplicationFeatures.ADD_DATA_REPOSITORY);
            }
            
            resourceIdentifiers = new HashSet<>();
            resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_SMTP_SERVERS));
            permissions = schedulerApplication.getSecurityPolicyUtil().getPermissions(user.getIdentifiers(), resourceIdentifiers);
            if (permissions.contains(Permission.VIEW)) {
                features.add(ApplicationFeatures.VIEW_SMTP_SERVERS);
            }
            if (permissions.contains(Permission.MODIFY)) {
                features.add(ApplicationFeatures.ADD_SMTP_SERVER);
            }            
            
            resourceIdentifiers = new HashSet<>();
            resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_NOTICE_TEMPLATES));
            permissions = schedulerApplication.getSecurityPolicyUtil().getPermissions(user.getIdentifiers(), resourceIdentifiers);
            if (permissions.contains(Permission.VIEW)) {
                features.add(ApplicationFeatures.VIEW_NOTICE_TEMPLATES);
            }
            if (permissions.contains(Permission.MODIFY)) {
                features.add(ApplicationFeatures.ADD_NOTICE_TEMPLATE);
            }

            resourceIdentifiers = new HashSet<>();
            resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.LEGAL_HOLDS));
            permissions = schedulerApplication.getSecurityPolicyUtil().getPermissions(user.getIdentifiers(), resourceIdentifiers);
            if (permissions.contains(Permission.VIEW)) {
                features.add(ApplicationFeatures.VIEW_LEGAL_HOLDS);
                // VIEW on the legal holds scope grants both the hold list and the notices.
                features.add(ApplicationFeatures.VIEW_LEGAL_HOLD_NOTICES);
            }
            if (permissions.contains(Permission.CREATE)) {
                features.add(ApplicationFeatures.ADD_LEGAL_HOLD);
            }
            
            // Per-hold access counts too. One hold the user can view is enough for
            // VIEW_LEGAL_HOLDS, and one hold with sensitive view is enough for
            // VIEW_LEGAL_HOLD_NOTICES. The loop visits every legal hold on each call.
            for (LegalHold legalHold : schedulerApplication.getLegalHoldResource().getLegalHolds()) {
                LegalHold result = schedulerApplication.getSecurityPolicyUtil().setUserPermissions(user, legalHold);
                if (result.canViewSensitive()) {
                    features.add(ApplicationFeatures.VIEW_LEGAL_HOLD_NOTICES);
                }
                if (result.canView()) {
                    features.add(ApplicationFeatures.VIEW_LEGAL_HOLDS);
                }
            }
            
            resourceIdentifiers = new HashSet<>();
            resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_FILE_LIBRARIES));
            permissions = schedulerApplication.getSecurityPolicyUtil().getPermissions(user.getIdentifiers(), resourceIdentifiers);
            if (permissions.contains(Permission.VIEW)) {
                features.add(ApplicationFeatures.VIEW_FILE_LIBRARIES);
            }
            if (permissions.contains(Permission.MODIFY)) {
                features.add(ApplicationFeatures.ADD_FILE_LIBRARY);
            }
            
            resourceIdentifiers = new HashSet<>();
            resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_EXECUTION_PROFILES));
            permissions = schedulerApplication.getSecurityPolicyUtil().getPermissions(user.getIdentifiers(), resourceIdentifiers);
            if (permissions.contains(Permission.VIEW)) {
                features.add(ApplicationFeatures.VIEW_EXECUTION_PROFILES);
            }
            if (permissions.contains(Permission.MODIFY)) {
                features.add(ApplicationFeatures.ADD_EXECUTION_PROFILE);
            }

            // Every user who gets past the module check receives the user settings view.
            features.add(ApplicationFeatures.VIEW_USER_SETTINGS);
            
            resourceIdentifiers = new HashSet<>();
            resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
            permissions = schedulerApplication.getSecurityPolicyUtil().getPermissions(user.getIdentifiers(), resourceIdentifiers);
            // VIEW on RESOURCES acts as a blanket view over all the resource kinds listed here,
            // and MODIFY likewise adds every matching add or modify feature. These are added on
            // top of the per-kind checks. Because the set ignores duplicates, repeating a feature
            // from an earlier block has no effect.
            if (permissions.contains(Permission.VIEW)) {
                features.add(ApplicationFeatures.VIEW_RESOURCES);
                
                features.add(ApplicationFeatures.VIEW_NUIX_LICENCE_SOURCES);
                features.add(ApplicationFeatures.VIEW_EXECUTION_PROFILES);
                features.add(ApplicationFeatures.VIEW_NOTIFICATION_RULES);
                features.add(ApplicationFeatures.VIEW_RESOURCE_POOLS);
                features.add(ApplicationFeatures.VIEW_DATA_REPOSITORIES);
                features.add(ApplicationFeatures.VIEW_SMTP_SERVERS);
                features.add(ApplicationFeatures.VIEW_SELMEVIK_LICENCE);
                features.add(ApplicationFeatures.VIEW_USER_SERVICES);
                features.add(ApplicationFeatures.VIEW_NOTICE_TEMPLATES);
                features.add(ApplicationFeatures.VIEW_ECC_PROFILE);
                features.add(ApplicationFeatures.VIEW_FILE_LIBRARIES);
            }
            if (permissions.contains(Permission.MODIFY)) {
                features.add(ApplicationFeatures.ADD_RESOURCE);
                
                features.add(ApplicationFeatures.ADD_NUIX_LICENCE_SOURCE);
                features.add(ApplicationFeatures.ADD_EXECUTION_PROFILE);
                features.add(ApplicationFeatures.ADD_NOTIFICATION_RULE);
                features.add(ApplicationFeatures.ADD_RESOURCE_POOLS);
                features.add(ApplicationFeatures.ADD_DATA_REPOSITORY);
                features.add(ApplicationFeatures.ADD_SMTP_SERVER);
                features.add(ApplicationFeatures.MODIFY_SELMEVIK_LICENCE);
                features.add(ApplicationFeatures.MODIFY_USER_SERVICES);
                features.add(ApplicationFeatures.ADD_NOTICE_TEMPLATE);
                features.add(ApplicationFeatures.ADD_ECC_PROFILE);
                features.add(ApplicationFeatures.ADD_FILE_LIBRARY);
            }
            
            resourceIdentifiers = new HashSet<>();
            resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_NOTIFICATION_RULES));
            permissions = schedulerApplication.getSecurityPolicyUtil().getPermissions(user.getIdentifiers(), resourceIdentifiers);
            if (permissions.contains(Permission.VIEW)) {
                features.add(ApplicationFeatures.VIEW_NOTIFICATION_RULES);
            }
            if (permissions.contains(Permission.MODIFY)) {
                features.add(ApplicationFeatures.ADD_NOTIFICATION_RULE);
            }
            
            resourceIdentifiers = new HashSet<>();
            resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_EXECUTION_PROFILES));
            permissions = schedulerApplication.getSecurityPolicyUtil().getPermissions(user.getIdentifiers(), resourceIdentifiers);
            if (permissions.contains(Permission.VIEW)) {
                features.add(ApplicationFeatures.VIEW_EXECUTION_PROFILES);
            }
            if (permissions.contains(Permission.MODIFY)) {
                features.add(ApplicationFeatures.ADD_EXECUTION_PROFILE);
            }
            
            resourceIdentifiers = new HashSet<>();
            resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.SCHEDULES));
            permissions = schedulerApplication.getSecurityPolicyUtil().getPermissions(user.getIdentifiers(), resourceIdentifiers);
            if (permissions.contains(Permission.VIEW)) {
                features.add(ApplicationFeatures.VIEW_SCHEDULES);
            }
            // Adding a schedule requires SUBMIT_JOB rather than MODIFY.
            if (permissions.contains(Permission.SUBMIT_JOB)) {
                features.add(ApplicationFeatures.ADD_SCHEDULE);
            }
            
            resourceIdentifiers = new HashSet<>();
            resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_NUIX_LICENSE_SOURCES));
            permissions = schedulerApplication.getSecurityPolicyUtil().getPermissions(user.getIdentifiers(), resourceIdentifiers);
            if (permissions.contains(Permission.VIEW)) {
                features.add(ApplicationFeatures.VIEW_NUIX_LICENCE_SOURCES);
            }
            if (permissions.contains(Permission.MODIFY)) {
                features.add(ApplicationFeatures.ADD_NUIX_LICENCE_SOURCE);
            }
            
            resourceIdentifiers = new HashSet<>();
            resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_ECC_PROFILES));
            permissions = schedulerApplication.getSecurityPolicyUtil().getPermissions(user.getIdentifiers(), resourceIdentifiers);
            if (permissions.contains(Permission.VIEW)) {
                features.add(ApplicationFeatures.VIEW_ECC_PROFILE);
            }
            if (permissions.contains(Permission.MODIFY)) {
                features.add(ApplicationFeatures.ADD_ECC_PROFILE);
            }              
            
            resourceIdentifiers = new HashSet<>();
            resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.COLLECTIONS));
            permissions = schedulerApplication.getSecurityPolicyUtil().getPermissions(user.getIdentifiers(), resourceIdentifiers);
            if (permissions.contains(Permission.VIEW)) {
                features.add(ApplicationFeatures.VIEW_COLLECTIONS);
            }
            if (permissions.contains(Permission.CREATE)) {
                features.add(ApplicationFeatures.ADD_COLLECTION);
            }
            
            resourceIdentifiers = new HashSet<>();
            resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_COLLECTION_TEMPLATES));
            permissions = schedulerApplication.getSecurityPolicyUtil().getPermissions(user.getIdentifiers(), resourceIdentifiers);
            if (permissions.contains(Permission.VIEW)) {
                features.add(ApplicationFeatures.VIEW_COLLECTION_TEMPLATES);
            }
            if (permissions.contains(Permission.MODIFY)) {
                features.add(ApplicationFeatures.ADD_COLLECTION_TEMPLATES);
            }            
            
            resourceIdentifiers = new HashSet<>();
            resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_RESOURCE_POOLS));
            permissions = schedulerApplication.getSecurityPolicyUtil().getPermissions(user.getIdentifiers(), resourceIdentifiers);
            if (permissions.contains(Permission.VIEW)) {
                features.add(ApplicationFeatures.VIEW_RESOURCE_POOLS);
            }
            if (permissions.contains(Permission.MODIFY)) {
                features.add(ApplicationFeatures.ADD_RESOURCE_POOLS);
            }
            
            resourceIdentifiers = new HashSet<>();
            resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.USER_SETTINGS));
            permissions = schedulerApplication.getSecurityPolicyUtil().getPermissions(user.getIdentifiers(), resourceIdentifiers);
            if (permissions.contains(Permission.MODIFY)) {
                features.add(ApplicationFeatures.MODIFY_DEFAULT_USER_SETTINGS);
            }
            
            resourceIdentifiers = new HashSet<>();
            resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_CLIENTS));
            permissions = schedulerApplication.getSecurityPolicyUtil().getPermissions(user.getIdentifiers(), resourceIdentifiers);
            if (permissions.contains(Permission.MODIFY)) {
                features.add(ApplicationFeatures.ADD_CLIENT);
            }
            // Viewing clients also grants the job view. VIEW_SENSITIVE adds sensitive job details.
            if (permissions.contains(Permission.VIEW)) {
                features.add(ApplicationFeatures.VIEW_CLIENTS);
                features.add(ApplicationFeatures.VIEW_JOBS);
            }
            if (permissions.contains(Permission.SUBMIT_JOB)) {
                features.add(ApplicationFeatures.ADD_JOB);
            }
            if (permissions.contains(Permission.VIEW_SENSITIVE)) {
                features.add(ApplicationFeatures.VIEW_SENSITIVE_JOB);
            }
            
            resourceIdentifiers = new HashSet<>();
            resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_CLIENT_POOLS));
            permissions = schedulerApplication.getSecurityPolicyUtil().getPermissions(user.getIdentifiers(), resourceIdentifiers);
            // Either MODIFY or CREATE on client pools allows adding a pool. VIEW_NON_RECURSIVE
            // shows only the pool list, without the client and job views that full VIEW adds.
            if (permissions.contains(Permission.MODIFY) || permissions.contains(Permission.CREATE)) {
                features.add(ApplicationFeatures.ADD_CLIENT_POOL);
            }
            if (permissions.contains(Permission.SUBMIT_JOB)) {
                features.add(ApplicationFeatures.ADD_JOB);
            }
            if (permissions.contains(Permission.VIEW)) {
                features.add(ApplicationFeatures.VIEW_CLIENT_POOLS);
                features.add(ApplicationFeatures.VIEW_CLIENTS);
                features.add(ApplicationFeatures.VIEW_JOBS);
            }
            if (permissions.contains(Permission.VIEW_NON_RECURSIVE)) {
                features.add(ApplicationFeatures.VIEW_CLIENT_POOLS);
            }
            
            resourceIdentifiers = new HashSet<>();
            resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_LIBRARIES));
            permissions = schedulerApplication.getSecurityPolicyUtil().getPermissions(user.getIdentifiers(), resourceIdentifiers);            
            if (permissions.contains(Permission.MODIFY)) {
                features.add(ApplicationFeatures.ADD_LIBRARY);
            }
            if (permissions.contains(Permission.VIEW)) {
                features.add(ApplicationFeatures.VIEW_LIBRARIES);
            }
            if (permissions.contains(Permission.VIEW_SENSITIVE)) {
                features.add(ApplicationFeatures.VIEW_SENSITIVE_WORKFLOW);
            }
            
            resourceIdentifiers = new HashSet<>();
            resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_FILE_LIBRARIES));
            permissions = schedulerApplication.getSecurityPolicyUtil().getPermissions(user.getIdentifiers(), resourceIdentifiers);
            if (permissions.contains(Permission.VIEW)) {
                features.add(ApplicationFeatures.VIEW_FILE_LIBRARIES);
            }
            if (permissions.contains(Permission.MODIFY)) {
                features.add(ApplicationFeatures.ADD_FILE_LIBRARY);
            }            
            
            resourceIdentifiers = new HashSet<>();
            resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.UNASSIGNED_CLIENT));
            permissions = schedulerApplication.getSecurityPolicyUtil().getPermissions(user.getIdentifiers(), resourceIdentifiers);
            if (permissions.contains(Permission.SUBMIT_JOB)) {
                features.add(ApplicationFeatures.ADD_JOB_UNASSIGNED_CLIENT);
            }
            
            resourceIdentifiers = new HashSet<>();
            resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
            permissions = schedulerApplication.getSecurityPolicyUtil().getPermissions(user.getIdentifiers(), resourceIdentifiers);
            if (permissions.contains(Permission.DOWNLOAD_LOGS)) {
                features.add(ApplicationFeatures.DOWNLOAD_SYSTEM_LOGS);
            }
            
            // Centralized logging is granted to every user who gets past the module check.
            features.add(ApplicationFeatures.CENTRALIZED_LOGGING);
            
            resourceIdentifiers = new HashSet<>();
            resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_CLIENTS));
            resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.ALL_CLIENT_POOLS));
            // Utilization downloads need VIEW on the clients and pools pair and also on the
            // resources and utilization pair. Upload needs MODIFY on both pairs.
            Set<Permission> clientPermissions = schedulerApplication.getSecurityPolicyUtil().getPermissions(user.getIdentifiers(), resourceIdentifiers);
            
            resourceIdentifiers = new HashSet<>();
            resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
            resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.UTILIZATION));
            permissions = schedulerApplication.getSecurityPolicyUtil().getPermissions(user.getIdentifiers(), resourceIdentifiers);
            
            if (clientPermissions.contains(Permission.VIEW) && permissions.contains(Permission.VIEW)) {
                features.add(ApplicationFeatures.DOWNLOAD_UTILIZATION_FULL);
                features.add(ApplicationFeatures.DOWNLOAD_UTILIZATION_ANONYMOUS);
            }
            
            if (clientPermissions.contains(Permission.MODIFY) && permissions.contains(Permission.MODIFY)) {
                features.add(ApplicationFeatures.UPLOAD_UTILIZATION);
            }
            
            resourceIdentifiers = new HashSet<>();
            resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));
            // The anonymous download is also granted when isAnyAllowed reports VIEW on RESOURCES
            // alone, without the client permission required above.
            if (schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.VIEW)) {
                features.add(ApplicationFeatures.DOWNLOAD_UTILIZATION_ANONYMOUS);
            }
            
            // Policies are scanned directly so that access limited to single objects still unlocks
            // the matching list view. Only enabled policies count. A policy applies when any of
            // the user's identifiers is among its principals, and each of its scope types then
            // maps to the features below, mostly on VIEW.
            for (SecurityPolicy securityPolicy : schedulerApplication.getSecurityPolicyUtil().getPolicies()) {
                if (!securityPolicy.getEnabled()) {
                    continue;
                }
                
                boolean identityInScope = false;
                for (Identifier principalIdentity : user.getIdentifiers()) {
                    if (securityPolicy.getPrincipals().contains(principalIdentity)) {
                        identityInScope = true;
                        break;
                    }
                }
                
                if (identityInScope) {
                    // Search for client and matter restricted access
                    for (Identifier scopeIdentifier : securityPolicy.getScope()) {
                        // Client, client-matter, matter and client pool scopes all grant the
                        // client and job views on VIEW, and job submission on SUBMIT_JOB. Example:
                        // an enabled policy naming the user, with scope MATTER_ID m7 and
                        // permissions {VIEW, SUBMIT_JOB}, adds VIEW_CLIENTS, VIEW_JOBS and
                        // ADD_JOB.
                        if (!(scopeIdentifier.getIdentifierType().equals(IdentifierType.CLIENT_ID)
                                || scopeIdentifier.getIdentifierType().equals(IdentifierType.CLIENT_ID_MATTERS)
                                || scopeIdentifier.getIdentifierType().equals(IdentifierType.MATTER_ID)
                                || scopeIdentifier.getIdentifierType().equals(IdentifierType.CLIENT_POOL_ID))) {
                            continue;
                        }
                        if (securityPolicy.getPermissions().contains(Permission.VIEW)) {
                        	features.add(ApplicationFeatures.VIEW_CLIENTS);
                        	features.add(ApplicationFeatures.VIEW_JOBS);
                        }
                        if (securityPolicy.getPermissions().contains(Permission.SUBMIT_JOB)) {
                            features.add(ApplicationFeatures.ADD_JOB);
                        }
                    }
                    
                    for (Identifier scopeIdentifier : securityPolicy.getScope()) {
                        if (scopeIdentifier.getIdentifierType().equals(IdentifierType.LIBRARY_ID)
                                || scopeIdentifier.getIdentifierType().equals(IdentifierType.WORKFLOW_ID)) {
                            if (securityPolicy.getPermissions().contains(Permission.VIEW)) {
                            	features.add(ApplicationFeatures.VIEW_LIBRARIES);
                            }
                        }
                    }
                    
                    for (Identifier scopeIdentifier : securityPolicy.getScope()) {
                        if (scopeIdentifier.getIdentifierType().equals(IdentifierType.DATA_REPOSITORY_ID)) {
                            if (securityPolicy.getPermissions().contains(Permission.VIEW)) {
                                features.add(ApplicationFeatures.VIEW_DATA_REPOSITORIES);
                            }
                        }
                    }
                    
                    for (Identifier scopeIdentifier : securityPolicy.getScope()) {
                        if (scopeIdentifier.getIdentifierType().equals(IdentifierType.SMTP_SERVER_ID)) {
                            if (securityPolicy.getPermissions().contains(Permission.VIEW)) {
                                features.add(ApplicationFeatures.VIEW_SMTP_SERVERS);
                            }
                        }
                    }
                    
                    for (Identifier scopeIdentifier : securityPolicy.getScope()) {
                        if (scopeIdentifier.getIdentifierType().equals(IdentifierType.NOTICE_TEMPLATE_ID)) {
                            if (securityPolicy.getPermissions().contains(Permission.VIEW)) {
                                features.add(ApplicationFeatures.VIEW_NOTICE_TEMPLATES);
                            }
                        }
                    }
                    
                    for (Identifier scopeIdentifier : securityPolicy.getScope()) {
                        if (scopeIdentifier.getIdentifierType().equals(IdentifierType.RESOURCE_POOL_ID)) {
                            if (securityPolicy.getPermissions().contains(Permission.VIEW)) {
                                features.add(ApplicationFeatures.VIEW_RESOURCE_POOLS);
                            }
                        }
                    }
                    
                    for (Identifier scopeIdentifier : securityPolicy.getScope()) {
                        if (scopeIdentifier.getIdentifierType().equals(IdentifierType.EXECUTION_PROFILE_ID)) {
                            if (securityPolicy.getPermissions().contains(Permission.VIEW)) {
                                features.add(ApplicationFeatures.VIEW_EXECUTION_PROFILES);
                            }
                        }
                    }
                    
                    // User service scopes count only on the CORPORATE edition or higher. Below
                    // that edition, such policies add nothing here.
                    if (schedulerApplication.getLicenceUtils().getEditionOrHigher(Edition.CORPORATE)) {
                        for (Identifier scopeIdentifier : securityPolicy.getScope()) {
                            if (scopeIdentifier.getIdentifierType().equals(IdentifierType.USER_SERVICE_ID)) {
                                if (securityPolicy.getPermissions().contains(Permission.VIEW)) {
                                    features.add(ApplicationFeatures.VIEW_USER_SERVICES);
                                }
                            }
                        }
                    }
                    
                    for (Identifier scopeIdentifier : securityPolicy.getScope()) {
                        if (scopeIdentifier.getIdentifierType().equals(IdentifierType.NOTIFICATION_RULE_ID)) {
                            if (securityPolicy.getPermissions().contains(Permission.VIEW)) {
                            	features.add(ApplicationFeatures.VIEW_NOTIFICATION_RULES);
                            }
                        }
                    }  
                    
                    for (Identifier scopeIdentifier : securityPolicy.getScope()) {
                        // A CLIENT_POOL_ID scope, already counted above for clients and jobs, also
                        // adds the pool list view.
                        if (scopeIdentifier.getIdentifierType().equals(IdentifierType.CLIENT_POOL_ID)) {
                            if (securityPolicy.getPermissions().contains(Permission.VIEW)) {
                            	features.add(ApplicationFeatures.VIEW_CLIENT_POOLS);
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception is logged with this message and ends the build early, not only a
            // missing licence. The partial set is still returned.
            LOGGER.error("Scheduler is not licensed", e);
        }

        return features;
    }
    
    private String getBaseUri(HttpServletRequest req, @Context UriInfo uriInfo) {
        String proxyUri = req.getHeader("BaseProxyUri");
        if (proxyUri != null && proxyUri.length() > 0) {
            return proxyUri;
        } else {
            return uriInfo.getBaseUri().toString();
        }
    }

    /**
     * Exists for its OpenAPI annotations, which publish LoginAttempt, LoginFailure and Logout as
     * sample event payloads. Calling it always returns 501 with an empty body.
     */
    @Operation(
            tags = "Dummy",
            operationId = "DummyUserEvent",
            summary = "Dummy User Events",
            description = "Dummy endpoints containing user events sample responses",
            responses = {
                    @ApiResponse(
                            responseCode = "501",
                            description = "Sample Event Response",
                            content = @Content(
                                    schema = @Schema(implementation = LoginAttempt.class)
                            )
                    ),
                    @ApiResponse(
                            responseCode = "501",
                            description = "Sample Event Response",
                            content = @Content(
                                    schema = @Schema(implementation = LoginFailure.class)
                            )
                    ),
                    @ApiResponse(
                            responseCode = "501",
                            description = "Sample Event Response",
                            content = @Content(
                                    schema = @Schema(implementation = Logout.class)
                            )
                    )
            }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @GET
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    @Path("/dummy")
    public Response dummy() {
        return Response.status(Response.Status.NOT_IMPLEMENTED).type(MediaType.APPLICATION_JSON_TYPE)
                .build();
    }
    
    /**
     * Reply for a login link whose owner uses a Microsoft user service. It carries the service
     * name as oidcScope and the target URL, and is returned through its getters as the response
     * entity in place of a UserSession.
     */
    private static final class OidcRedirect {
        private String redirectUrl;
        private String oidcScope;
        
        public OidcRedirect(String oidcScope) {
            this.oidcScope = oidcScope;
        }
        
        public String getRedirectUrl() {
            return redirectUrl;
        }

        public void setRedirectUrl(String redirectUrl) {
            this.redirectUrl = redirectUrl;
        }

        public String getOidcScope() {
            return oidcScope;
        }

        public void setOidcScope(String oidcScope) {
            this.oidcScope = oidcScope;
        }
    }
}
