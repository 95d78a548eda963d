/*
 * Wraps one buffer store as a level of the hierarchy, keeping a limit on its buffer count, a
 * maximum age in milliseconds and a record of the handles placed into it. Storing, retrieving and
 * purging go to the store first and then update the record and the handle's current level.
 * findOldestHandle scans that record to pick a demotion candidate by the handles' access stamps.
 * The lock lets callers coordinate work on this level.
 */
package com.belsatro.jadice.bm.internal.simple;

import com.belsatro.jadice.bm.internal.BufferStoreException;
import com.belsatro.jadice.bm.internal.HierarchyLevelConfiguration;
import com.belsatro.jadice.bm.internal.store.BufferStore;
import com.belsatro.util.log.Logger;
import com.belsatro.util.log.LoggerFactory;

import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

class SimpleHierarchyLevelConfiguration implements HierarchyLevelConfiguration {
  private static final Logger LOGGER = LoggerFactory.getLogger(SimpleHierarchyLevelConfiguration.class);
  private final BufferStore store;
  /**
   * Used as a concurrent set of handles; entries whose handle has moved elsewhere are removed
   * lazily during the oldest-handle scan.
   */
  private final ConcurrentHashMap<SimpleBufferHandle, Object> activeBuffers = new ConcurrentHashMap<SimpleBufferHandle, Object>();
  private int maxBuffers = Integer.MAX_VALUE;
  private long maxAge = Long.MAX_VALUE;
  private final Lock lock = new ReentrantLock();

  SimpleHierarchyLevelConfiguration(final BufferStore store,
                                    final int maxBuffers, final TimeUnit unit,
                                    final long age) {
    this.store = store;
    this.maxBuffers = maxBuffers;
    // The constructor converts the age to milliseconds, whereas setMaxAge stores its argument
    // unchanged.
    this.maxAge = unit.toMillis(age);
  }

  @Override
  public int getMaxBuffers() {
    return maxBuffers;
  }

  @Override
  public void setMaxBuffers(final int maxBuffers) {
    this.maxBuffers = maxBuffers;
  }

  @Override
  public long getMaxAge() {
    return maxAge;
  }

  @Override
  public void setMaxAge(final long maxAge) {
    this.maxAge = maxAge;
  }

  @Override
  public BufferStore getStore() {
    return store;
  }

  @Override
  public String toString() {
    return store.getClass().getSimpleName();
  }

  /**
   * Purges the given handle from this store
   * 
   * @param handle
   * @throws BufferStoreException
   *           if anything goes wrong
   */
  void purge(final SimpleBufferHandle handle) throws BufferStoreException {
    // If the store throws, the record and the handle's level stay as they were.
    store.purge(handle);
    activeBuffers.remove(handle);
    handle.setCurrentStore(null);
  }

  /**
   * Stores the given buffer into this store
   * 
   * @param handle
   * @param buffer
   * @throws BufferStoreException
   *           if anything goes wrong
   */
  void store(final SimpleBufferHandle handle, final ByteBuffer buffer)
      throws BufferStoreException {
    store.store(handle, buffer);
    activeBuffers.put(handle, handle);
    handle.setCurrentStore(this);
  }

  /**
   * Retrieves the buffer for the given handle from this store
   * 
   * @param handle
   * @return a buffer for the given handle
   * @throws BufferStoreException
   */
  ByteBuffer retrieve(final SimpleBufferHandle handle)
      throws BufferStoreException {
    // The stamp is renewed before the read, so reading counts as use when ranking age.
    handle.bump();
    return store.retrieve(handle);
  }

  /**
   * Finds the oldest handle from this store
   * 
   * @return the oldest handle
   */
  SimpleBufferHandle findOldestHandle() {
    SimpleBufferHandle result = null;
    long oldest = Long.MAX_VALUE;
    for (final Iterator<SimpleBufferHandle> i = activeBuffers.keySet().iterator(); i.hasNext();) {
      final SimpleBufferHandle handle = i.next();
      // Checked under the handle's monitor, the same lock held while the manager moves a handle
      // between levels.
      synchronized (handle) {
        if (handle.getCurrentStore() != this) {
          if (LOGGER.isDebugEnabled()) {
            LOGGER.debug(handle + " is no longer in " + this
                         + ": has already been reassigned otherwise");
          }
          i.remove();
          continue;
        }
      }

      // The lowest stamp wins: for stamps 7, 3 and 9 the handle stamped 3 is returned.
      final long candidate = handle.lastAccessNumber();
      if (candidate < oldest) {
        oldest = candidate;
        result = handle;
      }
    }
    // Null when no handle still belongs to this level.
    return result;
  }

  void lock() {
    lock.lock();
  }

  /**
   * Returns at once with false if another thread holds the lock.
   */
  boolean tryLock() {
    return lock.tryLock();
  }

  void unlock() {
    lock.unlock();
  }
}
