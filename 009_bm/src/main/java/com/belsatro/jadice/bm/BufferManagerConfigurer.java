package com.belsatro.jadice.bm;

import com.belsatro.jadice.bm.internal.BufferManager;
import com.belsatro.jadice.bm.internal.DefaultBufferManager;
import com.belsatro.jadice.bm.internal.simple.SimpleBufferManager;
import com.belsatro.jadice.bm.internal.store.AsynchronousFileBufferStore;
import com.belsatro.jadice.bm.internal.store.BufferStore;
import com.belsatro.jadice.bm.internal.store.EncryptedBufferStore;
import com.belsatro.jadice.bm.internal.store.MMapFileBufferStore;
import com.belsatro.jadice.bm.internal.store.MemoryBufferStore;
import com.belsatro.jadice.bm.internal.store.RandomAccessFileBufferStore;
import com.belsatro.jadice.bm.internal.store.ScrambledBufferStore;
import com.belsatro.jadice.document.JadiceException;
import com.belsatro.jadice.document.internal.LogMessages;
import com.belsatro.jadice.document.util.SystemEnvironment;
import com.belsatro.util.base.Numbers;
import com.belsatro.util.base.Objects;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * Provides a simple way to configure a {@link BufferManager}.
 *
 */
public class BufferManagerConfigurer {
  /**
   * The steps that may be activated in a file-based
   * {@link com.belsatro.jadice.bm.internal.store.BufferStore}. This class
   * controls the transformations of the buffer that will be applied before
   * being stored into the file.
   */
  public static enum StoreMode {
    /**
     * Passes buffer contents unchanged to the file-based store.
     */
    PLAIN,
    /**
     * Buffers will be scrambled before storing to the file-based store.
     */
    SCRAMBLED,
    /**
     * Buffers will be encrypted before storing to the file-based store.
     */
    ENCRYPTED
  }

  /**
   * Controls the approach used for the file-based buffer stores.
   */
  public static enum FileStoreStrategy {
    /**
     * Chooses an ideal strategy depending on the current execution environment.
     */
    AUTO,
    /**
     * Enforces the usage of the {@link AsynchronousFileBufferStore}.
     */
    ASYNCHRONOUS_FILE_CHANNEL,
    /**
     * Enforces the usage of the {@link MMapFileBufferStore}.
     */
    MEMORY_MAPPED,
    /**
     * Enforces the usage of the {@link RandomAccessFileBufferStore}.
     */
    OLD_RANDOM_ACCESS
  }

  private int bufferSize;
  private int memoryBufferCount;
  private File file;
  private StoreMode fileMode;
  private FileStoreStrategy fileStoreStrategy;

  private BufferManagerConfigurer() {
    // Defaults skip the setter checks but fall inside their ranges. 80 buffers of 65536 bytes hold
    // 5,242,880 bytes (5 MiB) in memory before anything goes to the file store.
    bufferSize = 65536;
    memoryBufferCount = 80;
    // A null file makes createFileStore use each store's no-argument constructor.
    file = null;
    fileMode = StoreMode.PLAIN;
    fileStoreStrategy = FileStoreStrategy.AUTO;
  }

  /**
   * Creates a {@link BufferManagerConfigurer} like constructor for fluent
   * typing.
   *
   * @return a new {@link BufferManagerConfigurer}
   */
  public static BufferManagerConfigurer configure() {
    return new BufferManagerConfigurer();
  }

  /**
   * Configures the default buffer size to be used by the {@link BufferManager}.
   *
   * @param bufferSize
   *          the buffer size to supply
   *
   * @return this {@link BufferManagerConfigurer}
   */
  public BufferManagerConfigurer bufferSize(final int bufferSize) {
    // Accepted range is 4000 to 0x100000 (1,048,576) bytes. Out-of-range values throw, and the
    // current size stays as it was.
    if (!Numbers.isWithin(bufferSize, 4000, 0x100000)) {
      throw new IllegalArgumentException(
          "The buffer size must be in the range 4k..1M bytes");
    }
    this.bufferSize = bufferSize;
    return this;
  }

  /**
   * Sets the limit of buffers to use in memory before overflowing to external
   * storage (file).
   *
   * @param memoryBufferCount
   *          number of buffers to be allocated.
   *
   * @return this {@link BufferManagerConfigurer}
   */
  public BufferManagerConfigurer memoryBuffers(final int memoryBufferCount) {
    // Accepted range is 10 to 10000 buffers. Out-of-range values throw, and the current count
    // stays as it was.
    if (!Numbers.isWithin(memoryBufferCount, 10, 10000)) {
      throw new IllegalArgumentException(
          "The buffer count must be in the range 10..10000");
    }
    this.memoryBufferCount = memoryBufferCount;
    return this;
  }

