package com.belsatro.jadice.document.io;

import com.belsatro.util.log.LoggerFactory;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * A file-backed stream that copies the source into a cache file only as far as reads need, plus a
 * read-ahead, so that seeking backwards never touches the source again.
 */
public class FileCacheInputStream extends SeekableInputStream {
  /**
   * Holds weak references to open streams and closes them at JVM exit. Weak references keep
   * registration from stopping a stream from being collected and finalized.
   */
  private static final class ShutdownHook extends Thread {
    private static final ShutdownHook INSTANCE;

    static {
      ShutdownHook inst = new ShutdownHook();
      try {
        Runtime.getRuntime().addShutdownHook(inst);
      } catch (SecurityException e) {
        LoggerFactory.getLogger(FileCacheInputStream.class)
            .error("failed to register temporary file removal shutdown hook." +
                " Temporary files may remain after termination of the application", e);

        // Without a registered hook, INSTANCE stays null and add/remove do nothing; deleteOnExit
        // is then the only exit cleanup.
        inst = null;
      }
      INSTANCE = inst;
    }

    private final Queue<WeakReference<FileCacheInputStream>> closeOnExitQueue = new ConcurrentLinkedQueue<WeakReference<FileCacheInputStream>>();
    private final ReferenceQueue<FileCacheInputStream> referenceQueue = new ReferenceQueue<FileCacheInputStream>();

    public ShutdownHook() {
    }

    public static void add(FileCacheInputStream inst) {
      final ShutdownHook instance = INSTANCE;
      if (instance == null) return;

      // References cleared by the collector are put on referenceQueue, and removeOutdated purges
      // them on each add so the queue does not grow without bound.
      instance.closeOnExitQueue.add(new WeakReference<FileCacheInputStream>(inst, instance.referenceQueue));
      instance.removeOutdated();
    }

    public static void remove(FileCacheInputStream inst) {
      final ShutdownHook instance = INSTANCE;
      if (instance == null) return;

      // Matches by identity and removes only the first entry for this stream.
      final Iterator<?> i = instance.closeOnExitQueue.iterator();
      while (i.hasNext()) {
        final WeakReference<?> ref = (WeakReference<?>) i.next();
        final FileCacheInputStream stream = (FileCacheInputStream) ref.get();
        if (stream == inst) {
          i.remove();
          return;
        }
      }
    }

    private void removeOutdated() {
      Reference<? extends FileCacheInputStream> ref;
      while ((ref = referenceQueue.poll()) != null) {
        closeOnExitQueue.remove(ref);
      }
    }

    @Override
    public void run() {
      FileCacheInputStream next;
      while ((next = next()) != null) {
        try {
          // Passing false skips ShutdownHook.remove, because next() has already polled this entry.
          // Throwables are swallowed so one failing stream does not stop the others from closing.
          next.doClose(false);
        } catch (Throwable t) {
        }
      }
    }

    /**
     * Skips references whose stream was already collected; returns null only once the queue is
     * empty.
     */
    private FileCacheInputStream next() {
      while (true) {
        final WeakReference<FileCacheInputStream> ref = closeOnExitQueue.poll();
        if (ref == null) return null;
        else {
          final FileCacheInputStream ret = ref.get();
          if (ret != null) return ret;
        }
      }
    }
  }

  private static final String CACHE_FILE_NAME_PREFIX = "jadice-stream-cache";

  private static boolean deleteStaleCacheFiles = false;
  private static int cacheFileTimeToLiveSeconds = -1;
  private static int defaultReadAhead = 16384;
  private InputStream sourceStream;
  private final RandomAccessFile cacheRandomAccessFile;

  private long partialStreamPosition;
  private long bufferedPortion;
  private final File cacheFile;
  private final boolean removeOnExitOrClose;
  private final int readAhead;
  private static String defaultCachePath;

  /**
   * @param is the stream to cache in a temporary file
   * @throws IOException
   */
  public FileCacheInputStream(final InputStream is) throws IOException {
    this(is, null, true);
  }

