/*
 * Holds application settings in one shared instance. Each option is read first from a per-user
 * Windows registry key, through an in-memory cache, then from a Java Preferences node, and finally
 * from a default the caller supplies. Text and int readers and writers form the core, and bool
 * options are stored as the ints 1 or 0. Typed fields such as diagnostic level, file format, UI
 * mode, auto-update mode, time zone and placeholders are loaded once by the constructor and
 * written back by their setters. When persistence is disabled, every store read returns null and
 * every write is skipped, so only defaults and in-memory fields remain.
 */
package com.selmevik.automate.utils.utils.general;

import com.selmevik.automate.utils.ui.UiMode;
import com.selmevik.automate.utils.utilization.DiagnosticLevel;
import com.selmevik.automate.utils.utilization.Key;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.automate.utils.utils.security.Encryptor;
import com.selmevik.automate.utils.workflow.Parameter;
import com.selmevik.automate.utils.workflow.StaticParameter;
import com.selmevik.automate.utils.workflow.WorkflowFileFormat;
import com.sun.jna.platform.win32.Advapi32Util;
import com.sun.jna.platform.win32.WinReg;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

public class Options {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(Options.class);

    /**
     * Gives the AutoUpdate constants their display labels; it is static so the nested enum can
     * reach it.
     */
    private static InternationalizationUtils iu = InternationalizationUtils.getInstance("WorkflowText");
    /**
     * Created lazily by the synchronized getInstance methods and never replaced afterwards.
     */
    private static Options instance = null;

    /**
     * Root path under the current user's hive; getRegistryKey appends sub keys after a backslash.
     */
    private final String baseRegistryKey = "SOFTWARE\\Selmevik\\Workflow for Nuix";

    private final WinReg.HKEY registryHive = WinReg.HKEY_CURRENT_USER;

    /**
     * Each typed setting starts from its default or stored code in getStoredOptionsOrDefault and
     * is replaced only by its setter.
     */
    private DiagnosticLevel diagnosticLevel;
    private DiagnosticLevel defaultDiagnosticLevel = DiagnosticLevel.ENHANCED;

    private WorkflowFileFormat workflowFileFormat;
    private WorkflowFileFormat defaultWorkflowFileFormat = WorkflowFileFormat.XML;

    private UiMode uiMode;
    private UiMode defaultUiMode = UiMode.LIGHT;

    private AutoUpdate autoUpdate;
    private AutoUpdate defaultAutoUpdate = AutoUpdate.NOTIFY;

    /**
     * Name/value pairs, each a two-element array. Loaded protected values are decrypted before
     * they land here, and setPlaceholders encrypts only the copy it writes to storage.
     */
    private List<String[]> placeholders = new ArrayList<>();

    private String timeZoneId;

    /**
     * Keyed by full registry path, backslash and option name, e.g. base + "\Email\SMTPServerPort".
     * It holds Strings from text options and Integers from int options. It is filled on successful
     * registry reads and on each write that gets past the persistence check.
     */
    private Map<String, Object> valueCache = new HashMap<>();

    // Java Preferences

    private final String preferenceRootNodeName = "/com/selmevik/workflow-for-nuix";

    /**
     * Null when the instance was built with persistence disabled. Only the constructors assign it,
     * so clearing the flag later does not open the node. The text and int writers then keep
     * returning early, while registry reads resume.
     */
    Preferences preferences;

    private boolean disablePersistance;

    /**
     * Changes the flag on the live instance; getInstance(boolean) calls this on every call after
     * the first.
     */
    public void setDisabledPersistance(boolean disablePersistance) {
        this.disablePersistance = disablePersistance;
    }

    /**
     * Replaces the placeholder list with an empty one. Through setPlaceholders this deletes stored
     * entries from index 0 up to the first index with neither name nor value. The built-in
     * user-name entry is not added again until options are loaded anew.
     */
    public void clearParameters() {
        setPlaceholders(new ArrayList<>());
    }


    /**
     * Opens the Preferences node before loading so stored values can be read; persistence stays
     * enabled.
     */
    private Options() {
        preferences = java.util.prefs.Preferences.userRoot().node(preferenceRootNodeName);

        getStoredOptionsOrDefault();
    }

