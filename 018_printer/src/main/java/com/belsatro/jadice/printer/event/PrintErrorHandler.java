package com.belsatro.jadice.printer.event;

import com.belsatro.jadice.printer.AbstractPrinter;

import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

/**
 * The {@link PrintErrorHandler} listens to errors occurred during printing.<br>
 * <br>
 * This handler instance will be used notifying global occurred
 * {@link PrinterException}s for printing instance.
 * 
 */
public interface PrintErrorHandler {

  /**
   * Called when a PrinterException occurs when a print job is running.
   * 
   * @param pe
   *          an PrinterException
   * @param printerInfo
   *          the printer information node that provides the printer
   * @param job
   *          the printer job
   */
  void printerError(final PrinterException pe,
      final AbstractPrinter printerInfo, final PrinterJob job);

}
