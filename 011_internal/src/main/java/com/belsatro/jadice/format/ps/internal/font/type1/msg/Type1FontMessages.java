/*
 * Defines the log message IDs for Type1 font handling. Each constant carries its text in a
 * @LogMessage annotation, and all of them report one component ID, which is built at class load
 * from the product ID plus a fixed suffix.
 */
package com.belsatro.jadice.format.ps.internal.font.type1.msg;

import com.belsatro.jadice.document.ProductInformation;
import com.belsatro.util.log.internal.msgrepo.LogMessage;
import com.belsatro.util.log.internal.msgrepo.MessageComponentID;
import com.belsatro.util.log.qualified.MessageID;

@MessageComponentID("DOCP.FORMAT.PS.TYPE1")
public enum Type1FontMessages implements MessageID {
  /**
   * {0} is a positional placeholder that receives the operator's name when the message is logged.
   */
  @LogMessage("Type1 font is using the operator {0} without declaration.") USING_UNDECLARED_OPERATOR,
  @LogMessage("There is no glyph specified for the glyph name '.notdef'.") NOTDEF_GLYPH_NOT_AVAILABLE,
  @LogMessage("Failed to retrieve Type1 font source descriptor.") FAILED_TO_RETRIEVE_SOURCE,
  @LogMessage("I/O Error occurred.") IO_ERROR,
  @LogMessage("Failed to compute maximum bounds.") FAILED_TO_COMPUTE_MAXIMUM_BOUNDS;

  
  public static final String COMPONENT_ID = ProductInformation.getProductId() + ".FORMAT.PS.TYPE1";
  @Override
  public String getComponentID() {
    return COMPONENT_ID;
  }
  
}
