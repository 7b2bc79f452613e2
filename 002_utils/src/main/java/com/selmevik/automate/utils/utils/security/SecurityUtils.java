/*
 * Generates random secrets, integers and alphanumeric strings from one shared SecureRandom. It
 * also computes SHA-256 hashes and HMAC-SHA256 signatures over UTF-8 text. validateHmac recomputes
 * the signature with computeHmac and compares it with the one given.
 */
package com.selmevik.automate.utils.utils.security;

import com.selmevik.automate.utils.utils.HashingUtils;

import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Random secrets and HMAC-SHA256 signatures
 */
public final class SecurityUtils {

  /**
   * One SecureRandom instance serves every method and every thread that calls them.
   */
  private static final SecureRandom SECURE_RANDOM = new SecureRandom();
  private static final String ALPHA_NUMERIC = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

  /**
   * 32 random bytes, URL-safe Base64 without padding
   */
  public static String getSecureRandomSecret() {
    byte[] bytes = new byte[32];
    SECURE_RANDOM.nextBytes(bytes);
    // 32 bytes are 256 bits, and at 6 bits per character that rounds up to 43 Base64 characters
    // without padding.
    return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
  }

  public static int getSecureRandomInt() {
    return SECURE_RANDOM.nextInt();
  }

  public static String getRandomAlphaNumericString(int length) {
    StringBuilder result = new StringBuilder(length);
    for (int i = 0; i < length; i++) {
      // nextInt(62) picks each index uniformly from 0 to 61. A length of 0 gives an empty string,
      // and a negative length makes the StringBuilder constructor throw.
      result.append(ALPHA_NUMERIC.charAt(SECURE_RANDOM.nextInt(ALPHA_NUMERIC.length())));
    }
    return result.toString();
  }

  public static byte[] computeSha256(String text) {
    return HashingUtils.digestSha256(text.getBytes(StandardCharsets.UTF_8));
  }

  /**
   * HMAC-SHA256 of the UTF-8 text, keyed with the UTF-8 secret
   */
  public static byte[] computeHmac(String text, String secret) {
    try {
      // A new Mac is made on each call because a Mac object holds state between init and doFinal.
      Mac mac = Mac.getInstance("HmacSHA256");
      mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
      return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
    } catch (NoSuchAlgorithmException | InvalidKeyException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * Compares in constant time
   */
  public static boolean validateHmac(byte[] signature, String text, String secret) {
    // MessageDigest.isEqual takes time that does not depend on where the arrays first differ, so
    // the check does not reveal how much of a signature matched. Arrays of different lengths give
    // false.
    return MessageDigest.isEqual(signature, computeHmac(text, secret));
  }
}