    private Options(boolean disablePersistance) {
        this.disablePersistance = disablePersistance;

        // Opens the node only when persistence is on, so a disabled instance keeps null
        // preferences.
        if (!disablePersistance)
            preferences = java.util.prefs.Preferences.userRoot().node(preferenceRootNodeName);

        getStoredOptionsOrDefault();
    }


    /**
     * The first call chooses how the instance is built; later calls only change the persistence
     * flag on the existing instance.
     */
    public static synchronized Options getInstance(boolean disablePersistance){
        if (instance == null) {
            instance = new Options(disablePersistance);
        } else {
            instance.setDisabledPersistance(disablePersistance);
        }
        return instance;
    }

    /**
     * Returns any existing instance unchanged, whatever flag it was built with; otherwise builds
     * one with persistence enabled.
     */
    public static synchronized Options getInstance() {
        if (instance == null) {
            instance = new Options();
        }
        return instance;
    }

    /**
     * Reads the stored id and encrypted secret, then decrypts the secret. If either is missing or
     * decryption throws, a fresh key is generated and saved with its secret encrypted. An
     * unreadable secret therefore leads to a new key replacing the stored id and secret.
     */
    public Key getKey() {
        String keyId = getTextOption("UtilizationKey", "Id", null);
        String keySecret = getTextOption("UtilizationKey", "Secret", null);

        try {
            keySecret = Encryptor.getUserInstance().decrypt(keySecret);
        } catch (IOException e) {
            LOGGER.error("Cannot get UtilizationKey secret", e);
            keySecret = null;
        }

        Key key;
        if (keyId == null || keySecret == null) {
            key = Key.generate();
            setTextOption("UtilizationKey", "Id", key.getId());
            try {
                setTextOption("UtilizationKey", "Secret", Encryptor.getUserInstance().encrypt(key.getSecret()));
            } catch (IOException e) {
                LOGGER.error("Cannot set UtilizationKey", e);
            }
        } else {
            key = new Key();
            key.setId(keyId);
            key.setSecret(keySecret);
        }
        return key;
    }

    /**
     * Stores the id as text and the secret encrypted by the per-user encryptor. If encryption
     * throws, the id is written but the stored secret is left as it was.
     */
    public void setKey(Key key) {
        setTextOption("UtilizationKey", "Id", key.getId());
        try {
            setTextOption("UtilizationKey", "Secret", Encryptor.getUserInstance().encrypt(key.getSecret()));
        } catch (IOException e) {
            LOGGER.error("Cannot set UtilizationKey", e);
        }
    }


    /**
     * A null, empty or whitespace-only sub key yields the base path; otherwise, e.g., "Email"
     * gives base + "\Email". The sub key itself is not trimmed.
     */
    private String getRegistryKey(String subKey)
    {
        String registryKey = baseRegistryKey;

        if (subKey != null && subKey.trim().length() > 0) {
            registryKey += "\\" + subKey;
        }

        return registryKey;
    }

    /**
     * Returns a cached value first, so a value written earlier in this process is served without
     * touching the registry. A missing key or value, or any failure of the registry call, yields
     * null and nothing is cached.
     */
    private String getRegistryTextOption(String subKey, String optionName) {

        if (disablePersistance)
            return null;

        String registryKey = getRegistryKey(subKey);

        if (valueCache.containsKey(registryKey + "\\" + optionName)) {
            return (String)valueCache.get(registryKey + "\\" + optionName);
        }

        String optionValue = null;

        try {
            optionValue = Advapi32Util.registryGetStringValue(registryHive, registryKey, optionName);
        } catch (Throwable ignored) {
            // Possibly the key does not exist
        }

        if (optionValue != null) {
            valueCache.put(registryKey + "\\" + optionName, optionValue);
        }

        return optionValue;
    }

