/*
 * Enumerates the colour-management log messages, each constant carrying its text in a LogMessage
 * annotation with numbered placeholders filled by argument index. The enum is tagged DOCP.COLOR by
 * annotation, while getComponentID returns a fixed LCMS.
 */
package com.belsatro.jadice.document.internal.cms;

import com.belsatro.util.log.internal.msgrepo.LogMessage;
import com.belsatro.util.log.internal.msgrepo.MessageComponentID;
import com.belsatro.util.log.qualified.MessageID;

/**
 * Logmessages for the color package
 */
@MessageComponentID("DOCP.COLOR")
public enum ColorLogMessages implements MessageID {

  @LogMessage("unable to load ICC Profile from Stream, using alternate ColorSpace: {0}")
  ICC_PROFILE_LOADING_FAILURE,

  /**
   * The literal 0x prefix means argument 1 is expected as bare hex digits.
   */
  @LogMessage("The ICC profile contains the unknown Tag {0} (0x{1})")
  ICC_TAG_TABLE_MISSING_SIGNATURE,

  @LogMessage("Not enugh information to create a jadice color")
  COLOR_INSUFFICIENT_INFORMATION,

  @LogMessage("Index of a color in indexed color space is out of range")
  COLOR_INDEXED_OUT_OF_RANGE,

  @LogMessage("No ICC color transformer available. Trying to detect color space and using device alternative")
  ICC_NO_TRANSFORM_POSSIBLE,

  @LogMessage("Caught an IOException while loading profile data")
  IO_EXCEPTION,

  @LogMessage("The ICC profile tag {0} contains the invalid data type {1}. Expected one of {2}")
  ICC_INVALID_TAG_TYPE,

  /**
   * Argument 0 is the tag and argument 1 the type code, although the text names the type code
   * first.
   */
  @LogMessage("The ICC type code {1} for the tag {0} is unknown. Falling back to 'Text'")
  ICC_INVALID_TAG_TYPE_CODE,

  @LogMessage("The ICC profile field {0} contains the invalid value {1}")
  INVALID_PROFILE_FIELD,

  @LogMessage("The ICC profile does not contain the required magic signature")
  INVALID_PROFILE_MAGIC,

  @LogMessage("The function type {0} is invalid. Falling back to basic gamma function.")
  ICC_INVALID_FUNCTION_TYPE,

  /**
   * Arguments by index are target version, required version, tag, type, and the type converted to;
   * the text uses them out of index order.
   */
  @LogMessage("In order to be compatible with Version {0} the value for tag {2} of type {3} (required version: {1}) has been converted to {4}.")
  VERSION_COMPATIBILITY,

  @LogMessage("The connection space illuminant is required to be D50, but was {0}.")
  CSI_NOT_D50,

  @LogMessage("The tag {0} required by the specification is missing.")
  MISSING_REQUIRED_TAG,

  @LogMessage("The tag {0} erroneously required by the JDK's CMM (but not the ICC specification) is missing.")
  MISSING_REQUIRED_JDK_TAG;

  /**
   * Returns the same value for every constant.
   */
  public String getComponentID() {
    return "LCMS";
  }
}
