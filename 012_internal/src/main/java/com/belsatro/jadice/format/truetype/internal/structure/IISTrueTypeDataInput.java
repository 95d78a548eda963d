/*
 * Adapts an ImageInputStream to the TrueType reading calls. Each IOException is rethrown as an
 * unchecked RuntimeIOException. Multi-byte values follow the stream's configured byte order, and
 * unsigned reads widen the signed value with a mask. slice copies bytes from the current position
 * into a separate in-memory ByteArrayTrueTypeDataInput.
 */
package com.belsatro.jadice.format.truetype.internal.structure;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.stream.ImageInputStream;

/**
 * <p>
 * An ImageInputStream based true type data input.
 * </p>
 *
 */
public class IISTrueTypeDataInput extends AbstractTrueTypeDataInput {
	private final ImageInputStream iis;

	/**
	 * Creates an ImageInputStream based true type data input.
	 *
	 * @param imageInputStream the input stream
	 * @throws IllegalArgumentException when the given input stream is null
	 */
	public IISTrueTypeDataInput(ImageInputStream imageInputStream) {
		if (imageInputStream == null) {
			throw new IllegalArgumentException("ImageInputStream must not be null");
		}

		this.iis = imageInputStream;
	}

	@Override
	public long position() {
		try {
			return iis.getStreamPosition();
		}
		catch (IOException e) {
			throw new RuntimeIOException(e);
		}
	}

	@Override
	public byte readSignedByte() {
		try {
			return iis.readByte();
		}
		catch (IOException e) {
			throw new RuntimeIOException(e);
		}
	}

	@Override
	public int readSignedInt() {
		try {
			return iis.readInt();
		}
		catch (IOException e) {
			throw new RuntimeIOException(e);
		}
	}

	@Override
	public long readSignedLong() {
		try {
			return iis.readLong();
		}
		catch (IOException e) {
			throw new RuntimeIOException(e);
		}
	}

	@Override
	public short readSignedShort() {
		try {
			return iis.readShort();
		}
		catch (IOException e) {
			throw new RuntimeIOException(e);
		}
	}

	@Override
	public short readUnsignedByte() {
		try {
			// The mask undoes sign extension, so a byte 0xFF read as -1 becomes 255.
			return (short) (iis.readByte() & 0xFF);
		}
		catch (IOException e) {
			throw new RuntimeIOException(e);
		}
	}

	@Override
	public long readUnsignedInt() {
		try {
			// The long mask keeps all 32 bits unsigned, so -1 becomes 4294967295.
			return iis.readInt() & 0xFFFFFFFFl;
		}
		catch (IOException e) {
			throw new RuntimeIOException(e);
		}
	}

	@Override
	public int readUnsignedShort() {
		try {
			// A short read as -1 becomes 65535.
			return iis.readShort() & 0xFFFF;
		}
		catch (IOException e) {
			throw new RuntimeIOException(e);
		}
	}

	@Override
	public void position(long pos) {
		try {
			iis.seek(pos);
		}
		catch (IOException e) {
			throw new RuntimeIOException(e);
		}
	}

	@Override
	public void readFully(byte[] bytes) {
		if (bytes == null) {
			throw new IllegalArgumentException("bytes may not be null");
		}

		try {
			iis.readFully(bytes);
		}
		catch (IOException e) {
			throw new RuntimeIOException(e);
		}
	}


	@Override
	public TrueTypeDataInput slice() throws RuntimeIOException {
		// -1 asks slice(long) to take everything up to the end of the stream.
		return this.slice(-1);
	}

	@Override
	public TrueTypeDataInput slice(long length) throws RuntimeIOException {
		try {
			final long pos = iis.getStreamPosition();

			// When the stream knows its length, the remainder is computed; for example, length
			// 1000 at position 200 gives 800.
			if (length == -1 && iis.length() > -1) {
				length = iis.length() - pos;
			}

			final byte[] bytes;

			// For a known positive size, exactly that many bytes are copied and the position is
			// restored, so the caller can continue reading the original stream.
			if (length > 0) {
				// A Java byte array cannot be indexed beyond Integer.MAX_VALUE.
				if (length > Integer.MAX_VALUE) {
					throw new RuntimeIOException("unable to slice true type data input with a size of " + length);
				}

				bytes = new byte[(int) length];
				iis.readFully(bytes);

				iis.seek(pos);
			}
			else {
				// The size is unknown or not positive, so the stream is drained in 1024-byte
				// chunks; here the position is left at the end and not restored.
				final ByteArrayOutputStream output = new ByteArrayOutputStream();

				byte[] readBuffer = new byte[1024];

				int readCount;
				while ((readCount = iis.read(readBuffer)) != -1) {
					output.write(readBuffer, 0, readCount);
				}

				bytes = output.toByteArray();
			}

			return new ByteArrayTrueTypeDataInput(bytes);
		}
		catch (IOException e) {
			throw new RuntimeIOException(e);
		}
	}

	@Override
	public long length() throws RuntimeIOException {
		try {
			return iis.length();
		}
		catch (IOException e) {
			throw new RuntimeIOException(e);
		}
	}

	@Override
	public int read(byte[] bs, int offset, int length) {
		try {
			return iis.read(bs, offset, length);
		}
		catch (IOException e) {
			throw new RuntimeIOException(e);
		}
	}
}
