package com.belsatro.jadice.bm.internal.simple;

import com.belsatro.jadice.bm.internal.BufferHandle;
import com.belsatro.jadice.bm.internal.BufferManagerException;
import com.belsatro.jadice.bm.internal.BufferSequence;
import com.belsatro.jadice.bm.internal.BufferStoreException;
import com.belsatro.jadice.bm.internal.HierarchicalBufferManager;
import com.belsatro.jadice.bm.internal.HierarchyLevelConfiguration;
import com.belsatro.jadice.bm.internal.store.BufferStore;
import com.belsatro.util.log.Logger;
import com.belsatro.util.log.LoggerFactory;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * A simple implementation of the {@link HierarchicalBufferManager} interface
 * 
 */
public class SimpleBufferManager implements HierarchicalBufferManager {
  private static final Logger LOGGER = LoggerFactory.getLogger(SimpleBufferManager.class);
  private final int bufferSize;
  /**
   * Index 0 is the top level and each later entry is the next lower level, in the order addStore
   * was called.
   */
  private final List<SimpleHierarchyLevelConfiguration> stores = new ArrayList<SimpleHierarchyLevelConfiguration>();
  private boolean promoteOnRetrieve = true;
  private boolean useDemoteLock = false;

  /**
   * Constructs a new SimpleBufferManager
   * 
   * @param bufferSize
   */
  public SimpleBufferManager(final int bufferSize) {
    this.bufferSize = bufferSize;
  }

