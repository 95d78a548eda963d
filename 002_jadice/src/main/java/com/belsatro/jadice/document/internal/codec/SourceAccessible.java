package com.belsatro.jadice.document.internal.codec;

import com.belsatro.jadice.document.io.SeekableInputStream;

/**
 * A stream that reads (and decodes) another stream.
 */
public interface SourceAccessible {
	/**
	 * @return the stream read from
	 */
	SeekableInputStream getSource();
}
