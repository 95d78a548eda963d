package com.belsatro.jadice.document.io;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * A seekable stream over bytes held in memory: a given array, or a source stream copied into memory
 * only as far as reads need. The length is known once the source is exhausted.
 */
public class MemoryInputStream extends SeekableInputStream {
	private static int defaultBlockSize = 2048;

	private InputStream source;
	private byte[] data;
	private int count;

	public MemoryInputStream(byte[] data) {
		this.data = data;
		this.count = data.length;
	}

	public MemoryInputStream(InputStream source) throws IOException {
		this(source, defaultBlockSize);
	}

	/**
	 * Sets the initial buffer size of streams copied from a source of unknown size.
	 */
	public static void setDefaultBlockSize(int blockSize) {
		defaultBlockSize = blockSize;
	}

	/**
	 * Copies the first initialSize bytes right away.
	 *
	 * @param source the stream to copy from; it is closed when exhausted
	 * @param initialSize the initial buffer size
	 */
	public MemoryInputStream(InputStream source, int initialSize) throws IOException {
		this.source = source;
		this.data = new byte[Math.max(initialSize, 16)];
		fill(data.length);
	}

	/**
	 * Copies from the source until at least end bytes are held or the source is exhausted.
	 */
	private void fill(long end) throws IOException {
		while (source != null && count < end) {
			if (count == data.length)
				data = Arrays.copyOf(data, (int) Math.min(Integer.MAX_VALUE - 8, 2L * data.length));
			final int n = source.read(data, count, data.length - count);
			if (n < 0) {
				source.close();
				source = null;
			} else
				count += n;
		}
	}

	@Override
	public int read() throws IOException {
		checkClosed();
		bitOffset = 0;
		fill(position + 1);
		return position < count ? data[(int) position++] & 0xff : -1;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		checkClosed();
		if (off < 0 || len < 0 || off + len > b.length || off + len < 0)
			throw new IndexOutOfBoundsException();
		bitOffset = 0;
		if (len == 0)
			return 0;
		fill(position + len);
		if (position >= count)
			return -1;
		final int n = (int) Math.min(len, count - position);
		System.arraycopy(data, (int) position, b, off, n);
		position += n;
		return n;
	}

	/**
	 * @return the length, or -1 while the source is not exhausted
	 */
	@Override
	public long length() {
		return source == null ? count : -1;
	}

	@Override
	public long getSizeEstimate() {
		return data.length;
	}

	@Override
	public void close() throws IOException {
		super.close();
		if (source != null)
			source.close();
		source = null;
	}

	@Override
	public boolean isCached() {
		return true;
	}

	@Override
	public boolean isCachedMemory() {
		return true;
	}
}
