package com.belsatro.jadice.document.io;

import java.io.IOException;

public class CarbonCopyStream extends SeekableInputStream {
	
	private final SeekableInputStream source;
	private final ByteArrayBuffer buffer;
	private final long start;
	
	public CarbonCopyStream(SeekableInputStream source) throws IOException {
		// The current source position becomes the origin, so the new stream starts at position 0.
		this(source, source.getStreamPosition());
	}
	
	/**
	 * Create a new carbon copy stream which will copy and
	 * forward any data read from the given input stream.
	 * 
	 * @param source The input stream to be copied and read from
	 * @param start The offset in the source stream that positions of this stream are relative to
	 */
	public CarbonCopyStream(SeekableInputStream source, long start) throws IOException {
		this.buffer = new ByteArrayBuffer();
		this.source = source;
		this.start = start;
	}
	
	@Override
	public long getStreamPosition() throws IOException {
		// All positions are relative to start. Example: with start 100, seek(5) moves the source
		// to 105.
		return source.getStreamPosition() - start;
	}

	@Override
	public void seek(long pos) throws IOException {
		source.seek(pos + start);
	}

	@Override
	public long length() throws IOException {
		return source.length() - start;
	}

	@Override
	public int read() throws IOException {
		// Only bytes actually read are recorded. Seeking records nothing, and bytes read again
		// after a seek back are appended again.
		int byteR = source.read();
		if(byteR >= 0)
			buffer.append((byte)byteR);
		return byteR;
	}

	@Override
	public int read(byte[] data, int start, int length) throws IOException {
		int read = source.read(data, start, length);
		// End of stream (-1) or a zero-length read appends nothing.
		if(read > 0) {
			buffer.append(data, start, read);
		}
		return read;
	}

	@Override
	public long getSizeEstimate() {
		return source.getSizeEstimate() - start;
	}
	
	public ByteArrayBuffer getBuffer() {
		return buffer;
	}
}
