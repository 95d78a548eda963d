package com.belsatro.jadice.format.ps.internal.font.cff;

import com.belsatro.jadice.document.io.ByteUtils;
import com.belsatro.jadice.document.io.SeekableInputStream;

import java.io.IOException;

/**
 * {@link OffsetReader} is a small class the reads one offset from a
 * {@link SeekableInputStream} The size of the offset depends on the given
 * offSize
 */
public class OffsetReader {
	/**
	 * The size of the offset
	 */
	private final byte size;

	OffsetReader(final byte aOffSize) {
		if (aOffSize <= 0 || aOffSize > 4) {
			throw new IllegalArgumentException("offset size out of range");
		}
		this.size = aOffSize;
	}

	/**
	 * Read the next offset from the given stream, seeking is not implemented.
	 * The next offset that is read from the stream depends on the size of the
	 * offset that was passed in.
	 * 
	 * @param aStream
	 *            the stream to read from
	 */
	long readOffset(final SeekableInputStream aStream) throws IOException {

		switch (size) {
		case 1:
			return aStream.read();
		case 2:
			return ByteUtils.signedShortToUnsignedInt(aStream.readShort());
		case 3:
			byte[] bytes = new byte[3];
			aStream.readFully(bytes);

			return (bytes[2] & 0xFF) << 0 | (bytes[1] & 0xFF) << 8 | (bytes[0] & 0xFF) << 16;
		case 4:
			return ByteUtils.signedIntToUnsignedLong(aStream.readInt());
		default:
			return 0;
		}

	}

	/**
	 * Get hold of the size that should be used by this offset reader.
	 * 
	 * @return the size in bytes
	 */
	public byte getSize() {
		return this.size;
	}

	public String toString() {
		return "OffsetReader[offSize: " + this.size + "]";
	}
}
