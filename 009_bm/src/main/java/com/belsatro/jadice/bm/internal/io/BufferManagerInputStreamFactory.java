package com.belsatro.jadice.bm.internal.io;

import com.belsatro.jadice.bm.internal.BufferManager;
import com.belsatro.jadice.bm.internal.DefaultBufferManager;
import com.belsatro.jadice.document.io.SeekableInputStream;

import java.io.IOException;
import java.io.InputStream;

/**
 * Static factory only; it cannot be instantiated.
 */
public class BufferManagerInputStreamFactory {

	private BufferManagerInputStreamFactory() {
	}

	/**
	 * Create a {@link SeekableInputStream} which is buffered through the
	 * configured {@link BufferManager} from the given {@link InputStream}.
	 * <p>
	 * If the given <code>stream</code> implements the
	 * {@link SeekableInputStream} interface, the backend cache will have a
	 * better buffering and indexing strategy than if it is not implementing
	 * it.
	 * </p> 
	 * @param stream
	 *            The stream from which to read
	 * 
	 * @return The newly created buffer manager input stream, or
	 *         <code>null</code> if no {@link BufferManager} has been
	 *         configured.
	 * @throws IOException
	 *             if the length of a seekable source cannot be determined
	 */
	public static SeekableInputStream createBufferManagerInputStream(
			final InputStream stream) throws IOException {

		// Uses the global default manager. If none is configured, the caller gets null instead of
		// an exception.
		BufferManager bm = DefaultBufferManager.getInstance();

		if (null == bm)
			return null;

		// The constructor asks a seekable source for its length, which can throw.
		return new BufferManagerInputStream(stream, bm);
	}

}
