/*
 * Checks that a dictionary's byte range is non-negative, fits an int and lies within the stream
 * when its length is known. It then reads that many bytes at the offset while holding the stream's
 * lock.
 */
package com.belsatro.jadice.format.ps.internal.font.cff;

import com.belsatro.jadice.document.io.SeekableInputStream;

import java.io.IOException;

/**
 * <p>Content of one FontDict</p>
 */
public class FontDictData {
  FontDictData(final long startOffset, final long dataSize, final SeekableInputStream src) throws IOException {
    synchronized (src) {
      if (startOffset < 0 || dataSize < 0 || dataSize > Integer.MAX_VALUE) {
        throw new IOException("Invalid FontDict range: offset " + startOffset + ", size " + dataSize);
      }
      long streamLength = src.length();
      // A negative length counts as unknown and skips the end check.
      if (streamLength >= 0 && startOffset + dataSize > streamLength) {
        throw new IOException("FontDict exceeds stream length: offset " + startOffset + ", size " + dataSize);
      }
      src.seek(startOffset);
      byte[] data = new byte[(int) dataSize];
      src.readFully(data);
    }
  }
}
