/*
 * Enumerates the log message IDs of the annotation module, each paired through @LogMessage with
 * its text template, some holding a {0} placeholder.
 */
package com.belsatro.jadice.annotation.internal;

import com.belsatro.jadice.document.ProductInformation;
import com.belsatro.util.log.internal.msgrepo.LogMessage;
import com.belsatro.util.log.internal.msgrepo.MessageComponentID;
import com.belsatro.util.log.qualified.MessageID;

@MessageComponentID("DOCP.ANNOTATION")
public enum AnnotationLogMessages implements MessageID {

  @LogMessage("Can''t create an annotation of type {0}")
  INSTANTIATION_FAILED,
  @LogMessage("Failed to read annotations from XML file")
  XML_READ_FAILED,
  @LogMessage("The annotation profile ''{0}'' could not be found")
  PROFILE_NOT_FOUND,
  @LogMessage("Failed to write annotations to XML file")
  XML_WRITE_FAILED,

  @LogMessage("Image content has {0} pages, only first page can be displayed.")
  IMAGE_CONTENT_PAGE_COUNT,
  @LogMessage("Image content loading caused an error.")
  IMAGE_CONTENT_LOAD_ERROR,
  @LogMessage("No image content.")
  NO_IMAGE_CONTENT;


  public static final String COMPONENT_ID = ProductInformation.getProductId() + ".ANNOTATION";

  /** {@inheritDoc} */
  public String getComponentID() {
    return COMPONENT_ID;
  }

}
