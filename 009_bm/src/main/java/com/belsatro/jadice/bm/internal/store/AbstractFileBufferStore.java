/*
 * Keeps the slot bookkeeping for the file-backed stores: each stored handle gets a slot bit, its
 * bytes sit at slot times bufferSize in the file, and subclasses supply only the raw write, read
 * and truncate. store allocates a slot on first use and saves it as the handle's payload. retrieve
 * and purge read that payload back, and purge frees the bit and may shrink the file. The bitmap is
 * guarded by this object's monitor. Offsets use the current bufferSize, so it needs setting before
 * the first store.
 */
package com.belsatro.jadice.bm.internal.store;

import com.belsatro.jadice.bm.internal.BufferHandle;
import com.belsatro.jadice.bm.internal.BufferStoreException;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.BitSet;

public abstract class AbstractFileBufferStore implements BufferStore {
  protected static final String BUFFER_FILE_EXTENSION = ".dat";
  protected static final String BUFFER_FILE_NAME = "jadice-buffer-mgr";

  /**
   * Deletes each regular file in bufferFile's directory whose name has the given prefix and
   * extension, except bufferFile itself.
   */
  protected static void performHousekeeping(final File bufferFile, final String bufferFileName, final String bufferFileExtension) {
    for (final File file : bufferFile.getParentFile().listFiles(new FileFilter() {
      public boolean accept(final File pathname) {
        return pathname.isFile() && pathname.getName().startsWith(bufferFileName) && pathname.getName().endsWith(bufferFileExtension);
      }
    })) {
      if (!file.equals(bufferFile)) {
        file.delete();
      }
    }
  }

  protected final BitSet allocatedSlots = new BitSet();
  protected int bufferSize;
  protected boolean shrinkBufferFile = false;
  protected final File bufferFile;

  public AbstractFileBufferStore(final File bufferFile) {
    this.bufferFile = bufferFile;
  }

  public StorageLevel getStorageLevel() {
    return StorageLevel.DISK;
  }

  /**
   * Returns the slot index stored in the handle's payload. If there is none, a new slot is allocated when
   * <code>allocate</code> is set, otherwise -1 is returned.
   */
  protected final Integer getSlotIndex(final BufferHandle handle, final boolean allocate) {
    final Object payload = handle.getStorePayload();
    if (null == payload || !(payload instanceof Integer)) {
      if (allocate) {
        final Integer slotId = allocateSlot();
        handle.setStorePayload(slotId);
        return slotId;
      } else {
        // Without allocate, a null or non-Integer payload yields -1 and the bitmap is left alone.
        return -1;
      }
    } else {
      return (Integer) payload;
    }
  }

  private synchronized Integer allocateSlot() {
    // The lowest free bit comes first, so slots freed by purge are reused before the file grows:
    // with 0, 1 and 3 taken, the next store gets 2.
    final int slot = allocatedSlots.nextClearBit(0);
    allocatedSlots.set(slot);
    return slot;
  }

  protected final long getSlotOffset(final Integer slot) {
    // Widening to long before multiplying avoids int overflow: slot 600000 with bufferSize 4096 is
    // 2,457,600,000, past Integer.MAX_VALUE.
    return (long) slot * bufferSize;
  }

  /**
   * @return Returns the size.
   */
  @Override
  public synchronized int getSize() {
    return allocatedSlots.cardinality();
  }

  /**
   * @return allocated buffer
   */
  public ByteBuffer allocateBuffer() {
    return ByteBuffer.allocate(bufferSize);
  }

  @Override
  public void shutdown() throws BufferStoreException {
    allocatedSlots.clear();
  }

  /**
   * @param bufferSize
   *          The bufferSize to set.
   */
  public void setBufferSize(final int bufferSize) {
    this.bufferSize = bufferSize;
  }

  protected final synchronized int getEmptySlots() {
    // length() is the highest set bit plus one, so this counts the holes below it: with slots 0
    // and 2 taken, 3 minus 2 gives one empty slot.
    return allocatedSlots.length() - allocatedSlots.cardinality();
  }

  protected final synchronized int getUsedSlots() {
    return allocatedSlots.cardinality();
  }

  protected final synchronized int getTotalSlots() {
    return allocatedSlots.length();
  }

  /**
   * @return the shrinkBufferFile
   */
  public boolean isShrinkBufferFile() {
    return shrinkBufferFile;
  }

  /**
   * @param shrinkBufferFile
   *          the shrinkBufferFile to set
   */
  public void setShrinkBufferFile(final boolean shrinkBufferFile) {
    this.shrinkBufferFile = shrinkBufferFile;
  }

  public void store(final BufferHandle handle, final ByteBuffer buffer) throws BufferStoreException {
    final long offset = getSlotOffset(getSlotIndex(handle, true));
    // Rewinding makes the write cover the buffer from index 0 to its limit, whatever position the
    // caller left.
    buffer.rewind();
    doStore(offset, buffer, handle);
  }

  protected abstract void doStore(final long offset, final ByteBuffer buffer, final BufferHandle handle) throws BufferStoreException;

  public ByteBuffer retrieve(final BufferHandle handle) throws BufferStoreException {
    final Object payload = handle.getStorePayload();

    if (null != payload && payload instanceof Integer) {
      final Integer slot = (Integer) payload;
      final ByteBuffer buffer = ByteBuffer.allocate(bufferSize);
      doRetrieve(getSlotOffset(slot), buffer);
      buffer.rewind();
      return buffer;
    }
    throw new BufferStoreException("Buffer not found in store");
  }

  protected abstract void doRetrieve(final long offset, final ByteBuffer buffer) throws BufferStoreException;

  public void purge(final BufferHandle handle) throws BufferStoreException {
    final Object payload = handle.getStorePayload();

    if (null != payload && payload instanceof Integer) {
      final Integer slot = (Integer) payload;
      // Clearing the payload first makes a repeated purge of this handle fail as not found instead
      // of freeing the slot again.
      handle.setStorePayload(null);
      synchronized (this) {
        allocatedSlots.clear(slot);

        // Only trailing free slots are cut: with slots 0, 1 and 5 taken and bufferSize 4096,
        // purging 5 truncates to 8192 bytes, while purging 1 keeps length 6 and the file size.
        if (shrinkBufferFile) {
          try {
            // truncate file after the highest allocated slot
            doTruncate((long) allocatedSlots.length() * bufferSize);
          } catch (final IOException e) {
            throw new BufferStoreException("Can't truncate buffer file", e);
          }
        }
      }
    } else {
      throw new BufferStoreException("Buffer not found in store");
    }
  }

  protected abstract void doTruncate(final long usedFileSize) throws IOException;

  /**
   * @return the bufferFile
   */
  public File getBufferFile() {
    return bufferFile;
  }
}
