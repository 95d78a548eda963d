package com.belsatro.jadice.document.io;

import com.belsatro.util.log.Logger;
import com.belsatro.util.log.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.security.AccessController;
import java.security.PrivilegedExceptionAction;

import javax.imageio.stream.ImageOutputStream;

/**
 * Utility methods for IO.
 */
public class IOUtils
{

  public static final int DEFAULT_BUFFER_SIZE = 4096;
  
  private static final Logger LOG = LoggerFactory.getLogger(IOUtils.class);

  /**
   * Chunk size for operations that just slurp streams.
   */
  public static final int COPY_CHUNK_SIZE = 64 * 1024;
  
  
  /**
   * Process-wide default for wrap(InputStream). With false, non-seekable input is held in memory
   * unless a caller passes true.
   */
  private static boolean tryFileCaching = false;



  /**
   * Copies the contents of the given {@link InputStream} into the given
   * {@link OutputStream}. Neither stream is closed.
   * 
   * @param in
   *          the stream to read from
   * @param out
   *          the stream to write to
   * 
   * @return the number of bytes copied (on exit)
   * 
   * @throws IOException
   *           if anything goes wrong
   */
  public static long copy(final InputStream in, final OutputStream out)
    throws IOException
  {
    return copy(in, out, DEFAULT_BUFFER_SIZE);
  }


  /**
   * Copies the contents of the given {@link InputStream} into the given
   * {@link OutputStream}. Neither stream is closed.
   * 
   * @param in
   *          the stream to read from
   * @param out
   *          the stream to write to
   * @param bufferSize
   *          the size for a temporary buffer
   * 
   * @return the number of bytes copied (on exit)
   * 
   * @throws IOException
   *           if anything goes wrong
   */
  public static long copy(final InputStream in, final OutputStream out, final int bufferSize)
    throws IOException
  {
    // Loops until read returns -1; a read of 0 just loops again.
    long total = 0;
    final byte[] buffer = new byte[bufferSize];
    int bytesRead;
    while ((bytesRead = in.read(buffer)) >= 0)
    {
      total += bytesRead;
      out.write(buffer, 0, bytesRead);
    }
    return total;
  }


  /**
   * Copies the given {@link InputStream} into the given
   * {@link OutputStream}. Both streams are closed afterwards.
   * 
   * @param in
   *          the stream to read from
   * @param out
   *          the stream to write to
   * 
   * @throws IOException
   *           if anything goes wrong
   */
  public static void copyAndClose(final InputStream in, final OutputStream out)
    throws IOException
  {
    // The nested finally closes out even when in.close() throws. By Java finally semantics, an
    // exception from a close replaces one thrown by copy.
    try
    {
      copy(in, out);
    }
    finally
    {
      try
      {
        in.close();
      }
      finally
      {
        out.close();
      }
    }
  }


  /**
   * Completely consumes the given {@link InputStream}, silently discarding its
   * contents.
   * 
   * @param in
   *          the stream to read from
   * 
   * @throws IOException
   *           if anything goes wrong
   */
  public static void discardStream(final InputStream in)
    throws IOException
  {
    // Reads in 64 KiB chunks until -1 and drops the contents.
    final byte[] buffer = new byte[COPY_CHUNK_SIZE];
    //noinspection StatementWithEmptyBody
    while (in.read(buffer) >= 0)
    { /* read */}
  }


  /**
   * Deletes a file or directory recursively. If the file is a directory, all
   * its contained files and directories are deleted as well.
   * 
   * @param file
   *          the File to delete
   */
  public static void deleteRecursively(final File file)
  {
    // Children go first, because File.delete fails on a non-empty directory. The delete result is
    // ignored, so a file that cannot be removed keeps its parents in place without any error.
    if (file.isDirectory())
    {
      final File[] deletees = file.listFiles();
      for (final File deletee : deletees != null ? deletees : new File[0])
      {
        deleteRecursively(deletee);
      }
    }

    //noinspection ResultOfMethodCallIgnored
    file.delete();
  }


