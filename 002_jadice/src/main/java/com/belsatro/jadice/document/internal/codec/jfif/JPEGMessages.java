/*
 * Lists the JPEG codec's log messages, each with a text template whose numbered placeholders take
 * the arguments passed along with the ID.
 */
package com.belsatro.jadice.document.internal.codec.jfif;

import com.belsatro.jadice.document.ProductInformation;
import com.belsatro.util.log.internal.msgrepo.LogMessage;
import com.belsatro.util.log.internal.msgrepo.MessageComponentID;
import com.belsatro.util.log.qualified.MessageID;

@MessageComponentID(value = "DOCP.FORMAT.JPEG")
public enum JPEGMessages implements MessageID {
  @LogMessage("Unknown value for the Adobe APP14 marker''s transform parameter: {0}. Falling back to YCbCr.")
  UNKNOWN_ADOBE_TRANSFORM,
  @LogMessage("Segment {0} creation failed. Segment is important for image decoding. Image presentation may be broken.")
  SEVERE_SEGMENT_CREATION_FAILED,
  @LogMessage("Segment {0} creation failed. Segment provides additional information. Metadata may be broken or incomplete.")
  SEGMENT_CREATION_FAILED,
  @LogMessage("Segment {0} was broken but needed for the determination of the component configuration. Image presentation may be broken.")
  COMPONENT_CONFIGURATION_SEGMENT_BROKEN,
  
  @LogMessage("The APP2 ICC segment has an invalid id ''{0}'' instead of the expected ''ICC_PROFILE''.")
  APP2ICC_INVALID_ID,
  
  /**
   * Arguments are the chunk number found, then the one expected, as APP2ICCSegment passes them.
   */
  @LogMessage("The APP2 ICC segment has an invalid chunk number {0} instead of the expected {1}.")
  APP2ICC_INVALID_CHUNK_NR,
  
  @LogMessage("The APP2 ICC segment''s total chunk count changed from {0} to {1}.")
  APP2ICC_INVALID_CHUNK_TOTAL,
  
  /**
   * The first argument is the number of accepted chunks and the second is the count byte the
   * chunks declared.
   */
  @LogMessage("The number of APP2 ICC chunk segments ({0}) doesn''t match the expected total ({1}).")
  APP2ICC_INVALID_CHUNK_COUNT;

  /**
   * Builds the ID from the product ID plus ".FORMAT.JPEG", not from the annotation's fixed value.
   */
  public String getComponentID() {
    return ProductInformation.getProductId() + ".FORMAT.JPEG";
  }
}
