package com.belsatro.jadice.document.io;

import java.io.IOException;

/**
 * A {@link SubfileSeekableInputStream} that does NOT pass the close() method
 * to the delegate stream by default. It may be used in scenarios where the input
 * stream of a SubfileSeekableInputStream must not be closed because it may be
 * used for multiple subfile input streams.
 */
public class UncloseableSubfileSeekableInputStream extends SubfileSeekableInputStream {

  /**
   * Creates a subfile input stream based on the underlying input stream. The position
   * as well as the total bytes are adjusted according to the specified values.
   * 
   * @param underlyingStream The stream to be offset and limited
   * @param offset The offset
   * @param maxBytes The limit in bytes
   * @param propagateClose if true, this stream will propagate the close call
   */
  public UncloseableSubfileSeekableInputStream(SeekableInputStream underlyingStream, long offset, long maxBytes, boolean propagateClose) {
    // With propagateClose true, close() behaves exactly like the superclass close().
    super(underlyingStream, offset, maxBytes, propagateClose);
  }

  /**
   * Creates a subfile input stream based on the underlying input stream. The position
   * as well as the total bytes are adjusted according to the specified values.
   * <p>
   * Note, using this constructor will, by default, prevent propagating close calls
   * </p>
   * @param underlyingStream The stream to be offset and limited
   * @param offset The offset
   * @param maxBytes The limit in bytes
   */
  public UncloseableSubfileSeekableInputStream(SeekableInputStream underlyingStream, long offset, long maxBytes) {
    super(underlyingStream, offset, maxBytes);
  }
  
  /**
   * Closes the stream only if close propagation is enabled.
   */
  @Override
  public void close() throws IOException {
    // When propagation is off, super.close() is skipped entirely, so nothing the superclass would
    // release on close is released and the underlying stream stays usable for other subfile
    // streams.
    if (doPropagateClose()) {
      super.close();    
    }
  }
}
