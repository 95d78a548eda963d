package com.belsatro.jadice.document.internal.io;

import com.belsatro.jadice.document.io.ByteArrayBuffer;
import com.belsatro.jadice.document.io.SeekableInputStream;

import java.io.IOException;

/**
 * A wrapping {@link SeekableInputStream} that records all not-yet-visited input in byte array buffer.
 * <p>
 * Note that this stream maintains a buffer that may grow excessively large. Applications should use the
 * stream in tandem with another stream in a way that makes sure that the wrapped stream is traversed
 * {@link #read() position by position} or {@link #read(byte[], int, int) fragment by fragment}. Jumping
 * back and forth between the stream should be avoided to prevent the buffer from growing too large.
 * </p>
 */
public class ForwardCarbonCopyStream extends SeekableInputStream {
  private final ByteArrayBuffer buffer = new ByteArrayBuffer();
  private final SeekableInputStream source;
  private final long start;
  /**
   * Absolute source position up to which bytes have been copied into the buffer. It starts at
   * start, so bytes before start are never recorded.
   */
  private long bufferedSourcePosition;

  /**
   * Creates a carbon copy stream for the given source starting from the current position of the source
   * stream.
   * 
   * @param source
   *          The source stream. Note that the input stream must follow the offset semantics of the
   *          {@link SeekableInputStream}.
   * @throws IOException
   *           If an I/O error occurs on the stream access.
   */
  public ForwardCarbonCopyStream(SeekableInputStream source) throws IOException {
    this(source, source.getStreamPosition());
  }

  /**
   * Creates a carbon copy stream for the given source starting from the given position of the source
   * stream.
   * 
   * @param source
   *          The source stream. Note that the input stream must follow the offset semantics of the
   *          {@link SeekableInputStream}.
   * @param start
   *          The start position. Note that this position is relative to the entire underlying stream.
   * @throws IOException
   *           If an I/O error occurs on the stream access.
   */
  public ForwardCarbonCopyStream(SeekableInputStream source, long start) throws IOException {
    this.source = source;
    this.start = start;
    this.bufferedSourcePosition = start;
  }

  @Override
  public long getStreamPosition() throws IOException {
    // Positions are relative to start. With start 100 and the source at 130, this returns 30.
    return source.getStreamPosition() - start;
  }

  @Override
  public void seek(long pos) throws IOException {
    // seek(0) moves the source to start, not to the source's own origin.
    source.seek(pos + start);
  }

  @Override
  public long length() throws IOException {
    // The bytes before start are not counted in the length.
    return source.length() - start;
  }

  @Override
  public int read() throws IOException {
    final int result = source.read();

    // Taken after the read, so this is one past the byte just returned. The byte is new only if
    // this exceeds bufferedSourcePosition.
    final long streamPosition = source.getStreamPosition();
    
    // End of stream (-1) leaves the buffer and the recorded position untouched.
    if (result>=0) {
      // Only add to the buffer if we are seeing new ground
      if (bufferedSourcePosition < streamPosition)  {
        buffer.append((byte)result);
        bufferedSourcePosition = streamPosition;
      }
    }

    return result;
  }

  @Override
  public int read(byte[] b, int off, int len) throws IOException {
    // Captured before the read, because the read advances the source.
    final long startOffset = source.getStreamPosition();
    final int result = source.read(b, off, len);

    if (result>0 && startOffset+result > bufferedSourcePosition) {
      // skip the part of the fragment that has already been buffered
      if (startOffset < bufferedSourcePosition) {
        final long offset = bufferedSourcePosition - startOffset;
        off += offset;
        len = (int)(result - offset);
      } else {
        len = result;
      }

      buffer.append(b, off, len);
      bufferedSourcePosition = startOffset + result;
    }
    
    return result;
  }

  @Override
  public long getSizeEstimate() {
    // Reports the bytes buffered so far, not the source length.
    return buffer.size();
  }

  /**
   * Returns the buffer containing the content of this stream.
   * 
   * @return The buffer.
   */
  public ByteArrayBuffer getBuffer() {
    // This is the live buffer itself, so later reads keep appending to it.
    return buffer;
  }
}
