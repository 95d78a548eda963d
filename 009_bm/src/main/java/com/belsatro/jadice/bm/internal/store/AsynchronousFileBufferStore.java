/*
 * Stores buffers in a random-access file, but hands every write, read and truncate to an executor
 * and blocks in get() until it finishes, so the channel I/O runs on a worker thread rather than
 * the caller's. FileChannel is an interruptible channel that closes when the thread doing I/O is
 * interrupted. Here an interrupt of the caller ends only its wait, re-asserts the interrupt flag
 * and surfaces as BufferStoreException. Stores share one lazily created default pool unless an
 * executor is passed in.
 */
package com.belsatro.jadice.bm.internal.store;

import com.belsatro.jadice.bm.internal.BufferHandle;
import com.belsatro.jadice.bm.internal.BufferStoreException;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class AsynchronousFileBufferStore extends AbstractFileBufferStore {
  private static ExecutorService defaultExecutorService = null;

  private static synchronized ExecutorService getDefaultExecutorService() {
    if (null == defaultExecutorService) {
      // Core size 2, an unbounded maximum and a SynchronousQueue mean each task goes straight to
      // an idle worker or a newly started thread. Threads beyond the two core ones end after 100
      // ms idle.
      defaultExecutorService = new ThreadPoolExecutor(2, Integer.MAX_VALUE, 100, TimeUnit.MILLISECONDS, new SynchronousQueue<Runnable>(), new ThreadFactory() {
        private final AtomicInteger threadIdGenerator = new AtomicInteger(1);

        public Thread newThread(final Runnable r) {
          final Thread thread = new Thread(r, AsynchronousFileBufferStore.class.getSimpleName() + "-worker-" + threadIdGenerator.getAndIncrement());
          // Daemon workers don't keep the JVM running once the application's other threads have
          // ended.
          thread.setDaemon(true);
          return thread;
        }
      });
    }
    return defaultExecutorService;
  }

  /**
   * @param defaultExecutorService
   *          the defaultExecutorService to set
   */
  public static void setDefaultExecutorService(final ExecutorService defaultExecutorService) {
    // Affects only stores created afterwards, because each store copies the executor into its own
    // field at construction.
    AsynchronousFileBufferStore.defaultExecutorService = defaultExecutorService;
  }

  private ExecutorService executorService;
  private final FileChannel fileChannel;
  private final RandomAccessFile randomAccessFile;

  public AsynchronousFileBufferStore() throws IOException {
    this(getDefaultExecutorService(), File.createTempFile(BUFFER_FILE_NAME, BUFFER_FILE_EXTENSION));
  }

  public AsynchronousFileBufferStore(final File bufferFile) throws IOException {
    this(getDefaultExecutorService(), bufferFile);
  }

  public AsynchronousFileBufferStore(final ExecutorService executorService) throws IOException {
    // The chained constructor first assigns the default pool, creating it if needed, and the next
    // line then overwrites it with the given executor.
    this(File.createTempFile(BUFFER_FILE_NAME, BUFFER_FILE_EXTENSION));
    this.executorService = executorService;
    performHousekeeping(getBufferFile(), BUFFER_FILE_NAME, BUFFER_FILE_EXTENSION);
  }

  public AsynchronousFileBufferStore(final ExecutorService executorService, final File bufferFile) throws IOException {
    super(bufferFile);
    this.executorService = executorService;
    this.randomAccessFile = new RandomAccessFile(bufferFile, "rw");
    this.fileChannel = randomAccessFile.getChannel();
  }

  protected void doStore(final long offset, final ByteBuffer buffer, final BufferHandle handle) throws BufferStoreException {
    try {
      executorService.submit(new Callable<Integer>() {
        public Integer call() throws Exception {
          // A positional write, so the channel's own position is neither used nor changed.
          return fileChannel.write(buffer, offset);
        }
      }).get();
    } catch (final InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new BufferStoreException("Store operation was interrupted");
    } catch (final ExecutionException e) {
      throw new BufferStoreException("Store operation failed", e.getCause());
    } catch (final Exception e) {
      throw new BufferStoreException("Store operation failed", e);
    }
  }

  protected void doRetrieve(final long offset, final ByteBuffer buffer) throws BufferStoreException {
    try {
      executorService.submit(new Callable<Integer>() {
        public Integer call() throws Exception {
          return fileChannel.read(buffer, offset);
        }
      }).get();
    } catch (final InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new BufferStoreException("Retrieve operation was interrupted");
    } catch (final ExecutionException e) {
      throw new BufferStoreException("Retrieve operation failed", e.getCause());
    }
  }

  protected void doTruncate(final long usedFileSize) throws IOException {
    // Only shrinks: a requested size at or above the current file size leaves the file alone.
    if (fileChannel.size() > usedFileSize) {
      try {
        // truncate file to the used size
        executorService.submit(new Callable<Object>() {
          public Object call() throws Exception {
            return fileChannel.truncate(usedFileSize);
          }
        }).get();
      } catch (final InterruptedException e) {
        Thread.currentThread().interrupt();
        throw new BufferStoreException("Retrieve operation was interrupted");
      } catch (final ExecutionException e) {
        throw new BufferStoreException("Retrieve operation failed", e.getCause());
      }
    }
  }

  @Override
  public void shutdown() throws BufferStoreException {
    super.shutdown();
    try {
      // Emptying and forcing the file before close discards the stored bytes on disk even if the
      // delete afterwards fails.
      fileChannel.truncate(0);
      fileChannel.force(true);
      fileChannel.close();
      randomAccessFile.close();
      getBufferFile().delete();
    } catch (final IOException e) {
      throw new BufferStoreException("Can't shut down", e);
    }
  }
}
