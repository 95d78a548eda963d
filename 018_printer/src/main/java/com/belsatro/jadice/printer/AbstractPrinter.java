/*
 * Drives one print run of a configured document through the Java printing API. The constructor
 * stores the configuration and rejects it with a JadiceException when any segment of a source page
 * lacks output or modify-output permission. doPrint validates the page format, marks the calling
 * thread as printing, installs a BasicPageable on the PrinterJob and blocks in PrinterJob.print,
 * which calls back into BasicPageable.print for the pages. Each such call renders one page through
 * an OutputRenderer while a per-run cache is installed on the thread. Progress and failures go out
 * as PrintEvents through a static broadcaster, and PrinterExceptions are also kept in a list that
 * callers can read or clear.
 */
package com.belsatro.jadice.printer;

import com.belsatro.jadice.annotation.Annotation;
import com.belsatro.jadice.document.Document;
import com.belsatro.jadice.document.JadiceException;
import com.belsatro.jadice.document.Page;
import com.belsatro.jadice.document.PageSegment;
import com.belsatro.jadice.document.auth.ModifyOutputIntent;
import com.belsatro.jadice.document.auth.OutputIntent;
import com.belsatro.jadice.document.internal.mm.CompositeCache;
import com.belsatro.jadice.printer.event.PrintErrorBroadcaster;
import com.belsatro.jadice.printer.event.PrintErrorHandler;
import com.belsatro.jadice.printer.event.PrintEvent;
import com.belsatro.jadice.printer.event.PrintEvent.PrintEventType;
import com.belsatro.jadice.printer.event.PrintEventBroadcaster;
import com.belsatro.jadice.printer.internal.PrinterUtilities;
import com.belsatro.jadice.printer.internal.render.OutputRenderer;
import com.belsatro.jadice.printer.internal.render.PrintRendererRequest;
import com.belsatro.jadice.printer.internal.render.Renderer;
import ca.odell.glazedlists.EventList;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.log.qualified.QualifiedLogger;
import com.belsatro.util.mm.Cache;
import com.belsatro.util.mm.CacheManager;
import com.belsatro.util.mm.LRUCache;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import ca.odell.glazedlists.util.concurrent.Lock;

import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;

/**
 * <p>
 * The base class for {@link Printer} implementations.
 * </p>
 * 
 * <p>
 * Clients should use {@link Printer} to print jobs and not
 * {@link AbstractPrinter}.
 * </p>
 */
public abstract class AbstractPrinter {

  private static final QualifiedLogger log = LoggerFactory.getQualifiedLogger( AbstractPrinter.class );

  /** the state stored in this thread local defines if we are printing */
  private static final ThreadLocal<Boolean> IS_IN_PRINT_THREAD = new ThreadLocal<Boolean>();

  public final Pageable myPageable = new BasicPageable();

  protected PrintJobConfiguration cfg;

  /**
   * Created in the constructor and replaced by setPrinterJob or reset; getPrinterJob makes a new
   * one only if it was set to null.
   */
  private PrinterJob job;

  /**
   * Stays null until getPrintRequestAttributeSet builds it from the configured print side or a
   * caller sets it.
   */
  private PrintRequestAttributeSet printRequestAttributeSet;

  /**
   * Acts as both Pageable and Printable: getPrintable hands back this same object for every index,
   * so every page goes through print below, and every page gets the one page format from the
   * configuration.
   */
  protected class BasicPageable implements Pageable, Printable {

    private final Renderer renderer = new OutputRenderer();

    /**
     * Taken when the pageable is created and passed into every render request, so all pages of one
     * doPrint run share one value, and the next run, which builds a new pageable, gets a new one.
     */
    private final long timestamp = System.currentTimeMillis();

    public BasicPageable() {
    }

    /*
     * (non-Javadoc)
     * @see java.awt.print.Pageable#getPrintable(int)
     */
    @Override
    public Printable getPrintable(int pageIndex) throws IndexOutOfBoundsException {
      return this;
    }

