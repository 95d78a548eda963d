/*
 * Inflates zlib data byte by byte for DecodingInputStream, building a new Inflater over the source
 * on each restart.
 */
package com.belsatro.jadice.document.internal.codec;

import com.belsatro.jadice.document.io.SeekableInputStream;

import java.io.IOException;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 * Decodes zlib (deflate) compressed data.
 */
public class ZInflaterInputStream extends DecodingInputStream {
	private InflaterInputStream inflater;
	private Inflater decompressor;

	public ZInflaterInputStream(SeekableInputStream source) throws IOException {
		super(source, -1);
	}

	@Override
	protected void restart() {
		// Ending the previous inflater frees its native memory before a rewind replaces it.
		if (decompressor != null)
			decompressor.end();
		decompressor = new Inflater();
		// Reads from the source's position, which DecodingInputStream has set to the data's start.
		inflater = new InflaterInputStream(source, decompressor);
	}

	@Override
	protected int decode() throws IOException {
		return inflater.read();
	}

	@Override
	public void close() throws IOException {
		super.close();
		if (decompressor != null)
			decompressor.end();
	}
}
