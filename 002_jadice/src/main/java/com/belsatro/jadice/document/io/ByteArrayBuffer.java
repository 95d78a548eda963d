package com.belsatro.jadice.document.io;

import java.io.ByteArrayOutputStream;

/**
 * A growing byte array that bytes are appended to.
 */
public class ByteArrayBuffer extends ByteArrayOutputStream {
	public void append(byte b) {
		write(b);
	}

	public void append(byte[] b) {
		write(b, 0, b.length);
	}

	public void append(byte[] b, int off, int len) {
		write(b, off, len);
	}
}
