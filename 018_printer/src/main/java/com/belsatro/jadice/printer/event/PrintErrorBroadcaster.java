package com.belsatro.jadice.printer.event;

import com.belsatro.jadice.printer.AbstractPrinter;
import com.belsatro.util.log.Logger;
import com.belsatro.util.log.LoggerFactory;

import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The class <code>PrintErrorBroadcaster</code> notifies all given
 * {@link PrintErrorHandler}s if a {@link PrinterException} occurs during
 * printing. One default implementation called {@link DefaultPrintErrorHandler}
 * is provided which logs the error and notifies the error handler of the
 * printing instance, if it provides one.<br />
 * <br />
 * This class is used for global {@link PrinterException}s that couldn't be
 * handled in the printing class itself.
 * 
 */
public final class PrintErrorBroadcaster {

  /*
   * The default handler: logs the error and delegates to the printer's own
   * error handler.
   */
  private static final class DefaultPrintErrorHandler implements PrintErrorHandler {

    /**
     * pi must be non-null because it is dereferenced. The error is logged first, then forwarded to
     * the printer's own handler if it has one.
     */
    public void printerError(PrinterException e, AbstractPrinter pi,
        PrinterJob ps) {
      if (log.isErrorEnabled()) {
        log.error("An error occurred while printing: ", e);
      }

      PrintErrorHandler printerErrorHandler = pi.getErrorHandler();
      if (printerErrorHandler != null) {
        printerErrorHandler.printerError(e, pi, ps);
      }

    }

  }

  /*
   * The default logger for this class.
   */
  private static final Logger log = LoggerFactory.getLogger(PrintErrorBroadcaster.class);
  
  /*
   * The list of the available print error handler listeners.
   */
  private static final CopyOnWriteArrayList<PrintErrorHandler> errorHandlers;

  static {
    
    // The default handler is registered at class load, ahead of any added later, so it is notified
    // first.
    errorHandlers = new CopyOnWriteArrayList<PrintErrorHandler>();

    // add the implementation that calls the error handler of the printing
    // instance
    errorHandlers.add(new DefaultPrintErrorHandler());
  };

  /**
   * Prevent construction.
   */
  private PrintErrorBroadcaster() {
    // prevents instantiation
  }

  /**
   * Adds the specified print error handler to this broadcaster to receive print
   * error events.
   * 
   * @param printerErrorHandler
   *          the print error handler to add
   */
  public static void addPrintErrorHandler(
      PrintErrorHandler printerErrorHandler) {
    // sanity check
    if (printerErrorHandler == null) {
      return;
    }

    // A handler equal to one already registered is ignored, so each is notified once per error.
    if (!errorHandlers.contains(printerErrorHandler)) {
      errorHandlers.add(printerErrorHandler);
    }

  }

  /**
   * Returns the current number of error handler listener.
   * 
   * @return the current number of error handler listener.
   */
  public static int getPrintErrorHandlerCount() {
    // The count includes the default handler, so it is 1 when no handler has been added.
    return errorHandlers.size();
  }

  /**
   * Returns the list of error handler listener for this broadcaster.
   * 
   * @return a copy of the current list of print error handler listeners
   */
  public static List<PrintErrorHandler> getPrintErrorHandlers() {
    // return copy
    return (List<PrintErrorHandler>) errorHandlers.clone();
  }

  /**
   * Removes the specified print error handler from this broadcaster.
   * 
   * @param printerErrorHandler
   *          the print error handler to remove
   */
  public static void removeErrorHandler(PrintErrorHandler printerErrorHandler) {
    // sanity check
    if (printerErrorHandler == null) {
      return;
    }

    // Only the first equal entry is removed.
    if (errorHandlers.contains(printerErrorHandler)) {
      errorHandlers.remove(printerErrorHandler);
    }
  }

  /**
   * Notifies all registered {@link PrintErrorHandler}s about the given
   * {@link PrinterException}.
   * 
   * @param e
   *          the printer exception
   * @param printerInformation
   *          the printer on which the error occurred
   * @param job
   *          the printer job
   */
  public synchronized static void firePrinterError(PrinterException e,
      AbstractPrinter printerInformation, PrinterJob job) {

    // Notification iterates a snapshot, so handlers added or removed during it do not affect this
    // round. A handler that throws stops the ones after it.
    List<PrintErrorHandler> _printerErrorHandlers = getPrintErrorHandlers();

    for (PrintErrorHandler errorHandler : _printerErrorHandlers) {
      errorHandler.printerError(e, printerInformation, job);
    }
  }

}