    /*
     * (non-Javadoc)
     * @see java.awt.print.Printable#print(java.awt.Graphics, java.awt.print.PageFormat, int)
     */
    @Override
    public int print(Graphics graphics, PageFormat format, int pageIndex) throws PrinterException {

      if (log.isDebugEnabled()) {
        log.debug(graphics + " clip=" + graphics.getClipBounds());
        log.debug("Print job demands page index [" + pageIndex + "].");
      }

      Document document = cfg.getDocument();

      // A missing document or an empty page list ends the job: ERROR and then ABORTED are fired,
      // and NO_SUCH_PAGE tells the PrinterJob there is nothing to print.
      if (document == null || document.getPages() == null || document.getPageCount() == 0) {
        if (log.isErrorEnabled()) {
          log.error( PrinterLogMessages.PRINTER_NO_DOCUMENT_TO_PRINT );
        }
        firePrintEvent( new PrintEvent( this, PrintEventType.ERROR, document, null,
            "No pages or document null" ) );
        firePrintEvent( new PrintEvent( this, PrintEventType.ABORTED, document, null,
            "No pages or document null" ) );
        return Printable.NO_SUCH_PAGE;
      }

      // The printer API counts from zero, while the log messages and the render request count from
      // one, so index 0 is reported as page 1.
      int pageNumber = pageIndex + 1;

      // Valid indices run from 0 to the configured page count minus one; with 3 pages, index 3
      // goes to the else branch and is reported as page 4.
      if (pageIndex >= 0 && pageIndex < cfg.getNumbersOfPages()) {
        Page page = document.getPage( pageIndex );

        if (log.isInfoEnabled())
          log.info( "Printing page " + pageNumber + " of " + cfg.getNumbersOfPages() );

        firePrintEvent( new PrintEvent( this, PrintEventType.PAGE, document, page, "Printing page" ) );

        try {

          // A PrinterJob may call print more than once for the same index, so the cache is cleared
          // only when the index changes, and repeated passes over one page reuse its entries; the
          // cache is then made the thread's current cache for the renderer.
          if (null != myCacheInstance) {
            if (cachedPageIndex != pageIndex)
              myCacheInstance.clear();
            cachedPageIndex = pageIndex;
            CacheManager.setThreadLocal( myCacheInstance );
          }

          PrintRendererRequest request = new PrintRendererRequest( timestamp );
          request.setPageFormat( format );
          request.setPage( page );
          request.setPrintJobConfiguration( cfg );
          request.setPrinterJob( getPrinterJob() );
          request.setPageIndex( pageNumber );
          renderer.render( request, (Graphics2D) graphics );

        } finally {
          // Removing the thread-local cache in finally keeps it from staying attached to the
          // printing thread when rendering throws.
          if (null != myCacheInstance) {
            CacheManager.removeThreadLocal();
          }
        }

        return Printable.PAGE_EXISTS;

      } else {
        log.info( "Page " + pageNumber + " not available." );
        String msg = "Page " + pageNumber + " does not exist.";
        firePrintEvent( new PrintEvent( this, PrintEventType.ERROR, document, null, msg ) );
        firePrintEvent( new PrintEvent( this, PrintEventType.ABORTED, document, null, msg ) );
        return Printable.NO_SUCH_PAGE;
      }
    }

    public int getNumberOfPages() {
      return cfg.getNumbersOfPages();
    }

    /*
     * (non-Javadoc)
     * @see java.awt.print.Pageable#getPageFormat(int)
     */
    @Override
    public PageFormat getPageFormat(int pageIndex) throws IndexOutOfBoundsException {
      return cfg.getPageFormat();
    }
  }

  /**
   * Collects PrinterExceptions from doPrint and addException; getPrinterExceptions returns this
   * list itself, and only resetPrinterExceptions empties it.
   */
  protected List<PrinterException> printerExceptionList = new ArrayList<PrinterException>();

