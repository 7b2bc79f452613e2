package com.selmevik.automate.utils.utils.security;

import com.selmevik.automate.utils.utils.HashingUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.UUID;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encode String values that need to be stored in filesystem prior to storage using the AES
 * cryptographic algorithm with a 256 bit key derived from an instance ID.
 *
 * The key is immutable since instantiation.
 */
public class IdEncryptor extends Encryptor {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(IdEncryptor.class);

    // Encryption properties

    private SecretKey key;

    // Instantiate an Encryptor based on an optional or internal ID

    public IdEncryptor() {
        // The key comes from the persisted instance ID, so values encrypted here stay readable
        // after a restart.
        String instanceId = generateId();

        setKeyFromId(instanceId);
    }

    public IdEncryptor(String instanceId) {
        if (instanceId == null) {
            instanceId = generateId();
        }

        setKeyFromId(instanceId);
    }

    /**
     * The instance ID lives in the system preferences node, or in the user preferences node when
     * the system node cannot be written. It is created once as a random UUID and read back on
     * every later call.
     */
    private String generateId() {
        Preferences preferences = Preferences.systemRoot().node("/com/selmevik/automate");
        String instanceId = preferences.get("instanceId", null);

        if (instanceId == null) {
            Preferences userPreferences = Preferences.userRoot().node("/com/selmevik/automate");
            instanceId = userPreferences.get("instanceId", null);

            if (instanceId == null) {
                instanceId = UUID.randomUUID().toString();
                try {
                    preferences.put("instanceId", instanceId);
                    preferences.flush();
                } catch (BackingStoreException | SecurityException e) {
                    userPreferences.put("instanceId", instanceId);
                    try {
                        userPreferences.flush();
                    } catch (BackingStoreException ex) {
                        // The ID is kept in memory for this run only
                    }
                }
            }
        }

        return instanceId;
    }

    /**
     * The key is the SHA-256 of the ID bytes, which gives 32 bytes and so AES-256. Changing the ID
     * or this derivation makes existing ciphertext undecryptable.
     */
    private void setKeyFromId(String instanceId) {
        // Initialize the secret key
        byte[] keyBytes = HashingUtils.digestSha256(instanceId.getBytes());
        key = new SecretKeySpec(keyBytes, "AES");
    }

    // Encoder

    /**
     * Encode a real value into a masked one
     *
     * @param message a password to be masked
     * @return masked password
     */
    @Override
    public String encrypt(String message) throws IOException {
        // Null maps to null and empty maps to empty without encryption, so decrypt can restore
        // both as they were.
        if (message == null) {
            return null;
        }

        if (message.length() == 0) {
            return "";
        }

        // Encode the message to avoid possible byte compatibility issues
        String encodedMessage = Base64.getEncoder().encodeToString(message.getBytes());

        // Get the bytes to encrypt
        byte[] utf8 = encodedMessage.getBytes();

        // Instantiate and initialize cipher
        try {
            // Encrypt
            Cipher ecipher = Cipher.getInstance("AES");
            // The output is Base64(AES(Base64(message))). For example, "abc" becomes "YWJj" (4
            // bytes), which pads to one 16-byte block and then to 24 Base64 characters. Decrypt
            // must use the same transformation string.
            ecipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] enc = ecipher.doFinal(utf8);

            // Encode bytes to base64 to get a string
            return Base64.getEncoder().encodeToString(enc);
        } catch (IllegalBlockSizeException | BadPaddingException | NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException e) {
            throw new IOException(e);
        }
    }

    /**
     * Decode a masked value into a real one
     *
     * @param encryptedMessage a masked password
     * @return real password
     */
    @Override
    public String decrypt(String encryptedMessage) throws IOException {
        if (encryptedMessage == null) {
            return null;
        }

        if (encryptedMessage.length() == 0) {
            return "";
        }

        // Every failure, including malformed Base64, is rethrown as IOException with the cause
        // attached.
        try {
            // Decode base64 to get bytes
            byte[] dec = Base64.getDecoder().decode(encryptedMessage);

            // Decrypt
            Cipher dcipher = Cipher.getInstance("AES");
            dcipher.init(Cipher.DECRYPT_MODE, key);
            byte[] utf8 = dcipher.doFinal(dec);

            // Decode the base64 encoded message
            String encodedMessage = new String(utf8);
            // This undoes the inner Base64 that encrypt applies before encrypting.
            return new String(Base64.getDecoder().decode(encodedMessage));
        } catch (Exception e) {
            throw new IOException(e);
        }
    }
}
