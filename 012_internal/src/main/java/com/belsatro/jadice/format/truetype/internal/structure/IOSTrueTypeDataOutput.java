/*
 * Writes TrueType values to an ImageOutputStream and rethrows each IOException as an unchecked
 * RuntimeIOException. Unsigned values are masked down to their low bits before being written. read
 * and readAll return bytes that were already written by seeking back and then restoring the write
 * position, so output can continue where it stopped. close also closes the wrapped stream.
 */
package com.belsatro.jadice.format.truetype.internal.structure;

import java.io.IOException;

import javax.imageio.stream.IIOByteBuffer;
import javax.imageio.stream.ImageOutputStream;

/**
 * <p>
 * An ImageOutputStream based true type data output.
 * </p>
 *
 */
public class IOSTrueTypeDataOutput extends AbstractTrueTypeDataOutput {

	private final ImageOutputStream ios;


	public IOSTrueTypeDataOutput(final ImageOutputStream ios) {
		if (ios == null) {
			throw new IllegalArgumentException("ImageOutputStream must not be null");
		}
		this.ios = ios;
	}

	@Override
	public void writeUnsignedByte(final short value) throws RuntimeIOException {
		try {
			// Only the low 8 bits are written, so 0x1FF goes out as 0xFF.
			ios.writeByte(value & 0xFF);
		}
		catch (IOException e) {
			throw new RuntimeIOException(e);
		}
	}

	@Override
	public void writeSignedByte(final byte value) throws RuntimeIOException {
		try {
			ios.writeByte(value);
		}
		catch (IOException e) {
			throw new RuntimeIOException(e);
		}
	}

	@Override
	public void writeUnsignedShort(final int value) throws RuntimeIOException {
		try {
			// Only the low 16 bits are written; 70000 goes out as 70000 - 65536 = 4464.
			ios.writeShort(value & 0xFFFF);
		}
		catch (IOException e) {
			throw new RuntimeIOException(e);
		}
	}

	@Override
	public void writeSignedShort(final short value) throws RuntimeIOException {
		try {
			ios.writeShort(value);
		}
		catch (IOException e) {
			throw new RuntimeIOException(e);
		}
	}

	@Override
	public void writeUnsignedInt(final long value) throws RuntimeIOException {
		try {
			// Bits above 32 are dropped before the cast, so 0x100000001L is written as 1.
			ios.writeInt((int)(value & 0xFFFFFFFFL));
		}
		catch (IOException e) {
			throw new RuntimeIOException(e);
		}
	}

	@Override
	public void writeSignedInt(final int value) throws RuntimeIOException {
		try {
			ios.writeInt(value);
		}
		catch (IOException e) {
			throw new RuntimeIOException(e);
		}
	}

	@Override
	public void writeSignedLong(final long value) throws RuntimeIOException {
		try {
			ios.writeLong(value);
		}
		catch (IOException e) {
			throw new RuntimeIOException(e);
		}
	}

	@Override
	public long position() throws RuntimeIOException {
		try {
			return ios.getStreamPosition();
		}
		catch (IOException e) {
			throw new RuntimeIOException(e);
		}
	}

	@Override
	public void position(final long pos) {
		try {
			ios.seek(pos);
		}
		catch (IOException e) {
			throw new RuntimeIOException(e);
		}
	}

	@Override
	public byte[] read(final int pos, final int len) throws RuntimeIOException {
		try {
			// The current position is saved so the seek back at the end returns the stream to the
			// point where writing continues.
			long pos2 = ios.getStreamPosition();
			IIOByteBuffer ioByteBuffer = new IIOByteBuffer(new byte[len], 0, len);
			ios.seek(pos);
			ios.readBytes(ioByteBuffer, len);
			ios.seek(pos2);
			return ioByteBuffer.getData();
		}
		catch (IOException e) {
			throw new RuntimeIOException(e);
		}
	}

	@Override
	public byte[] readAll() throws RuntimeIOException {
		// Reads from offset 0 through the stream's reported length; the write position is
		// unchanged afterwards because read restores it.
		return read(0, (int)length());
	}

	@Override
	public long length() throws RuntimeIOException {
		try {
			return ios.length();
		}
		catch (IOException e) {
			throw new RuntimeIOException(e);
		}
	}

	@Override
	public void skipBytes(final long count) throws RuntimeIOException {
		try {
			ios.skipBytes(count);
		}
		catch (IOException e) {
			throw new RuntimeIOException(e);
		}
	}

	@Override
	public void close() throws RuntimeIOException {
		try {
			ios.close();
		}
		catch (IOException e) {
			throw new RuntimeIOException(e);
		}
	}
}
