/*
 * Lists the message IDs that the BMP factory uses for errors and warnings. Each constant's
 * @LogMessage text has {0} filled from the arguments passed to JadiceException or log.warn. The
 * component ID is the product id plus ".FORMAT.BMP".
 */
package com.belsatro.jadice.format.bmp;

import com.belsatro.jadice.document.ProductInformation;
import com.belsatro.util.log.internal.msgrepo.LogMessage;
import com.belsatro.util.log.internal.msgrepo.MessageComponentID;
import com.belsatro.util.log.qualified.MessageID;

@MessageComponentID( "DOCP.FORMAT.BMP" )
enum BMPLogMessages implements MessageID {
  
  @LogMessage( "No source data stream available" ) BMP_NO_SOURCE_DATA,
  
  /**
   * Also raised when biSize matches no known header type; biSize is then passed as {0}.
   */
  @LogMessage( "Unsupported compression type: {0}" ) UNSUPPORTED_COMPRESSION_TYPE,
  
  @LogMessage( "Unexpected io exception during meta data load" ) BMP_META_DATA_IO_ERROR,
  
  @LogMessage( "Unexpected io exception during image data load" ) BMP_DATA_IO_ERROR,
  
  @LogMessage( "Could not uncompress image data" ) BMP_DECOMPRESSION_FAILED,
  
  @LogMessage( "The color depth (bpp) {0} is invalid" ) INVALID_COLOR_DEPTH,
  
  @LogMessage( "The stream doesn't contain a BMP image or the BMP header is invalid" ) INVALID_HEADER,
  
  @LogMessage( "The value of the header field biPlanes is invalid ({0})" ) BI_PLANES_INVALID,
  
  /**
   * Logged when biSizeImage is zero under RLE compression. The factory then reads compressed data
   * up to the end of the stream.
   */
  @LogMessage( "The value of the header field biSizeImage is invalid ({0}). Trying to get what we can." ) INVALID_SIZE_INFORMATION;
  
  /**
   * Computed once, when the enum class is initialized.
   */
  public static final String COMPONENT_ID = ProductInformation.getProductId() + ".FORMAT.BMP";
  
  public String getComponentID() {
    return COMPONENT_ID;
  }
  
}
