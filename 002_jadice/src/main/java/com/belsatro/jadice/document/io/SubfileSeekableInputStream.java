package com.belsatro.jadice.document.io;

import java.io.IOException;

/**
 * A view of at most maxBytes bytes of an underlying stream, starting at offset; position 0 of this
 * stream is offset in the underlying one. Each view keeps its own position and moves the underlying
 * stream there (locked on it) for every read, so several views may share one underlying stream.
 */
public class SubfileSeekableInputStream extends SeekableInputStream {
	private final SeekableInputStream underlyingStream;
	private final long offset;
	private final long maxBytes;
	private final boolean propagateClose;
	/** Read-ahead buffer; bufferLength bytes of the view from bufferStart. */
	private byte[] buffer;
	private long bufferStart;
	private int bufferLength;

	/**
	 * @param underlyingStream The stream to be offset and limited
	 * @param offset The offset
	 * @param maxBytes The limit in bytes
	 * @param propagateClose if true, closing this stream closes the underlying stream
	 */
	public SubfileSeekableInputStream(SeekableInputStream underlyingStream, long offset, long maxBytes, boolean propagateClose) {
		if (underlyingStream == null)
			throw new IllegalArgumentException("underlyingStream must not be null");
		this.underlyingStream = underlyingStream;
		this.offset = offset;
		this.maxBytes = maxBytes;
		this.propagateClose = propagateClose;
	}

	/**
	 * Creates a view that leaves the underlying stream open on close.
	 */
	public SubfileSeekableInputStream(SeekableInputStream underlyingStream, long offset, long maxBytes) {
		this(underlyingStream, offset, maxBytes, false);
	}

	public boolean doPropagateClose() {
		return propagateClose;
	}

	/**
	 * Makes reads shorter than the given size read that many bytes from the underlying stream and
	 * keep them for the reads that follow; 0 turns this off.
	 */
	public void setReadAhead(int readAhead) {
		buffer = readAhead > 0 ? new byte[readAhead] : null;
		bufferLength = 0;
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		checkClosed();
		if (off < 0 || len < 0 || off + len > b.length || off + len < 0)
			throw new IndexOutOfBoundsException();
		bitOffset = 0;
		if (len == 0)
			return 0;
		if (position >= maxBytes)
			return -1;
		if (buffer != null && len < buffer.length
				&& (position < bufferStart || position >= bufferStart + bufferLength)) {
			bufferStart = position;
			bufferLength = Math.max(0, readUnderlying(buffer, 0, buffer.length));
		}
		final int n;
		if (buffer != null && position >= bufferStart && position < bufferStart + bufferLength) {
			n = (int) Math.min(len, bufferStart + bufferLength - position);
			System.arraycopy(buffer, (int) (position - bufferStart), b, off, n);
		} else
			n = readUnderlying(b, off, len);
		if (n > 0)
			position += n;
		return n;
	}

	private int readUnderlying(byte[] b, int off, int len) throws IOException {
		synchronized (underlyingStream) {
			underlyingStream.seek(offset + position);
			return underlyingStream.read(b, off, (int) Math.min(len, maxBytes - position));
		}
	}

	/**
	 * @return the view's length, or -1 if the underlying length is unknown
	 */
	@Override
	public long length() throws IOException {
		final long length = underlyingStream.length();
		return length < 0 ? -1 : Math.max(0, Math.min(maxBytes, length - offset));
	}

	@Override
	public long getSizeEstimate() {
		return Math.min(maxBytes, underlyingStream.getSizeEstimate());
	}

	@Override
	public void close() throws IOException {
		super.close();
		if (propagateClose)
			underlyingStream.close();
	}
}
