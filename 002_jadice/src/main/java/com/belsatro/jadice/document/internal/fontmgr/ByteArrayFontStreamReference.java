package com.belsatro.jadice.document.internal.fontmgr;

import com.belsatro.jadice.document.io.MemoryInputStream;
import com.belsatro.jadice.document.io.SeekableInputStream;

/**
 * A font stream reference to font data held in memory. Each {@link #createStream()} returns a new
 * stream over the same bytes.
 */
public class ByteArrayFontStreamReference implements FontStreamReference {
	private final String name;
	private final byte[] data;

	public ByteArrayFontStreamReference(final String name, final byte[] data) {
		if (data == null)
			throw new IllegalArgumentException("data may not be null");
		this.name = name;
		this.data = data;
	}

	@Override
	public SeekableInputStream createStream() {
		return new MemoryInputStream(this.data);
	}

	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public String toString() {
		return "ByteArrayFontStreamReference [name=" + this.name + ", " + this.data.length + " bytes]";
	}
}
