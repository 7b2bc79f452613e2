/*
 * Keeps each user's scheduler UI settings in an in-memory map that mirrors a settings table, and
 * serves them over REST with fallback to built-in defaults. The constructor loads every stored row
 * and prunes duplicate job card designer entries. initializeJobQueueSortSettings is meant to run
 * after that load to seed missing queue sort defaults. Reads merge configuration defaults, the
 * DEFAULT_USER entries and the caller's own entries, in that order. Writes and resets change the
 * map under its own lock, write through to the DAO, and reset the USER_SETTINGS response cache
 * key.
 */
package com.selmevik.scheduler.resources;

import com.selmevik.automate.utils.api.configuration.Setting;
import com.selmevik.automate.utils.api.internal.configuration.UserSettingLineModel;
import com.selmevik.automate.utils.api.internal.permission.Permission;
import com.selmevik.automate.utils.api.response.ResponseStatus;
import com.selmevik.automate.utils.api.response.TranslationResponseStatus;
import com.selmevik.automate.utils.api.sample.SampleSettings;
import com.selmevik.automate.utils.licence.ModuleType;
import com.selmevik.automate.utils.models.api.securitypolicy.Identifier;
import com.selmevik.automate.utils.models.api.user.UserSettings;
import com.selmevik.automate.utils.models.internal.processingjob.JobQueueSortSettings;
import com.selmevik.automate.utils.security.policies.BuiltInPrincipalIdentifiers;
import com.selmevik.automate.utils.security.policies.BuiltInScopeIdentifiers;
import com.selmevik.automate.utils.security.policies.IdentifierType;
import com.selmevik.automate.utils.utilization.User;
import com.selmevik.automate.utils.utilization.UtilizationRecords;
import com.selmevik.automate.utils.utils.FormattingUtils;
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
import com.selmevik.scheduler.workers.SchedulerLicenceSession;

import io.dropwizard.auth.Auth;
import io.swagger.v3.oas.annotations.Operation;
import io.swagger.v3.oas.annotations.Parameter;
import io.swagger.v3.oas.annotations.media.Content;
import io.swagger.v3.oas.annotations.media.Schema;
import io.swagger.v3.oas.annotations.responses.ApiResponse;
import io.swagger.v3.oas.annotations.security.SecurityRequirement;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.skife.jdbi.v2.exceptions.StatementException;

@Path("/v1/scheduler")
@Produces(MediaType.APPLICATION_JSON)
@Consumes(MediaType.APPLICATION_JSON)
public class UserSettingsResource  {

    /**
     * Shared logger; debug messages are guarded by isDebugEnabled so their strings are only built
     * when needed.
     */
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(UserSettingsResource.class);

    /**
     * A write to this category with the TIMEZONE_SETTING key also records the user's timezone for
     * utilization tracking.
     */
    private static final String BUILTIN_CATEGORY_NAME = "BUILTIN";
    private static final String TIMEZONE_SETTING = "TIMEZONE";

    /**
     * Category whose entries are maps holding type, position and size; it gets duplicate pruning,
     * value normalization and the full-copy step in updateUserSetting.
     */
    private static final String JOB_CARD_DESIGNER_CATEGORY = "jobCardDesigner";

    private SchedulerApplication schedulerApplication;
    private SchedulerConfiguration schedulerConfiguration;

    /**
     * Username to category to setting key to JSON-encoded string; the DEFAULT_USER name holds the
     * shared defaults, and the endpoints lock on this map before touching it.
     */
    private Map<String, UserSettings> userSettings;

    /**
     * Builds the cache from the store right away, so the DAO must be usable when the resource is
     * built.
     */
    public UserSettingsResource(SchedulerApplication schedulerApplication) {
        this.schedulerApplication = schedulerApplication;
        this.schedulerConfiguration = schedulerApplication.getConfiguration();

        initializeUserSettingsFromStore();
    }

