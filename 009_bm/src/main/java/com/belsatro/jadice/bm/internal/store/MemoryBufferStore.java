/*
 * Keeps each stored buffer as a heap copy in the handle's own payload, with an atomic counter
 * tracking how many handles hold one. No file or shared map is involved, so shutdown has nothing
 * to release.
 */
package com.belsatro.jadice.bm.internal.store;

import com.belsatro.jadice.bm.internal.BufferHandle;
import com.belsatro.jadice.bm.internal.BufferStoreException;

import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

public class MemoryBufferStore implements BufferStore {
  private final AtomicInteger size = new AtomicInteger();
  private int bufferSize;
  
  public StorageLevel getStorageLevel() {
    return StorageLevel.MEMORY;
  }
  
  public void store(final BufferHandle handle, final ByteBuffer buffer) {
    // Copies from index 0 up to the limit, whatever the current position, and then puts the
    // caller's position back so its buffer is left as it was.
    final ByteBuffer duplicate = ByteBuffer.allocate(buffer.limit());
    final int pos = buffer.position();
    buffer.rewind();
    duplicate.put(buffer);
    buffer.position(pos);

    final Object payload = handle.getStorePayload();
    // Storing again into a handle that already holds a ByteBuffer replaces the copy without
    // counting it twice.
    if (null == payload || !(payload instanceof ByteBuffer)) {
      // count the newly stored buffer
      size.getAndIncrement();
    }
    handle.setStorePayload(duplicate);
  }

  public ByteBuffer retrieve(final BufferHandle handle) throws BufferStoreException {
    final Object payload = handle.getStorePayload();
    if (null != payload && payload instanceof ByteBuffer) {
      // A read-only view shares the stored copy's bytes but can't change them.
      final ByteBuffer buffer = ((ByteBuffer) payload).asReadOnlyBuffer();
      buffer.rewind();
      return buffer;
    }
    throw new BufferStoreException("Buffer not found for " + handle);
  }

  public void purge(final BufferHandle handle) throws BufferStoreException {
    final Object payload = handle.getStorePayload();
    if (null != payload && payload instanceof ByteBuffer) {
      handle.setStorePayload(null);
      // one buffer less in the store
      size.getAndDecrement();
    } else {
      throw new BufferStoreException("Buffer not found for " + handle);
    }
  }


  public int getSize() {
    return size.get();
  }
  
  public ByteBuffer allocateBuffer() {
    return ByteBuffer.allocate(bufferSize);
  }

  public void shutdown() {
  }

  public void setBufferSize(final int bufferSize) {
    this.bufferSize = bufferSize;
  }
}
