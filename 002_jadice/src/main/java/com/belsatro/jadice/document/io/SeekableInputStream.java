package com.belsatro.jadice.document.io;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.Deque;

import javax.imageio.IIOException;
import javax.imageio.stream.IIOByteBuffer;
import javax.imageio.stream.ImageInputStream;

/**
 * An {@link InputStream} with random access that is also an {@link ImageInputStream}, so it can be
 * handed to ImageIO. Subclasses provide read(byte[], int, int), length and getSizeEstimate; read(),
 * seek and getStreamPosition work on {@link #position} unless a subclass keeps its own. Reads and
 * seeks reset {@link #bitOffset}.
 */
public abstract class SeekableInputStream extends InputStream implements ImageInputStream {
	/** Data before this position may have been discarded. */
	protected long flushedPos;

	/** The bit offset within the current byte, 0..7. */
	protected int bitOffset;

	protected ByteOrder byteOrder = ByteOrder.BIG_ENDIAN;

	/** The read position, kept here by the subclasses that use this class's seek. */
	protected long position;

	private boolean closed;

	private final Deque<long[]> markStack = new ArrayDeque<long[]>();

	private final byte[] buf = new byte[8];

	/**
	 * @return an estimate of the memory the stream holds, in bytes
	 */
	public abstract long getSizeEstimate();

	protected final void checkClosed() throws IOException {
		if (closed)
			throw new IOException("closed");
	}

	@Override
	public void seek(long pos) throws IOException {
		checkClosed();
		if (pos < flushedPos)
			throw new IndexOutOfBoundsException("pos < flushedPos!");
		bitOffset = 0;
		position = pos;
	}

	@Override
	public long getStreamPosition() throws IOException {
		checkClosed();
		return position;
	}

	@Override
	public int read() throws IOException {
		final byte[] b = new byte[1];
		return read(b, 0, 1) < 1 ? -1 : b[0] & 0xff;
	}

	@Override
	public void close() throws IOException {
		closed = true;
	}

	/**
	 * Returns the stream to position 0, bit offset 0, big endian byte order, no marks and nothing
	 * flushed, so a reader can start over.
	 */
	public void resetToInitialState() throws IOException {
		markStack.clear();
		flushedPos = 0;
		byteOrder = ByteOrder.BIG_ENDIAN;
		seek(0);
		bitOffset = 0;
	}

	public void setByteOrder(ByteOrder byteOrder) {
		this.byteOrder = byteOrder;
	}

	public ByteOrder getByteOrder() {
		return byteOrder;
	}

	public int getBitOffset() throws IOException {
		checkClosed();
		return bitOffset;
	}

	public void setBitOffset(int bitOffset) throws IOException {
		checkClosed();
		if (bitOffset < 0 || bitOffset > 7)
			throw new IllegalArgumentException("bitOffset must be between 0 and 7!");
		this.bitOffset = bitOffset;
	}

	public int readBit() throws IOException {
		return (int) readBits(1);
	}

	public long readBits(int numBits) throws IOException {
		checkClosed();
		if (numBits < 0 || numBits > 64)
			throw new IllegalArgumentException();
		if (numBits == 0)
			return 0L;
		// read() clears bitOffset, so the offset is taken first
		int bitsToRead = numBits + bitOffset;
		final int newBitOffset = (bitOffset + numBits) & 7;
		long accum = 0L;
		while (bitsToRead > 0) {
			final int val = read();
			if (val < 0)
				throw new EOFException();
			accum = accum << 8 | val;
			bitsToRead -= 8;
		}
		if (newBitOffset != 0)
			seek(getStreamPosition() - 1);
		bitOffset = newBitOffset;
		return (accum >>> -bitsToRead) & (-1L >>> (64 - numBits));
	}

	public void readBytes(IIOByteBuffer b, int len) throws IOException {
		if (len < 0)
			throw new IndexOutOfBoundsException("len < 0!");
		final byte[] data = new byte[len];
		final int n = read(data, 0, len);
		b.setData(data);
		b.setOffset(0);
		b.setLength(Math.max(n, 0));
	}

	public boolean readBoolean() throws IOException {
		return readUnsignedByte() != 0;
	}

	public byte readByte() throws IOException {
		return (byte) readUnsignedByte();
	}

	public int readUnsignedByte() throws IOException {
		final int ch = read();
		if (ch < 0)
			throw new EOFException();
		return ch;
	}

	private ByteBuffer readBuffer(int len) throws IOException {
		readFully(buf, 0, len);
		return ByteBuffer.wrap(buf, 0, len).order(byteOrder);
	}