    /**
     * Rebuilds the map from the DAO one user at a time, grouping each stored row under its
     * category and key.
     */
    private void initializeUserSettingsFromStore() {
        LOGGER.info("Initializing User Settings from store");

        userSettings = new HashMap<>();

        List<String> userSettingsUsernames = schedulerApplication.getUserSettingsDao().getUsernames();
        for (String username : userSettingsUsernames) {
            UserSettings settings = new UserSettings();
            List<UserSettingLineModel> userSettingsLineModels = schedulerApplication.getUserSettingsDao().getSettings(username);
            for (UserSettingLineModel userSettingLineModel : userSettingsLineModels) {
                // Categories are created on first use, so a user with rows in two categories ends
                // up with two Setting entries.
                if (!settings.containsKey(userSettingLineModel.getCategory())) {
                    settings.put(userSettingLineModel.getCategory(), new Setting());
                }

                settings.get(userSettingLineModel.getCategory()).put(userSettingLineModel.getKey(), userSettingLineModel.getValue());
            }

            // Pruning works on this user's loaded entries before they go into the map, so
            // duplicates never reach a read.
            boolean changePerformed = removeDuplicateJobCardDesignerSettings(settings);

            // The store is fixed by deleting the whole category and re-adding the surviving keys;
            // values are already JSON strings, so toString writes them back unchanged.
            if (changePerformed) {
                schedulerApplication.getUserSettingsDao().deleteUserCategorySettings(username, JOB_CARD_DESIGNER_CATEGORY);
                Setting updatedJobCardSettings = settings.get(JOB_CARD_DESIGNER_CATEGORY);
                for (String key : updatedJobCardSettings.keySet()) {
                    schedulerApplication.getUserSettingsDao().addSetting(username, JOB_CARD_DESIGNER_CATEGORY, key, updatedJobCardSettings.get(key).toString());
                }
            }

            userSettings.put(username, settings);
        }
    }

    /**
     * Seeds DEFAULT_USER sort settings for the BACKLOG, RUNNING and FINISHED queues only where
     * none can be read, so stored choices survive restarts. A stored value that fails to
     * deserialize also reads as null and is overwritten with the default here.
     */
    public void initializeJobQueueSortSettings() {
        // Passing DEFAULT_USER as the username makes both lookups in getUserCategorySetting hit
        // the default entries.
        JobQueueSortSettings sortSettings = getUserCategorySetting(BuiltInPrincipalIdentifiers.DEFAULT_USER.name(), "JOB_QUEUE_SORT", JobQueueSortSettings.Queue.BACKLOG.name(), JobQueueSortSettings.class);

        if (sortSettings == null) {
            sortSettings = new JobQueueSortSettings();
            sortSettings.setSortField(JobQueueSortSettings.Field.PRIORITY_SUBMISSION_DATE);
            sortSettings.setSortOrder(JobQueueSortSettings.Order.NORMAL);

            updateDefaultSettingInternal("JOB_QUEUE_SORT", JobQueueSortSettings.Queue.BACKLOG.name(), sortSettings);
        }

        sortSettings = getUserCategorySetting(BuiltInPrincipalIdentifiers.DEFAULT_USER.name(), "JOB_QUEUE_SORT", JobQueueSortSettings.Queue.RUNNING.name(), JobQueueSortSettings.class);

        if (sortSettings == null) {
            sortSettings = new JobQueueSortSettings();
            sortSettings.setSortField(JobQueueSortSettings.Field.PRIORITY_CHANGED_DATE);
            sortSettings.setSortOrder(JobQueueSortSettings.Order.NORMAL);

            updateDefaultSettingInternal("JOB_QUEUE_SORT", JobQueueSortSettings.Queue.RUNNING.name(), sortSettings);
        }

        sortSettings = getUserCategorySetting(BuiltInPrincipalIdentifiers.DEFAULT_USER.name(), "JOB_QUEUE_SORT", JobQueueSortSettings.Queue.FINISHED.name(), JobQueueSortSettings.class);

        if (sortSettings == null) {
            sortSettings = new JobQueueSortSettings();
            sortSettings.setSortField(JobQueueSortSettings.Field.CHANGED_DATE);
            // Finished jobs are listed with CHANGED_DATE reversed, while the other two queues use
            // normal order.
            sortSettings.setSortOrder(JobQueueSortSettings.Order.REVERSED);

            updateDefaultSettingInternal("JOB_QUEUE_SORT", JobQueueSortSettings.Queue.FINISHED.name(), sortSettings);
        }
    }

