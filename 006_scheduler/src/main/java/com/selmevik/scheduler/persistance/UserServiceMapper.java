/*
 * Turns one stored user-service row into the matching UserService subclass. The JSON "config"
 * column is parsed into a tree and the stored type is read. Legacy field names and types are
 * rewritten in that tree in memory only, and the row itself is never updated here. The (possibly
 * rewritten) type picks the class to deserialize into. Id and type are then set from the columns,
 * missing Boolean flags are defaulted, and each stored encrypted secret is replaced by its
 * decrypted value, or by null when it is blank or cannot be decrypted.
 */
package com.selmevik.scheduler.persistance;

import com.google.gson.JsonObject;
import com.selmevik.automate.utils.models.api.user.UserServiceType;
import com.selmevik.automate.utils.models.internal.user.LdapUserService;
import com.selmevik.automate.utils.models.internal.user.ManagedUserService;
import com.selmevik.automate.utils.models.internal.user.MicrosoftOAuthVersion;
import com.selmevik.automate.utils.models.internal.user.OidcUserService;
import com.selmevik.automate.utils.models.internal.user.OidcUserServiceType;
import com.selmevik.automate.utils.models.internal.user.UmsUserService;
import com.selmevik.automate.utils.models.internal.user.UserService;
import com.selmevik.automate.utils.utils.general.SerializationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.scheduler.SchedulerApplication;
import com.selmevik.scheduler.security.oidc.microsoft.MicrosoftUserService;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.skife.jdbi.v2.StatementContext;
import org.skife.jdbi.v2.tweak.ResultSetMapper;

public class UserServiceMapper implements ResultSetMapper<UserService> {
	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(UserServiceMapper.class);

