/*
 * Defines the printer component's log message IDs, each constant carrying its text in @LogMessage,
 * and a component ID derived from the product ID.
 */
package com.belsatro.jadice.printer;

import com.belsatro.jadice.document.ProductInformation;
import com.belsatro.util.log.internal.msgrepo.LogMessage;
import com.belsatro.util.log.internal.msgrepo.MessageComponentID;
import com.belsatro.util.log.qualified.MessageID;

/**
 * {@link MessageID}s used for internal logging.
 * 
 */
@MessageComponentID("DOCP.PRINTER")
public enum PrinterLogMessages implements MessageID {

  //loglevel: warn
  @LogMessage("No printservices available, printing functionality could not be provided.")
  PRINTER_NO_PRINT_SERVICE,
  
  @LogMessage("Unexpected page render error while printing.")
  PRINTER_PRINT_PAGE_RENDER_ERROR,

  /**
   * Logged by each PrintManager.executePrintJob overload when the configuration has no document or
   * no pages; no job is started then.
   */
  @LogMessage("No document or pages to print.")
  PRINTER_NO_DOCUMENT_TO_PRINT,

  @LogMessage("{0} PageFormat validation not successful -> {1}.")
  PRINTER_PAGE_FORMAT_VALIDATION_FAILED,

  /**
   * Raised by Printer.getPrintServiceFromName, with no arguments, when no named, default or listed
   * print service exists.
   */
  @LogMessage("No printers available.")
  NO_PRINTER_AVAILABLE,

  @LogMessage("Printing is prohibited by permissions.")
  PRINTING_NOT_ALLOWED,

  @LogMessage("Collection page statistics failed.")
  FAILED_TO_COLLECT_PAGE_STATISTICS,

  @LogMessage("Using print fix as fallback.")
  USING_PRINT_FIX_AS_FALLBACK,

  @LogMessage("Page {0} not available.")
  PAGE_NOT_AVAILABLE,

  @LogMessage("Failed to set page size.")
  FAILED_TO_SET_PAGE_SIZE;

  /**
   * Computed once at class initialization; getComponentID returns it for every constant.
   */
  public static final String COMPONENT_ID = ProductInformation.getProductId()
      + ".PRINTER";

  public String getComponentID() {
    return COMPONENT_ID;
  }

}
