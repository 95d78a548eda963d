/*
 * Encodes bytes as standard Base64 text with java.util.Base64, after copying out the requested
 * range.
 */
package com.belsatro.util.base.datatype;

/**
 * Base64 encoding.
 */
public final class Base64 {
	private Base64() {
	}

	public static String encode(byte[] data) {
		return encode(data, 0, data.length);
	}

	public static String encode(byte[] data, int offset, int length) {
		return java.util.Base64.getEncoder().encodeToString(java.util.Arrays.copyOfRange(data, offset, offset + length));
	}
}