	@Override
	public UserService map(int index, ResultSet r, StatementContext ctx) throws SQLException {
		// The config is parsed as a generic JsonObject first, so fields can be renamed or added
		// before the typed deserialization at the end.
		String config = r.getString("config");
		JsonObject userServiceObject = SerializationUtils.fromJson(config, JsonObject.class);

		// Set by any migration step; only when true is config rebuilt from the edited tree,
		// otherwise the original string is deserialized unchanged.
		boolean migrated = false;

		// migration routine
		if (userServiceObject.has("synchronizeObjects")) {
			// One legacy flag becomes two with the same value; for example synchronizeObjects=true
			// yields synchronizeComputers=true and synchronizeUsers=true, and the old key is
			// removed.
			boolean synchronizeValue = userServiceObject.get("synchronizeObjects").getAsBoolean();
			userServiceObject.remove("synchronizeObjects");
			userServiceObject.addProperty("synchronizeComputers", synchronizeValue);
			userServiceObject.addProperty("synchronizeUsers", synchronizeValue);

			migrated = true;
		}

		UserService userService;
		String id = r.getString("id");
		String userServiceType = r.getString("userServiceType");
		
		// migration
		if(userServiceType.equalsIgnoreCase("PURVIEW")) {
			userServiceType = UserServiceType.MICROSOFT.toString();
			
			migrated = true;
		}

		UserServiceType type;
		type = UserServiceType.valueOf(userServiceType);

		// migration
		if((type == UserServiceType.OIDC || type == UserServiceType.MICROSOFT) && userServiceObject.has("oidcUserServiceType")) {
			String oidcUserServiceTypeString = userServiceObject.get("oidcUserServiceType").getAsString();
			
			if(oidcUserServiceTypeString != null) {
				OidcUserServiceType oidcUserServiceType = OidcUserServiceType.valueOf(oidcUserServiceTypeString);
				
				if(oidcUserServiceType == OidcUserServiceType.MICROSOFT || oidcUserServiceType == OidcUserServiceType.MICROSOFT_V2) {
					if(oidcUserServiceType == OidcUserServiceType.MICROSOFT) {
						userServiceObject.addProperty("oAuthVersion", MicrosoftOAuthVersion.V1.toString());
					}else {
						userServiceObject.addProperty("oAuthVersion", MicrosoftOAuthVersion.V2.toString());
					}
					
					type = UserServiceType.MICROSOFT;
					
					migrated = true;
				}
			}
		}

		// Without this rebuild, the renamed fields and the added oAuthVersion would not reach the
		// typed object.
		if (migrated) {
			// calculate new config string
			config = userServiceObject.toString();
		}

		// The class comes from the final type, so a legacy OIDC row migrated above is deserialized
		// as MicrosoftUserService.
		Class<? extends UserService> userServiceClass = null;
		switch (type) {
		case UMS:
			userServiceClass = UmsUserService.class;
			break;

		case LDAP:
			userServiceClass = LdapUserService.class;
			break;

		case OIDC:
			userServiceClass = OidcUserService.class;
			break;

		case MANAGED:
			userServiceClass = ManagedUserService.class;
			break;
		
		case MICROSOFT:
			userServiceClass = MicrosoftUserService.class;
			break;

		default:
			break;
		}

		userService = SerializationUtils.fromJson(config, userServiceClass);
		// The columns override any id or type inside the JSON, and the type set is the migrated
		// one.
		userService.setId(id);
		userService.setUserServiceType(type);

		// old authentication services are nullable
		setDefaults(userService);

		// A null or whitespace-only stored password leaves null; a decryption IOException is
		// logged and also leaves null, so the ciphertext never stays on the object.
		String encryptedServiceAccountPassword = userService.getServiceAccountPassword();
		String serviceAccountPassword = null;
		if (encryptedServiceAccountPassword != null && !encryptedServiceAccountPassword.trim().equals("")) {
			try {
				serviceAccountPassword = SchedulerApplication.getInstance().getEncryptor()
						.decrypt(encryptedServiceAccountPassword);
			} catch (IOException e) {
				LOGGER.error("Unable to decrypt Authentication Service serviceAccountPassword for: "
						+ userService.getName(), e);
			}
		}
		// This is set even when null, so the encrypted value read from config is always
		// overwritten.
		userService.setServiceAccountPassword(serviceAccountPassword);

		// The client secret follows the same rule as the password: blank or undecryptable gives
		// null.
		if (userService instanceof OidcUserService) {
			OidcUserService oidcUserService = (OidcUserService) userService;
			String encryptedClientSecret = oidcUserService.getClientSecret();
			String clientSecret = null;
			if (encryptedClientSecret != null && !encryptedClientSecret.trim().equals("")) {
				try {
					clientSecret = SchedulerApplication.getInstance().getEncryptor().decrypt(encryptedClientSecret);
				} catch (IOException e) {
					LOGGER.error("Unable to decrypt OIDC Authentication Service client secret for: "
							+ userService.getName(), e);
				}
			}
			oidcUserService.setClientSecret(clientSecret);
		}
		
		// The refresh token is decrypted the same way, and is null when blank or when decryption
		// fails.
		if(userService instanceof MicrosoftUserService) {
			MicrosoftUserService microsoftUserService = (MicrosoftUserService) userService;
			String encryptedRefreshToken = microsoftUserService.getRefreshToken();
			String refreshToken = null;
			if(encryptedRefreshToken != null && !encryptedRefreshToken.trim().equals("")) {
				try {
					refreshToken = SchedulerApplication.getInstance().getEncryptor().decrypt(encryptedRefreshToken);
				}catch(IOException e) {
					LOGGER.error("Unable to decrypt Microsoft Authentication Service client secret for: " + userService.getName(), e);
				}
			}
			microsoftUserService.setRefreshToken(refreshToken);
		}

		return userService;
	}

	/**
	 * Configs written before these flags existed deserialize them as null; null becomes true,
	 * while an explicit false is kept.
	 */
	private void setDefaults(UserService userService) {
		if (userService.getEnableAuthentication() == null) {
			userService.setEnableAuthentication(true);
		}

		if (userService.getEnableCollections() == null) {
			userService.setEnableCollections(true);
		}

		if (userService.getUsersEligibleLegalHoldAdministrator() == null) {
			userService.setUsersEligibleLegalHoldAdministrator(true);
		}

		if (userService.getUsersEligibleLegalHoldCustodian() == null) {
			userService.setUsersEligibleLegalHoldCustodian(true);
		}
	}
}