  /** {@link Annotation}s to disable for printing */
  private List<Class<? extends Annotation>> annotationsToDisable = null;

  /** Defines whether all {@link Annotation}s should be printed */
  private boolean forcePrintAllAnnotations = false;

  /**
   * Both values are set back to these start values at the beginning of each doPrint.
   */
  protected int currentPageIndex = 0;

  protected int lastPage = -1;

  /**
   * Set only between initializePrintCache and resetPrintCache; while it is null, print renders
   * without installing a thread cache.
   */
  private Cache myCacheInstance;

  /**
   * Index of the page whose entries the cache holds, or -1 before any page has been rendered.
   */
  private int cachedPageIndex = -1;

  /**
   * Throws a JadiceException before any printing can start when a source page segment lacks
   * permission.
   */
  public AbstractPrinter(PrintJobConfiguration config) throws JadiceException {
    super();
    job = PrinterJob.getPrinterJob();
    cfg = config;
    respectPermissions();
  }

  /**
   * Enforces supervision of permissions
   * 
   * @throws JadiceException
   */
  private void respectPermissions() throws JadiceException {
    // Walks the source pages under their read lock so the list cannot change during the check; the
    // lock is released in finally even when the permission exception is thrown.
    EventList sourcePages = cfg.getSourcePages();
    ModifyOutputIntent modifyOutput = new ModifyOutputIntent();
    OutputIntent output = new OutputIntent();
    Lock lock = sourcePages.getReadWriteLock().readLock();
    try {
      lock.lock();
      for (Iterator iterator = sourcePages.iterator(); iterator.hasNext();) {
        Page page = (Page) iterator.next();
        for (PageSegment pageSegment : (Collection<PageSegment>) (Collection) page.getPageSegments()) {
          // Both the output and the modify-output intent must be granted for every segment of
          // every page; the first refusal stops the check.
          if (!pageSegment.getPermissions().isPermissionGranted( pageSegment, output )
              || !pageSegment.getPermissions().isPermissionGranted( pageSegment, modifyOutput )) {
            throw new JadiceException(
                PrinterLogMessages.PRINTING_NOT_ALLOWED,
                new Object[0] );
          }
        }
      }

    } finally {
      lock.unlock();
    }

  }

  /**
   * 
   * @return <code>true</code> if we are printing and <code>false</code> otherwise.
   */
  public static boolean isPrinting() {
    // Only the thread that called setPrinting(true) sees true, because the flag is thread-local.
    return null != IS_IN_PRINT_THREAD.get();
  }

  /**
   * Sets the printing state to true or false.
   * 
   * @param flag <code>true</code> if we are printing and <code>false</code> otherwise.
   */
  protected static void setPrinting(final boolean flag) {
    if (flag) {
      IS_IN_PRINT_THREAD.set( Boolean.TRUE );
    } else {
      // Clearing to null instead of FALSE is what makes isPrinting report false, since it only
      // tests whether a value is present.
      IS_IN_PRINT_THREAD.set( null );
    }
  }

  /**
   * Initializes the print cache.
   */
  public void initializePrintCache() {

    if (myCacheInstance == null) {
      // The high-water mark is a tenth of the maximum heap, capped at Integer.MAX_VALUE: a
      // maxMemory of 4294967296 gives 429496729, and an unbounded heap reported as Long.MAX_VALUE
      // gives Integer.MAX_VALUE.
      int sizeLimit = (int) Math.min( Runtime.getRuntime().maxMemory() / 10L, Integer.MAX_VALUE );
      LRUCache lruCache = new LRUCache( 5000 );
      lruCache.setSizeHighwaterMark( sizeLimit );
      lruCache.setMemoryCheckEnabled( true );

      // The new LRU cache is combined with the cache CacheManager currently returns; calling again
      // while a cache exists keeps the existing one.
      myCacheInstance = new CompositeCache( lruCache, CacheManager.get() );
    }
  }

