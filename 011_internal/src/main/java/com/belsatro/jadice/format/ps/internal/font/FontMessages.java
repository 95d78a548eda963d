/*
 * Log message IDs for the PostScript font code, each bound to its text by annotation. The
 * component ID is the product ID followed by ".FORMAT.PS".
 */
package com.belsatro.jadice.format.ps.internal.font;

import com.belsatro.jadice.document.ProductInformation;
import com.belsatro.util.log.internal.msgrepo.LogMessage;
import com.belsatro.util.log.internal.msgrepo.MessageComponentID;
import com.belsatro.util.log.qualified.MessageID;

@MessageComponentID("DOCP.FORMAT.PS")
public enum FontMessages implements MessageID{
  @LogMessage("unable to load Adobe Glyph List")
  ADOBE_GLYPHLIST_LOAD_FAILED,

  
  @LogMessage("Font matrix definition is illegal due to missing elements.")
  TYPE1_ILLEGAL_FONT_MATRIX,
  
  @LogMessage("Font loading failed.")
  FONT_COULD_NOT_BE_LOADED,
  
  
  @LogMessage("Font name for operation definefont is missing.")
  MISSING_FONT_NAME_FOR_DEFINEFONT,
  
  /**
   * {0} takes the first message argument, the name of the undefined font.
   */
  @LogMessage("Font with name {0} has not been defined and is unknown. Try to search and load external font definition.")
  FONT_NOT_DEFINED;
  
  /**
   * Computed once, when the enum class is initialized.
   */
  public final static String COMPONENT_ID =ProductInformation.getProductId() + ".FORMAT.PS";

  public String getComponentID(){
    return COMPONENT_ID;
  }


}