    /**
     * The entry inside the single preferences node is named "subKey/optionName", or just the
     * option name when subKey is null. A missing entry yields defaultValue, so when preferences is
     * available the fallback in getTextOption usually comes from here.
     */
    public String getJavaPrefTextOption(String subKey, String optionName, String defaultValue) {

        if (preferences == null || disablePersistance)
            return null;

        String optionValue;
        try {
            optionValue = preferences.get((subKey != null ? subKey + "/" : "") + optionName, defaultValue);
        } catch (SecurityException ex) {
            LOGGER.error("Cannot get preferences key", ex);
            return null;
        }

        return optionValue;
    }

    /**
     * Tries the registry, then preferences, then the default. Only when both stores give null is
     * the default passed to setTextOption, where a null default deletes the option. For example,
     * with no registry value and no preference entry, getTextOption("Email", "To", x) returns x
     * from preferences.get without storing it.
     */
    public String getTextOption(String subKey, String optionName, String defaultValue) {

        String optionValue;

        if ((optionValue = getRegistryTextOption(subKey, optionName)) == null) {
            optionValue = getJavaPrefTextOption(subKey, optionName, defaultValue);
        }

        if (optionValue == null) {
            optionValue = defaultValue;
            setTextOption(subKey, optionName, defaultValue);
        }

        return optionValue;
    }

    /**
     * Writes the cache first, then the registry value, creating the key if needed, then the
     * preference entry with an immediate flush. Registry failures are logged only at debug level
     * and do not stop the preference write. A null value instead removes the option from every
     * store.
     */
    public void setTextOption(String subKey, String optionName, String optionValue) {

        if (disablePersistance || preferences == null)
            return;

        try {
            String registryKey = getRegistryKey(subKey);

            // Cached before the registry call, so even when the registry write fails, later reads
            // in this process return the new value.
            valueCache.put(registryKey + "\\" + optionName, optionValue);
            if (!Advapi32Util.registryKeyExists(registryHive, registryKey)) {
                Advapi32Util.registryCreateKey(registryHive, registryKey);
            }

            Advapi32Util.registrySetStringValue(registryHive, registryKey, optionName, optionValue);
        } catch (Throwable ignored) {
            if (LOGGER.isDebugEnabled())
                LOGGER.debug("Cannot set registry key " + optionName);
        }

        if (optionValue != null) {
            try {
                preferences.put((subKey != null ? subKey + "/" : "") + optionName, optionValue);
            } catch (SecurityException ex) {
                LOGGER.error("Cannot update preferences key", ex);
            } catch (IllegalArgumentException ex) {
                LOGGER.warn("Cannot set value");
            }

            try {
                preferences.flush();
            } catch (BackingStoreException e) {
                LOGGER.error("Unexpected error", e);
            }
        }
        else {
            deleteOption(subKey, optionName);
        }
    }

    /**
     * Follows the same order as setTextOption but stores a DWORD in the registry and an int in
     * preferences. Preferences keeps ints as decimal text, so getIntOption can read them back
     * through getTextOption.
     */
    public void setIntOption(String subKey, String optionName, Integer optionValue) {

        if (disablePersistance || preferences == null)
            return;

        try {
            String registryKey = getRegistryKey(subKey);

            // Caches an Integer under the same key scheme the text options use.
            valueCache.put(registryKey + "\\" + optionName, optionValue);
            if (!Advapi32Util.registryKeyExists(registryHive, registryKey)) {
                Advapi32Util.registryCreateKey(registryHive, registryKey);
            }

            Advapi32Util.registrySetIntValue(registryHive, registryKey, optionName, optionValue);
        } catch (Throwable ignored) {
            if (LOGGER.isDebugEnabled())
                LOGGER.debug("Cannot set registry key " + optionName);
        }

        if (optionValue != null) {
            try {
                preferences.putInt((subKey != null ? subKey + "/" : "") + optionName, optionValue);
            } catch (SecurityException ex) {
                LOGGER.error("Cannot update preferences key", ex);
            }

            try {
                preferences.flush();
            } catch (BackingStoreException e) {
                LOGGER.error("Unexpected error", e);
            }
        }
        else {
            deleteOption(subKey, optionName);
        }
    }

