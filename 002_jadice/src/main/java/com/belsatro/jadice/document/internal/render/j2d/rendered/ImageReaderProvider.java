package com.belsatro.jadice.document.internal.render.j2d.rendered;

import java.io.IOException;

import javax.imageio.ImageReadParam;
import javax.imageio.ImageReader;

/**
 * A provider for image readers.
 * The provider allocates and frees reusable {@link ImageReader}s.
 */
public interface ImageReaderProvider {
	/**
	 * Returns a mutex that prevents the reused readers from cross-thread corruption 
	 */
	Object getMutex();

	/**
	 * Acquire a reader to perform a read operation.
	 * 
	 * @throws IOException in case the reader cannot be acquired
	 */
	ImageReader acquire() throws IOException;

	/**
	 * Releases a reader after a read operation
	 */
	void release(ImageReader reader);

	/**
	 * Returns the default {@link ImageReadParam} for the given reader.
	 */
	ImageReadParam createDefaultReadParams(ImageReader imageReader);
}
