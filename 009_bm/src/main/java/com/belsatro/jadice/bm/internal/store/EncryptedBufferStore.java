package com.belsatro.jadice.bm.internal.store;

import com.belsatro.jadice.bm.internal.BufferHandle;
import com.belsatro.jadice.bm.internal.BufferStoreException;
import com.belsatro.jadice.bm.internal.simple.SimpleBufferHandle;

import java.nio.ByteBuffer;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * A {@link BufferStore} which applies symmetric encryption and decryption to all data buffers stored
 * and retrieved to/from an underlying {@link BufferStore}
 * 
 */
public class EncryptedBufferStore implements BufferStore {
  /**
   * The Initialization Vector used to initialize the cipher when it exposes no parameters, in order to
   * determine the IV length.
   */
  private static final byte[] DUMMY_IV = new byte[16];
  /**
   * With NoPadding, every input must be a whole number of blocks. store pads the data, and
   * setBufferSize checks the size.
   */
  private static final String CIPHER_SPEC = "AES/CBC/NoPadding";

  /**
   * The {@link Cipher} instances encrypting/decrypting the buffers
   */
  private final Queue<Cipher> cipherPool = new ConcurrentLinkedQueue<Cipher>();
  /**
   * The key is generated per instance and held only in memory. Data can be decrypted only by the
   * instance that stored it.
   */
  private SecretKey key;
  /**
   * The IV each buffer was encrypted with, kept per handle until the buffer is purged.
   */
  private final Map<BufferHandle, byte[]> ivs = new ConcurrentHashMap<BufferHandle, byte[]>();
  private final SecureRandom random = new SecureRandom();
  private int ivLength;
  private final BufferStore delegate;
  private String cipherTransformation;

  public EncryptedBufferStore(final BufferStore delegate) throws GeneralSecurityException {
    this.delegate = delegate;
    setCipherSpec(CIPHER_SPEC);
  }

  private void setCipherSpec(final String cipherTransformation) throws GeneralSecurityException {
    this.cipherTransformation = cipherTransformation;
    
    final KeyGenerator keyGen = KeyGenerator.getInstance("AES");
    keyGen.init(128);
    key = keyGen.generateKey();

    final Cipher cipher = Cipher.getInstance(this.cipherTransformation);

    // let the cipher generate an IV
    AlgorithmParameters parameters = cipher.getParameters();

    // if the cipher does not expose parameters (e.g. NoPadding and PKCS5 cipher), initialize the cipher
    // with a specific IV
    if (null == parameters) {
      cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(DUMMY_IV));
      parameters = cipher.getParameters();
    }