  /**
   * The handle's monitor covers the read and the promotion, so no other thread can move or purge
   * this handle in between.
   */
  protected ByteBuffer retrieve(final BufferHandle handle)
      throws BufferManagerException {
    final SimpleBufferHandle simpleHandle = castHandle(handle);
    ByteBuffer result;
    SimpleHierarchyLevelConfiguration promotedTo = null;
    synchronized (simpleHandle) {
      final SimpleHierarchyLevelConfiguration storeConfig = getStoreConfig(simpleHandle);
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("Retrieving " + simpleHandle + " from " + storeConfig);
      }
      result = storeConfig.retrieve(simpleHandle);
      // Promotes only from a lower level. A handle already at level 0 stays put, and a level
      // missing from the list gives index -1 and no promotion.
      if (promoteOnRetrieve && stores.indexOf(storeConfig) > 0) {
        // Promote store
        final SimpleHierarchyLevelConfiguration topStore = stores.get(0);
        if (LOGGER.isDebugEnabled()) {
          LOGGER.debug("Promoting " + simpleHandle + " from " + storeConfig + " to " + topStore);
        }
        // The buffer is read before the purge and then stored into level 0. Purge clears the
        // handle's current level and store sets it to the top.
        storeConfig.purge(simpleHandle);
        topStore.store(simpleHandle, result);
        promotedTo = topStore;
      }
    }
    // Demotion runs outside the handle's monitor because doDemote locks other handles, one at a
    // time.
    if (null != promotedTo) {
      demoteFrom(promotedTo);
    }
    return result;
  }

  /**
   * Casts a given {@link BufferHandle} to a {@link SimpleBufferHandle}
   * 
   * @param handle
   * @return the given handle casted to SimpleBufferHandle
   * @throws BufferManagerException
   *           in case the handle can't be casted
   */
  private SimpleBufferHandle castHandle(final BufferHandle handle)
      throws BufferManagerException {
    if (!(handle instanceof SimpleBufferHandle)) {
      throw new BufferManagerException("Invalid buffer handle");
    }
    return (SimpleBufferHandle) handle;
  }

  /**
   * Returns the store configuration for the given handle
   * 
   * @param handle
   * @return the store configuration
   * @throws BufferManagerException
   *           if no store is associated with this handle
   */
  private SimpleHierarchyLevelConfiguration getStoreConfig(
      final SimpleBufferHandle handle) throws BufferManagerException {
    final SimpleHierarchyLevelConfiguration result = handle.getCurrentStore();
    if (null == result) {
      throw new BufferManagerException("This buffer has not yet been stored");
    }
    return result;

  }

  protected BufferHandle allocateHandle() throws BufferManagerException {
    return new SimpleBufferHandle();
  }

  /**
   * A handle that has never been stored, or has been purged, goes into level 0. A handle that is
   * still stored is updated in place at its current level.
   */
  protected void store(final BufferHandle handle, final ByteBuffer buffer)
      throws BufferManagerException {
    final SimpleBufferHandle simpleHandle = castHandle(handle);
    SimpleHierarchyLevelConfiguration storeConfig;

    synchronized (simpleHandle) {
      storeConfig = simpleHandle.getCurrentStore();
      if (null == storeConfig) {
        if (stores.size() == 0) {
          throw new BufferManagerException("Can't store - no stores configured");
        }
        storeConfig = stores.get(0);
      }

      if (LOGGER.isDebugEnabled()) {
        if (storeConfig == simpleHandle.getCurrentStore()) {
          LOGGER.debug("Updating " + simpleHandle + " in " + storeConfig);
        } else {
          LOGGER.debug("Storing " + simpleHandle + " into " + storeConfig);
        }
      }
      storeConfig.store(simpleHandle, buffer);
    }
    // Storing can push the level over maxBuffers, so overflow is moved down right after the
    // handle's lock is released.
    demoteFrom(storeConfig);
  }

  private void demoteFrom(final SimpleHierarchyLevelConfiguration storeConfig)
      throws BufferStoreException {
    // A level missing from the list (index -1) and the lowest level never demote, so the lowest
    // level can grow past its maxBuffers.
    final int index = stores.indexOf(storeConfig);
    // Demote to the next store on if:
    // - This isn't the lowest level store
    // - The buffer set of this store exceeds it's capacity
    if (index >= 0 && index < stores.size() - 1) {
      final SimpleHierarchyLevelConfiguration nextStore = stores.get(index + 1);
      // Compares the store's own size, not the number of handles this level tracks.
      if (storeConfig.getStore().getSize() > storeConfig.getMaxBuffers()) {
        // With the lock, only one thread demotes from a level at a time, and a thread that fails
        // tryLock leaves the work to the holder. Without it, threads may demote concurrently, and
        // doDemote re-checks each handle under its monitor.
        if (useDemoteLock) {
          if (storeConfig.tryLock()) {
            try {
              doDemote(storeConfig, nextStore);
            } finally {
              storeConfig.unlock();
            }
          } else {
            if (LOGGER.isDebugEnabled()) {
              LOGGER.debug("Someone else is currently demoting from " + storeConfig
                           + ". Store's size: " + storeConfig.getStore().getSize()
                           + "/" + storeConfig.getMaxBuffers());
            }
          }
        } else {
          doDemote(storeConfig, nextStore);
        }
      }
    }
  }

  private void doDemote(final SimpleHierarchyLevelConfiguration storeConfig,
                        final SimpleHierarchyLevelConfiguration nextStore)
      throws BufferStoreException {
    // Runs until the level is within capacity. With maxBuffers 2 and size 4, the two least
    // recently accessed handles move down, and after each move the next level is checked for
    // overflow too.
    while (storeConfig.getStore().getSize() > storeConfig.getMaxBuffers()) {
      // Search for the oldest buffer
      final SimpleBufferHandle oldestHandle = storeConfig.findOldestHandle();

      // somebody else must have taken the last buffer in the meantime...
      // so we break and deliver responsibility for further demotion
      // to this also-demoting thread
      if (null == oldestHandle) {
        break;
      }

      synchronized (oldestHandle) {
        if (oldestHandle.getCurrentStore() == storeConfig) {
          // Buffer is still in this store - so let's demote
          if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Demoting " + oldestHandle + " from " + storeConfig + " to "
                         + nextStore);
          }
          // Retrieve and the following store both bump the access number, so a demoted handle
          // counts as the newest entry in the next level.
          final ByteBuffer oldBuffer = storeConfig.retrieve(oldestHandle);
          storeConfig.purge(oldestHandle);
          nextStore.store(oldestHandle, oldBuffer);
        } else {
          // the selected buffer has been migrated in the meantime
          // we really can't do anything here - the new location will have
          // to fulfill
          if (LOGGER.isDebugEnabled()) {
            LOGGER.debug("Can't demote " + oldestHandle + " from " + storeConfig
                         + ": has already been migrated to different store");
          }
          // findOldestHandle drops this stale entry, so the next pass picks a different handle or
          // returns null.
          continue;
        }
      }
      // We had at least one more buffer to be demoted from storeConfig - this
      // means we have to try to demote it even further
      // It also means that the storeConfig's size might again exceed
      // it's capacity...
      demoteFrom(nextStore);
    }
  }

  /**
   * Throws when the handle was never stored or has already been purged, because purge clears its
   * current level.
   */
  protected void purge(final BufferHandle handle) throws BufferManagerException {
    final SimpleBufferHandle simpleHandle = castHandle(handle);
    synchronized (simpleHandle) {
      final SimpleHierarchyLevelConfiguration storeConfig = getStoreConfig(simpleHandle);
      if (LOGGER.isDebugEnabled()) {
        LOGGER.debug("Purging " + simpleHandle + " from " + storeConfig);
      }
      storeConfig.purge(simpleHandle);
    }
  }

  /**
   * Reads the handle's current level without taking its monitor. A handle with no level reports
   * NONE.
   */
  protected BufferStore.StorageLevel getStorageLevel(final BufferHandle handle)
      throws BufferManagerException {
    final SimpleBufferHandle simpleHandle = castHandle(handle);
    final SimpleHierarchyLevelConfiguration storeConfig = simpleHandle.getCurrentStore();
    return null == storeConfig ? BufferStore.StorageLevel.NONE : storeConfig.getStore()
            .getStorageLevel();
  }

  @Override
  public int getBufferSize() {
    return bufferSize;
  }

  @Override
  public BufferSequence allocateSequence() {
    return new SimpleBufferSequence(this);
  }

  /**
   * New buffers always come from the top level's store.
   */
  protected ByteBuffer allocateBuffer() throws BufferManagerException {
    if(stores.size() == 0) {
      throw new BufferManagerException("Can't store - no stores configured");
    }
    return stores.get(0).getStore().allocateBuffer();
  }

  @Override
  public void shutdown() throws BufferStoreException {
    for (final SimpleHierarchyLevelConfiguration conf : stores) {
      conf.getStore().shutdown();
    }
  }

  @Override
  public HierarchyLevelConfiguration addStore(final BufferStore store,
                                              final int maxBuffers, final TimeUnit unit,
                                              final long maxAge)
      throws BufferStoreException {
    // Every level is forced to the manager's buffer size, so buffers can move between levels.
    store.setBufferSize(bufferSize);
    final SimpleHierarchyLevelConfiguration conf = new SimpleHierarchyLevelConfiguration(store, maxBuffers, unit, maxAge);
    stores.add(conf);
    return conf;
  }

  @Override
  public boolean isPromoteOnRetrieve() {
    return promoteOnRetrieve;
  }

  @Override
  public void setPromoteOnRetrieve(final boolean promoteOnRetrieve) {
    this.promoteOnRetrieve = promoteOnRetrieve;
  }

  public boolean isUseDemoteLock() {
    return useDemoteLock;
  }

  public void setUseDemoteLock(final boolean useDemoteLock) {
    this.useDemoteLock = useDemoteLock;
  }

  @Override
  public int getHierarchyLevels() {
    return stores.size();
  }

  @Override
  public HierarchyLevelConfiguration getConfiguration(final int index) {
    return stores.get(index);
  }
}
