/*
 * Maps positions in a sequence to buffer handles and forwards storing, reading and purging to the
 * buffer manager that created it. Each slot is either null (never written), a live handle, or the
 * shared PURGED marker, and that distinction decides which of the two errors an unusable slot
 * reports. Writing to an empty or purged slot allocates a fresh handle before the manager stores
 * the data. Purging hands the handle to the manager and leaves the marker behind.
 */
package com.belsatro.jadice.bm.internal.simple;

import com.belsatro.jadice.bm.internal.BufferHandle;
import com.belsatro.jadice.bm.internal.BufferManagerException;
import com.belsatro.jadice.bm.internal.BufferSequence;
import com.belsatro.jadice.bm.internal.NoSuchBufferException;
import com.belsatro.jadice.bm.internal.PurgedBufferException;
import com.belsatro.jadice.bm.internal.store.BufferStore;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * A simple implementation of the {@link BufferSequence} interface
 * 
 */
class SimpleBufferSequence implements BufferSequence {
  /**
   * Shared marker placed in a slot after its buffer is purged; it is compared by identity and
   * never passed to the manager.
   */
  private static BufferHandle PURGED = new BufferHandle() {
    @Override
    public String toString() {
      return "purged buffer";
    }

    @Override
    public Object getStorePayload() {
      return null;
    }

    @Override
    public void setStorePayload(final Object storePayload) {
    }
  };

  private final SimpleBufferManager manager;
  private final List<BufferHandle> handles = new ArrayList<BufferHandle>();

  /**
   * Constructs a new SimpleBufferSequence
   * 
   * @param manager
   */
  public SimpleBufferSequence(final SimpleBufferManager manager) {
    this.manager = manager;
  }

  @Override
  public int getLength() {
    return handles.size();
  }

  @Override
  public ByteBuffer allocateBuffer() throws BufferManagerException {
    return manager.allocateBuffer();
  }

  @Override
  public ByteBuffer retrieveBuffer(final int index)
      throws BufferManagerException {
    if (index >= handles.size()) {
      throw new NoSuchBufferException(this, index);
    }
    final BufferHandle handle = handles.get(index);
    if (null == handle) {
      throw new NoSuchBufferException(this, index);
    }
    if (handle == PURGED) {
      throw new PurgedBufferException(this, index);
    }
    return manager.retrieve(handle);
  }

  @Override
  public boolean isBufferAvailable(final int index) {
    if (index >= handles.size()) {
      return false;
    }
    final BufferHandle handle = handles.get(index);
    return null != handle && handle != PURGED;
  }

  @Override
  public void storeBuffer(final ByteBuffer buffer, final int index)
      throws BufferManagerException {
    BufferHandle handle;
    if (index < handles.size()) {
      handle = handles.get(index);
      // A slot written before keeps its handle, so the manager treats the write as an update in
      // the level already holding it.
      if (null == handle || handle == PURGED) {
        handle = manager.allocateHandle();
        handles.set(index, handle);
      }
    } else {
      // Pads with nulls up to the index: with 2 slots and index 4, slots 2, 3 and 4 are added and
      // only slot 4 gets a handle.
      while (handles.size() < index + 1) {
        handles.add(null);
      }
      handle = manager.allocateHandle();
      handles.set(index, handle);
    }
    manager.store(handle, buffer);
  }

  @Override
  public void purgeBuffer(final int index) throws BufferManagerException {
    if (index >= handles.size()) {
      throw new NoSuchBufferException(this, index);
    }
    final BufferHandle handle = handles.get(index);
    if (null == handle) {
      throw new NoSuchBufferException(this, index);
    }
    if (handle == PURGED) {
      throw new PurgedBufferException(this, index);
    }

    manager.purge(handle);
    // Marking the slot makes later reads report a purged buffer instead of a missing one.
    handles.set(index, PURGED);
  }

  @Override
  public void purgeBefore(final int index) throws BufferManagerException {
    // Purges slots 0 through index minus one only; the slot at index itself is kept.
    for (int j = 0; j < index; ++j) {
      purgeNoChecks(j);
    }
  }

  @Override
  public void purgeAfter(final int index) throws BufferManagerException {
    // Starts one past the index, leaving that slot itself untouched.
    for (int j = index + 1; j < handles.size(); ++j) {
      purgeNoChecks(j);
    }
  }

  @Override
  public BufferStore.StorageLevel getStorageLevel(final int index)
      throws BufferManagerException {
    if (index >= handles.size()) {
      throw new NoSuchBufferException(this, index);
    }
    final BufferHandle handle = handles.get(index);
    if (null == handle) {
      throw new NoSuchBufferException(this, index);
    }
    if (handle == PURGED) {
      throw new PurgedBufferException(this, index);
    }
    return manager.getStorageLevel(handle);
  }

  @Override
  public void purgeAll() throws BufferManagerException {
    for (int i = 0; i < handles.size(); ++i) {
      purgeNoChecks(i);
    }
  }

  /**
   * Purges a buffer without further checks
   * 
   * @param j
   * @throws BufferManagerException
   */
  private void purgeNoChecks(final int j) throws BufferManagerException {
    final BufferHandle handle = handles.get(j);
    // Null and already purged slots are skipped, so purgeAll can be called repeatedly and
    // tolerates gaps.
    if (null != handle && handle != PURGED) {
      manager.purge(handle);
      handles.set(j, PURGED);
    }
  }

  @Override
  protected void finalize() throws Throwable {
    try {
      // Releases any buffers still held by the stores once the sequence is collected.
      purgeAll();
    } catch (final BufferManagerException e) {
      System.err.println("Exception finalizing buffer sequence");
      e.printStackTrace();
    }
    super.finalize();
  }

  @Override
  public int getBufferSize() {
    return manager.getBufferSize();
  }
}
