/*
 * Stores buffers in a random-access file through positional FileChannel reads and writes, issued
 * directly on the caller's thread, with the slot bookkeeping inherited from
 * AbstractFileBufferStore. The no-argument constructor creates a temp file and then deletes other
 * files matching its name pattern in the same directory.
 */
package com.belsatro.jadice.bm.internal.store;

import com.belsatro.jadice.bm.internal.BufferHandle;
import com.belsatro.jadice.bm.internal.BufferStoreException;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

public class FileChannelFileBufferStore extends AbstractFileBufferStore {
  private final FileChannel fileChannel;
  private final RandomAccessFile randomAccessFile;

  public FileChannelFileBufferStore() throws IOException {
    this(File.createTempFile(BUFFER_FILE_NAME, BUFFER_FILE_EXTENSION));
    performHousekeeping(getBufferFile(), BUFFER_FILE_NAME, BUFFER_FILE_EXTENSION);
  }

  public FileChannelFileBufferStore(final File bufferFile) throws IOException {
    super(bufferFile);
    this.randomAccessFile = new RandomAccessFile(bufferFile, "rw");
    this.fileChannel = randomAccessFile.getChannel();
  }

  protected void doStore(final long offset, final ByteBuffer buffer, final BufferHandle handle) throws BufferStoreException {
    try {
      fileChannel.write(buffer, offset);
    } catch (final IOException e) {
      throw new BufferStoreException("Can't store buffer", e);
    }
  }

  protected void doRetrieve(final long offset, final ByteBuffer buffer) throws BufferStoreException {
    try {
      fileChannel.read(buffer, offset);
    } catch (final IOException e) {
      throw new BufferStoreException("Can't retrieve buffer", e);
    }
  }

  protected void doTruncate(final long usedFileSize) throws IOException {
    // Truncation only ever shrinks the file; a target at or beyond its current size is ignored.
    if (fileChannel.size() > usedFileSize) {
      fileChannel.truncate(usedFileSize);
    }
  }

  @Override
  public void shutdown() throws BufferStoreException {
    super.shutdown();
    try {
      // Emptying and forcing the file before close discards the stored bytes on disk even if the
      // delete afterwards fails.
      fileChannel.truncate(0);
      fileChannel.force(true);
      fileChannel.close();
      randomAccessFile.close();
      getBufferFile().delete();
    } catch (final IOException e) {
      throw new BufferStoreException("Can't shut down", e);
    }
  }
}
