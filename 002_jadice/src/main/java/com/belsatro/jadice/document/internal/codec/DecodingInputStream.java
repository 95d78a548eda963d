package com.belsatro.jadice.document.internal.codec;

import com.belsatro.jadice.document.io.SeekableInputStream;

import java.io.IOException;

/**
 * Base of the decoding streams: decodes the source forward from the source position it had at
 * creation; seeking backwards decodes again from there.
 */
abstract class DecodingInputStream extends SeekableInputStream implements SourceAccessible {
	protected final SeekableInputStream source;
	private final long start;
	private final long length;
	private boolean rewound;

	/**
	 * @param length the decoded length, or -1 if unknown
	 */
	DecodingInputStream(SeekableInputStream source, long length) throws IOException {
		this.source = source;
		this.start = source.getStreamPosition();
		this.length = length;
	}

	/**
	 * Starts decoding anew; the source is at the start.
	 */
	protected abstract void restart() throws IOException;

	/**
	 * @return the next decoded byte, or -1 at the end of the data
	 */
	protected abstract int decode() throws IOException;

	@Override
	public int read() throws IOException {
		checkClosed();
		bitOffset = 0;
		if (!rewound) {
			source.seek(start);
			restart();
			rewound = true;
		}
		if (length >= 0 && position >= length)
			return -1;
		final int c = decode();
		if (c >= 0)
			position++;
		return c;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		if (off < 0 || len < 0 || off + len > b.length || off + len < 0)
			throw new IndexOutOfBoundsException();
		int i = 0;
		for (int c; i < len && (c = read()) >= 0; i++)
			b[off + i] = (byte) c;
		return i == 0 && len > 0 ? -1 : i;
	}

	@Override
	public void seek(long pos) throws IOException {
		checkClosed();
		if (pos < flushedPos)
			throw new IndexOutOfBoundsException("pos < flushedPos!");
		if (pos < position) {
			rewound = false;
			position = 0;
		}
		while (position < pos && read() >= 0) {
			// decode up to pos
		}
		bitOffset = 0;
		position = pos;
	}

	@Override
	public long length() throws IOException {
		return length;
	}

	@Override
	public long getSizeEstimate() {
		return source.getSizeEstimate();
	}

	public SeekableInputStream getSource() {
		return source;
	}
}
