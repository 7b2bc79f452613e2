/*
 * Serves the scheduler's system settings over REST and gives the rest of the application typed
 * access to the same store. Each setting is a JSON string in the scheduler configuration DAO,
 * keyed by category and setting name. getCategorySetting decodes and putCategorySetting encodes,
 * and every typed getter and setter here goes through that pair. The GET endpoint serves a cached
 * response when it can and otherwise rebuilds a nested category map, while the PUT endpoint writes
 * one value and resets that cache entry. The key and diagnostic-level getters create and persist a
 * default the first time they find nothing usable.
 */
package com.selmevik.scheduler.resources;

import com.selmevik.automate.utils.api.internal.configuration.SettingModel;
import com.selmevik.automate.utils.api.internal.configuration.SettingsModel;
import com.selmevik.automate.utils.api.internal.permission.Permission;
import com.selmevik.automate.utils.api.response.ResponseStatus;
import com.selmevik.automate.utils.api.response.TranslationResponseStatus;
import com.selmevik.automate.utils.api.sample.SampleSettings;
import com.selmevik.automate.utils.licence.ModuleType;
import com.selmevik.automate.utils.models.api.securitypolicy.Identifier;
import com.selmevik.automate.utils.security.policies.BuiltInScopeIdentifiers;
import com.selmevik.automate.utils.security.policies.IdentifierType;
import com.selmevik.automate.utils.utilization.DiagnosticLevel;
import com.selmevik.automate.utils.utilization.Key;
import com.selmevik.automate.utils.utils.general.ExceptionUtils;
import com.selmevik.automate.utils.utils.general.SerializationUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.utils.responsecache.CacheException;
import com.selmevik.automate.utils.utils.responsecache.CacheKey;
import com.selmevik.automate.utils.utils.responsecache.ResponseCache;
import com.selmevik.dropwizard.utils.security.bearer.BearerUser;
import com.selmevik.scheduler.SchedulerApplication;
import com.selmevik.scheduler.SchedulerConfiguration;

import io.dropwizard.auth.Auth;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.HttpHeaders;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.skife.jdbi.v2.exceptions.StatementException;