  /**
   * Deletes all files and directories residing under a directory recursively.
   * If the file is a directory, all its contained files and directories are
   * deleted as well. The file itself, stays untouched.
   * 
   * @param file
   *          the File to delete
   */
  public static void deleteAllBelow(final File file)
  {
    // Same walk as deleteRecursively but file itself is kept; a non-directory argument is left
    // alone.
    if (file.isDirectory())
    {
      final File[] deletees = file.listFiles();
      for (final File deletee : deletees != null ? deletees : new File[0])
      {
        deleteRecursively(deletee);
      }
    }
  }


  /**
   * Copy a stream by pulling all data from <code>source</code> and writing
   * it into <code>target</code>.
   * 
   * @param source
   *          the source where we read data from
   * @param target
   *          the target, into which we write data
   */
  public static void copyStream(final SeekableInputStream source, final ImageOutputStream target)
    throws IOException
  {
    int offset = 0;
    final byte[] buf = new byte[COPY_CHUNK_SIZE];
    int count;
    // Stops on the first read returning 0 or -1.
    while ((count = source.read(buf)) > 0)
    {
      target.write(buf, offset, count);
    }
  }


  /**
   * Slurp the contents of the given {@link InputStream} synchronously.
   * 
   * @param in
   *          the stream to consume
   */
  public static void drainSynchronously(final InputStream in)
  {
    StreamSlurper.slurpSynchronously(in);
  }


  /**
   * Slurp the contents of the given {@link InputStream} asynchronously.<br>
   * If you can, use
   * {@link #drainSynchronously(java.io.InputStream)} instead.<br>
   * <b>Caution:</b> this is <i>not</i> a transparent operation, since the
   * given stream must be considered being <i>consumed</i> now, even if the
   * contents still have to be read.
   * 
   * @param in
   *          the stream to consume.
   */
  public static void drainAsynchronously(final InputStream in)
  {
    // After this call in counts as consumed, and the caller must not read from it.
    StreamSlurper.slurpAsynchronously(in);
  }


  /**
   * Transforms a plain {@link InputStream} into a {@link SeekableInputStream}.
   * The given stream is not modified but rather wrapped inside a
   * SeekableInputStream.
   * 
   * <br>
   * 
   * If the inputStream is already a SeekableInputStream it is returned
   * immediately. If the inputStream is not seekable the returned stream
   * contains a mirror of the underlying inputStream's data.
   * 
   * @param inputStream
   *          The plain InputStream to transform.
   * 
   * @return The resulting seekable stream.
   */
  public static final SeekableInputStream wrap(final InputStream inputStream)
    throws IOException
  {
    return wrap(inputStream, isTryFileCaching());
  }


  /**
   * Transforms a plain {@link InputStream} into a {@link SeekableInputStream}.
   * The given stream is not modified but rather wrapped inside a
   * SeekableInputStream.
   * 
   * <br>
   * 
   * If the inputStream is already a SeekableInputStream it is returned
   * immediately. If the inputStream is not seekable the returned stream
   * contains a mirror of the underlying inputStream's data.
   * 
   * @param inputStream
   *          The plain InputStream to transform.
   * @param useFileCaching
   *          Should caching in a file be used if {@link InputStream} can't be
   *          read randomly.
   * 
   * @return The resulting seekable stream.
   */
  public static final SeekableInputStream wrap(final InputStream inputStream, final boolean useFileCaching)
    throws IOException
  {

    if (inputStream == null)
    {
      throw new IllegalArgumentException("inputStream must not be null");
    }

    // We are done if inputStream is already seekable.
    if (inputStream instanceof SeekableInputStream)
    {
      return (SeekableInputStream) inputStream;
    }

    // Preference order is BufferManager, then temporary file, then memory. Each helper returns
    // null instead of throwing, so a failure falls through to the next.
    if (useFileCaching)
    {
      // Try a BufferManager-backed stream
      final SeekableInputStream result = tryCreateBufferManagerStream(inputStream);
      if (null != result)
      {
        return result;
      }

      // File caching
      final SeekableInputStream fbStream = tryCreateFileBufferedStream(inputStream);
      if (null != fbStream)
      {
        return fbStream;
      }
    }

    // Nothing else works. We have to use memory to keep the original input.
    if (LOG.isDebugEnabled())
    {
      LOG.debug("InputStream is not seekable - buffering data in memory.");
    }
    // Reached when caching is off or both cached variants returned null.
    return new MemoryInputStream(inputStream, 20000);
  }


