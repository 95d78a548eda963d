package com.belsatro.jadice.printer;

import com.belsatro.jadice.document.JadiceException;
import com.belsatro.jadice.printer.internal.PrintQueue;
import com.belsatro.util.log.Logger;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.log.qualified.QualifiedLogger;

import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;

/**
 * The <tt>PrintManager</tt> is the central entry point for all printing
 * activities. The document content to print must be provided as document
 * object <code>com.belsatro.jadice.document.Document</code> with all its pages.
 * 
 * Print jobs configured for asynchronous printing are handed over to the
 * print queue; all others are printed directly.
 * 
 * If a print dialog is provided by the client, it is shown before printing.
 */
public class PrintManager {

  /*
   * Dedicated logger for this class.
   */
  private static final QualifiedLogger LOG = LoggerFactory
      .getQualifiedLogger(PrintManager.class);

  /**
   * Prevent construction.
   */
  private PrintManager() {
    //
  }

  /**
   * Starts a print job for an {@link AbstractPrinter} instance using the settings of the
   * {@link AbstractPrinter}.
   * 
   * @param printer
   *          The already prepared printer instance which shall be started.
   */
  public synchronized static void executePrintJob(final AbstractPrinter printer) {
    // A null printer fails here, before its configuration is read.
    if (printer == null) {
      throw new NullPointerException("printer must not be null.");
    }
    final PrintJobConfiguration printConfig = printer
        .getPrintJobConfiguration();
    // A missing document or a document without pages only logs an error. No task is created and
    // nothing is thrown.
    if (null == printConfig.getDocument()
        || printConfig.getDocument().getPages().isEmpty()) {
      if (LOG.isErrorEnabled()) {
        LOG.error(PrinterLogMessages.PRINTER_NO_DOCUMENT_TO_PRINT);
      }
    } else {
      if (LOG.isDebugEnabled()) {
        LOG.debug("Preparing print job");
      }
      // No dialog is passed. If the configuration asks for one, PrintTask clears its
      // showPrintDialog flag and logs a warning.
      startJob(printer, null);
    }
  }

  /**
   * Executes the print job for a given PrintJobConfiguration without a print
   * dialog.
   * 
   * @param printConfig
   *          the print job configuration describing the printing instructions
   */
  public synchronized static void executePrintJob(
      final PrintJobConfiguration printConfig) {
    // A null dialog has the same effect as in the printer overload: a configuration asking for a
    // dialog gets that flag cleared.
    executePrintJob(printConfig, null);
  }

  /**
   * Starts a print job for a {@link PrintJobConfiguration}. Depending on the
   * setting of {@link PrintJobConfiguration#isShowPrintDialog()}, the given
   * print dialog is shown prior to printing.
   * 
   * @param printConfig
   *          the print job configuration describing the printing instructions
   * @param printDialog
   *          the dialog to be shown for this print job, if the configuration
   *          requires it. It may be modal or non-modal.
   */
  public synchronized static void executePrintJob(
      final PrintJobConfiguration printConfig,
      final AbstractPrintDialog printDialog) {
    // This is the same empty-document check as the printer overload. Here it returns early instead
    // of branching.
    if (null == printConfig.getDocument()
        || printConfig.getDocument().getPages().isEmpty()) {
      if (LOG.isErrorEnabled()) {
        LOG.error(PrinterLogMessages.PRINTER_NO_DOCUMENT_TO_PRINT);
      }
      return;
    }
    if (LOG.isDebugEnabled()) {
      LOG.debug("Preparing print job");
    }
    try {
      AbstractPrinter printer = null;

      // The dialog's printer is used only when the configuration asks for a dialog and one was
      // given. Otherwise a new Printer is built, which throws IllegalStateException when no print
      // service exists; that exception is not caught below.
      if (printConfig.isShowPrintDialog() && printDialog != null) {
        // the dialog provides the printer; it handles cancelling itself
        printer = printDialog.getPrinter();
      } else {
        // no dialog requested or available, so create the printer directly
        printer = new Printer(printConfig);
      }

      // The dialog is passed even when it will not be shown. PrintTask keeps it only if the
      // configuration asks for a dialog.
      startJob(printer, printDialog);
    } catch (final JadiceException e) {
      if (LOG.isFatalEnabled()) {
        LOG.fatal(e.getMessageID(), e);
      }
    }
  }
  
  /**
   * Starts the print job task using the given printer. This should happen only
   * from printer helper "executePrintJob(...)"!
   * 
   * @param printer
   *          Printer helper which holds all information and data for print
   *          request.
   * @param dialog
   *          the print dialog, may be <code>null</code>
   */
  private static void startJob(final AbstractPrinter printer, AbstractPrintDialog dialog) {
    // The task runs on the calling thread until it prints, enqueues or shows a non-modal dialog.
    // Because executePrintJob is synchronized on the class, a modal dialog or a synchronous print
    // holds the PrintManager lock until it ends.
    new PrintTask(printer, dialog).start();
  }