    // For AES/CBC this is the 16-byte block length.
    ivLength = parameters.getParameterSpec(IvParameterSpec.class).getIV().length;
  }

  public void setBufferSize(final int bufferSize) throws BufferStoreException {
    delegate.setBufferSize(bufferSize);
    
    try {
      final BufferHandle handle = new SimpleBufferHandle();
      // The throwaway handle only serves to obtain an initialized cipher whose block size can be
      // asked.
      final Cipher cipher = allocateCipher(handle, Cipher.ENCRYPT_MODE);
      try {
        final int blockSize = cipher.getBlockSize();
        // With 16-byte blocks, 4096 passes and 4100 (remainder 4) is rejected.
        if(bufferSize % blockSize != 0) {
          throw new BufferStoreException("Buffer size " + bufferSize + " is not a multiple of the Cipher block size (" + blockSize + " of cipher " + cipher.getAlgorithm());
        }
      } finally {
        releaseCipher(cipher);
      }
    } catch (final GeneralSecurityException e) {
      throw new BufferStoreException("Can't set block size", e);
    }
  }

  public StorageLevel getStorageLevel() {
    return delegate.getStorageLevel();
  }

  public void store(final BufferHandle handle, ByteBuffer cleartext) throws BufferStoreException {
    try {
      final Cipher cipher = allocateCipher(handle, Cipher.ENCRYPT_MODE);
      ByteBuffer buffer = cleartext;
      try {
        cleartext.rewind();
        final int blockSize = cipher.getBlockSize();
        if(blockSize > 0) {
          final int limit = cleartext.remaining();
          // Rounds up to whole blocks, e.g. limit 100 with block 16 gives 112.
          int paddedLimit = ((limit + blockSize - 1) / blockSize) * blockSize;
          
          if(limit != paddedLimit) {
            // we have to pad the buffer to the cipher's block size
            
            // if we can expand the limit without touching the data, re-use the existing buffer
            if(cleartext.capacity() >= paddedLimit) {
              // The bytes between the old limit and paddedLimit are whatever the buffer holds
              // there, and they are encrypted as padding.
              cleartext.limit(paddedLimit); 
            } else {
              // create a new buffer with the appropriate size
              buffer = ByteBuffer.allocate(paddedLimit); 
              // Copies the data from index 0 to the old limit; the padding bytes after it stay
              // zero.
              buffer.put(cleartext);
              buffer.rewind();
            }
          }
        }
        
        // From here on this buffer holds the ciphertext. doFinal leaves its position after the
        // written bytes, and the delegate is left to rewind it.
        cleartext = ByteBuffer.allocate(buffer.capacity());
        cipher.doFinal(buffer, cleartext);
        ivs.put(handle, cipher.getIV());
      } finally {
        releaseCipher(cipher);
      }
      delegate.store(handle, cleartext);
    } catch (final GeneralSecurityException e) {
      throw new BufferStoreException("Can't encrypt buffer", e);
    }
  }

  /**
   * A Cipher serves one operation at a time, so each call takes its own instance from the
   * concurrent pool. The pool grows to the highest number of concurrent operations.
   */
  private Cipher allocateCipher(final BufferHandle handle, final int mode) throws GeneralSecurityException {
    // get an existing cipher from the pool
    Cipher cipher = cipherPool.poll();
    if (null == cipher) {
      // there was none. create a new instance
      cipher = Cipher.getInstance(this.cipherTransformation);
    }

    // Encryption takes a fresh random IV, which store keeps for the handle; decryption uses the
    // IV the handle's buffer was stored with.
    byte[] iv = mode == Cipher.DECRYPT_MODE ? ivs.get(handle) : null;
    if (null == iv) {
      iv = new byte[ivLength];
      random.nextBytes(iv);
    }

    // (re-)initialize cipher for current buffer
    cipher.init(mode, key, new IvParameterSpec(iv));
    return cipher;
  }

  private void releaseCipher(final Cipher cipher) {
    // re-add the cipher to the pool
    cipherPool.add(cipher);
  }

  public ByteBuffer retrieve(final BufferHandle handle) throws BufferStoreException {
    final ByteBuffer ciphertext = delegate.retrieve(handle);

    try {
      final Cipher cipher = allocateCipher(handle, Cipher.DECRYPT_MODE);
      ByteBuffer cleartext;
      try {
        // A read-only buffer from the delegate (as MemoryBufferStore returns) cannot be decrypted
        // in place. Otherwise the plaintext overwrites the ciphertext through a duplicate sharing
        // its content.
        if (ciphertext.isReadOnly()) {
          cleartext = ByteBuffer.allocate(ciphertext.capacity());
        } else {
          cleartext = ciphertext.duplicate();
        }

        cipher.doFinal(ciphertext, cleartext);
        // The result has the delegate's buffer length, including any padding added in store.
        cleartext.rewind();
      } finally {
        releaseCipher(cipher);
      }

      return cleartext;
    } catch (final GeneralSecurityException e) {
      throw new BufferStoreException("Can't decrypt buffer", e);
    }
  }

  public void purge(final BufferHandle handle) throws BufferStoreException {
    delegate.purge(handle);
    ivs.remove(handle);
  }

  public int getSize() {
    return delegate.getSize();
  }

  public ByteBuffer allocateBuffer() {
    return delegate.allocateBuffer();
  }

  public void shutdown() throws BufferStoreException {
    delegate.shutdown();
    ivs.clear();
  }
}