  private static SeekableInputStream tryCreateFileBufferedStream(final InputStream inputStream)
  {
    try
    {
      // doPrivileged runs the action with this class's own permissions. Checked exceptions from
      // run arrive wrapped in PrivilegedActionException and end in the generic handler.
      final SeekableInputStream result = AccessController.doPrivileged(new PrivilegedExceptionAction<SeekableInputStream>()
      {
        @Override
        public SeekableInputStream run()
          throws Exception
        {
          return new FileCacheInputStream(inputStream);
        }
      });

      if (LOG.isDebugEnabled())
      {
        LOG.debug("InputStream is not seekable - buffering data in temp. file.");
      }

      return result;
    }
    catch (SecurityException se)
    {
      if (LOG.isDebugEnabled())
      {
        LOG.debug("Can't buffer input stream into file, because security settings do not allow local file access.");
      }
    }
    catch (Exception ex)
    {
      if (LOG.isDebugEnabled())
      {
        LOG.debug("Can't buffer input stream into file.", ex);
      }
    }
    return null;
  }


  /**
   * The factory is loaded by name through reflection, so there is no compile-time dependency on
   * it. When it is absent, ClassNotFoundException reaches the Exception handler and null is
   * returned.
   */
  private static SeekableInputStream tryCreateBufferManagerStream(final InputStream inputStream)
  {
    try
    {
      final SeekableInputStream result = AccessController.doPrivileged(new PrivilegedExceptionAction<SeekableInputStream>()
      {
        @Override
        public SeekableInputStream run()
          throws Exception
        {
          final Class<?> factoryClazz = Class.forName("com.belsatro.jadice.bm.internal.io.BufferManagerInputStreamFactory");
          if (null == factoryClazz)
          {
            if (LOG.isDebugEnabled())
            {
              LOG.debug("Cannot use BufferManagerInputStream: " + "com.belsatro.jadice.bm.internal.io.BufferManagerInputStreamFactory not found");
            }
            return null;
          }

          final Method storeMethod = factoryClazz.getMethod("createBufferManagerInputStream", InputStream.class);
          if (null == storeMethod)
          {
            if (LOG.isDebugEnabled())
            {
              LOG.debug("Cannot use BufferManagerInputStream: " + "Method createBufferManagerInputStream(...) not found");
            }
            return null;
          }

          // Static method, hence null as receiver. A failure inside the factory arrives as
          // InvocationTargetException and is handled below.
          return (SeekableInputStream) storeMethod.invoke(null, inputStream);
        }
      });

      if (LOG.isDebugEnabled())
      {
        LOG.debug("Buffering data in BufferManager.");
      }

      return result;
    }
    catch (SecurityException se)
    {
      if (LOG.isDebugEnabled())
      {
        LOG.debug("Cannot use BufferManagerInputStream, because security settings do not allow local file access.");
      }
      return null;
    }
    catch (LinkageError e)
    {
      if (LOG.isDebugEnabled())
      {
        LOG.debug("Cannot use BufferManagerInputStream. " + "BufferManager incompatible class problems or an error while initialisation.");
      }
      return null;
    }
    catch (Exception ex)
    {
      if (LOG.isDebugEnabled())
      {
        LOG.debug("Cannot use BufferManagerInputStream", ex);
      }
      return null;
    }
  }


  /**
   * Use file caching/buffering of non-seekable {@link InputStream}. If
   * <code>true</code> the {@link IOUtils#wrap(java.io.InputStream)} methods
   * will try to keep the original input in a temporary file if the given
   * {@link InputStream} cannot be read randomly.
   * 
   * @param tryFileCaching
   *          <code>true</code> for trying to use a file; <code>false</code> for
   *          not allowing file usage.
   */
  public static void setTryFileCaching(final boolean tryFileCaching)
  {
    // Global switch that affects every later wrap(InputStream) call in the JVM.
    IOUtils.tryFileCaching = tryFileCaching;
  }


  public static boolean isTryFileCaching()
  {
    return tryFileCaching;
  }
}
