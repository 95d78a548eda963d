/*
 * Gives a seekable view of a plain input stream by caching its bytes in a buffer sequence
 * allocated by the buffer manager. Each read maps the position to a buffer index and loads that
 * buffer first if needed. A seekable source is sought and only that buffer is filled; a plain
 * source is read forward, filling every buffer up to it. The known length comes from a seekable
 * source or from where the source ends, and reads past it return -1. Closing closes the source and
 * purges the cached buffers.
 */
package com.belsatro.jadice.bm.internal.io;

import com.belsatro.jadice.bm.internal.BufferManager;
import com.belsatro.jadice.bm.internal.BufferManagerException;
import com.belsatro.jadice.bm.internal.BufferSequence;
import com.belsatro.jadice.document.io.SeekableInputStream;
import com.belsatro.util.log.Logger;
import com.belsatro.util.log.LoggerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public class BufferManagerInputStream extends SeekableInputStream {

	private static final Logger log = LoggerFactory
	        .getLogger(BufferManagerInputStream.class);

	private InputStream sourceStream;
	private final BufferSequence bufferSequence;
	private long position;

	/**
	 * -1 means unknown; it is set in the constructor for a seekable source or by foundEOF when the
	 * source ends.
	 */
	private long sourceLength = -1;

	public BufferManagerInputStream(final InputStream stream,
			final BufferManager bulkStorage) throws IOException {

		this.sourceStream = stream;

		this.bufferSequence = bulkStorage.allocateSequence();

		if ((Object) sourceStream instanceof SeekableInputStream) {
			sourceLength = ((SeekableInputStream) (Object) stream).length();
		}
	}

	public long getStreamPosition() throws IOException {
		checkClosed();
		return position;
	}

	@Override
	public long length() throws IOException {
		// Falls back to asking a seekable source, and otherwise reports -1.
		return sourceLength >= 0 ? sourceLength : ((Object) sourceStream instanceof SeekableInputStream) ? ((SeekableInputStream) (Object) sourceStream)
		        .length()
		        : -1;
	}

	public int read() throws IOException {
		byte[] b = { 0 };
		if (read(b, 0, 1) < 1)
			return -1;
		else
			return b[0] & 0xFF;
	}

	@Override
	public void seek(final long pos) throws IOException {
		checkClosed();
		if (pos < flushedPos) {
			throw new IndexOutOfBoundsException("pos < flushedPos!");
		}

		bitOffset = 0;
		position = pos;
	}

	@Override
	public void close() throws IOException {
		doClose();
	}

	private void doClose() throws IOException {
		super.close();
		if (null != sourceStream)
			sourceStream.close();

		// Both buffering methods test for null before reading, so no more source data is fetched.
		sourceStream = null;

		bufferSequence.purgeAll();
	}

	public int read(final byte[] b, final int off, int len) throws IOException {
		if ((off < 0) || (len < 0) || (off + len > b.length)
		        || (off + len < 0)) {
			throw new IndexOutOfBoundsException();
		}

		if (len == 0)
			return 0;

		// truncate the read to the known length
		if (sourceLength >= 0) {
			len = (int) Math.min(len, sourceLength - position);
			if (len <= 0)
				return -1;
		}

		checkClosed();

		if ((Object) sourceStream instanceof SeekableInputStream) {
			bufferFromSeekableSource();
		} else { // otherwise
			bufferFromNonSeekableSource();
		}

		// truncate the read to the known length
		if (sourceLength >= 0) {
			// Checked again because buffering may just have hit the source end; e.g. a 100-byte
			// plain source read at position 150 first has no length, buffering sets sourceLength
			// 100, and len becomes -50 so -1 is returned.
			len = (int) Math.min(len, sourceLength - position);
			if (len <= 0)
				return -1;
		}

		final int nbuf = (int) (position / bufferSequence.getBufferSize());
		// A plain source that ended before this buffer index leaves no buffer there.
		if (nbuf >= bufferSequence.getLength()) {
			return -1;
		}
		final ByteBuffer buffer = bufferSequence.retrieveBuffer(nbuf);
		buffer.position((int) (position - bufferSequence.getBufferSize() * nbuf));

		// Limited to what remains in this buffer, so a read never spans two buffers.
		final int count = Math.min(len, buffer.limit()
		        - buffer.position());
		buffer.get(b, off, count);

		position += count;
		bitOffset = 0;
		return count;
	}

	private void bufferFromSeekableSource() throws BufferManagerException,
	        IOException {
		final int nbuf = (int) (position / bufferSequence.getBufferSize());
		// Buffers are loaded only on demand, so a seekable source can leave gaps in the sequence.
		if (!bufferSequence.isBufferAvailable(nbuf) && null != sourceStream) {
			final ByteBuffer buffer = bufferSequence.allocateBuffer();

			// E.g. bufferSize 4096 and position 10000 give nbuf 2, reading source bytes 8192 up to
			// 12288.
			final long from = nbuf * bufferSequence.getBufferSize();
			final long end = from + buffer.capacity(); // exclusive

			((SeekableInputStream) (Object) sourceStream).seek(from);
			fillBuffer(buffer, from, end);

			// Flipping sets the limit to the bytes actually filled, so a short last buffer bounds
			// later reads.
			buffer.flip();
			bufferSequence.storeBuffer(buffer, nbuf);
		}
	}

	private void bufferFromNonSeekableSource() throws BufferManagerException,
	        IOException {
		final int nbuf = (int) (position / bufferSequence.getBufferSize());
		int lbuf = bufferSequence.getLength() - 1; // index of last available
		// block

		while (nbuf > lbuf && null != sourceStream && sourceLength < 0) {
			final ByteBuffer buffer = bufferSequence.allocateBuffer();

			final long from = (lbuf + 1) * bufferSequence.getBufferSize();
			final long end = from + buffer.capacity(); // exclusive

			fillBuffer(buffer, from, end);
			buffer.flip();
			bufferSequence.storeBuffer(buffer, lbuf + 1);
			lbuf++;
		}
	}

	/**
	 * Reads from the source until end or its end of stream, straight into the backing array when
	 * there is one, otherwise through a 1024-byte scratch array.
	 */
	private void fillBuffer(final ByteBuffer buffer, final long start, final long end)
	        throws IOException {
		long pos = start;
		if (buffer.hasArray()) {
			while (pos < end) {
				final int off = buffer.position();
				final int read = sourceStream.read(buffer.array(), buffer
				        .arrayOffset()
				        + off, buffer.remaining());
				if (read < 0) {
					foundEOF(pos);
					break;
				}
				// Writing into the backing array does not move the buffer position, so it is
				// advanced by hand.
				buffer.position(off + read);
				pos += read;
			}
		} else {
			final byte[] b = new byte[1024];
			while (pos < end) {
				// Capping at remaining keeps the following put from overflowing the buffer.
				final int read = sourceStream.read(b, 0, Math.min(b.length, buffer.remaining()));
				if (read < 0) {
					foundEOF(pos);
					break;
				}
				buffer.put(b, 0, read);

				pos += read;
			}
		}
	}

	private void foundEOF(final long pos) throws IOException {
		if ((sourceLength >= 0) && (pos != sourceLength)) {
			log.warn("Encountered source-EOF at position differing from the expected length: "
			        + pos + "(actual) != " + sourceLength + " (expected)");
		}
		// The position where the source ended becomes the length, replacing any earlier value
		// after a warning if the two differ.
		sourceLength = pos;
	}

	public int read(final byte[] b) throws IOException {
		return read(b, 0, b.length);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void finalize() throws Throwable {
		// Releases the source and cached buffers if the stream was never closed.
		close();
		super.finalize();
	}

	public boolean isCached() {
		return true;
	}

	public boolean isCachedFile() {
		return false;
	}

	public boolean isCachedMemory() {
		return false;
	}

	public long getSizeEstimate() {
		return 1024;
	}
}
