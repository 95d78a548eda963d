/*
 * Turns bytes written on one end into a seekable input stream on the other end, storing them in
 * fixed-size buffers taken from a buffer sequence allocated by the buffer manager. The write end
 * appends into the last buffer. The read end reads at any position and blocks until that byte is
 * written, the pipe is closed or the length is fixed. Both ends lock the outer pipe object, which
 * holds the shared bytesWritten, sourceLength and closed state, and writers call notifyAll to wake
 * readers. Closing the write end fixes the length; closing the read end closes the pipe and purges
 * the buffers.
 */
package com.belsatro.jadice.bm.internal.io;

import com.belsatro.jadice.bm.internal.BufferManager;
import com.belsatro.jadice.bm.internal.BufferManagerException;
import com.belsatro.jadice.bm.internal.BufferSequence;
import com.belsatro.jadice.document.io.SeekableInputStream;

import java.io.EOFException;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

public class BufferManagerDynamicPipe {

	/**
	 * The byte at position p lives in buffer p / bufferSize at offset p % bufferSize, for both the
	 * reader and the writer.
	 */
	private final BufferSequence bufferSequence;

	private final PipeInputStream readEnd;

	private final PipeOutputStream writeEnd;

	/** Flag denoting whether the pipe was shut down (or not) */
	private boolean closed = false;

	/** Number of bytes written to the pipe */
	private long bytesWritten = 0;

	/** Length of the source, if a valid length has been set */
	private long sourceLength = -1;

	public BufferManagerDynamicPipe(final BufferManager bm) {
		this.bufferSequence = bm.allocateSequence();

		this.readEnd = new PipeInputStream();
		this.writeEnd = new PipeOutputStream();
	}

	public PipeInputStream getReadEnd() {
		return readEnd;
	}

	public PipeOutputStream getWriteEnd() {
		return writeEnd;
	}

	protected final void checkClosed() throws IOException {
		if (this.closed) {
			throw new IOException("Pipe was closed");
		}
	}

	/**
	 * Loops because wait can wake early; it returns once requestedPos bytes exist, the pipe is
	 * closed, or the write end has fixed the length, whichever comes first.
	 */
	private synchronized void awaitWrittenTo(final long requestedPos)
			throws InterruptedException {
		while (bytesWritten < requestedPos && !closed && sourceLength < 0) {
			wait();
		}
	}

	public class PipeInputStream extends SeekableInputStream {

		/**
		 * Independent of bytesWritten; a seek may place it past the written data, and read then
		 * blocks until the writer catches up.
		 */
		private long position = 0;

		public long getStreamPosition() throws IOException {
			checkClosed();
			return position;
		}

		public long getSizeEstimate() {
			return bytesWritten;
		}

		@Override
		public long length() throws IOException {
			return bytesWritten;
		}

		public int available() throws IOException {
			return (int) Math.min(bytesWritten - position, Integer.MAX_VALUE);
		}

		public int read() throws IOException {
			byte[] b = { 0 };
			if (read(b, 0, 1) < 1)
				return -1;
			else
				return b[0] & 0xFF;
		}

		public int read(byte[] b, int off, int len) throws IOException {
			try {

				// The off + len < 0 test catches int overflow of the sum.
				if ((off < 0) || (len < 0) || (off + len > b.length)
						|| (off + len < 0)) {
					throw new IndexOutOfBoundsException();
				}

				if (len == 0)
					return 0;

				// truncate the read to the known length
				if (sourceLength >= 0) {
					// E.g. sourceLength 10, position 8, len 5 gives len 2; at position 10 the
					// result is 0 and -1 is returned.
					len = (int) Math.min(len, sourceLength - position);
					if (len <= 0)
						return -1;
				}

				BufferManagerDynamicPipe.this.checkClosed();

				// wait until position is written to
				awaitWrittenTo(position + 1);

				synchronized (BufferManagerDynamicPipe.this) {
					// The pipe may have been closed while waiting, since close also wakes waiters,
					// so it is checked again under the lock.
					BufferManagerDynamicPipe.this.checkClosed();
					// The write end may have fixed the length while this thread was waiting.
					if (sourceLength >= 0 && position >= sourceLength)
						return -1;
					
					// E.g. bufferSize 4096 and position 5000 give buffer 1 at offset 904.
					final int nbuf = (int) (position / bufferSequence
							.getBufferSize());
					final ByteBuffer buffer = bufferSequence
							.retrieveBuffer(nbuf);
					buffer.position((int) (position - bufferSequence
							.getBufferSize()
							* nbuf));

					// Bounded by the request, by the bytes written beyond position and by what
					// remains in this buffer, so one call never crosses a buffer boundary and may
					// return fewer bytes than asked.
					int count = (int) Math.min(len, Math.min(bytesWritten
							- position, buffer.limit() - buffer.position()));
					buffer.get(b, off, count);

					position += count;
					bitOffset = 0;
					return count;
				}
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				EOFException eofExc = new EOFException(
						"Got interrupted waiting for data");
				eofExc.initCause(e);
				throw eofExc;
			}
		}

