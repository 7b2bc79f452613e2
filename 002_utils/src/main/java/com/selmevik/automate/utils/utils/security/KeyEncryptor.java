package com.selmevik.automate.utils.utils.security;

import com.selmevik.automate.utils.utils.HashingUtils;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encode String values that need to be stored in filesystem prior to storage using the AES
 * cryptographic algorithm with a 256 bit key defined externally.
 *
 * The key is immutable since instantiation.
 */
public class KeyEncryptor extends Encryptor {
    private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(KeyEncryptor.class);

    // Encryption properties

    private SecretKey key;

    // Instantiate an Encryptor based on a user-defined key

    public KeyEncryptor(String instanceId) {
        // A null key string throws NullPointerException in getBytes.
        setKeyFromId(instanceId);
    }

    private void setKeyFromId(String instanceId) {
        // Initialize the secret key
        byte[] keyBytes = HashingUtils.digestSha256(instanceId.getBytes());
        // The derivation matches IdEncryptor, so the same string gives the same key bytes there.
        // The output formats still differ (IV prefix here, inner Base64 there), so ciphertext is
        // not interchangeable.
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
        if (message == null) {
            return null;
        }

        if (message.length() == 0) {
            return "";
        }

        // Get the bytes to encrypt
        byte[] utf8 = message.getBytes("UTF-8");

        // Instantiate and initialize cipher
        try {
            // Encrypt
            Cipher ecipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // With no IV given, the cipher generates a random one, so the same message encrypts
            // differently on each call.
            ecipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] iv = ecipher.getIV();
            byte[] enc = ecipher.doFinal(utf8);

            // Prefix the random IV so that decryption can restore it
            byte[] ivAndEnc = new byte[iv.length + enc.length];
            // The layout is the 16-byte IV followed by the ciphertext. A 5-byte message pads to 16
            // bytes, making 32 bytes in total and 44 Base64 characters.
            System.arraycopy(iv, 0, ivAndEnc, 0, iv.length);
            System.arraycopy(enc, 0, ivAndEnc, iv.length, enc.length);

            // Encode bytes to base64 to get a string
            return Base64.getEncoder().encodeToString(ivAndEnc);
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

        try {
            // Decode base64 to get bytes
            byte[] dec = Base64.getDecoder().decode(encryptedMessage);

            // Decrypt, reading the IV from the start of the data
            Cipher dcipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            // The IV length equals the AES block size of 16, matching the prefix written by
            // encrypt.
            int ivLength = dcipher.getBlockSize();
            // Input shorter than the IV is rejected before it is sliced. Malformed Base64 throws
            // IllegalArgumentException, which is not in the catch list and so is not wrapped.
            if (dec.length < ivLength) {
                throw new IOException("Encrypted message is too short");
            }
            dcipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(dec, 0, ivLength));
            // Only the bytes after the IV prefix are decrypted.
            byte[] utf8 = dcipher.doFinal(dec, ivLength, dec.length - ivLength);

            // Decode using utf-8
            return new String(utf8, "UTF-8");
        } catch (IllegalBlockSizeException | BadPaddingException | NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | InvalidAlgorithmParameterException e) {
            throw new IOException(e);
        }
    }
}