    /**
     * Tries the registry DWORD, then any text value from either store parsed as a decimal int;
     * unparsable text is ignored. If nothing is found, the default is returned and written with
     * setIntOption. For example, a preference "Email/SMTPServerPort" holding "587" with no
     * registry value gives 587.
     */
    public Integer getIntOption(String subKey, String optionName, Integer defaultValue) {

        Integer optionValue = getRegistryIntOption(subKey, optionName);

        if (optionValue == null) {
            // With a null default, a missing value makes getTextOption call deleteOption through
            // setTextOption before the default below is written.
            String textValue = getTextOption(subKey, optionName, null);
            try {
                if (textValue != null)
                    optionValue = Integer.parseInt(textValue);
            } catch (Exception ignored) {
            }
        }

        if (optionValue == null) {
            optionValue = defaultValue;
            setIntOption(subKey, optionName, defaultValue);
        }

        return optionValue;
    }

    /**
     * Serves the cache first and otherwise reads a DWORD. It returns null when persistence is
     * disabled, the value is missing or the read fails.
     */
    public Integer getRegistryIntOption(String subKey, String optionName) {
        if (disablePersistance)
            return null;

        String registryKey = getRegistryKey(subKey);

        if (valueCache.containsKey(registryKey + "\\" + optionName)) {
            return (Integer)valueCache.get(registryKey + "\\" + optionName);
        }

        Integer optionValue = null;

        try {
            optionValue = Advapi32Util.registryGetIntValue(registryHive, registryKey, optionName);
        } catch (Throwable ignored) {
            // Possibly the key does not exist
        }

        if (optionValue != null) {
            valueCache.put(registryKey + "\\" + optionName, optionValue);
        }

        return optionValue;
    }

    /**
     * Maps 1 to true and any other stored number to false; returns null when no registry value is
     * found. Preferences are not consulted.
     */
    public Boolean getRegistryBoolOption(String subKey, String optionName)
    {
        Integer intValue = getRegistryIntOption(subKey, optionName);

        if (intValue == null)
            return null;

        return (intValue == 1);
    }

    /**
     * Only a stored 1 counts as true, so a stored 2 reads as false. The default is a primitive, so
     * getIntOption always has a non-null fallback and stores 1 or 0 when the value is missing.
     */
    public Boolean getBoolOption(String subKey, String optionName, boolean defaultValue) {
        Integer intValue = getIntOption(subKey, optionName, defaultValue ? 1 : 0);

        if (intValue == null)
            return null;

        if (intValue == 1)
            return true;

        return false;
    }

    public void setBoolOption(String subKey, String optionName, boolean optionValue) {
        setIntOption(subKey, optionName, optionValue ? 1 : 0);
    }

    /**
     * The cache entry is dropped only after the registry delete succeeds. If the delete throws,
     * the cached value stays and later reads in this process still return it.
     */
    private void deleteRegistryOption(String subKey, String optionName) {
        if (disablePersistance)
            return;

        try {
            String registryKey = getRegistryKey(subKey);
            Advapi32Util.registryDeleteValue(registryHive, registryKey, optionName);
            valueCache.remove(registryKey + "\\" + optionName);
        } catch (Throwable ex) {
            if (LOGGER.isDebugEnabled())
                LOGGER.debug("Cannot delete registry key");
        }
    }

    /**
     * Removes the option from the registry, the cache and preferences, then flushes. Nothing
     * happens when persistence is off or preferences is null.
     */
    private void deleteOption(String subKey, String optionName) {
        if (disablePersistance || preferences == null)
            return;

        deleteRegistryOption(subKey, optionName);
        try {
            preferences.remove((subKey != null ? subKey + "/" : "") + optionName);
        } catch (SecurityException e) {
            LOGGER.error("Cannot delete preferences key", e);
        }

        try {
            preferences.flush();
        } catch (BackingStoreException e) {
            LOGGER.error("Unexpected error", e);
        }
    }

