/*
 * Supplies a seekable stream over one file on each get call, falling back from direct random
 * access to a temporary-file cache and then to an in-memory copy when a step throws.
 */
package com.belsatro.jadice.document.io;

import com.belsatro.util.base.Provider;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public final class FileStreamProvider implements Provider<SeekableInputStream, IOException> {
  private final File file;

  public FileStreamProvider(File file) {
    if (file == null) throw new IllegalArgumentException("file must not be null");
    this.file = file;
  }

  public SeekableInputStream get() throws IOException {
    try {
      return new RandomAccessFileInputStream(file);
    } catch (Exception ignore) {
      FileInputStream in = null;
      try {
        in = new FileInputStream(file);
        return new FileCacheInputStream(in);
      } catch (Exception ignore2) {
        // Closes the stream whose wrapping failed before the last fallback opens the file again;
        // that attempt's exceptions reach the caller.
        if (in != null) {
          try {
            in.close();
          } catch (IOException ignore3) {
          }
        }
        return new MemoryInputStream(new FileInputStream(file));
      }
    }
  }
}
