/*
 * Defines the log message identifiers for the text format, each carrying its message text in a
 * LogMessage annotation. All of them report one shared component ID. The reader, container and
 * font code pass these constants to their loggers or exceptions instead of literal strings.
 */
package com.belsatro.jadice.format.text;

import com.belsatro.jadice.document.ProductInformation;
import com.belsatro.util.log.internal.msgrepo.LogMessage;
import com.belsatro.util.log.internal.msgrepo.MessageComponentID;
import com.belsatro.util.log.qualified.MessageID;

@MessageComponentID("DOCP.FORMAT.TXT")
enum TextLogMessages implements MessageID {

  /**
   * The eager reader logs this and then rethrows the original CharConversionException unchanged.
   */
  @LogMessage("Unexpected character conversion exception while reading text data. May be the encoding does not match with the text data.")
  TXT_CHAR_CONV_READ_ERROR,

  /**
   * The eager reader logs this before rethrowing other failures as an IOException. The font loader
   * also wraps font format errors in a JadiceException with it.
   */
  @LogMessage("Unexpected exception while data load.")
  TXT_DATA_IO_READ_ERROR,

  @LogMessage("Unexpected character conversion exception while writing text data. May be the encoding does not match with the text data.")
  TXT_CHAR_CONV_WRITE_ERROR,

  @LogMessage("Unexpected exception while writing data.")
  TXT_DATA_IO_WRITE_ERROR,

  /**
   * Takes two arguments in order: the full line length, then the number of characters kept.
   */
  @LogMessage("Line is too long({0} characters). Truncated after {1} characters.")
  TXT_LINE_TOO_LONG,

  @LogMessage("Unexpected io exception during the search for page boundaries.")
  TXT_PAGE_CREATION_IO_ERROR,

  @LogMessage("Could not initialize text page segment: No page specifier available.")
  TXT_NO_PAGE_SPECIFIER,

  @LogMessage("Could not initialize text page segment: No data stream available.")
  TXT_NO_SOURCE_STREAM,

  /**
   * The text container logs this when reading or parsing fails. Elements added before the failure
   * are still attached.
   */
  @LogMessage("Unexpected error while reading or parsing data stream.")
  TXT_INIT_ERROR,

  @LogMessage("Unexpected error while preparing text content extraction.")
  TXT_CONTENT_FACTORY_ERROR,

  @LogMessage("Unexpected error while retrieving page size.")
  TXT_NO_PAGE_SIZE
  ;
  // **************************** Static Constants *******************************
  /** the component ID for log messages */
  public static final String COMPONENT_ID = ProductInformation.getProductId() + ".FORMAT.TXT";

  /*
   * **************************** Overriden / Implemented Methods *******************************
   */
  /**
   * {@inheritDoc}
   */
  public String getComponentID() {
    // Computed once when the class is initialized, from the product ID followed by ".FORMAT.TXT".
    return TextLogMessages.COMPONENT_ID;
  }

}
