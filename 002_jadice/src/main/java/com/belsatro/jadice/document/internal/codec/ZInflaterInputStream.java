package com.belsatro.jadice.document.internal.codec;

import com.belsatro.jadice.document.io.SeekableInputStream;

import java.io.IOException;
import java.util.zip.InflaterInputStream;

/**
 * Decodes zlib (deflate) compressed data.
 */
public class ZInflaterInputStream extends DecodingInputStream {
	private InflaterInputStream inflater;

	public ZInflaterInputStream(SeekableInputStream source) throws IOException {
		super(source, -1);
	}

	@Override
	protected void restart() {
		inflater = new InflaterInputStream(source);
	}

	@Override
	protected int decode() throws IOException {
		return inflater.read();
	}
}
