/*
 * Contract for stores that write buffers out, read them back and purge them per handle; getSize
 * counts the buffers currently held, and setBufferSize fixes the size allocateBuffer returns.
 */
package com.belsatro.jadice.bm.internal.store;

import com.belsatro.jadice.bm.internal.BufferHandle;
import com.belsatro.jadice.bm.internal.BufferStoreException;

import java.nio.ByteBuffer;

/**
 * Interface to store and retrieve buffers to/from I/O medium
 */
public interface BufferStore {
  enum StorageLevel {
    NONE, MEMORY, DISK, REMOTE_MEMORY, REMOTE_DISK, REMOTE
  }

  void setBufferSize(int bufferSize) throws BufferStoreException;

  StorageLevel getStorageLevel();

  void store(BufferHandle handle, ByteBuffer buffer) throws BufferStoreException;

  ByteBuffer retrieve(BufferHandle handle) throws BufferStoreException;

  void purge(BufferHandle handle) throws BufferStoreException;

  int getSize();

  ByteBuffer allocateBuffer();

  void shutdown() throws BufferStoreException;
}