  /**
   * Resets the print cache.
   */
  public void resetPrintCache() {
    if (null != myCacheInstance) {
      // Clearing before dropping the reference empties its contents, and the null lets the next
      // initializePrintCache build a new cache.
      myCacheInstance.clear();
      myCacheInstance = null;
    }
  }

  public void firePrintEvent(PrintEvent event) {
    if (event == null) {
      return;
    }

    // Events go to a static broadcaster, not to listeners held by this instance.
    PrintEventBroadcaster.firePrintStateChanged( event );
  }

  /**
   * Runs one print job and blocks until PrinterJob.print returns: true when it returned normally,
   * false when it threw a PrinterException. Events come in the order PREPARATION, STARTED, then
   * either FINISHED or ERROR and ABORTED; exceptions other than PrinterException pass out after
   * the finally block.
   */
  public boolean doPrint() {

    firePrintEvent( new PrintEvent(
        this,
        PrintEventType.PREPARATION,
        cfg.getDocument(),
        null,
        "Prepare started" ) );

    currentPageIndex = 0;
    lastPage = -1;

    // A new pageable for each run gives each run its own render timestamp.
    getPrinterJob().setPageable( new BasicPageable() );

    boolean completed = true;

    try {

      PrinterJob printerJob = getPrinterJob();
      printerJob.setJobName( cfg.getPrintTitle() );

      // PageFormat check
      cfg.setPageFormat( validatePageFormat( cfg.getPageFormat() ) );

      // Set before STARTED and cleared in finally, so the flag is removed from this thread even
      // when printing fails.
      setPrinting( true );

      /**
       * Send a start event [Job started]
       */
      firePrintEvent( new PrintEvent(
          this,
          PrintEventType.STARTED,
          cfg.getDocument(),
          null,
          "Print job started" ) );

      // Built right before printing and dropped in finally, so the cache lives only for this run.
      initializePrintCache();

      log.debug( "Start printing..." );
      long timestampStart = System.currentTimeMillis();
      // Blocks while the PrinterJob calls BasicPageable.print for the pages.
      printerJob.print( getPrintRequestAttributeSet() );
      long timestampEnd = System.currentTimeMillis();
      log.debug( "Printing finished (" + (timestampEnd - timestampStart) + " ms)" );
      /**
       * Send a stop event [Job completed]
       */
      firePrintEvent( new PrintEvent(
          this,
          PrintEventType.FINISHED,
          cfg.getDocument(),
          null,
          "Print job finished" ) );

    } catch (PrinterException pEx) {
      // The exception is kept for getPrinterExceptions, and its stack trace text becomes the
      // message of both events.
      printerExceptionList.add( pEx );

      /**
       * Send a stop event [Job aborted]
       */
      String errorMessage = PrintEventBroadcaster.getStacktraceAsString( pEx );
      firePrintEvent( new PrintEvent(
          this,
          PrintEventType.ERROR,
          cfg.getDocument(),
          null,
          errorMessage ) );
      firePrintEvent( new PrintEvent(
          this,
          PrintEventType.ABORTED,
          cfg.getDocument(),
          null,
          errorMessage ) );

      // fire error
      PrintErrorBroadcaster.firePrinterError( pEx, this, getPrinterJob() );

      // Returning from inside catch still runs the finally block, so the cache and the printing
      // flag are reset.
      return false;
    } finally {
      resetPrintCache();
      setPrinting( false );
    }
    return completed;
  }

  /**
   * @return The {@link PrinterJob} used.
   */
  public PrinterJob getPrinterJob() {
    if (job == null) {
      job = PrinterJob.getPrinterJob();
    }
    return job;
  }

  /**
   * @param job the {@link PrinterJob} to set
   */
  public void setPrinterJob(PrinterJob job) {
    this.job = job;
  }