  /**
   * @param is the stream to cache in a temporary file
   * @param cacheFile the file to use as cache. If <code>null</code>, a temporary file is created. A file handed in must 
   * either not exist or be writable and of length 0. If a directory is handed in, a temporary file is created within it.
   * @param removeOnExitOrClose if <code>true</code> remove the temporary file if the JVM exits, or if {@link #close()}
   * is called.
   * @throws IOException
   */
  public FileCacheInputStream(final InputStream is, final File cacheFile, final boolean removeOnExitOrClose) throws IOException {
    this(is, cacheFile, removeOnExitOrClose, getDefaultReadAhead());
  }
  
  /**
   * @param sourceStream the stream to cache in a temporary file
   * @param cacheFile the file to use as cache. If <code>null</code>, a temporary file is created. A file handed in must 
   * either not exist or be writable and of length 0. If a directory is handed in, a temporary file is created within it.
   * @param removeOnExitOrClose if <code>true</code> remove the temporary file if the JVM exits, or if {@link #close()}
   * is called.
   * @param readAhead the number of bytes that should be read from the source input stream when reading from the 
   * cache file
   * @throws IOException
   */
  public FileCacheInputStream(final InputStream sourceStream, File cacheFile, final boolean removeOnExitOrClose, final int readAhead) throws IOException {
    if (sourceStream == null) throw new IllegalArgumentException("is must not be null");

    if (null == cacheFile) {
      try {
        // The default path is used only if it is a writable directory; otherwise, or on a
        // SecurityException, the system temp directory is used.
        if(null != getDefaultCachePath()) {
          final File cacheDir = new File(getDefaultCachePath());
          if(cacheDir.isDirectory() && cacheDir.canWrite()) {
            cacheFile = File.createTempFile(CACHE_FILE_NAME_PREFIX, null, cacheDir);
          }
        }
      } catch (SecurityException ignore) { }
      if(null == cacheFile) {
        cacheFile = File.createTempFile(CACHE_FILE_NAME_PREFIX, null);
      }
    } else if(cacheFile.exists()) {
      if(cacheFile.isFile()) {
        if(cacheFile.length() > 0) {
          throw new IllegalArgumentException("The cache file "+cacheFile+" already exists and is not empty");
        }
      } else {
        // if a directory is handed in we create a new temp file within this directory
        cacheFile = File.createTempFile(CACHE_FILE_NAME_PREFIX, null, cacheFile);
      }
      // A path that does not exist is accepted as given; the "rw" RandomAccessFile below creates
      // it.
      if (! cacheFile.canWrite()) throw new IllegalArgumentException("Can't write the cache file "+cacheFile);
    }
    this.cacheFile = cacheFile;
    this.removeOnExitOrClose = removeOnExitOrClose;
    this.readAhead = readAhead;

    // Exit cleanup is registered before the file is opened, so a failure when opening still leaves
    // the file scheduled for deletion.
    ensureFileRemoval();
    removeOveragedTempFiles();

    this.cacheRandomAccessFile = new RandomAccessFile(this.cacheFile, "rw");
    this.sourceStream = sourceStream;
  }

  private void removeOveragedTempFiles() {
    if (isDeleteStaleCacheFiles()) {
      try {
        File currentFileDir = cacheFile.getParentFile();
        if (currentFileDir != null && currentFileDir.isDirectory()) {
          File[] otherTempFiles = currentFileDir.listFiles(new FilenameFilter() {
            public boolean accept(final File dir, final String name) {
              return name != null && name.startsWith(CACHE_FILE_NAME_PREFIX);
            }
          });
          if (otherTempFiles != null) {
            final long now = System.currentTimeMillis();
            // Negative values count as 0. Starting with 1L keeps the product in long arithmetic.
            // Each second adds 1000 ms, so 3600 gives 3,600,000 ms.
            final long delta = 1L * Math.max(0, getCacheFileTimeToLiveSeconds()) * 1000L;
            for (int i=0; i<otherTempFiles.length; i++) {
              try {
                if (otherTempFiles[i].lastModified()+delta <= now) {
                  otherTempFiles[i].delete();
                }
              } catch (SecurityException ignore) { }
            }
          }
        }
      } catch (Throwable ignore) { }
    }
  }