    /**
     * Runs from the constructor. Each enum setting starts at its default and is replaced only when
     * a stored int matches a constant's toInt(). An unknown code keeps the default and stays
     * unchanged in storage.
     */
    private void getStoredOptionsOrDefault()
    {
        diagnosticLevel = defaultDiagnosticLevel;
        Integer diagnosticLevelInt = getIntOption(null, "DiagnosticLevel", null);

        if (diagnosticLevelInt != null) {
            for (DiagnosticLevel level: DiagnosticLevel.values()) {
                if (level.toInt() == diagnosticLevelInt) {
                    diagnosticLevel = level;
                    break;
                }
            }
        }

        workflowFileFormat = defaultWorkflowFileFormat;
        Integer workflowFileFormatInt = getIntOption(null, "WorkflowFileFormat", null);

        if (workflowFileFormatInt != null) {
            for (WorkflowFileFormat format: WorkflowFileFormat.values()) {
                if (format.toInt() == workflowFileFormatInt) {
                    workflowFileFormat = format;
                    break;
                }
            }
        }

        uiMode = defaultUiMode;
        Integer uiModeInt = getIntOption(null, "UiMode", null);

        if (uiModeInt != null) {
            for (UiMode mode: UiMode.values()) {
                if (mode.toInt() == uiModeInt) {
                    uiMode = mode;
                    break;
                }
            }
        }

        autoUpdate = defaultAutoUpdate;
        Integer autoUpdateInt = getIntOption(null, "AutoUpdate", null);

        if (autoUpdateInt != null) {
            for (AutoUpdate updateOption: AutoUpdate.values()) {
                if (updateOption.toInt() == autoUpdateInt) {
                    autoUpdate = updateOption;
                    break;
                }
            }
        }

        // When nothing is stored the JVM's default zone is used, and it is not written back, so
        // the next load takes the default zone again.
        timeZoneId = getTextOption(null, "TimeZoneId", null);
        if (timeZoneId == null) {
            timeZoneId = TimeZone.getDefault().getID();
        }

        // Index of the placeholder being read; the log message uses it when loading stops.
        int i = 0;

        try {
            placeholders = new ArrayList<>();
            // The user-name entry is only a fallback: it is cleared when a stored Placeholder0 is
            // found. For example, stored Placeholder0 and Placeholder1 give a two-entry list
            // without {user_name}, while nothing stored gives only {user_name}.
            placeholders.add(new String[]{"{user_name}", System.getProperty("user.name")});

            // Reads "PlaceholderN Name" and "PlaceholderN Value" for N = 0, 1, 2 and so on,
            // stopping at the first missing name. Entries after a gap in the numbering are never
            // read.
            while (true) {
                String placeholderName = getTextOption("Placeholders", "Placeholder" + i + " Name", null);
                if (placeholderName == null)
                    break;

                String placeholderValue = getTextOption("Placeholders", "Placeholder" + i + " Value", null);
                // Built only to ask isProtected() about this name and value; it is not kept.
                Parameter dummyParameter = new StaticParameter(placeholderName, placeholderValue);
                // Protected values are stored encrypted; a null or failed decrypt result becomes "".
                if (dummyParameter.isProtected()) {
                    try {
                        placeholderValue = Encryptor.getUserInstance().decrypt(placeholderValue);
                    } catch (Exception e) {
                        LOGGER.error("Cannot decrypt user placeholder " + i, e);
                        placeholderValue = null;
                    }
                    if (placeholderValue == null) {
                        placeholderValue = "";
                    }
                }
                if (i == 0) {
                    placeholders.clear();
                }
                placeholders.add(new String[]{placeholderName, placeholderValue});
                i++;
            }
        } catch (Throwable ex) {
            LOGGER.info("User placeholder " + i + " not defined");
        }

        // To allow for compatibility with old email frequency setting
        updateEmailFrequencyOptions();

        // Reads each email setting with its default. For the bool and int settings, a missing
        // value makes getIntOption store the default, so these calls also seed storage.
        getBoolOption("Email", "NotifyOnWorkflowStart", false);
        getBoolOption("Email", "NotifyOnWorkflowFinish", false);
        getBoolOption("Email", "NotifyOnWorkflowFinishWithWarnings", false);
        getBoolOption("Email", "NotifyOnWorkflowFinishWithSoftErrors", false);
        getBoolOption("Email", "NotifyOnWorkflowFinishWithErrors", false);
        getBoolOption("Email", "NotifyOnOperationWarning", false);
        getBoolOption("Email", "NotifyOnOperationSoftError", false);
        getBoolOption("Email", "NotifyOnOperationComplete", false);
        getTextOption("Email", "From", "notifications@mailer.example");
        getTextOption("Email", "To", "{analyst_email}");
        getTextOption("Email", "Subject", "{workflow_state} - {workflow_name} - {case_name}");
        getTextOption("Email", "SMTPServerName", "");
        getIntOption("Email", "SMTPServerPort", 25);
        getBoolOption("Email", "SMTPServerTLS", true);
        getTextOption("Email", "MessageText", "<!DOCTYPE html>\n" +
                "<html>\n" +
                "<style>{simple_style_html}</style>\n" +
                "<body>\n" +
                "{selmevik_logo_html}\n" +
                "\n" +
                "<h2>{workflow_state}</h2>\n" +
                "<h3>Workflow: {workflow_name}</h3>\n" +
                "{workflow_status_html}\n" +
                "\n" +
                "</body>\n" +
                "</html>\n");
        getBoolOption("Email", "MessageIsHtml", true);
        getBoolOption("Email", "AttackWorkflowLog", false);
        getBoolOption("Email", "AttachLastReport", false);
        getIntOption("Email", "BufferEmailsMinutes", 1);
        getBoolOption("Email", "SMTPAuthentication", false);
        getTextOption("Email", "SMTPUsername", "");
        getTextOption("Email", "SMTPPassword", "");
    }

