/*
 * Decodes big-endian binary integers from byte arrays, unsigned (UBIN) or two's-complement signed
 * (SBIN), after checking that offset and length fit inside the array.
 */
package com.belsatro.jadice.format.modca.internal;

public class BinaryReader {
	public static int getIntFromSBIN(byte[] source, int offset, int length) {
		if ((source == null) || (source.length == 0))
			throw new IllegalArgumentException("The byte-array containing the SBIN value must not be null or empty");
		if ((offset < 0) || (length <= 0))
			throw new IllegalArgumentException("Offset and length must be larger than 0");
		if ((offset + length) > source.length)
			throw new IllegalArgumentException("The given byte array is smaller than offset + length");
		int res = 0;
		// A set top bit in the first byte marks a negative value. For example, bytes FF FE with
		// length 2 sum to 65534, and subtracting 256^2 gives -2.
		if ((source[offset] & 0x80) == 0x80) {
			// calc 2's-complement
			for (int i = 0; i < length; i++) {
				res += (source[i + offset] & 0xFF) << (8 * (length - i - 1));
			}
			// At length 4 the shift already puts the sign bit into the int's own sign bit, so no
			// correction is needed.
			if (length < 4)
				res -= Math.pow(256, length);
		}
		else {
			for (int i = offset; i < offset + length; i++) {
				res += (source[i] & 0xFF) << (8 * (length - i - 1 + offset));
			}
		}
		return res;
	}

	public static int getIntFromUBIN(byte[] source, int offset, int length) {
		if ((source == null) || (source.length == 0))
			throw new IllegalArgumentException("The byte-array containing the UBIN value must not be null or empty");
		if ((offset < 0) || (length <= 0))
			throw new IllegalArgumentException("Offset and length must be larger than 0");
		if ((offset + length) > source.length)
			throw new IllegalArgumentException("The given byte array is smaller than offset + length");
		int res = 0;
		for (int i = offset; i < offset + length; i++) {
			// Each byte is shifted by its distance from the last byte. For example, bytes 01 02
			// give 1<<8 + 2 = 258.
			res += (source[i] & 0xFF) << (8 * (length - i - 1 + offset));
		}
		return res;
	}

}