  /**
   * Represents a print task which tracks the state of a single print request,
   * including an optional print dialog.
   */
  private static final class PrintTask {

    private static final Logger log = LoggerFactory
        .getLogger(PrintTask.class);

    /**
     * The print dialog to show, if any.
     */
    protected AbstractPrintDialog dialog;

    /**
     * Printer helper which holds all information and data for print request.<br>
     * <br>
     * This instance must be set up not <code>null</code>!
     */
    protected AbstractPrinter printer;

    /**
     * Transitions: INITIALIZED to STARTED. Without a dialog, STARTED goes on to ENQUEUED or a
     * synchronous print. With a dialog, STARTED goes to DIALOG_OPEN, then to SUBMITTED or
     * CANCELLED. freeResources returns the task to UNKNOWN.
     */
    protected enum TaskState {
      /** State is unknown */
      UNKNOWN,
      /** After creation of print job helper instance */
      INITIALIZED,
      /** After starting the task */
      STARTED,
      /** After opening dialog */
      DIALOG_OPEN,
      /** After cancelling print process */
      CANCELLED,
      /** After submitting the print dialog */
      SUBMITTED,
      /** After enqueuing print job by print manager */
      ENQUEUED
    }

    /** Current state of print task. */
    private TaskState state = TaskState.UNKNOWN;

    /**
     * Creates the print job task.
     * 
     * @param printer
     *          Printer helper which holds all information and data for print
     *          request. Must be set up not <code>null</code>!
     * @param dialog
     *          Set up print dialog, if available.
     */
    PrintTask(final AbstractPrinter printer, final AbstractPrintDialog dialog) {
      // The printer must be set before the dialog, because setDialog reads the printer's
      // configuration.
      setPrinter(printer);
      setDialog(dialog);

      // The state becomes INITIALIZED only after both setters succeed, and start() accepts nothing
      // else.
      this.state = TaskState.INITIALIZED;
    }

    /**
     * Sets up printer helper instance.
     * 
     * @param printer
     *          Printer helper which holds all information and data for print
     *          request. Must be set up not <code>null</code>!
     */
    private void setPrinter(AbstractPrinter printer) {
      if (printer == null) {
        throw new IllegalArgumentException(
            "Printer must not be null. No Printer available to start printing.");
      }

      this.printer = printer;
    }

    /**
     * Sets up print dialog instance.
     * 
     * @param dialog
     *          Dialog to set up
     */
    private void setDialog(AbstractPrintDialog dialog) {
      if (printer == null) {
        throw new IllegalStateException(
            "No Printer available to start printing.");
      }

      final PrintJobConfiguration printConfig =
          printer.getPrintJobConfiguration();
      // When the configuration does not ask for a dialog, the given dialog is dropped. The dialog
      // field is therefore non-null whenever start() reaches the dialog branch.
      if (printConfig.isShowPrintDialog()) {
        if (dialog == null) {
          // we have no dialog handle, so we can't open it here for user.
          // So we continue in setting the control back to false.
          log.warn("No dialog available. Print dialog will not be displayed.");
          // This changes the shared configuration object, so the flag stays false for any later
          // use of the same configuration.
          printConfig.setShowPrintDialog(false);
        } else {
          this.dialog = dialog;
        }
      }
    }

    /**
     * Final handles print job for executing print job at once or enqueue job
     * for asynchronous printing.
     */
    protected void handlePrintJob() {
      // Printing is allowed only from STARTED (no dialog) or SUBMITTED (dialog approved). After
      // freeResources the state is UNKNOWN, so a second call throws.
      if (!(state == TaskState.STARTED || state == TaskState.SUBMITTED)) {
        throw new IllegalStateException(
            "Print job has invalid state to enqueue or execute print request.");
      }

      if (printer.getPrintJobConfiguration().isAsynchronousPrinting()) {
        // we enqueue this print request when we use the asynchronous printings
        state = TaskState.ENQUEUED;
        if (log.isDebugEnabled()) {
          log.debug("Started print job for asynchronous printing.");
        }
        // The queue takes the printer. The task stays ENQUEUED and does not call freeResources.
        PrintQueue.getInstance().enqueue(printer);
      } else {
        // we print directly, not in separate thread. So we wait for response.
        state = TaskState.STARTED;
        if (log.isDebugEnabled()) {
          log.debug("Enqueued print job for synchronous printing.");
        }
        // doPrint blocks the current thread. If it throws, freeResources below is skipped.
        printer.doPrint();

        freeResources();
      }
    }

    /**
     * Cancels the print job.
     */
    protected void cancelPrintJob() {
      // Cancelling is accepted from STARTED or DIALOG_OPEN. Both dialog paths reach it from
      // DIALOG_OPEN.
      if (!(state == TaskState.STARTED || state == TaskState.DIALOG_OPEN)) {
        throw new IllegalStateException(
            "Print job has invalid state to cancel print request.");
      }

      state = TaskState.CANCELLED;

      if (log.isDebugEnabled()) {
        log.debug("Print Job cancelled and finished.");
      }

      freeResources();
    }

