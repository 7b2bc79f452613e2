package com.selmevik.automate.utils.utils.security;

import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;

import java.io.IOException;
import java.util.UUID;

/**
 * Encode String values that need to be stored in filesystem prior to storage. Provides shared user and
 * system instances backed by the best encryption mechanism available on the current platform.
 */
public abstract class Encryptor {
    /**
     * The logger is shared by every subclass, so the initialization messages from test() are
     * logged under this class rather than the concrete one.
     */
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(Encryptor.class);

    // Instance singleton

    private static Encryptor userInstance;
    private static Encryptor systemInstance;

    // Methods every crypto mechanism must have

    /**
     * Encode a real value into a masked one using a cryptographic algorithm.
     *
     * @param message a password to be masked
     * @return masked password
     * @throws IOException in case of encoding errors
     */
    public abstract String encrypt(String message) throws IOException;

    /**
     * Decode a masked value into a real one using a cryptographic algorithm.
     *
     * @param encryptedMessage a masked password
     * @return real password
     */
    public abstract String decrypt(String encryptedMessage) throws IOException;

    // Test encrypt + decrypt of a cryptographic algorithm

    /**
     * Check that a cryptographic algorithm is working.
     * @return algorithm is working
     */
    public boolean test() {
        // The round trip uses a fresh random UUID, so only a mechanism that really restores its
        // input passes. A mismatch or IOException yields false rather than throwing, which lets
        // getDefaultEncryptor fall back to another mechanism.
        try {
            String testMessage = UUID.randomUUID().toString();
            String encryptedMessage = encrypt(testMessage);
            String decryptedMessage = decrypt(encryptedMessage);

            if (!testMessage.equals(decryptedMessage))
                return false;

            LOGGER.warn("Initialized encryptor " + this.getClass());

            return true;
        } catch (IOException e) {
            LOGGER.warn("Cannot initialize encryptor " + this.getClass(), e);

            return false;
        }
    }

    /**
     * Get algorithm suitable for user-specific configurations.
     *
     * @return Encryptor for user-specific configurations
     */
    public static synchronized Encryptor getUserInstance() {
        // Either getter initializes both instances together. Whichever is called first fixes the
        // pair, and a later initialize... call replaces both.
        if (userInstance == null) {
            initializeDefaultEncryptor();
        }

        return userInstance;
    }

    /**
     * Get algorithm suitable for system-specific configurations.
     *
     * @return Encryptor for system-specific configurations
     */
    public static synchronized Encryptor getSystemInstance() {
        if (systemInstance == null) {
            initializeDefaultEncryptor();
        }

        return systemInstance;
    }

    /**
     * Get a WinDPAPI based algorithm.
     *
     * @param localMachine key bound to machine or user
     *
     * @return Encryptor based on WinDPAPI
     */
    public static synchronized Encryptor getWinDpapiEncryptor(boolean localMachine) {
        // Unlike getDefaultEncryptor, there is no fallback here: a failed round trip throws
        // IllegalStateException.
        Encryptor encryptor = new WinDPAPIEncyptor(localMachine);

        if (! encryptor.test()) {
            throw new IllegalStateException("Cannot test WinDPAPI Encryptor");
        }

        return encryptor;
    }

    /**
     * Set local machine and user instances for Windows encryption support.
     */
    public static synchronized void initializeWinDpapiEncryptor() {
        // The user instance is bound to the current user (false) and the system instance to the
        // machine (true). If the second call throws, userInstance has already been replaced.
        userInstance = getWinDpapiEncryptor(false);
        systemInstance = getWinDpapiEncryptor(true);
    }

    /**
     * Instantiate an Encryptor based on a suggested unique ID.
     *
     * @param id unique identifier of an encryption key
     * @return Encryptor based on an unique ID
     */
    public static synchronized Encryptor getIdEncryptor(String id) {
        Encryptor encryptor = new IdEncryptor(id);

        if (! encryptor.test()) {
            throw new IllegalStateException("Cannot test ID Encryptor");
        }

        return encryptor;
    }

    /**
     * Instantiate a fallback AES256 encryption strategy providing system and user instances based on
     * the given ID, or on a local and unique server ID if none is given.
     *
     * @param id Optional ID to be used for key generation
     */
    public static synchronized void initializeIdEncryptor(String id) {
        // Both instances are the same object, because an ID-derived key has no user or machine
        // binding. A null id falls back to the stored instance ID.
        userInstance = getIdEncryptor(id);
        systemInstance = userInstance;
    }

    /**
     * Instantiate an Encryptor based on an internal ID.
     *
     * @return Encryptor based on an unique ID
     */
    public static synchronized Encryptor getIdEncryptor() {
        Encryptor encryptor = new IdEncryptor();

        if (! encryptor.test()) {
            throw new IllegalStateException("Cannot test ID Encryptor");
        }

        return encryptor;
    }

    /**
     * Instantiate a fallback AES256 encryption strategy providing system and user instances based on
     * a local and unique server ID.
     */
    public static synchronized void initializeIdEncryptor() {
        userInstance = getIdEncryptor();
        systemInstance = userInstance;
    }

    /**
     * Generate a suitable default Encryptor
     *
     * @param localMachine key bound to machine or user
     *
     * @return the best available Encryptor for the current system
     */
    public static synchronized Encryptor getDefaultEncryptor(boolean localMachine) {
        // On Windows, DPAPI is tried first. A failed round trip falls through to IdEncryptor
        // instead of throwing.
        if (System.getProperty("os.name").contains("Windows")) {
            Encryptor encryptor = new WinDPAPIEncyptor(localMachine);

            if (encryptor.test())
                return encryptor;
        }

        // IdEncryptor ignores localMachine, so on other platforms the user and system instances
        // are two objects with the same key.
        Encryptor encryptor = new IdEncryptor();

        if (encryptor.test()) {
            return encryptor;
        }

        throw new IllegalStateException("Cannot create a suitable Encryptor");
    }

    /**
     * Instantiate the default encryption strategy providing system and user instances based on the
     * algorithm provided by the current platform.
     */
    public static synchronized void initializeDefaultEncryptor() {
        // Each call chooses and tests its mechanism separately, so the two instances can end up
        // with different mechanisms.
        userInstance = getDefaultEncryptor(false);
        systemInstance = getDefaultEncryptor(true);
    }
}
