package com.belsatro.jadice.bm.internal;

import com.belsatro.jadice.bm.internal.store.BufferStore;

/**
 * Offers access to the {@link BufferStore} configuration.
 */
public interface HierarchyLevelConfiguration {

  /**
   * Returns the upper limit defining how many buffers can be stored in the
   * underlying {@link BufferStore}.
   * <p>
   * A value of <code>0</code> indicates the store is not used at all, while
   * values <code>< 0</code> define that there is no upper limit.
   *
   * @return the upper limit of buffers in this store
   */
  int getMaxBuffers();

  /**
   * Sets the maximum number of buffers to keep in this store.
   * <p>
   * A value of <code>0</code> indicates the store is not used at all, while
   * values <code>< 0</code> define that there is no upper limit.
   *
   * @param maxBuffers
   *          the limit on the number of buffers in this store. When setting
   *          this parameter below the current number of buffers currently in
   *          the store the buffers are passivated/purged until the limit is not
   *          reached.
   */
  void setMaxBuffers(int maxBuffers);

  /**
   * Gets the upper limit of time a buffer can reside inside this buffer store.
   * <p>
   * A value of <code>0</code> indicates the store is not used at all, while
   * values <code>< 0</code> define that there is no upper limit.
   *
   * @return the maximum allowed age in ms of buffers in this store
   */
  long getMaxAge();

  /**
   * Sets the maximum time a buffer can reside inside a store.
   * <p>
   * A value of <code>0</code> indicates the store is not used at all, while
   * values <code>< 0</code> define that there is no upper limit.
   *
   * @param milliseconds
   *          how long a buffer can reside in the underlying store according to
   *          its last retrieval.
   */
  void setMaxAge(long milliseconds);

  /**
   * Retrieves the underlying {@link BufferStore}.
   * 
   * @return the underlying {@link BufferStore}.
   */
  BufferStore getStore();
}
