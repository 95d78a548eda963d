package com.belsatro.jadice.document.internal.codec;

import com.belsatro.jadice.document.io.SeekableInputStream;

import java.io.IOException;

/**
 * In some cases, the data in a file does not begin with the least significant bit (or even with a multiple of 8 bits),
 * and so to extract/decode the data, it is necessary to read the data in one bit,at a time. Starting with the first byte
 * existing in an image file, the bits of that byte are read one at a time from right to left and fed into the
 * decompressor in that order. For each new byte in the image file, the byte is again read one bit at a time from right
 * to left (least significant to most significant in each byte) and fed into the decompressor. This is done for each byte
 * until all of the bytes have been read. <br>
 * <br>
 * It is possible to simulate this set of actions if the compressed data is available one byte at a time. For this
 * version of the fill order (decompression command), it is necessary to reverse the bits in each byte to be decompressed
 * before sending it to the decompressor, so that when it is read from the right, the results will be the same as given
 * in the fill order that has the bits filled left to right.<br>
 * <br>
 * 
 * This filter decodes the incoming Stream, reordering the bits in each byte, if necessary. It doesn't change the
 * position in the stream, it only changes the content.
 */
public final class FillOrderInputStream extends SeekableInputStream implements SourceAccessible {

	/**
	 * Set to null on close, after which reads report end of stream.
	 */
	private SeekableInputStream stream;

	/**
	 * Once set, end of stream stays set; only seek clears it.
	 */
	private boolean reachEOF = false;
	private boolean propagateClose = false;
	private long srcPosition = 0;

	private final boolean reverseBitOrder;

	// Table to reverse the bits in a Byte. Lookup for every Byte.
	private static final byte[] reverseBitsTable = new byte[256];

	/**
	 * Fill up the reversbit table withe the bit-reversed Bytes.
	 */
	static {
		byte iByte, oByte;
		for (int i = 0; i < reverseBitsTable.length; i++) {
			iByte = (byte) i;
			oByte = 0;
			for (int j = 0; j < 8; j++) {
				// Create the relevant Byte of oByte
				oByte <<= 1;
				// Only the lowest bit of iByte is taken each round, so sign extension from >>= on
				// a negative byte never reaches oByte. Example: 0x01 becomes 0x80, 0x03 becomes
				// 0xC0.
				oByte |= (iByte & 0x1);
				// Shift iByte
				iByte >>= 1;
			}
			// put the bit-reversed Byte in the reverseTable
			reverseBitsTable[i] = oByte;
		}
	}

	/**
	 * Construct an FillOrderInputStream.
	 * 
	 * @param stream
	 *            the stream that get the bits reordered (will not be closed)
	 * @param reverseBitOrder
	 *            reverse the bit order of the decoded stream
	 */
	public FillOrderInputStream(SeekableInputStream stream, boolean reverseBitOrder) {
		// propagateClose is false here, so closing this stream leaves the source open.
		this(stream, false, reverseBitOrder);
	}

	/**
	 * Construct an FillOrderInputStream.
	 * 
	 * @param stream
	 *            the stream that get the bits reordered
	 * @param propagateClose
	 *            closing the decoded stream (<code>true</code>) results in closing the source stream as well,
	 *            <code>false</code> does not close the source
	 * @param reverseBitOrder
	 *            reverse the bit order of the decoded stream
	 */
	public FillOrderInputStream(SeekableInputStream stream, boolean propagateClose, boolean reverseBitOrder) {
		if (stream == null) {
			throw new IllegalArgumentException("no inputstream");
		}

		this.stream = stream;
		this.propagateClose = propagateClose;
		this.reverseBitOrder = reverseBitOrder;
	}

	@Override
	public int read() throws IOException {
		checkClosed();

		// A byte read drops any partial bit position.
		bitOffset = 0;

		if (stream == null) {
			reachEOF = true;
		}

		if (reachEOF) {
			return -1;
		}
		int read = -1;

		// The source may be shared, so under its lock it is moved back to this stream's own offset
		// before every read. This keeps this stream's position separate from other users of the
		// source.
		synchronized (stream) {
			stream.seek(srcPosition);

			read = stream.read();

			// check for eof
			if (read == -1) {
				reachEOF = true;
				return -1;
			}

			srcPosition = stream.getStreamPosition();
		}
		// Masking maps the signed table entry back to 0..255, so a result of 0xFF cannot be taken
		// for -1.
		return 0xFF & (reverseBitOrder ? reverseBitsTable[0xFF & read] : (byte) read);
	}

	@Override
	public int read(byte b[]) throws IOException {
		if (b == null) {
			return 0;
		}
		if (b.length == 0) {
			return 0;
		}
		return read(b, 0, b.length);
	}

	@Override
	public int read(byte b[], int offset, int len) throws IOException {
		checkClosed();

		bitOffset = 0;

		// The OR is negative if any term is negative, which also catches offset + len overflowing
		// int.
		if ((offset | len | offset + len | (b.length - (offset + len))) < 0) {
			throw new IndexOutOfBoundsException();
		}

		if (len == 0) {
			return 0;
		}

		if (stream == null) {
			reachEOF = true;
		}

		if (reachEOF) {
			return -1;
		}

		int read = -1;

		synchronized (stream) {
			stream.seek(srcPosition);

			read = stream.read(b, offset, len);

			// The position is read back from the source, so it advances by exactly the bytes
			// delivered.
			srcPosition = stream.getStreamPosition();
		}

		if (read == -1) {
			reachEOF = true;
			return -1;
		}

		if (reverseBitOrder) {
			int iEnd = offset + read;
			for (int i = offset; i < iEnd; i++) {
				b[i] = reverseBitsTable[0xFF & b[i]];
			}
		}

		return read;

	}

	@Override
	public int available() throws IOException {
		checkClosed();
		// Reports one byte until end of stream is seen, without asking the source.
		return reachEOF ? 0 : 1;
	}

	@Override
	public void close() throws IOException {
		super.close();

		if (propagateClose && stream != null) {
			stream.close();
		}

		stream = null;
	}

	@Override
	public long getStreamPosition() throws IOException {
		checkClosed();
		return srcPosition;
	}

	@Override
	public long length() throws IOException {
		return -1;
	}

	@Override
	public void seek(long newstreamPosition) throws IOException {
		checkClosed();

		if (newstreamPosition < getFlushedPosition() || newstreamPosition < 0) {
			throw new IndexOutOfBoundsException("Position to seek to (" + newstreamPosition
					+ ") is smaller than the flushed position or negative.");
		}

		bitOffset = 0;
		srcPosition = newstreamPosition;

		if (newstreamPosition <= srcPosition) {
			reachEOF = false;
		}
	}

	@Override
	public long getSizeEstimate() {
		// Once closed, a fixed estimate is returned.
		return stream != null ? stream.getSizeEstimate() : 1024;
	}

	@Override
	public SeekableInputStream getSource() {
		return stream;
	}

}