    @SuppressWarnings("unchecked")
    public <T> T getUserCategorySetting(String username, String category, String settingKey, Class<T> type) {
        String value = null;
        if (userSettings.containsKey(username)
                && userSettings.get(username) != null
                && userSettings.get(username).containsKey(category)
                && userSettings.get(username).get(category) != null) {
            value = (String) userSettings.get(username).get(category).get(settingKey);
        }

        // The fallback runs only when the user's own value is missing; a user value that exists
        // but cannot be parsed does not fall back.
        if (value == null
                && userSettings.get(BuiltInPrincipalIdentifiers.DEFAULT_USER.name()) != null
                && userSettings.get(BuiltInPrincipalIdentifiers.DEFAULT_USER.name()).containsKey(category)
                && userSettings.get(BuiltInPrincipalIdentifiers.DEFAULT_USER.name()).get(category) != null) {
            value = (String) userSettings.get(BuiltInPrincipalIdentifiers.DEFAULT_USER.name()).get(category).get(settingKey);
        }

        if (value != null) {
            try {
                return SerializationUtils.fromJson(value, type);
            } catch (Exception e) {
                LOGGER.warn("Cannot deserialize user " + username + " category " + category + " setting " + settingKey, e);
            }
        }

        return null;
    }

    @Operation(
            tags = {"Settings"},
            operationId = "GetUserSettings",
            summary = "Get User Settings",
            description = "Get all of the settings of the current user, or the default value if the current user does not define a specific setting",
            responses = {
                    @ApiResponse(
                            description = "The settings",
                            content = @Content(
                                    schema = @Schema(implementation = SampleSettings.class)
                            )
                    )
            }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @Path("/userSettings")
    @GET
    public Response getUserSettings(@Auth @Parameter(hidden = true) BearerUser user,
                                    @Context @Parameter(hidden = true) HttpServletRequest request) {
        // Returns the merged settings, with an ETag set to the hash of the merged object.
        if (LOGGER.isDebugEnabled())
            LOGGER.debug("Received request to get user settings");

        UserSettings userSettings;
        // The merge is built inside the lock so it reflects one consistent state of the shared
        // map; later steps only touch the returned copy.
        synchronized (this.userSettings) {
            userSettings = getDefaultUserSettings();
            // putAll replaces whole categories, so if defaults hold job cards {a, b} and the user
            // stores {c}, the response holds only {c} for that category.
            if (this.userSettings.containsKey(user.getName()))
                userSettings.putAll(deserializeSettings(this.userSettings.get(user.getName())));
        }

        // Normalize job card position and size values to constant names
        migrateUserSettings(userSettings);

        // When the cache cannot serve a response for this hash it throws CacheException, and a 200
        // is built with the hash as ETag.
        String lastHash = ResponseCache.getInstance().hashObject(userSettings);
        try {
            return ResponseCache.getInstance().getResponse(lastHash, request);
        } catch (CacheException e) {
            return Response.status(Response.Status.OK).header("ETag", lastHash).type(MediaType.APPLICATION_JSON_TYPE).entity(userSettings).build();
        }
    }

    /**
     * Builds a fresh map from the configuration defaults, then overlays the DEFAULT_USER entries
     * category by category, parsed from JSON.
     */
    private UserSettings getDefaultUserSettings() {
        UserSettings userSettings = new UserSettings();
        for (String category : schedulerConfiguration.getDefaultUserSettings().keySet()) {
            Map<String, Object> defaultSettings = schedulerConfiguration.getDefaultUserSettings().get(category);

            Setting settings = new Setting();
            // Each category gets a new Setting so later overlays replace it without changing the
            // configuration map itself.
            settings.putAll(defaultSettings);

            userSettings.put(category, settings);
        }

        userSettings.putAll(deserializeSettings(this.userSettings.get(BuiltInPrincipalIdentifiers.DEFAULT_USER.name())));

        return userSettings;
    }

    /**
     * Returns a parsed copy of a category map: each JSON string becomes a plain object, list, map,
     * number or string. Null values and values that fail to parse both come back as null under
     * their key, so the key set stays the same.
     */
    @SuppressWarnings("unchecked")
    private Map<String, Setting> deserializeSettings(Map<String, Setting> serializedSettings) {
        Map<String, Setting> deserializedSettings = new HashMap<>();

        for (Map.Entry<String, Setting> entry : serializedSettings.entrySet()) {
            Setting serializedSetting = entry.getValue();
            Setting deserializedSetting = new Setting();

            for (Map.Entry<String, Object> settingEntry : serializedSetting.entrySet()) {
                Object value = null;
                if (settingEntry.getValue() != null) {
                    try {
                        value = SerializationUtils.fromJson((String) settingEntry.getValue(), Object.class);
                    } catch (Exception e) {
                        value = null;
                    }
                }
                deserializedSetting.put(settingEntry.getKey(), value);
            }

            deserializedSettings.put(entry.getKey(), deserializedSetting);
        }

        return deserializedSettings;
    }

    @SuppressWarnings("unchecked")
    private boolean removeDuplicateJobCardDesignerSettings(UserSettings userSettings) {
        boolean changePerformed = false;

        Set<String> typePositions = new HashSet<>();
        Set<String> duplicateKeys = new HashSet<>();

        // Parsing is needed to read type and position, but removal below acts on the original
        // JSON-string map by key.
        Map<String, Setting> deserializedSettings = deserializeSettings(userSettings);
        Map<String, Object> jobCardDesignerSettings = (Map<String, Object>) deserializedSettings.get(JOB_CARD_DESIGNER_CATEGORY);
        if (jobCardDesignerSettings != null) {
            for (String jobCardKey : jobCardDesignerSettings.keySet()) {
                try {
                    Map<String, Object> jobCardMap = (Map<String, Object>) jobCardDesignerSettings.get(jobCardKey);

                    // Example: cards k1 {type: A, position: TOP} and k2 {type: A, position: TOP}
                    // both give "A_TOP"; whichever the HashMap iterates second is marked as a
                    // duplicate.
                    String typePosition = jobCardMap.get("type") + "_" + jobCardMap.get("position");
                    if (typePositions.contains(typePosition)) {
                        duplicateKeys.add(jobCardKey);
                    }

                    typePositions.add(typePosition);

                } catch (Exception e) {
                    if (LOGGER.isDebugEnabled())
                        LOGGER.debug("Cannot normalize user settings key " + jobCardKey, e);
                }
            }

            for (String duplicateKey : duplicateKeys) {
                try {
                    userSettings.get(JOB_CARD_DESIGNER_CATEGORY).remove(duplicateKey);
                    changePerformed = true;
                } catch (Exception e) {
                    LOGGER.error("Cannot remove duplicate key");
                }
            }
        }

        return changePerformed;
    }

    @SuppressWarnings("unchecked")
    private void migrateUserSettings(UserSettings userSettings) {
        List<String> migrateKeys = new ArrayList<>();
        migrateKeys.add("position");
        migrateKeys.add("size");

        Map<String, Object> jobCardDesignerSettings = (Map<String, Object>) userSettings.get(JOB_CARD_DESIGNER_CATEGORY);
        if (jobCardDesignerSettings != null) {
            for (String jobCardKey : jobCardDesignerSettings.keySet()) {
                try {
                    Map<String, Object> jobCardMap = (Map<String, Object>) jobCardDesignerSettings.get(jobCardKey);
                    for (String migrateKey : migrateKeys) {
                        // A missing position throws on the equals check below, the card is logged
                        // and skipped, and its size is then left as it was too.
                        String setting = (String) jobCardMap.get(migrateKey);
                        String migratedSetting = FormattingUtils.toConstantName(setting);
                        if (!setting.equals(migratedSetting)) {
                            jobCardMap.put(migrateKey, migratedSetting);
                        }
                    }
                } catch (Exception e) {
                    if (LOGGER.isDebugEnabled())
                        LOGGER.debug("Cannot normalize user settings key " + jobCardKey, e);
                }
            }
        }

    }

    /**
     * Sets one DEFAULT_USER setting in memory and in the store, creating the default user and
     * category entries as needed. A null category or setting makes it return without any change.
     */
    public void updateDefaultSettingInternal(String category, String setting, Object value) {
        synchronized (this.userSettings) {
            if (category == null || setting == null)
                return;

            if (!this.userSettings.containsKey(BuiltInPrincipalIdentifiers.DEFAULT_USER.name()) || this.userSettings.get(BuiltInPrincipalIdentifiers.DEFAULT_USER.name()) == null)
                this.userSettings.put(BuiltInPrincipalIdentifiers.DEFAULT_USER.name(), new UserSettings());
            if (!this.userSettings.get(BuiltInPrincipalIdentifiers.DEFAULT_USER.name()).containsKey(category) || this.userSettings.get(BuiltInPrincipalIdentifiers.DEFAULT_USER.name()).get(category) == null)
                this.userSettings.get(BuiltInPrincipalIdentifiers.DEFAULT_USER.name()).put(category, new Setting());

            // The value is kept as a JSON string, matching the form loaded from the store and read
            // by getUserCategorySetting.
            String encodedValue = SerializationUtils.toJson(value);
            this.userSettings.get(BuiltInPrincipalIdentifiers.DEFAULT_USER.name()).get(category).put(setting, encodedValue);

            // updateSetting returns the number of changed rows; zero means no row exists yet, so
            // one is inserted instead.
            if (schedulerApplication.getUserSettingsDao().updateSetting(BuiltInPrincipalIdentifiers.DEFAULT_USER.name(), category, setting, encodedValue) == 0)
                schedulerApplication.getUserSettingsDao().addSetting(BuiltInPrincipalIdentifiers.DEFAULT_USER.name(), category, setting, encodedValue);
        }
    }

    @Operation(
            tags = {"Settings"},
            operationId = "UpdateDefaultUserSetting",
            summary = "Update Default User Setting",
            description = "Update the default user setting from the category with the specified name",
            responses = {
                    @ApiResponse(
                            description = "The update status",
                            content = @Content(
                                    schema = @Schema(implementation = ResponseStatus.class)
                            )
                    )
            }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @Path("/defaultUserSettings/{category}/{setting}")
    @PUT
    public Response updateDefaultUserSetting(@Auth @Parameter(hidden = true) BearerUser user,
                                             @Parameter(description = "The category from which to update the setting") @PathParam("category") String category,
                                             @Parameter(description = "The name of the setting to update") @PathParam("setting") String setting,
                                             @Parameter(description = "The new value of the setting") Object value) {

        // Checks the scheduler licence before anything else; only the calls this handler makes
        // come after it.
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);

        // Changing defaults needs MODIFY permission on the built-in USER_SETTINGS scope; without
        // it the handler answers 403 and nothing is stored.
        Set<Identifier> resourceIdentifiers = new HashSet<>();
        resourceIdentifiers.add(new Identifier(IdentifierType.BUILTIN, BuiltInScopeIdentifiers.USER_SETTINGS));

        if (!schedulerApplication.getSecurityPolicyUtil().isAnyAllowed(user.getIdentifiers(), resourceIdentifiers, Permission.MODIFY))
            return ExceptionUtils.toResponse("userDoesNotHavePermissions", null, Response.Status.FORBIDDEN);

        updateDefaultSettingInternal(category, setting, value);

        // Resets the cached settings responses so the next read yields a new hash and ETag.
        ResponseCache.getInstance().resetKeyId(CacheKey.USER_SETTINGS, "");

        return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(new TranslationResponseStatus("settingUpdatedSuccessfully")).build();
    }

    @Operation(
            tags = {"Settings"},
            operationId = "UpdateUserSetting",
            summary = "Update User Setting",
            description = "Update the specified user setting from the category with the specified name",
            responses = {
                    @ApiResponse(
                            description = "The update status",
                            content = @Content(
                                    schema = @Schema(implementation = ResponseStatus.class)
                            )
                    )
            }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @Path("/userSettings/{category}/{setting}")
    @PUT
    public Response updateUserSetting(@Auth @Parameter(hidden = true) BearerUser user,
                                      @Parameter(description = "The category from which to update the setting") @PathParam("category") String category,
                                      @Parameter(description = "The name of the setting to update") @PathParam("setting") String setting,
                                      @Parameter(description = "The new value of the setting") Object value) {

        // Sets one setting for the caller; the whole update, including store writes and the
        // timezone hook, runs inside the map lock.
        synchronized (this.userSettings) {
            if (!this.userSettings.containsKey(user.getName()) || this.userSettings.get(user.getName()) == null)
                this.userSettings.put(user.getName(), new UserSettings());
            // The target category is created here first, which is why the job card branch below
            // can read it without a null check.
            if (!this.userSettings.get(user.getName()).containsKey(category) || this.userSettings.get(user.getName()).get(category) == null)
                this.userSettings.get(user.getName()).put(category, new Setting());

            // if category is jobCardDesigner then ensure that all current user settings both default and user defined, are saved
            if (category.equals(JOB_CARD_DESIGNER_CATEGORY)) {
                // Because a user's category replaces the default one wholesale on read, writing a
                // single job card key alone would hide every other card. This branch copies the
                // full set the user currently sees into the user's own entries first.
                UserSettings previousUserSettings = getDefaultUserSettings();
                Setting previousJobCardDesignerSettings = previousUserSettings.get(JOB_CARD_DESIGNER_CATEGORY);

                if (this.userSettings.containsKey(user.getName())) {
                    Map<String, Setting> currentUserSettings = deserializeSettings(this.userSettings.get(user.getName()));
                    Setting currentUserJobCardDesigner = currentUserSettings.get(JOB_CARD_DESIGNER_CATEGORY);
                    // An empty user category means the user had no cards of their own, so the
                    // default cards stay the source of the copy.
                    if (currentUserJobCardDesigner.keySet().size() > 0)
                        previousJobCardDesignerSettings = currentUserJobCardDesigner;
                }

                if (previousJobCardDesignerSettings != null) {
                    for (String key : previousJobCardDesignerSettings.keySet()) {
                        // Values were parsed for the copy, so they are JSON-encoded again before
                        // being stored.
                        String encodedValue = SerializationUtils.toJson(previousJobCardDesignerSettings.get(key));
                        this.userSettings.get(user.getName()).get(category).put(key, encodedValue);

                        if (schedulerApplication.getUserSettingsDao().updateSetting(user.getName(), category, key, encodedValue) == 0)
                            schedulerApplication.getUserSettingsDao().addSetting(user.getName(), category, key, encodedValue);
                    }

                }
            }

            // The new value is written last, so it overrides any copied entry with the same key.
            String encodedValue = SerializationUtils.toJson(value);
            this.userSettings.get(user.getName()).get(category).put(setting, encodedValue);

            if (schedulerApplication.getUserSettingsDao().updateSetting(user.getName(), category, setting, encodedValue) == 0)
                schedulerApplication.getUserSettingsDao().addSetting(user.getName(), category, setting, encodedValue);

            // Only the BUILTIN category's TIMEZONE key triggers tracking, using the lowercased
            // username and the value's string form.
            if (category.equals(BUILTIN_CATEGORY_NAME) && setting.equals(TIMEZONE_SETTING)) {
                trackUserTimezone(user.getName().toLowerCase(), value.toString());
            }

            ResponseCache.getInstance().resetKeyId(CacheKey.USER_SETTINGS, "");
        }

        return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(new TranslationResponseStatus("settingUpdatedSuccessfully")).build();
    }

    /**
     * Builds a single-user utilization record with the timezone and a user id derived from the
     * name and the diagnostic key secret. It is reported through the licence session when one
     * exists and also stored locally.
     */
    private void trackUserTimezone(String username, String timezone) {
        User user = new User();
        user.setUserName(username.toLowerCase());
        user.setUserTimeZone(timezone);
        user.setUserId(User.getIdFromName(username, schedulerApplication.getSettingsResource().getDiagnosticKey().getSecret()));

        // report the user utilization through the licence session and store it locally
        UtilizationRecords utilizationRecords = new UtilizationRecords();
        utilizationRecords.setId(UUID.randomUUID().toString());
        Set<User> users = new HashSet<>();
        utilizationRecords.setUsers(users);
        users.add(user);

        SchedulerLicenceSession licenseSession = schedulerApplication.getSelmevikLicenceResource().getLicenceSession();
        // With no licence session the remote report is skipped, but the local store is still
        // written.
        if (licenseSession != null)
            licenseSession.tryTrackUtilizationRecordsAsync(utilizationRecords);

        // An insert that fails with StatementException falls back to updating the user's row.
        try {
            schedulerApplication.getUtilizationDaoV2().addUser(user);
        } catch (StatementException e) {
            schedulerApplication.getUtilizationDaoV2().updateUser(user);
        }
    }

    @Operation(
            tags = {"Settings"},
            operationId = "ResetUserSetting",
            summary = "Reset UserSetting",
            description = "Reset the specified user setting from the category with the specified name",
            responses = {
                    @ApiResponse(
                            description = "The reset status",
                            content = @Content(
                                    schema = @Schema(implementation = ResponseStatus.class)
                            )
                    )
            }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @Path("/userSettings/{category}/{setting}")
    @DELETE
    public Response resetAllUserSettings(@Auth @Parameter(hidden = true) BearerUser user,
                                         @Parameter(description = "The category from which to reset the setting") @PathParam("category") String category,
                                         @Parameter(description = "The name of the setting to reset") @PathParam("setting") String setting) {

        // Removes one setting for the caller, so later reads show the default value for that key
        // again.
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);

        synchronized (this.userSettings) {
            // The in-memory entry is removed only when the user and category exist; the store
            // delete runs either way.
            if (this.userSettings.containsKey(user.getName()) && this.userSettings.get(user.getName()) != null && this.userSettings.get(user.getName()).containsKey(category)) {
                this.userSettings.get(user.getName()).get(category).remove(setting);
            }

            schedulerApplication.getUserSettingsDao().deleteUserSetting(user.getName(), category, setting);
        }

        ResponseCache.getInstance().resetKeyId(CacheKey.USER_SETTINGS, "");

        return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(new TranslationResponseStatus("settingResetSuccessfully")).build();
    }

    @Operation(
            tags = {"Settings"},
            operationId = "ResetUserSettings",
            summary = "Reset User Settings",
            description = "Reset the all user settings from the category with the specified name",
            responses = {
                    @ApiResponse(
                            description = "The reset status",
                            content = @Content(
                                    schema = @Schema(implementation = ResponseStatus.class)
                            )
                    )
            }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @Path("/userSettings/{category}")
    @DELETE
    public Response resetAllUserSettings(@Auth @Parameter(hidden = true) BearerUser user,
                                         @Parameter(description = "The category for which to reset the settings") @PathParam("category") String category) {

        // Removes a whole category for the caller, after which reads show the default category in
        // its place.
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);

        synchronized (this.userSettings) {
            if (this.userSettings.containsKey(user.getName()) && this.userSettings.get(user.getName()) != null) {
                this.userSettings.get(user.getName()).remove(category);
            }

            schedulerApplication.getUserSettingsDao().deleteUserCategorySettings(user.getName(), category);
        }

        ResponseCache.getInstance().resetKeyId(CacheKey.USER_SETTINGS, "");

        return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(new TranslationResponseStatus("settingResetSuccessfully")).build();
    }

    @Operation(
            tags = {"Settings"},
            operationId = "ResetAllUserSettings",
            summary = "Reset All User Settings",
            description = "Reset the all user settings from all categories",
            responses = {
                    @ApiResponse(
                            description = "The reset status",
                            content = @Content(
                                    schema = @Schema(implementation = ResponseStatus.class)
                            )
                    )
            }
    )
    @SecurityRequirement(name = "Bearer_Token")
    @Path("/userSettings")
    @DELETE
    public Response resetAllUserSettings(@Auth @Parameter(hidden = true) BearerUser user) {

        // Clears every setting of the caller; an empty map is kept under the username, and since
        // it has no categories, reads show only defaults.
        schedulerApplication.getLicenceUtils().assertModuleLicensed(ModuleType.SCHEDULER);

        synchronized (this.userSettings) {
            this.userSettings.put(user.getName(), new UserSettings());

            schedulerApplication.getUserSettingsDao().deleteAllUserSettings(user.getName());
        }

        ResponseCache.getInstance().resetKeyId(CacheKey.USER_SETTINGS, "");

        return Response.status(Response.Status.OK).type(MediaType.APPLICATION_JSON_TYPE).entity(new TranslationResponseStatus("settingResetSuccessfully")).build();
    }
}
