/*
 * Message identifiers for cmap logging, each carrying its text in @LogMessage and sharing one
 * component ID.
 */
package com.belsatro.jadice.format.ps.internal.cmap;

import com.belsatro.jadice.document.ProductInformation;
import com.belsatro.util.log.internal.msgrepo.LogMessage;
import com.belsatro.util.log.qualified.MessageID;

/**
 * Logging message identifiers for the CMap stack.
 */
public enum CMapMessages implements MessageID
{

  @LogMessage("Failed to load CMap.")
  FAILED_LOADING,

  /**
   * Placeholder {0} holds the cmap and {1} holds the missing entry.
   */
  @LogMessage("Missing required entry {1} for CMap {0}.")
  MISSING_REQUIRED_ENTRY,
  @LogMessage("Unsupported operand {0}.")
  UNSUPPORTED_OPERAND;

  /**
   * The component ID is the product ID followed by ".FORMAT.PS.CMAP".
   */
  protected static final String COMPONENT_ID = ProductInformation.getProductId() + ".FORMAT.PS.CMAP";


  @Override
  public String getComponentID()
  {
    return COMPONENT_ID;
  }

}
