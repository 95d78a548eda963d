/*
 * Defines the log message IDs for the MODCA codec. Each constant's annotation holds its message
 * text, where {0}, {1} and so on mark the arguments passed when logging. Every constant reports
 * one component ID, built from the product ID at class load.
 */
package com.belsatro.jadice.format.modca.internal.codec.modca;

import com.belsatro.jadice.document.ProductInformation;
import com.belsatro.util.log.internal.msgrepo.LogMessage;
import com.belsatro.util.log.internal.msgrepo.MessageComponentID;
import com.belsatro.util.log.qualified.MessageID;

@MessageComponentID("DOCP.CODEC.MODCA")
public enum ModcaLogMessages implements MessageID {
	@LogMessage("Unsupported encoding ''{0}''")
	UNSUPPORTED_ENCODING,
	
	@LogMessage("MCF1 data error")
	MCF1_DATA_ERROR,
	
	@LogMessage("Insufficient data for triplet")
  MODCA_STRUCT_INSUFFICIENT_TRIPLET_DATA,
  @LogMessage("{0}: got struct name of only {1} characters: {2}")
  MODCA_STRUCT_MAY_INVALID,
  
  @LogMessage("Process triplets -> {0}. Could be a wrong triplet definition!?")
  MODCA_STRUCT_INVALID_TRIPLET,
  @LogMessage("Process triplets ->){0} -> offset = {1} length = {2} - offset2 = {3} length2 = {4}")
  MODCA_STRUCT_PROBLEM_PROCESS_TRIPLET,
  @LogMessage("Wrong data length. Had to skip {0} byte(s).")
  MODCA_STRUCT_DATA_LENGTH_ERROR,
  @LogMessage("Triplet has been read incompletely. Had to skip {0} byte(s).")
  MODCA_STRUCT_INCOMPLETE_TRIPLET_READ,

  @LogMessage("IOException during deferred load.")
  DEFERRED_LOAD_IO_EXCEPTION
  ;

  public final static String COMPONENT_ID;
  static {
    // Runs once when the enum class initialises, so all constants share this value, unlike the
    // fixed prefix in the class annotation.
    COMPONENT_ID = ProductInformation.getProductId() + ".CODEC.MODCA";
  }

  /**
   * Returns the same shared ID whichever constant it is called on.
   */
  public String getComponentID() {
    return COMPONENT_ID;
  }
}