  private void ensureFileRemoval() {
    if (removeOnExitOrClose) {
      cacheFile.deleteOnExit();
      ShutdownHook.add(this);
    }
  }

  /**
   * Returns the length of the cache file in Bytes once the source stream has been read
   * completely, otherwise -1.
   */
  public long length() throws IOException {
    // sourceStream becomes null once the source hits end of stream, and only then is the cache
    // file length the full length.
    if (sourceStream==null) return cacheRandomAccessFile.length();
    return -1L;
  }

  public int read() throws IOException {
    final byte[] buff = { 0 };
    final int cnt = read(buff, 0, 1);
    // Masking maps the signed byte to 0..255, keeping -1 for end of stream only.
    if (cnt < 1) return -1;
    else return buff[0] & 0xff;
  }

  /**
   * {@inheritDoc}
   */
  public long getStreamPosition() throws IOException {
    checkClosed();
    return partialStreamPosition;
  }

  /**
   * {@inheritDoc}
   */
  public void seek(final long pos) throws IOException {
    checkClosed();
    // Positions past the cached data are allowed; read fills the gap from the source on demand.
    if (pos < flushedPos) throw new IndexOutOfBoundsException("pos < flushedPos!");
    bitOffset = 0;
    partialStreamPosition = pos;
  }

  /**
   * {@inheritDoc}
   *
   * Closes the underlying file and possibly the source InputStream.
   */
  public void close() throws IOException {
    doClose(removeOnExitOrClose);
  }

  /**
   * removeFromShutdownHook is true only on an explicit close, which must deregister from the hook.
   * The cache file is deleted whenever removeOnExitOrClose is set.
   */
  private void doClose(final boolean removeFromShutdownHook) throws IOException {
    super.close();
    if (null != sourceStream) {
      sourceStream.close();
    }
    sourceStream = null;
    if (null != cacheRandomAccessFile) {
      cacheRandomAccessFile.close();
    }

    if (removeFromShutdownHook) {
      ShutdownHook.remove(this);
    }

    if (removeOnExitOrClose && cacheFile != null) {
      cacheFile.delete();
    }
  }

  /**
   * {@inheritDoc}
   */
  public int read(final byte[] b, final int off, final int len) throws IOException {
    // The off+len < 0 check catches int overflow of the sum.
    if(off < 0 || len < 0 || off+len > b.length || off+len < 0){
      throw new IndexOutOfBoundsException();
    }
    if (len == 0) {
      //A call to read(b, 0, 0) has to return immediately!
      return 0;
    }
    checkClosed();
    int ret;
    synchronized (this) {
      // The source is read in 10 KiB chunks until the cache reaches needed + readAhead. For
      // example, at position 0 with len 100 and readAhead 16384, the target is 16484, so two full
      // chunks fill 20480 bytes.
      final long needed = partialStreamPosition + len;
      if (bufferedPortion < needed && null != sourceStream) {
        cacheRandomAccessFile.seek(bufferedPortion);
        final byte[] buf = new byte[10 * 1024];
        while (bufferedPortion < needed + readAhead){
          final int  remaining = sourceStream.read(buf);
          if (remaining < 0) {
            // Closing and nulling the source at end of stream stops further copying and makes
            // length() valid.
            sourceStream.close();
            sourceStream = null;
            break;
          }
          cacheRandomAccessFile.write(buf, 0, remaining);
          bufferedPortion += remaining;
        }
      }
      cacheRandomAccessFile.seek(partialStreamPosition);
      // The read may return fewer than len bytes, or -1 past the cached end. The position advances
      // only by a positive count.
      ret = cacheRandomAccessFile.read(b, off, len);
      if(ret > 0) {
        partialStreamPosition += ret;
      }
    }
    bitOffset = 0;
    return ret;
  }

