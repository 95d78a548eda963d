/*
 * Identifies one buffer by a unique id and tracks which hierarchy level currently holds it. It
 * also keeps an access stamp taken from a shared counter each time the handle is placed into a
 * level or read, so levels can rank handles by recency.
 */
package com.belsatro.jadice.bm.internal.simple;

import com.belsatro.jadice.bm.internal.BufferHandle;

import java.util.concurrent.atomic.AtomicLong;

/**
 * A simple implementation of the BufferHandle interface
 * 
 */
public final class SimpleBufferHandle implements BufferHandle {
  private static final AtomicLong GENERATOR = new AtomicLong();
  private static final AtomicLong ASEQ = new AtomicLong();
  private final long id = GENERATOR.incrementAndGet();
  private SimpleHierarchyLevelConfiguration store;
  /**
   * A smaller stamp means an earlier placement or read than any larger one, across all handles.
   */
  private long accessSequence = ASEQ.incrementAndGet();
  private Object storePayload;

  @Override
  public int hashCode() {
    // Mixes the low 16 bits with bits 32 to 47, so ids below 65536 hash to themselves, e.g. id 5
    // gives 5.
    return (int) ((id & 0xFFFF) ^ ((id >> 32) & 0xFFFF));
  }

  @Override
  public boolean equals(final Object o) {
    return o.getClass().equals(getClass())
        && ((SimpleBufferHandle) o).id == id;
  }

  SimpleHierarchyLevelConfiguration getCurrentStore() {
    return store;
  }

  void setCurrentStore(final SimpleHierarchyLevelConfiguration store) {
    this.store = store;
    bump();
  }

  /**
   * Bumps the access counter of this handle
   * ({@link #accessSequence}).
   */
  void bump() {
    accessSequence = ASEQ.incrementAndGet();
  }

  @Override
  public Object getStorePayload() {
    return storePayload;
  }

  @Override
  public void setStorePayload(final Object storePayload) {
    this.storePayload = storePayload;
  }

  @Override
  public String toString() {
    return "H" + id;
  }

  long lastAccessNumber() {
    return accessSequence;
  }
}
