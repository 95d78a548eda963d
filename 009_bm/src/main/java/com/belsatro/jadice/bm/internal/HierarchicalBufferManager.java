package com.belsatro.jadice.bm.internal;

import com.belsatro.jadice.bm.internal.store.BufferStore;

import java.util.concurrent.TimeUnit;

/**
 * A buffer manager made of ordered store levels, with level 0 at the top. Each level's limits can
 * be read or changed through the configuration returned by addStore or getConfiguration. A
 * maxBuffers of 0 disables a level, and a negative value removes its limit. For example,
 * addStore(store, 80, MILLISECONDS, Integer.MAX_VALUE) keeps at most 80 buffers for about 24.8
 * days.
 */
public interface HierarchicalBufferManager extends BufferManager {
  /**
   * Adds a new store to the list of stores that are used by the buffer manager.
   *
   * @param store
   *          the {@link BufferStore} that holds the data for the buffers.
   * @param maxBuffers
   *          the maximum number of buffers to keep in this store
   * @param maxAgeUnit
   *          the unit of the maximum age
   * @param maxAge
   *          the maximum time a buffer can reside inside a store, in
   *          <code>maxAgeUnit</code>
   *
   * @return a configuration object that can be used to adjust the storage
   *         specific settings
   *
   * @throws BufferStoreException
   *           if something goes wrong when adding a new store.
   */
  HierarchyLevelConfiguration addStore(BufferStore store, int maxBuffers,
      TimeUnit maxAgeUnit, long maxAge) throws BufferStoreException;

  /**
   * Returns the number of hierarchy levels in this buffer manager.
   *
   * @return the number of levels in this buffer manager
   */
  int getHierarchyLevels();

  /**
   * Returns the {@link HierarchyLevelConfiguration} that can be used to adjust
   * the parameters of the {@link BufferStore} at the given level.
   *
   * @param level
   *          the level of the {@link BufferStore}, where
   *          <code>0 <= level < getHierarchyLevels()</code>, Level
   *          <code>0</code> is the top level.
   *
   * @return the configuration
   */
  HierarchyLevelConfiguration getConfiguration(int level);

  /**
   * Sets the promotion of the data stored in this {@link BufferSequence} to a
   * higher level when it is retrieved from the {@link BufferStore} at a lower
   * level. In general it is more performant to have the values at the upper
   * levels.
   * <p>
   * The promotion could lead to an individual level reconfiguration if
   * promoting decides a lower level needs to evicting some values.
   *
   * @param promoteOnRetrieve
   *          if <code>true</code> promoting is active and values are promoted
   *          on retrieves from a lower level
   */
  void setPromoteOnRetrieve(boolean promoteOnRetrieve);

  /**
   * Returns if the current configuration leads to a promoting of the data when
   * it is retrieve from the buffer stores.
   *
   * @return A value of <code>true</code> means that the values are promoted to
   *         the upper stores.
   */
  boolean isPromoteOnRetrieve();
}
