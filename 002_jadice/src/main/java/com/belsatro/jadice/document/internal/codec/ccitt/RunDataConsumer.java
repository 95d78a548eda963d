package com.belsatro.jadice.document.internal.codec.ccitt;

/**
 * This is the interface to implement by the receiver of data decoded to run lengths.
 * 
 */
public interface RunDataConsumer
{
  /**
   * Process the given runs.
   * 
   * @param y
   *        The line index.
   * @param elements
   *        The actual data.
   * @param elementCount
   *        The amount of significant elements in <code>elements</code>.
   */
  public void processRunData(int y, int[] elements, int elementCount);

  /**
   * Signals that the producer is done producing data.
   */
  public void runDataComplete();
}