	public short readShort() throws IOException {
		return readBuffer(2).getShort();
	}

	public int readUnsignedShort() throws IOException {
		return readShort() & 0xffff;
	}

	public char readChar() throws IOException {
		return (char) readShort();
	}

	public int readInt() throws IOException {
		return readBuffer(4).getInt();
	}

	public long readUnsignedInt() throws IOException {
		return readInt() & 0xffffffffL;
	}

	/**
	 * Reads an unsigned integer of the given number of bytes (1 to 8) in the byte order.
	 */
	public long readUnsignedInt(int numBytes) throws IOException {
		readFully(buf, 0, numBytes);
		long value = 0;
		for (int i = 0; i < numBytes; i++)
			value = value << 8 | buf[byteOrder == ByteOrder.BIG_ENDIAN ? i : numBytes - 1 - i] & 0xff;
		return value;
	}

	public long readLong() throws IOException {
		return readBuffer(8).getLong();
	}

	public float readFloat() throws IOException {
		return Float.intBitsToFloat(readInt());
	}

	public double readDouble() throws IOException {
		return Double.longBitsToDouble(readLong());
	}

	public String readLine() throws IOException {
		final StringBuilder sb = new StringBuilder();
		int c = -1;
		while ((c = read()) >= 0 && c != '\n') {
			if (c == '\r') {
				final long pos = getStreamPosition();
				if (read() != '\n')
					seek(pos);
				break;
			}
			sb.append((char) c);
		}
		return c < 0 && sb.length() == 0 ? null : sb.toString();
	}

	public String readUTF() throws IOException {
		final ByteOrder order = byteOrder;
		byteOrder = ByteOrder.BIG_ENDIAN;
		try {
			return DataInputStream.readUTF(this);
		} finally {
			byteOrder = order;
		}
	}

	public void readFully(byte[] b, int off, int len) throws IOException {
		while (len > 0) {
			final int n = read(b, off, len);
			if (n < 0)
				throw new EOFException();
			off += n;
			len -= n;
		}
	}

	public void readFully(byte[] b) throws IOException {
		readFully(b, 0, b.length);
	}

	public void readFully(short[] s, int off, int len) throws IOException {
		for (int i = off; i < off + len; i++)
			s[i] = readShort();
	}

	public void readFully(char[] c, int off, int len) throws IOException {
		for (int i = off; i < off + len; i++)
			c[i] = readChar();
	}

	public void readFully(int[] i, int off, int len) throws IOException {
		for (int j = off; j < off + len; j++)
			i[j] = readInt();
	}

	public void readFully(long[] l, int off, int len) throws IOException {
		for (int i = off; i < off + len; i++)
			l[i] = readLong();
	}

	public void readFully(float[] f, int off, int len) throws IOException {
		for (int i = off; i < off + len; i++)
			f[i] = readFloat();
	}

	public void readFully(double[] d, int off, int len) throws IOException {
		for (int i = off; i < off + len; i++)
			d[i] = readDouble();
	}

	public int skipBytes(int n) throws IOException {
		return (int) skipBytes((long) n);
	}

	public long skipBytes(long n) throws IOException {
		final long pos = getStreamPosition();
		seek(pos + n);
		return getStreamPosition() - pos;
	}

	public void mark() {
		try {
			markStack.push(new long[]{getStreamPosition(), bitOffset});
		} catch (IOException e) {
			// a stream whose position is unknown cannot be marked
		}
	}

	/**
	 * Same as {@link #mark()}: the whole stream stays readable, so no limit is needed.
	 */
	@Override
	public void mark(int readLimit) {
		mark();
	}

	@Override
	public void reset() throws IOException {
		final long[] mark = markStack.poll();
		if (mark == null)
			return;
		if (mark[0] < flushedPos)
			throw new IIOException("Previous marked position has been discarded!");
		seek(mark[0]);
		bitOffset = (int) mark[1];
	}

	public void flushBefore(long pos) throws IOException {
		checkClosed();
		if (pos < flushedPos || pos > getStreamPosition())
			throw new IndexOutOfBoundsException("pos outside of flushedPos..streamPosition");
		flushedPos = pos;
	}

	public void flush() throws IOException {
		flushBefore(getStreamPosition());
	}

	public long getFlushedPosition() {
		return flushedPos;
	}

	public boolean isCached() {
		return false;
	}

	public boolean isCachedMemory() {
		return false;
	}

	public boolean isCachedFile() {
		return false;
	}
}
