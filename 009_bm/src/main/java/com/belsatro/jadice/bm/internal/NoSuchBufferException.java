package com.belsatro.jadice.bm.internal;

/** Thrown by the {@link BufferManager} interface when a buffer does not exist. */
public class NoSuchBufferException extends BufferManagerException {
  private static final long serialVersionUID = 1L;

  private final BufferSequence sequence;
  private final int index;

  /** Standard constructor. */
  public NoSuchBufferException(final BufferSequence sequence, final int index) {
    // The message embeds the sequence's string form and the index.
    this("The buffer at index " + index + " of sequence " + sequence
        + " does not exist", sequence, index);
  }

  /**
   * Lets subclasses supply their own message while still recording the sequence and the index.
   */
  protected NoSuchBufferException(final String message,
      final BufferSequence sequence, final int index) {
    super(message);

    this.sequence = sequence;
    this.index = index;
  }

  public BufferSequence getSequence() {
    return sequence;
  }

  /**
   * Returns the index of the buffer that was being retrieved.
   *
   * @return the index of the buffer that was being retrieved
   */
  public int getIndex() {
    return index;
  }
}