    /**
     * Turns a legacy Frequency code into the newer flags: 1 sets finish, 2 sets start and finish,
     * 3 sets operation-complete, and any other code sets nothing. Frequency is then deleted, so
     * each stored code is converted only once.
     */
    private void updateEmailFrequencyOptions() {
        Integer frequency = getIntOption("Email", "Frequency", null);
        if (frequency != null) {
            switch (frequency) {
                case 1:
                    setBoolOption("Email", "NotifyOnWorkflowFinish", true);
                    break;
                case 2:
                    setBoolOption("Email", "NotifyOnWorkflowStart", true);
                    setBoolOption("Email", "NotifyOnWorkflowFinish", true);
                    break;
                case 3:
                    setBoolOption("Email", "NotifyOnOperationComplete", true);
                    break;
            }
            deleteOption("Email", "Frequency");
        }
    }

    /**
     * Returns the field itself, so changes by callers alter the in-memory placeholders without
     * storing them.
     */
    public List<String[]> getParameters() {
        return placeholders;
    }

    public AutoUpdate getAutoUpdate() {
        return autoUpdate;
    }

    /**
     * Updates the field, then stores the code from toInt(); the other typed setters below follow
     * the same pattern.
     */
    public void setAutoUpdate(AutoUpdate autoUpdate) {
        this.autoUpdate = autoUpdate;
        setIntOption(null, "AutoUpdate",  autoUpdate.toInt());
    }

    public DiagnosticLevel getDiagnosticLevel() {
        return diagnosticLevel;
    }

    public void setDiagnosticLevel(DiagnosticLevel diagnosticLevel) {
        this.diagnosticLevel = diagnosticLevel;
        setIntOption(null, "DiagnosticLevel", diagnosticLevel.toInt());
    }

    public WorkflowFileFormat getWorkflowFileFormat() {
        return workflowFileFormat;
    }

    public void setWorkflowFileFormat(WorkflowFileFormat workflowFileFormat) {
        this.workflowFileFormat = workflowFileFormat;
        setIntOption(null, "WorkflowFileFormat", workflowFileFormat.toInt());
    }

    public UiMode getUiMode() {
        return uiMode;
    }

    public void setUiMode(UiMode uiMode) {
        this.uiMode = uiMode;
        setIntOption(null, "UiMode", uiMode.toInt());
    }

    public String getTimeZoneId() {
        return timeZoneId;
    }

