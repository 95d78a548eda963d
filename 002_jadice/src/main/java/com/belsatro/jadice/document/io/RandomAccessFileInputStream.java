/*
 * Presents a file opened read-only as a seekable stream. Reads and the reported position come from
 * the file pointer, and seek also updates the base class position.
 */
package com.belsatro.jadice.document.io;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * A seekable stream reading a file through a {@link RandomAccessFile}.
 */
public class RandomAccessFileInputStream extends SeekableInputStream {
	private final RandomAccessFile file;

	public RandomAccessFileInputStream(File file) throws IOException {
		this.file = new RandomAccessFile(file, "r");
	}

	@Override
	public int read() throws IOException {
		checkClosed();
		bitOffset = 0;
		return file.read();
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		checkClosed();
		bitOffset = 0;
		return file.read(b, off, len);
	}

	@Override
	public void seek(long pos) throws IOException {
		// Runs the base checks first: a closed stream, or a position before the flushed position,
		// throws before the file pointer moves.
		super.seek(pos);
		file.seek(pos);
	}

	@Override
	public long getStreamPosition() throws IOException {
		checkClosed();
		return file.getFilePointer();
	}

	@Override
	public long length() throws IOException {
		return file.length();
	}

	@Override
	public long getSizeEstimate() {
		// A fixed estimate, since the file's bytes are not held in memory.
		return 1024;
	}

	@Override
	public void close() throws IOException {
		super.close();
		file.close();
	}
}
