package com.selmevik.automate.utils.models.internal.user;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.selmevik.automate.utils.utils.CircularBufferLog;
import com.selmevik.automate.utils.utils.TimestampedString;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;

import java.util.List;

/**
 * An OIDC user service with an in-memory circular log. Its entries are exposed under the JSON
 * property "log".
 */
public class OidcUserService extends UserService {

	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(OidcUserService.class);

	private String clientId;

	private String clientSecret;

	private String wellKnownConfiguration;

	private String scope;

	private String usernameClaim;

	private String groupClaim;

	private OidcUserServiceType oidcUserServiceType;

	/**
	 * Not bound directly by Jackson. It is read through getLog, and setLog discards incoming
	 * entries.
	 */
	@JsonIgnore
	private CircularBufferLog log = new CircularBufferLog();

	@Override
	@JsonIgnore
	public boolean isSameScope(UserService userService) {

		// If the base service account checks fail, not the same Scope
		if (!super.isSameScope(userService)) {
			return false;
		}

		// If the other user service is not an oidc user service, then not in the same scope
		if (!(userService instanceof OidcUserService)) {
			return false;
		}

		// Only the other service's secret is checked, so this service's own secret never affects
		// the result. Client id, scope and well-known configuration follow the one-directional
		// rule: a null value here matches any value there.
		OidcUserService oidcUserService = (OidcUserService) userService;

		// Otherwise, in the same scope if:
		//
		// There is no client secret
		if (oidcUserService.getClientSecret() != null) {
			return false;
		}

		// The CLIENT_ID is not populated or is the same as this user service
		if (clientId != null && !clientId.equals(oidcUserService.getClientId())) {
			return false;
		}

		// The SCOPE is not populated or is the same as this user service
		if (scope != null && !scope.equals(oidcUserService.getScope())) {
			return false;
		}

		// The WELL_KNOWN_CONFIGURATION is not populated or is the same as this user service
		if (wellKnownConfiguration != null && !wellKnownConfiguration.equals(oidcUserService.getWellKnownConfiguration())) {
			return false;
		}

		return true;
	}

	/**
	 * Only the base fields are applied. Client id, secret, scope, claims, type and the log are
	 * never changed by update.
	 */
	@Override
	public void update(UserService userServiceUpdate) {
		super.update(userServiceUpdate);
	}

	public String getClientId() {
		return clientId;
	}

	public void setClientId(String clientId) {
		this.clientId = clientId;
	}

	public String getClientSecret() {
		return clientSecret;
	}

	public void setClientSecret(String clientSecret) {
		this.clientSecret = clientSecret;
	}

	public String getWellKnownConfiguration() {
		return wellKnownConfiguration;
	}

	public void setWellKnownConfiguration(String wellKnownConfiguration) {
		this.wellKnownConfiguration = wellKnownConfiguration;
	}

	public String getScope() {
		return scope;
	}

	public void setScope(String scope) {
		this.scope = scope;
	}

	public String getUsernameClaim() {
		return usernameClaim;
	}

	public void setUsernameClaim(String usernameClaim) {
		this.usernameClaim = usernameClaim;
	}

	public String getGroupClaim() {
		return groupClaim;
	}

	public void setGroupClaim(String groupClaim) {
		this.groupClaim = groupClaim;
	}

	public OidcUserServiceType getOidcUserServiceType() {
		return oidcUserServiceType;
	}

	public void setOidcUserServiceType(OidcUserServiceType oidcUserServiceType) {
		this.oidcUserServiceType = oidcUserServiceType;
	}

	@JsonProperty("log")
	public List<TimestampedString> getLog() {
		return log.getLog();
	}

	/**
	 * Discards the incoming list, so deserialized input never replaces or adds to the buffer.
	 */
	public void setLog(List<TimestampedString> log) {
		// Ignored; log entries are added through addLog()
	}

	@JsonIgnore
	public CircularBufferLog getCircularBufferLog() {
		return log;
	}

	@JsonIgnore
	public void setCircularBufferLog(CircularBufferLog log) {
		this.log = log;
	}

	/**
	 * The line goes to the logger at info level and into the buffer, with no service-name prefix.
	 */
	public void addLog(String logLine) {
		LOGGER.info(logLine);
		log.addLog(logLine);
	}

	/**
	 * The service name is prefixed only in the logger output. The buffer and the collection status
	 * get the raw line. getCollectionStatus creates a Status when none exists, so this works on a
	 * fresh instance.
	 */
	public void addCollectionWarning(String logLine) {
		LOGGER.warn(this.getName() + ": " + logLine);
		log.addLog(logLine);
		this.getCollectionStatus().setWarningMessage(logLine);
	}

	/**
	 * Same as addCollectionWarning, but logs at error level and sets the collection status error
	 * instead of the warning message.
	 */
	public void addCollectionError(String logLine) {
		LOGGER.error(this.getName() + ": " + logLine);
		log.addLog(logLine);
		this.getCollectionStatus().setError(logLine);
	}
}
