/*
 * Checks that EncryptedBufferStore, layered on a MemoryBufferStore, writes different ciphertext
 * when the same buffer is stored twice under one handle, and that retrieve still returns the plain
 * bytes.
 */
package com.belsatro.jadice.bm.internal.store;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;

import com.belsatro.jadice.bm.internal.simple.SimpleBufferHandle;

import java.nio.ByteBuffer;
import java.util.Arrays;

import org.junit.Test;

public class EncryptedBufferStoreTest {

  @Test
  public void storingTheSameDataAgainGivesOtherCiphertextAndReadsBack() throws Exception {
    final MemoryBufferStore memory = new MemoryBufferStore();
    final EncryptedBufferStore store = new EncryptedBufferStore(memory);
    store.setBufferSize(32);
    // The text is exactly 32 bytes long, matching the buffer size set above.
    final byte[] data = "the same 32 bytes of buffer data".getBytes("US-ASCII");
    final SimpleBufferHandle handle = new SimpleBufferHandle();

    store.store(handle, ByteBuffer.wrap(data.clone()));
    // Copying the payload bytes keeps the first ciphertext for comparison, whatever the second
    // store does to the handle.
    final byte[] first = ((ByteBuffer) handle.getStorePayload()).array().clone();
    store.store(handle, ByteBuffer.wrap(data.clone()));
    final byte[] second = ((ByteBuffer) handle.getStorePayload()).array().clone();

    assertFalse(Arrays.equals(first, second));
    final byte[] read = new byte[data.length];
    store.retrieve(handle).get(read);
    assertArrayEquals(data, read);
  }
}