    /**
     * A null id deletes the stored value, since setTextOption deletes on null; getTimeZoneId then
     * returns null until the next load.
     */
    public void setTimeZoneId(String timeZoneId) {
        this.timeZoneId = timeZoneId;
        setTextOption(null, "TimeZoneId", timeZoneId);
    }

    /**
     * Keeps one case location per workflow under the History sub key, with the workflow name used
     * as the option name.
     */
    public void setWorkflowCaseLocation(String workflowName, String caseLocation) {
        setTextOption("History", workflowName, caseLocation);
    }

    /**
     * Returns "" when no location is stored.
     */
    public String getWorkflowCaseLocation(String workflowName) {
        return getTextOption("History", workflowName, "");
    }

    /**
     * Keeps the given list as the field and writes entries 0 to n-1, encrypting protected values
     * with the per-user encryptor. The loop below then deletes leftover higher-numbered entries.
     * For example, replacing four stored entries with two deletes indexes 2 and 3 and stops at
     * index 4, where neither name nor value exists.
     */
    public void setPlaceholders(List<String[]> placeholders) {
        this.placeholders = placeholders;
        for (int i = 0; i < placeholders.size(); i++) {
            String parameterName = placeholders.get(i)[0];
            setTextOption("Placeholders", "Placeholder" + i + " Name", parameterName);
            String parameterValue = placeholders.get(i)[1];
            Parameter dummyParameter = new StaticParameter(parameterName, parameterValue);
            if (dummyParameter.isProtected()) {
                try {
                    parameterValue = Encryptor.getUserInstance().encrypt(parameterValue);
                } catch (IOException e) {
                    LOGGER.info("Cannot decrypt parameter value");
                }
            }
            setTextOption("Placeholders", "Placeholder" + i + " Value", parameterValue);
        }
        int i = placeholders.size();
        // Stops at the first index with neither name nor value, the same gap rule the loader uses.
        while (true) {
            boolean valueExists = false;
            if (getTextOption("Placeholders", "Placeholder" + i + " Name", null) != null) {
                deleteOption("Placeholders", "Placeholder" + i + " Name");
                valueExists = true;
            }
            if (getTextOption("Placeholders", "Placeholder" + i + " Value", null) != null) {
                deleteOption("Placeholders", "Placeholder" + i + " Value");
                valueExists = true;
            }
            if (!valueExists) break;
            i++;
        }
    }

    /**
     * True when any of the eight notification flags is 1; reading a missing flag may store a
     * default of 0.
     */
    public boolean getIsEmailEnabled() {
        return (getBoolOption("Email", "NotifyOnWorkflowStart", false) ||
                getBoolOption("Email", "NotifyOnWorkflowFinish", false) ||
                getBoolOption("Email", "NotifyOnOperationWarning", false) ||
                getBoolOption("Email", "NotifyOnOperationComplete", false) ||
                getBoolOption("Email", "NotifyOnWorkflowFinishWithWarnings", false) ||
                getBoolOption("Email", "NotifyOnWorkflowFinishWithErrors", false) ||
                getBoolOption("Email", "NotifyOnWorkflowFinishWithSoftErrors", false) ||
                getBoolOption("Email", "NotifyOnOperationSoftError", false));
    }

    /**
     * The int codes are what is stored under "AutoUpdate" and matched against on load. Changing a
     * code leaves old stored values unmatched, and the mode falls back to NOTIFY.
     */
    public enum AutoUpdate
    {
        NOTIFY
                {
                    // Display text comes from iu rather than the constant's name.
                    public String toString() {
                        return iu.getString("Options.AutoUpdate.Notify");
                    }
                    public int toInt() { return 2; }
                },
        MANUAL
                {
                    public String toString() {
                        return iu.getString("Options.AutoUpdate.Manual");
                    }
                    public int toInt() {
                        return 3;
                    }
                },
        NOTIFY_MAJOR
                {
                    public String toString() {
                        return iu.getString("Options.AutoUpdate.NotifyMajor");
                    }
                    public int toInt() { return 4; }
                };

        /**
         * Each constant supplies its own stored code.
         */
        public abstract int toInt();
    };
}