		@Override
		public void seek(long pos) throws IOException {
			checkClosed();
			// flushedPos comes from the superclass; positions before it cannot be sought.
			if (pos < flushedPos) {
				throw new IndexOutOfBoundsException("pos < flushedPos!");
			}

			bitOffset = 0;
			position = pos;
		}

		@Override
		public void close() throws IOException {
			super.close();
			// Setting closed makes later writes throw and wakes a reader still waiting.
			BufferManagerDynamicPipe.this.close();

			bufferSequence.purgeAll();
		}
	}

	public class PipeOutputStream extends OutputStream {

		private ByteBuffer buffer;

		protected ByteBuffer getPositionedBuffer() throws BufferManagerException {
			if (null == buffer) {
				buffer = bufferSequence.allocateBuffer();
			}

			// Appends cleared buffers until one exists for index bytesWritten / bufferSize; e.g.
			// bufferSize 4096, bytesWritten 4096 and length 1 store one buffer at index 1.
			while (bytesWritten / bufferSequence.getBufferSize() >= bufferSequence
					.getLength()) {
				buffer.clear();
				bufferSequence.storeBuffer(buffer, bufferSequence.getLength());
			}

			buffer.position((int) (bytesWritten % bufferSequence.getBufferSize()));
			
			return buffer;
		}

		@Override
		public synchronized void write(final int b) throws IOException {
			synchronized (BufferManagerDynamicPipe.this) {
				checkClosed();
				final ByteBuffer buf = getPositionedBuffer();
				buf.put((byte) b);
				// The write position always lies in the last buffer, so the changed buffer is
				// stored back at index length - 1.
				bufferSequence.storeBuffer(buf, bufferSequence
						.getLength() - 1);
				++bytesWritten;
				BufferManagerDynamicPipe.this.notifyAll();
			}
		}

		@Override
		public void write(final byte[] b, final int off, final int len)
				throws IOException {
			if (len <= 0)
				return;
			synchronized (BufferManagerDynamicPipe.this) {
				checkClosed();
				int written = 0;
				long targetSize = bytesWritten + len;
				while (targetSize != bytesWritten) {
					final ByteBuffer buf = getPositionedBuffer();
					// Fills up to the end of the current buffer per pass; e.g. bufferSize 4096,
					// bytesWritten 4000 and len 200 write 96 then 104.
					final int count = (int) Math.min(bufferSequence.getBufferSize()
							- bytesWritten % bufferSequence.getBufferSize(),
							len - written);
					buf.put(b, off + written, count);
					bufferSequence.storeBuffer(buf, bufferSequence
							.getLength() - 1);
					bytesWritten += count;
					written += count;
				}
				// The lock is held for the whole array, so a woken reader sees all of it.
				BufferManagerDynamicPipe.this.notifyAll();
			}
		}

		@Override
		public void close() {
			synchronized (BufferManagerDynamicPipe.this) {
				// Fixes the length without closing the pipe, so readers can still drain the data
				// and get -1 past the end.
				sourceLength = bytesWritten;
				BufferManagerDynamicPipe.this.notifyAll();
			}
		}
	}

	private synchronized void close() {
		closed = true;
		notifyAll();
	}
}