  /**
   * {@inheritDoc}
   */
  public int read(final byte[] b) throws IOException {
    return read(b, 0, b.length);
  }

  @Override
  protected void finalize() throws Throwable {
    // Closing here removes the cache file of a stream that was dropped without being closed, which
    // the weak references allow.
    close();
    super.finalize();
  }

  public boolean isCached() {
    return true;
  }

  public boolean isCachedFile() {
    return true;
  }

  public boolean isCachedMemory() {
    return false;
  }

  public long getSizeEstimate() {
    // This is a fixed value, independent of the actual cache file size.
    return 1024;
  }

  /**
   * Enables or disables the removing of stale cache files in the same directory
   * as the cache file of the instance being created right now. The cache
   * mechanism does normally create the cache file as a temporary file. Those
   * files should be deleted after usage. The {@link java.io.File#deleteOnExit()}
   * method provides a convenient usecase of guaranteeing this if the JVM
   * stops normaly. But for some reason unexpected the JVM may die without being
   * able to remove those temporary files. In this case they would remain on the
   * systems disk until removed by some other means. Such a guaranty can only
   * be made by a a check on creation of the instance. The check is a test for
   * all temporary cache files in the same directory and if the 
   * {@link #getCacheFileTimeToLiveSeconds()} is reached or exeeded, those files
   * will be removed. The check is disabled per default.
   * 
   * 
   */
  public static void setDeleteStaleCacheFiles(boolean deleteStaleCacheFiles) {
    FileCacheInputStream.deleteStaleCacheFiles = deleteStaleCacheFiles;
  }

  /**
   * If true, the check for removing otherwise forgotten cache files in the same
   * directory of this instance will be performed on creation time of this
   * instance. For further details you may like to read the documentation of
   * {@link #setDeleteStaleCacheFiles(boolean)}. The default value is false.
   * 
   */
  public static boolean isDeleteStaleCacheFiles() {
    return deleteStaleCacheFiles;
  }

  /**
   * Set the maximum live time of cache files as back-off time the deleteStaleCacheFile task should match.
   * The default value is -1. Values below zero are treated as zero by the deleteStaleCacheFile task.
   * 
   * @see #setDeleteStaleCacheFiles(boolean)
   * 
   * 
   */
  public static void setCacheFileTimeToLiveSeconds(int cacheFileTimeToLiveSeconds) {
    FileCacheInputStream.cacheFileTimeToLiveSeconds = cacheFileTimeToLiveSeconds;
  }

  /**
   * The back-off time the deleteStaleCacheFile task should match.
   * 
   * @see #setCacheFileTimeToLiveSeconds(int)
   * 
   * 
   */
  public static int getCacheFileTimeToLiveSeconds() {
    return cacheFileTimeToLiveSeconds;
  }

    /**
     * Sets the number of bytes that should be read from the underlying source stream when reading.
     * The default is 16384 bytes.
     * 
     * 
     * @param defaultReadAhead the default number of bytes to read ahead from the source stream
     */
    public static void setDefaultReadAhead(int defaultReadAhead) {
        FileCacheInputStream.defaultReadAhead = defaultReadAhead;
    }

    /**
     * Gets the number of bytes that should be read from the underlying source stream when reading. The default is 16384 bytes.
     * 
     * 
     * @return the default number of bytes to read ahead from the source stream
     */
    public static int getDefaultReadAhead() {
        return defaultReadAhead;
    }

  /**
   * The default cache path for cache files which are not handed in as a concrete file or
   * directory.
   * 
   * @param defaultCachePath an absolute path to a writeable directory or <code>null</code> to indicate the java implicite temp dir.
   */
  public static void setDefaultCachePath(String defaultCachePath) {
    FileCacheInputStream.defaultCachePath = defaultCachePath;
  }

  /**
   * @return the default cache path or <code>null</code> if not set
   * @see #setDefaultCachePath(String)
   */
  public static String getDefaultCachePath() {
    return defaultCachePath;
  }
  
}
