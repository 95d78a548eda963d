package com.belsatro.jadice.document.internal.model.renderable;

import com.belsatro.jadice.document.io.SeekableInputStream;

/**
 * Classes implementing this interface act as factories for
 * {@link SeekableInputStream} instances.
 */
public interface StreamFactory {

	/**
	 * Return a {@link SeekableInputStream} for reading the binary image data.
	 * 
	 * @return the input.
	 */
	public SeekableInputStream getStream();
}
