/*
 * Computes SHA-256 and MD5 digests of byte arrays through one private helper, and a lower-case hex
 * SHA-256 of text encoded as UTF-8.
 */
package com.selmevik.automate.utils.utils;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/**
 * Message digests
 */
public final class HashingUtils {

  public static byte[] digestSha256(byte[] data) {
    return digest("SHA-256", data);
  }

  public static byte[] digestMd5(byte[] data) {
    return digest("MD5", data);
  }

  /**
   * Lower-case hex SHA-256 of the UTF-8 text
   */
  public static String digestAsHex(String text) {
    return HexFormat.of().formatHex(digestSha256(text.getBytes(StandardCharsets.UTF_8)));
  }

  /**
   * Gets a fresh MessageDigest on each call, so calls share no digest state. A missing algorithm
   * becomes an unchecked IllegalStateException.
   */
  private static byte[] digest(String algorithm, byte[] data) {
    try {
      return MessageDigest.getInstance(algorithm).digest(data);
    } catch (NoSuchAlgorithmException e) {
      throw new IllegalStateException(e);
    }
  }
}
