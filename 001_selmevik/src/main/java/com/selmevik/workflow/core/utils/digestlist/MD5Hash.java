package com.selmevik.workflow.core.utils.digestlist;

import java.util.Arrays;
import java.util.HexFormat;

/**
 * An MD5 digest held as its 16 bytes; equal digests are equal whatever the case of their hex text.
 * Ordered as unsigned bytes, the order of a Nuix digest list file.
 */
public class MD5Hash implements Comparable<MD5Hash> {
	private final byte[] bytes;

	public MD5Hash(String md5Hex) {
		this(HexFormat.of().parseHex(md5Hex));
	}

	public MD5Hash(byte[] bytes) {
		this.bytes = bytes;
	}

	public byte[] getBytes() {
		return bytes;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof MD5Hash && Arrays.equals(bytes, ((MD5Hash) o).bytes);
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(bytes);
	}

	@Override
	public int compareTo(MD5Hash o) {
		return Arrays.compareUnsigned(bytes, o.bytes);
	}

	@Override
	public String toString() {
		return HexFormat.of().formatHex(bytes);
	}
}
