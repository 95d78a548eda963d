package com.belsatro.jadice.bm.internal;

import java.io.IOException;

/** Generic exception thrown by the {@link BufferManager} interface. */
public class BufferManagerException extends IOException {
  /**
   * Extends IOException, so handlers for IOException also catch buffer manager failures.
   */
  public BufferManagerException(final String message) {
    super(message);
  }

  public BufferManagerException(final String message, final Throwable e) {
    super(message, e);
  }

  private static final long serialVersionUID = 1L;
}
