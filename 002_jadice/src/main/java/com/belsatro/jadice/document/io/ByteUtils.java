package com.belsatro.jadice.document.io;

/**
 * Conversions of signed values to their unsigned value.
 */
public class ByteUtils {
	public static int signedByteToUnsignedInt(byte b) {
		return b & 0xff;
	}

	public static int signedShortToUnsignedInt(short s) {
		return s & 0xffff;
	}

	public static long signedIntToUnsignedLong(int i) {
		return i & 0xffffffffL;
	}
}
