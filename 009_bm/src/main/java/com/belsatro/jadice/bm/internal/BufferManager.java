package com.belsatro.jadice.bm.internal;

/**
 * The {@link BufferManager} is used to manage a set of {@link BufferSequence
 * BufferSequences} that store data. Such data is stored in segments of fixed
 * size {@link java.nio.ByteBuffer ByteBuffers}.
 * <p>
 * The implementation is responsible for keeping the data efficiently and
 * securely without any limits in the number of stored buffers or the total size
 * of the stored data.
 */
public interface BufferManager {

  /**
   * Returns the size of the data buffers in bytes.
   *
   * @return size of the data buffers in bytes.
   */
  int getBufferSize();

  /**
   * Allocates a new buffer sequence.
   *
   * @return newly allocated {@link BufferSequence}.
   */
  BufferSequence allocateSequence();

  /**
   * Shuts down the buffer manager, destroying all buffer sequences. The buffer
   * manager must not be used any more after a call to {@link #shutdown()}.
   *
   * @throws BufferStoreException
   *           if something goes wrong while destroying the buffer sequences
   */
  void shutdown() throws BufferStoreException;
}
