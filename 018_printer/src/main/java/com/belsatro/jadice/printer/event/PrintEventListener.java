package com.belsatro.jadice.printer.event;

import java.util.EventListener;

/**
 * A <code>PrintEventListener</code> receives notifications about
 * {@link PrintEvent}s, which indicate the state of a printing process.
 * @see PrintEvent
 */
public interface PrintEventListener extends EventListener {

  /**
   * Called when state of a printing process changes.
   * 
   * @param event
   *          a PrintEvent indicating the current change in state of a printing
   *          process
   * @see PrintEvent
   */
  void printStateChanged(PrintEvent event);

}
