package com.belsatro.jadice.document.io;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A seekable stream made of the appended streams one after the other. A part whose length is
 * unknown is taken to end where reading it first ends.
 */
public class ConcatenatedInputStream extends SeekableInputStream {
	private final List<SeekableInputStream> streams = new ArrayList<SeekableInputStream>();
	private final List<Long> lengths = new ArrayList<Long>();

	public void appendInputStream(SeekableInputStream stream) throws IOException {
		streams.add(stream);
		lengths.add(stream.length());
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		checkClosed();
		bitOffset = 0;
		if (len == 0)
			return 0;
		long start = 0;
		for (int i = 0; i < streams.size(); i++) {
			final long length = lengths.get(i);
			if (length >= 0 && position >= start + length) {
				start += length;
				continue;
			}
			final SeekableInputStream s = streams.get(i);
			s.seek(position - start);
			final int n = s.read(b, off, len);
			if (n > 0) {
				position += n;
				return n;
			}
			// the part ends here
			lengths.set(i, position - start);
			start = position;
		}
		return -1;
	}

	/**
	 * @return the sum of the parts' lengths, or -1 if one is unknown
	 */
	@Override
	public long length() {
		long sum = 0;
		for (final long length : lengths) {
			if (length < 0)
				return -1;
			sum += length;
		}
		return sum;
	}

	@Override
	public long getSizeEstimate() {
		long sum = 0;
		for (final SeekableInputStream s : streams)
			sum += s.getSizeEstimate();
		return sum;
	}

	@Override
	public void close() throws IOException {
		super.close();
		for (final SeekableInputStream s : streams)
			s.close();
	}
}
