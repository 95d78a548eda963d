package com.belsatro.jadice.document.internal.codec.ccitt;

/**
 * This is the interface to implement for classes which are able to produce run data.
 * 
 */
public interface RunDataProducer
{
  /**
   * Start production.
   * 
   * @param receiver
   *        The receiver of the run length data.
   */
  public void startProduction(RunDataConsumer receiver);

  /**
   * Start production. This call allows to reuse the data provider for subsequent
   * calls.
   * 
   * @param receiver
   *        The consumer of the produced data.
   * @param startX
   *        The left index if the area to produce
   * @param startY
   *        The top index of the area to produce
   */
  public void startProduction(RunDataConsumer receiver, final int startX, final int startY);
}