@Path("/v1/scheduler/settings")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class SettingsResource {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(SettingsResource.class);

    private SchedulerApplication schedulerApplication;
    private SchedulerConfiguration schedulerConfiguration;

    /**
     * Category and setting names used as store keys; the two "Key" settings do not clash because
     * they sit in different categories.
     */
    public static final String DIAGNOSTIC_CATEGORY = "Diagnostic";
    public static final String DIAGNOSTIC_KEY_SETTING = "Key";
    public static final String DIAGNOSTIC_LEVEL_SETTING = "Level";

    public static final String LOGIN_LINK_CATEGORY = "LoginLink";
    public static final String LOGIN_LINK_KEY_SETTING = "Key";

    public static final String CLOUD_RESOURCE_POOL_INSTANCES = "CloudResourcePoolInstances";

    /**
     * DATABASE groups the schema version and the OIDC-migration flag under one category.
     */
    public static final String DATABASE = "Database";
    public static final String VERSION = "Version";
    public static final String OIDC = "ContainsOidcConfiguration";

    public SettingsResource(SchedulerApplication schedulerApplication) {
        this.schedulerApplication = schedulerApplication;
        schedulerConfiguration = schedulerApplication.getConfiguration();
    }

    /**
     * Returns null both when no row exists and when the stored JSON cannot be read as type, so
     * callers cannot tell the two apart; the typed getters below treat either case as missing.
     */
    public <T> T getCategorySetting(String category, String settingKey, Class<T> type) {
        String value = schedulerApplication.getSchedulerConfigurationDao().getCategorySettingKeyValue(category, settingKey);
        if (value != null) {
            try {
                return SerializationUtils.fromJson(value, type);
            } catch (Exception e) {
                LOGGER.warn("Cannot deserialize category " + category + " setting " + settingKey, e);
                return null;
            }
        }

        return null;
    }

    /**
     * Acts as an upsert: the value is JSON-encoded once and an insert is tried first. A
     * StatementException from the insert is taken to mean the row exists, so the same encoded
     * value is written with an update instead; a failure in the update propagates.
     */
    public void putCategorySetting(String category, String setting, Object value) {
        String encodedValue = SerializationUtils.toJson(value);

        try {
            schedulerApplication.getSchedulerConfigurationDao().addSetting(category, setting, encodedValue);
        } catch (StatementException e) {
            schedulerApplication.getSchedulerConfigurationDao().updateSetting(category, setting, encodedValue);
        }
    }

    @Operation(
            tags = "Settings",
            operationId = "GetSystemSettings",
            summary = "Get System Settings",
            description = "Get all of the system settings, or the default value if the current user does not define " +
                    "a specific setting",
            responses = @ApiResponse(
                    description = "The settings",
                    content = @Content(schema = @Schema(implementation = SampleSettings.class))))
    @SecurityRequirement(name = "Bearer_Token")
    @GET
    public Response getSettings(@Parameter(hidden = true) @Auth BearerUser user,
                                @Parameter(hidden = true) @Context HttpServletRequest request) {
        if (LOGGER.isDebugEnabled()) LOGGER.debug("Received request to get settings");

        // The licence check runs first, before any cached response is considered.
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);

        // lastModified is the cache's stamp for the system-settings key; it is passed to the cache
        // lookup and reused in the ETag of a rebuilt response.
        long lastModified = ResponseCache.getInstance().getLastModified(CacheKey.SYSTEM_SETTINGS, "");
        try {
            // A CacheException means the cache could not supply a response for this stamp, request
            // and session, and the catch block builds one.
            return ResponseCache.getInstance().getResponse(lastModified, request, user.getShortSessionId());
        } catch (CacheException e) {
            Set<Identifier> resourceIdentifiers = new HashSet<>();
            resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));

            // Reading needs VIEW_SENSITIVE on the built-in resources scope; holding it on any one
            // of the user's identifiers is enough.
            if (!schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.VIEW_SENSITIVE)) {
                return ExceptionUtils.toResponse("userDoesNotHavePermissions", null, Response.Status.FORBIDDEN);
            }

            SettingsModel settingsModel = new SettingsModel();

            List<SettingModel> settings = schedulerApplication.getSchedulerConfigurationDao().getSettings();
            // Groups flat rows into category -> (key -> value), creating the inner map on the
            // first row of each category. Example: rows (Database, Version, "\"5\"") and
            // (Database, ContainsOidcConfiguration, "true") give {Database: {Version: "5",
            // ContainsOidcConfiguration: true}}.
            for (SettingModel settingModel : settings) {
                if (!settingsModel.containsKey(settingModel.getCategory())) {
                    settingsModel.put(settingModel.getCategory(), new HashMap<>());
                }

                // Each value is parsed from its JSON text into a plain object, so the response
                // embeds it as JSON rather than as an escaped string.
                Object value = SerializationUtils.fromJson(settingModel.getValue(), Object.class);
                ((Map) settingsModel.get(settingModel.getCategory())).put(settingModel.getKey(), value);
            }

            // The ETag joins lastModified and the short session id, e.g. 42-abc, so tags differ
            // per session.
            return Response
                    .status(Response.Status.OK)
                    .header(HttpHeaders.ETAG, lastModified + "-" + user.getShortSessionId())
                    .type(MediaType.APPLICATION_JSON_TYPE)
                    .entity(settingsModel)
                    .build();
        }
    }

    @Operation(
            tags = "Settings",
            operationId = "UpdateSystemSetting",
            summary = "Update System Setting",
            description = "Update the system setting from the category with the specified name",
            responses = @ApiResponse(
                    description = "The update status",
                    content = @Content(schema = @Schema(implementation = ResponseStatus.class))))
    @SecurityRequirement(name = "Bearer_Token")
    @Path("/{category}/{setting}")
    @PUT
    public Response updateSetting(@Parameter(hidden = true) @Auth BearerUser user,
                                  @Parameter(description = "The category from which to update the setting", example = "CategoryA") @PathParam("category") String category,
                                  @Parameter(description = "The name of the setting to update", example = "SettingA1") @PathParam("setting") String setting,
                                  @Parameter(description = "The new value of the setting", example = "TOP_LEFT") Object value) {
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);

        Set<Identifier> resourceIdentifiers = new HashSet<>();
        resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.RESOURCES));

        // Writes need MODIFY on the same built-in resources scope that reads check.
        if (!schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.MODIFY)) {
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", null, Response.Status.FORBIDDEN);
        }

        putCategorySetting(category, setting, value);
        // Reset after the write so that the settings cache entry read by getSettings is not left
        // on its pre-update state.
        ResponseCache.getInstance().resetKeyId(CacheKey.SYSTEM_SETTINGS, "");
        return Response.status(Response.Status.OK)
                .type(MediaType.APPLICATION_JSON_TYPE)
                .entity(new TranslationResponseStatus("settingUpdatedSuccessfully"))
                .build();
    }

    /**
     * The diagnostic key is stored with its secret as-is, unlike the login-link key, which goes
     * through the encryptor.
     */
    public Key getDiagnosticKey() {
        return getKey(SettingsResource.DIAGNOSTIC_CATEGORY, SettingsResource.DIAGNOSTIC_KEY_SETTING);
    }

    public Key getLoginLinkKey() {
        return getEncryptedKey(SettingsResource.LOGIN_LINK_CATEGORY, SettingsResource.LOGIN_LINK_KEY_SETTING);
    }

    /**
     * Returns a key with a plaintext secret while the stored copy holds the encrypted secret. A
     * stored key that cannot be decrypted is discarded and replaced, which overwrites the old row.
     */
    public Key getEncryptedKey(String category, String settingKey) {
        Key key = getCategorySetting(category, settingKey, Key.class);
        if (key != null) {
            try {
                key.setSecret(schedulerApplication.getEncryptor().decrypt(key.getSecret()));
            } catch (IOException e) {
                LOGGER.error("Failed to decrypt " + category + " " + settingKey + ": " + key.getId(), e);
                key = null;
            }
        }

        // Reached when nothing is stored, when the stored JSON was unreadable, or when decryption
        // failed.
        if (key == null) {
            key = Key.generate();

            // The plaintext is kept aside so it can be put back once the encrypted form is
            // persisted.
            String secret = key.getSecret();
            try {
                key.setSecret(schedulerApplication.getEncryptor().encrypt(secret));
            } catch (IOException e) {
                LOGGER.error("Failed to encrypt " + category + " " + settingKey + ": " + key.getId(), e);
                // Without encryption the key cannot be stored, so this throws instead of returning
                // an unsaved key.
                throw new IllegalStateException("Failed to encrypt " + category + " " + settingKey, e);
            }

            LOGGER.info("Generated " + category + " " + settingKey + ": " + key.getId());
            putCategorySetting(category, settingKey, key);

            // Restores the plaintext: the caller gets a usable secret, while the store keeps
            // ciphertext.
            key.setSecret(secret);
        }

        return key;
    }

    /**
     * Same create-on-missing pattern as getEncryptedKey, but the secret is stored and returned
     * unencrypted.
     */
    public Key getKey(String category, String settingKey) {
        Key key = getCategorySetting(category, settingKey, Key.class);
        if (key == null) {
            key = Key.generate();
            LOGGER.info("Generated " + category + " " + settingKey + ": " + key.getId());

            putCategorySetting(category, settingKey, key);
        }

        return key;
    }

    public DiagnosticLevel getDiagnosticLevel() {
        // Defaults to ENHANCED and persists it when the level is absent or unreadable, so later
        // reads find a stored value.
        DiagnosticLevel diagnosticLevel = getCategorySetting(DIAGNOSTIC_CATEGORY, DIAGNOSTIC_LEVEL_SETTING, DiagnosticLevel.class);
        if (diagnosticLevel == null) {
            diagnosticLevel = DiagnosticLevel.ENHANCED;
            setDiagnosticLevel(diagnosticLevel);
        }
        return diagnosticLevel;
    }

    public void setDiagnosticLevel(DiagnosticLevel diagnosticLevel) {
        putCategorySetting(DIAGNOSTIC_CATEGORY, DIAGNOSTIC_LEVEL_SETTING, diagnosticLevel);
    }

    public void setOidcMigrated() {
        putCategorySetting(DATABASE, OIDC, true);
    }

    public boolean getOidcMigrated() {
        // Boolean.TRUE.equals turns a missing or unreadable flag into false.
        return Boolean.TRUE.equals(getCategorySetting(DATABASE, OIDC, Boolean.class));
    }

    public void setDatabaseVersion(String version) {
        putCategorySetting(DATABASE, VERSION, version);
    }

    public String getDatabaseVersion() {
        // Null when no version has been set or the stored value cannot be read.
        return getCategorySetting(DATABASE, VERSION, String.class);
    }
}