    /**
     * Frees print resources used for print request.
     */
    protected void freeResources() {
      printer = null;

      // In UNKNOWN every transition method throws, so a task cannot be reused.
      state = TaskState.UNKNOWN;
    }

    /**
     * Start print process. Also starts dialog if necessary.
     */
    void start() {
      // start() may run only once per task.
      if (state != TaskState.INITIALIZED) {
        throw new IllegalStateException(
            "Print job has invalid state to start print request.");
      }

      state = TaskState.STARTED;
      if (log.isDebugEnabled()) {
        log.debug("Starting print job...");
      }

      if (printer.getPrintJobConfiguration().isShowPrintDialog()) {
        // open dialog and handle print process on result
        if (log.isDebugEnabled()) {
          log.debug("Opening print dialog.");
        }

        // DIALOG_OPEN must be set before the dialog is shown, so that cancelPrintJob accepts the
        // state.
        state = TaskState.DIALOG_OPEN;
        if (dialog.isModal()) {
          // A modal dialog blocks until it is closed, so the result can be
          // checked directly afterwards.
          dialog.setVisible(true);

          if (log.isDebugEnabled()) {
            log.debug("Print Dialog opened.");
          }

          // Any close without submitting, including closing the window, counts as a cancel on the
          // modal path.
          if (dialog.isSubmitted()) {
            state = TaskState.SUBMITTED;
            if (log.isDebugEnabled()) {
              log.debug("Print Dialog submitted.");
            }
          } else {
            cancelPrintJob();
            if (log.isDebugEnabled()) {
              log
                  .debug("Print process through dialog canceled. Stop processing "
                      + "here. Print job has been finished.");
            }
            return;
          }

        } else {
          // The listener is added before setVisible so the hide event cannot be missed. It reacts
          // only to a SHOWING_CHANGED event that leaves the dialog hidden, and on this path it
          // checks isCancelled rather than isSubmitted.
          dialog.addHierarchyListener(new HierarchyListener() {
            public void hierarchyChanged(final HierarchyEvent e) {
              // wait for hiding event and handle this
              if ((e.getID() == HierarchyEvent.HIERARCHY_CHANGED)
                  && ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0)
                  && !dialog.isShowing()) {
                dialog.removeHierarchyListener(this);

                if (log.isDebugEnabled()) {
                  log.debug("Print Dialog closed.");
                }

                // The cancel, or the print below, runs on the thread that delivers the hierarchy
                // event, not on the caller of executePrintJob.
                if (dialog.isCancelled()) {
                  cancelPrintJob();
                  if (log.isDebugEnabled()) {
                    log
                        .debug("Print Dialog canceled. Stop processing here. "
                            + "Print Job has been finished.");
                  }
                } else {
                  // print request was submitted
                  state = TaskState.SUBMITTED;
                  if (log.isDebugEnabled()) {
                    log.debug("Print Dialog submitted.");
                  }

                  // print if the print dialog was approved
                  handlePrintJob();
                }
              }
            }
          });

          dialog.setVisible(true);

          // This returns while the dialog is still open, so the PrintManager lock is released
          // before the user decides.
          return;
        }
      }

      // print without dialog, or after the dialog was approved.
      handlePrintJob();
    }
  }

  /**
   * Returns the unique identifier for the last used printer.
   * 
   * @return Name of last printer or <code>null</code> in case that there is no
   *         name of last printer saved yet.
   */
  public static String getLastPrintServiceName() {
    return PrintEnvironment.getLastPrintServiceName();
  }

  /**
   * Returns the unique identifiers for the last used printers.
   * 
   * @return Name-Array of last printers or <code>null</code> in case that there
   *         is no name of last printer saved yet.
   */
  public static String[] getLastPrintServiceNames() {
    return PrintEnvironment.getLastPrintServiceNames();
  }

  /**
   * Sets the unique identifier for the last used printer.
   * 
   * @param printerName
   *          The name of the printer, which was used last time or any other
   *          printer which should be used in future.
   */
  public static void setLastPrintServiceName(final String printerName) {
    PrintEnvironment.setLastPrintServiceName(printerName);
  }

  /**
   * Check whether print services (e.g. printer / OS-printing) has been
   * installed and are available.
   * 
   * @return <tt>TRUE</tt> if there are print services to use, <tt>FALSE</tt>
   *         otherwise.
   */
  public static boolean isPrintServiceAvailable() {
    // Null flavor and attributes return every installed service. The Printer constructor also
    // calls this check, so the warning is logged there too.
    final PrintService[] services = PrintServiceLookup.lookupPrintServices(
        null, null);
    final boolean available = services != null && services.length > 0;
    if (!available) {
      if (LOG.isWarnEnabled()) {
        LOG.warn(PrinterLogMessages.PRINTER_NO_PRINT_SERVICE);
      }
    }
    return available;
  }

}
