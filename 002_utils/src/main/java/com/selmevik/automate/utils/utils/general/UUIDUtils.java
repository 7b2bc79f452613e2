/*
 * Turns text into a repeatable UUID. The text is wrapped in the salt on both sides, digested, and
 * the first 16 digest bytes become the UUID, so the same text and salt always give the same UUID.
 */
package com.selmevik.automate.utils.utils.general;

import com.selmevik.automate.utils.utils.HashingUtils;

import java.nio.ByteBuffer;
import java.util.UUID;

public class UUIDUtils {
    public static UUID fromString(String text) {
        return fromString(text, "O7r>Tsl]esp^.bvf");
    }

    /**
     * Joins the two salts with "-".
     */
    public static UUID fromString(String text, String salt1, String salt2) {
        return fromString(text, salt1 + "-" + salt2);
    }

    public static UUID fromString(String text, String salt) {
        byte[] digestBytes = HashingUtils.digestSha256((salt + text + salt).getBytes());

        // The first 16 bytes of the digest become the UUID bits
        ByteBuffer byteBuffer = ByteBuffer.wrap(digestBytes, 0, 8);
        // ByteBuffer reads big-endian, so bytes 0-7 form the high half and bytes 8-15 the low
        // half. Version and variant bits are left as hashed.
        long mostSigBits = byteBuffer.getLong();
        byteBuffer = ByteBuffer.wrap(digestBytes, 8, 8);
        long leastSigBits = byteBuffer.getLong();

        UUID uuid = new UUID(mostSigBits, leastSigBits);

        return uuid;
    }
}
