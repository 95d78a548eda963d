package com.belsatro.jadice.document.internal.codec.tiff;

import com.belsatro.jadice.document.ProductInformation;
import com.belsatro.util.log.internal.msgrepo.LogMessage;
import com.belsatro.util.log.internal.msgrepo.MessageComponentID;
import com.belsatro.util.log.qualified.MessageID;

/**
 * Log {@link MessageID}s
 */
@MessageComponentID ("DOCP.CODEC.TIFF")
public enum IFDLogMessages implements MessageID {

  /**
   *  Missing tag StripByteCounts. Will guess strip byte counts but will not be able to save the IFD.
   */
  @LogMessage ("Missing tag StripByteCounts. Will guess strip byte counts but will not " +
               "be able to save the IFD.")
  TIFF_MISSING_STRIP_BYTE_COUNT,
  /**
   *  Missing tag TileByteCounts. Will guess strip byte counts but will not be able to save the IFD.
   */
  @LogMessage ("Missing tag TileByteCounts. Will guess strip byte counts but will not " +
               "be able to save the IFD.")
  TIFF_MISSING_TILE_BYTE_COUNT,
  /**
   *  Failed to correct the strip length - estimated length is negative
   */
  @LogMessage ("Failed to correct the strip length - estimated length is negative")
  TIFF_IFD_CORRECTED_STRIP_SIZE_NEGATIVE,
  /**
   *  Failed to correct the strip length - estimated length was too large
   */
  @LogMessage ("Failed to correct the strip length - estimated length was too large")
  TIFF_IFD_CORRECTED_STRIP_SIZE_TOO_LARGE,
  /**
   *  Missing StripByteCount tag.
   */
  @LogMessage ("Missing StripByteCount tag.")
  TIFF_IFD_MISSING_STRIP_BYTE_COUNT_OLD,
  /**
   *  Problems occur while calculating strip size: 
   */
  @LogMessage ("Problems occur while calculating strip size: ")
  TIFF_IFD_ERROR_STRIP_SIZE_CALCULATION,
  /**
   *  IOException while lazy-loading the strip data
   */
  @LogMessage ("IOException while lazy-loading the strip data")
  TIFF_IFD_IO_ERROR_LOAD_STRIP,
  /**
   *  Unsupported character encoding: {0}
   */
  @LogMessage ("Unsupported character encoding: {0}")
  TIFF_TAG_UNSUPPORTED_ENCODING,
  /**
   *  Invalid tag:{0} Tag field length is too long or negative.
   */
  @LogMessage ("Invalid tag:{0} Tag field length is too long or negative.")
  TIFF_TAG_INVALID_LENGTH,
  /**
   *  Something else than a TIFF IFD sneaked in. Should not happen.
   */
  @LogMessage ("Something else than a TIFF IFD sneaked in. Should not happen.")
  TIFF_TS_NO_IFD,
  /**
   *  Unmarshalling of the field's value through the tag handler failed
   */
  @LogMessage ("Unmarshalling of the field's value through the tag handler failed")
  TAG_HANDLER_UNMARSHAL_FAILED,
  /**
   *  Caught an exception during lazy-loading of data the field {0}.
   */
  @LogMessage ("Caught an exception during lazy-loading of data the field {0}.")
  LAZY_LOADING_FAILED,
  /**
   *  Number of entries for StripSizes does not match StripOffsets
   */
  @LogMessage ("Number of entries for StripSizes does not match StripOffsets")
  TIFF_STRIP_SIZES_OFFSETS_MISMATCH,
  /**
   *  Number of entries for TileSizes does not match TileOffsets
   */
  @LogMessage ("Number of entries for TileSizes does not match TileOffsets")
  TIFF_TILE_SIZES_OFFSETS_MISMATCH,
  /**
   *  A strip or tile reported the an invalid length of {0}
   */
  @LogMessage ("A strip or tile reported the an invalid length of {0}")
  TIFF_INVALID_BYTE_COUNT,
  /**
   *  The field JPEGInterchangeFormat has an invalid number of entries: {0}
   */
  @LogMessage ("The field JPEGInterchangeFormat has an invalid number of entries: {0}")
  JPEG6_INVALID_JIF_LENGTH,
  /**
   *  The image has both JPEGInterchangeFormat and StripOffsets/TileOffsets fields. Ignoring the latter.
   */
  @LogMessage ("The image has both JPEGInterchangeFormat and StripOffsets/TileOffsets fields. Ignoring the latter.")
  JPEG6_DUPLICATE_TAGS,
  /**
   *  One or more {0}s have a size of zero. Ignoring this length information.
   */
  @LogMessage ("One or more {0}s have a size of zero. Ignoring this length information.")
  TIFF_INVALID_ZERO_STRIPE_OR_TILE,
  /**
   * Can't convert a value of type {1} to {2} for tag {0}.
   */
  @LogMessage ("Can't convert a value of type {1} to {2} for tag {0}.")
  CANT_CONVERT_TYPE,
  /**
   * Truncated IFD lacking next-IFD pointer encountered.
   */
  @LogMessage ("Truncated IFD lacking next-IFD pointer encountered.")
  TRUNCATED_IFD,
  /**
   * Invalid last IFD pointer encountered. It points to or beyond EOF.
   */
  @LogMessage ("Invalid last IFD pointer encountered. It points to or beyond EOF.")
  TIFF_INVALID_IFD_POINTER;

  // constants

  /**
   * The constant String {@code COMPONENT_ID} holding the Log Component ID.
   */
  public static final String COMPONENT_ID = ProductInformation.getProductId() + ".FORMAT.TIFF";

  /**
   * Returns the component's ID.
   *
   * @return The component ID.
   */
  @Override
  public String getComponentID() {
    // Message texts come from each constant's LogMessage annotation; placeholders such as {0} are
    // filled from the arguments passed with the warning, for example "stripe" for
    // TIFF_INVALID_ZERO_STRIPE_OR_TILE.
    return COMPONENT_ID;
  }
}
