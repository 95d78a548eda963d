/*
 * Decodes LZW one byte at a time for DecodingInputStream. Each code's string is pushed onto a
 * stack backwards and then popped forwards across calls, and codes are taken from a bit buffer
 * filled a byte at a time. restart resets the table and the buffers, so seeking back decodes from
 * the start again.
 */
package com.belsatro.jadice.document.internal.codec;

import com.belsatro.jadice.document.io.SeekableInputStream;

import java.io.IOException;

/**
 * Decodes LZW data as TIFF and IOCA write them: codes most significant bit first, 9 to 12 bits wide,
 * 256 clears the table, 257 ends the data, and the code width grows one code early.
 */
public class LZWInputStream extends DecodingInputStream {
	/**
	 * Codes below 256 are literal bytes, and table entries start at 258.
	 */
	private static final int CLEAR = 256, EOI = 257, FIRST = 258;

	private final int[] prefix = new int[4096];
	private final byte[] suffix = new byte[4096];
	/**
	 * One slot more than the table holds the extra first byte of the code-equals-next case.
	 */
	private final byte[] stack = new byte[4097];
	private int stackSize, next, codeLength, old, first, bits, bitCount;
	private boolean end;

	public LZWInputStream(SeekableInputStream source) throws IOException {
		this(source, -1);
	}

	/**
	 * @param length the decoded length, or -1 if unknown
	 */
	public LZWInputStream(SeekableInputStream source, long length) throws IOException {
		super(source, length);
	}

	@Override
	protected void restart() {
		// Stale bits in bits are harmless, since bitCount 0 masks them out.
		stackSize = bitCount = 0;
		end = false;
		clear();
	}

	private void clear() {
		next = FIRST;
		codeLength = 9;
		old = -1;
	}

	private int readCode() throws IOException {
		while (bitCount < codeLength) {
			final int b = source.read();
			if (b < 0)
				return EOI;
			bits = bits << 8 | b;
			bitCount += 8;
		}
		bitCount -= codeLength;
		// This takes the top codeLength bits still buffered; for example, with 16 bits buffered
		// and width 9, it shifts by 7 and masks with 511.
		return bits >>> bitCount & (1 << codeLength) - 1;
	}

	@Override
	protected int decode() throws IOException {
		if (stackSize > 0)
			return stack[--stackSize] & 0xff;
		if (end)
			return -1;
		int code = readCode();
		if (code == CLEAR) {
			clear();
			code = readCode();
		}
		// A code past next cannot be decoded, and the first code after a clear must be a literal;
		// either case ends the data.
		if (code == EOI || code > next || (old < 0 && code >= CLEAR)) {
			end = true;
			return -1;
		}
		final int in = code;
		if (old < 0) {
			old = first = code;
			return code;
		}
		// The code is not in the table yet, so its string is old's string plus old's first byte.
		if (code == next) {
			stack[stackSize++] = (byte) first;
			code = old;
		}
		while (code >= FIRST) {
			stack[stackSize++] = suffix[code];
			code = prefix[code];
		}
		first = code;
		stack[stackSize++] = (byte) code;
		if (next < 4096) {
			prefix[next] = old;
			suffix[next++] = (byte) first;
			// The width grows one code early; for example, at next 511 the width goes from 9 to
			// 10, and it stops at 12 bits.
			if (next + 1 >= 1 << codeLength && codeLength < 12)
				codeLength++;
		}
		old = in;
		return stack[--stackSize] & 0xff;
	}
}