  /**
   * @return the {@link PrintRequestAttributeSet}
   */
  public PrintRequestAttributeSet getPrintRequestAttributeSet() {
    // Built only when the configuration has a print side; otherwise null is returned and the check
    // runs again on the next call.
    if (printRequestAttributeSet == null) {
      if (cfg.getPrintSide() != null) {
        printRequestAttributeSet = new HashPrintRequestAttributeSet( cfg.getPrintSide() );
      }
    }
    return printRequestAttributeSet;
  }

  public void setPrintRequestAttributeSet(PrintRequestAttributeSet printRequestAttributeSet) {
    this.printRequestAttributeSet = printRequestAttributeSet;
  }

  /**
   * Validate a given PageFormat and return a valid one if needed
   * 
   * @param pageFormat PageFormat to validate
   * @return validated PageFormat
   */
  protected PageFormat validatePageFormat(PageFormat pageFormat) {
    // With validation off, the format passes through unchanged, even when it is null.
    if (!cfg.isPageFormatValidationEnabled()) {
      // no validation
      return pageFormat;
    }
    PageFormat validatedPageFormat = null;
    Object validationStatus = null;
    PrinterJob printerJob = getPrinterJob();

    if (pageFormat == null) {
      // A null format falls back to the job's default page, and this is logged as a validation
      // failure.
      validatedPageFormat = printerJob.defaultPage();
      log.error(
          PrinterLogMessages.PRINTER_PAGE_FORMAT_VALIDATION_FAILED,
          new Object[] {"No page format (null)",
              "Using systems default page format as fallback: " + validatedPageFormat} );
    } else {
      // The driver may adjust the format; the difference is only logged, and the adjusted format
      // is returned in both cases.
      validatedPageFormat = printerJob.validatePage( pageFormat );

      // The comparison is skipped when error logging is off, because its only effect is the log
      // message.
      if (log.isErrorEnabled() && !PrinterUtilities.comparePageFormat( pageFormat, validatedPageFormat )) {
        // note: It is possible that the PrinterJob returns a big different PageFormat...
        validationStatus = "Using a page format corrected by printer driver: " + validatedPageFormat;
        log.error( PrinterLogMessages.PRINTER_PAGE_FORMAT_VALIDATION_FAILED, new Object[] {pageFormat,
            validationStatus} );
      }

    }

    return validatedPageFormat;
  }

  /**
   * Sets a list of {@link Annotation}s to disable during printing.
   * 
   * @param annotationList A list with the {@link Annotation} {@link Class}es which should not be printed.
   */
  public void setAnnotationsToDisable(List<Class<? extends Annotation>> annotationList) {
    // Stored as given, without a copy.
    this.annotationsToDisable = annotationList;
  }

  public List<Class<? extends Annotation>> getAnnotationsToDisable() {
    return annotationsToDisable;
  }

  /**
   * Defines whether all {@link Annotation}s should be printed.
   * 
   * @param flag <code>true</code> to print all annotations
   */
  public void setPrintAllAnnotations(boolean flag) {
    this.forcePrintAllAnnotations = flag;
  }

  public boolean isPrintAllAnnotationsUsed() {
    return forcePrintAllAnnotations;
  }

  protected PrintErrorHandler errorHandler;

  public PrintErrorHandler getErrorHandler() {
    return errorHandler;
  }

  public void setErrorHandler(PrintErrorHandler eh) {
    errorHandler = eh;
  }

  public void addException(PrinterException e) {
    printerExceptionList.add( e );
  }

  public List<PrinterException> getPrinterExceptions() {
    return printerExceptionList;
  }

  public void resetPrinterExceptions() {
    printerExceptionList.clear();
  }

  public PrintJobConfiguration getPrintJobConfiguration() {
    return cfg;
  }

  /**
   * Reset this printing engine to start a new one.
   */
  public void reset() {
    // Replaces only the job and the configuration; the exception list, attribute set, error
    // handler and annotation settings stay as they are.
    job = PrinterJob.getPrinterJob();
    cfg = PrintJobConfiguration.create();
  }
}
