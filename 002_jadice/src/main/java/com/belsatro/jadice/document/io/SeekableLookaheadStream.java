package com.belsatro.jadice.document.io;

import java.io.IOException;

/**
 * A buffered view of a source stream (same positions, starting at 0) that can look at bytes ahead of the current
 * position without consuming them.
 */
public class SeekableLookaheadStream extends SeekableInputStream {
	private final SeekableInputStream source;
	private final byte[] buffer;
	/** Source position of buffer[0]. */
	private long bufferStart;
	private int bufferLength;

	public SeekableLookaheadStream(SeekableInputStream source, int bufferSize) {
		this.source = source;
		this.buffer = new byte[Math.max(bufferSize, 16)];
	}

	/**
	 * Returns the byte at position + n - 1 (n = 1 is the next byte) or -1 past the end, without moving.
	 */
	public int lookahead(int n) throws IOException {
		final long pos = position + n - 1;
		if (pos < bufferStart || pos >= bufferStart + bufferLength) {
			bufferStart = pos;
			bufferLength = 0;
			source.seek(pos);
			int read;
			while (bufferLength < buffer.length
					&& (read = source.read(buffer, bufferLength, buffer.length - bufferLength)) > 0)
				bufferLength += read;
			if (bufferLength == 0)
				return -1;
		}
		return buffer[(int) (pos - bufferStart)] & 0xff;
	}

	/**
	 * Skips n bytes.
	 */
	public void consume(int n) {
		position += n;
	}

	@Override
	public int read() throws IOException {
		checkClosed();
		bitOffset = 0;
		final int c = lookahead(1);
		if (c >= 0)
			position++;
		return c;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		int i = 0;
		for (int c; i < len && (c = read()) >= 0; i++)
			b[off + i] = (byte) c;
		return i == 0 && len > 0 ? -1 : i;
	}

	@Override
	public long length() throws IOException {
		return source.length();
	}

	@Override
	public long getSizeEstimate() {
		return buffer.length;
	}
}
