package com.belsatro.jadice.bm.internal;

import com.belsatro.jadice.bm.internal.store.BufferStore;

import java.nio.ByteBuffer;

/**
 * Represents a sequence (i.e. ordered collection) of
 * {@link BufferSequence#getBufferSize() fixed size} buffers of data.
 * <p>
 * Each buffer in the sequence is addressed via an 0-based index.
 */
public interface BufferSequence {

  /**
   * Returns the buffer sequence length, that is the number of buffers in this
   * sequence.
   *
   * @return the buffer sequence length
   */
  int getLength();

  /**
   * Allocates a new buffer at the end of the sequence.
   *
   * @return the newly allocated {@link ByteBuffer}
   * @throws BufferManagerException
   *           if something goes wrong while obtaining the buffer or adding it
   *           to the sequence.
   */
  ByteBuffer allocateBuffer() throws BufferManagerException;

  /**
   * Returns the buffer at a specific index.
   *
   * @param idx
   *          the buffer index, where <code>0 <= index < getLength()</code>
   *
   * @return the buffer at a specific index.
   * @throws NoSuchBufferException
   *           if no buffer exists at the given index.
   * @throws PurgedBufferException
   *           if no buffer exists at the given index because it has been purged
   *           before.
   * @throws BufferManagerException
   *           if something goes wrong while retrieving the buffer.
   */
  ByteBuffer retrieveBuffer(int idx) throws BufferManagerException;

  /**
   * Stores the content of a {@link ByteBuffer} at the given index of this
   * buffer sequence. Any old buffer contents are overwritten silently (its up
   * to the implementation if it logs a warning in this case). It's ok to store
   * a new {@link ByteBuffer} at the end of this sequence, that means for
   * <code>0 <= idx <= getLength()</code>.
   * @param buffer
   *          the {@link ByteBuffer} containing the buffer contents.
   * @param idx
   *          the buffer index, where <code>0 <= index <= getLength()</code>.
   * @throws BufferManagerException
   *           if something goes wrong while obtaining the buffer or adding it
   *           to the sequence.
   */
  void storeBuffer(ByteBuffer buffer, int idx) throws BufferManagerException;

  /**
   * Purges a specific buffer.
   *
   * @param idx
   *          the buffer index, where <code>0 <= index < getLength()</code>
   * @throws NoSuchBufferException
   *           if no buffer exists at the given index.
   * @throws BufferManagerException
   *           if something goes wrong while purging the buffer.
   */
  void purgeBuffer(int idx) throws BufferManagerException;

  /**
   * Purges all buffers before a specific index.
   * <p>
   * Note: After a call to this method, <code>getLength()</code> will return the
   * same value as before.
   * 
   * @param idx
   *          the buffer index, where <code>0 <= index <= getLength()</code>
   * @throws BufferManagerException
   *           if something goes wrong while purging a buffer
   */
  void purgeBefore(int idx) throws BufferManagerException;

  /**
   * Purges all buffers after a specific index, -1 will purge all buffers.
   * 
   * @param idx
   *          the buffer index, where
   *          <code>-1 <= index <= getLength() - 1</code>
   * @throws BufferManagerException
   *           if something goes wrong while purging a buffer
   */
  void purgeAfter(int idx) throws BufferManagerException;

  /**
   * Returns the storage level of this buffer at <code>idx</code>.
   *
   * @param idx
   *          the buffer index, where <code>0 <= index < getLength()</code>
   * @return the storage level
   * @throws BufferManagerException
   *           if the storage level cannot be determined
   */
  BufferStore.StorageLevel getStorageLevel(int idx) throws BufferManagerException;

  /**
   * Purges all buffers and destroy this sequence.
   *
   * @throws BufferManagerException
   *           if something goes wrong while purging the buffers.
   */
  void purgeAll() throws BufferManagerException;

  /**
   * Returns the buffer size in bytes. Each buffer in this sequence (with the
   * exception of the last one at the end of the sequence) has this size.
   *
   * @return the buffer size in bytes.
   */
  int getBufferSize();

  /**
   * Checks whether the buffers are available in the {@link BufferSequence}
   * rather than having been passivated or shutdown.
   *
   * @param idx
   *          Specifies the buffer's index to look at.
   * @return <code>true</code> when the buffer is available,
   *         <code>false</code> otherwise.
   */
  boolean isBufferAvailable(int idx);
}
