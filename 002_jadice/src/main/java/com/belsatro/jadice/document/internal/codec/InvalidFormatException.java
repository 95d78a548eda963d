/*
 * Checked IOException subtype signalling malformed input, constructed with or without a detail
 * message.
 */
package com.belsatro.jadice.document.internal.codec;

import java.io.IOException;

public class InvalidFormatException extends IOException {

	private static final long serialVersionUID = 1L;

	public InvalidFormatException(String message) {
		super(message);
	}
	public InvalidFormatException() {
		super();
	}

}
