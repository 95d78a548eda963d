/*
 * Defines the message identifiers that the CCITT decoder passes to its logger and to
 * DecodeException. Each constant carries a message template, and its numbered placeholders are
 * filled from the arguments given with it, such as a bit offset or a count from
 * ValidationData.emitWarnings.
 */
package com.belsatro.jadice.document.internal.codec.ccitt;

import com.belsatro.jadice.document.ProductInformation;
import com.belsatro.util.log.internal.msgrepo.LogMessage;
import com.belsatro.util.log.internal.msgrepo.MessageComponentID;
import com.belsatro.util.log.qualified.MessageID;

@MessageComponentID ("DOCP.CODEC.CCITT")
public enum CCITTLogMessages implements MessageID
{
  // The argument is the stream byte position plus the count of EOL padding bytes already supplied
  // after reading ran past the end.
  @LogMessage ("Encountered a premature end-of-file at {0}.")
  UNEXPECTED_EOF,

  @LogMessage ("IO exception while decoding data.")
  CCITT_IO_EXCEPTION,

  @LogMessage ("Encountered an invalid code at {0}.")
  CCITT_INVALID_CODE,

  @LogMessage ("Encountered a premature or unexpected end-of-line code at {0}.")
  CCITT_PREMATURE_EOL,

  @LogMessage ("Encountered unsupported 2D extension code.")
  CCITT_UNSUPPORTED_2D_EXTENSION,

  @LogMessage ("Encountered {0} invalid codes while decoding the data.")
  CCITT_VALIDATE_INVALID_CODE,

  @LogMessage ("Had to skip {0} bits looking for EOL while decoding the data.")
  CCITT_VALIDATE_SKIP_BITS_FOR_EOL,

  @LogMessage ("Ignored {0} zero-length runs while decoding the data.")
  CCITT_VALIDATE_IGNORED_ZERO_RUNS,

  @LogMessage ("Run offset {0} > image width {1}. "
        + "Run offset will bounded by image width.")
  FAX_RUN_OFFSET_GREATER_THAN_WIDTH,

  @LogMessage ("Duplicate run offset: {0} "
        + "Duplicate run offset are ignored.")
  FAX_DUPLICATE_RUN_OFFSET, 
  @LogMessage("Needed to re-synchronize on EOL-Marker {0} times.")
  CCITT_VALIDATE_NEEDED_RESYNC,
  @LogMessage("Encountered {0} unexpected EOL markers.")
  CCITT_VALIDATE_UNEXPECTED_EOLS

  ;

  // Computed once at class initialization from the product id, so getComponentID returns that
  // prefix followed by the CCITT suffix.
  public static final String COMPONENT_ID = ProductInformation.getProductId () + ".CODEC.CCITT"; //$NON-NLS-1$

  @Override
  public String getComponentID ()
  {
    return COMPONENT_ID;
  }

}
