/*
 * Wraps another buffer store and XORs each buffer's bytes with a per-instance random pattern and
 * the bytes of the handle's hash code on the way in and out, passing every other call straight to
 * the delegate. Because XOR undoes itself, the same unScramble method serves both store and
 * retrieve. setBufferSize must run before any store or retrieve, since it creates the pattern
 * those calls index.
 */
package com.belsatro.jadice.bm.internal.store;

import com.belsatro.jadice.bm.internal.BufferHandle;
import com.belsatro.jadice.bm.internal.BufferStoreException;

import java.nio.ByteBuffer;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

/**
 * Delegates all calls after scrambling (or 'un-scrambling' respectively)
 * {@link ByteBuffer}s by xor'ing them with the hashCode and a fixed random
 * block.
 * <p>
 * The de-/scrambling process is in fact<br>
 * 
 * <pre>
 * bb(i) = b(i) ^ randomBb(i) ^ byteAt(i, handle.hashCode())
 * </pre>
 * 
 */
public class ScrambledBufferStore implements BufferStore {
  private final BufferStore delegate;
  private byte[] scramblingPattern;

  public ScrambledBufferStore(final BufferStore delegate)
      throws GeneralSecurityException {
    this.delegate = delegate;
  }

  @Override
  public void setBufferSize(final int bufferSize) throws BufferStoreException {
    delegate.setBufferSize(bufferSize);

    // Each call draws a fresh pattern, which then applies to all later store and retrieve calls;
    // the buffer's limit must not exceed this size.
    scramblingPattern = new byte[bufferSize];
    new SecureRandom().nextBytes(scramblingPattern);
  }

  @Override
  public StorageLevel getStorageLevel() {
    return delegate.getStorageLevel();
  }

  @Override
  public void store(BufferHandle handle, ByteBuffer buffer)
      throws BufferStoreException {
    delegate.store(handle, unScramble(handle, buffer));
  }

  /**
   * Produces a new buffer with the same capacity, position and limit, transforming every byte from
   * index zero up to the limit, not just from the position.
   */
  private ByteBuffer unScramble(BufferHandle handle, ByteBuffer buffer) {
    final ByteBuffer unscrambledBuffer = ByteBuffer
        .allocate(buffer.capacity());
    unscrambledBuffer.limit(buffer.limit());
    unscrambledBuffer.position(buffer.position());

    final int handleMask = handle.hashCode();
    int shiftBy = 0;

    final int limit = buffer.limit();
    for (int i = 0; i < limit; ++i, shiftBy += Byte.SIZE) {
      // Cycles through the hash code's four bytes: indices 0 to 3 use shifts 0, 8, 16, 24, and
      // index 4 wraps back to 0.
      if (shiftBy >= Integer.SIZE)
        shiftBy = 0;

      final byte original = buffer.get(i);
      final byte randomByte = scramblingPattern[i];
      final byte handleByte = (byte) (handleMask >> shiftBy);

      final byte delta = (byte) (original ^ handleByte ^ randomByte);
      unscrambledBuffer.put(i, delta);
    }

    return unscrambledBuffer;
  }

  @Override
  public ByteBuffer retrieve(BufferHandle handle) throws BufferStoreException {
    return unScramble(handle, delegate.retrieve(handle));
  }

  @Override
  public void purge(BufferHandle handle) throws BufferStoreException {
    delegate.purge(handle);
  }

  @Override
  public int getSize() {
    return delegate.getSize();
  }

  @Override
  public ByteBuffer allocateBuffer() {
    return delegate.allocateBuffer();
  }

  @Override
  public void shutdown() throws BufferStoreException {
    delegate.shutdown();
  }
}