  /**
   * Configures the file to be used in case of overflows.
   *
   * @param file
   *          the {@link File} to use, must not be <code>null</code>.
   * @return this {@link BufferManagerConfigurer}
   */
  public BufferManagerConfigurer bufferStoreFile(final File file) {
    Objects.assertNotNull("file", file);
    this.file = file;
    return this;
  }

  /**
   * Configures the file-base overflow mode.
   *
   * @param mode
   *          the mode to use, must not be <code>null</code>
   * @return this {@link BufferManagerConfigurer}
   */
  public BufferManagerConfigurer fileStoreMode(final StoreMode mode) {
    Objects.assertNotNull("mode", mode);
    fileMode = mode;
    return this;
  }

  /**
   * Configures the file-base overflow strategy.
   *
   * @param strategy
   *          the strategy to use, must not be <code>null</code>
   * @return this {@link BufferManagerConfigurer}
   */
  public BufferManagerConfigurer fileStoreStrategy(
      final FileStoreStrategy strategy) {
    Objects.assertNotNull("strategy", strategy);
    fileStoreStrategy = strategy;
    return this;
  }

  /**
   * Sets a new default buffer manager instance to global accessible instance.
   *
   * @see DefaultBufferManager#setInstance(BufferManager)
   * @throws JadiceException
   *           when the configuration fails for any reason (see
   *           {@link #create()} )
   */
  public void install() throws JadiceException {
    // create() finishes before setInstance, so a failed configuration leaves the previously
    // installed instance in place.
    DefaultBufferManager.setInstance(create());
  }

  /**
   * Creates a new {@link BufferManager} as described by this configurer.
   *
   * @return a configured {@link BufferManager} instance
   * @throws JadiceException
   *           when the configuration fails for any reason
   */
  BufferManager create() throws JadiceException {
    try {
      final SimpleBufferManager manager = new SimpleBufferManager(bufferSize);

      // The memory store is added first and holds at most memoryBufferCount buffers.
      // Integer.MAX_VALUE ms (2,147,483,647 ms) is about 24.8 days of maximum age.
      manager.addStore(new MemoryBufferStore(), memoryBufferCount,
          TimeUnit.MILLISECONDS, Integer.MAX_VALUE);

      BufferStore fileStore = createFileStore();
      // SCRAMBLED and ENCRYPTED wrap the file store, so the transformation sits between the
      // manager and the file.
      switch (fileMode) {
      case SCRAMBLED:
        fileStore = new ScrambledBufferStore(fileStore);
        break;
      case ENCRYPTED:
        fileStore = new EncryptedBufferStore(fileStore);
        break;
      case PLAIN:
      default:
        break;
      }

      // The file store is the last level and has no practical limit on buffer count.
      manager.addStore(fileStore, Integer.MAX_VALUE, TimeUnit.MILLISECONDS,
          Integer.MAX_VALUE);

      return manager;
    } catch (final Exception e) {
      // Every failure here is rethrown as a JadiceException, including an IOException from
      // creating the store file and an IllegalArgumentException.
      throw new JadiceException(
          LogMessages.CONFIGURATION_FAILURE,
          new Object[] { "Can't configure the BufferManager.", e });
    }
  }

  private BufferStore createFileStore() throws IOException {
    // AUTO is resolved into a local variable and the configured field is left unchanged. Each
    // create() call therefore decides again.
    FileStoreStrategy strategy = fileStoreStrategy;

    if (strategy == FileStoreStrategy.AUTO) {
      final String dataModel = SystemEnvironment
          .getSystemPropertySecure("sun.arch.data.model");
      // A missing property counts as not 64-bit.
      final boolean jre64Bit = dataModel != null && dataModel.contains("64");

      if (jre64Bit) {
        // The 64 bit runtime can use the MMapBufferStore
        strategy = FileStoreStrategy.MEMORY_MAPPED;
      } else {
        // 0x400L cubed is 1,073,741,824 bytes (1 GiB). On a runtime that is not 64-bit, memory
        // mapping is chosen only when the maximum heap is at or below this.
        final boolean heapLessThan1g = Runtime.getRuntime().maxMemory() <= 0x400L * 0x400L * 0x400L;

        if (heapLessThan1g) {
          strategy = FileStoreStrategy.MEMORY_MAPPED;
        } else {
          strategy = FileStoreStrategy.ASYNCHRONOUS_FILE_CHANNEL;
        }
      }
    }

    switch (strategy) {
    // default shares the asynchronous branch, so any unlisted strategy gets the
    // AsynchronousFileBufferStore.
    default:
    case ASYNCHRONOUS_FILE_CHANNEL:
      return null != file ? new AsynchronousFileBufferStore(file)
          : new AsynchronousFileBufferStore();
    case MEMORY_MAPPED:
      return null != file ? new MMapFileBufferStore(file)
          : new MMapFileBufferStore();
    case OLD_RANDOM_ACCESS:
      return null != file ? new RandomAccessFileBufferStore(file)
          : new RandomAccessFileBufferStore();
    }
  }
}
