/*
 * Wraps a SeekableInputStream so callers can close it without closing the underlying stream.
 * close() only logs at debug level, and every other overridden method forwards directly to the
 * wrapped instance. Position, byte order, bit offset, mark/reset and flush state therefore all
 * live in the delegate. Reads or seeks through the wrapper and through the delegate move the same
 * position. Whoever created the delegate keeps ownership and must close it.
 */
package com.belsatro.jadice.document.io;

import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.log.qualified.QualifiedLogger;

import java.io.IOException;
import java.nio.ByteOrder;

/**
 * A {@link SeekableInputStream} that does NOT pass the close() method to the
 * delegate stream. All other calls are delegated.
 */
public class UncloseableSeekableInputStream extends SeekableInputStream {
   private static final QualifiedLogger LOG = LoggerFactory.getQualifiedLogger(UncloseableSeekableInputStream.class);

   /**
    * The wrapped stream that holds all state; close() on this wrapper never reaches it.
    */
   private final SeekableInputStream delegate;

   /**
    * The delegate is stored as given, so the wrapper shares its position instead of holding a
    * separate one.
    */
   public UncloseableSeekableInputStream(final SeekableInputStream delegate) {
      this.delegate = delegate;
   }

   /**
    * Does <tt>not</tt> close the stream.
    */
   @Override
   public void close() throws IOException {
      // The guard avoids building the message when debug logging is off; repeated close() calls
      // change nothing.
      if (LOG.isDebugEnabled()) {
         LOG.debug("Attempt to close instance of " + getClass().getSimpleName() + ". Ignoring close().");
      }
   }

   // *******************************************************************
   // * Here is the delegation stuff below ...
   // *******************************************************************

   @Override
   public long getStreamPosition() throws IOException {
      return delegate.getStreamPosition();
   }

   @Override
   public long getSizeEstimate() {
      return delegate.getSizeEstimate();
   }

   @Override
   public long length() throws IOException {
      return delegate.length();
   }

   @Override
   public int read() throws IOException {
      return delegate.read();
   }

   @Override
   public int read(final byte[] b, final int offset, final int len) throws IOException {
      return delegate.read(b, offset, len);
   }

   @Override
   public void seek(final long pos) throws IOException {
      delegate.seek(pos);
   }

   @Override
   public void setByteOrder(final ByteOrder byteOrder) {
      delegate.setByteOrder(byteOrder);
   }

   @Override
   public ByteOrder getByteOrder() {
      return delegate.getByteOrder();
   }

   @Override
   public void setBitOffset(final int bitOffset) throws IOException {
      delegate.setBitOffset(bitOffset);
   }

   @Override
   public int getBitOffset() throws IOException {
      return delegate.getBitOffset();
   }

   @Override
   public void reset() throws IOException {
      delegate.reset();
   }

   /**
    * Forwarded like the rest, so this also resets the delegate for its other users.
    */
   @Override
   public void resetToInitialState() throws IOException {
      delegate.resetToInitialState();
   }

   @Override
   public void mark() {
      delegate.mark();
   }

   @Override
   public boolean isCached() {
      return delegate.isCached();
   }

   @Override
   public boolean isCachedFile() {
      return delegate.isCachedFile();
   }

   @Override
   public boolean isCachedMemory() {
      return delegate.isCachedMemory();
   }

   /**
    * Whatever flushBefore discards is discarded in the delegate itself, which affects every user
    * of that stream.
    */
   @Override
   public void flushBefore(final long pos) throws IOException {
      delegate.flushBefore(pos);
   }

   @Override
   public long getFlushedPosition() {
      return delegate.getFlushedPosition();
   }
}
