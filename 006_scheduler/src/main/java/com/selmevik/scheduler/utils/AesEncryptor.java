/*
 * Derives AES keys and IV seeds from a text secret with PBKDF2-HMAC-SHA512, and decrypts AES/CBC
 * ciphertext with them. A SymmetricKey's id is the secret encrypted by the application's
 * encryptor. This lets decryptKey rebuild the same key and IV seed from the id alone, because
 * computeKey and decryptKey run identical derivations. decrypt mixes a caller-supplied prefix into
 * the IV seed to get each message's IV. Failures are logged and turned into a null return instead
 * of an exception.
 */
package com.selmevik.scheduler.utils;

import com.selmevik.automate.utils.models.api.securitypolicy.SymmetricKey;
import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.scheduler.SchedulerApplication;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class AesEncryptor {

	private static final LoggerWrapper LOGGER = LogManagerUtils.getLogger(AesEncryptor.class);
	/**
	 * Two distinct salts make the key derivation and the IV-seed derivation give different bytes
	 * from one secret.
	 */
	private static final String SALT1 = "0dfe99a2-7556-441c-9eb7-b1e8e7aa9c87";
	private static final String SALT2 = "6e9e780b-5c45-4aa9-8d07-0207334a0d88";
	private static final int PBKDF_ITERATIONS = 1000;

	SchedulerApplication schedulerApplication;

	public AesEncryptor(SchedulerApplication schedulerApplication) {
		this.schedulerApplication = schedulerApplication;
	}

	/**
	 * Returns the encoded bytes of a fresh random AES key of size bits, or null if AES is
	 * unavailable; KeyGenerator rejects sizes other than 128, 192 or 256 with an unchecked
	 * exception that is not caught here.
	 */
	private byte[] generateSecret(int size) {
		try {
			KeyGenerator keyGen = KeyGenerator.getInstance("AES");
			keyGen.init(size);
			SecretKey secretKey = keyGen.generateKey();

			return secretKey.getEncoded();
		} catch (NoSuchAlgorithmException ex) {
			LOGGER.error("Cannot generate key", ex);
		}
		return null;
	}

	public SymmetricKey generateNewKey() {
		return generateNewKey(256);
	}

	/**
	 * The random key bytes are Base64 encoded and used as the PBKDF2 password, so 256 bits become
	 * 32 bytes and then a 44-character secret.
	 */
	public SymmetricKey generateNewKey(int size) {
		byte[] secretBytes = generateSecret(size);
		String secret = Base64.getEncoder().encodeToString(secretBytes);
		return computeKey(secret, size);
	}

	/**
	 * size is the PBKDF2 output length in bits and so the AES key length: 256 gives a 32-byte key,
	 * 44 characters once Base64 encoded. The id holds the encrypted secret, never the derived key.
	 */
	public SymmetricKey computeKey(String secret, int size) {

		try {

			SymmetricKey symmetricKey = new SymmetricKey();
			String encryptedKey = schedulerApplication.getEncryptor().encrypt(secret);
			symmetricKey.setId(encryptedKey);
			SecretKeyFactory skf = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA512");
			PBEKeySpec spec = new PBEKeySpec(secret.toCharArray(), SALT1.getBytes(), PBKDF_ITERATIONS, size);
			SecretKey key = skf.generateSecret(spec);
			symmetricKey.setKey(Base64.getEncoder().encodeToString(key.getEncoded()));
			// The second derivation only supplies the IV seed, cut to 16 bytes, the AES block
			// size; a size below 128 bits would make the arraycopy throw.
			spec = new PBEKeySpec(secret.toCharArray(), SALT2.getBytes(), PBKDF_ITERATIONS, size);
			key = skf.generateSecret(spec);
			byte[] ivBytes = new byte[16];
			System.arraycopy(key.getEncoded(), 0, ivBytes, 0, 16);

			symmetricKey.setIvSeed(Base64.getEncoder().encodeToString(ivBytes));

			return symmetricKey;

		} catch (IOException | NoSuchAlgorithmException | InvalidKeySpecException ex) {
			LOGGER.error("Cannot generate key", ex);
		}
		return null;
	}

	/**
	 * Inverse of computeKey's id step: it decrypts the id back to the secret and repeats both
	 * derivations, so with the same size it yields the same key and IV seed as computeKey did.
	 */
	public SymmetricKey decryptKey(String encryptedKey, int size) {
		try {
			SymmetricKey symmetricKey = new SymmetricKey();
			symmetricKey.setId(encryptedKey);

			String secret = schedulerApplication.getEncryptor().decrypt(encryptedKey);

			SecretKeyFactory skf = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA512");
			PBEKeySpec spec = new PBEKeySpec(secret.toCharArray(), SALT1.getBytes(), PBKDF_ITERATIONS, size);
			SecretKey key = skf.generateSecret(spec);
			symmetricKey.setKey(Base64.getEncoder().encodeToString(key.getEncoded()));
			spec = new PBEKeySpec(secret.toCharArray(), SALT2.getBytes(), PBKDF_ITERATIONS, size);
			key = skf.generateSecret(spec);
			byte[] ivBytes = new byte[16];
			System.arraycopy(key.getEncoded(), 0, ivBytes, 0, 16);

			symmetricKey.setIvSeed(Base64.getEncoder().encodeToString(ivBytes));

			return symmetricKey;

		} catch (IOException | NoSuchAlgorithmException | InvalidKeySpecException ex) {
			LOGGER.error("Cannot generate key", ex);
		}
		return null;
	}

	/**
	 * The IV is the first 16 bytes of SHA-512 over prefix plus IV seed, so one key used with
	 * different prefixes gets different IVs. ciphertext must be Base64. The result is null for bad
	 * Base64, a wrong key or padding, or any other listed failure, logged only at debug level.
	 */
	public String decrypt(String ivPrefix, SymmetricKey symmetricKey, String ciphertext) {

		try {
			// getBytes without a charset uses the platform default, so prefix and seed must hash
			// the same way wherever the data was encrypted.
			String unhashedIv = ivPrefix + symmetricKey.getIvSeed();
			byte[] ivHash = MessageDigest.getInstance("SHA-512").digest(unhashedIv.getBytes());
			byte[] iv = Arrays.copyOf(ivHash, 16);
			byte[] keyBytes = Base64.getDecoder().decode(symmetricKey.getKey());
			SecretKey key = new SecretKeySpec(keyBytes, 0, keyBytes.length, "AES");

			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
			byte[] plaintext = cipher.doFinal(Base64.getDecoder().decode(ciphertext));
			return new String(plaintext, "UTF-8");

		} catch (IOException | NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException
				| InvalidAlgorithmParameterException | IllegalBlockSizeException | BadPaddingException
				| IllegalArgumentException ex) {
			if (LOGGER.isDebugEnabled()) {
				LOGGER.debug("Cannot decrypt ciphertext", ex);
			}
		}
		return null;
	}
}
