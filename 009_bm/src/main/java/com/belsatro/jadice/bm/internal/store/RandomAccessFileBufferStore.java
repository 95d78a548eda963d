package com.belsatro.jadice.bm.internal.store;

import com.belsatro.jadice.bm.internal.BufferHandle;
import com.belsatro.jadice.bm.internal.BufferStoreException;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;

/**
 * Implements a {@link BufferStore} backed by a simple {@link RandomAccessFile}.
 * 
 */
public class RandomAccessFileBufferStore extends AbstractFileBufferStore {
  private final RandomAccessFile randomAccessFile;

  /**
   * Constructs an instance which uses the temp directory and a temporary
   * filename chosen following the rules described in
   * {@link File#createTempFile(String, String)}.
   * 
   * @throws IOException
   *           if the temporary file cannot be created or a cleanup by
   *           {@link #performHousekeeping(File, String, String)}
   *           fails.
   */
  public RandomAccessFileBufferStore() throws IOException {
    this(File.createTempFile("jadice-buffer-mgr", ".dat"));

    // This call has to come after this(...), and it uses the same prefix and suffix as the
    // createTempFile call.
    performHousekeeping(getBufferFile(), "jadice-buffer-mgr",
        ".dat");
  }

  /**
   * Constructs an instance using the given <em>bufferFile</em> for storage.
   * 
   * After the instance is no longer used, make sure to release it by calling
   * {@link #shutdown()}.
   * 
   * @param bufferFile
   *          - The file to use for buffer storage.
   * @throws IOException
   *           If any I/O-errors occur during creation of the file.
   */
  public RandomAccessFileBufferStore(final File bufferFile) throws IOException {
    super(bufferFile);

    this.randomAccessFile = new RandomAccessFile(bufferFile, "rw");
  }

  @Override
  protected void doStore(final long offset, final ByteBuffer buffer,
      final BufferHandle handle) throws BufferStoreException {
    try {
      // The lock covers both the shared file pointer, so that seek and write stay together, and
      // the shared synchronousIOBuffer.
      synchronized (randomAccessFile) { // makes it thread-safe
        randomAccessFile.seek(offset);
        // The remaining bytes must not exceed the size last given to setBufferSize, or they will
        // not fit into synchronousIOBuffer.
        final int remaining = buffer.remaining();
        buffer.get(synchronousIOBuffer, 0, remaining);
        randomAccessFile.write(synchronousIOBuffer, 0, remaining);
      }
    } catch (IOException e) {
      throw new BufferStoreException("Can't store buffer", e);
    }
  }

  @Override
  protected void doRetrieve(final long offset, final ByteBuffer buffer)
      throws BufferStoreException {
    try {
      synchronized (randomAccessFile) { // makes it thread-safe
        randomAccessFile.seek(offset);

        int remaining = this.bufferSize;
        int totalRead = 0;

        // A single read may return fewer bytes than asked for, so this loops until bufferSize
        // bytes are read or the end of the file is reached.
        while (remaining > 0) {
          final int read = randomAccessFile.read(synchronousIOBuffer,
              totalRead, remaining);

          if (read < 0)
            break;

          remaining -= read;
          totalRead += read;
        }

        // All bufferSize bytes are copied, so the target buffer needs at least that much room.
        buffer.put(synchronousIOBuffer, 0, this.bufferSize);
      }
    } catch (IOException e) {
      throw new BufferStoreException("Can't retrieve buffer", e);
    }
  }

  @Override
  protected void doTruncate(final long size) throws IOException {
    final long length = randomAccessFile.length();

    // Truncation only ever shrinks the file and never grows it.
    if (length > size) {
      randomAccessFile.setLength(size);
    }
  }

  @Override
  public void shutdown() throws BufferStoreException {
    try {
      // truncate the file before closing it
      randomAccessFile.setLength(0);
      randomAccessFile.close();

      // everything went ok when we got this far? good. delete the file.
      getBufferFile().delete();
    } catch (IOException e) {
      throw new BufferStoreException("Can't shut down cleanly", e);
    }
  }

  private byte[] synchronousIOBuffer;

  @Override
  public void setBufferSize(int bufferSize) {
    super.setBufferSize(bufferSize);
    // synchronousIOBuffer stays null until this is called, and each call replaces it with a new
    // array.
    this.synchronousIOBuffer = new byte[bufferSize];
  }
}
