/*
 * Declares the message keys of the document model together with their texts, which hold {0} style
 * placeholders for arguments. The component ID ties every key to the model component; BROKEN_IMAGE
 * is the message that Image.createBrokenImage throws when rendering fails.
 */
package com.belsatro.jadice.document.internal.model;

import com.belsatro.jadice.document.ProductInformation;
import com.belsatro.util.log.internal.msgrepo.LogMessage;
import com.belsatro.util.log.internal.msgrepo.MessageComponentID;
import com.belsatro.util.log.qualified.MessageID;

/**
 * Log and exception messages of the document model.
 */
@MessageComponentID("DOCP.MODEL")
public enum ModelMessages implements MessageID {

  @LogMessage("Unsupported transfer type {0} for a decode array.")
  UNSUPPORTED_TRANSFER_TYPE,

  @LogMessage("The decode array is too short for the components of the image.")
  DECODE_ARRAY_TOO_SHORT,

  @LogMessage("The decode array is longer than the components of the image need; the rest is ignored.")
  DECODE_ARRAY_TOO_LONG,

  @LogMessage("Unsupported component sizes {0} for a decode array.")
  UNSUPPORTED_COMPONENT_SIZE,

  @LogMessage("The image could not be read and is shown as broken.")
  BROKEN_IMAGE,;

  /**
   * Built once, when the class is loaded, from the product ID with ".MODEL" appended;
   * getComponentID returns it for every key.
   */
  public static final String COMPONENT_ID = ProductInformation.getProductId() + ".MODEL";

  @Override
  public String getComponentID() {
    return COMPONENT_ID;
  }
}
