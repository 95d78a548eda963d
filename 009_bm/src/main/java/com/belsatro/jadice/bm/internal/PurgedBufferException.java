package com.belsatro.jadice.bm.internal;

/** Thrown by the {@link BufferManager} interface when a buffer has been purged. */
public class PurgedBufferException extends NoSuchBufferException {
  private static final long serialVersionUID = 1L;

  /** Standard constructor. */
  public PurgedBufferException(final BufferSequence sequence, final int index) {
    // Subclass of NoSuchBufferException, so handlers for missing buffers also receive purged ones.
    super("The buffer at index " + index + " of sequence " + sequence
        + " has been purged", sequence, index);
  }
}
