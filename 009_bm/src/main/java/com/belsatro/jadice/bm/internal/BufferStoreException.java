package com.belsatro.jadice.bm.internal;

/**
 * Thrown when something goes wrong in a
 * {@link com.belsatro.jadice.bm.internal.store.BufferStore}.
 */
public class BufferStoreException extends BufferManagerException {
  private static final long serialVersionUID = 1L;

  /** Standard constructor. */
  public BufferStoreException(final String message, final Throwable cause) {
    // Subclass of BufferManagerException, so handlers for that type also receive store failures.
    super(message, cause);
  }

  /** Standard constructor without cause. */
  public BufferStoreException(final String message) {
    super(message);
  }
}
