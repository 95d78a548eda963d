/*
 * Log message IDs for font rendering, grouped under a component ID made of the product ID plus
 * ".FONT". NO_RENDERER fills {0} with the font class name and {1} with the context class name when
 * no renderer qualifies.
 */
package com.belsatro.jadice.document.internal.render.font;

import com.belsatro.jadice.document.ProductInformation;
import com.belsatro.util.log.internal.msgrepo.LogMessage;
import com.belsatro.util.log.internal.msgrepo.MessageComponentID;
import com.belsatro.util.log.qualified.MessageID;

@MessageComponentID( "DOCP.FONT" )
public enum FontMessages  implements MessageID{
  @LogMessage( "No renderer found capable of rendering a {0} onto a {1}" )
  NO_RENDERER,
  ;

  public final static String COMPONENT_ID = ProductInformation.getProductId() + ".FONT";
  
  @Override public String getComponentID() {
    return COMPONENT_ID;
  }
}
