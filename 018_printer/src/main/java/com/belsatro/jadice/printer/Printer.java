package com.belsatro.jadice.printer;

import com.belsatro.jadice.document.JadiceException;

import java.awt.print.PrinterException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import javax.print.PrintService;
import javax.print.PrintServiceLookup;

/**
 * Printer that uses the print service named in its
 * {@link PrintJobConfiguration}.
 */
public final class Printer extends AbstractPrinter {
  
  /*
   * Holds the available print services.
   */
  private List<PrintService> availablePrintServices;
  
  /**
   * Creates a printer for the given configuration.
   * 
   * @param config
   *          the print job configuration
   * @throws JadiceException
   *           if no print service could be found
   */
  public Printer(final PrintJobConfiguration config) throws JadiceException {
    // The superclass must be set up first, because the service lookup below reads the
    // configuration it stores.
    super(config);

    // no point in continuing if there is no print service available
    if (!PrintManager.isPrintServiceAvailable()) {
      throw new IllegalStateException(
          "No JVM Printing Services available. No printer or print service installed.");
    }

    try {
      // A null or unknown service name does not fail. getPrintServiceFromName falls back to the
      // default or the first service.
      setPrintService(getPrintServiceFromName(getPrintJobConfiguration()
          .getPrintServiceName()));
    } catch (final PrinterException e) {
      // If the chosen service does not support the job, the checked PrinterException is rethrown
      // unchecked.
      throw new IllegalStateException("Unsupported print service", e);
    }
  }

  /**
   * Set a new PrintService for this printer. This will normally be done
   * through the passed {@link PrintJobConfiguration}.
   * 
   * @param newPrintService
   *          the print service
   * @throws PrinterException
   *           if the print service does not support the job
   */
  public void setPrintService(final PrintService newPrintService)
      throws PrinterException {
    getPrinterJob().setPrintService(newPrintService);
  }

  /**
   * Returns the {@link PrintService} with the specified name. If no such
   * {@link PrintService} exists or if the specified name is
   * <code>null</code>, the default {@link PrintService} from
   * {@link PrintServiceLookup#lookupDefaultPrintService()} is returned, or
   * else the first available one.
   * 
   * @param name
   *          the name of the {@link PrintService}
   * @return the {@link PrintService} with the specified name or a fallback
   *         {@link PrintService}, never <code>null</code>
   * @throws JadiceException
   *           thrown if there is no {@link PrintService} at all.
   */
  private PrintService getPrintServiceFromName(final String name)
      throws JadiceException {
    final Iterator<PrintService> iterator = getAvailablePrintServiceItems()
        .iterator();
    // search for the requested print service
    while (iterator.hasNext()) {
      final PrintService printService = iterator.next();
      // The match is exact and case-sensitive. A null name never matches, because equals(null) is
      // false.
      if (printService.getName().equals(name)) {
        return printService;
      }
    }

    // fallback to default print service
    PrintService defaultPrintService = PrintServiceLookup
        .lookupDefaultPrintService();

    // The default service is returned even if it is not in the cached list.
    if (defaultPrintService != null) {
      return defaultPrintService;
    }

    // if there is no default either, choose the first one from the list.
    final List availablePrintServices = getAvailablePrintServiceItems();
    // This is reached only when a list exists but no default service is set. The first entry is
    // taken in lookup order.
    if (availablePrintServices != null && !availablePrintServices.isEmpty()) {
      return (PrintService) availablePrintServices.get(0);
    }

    // if we didn't find it, something must be wrong.
    throw new JadiceException(PrinterLogMessages.NO_PRINTER_AVAILABLE,
        new Object[] {});

  }
  
  /*
   * Returns a list of the available print services.
   */
  private List<PrintService> getAvailablePrintServiceItems() {
    // The lookup runs once per Printer instance. Services installed later are not seen, and the
    // list from Arrays.asList is fixed-size.
    if(availablePrintServices==null) {
      availablePrintServices = Arrays.asList(PrintServiceLookup
          .lookupPrintServices(null, null));
    }
    return availablePrintServices;
  }
}
