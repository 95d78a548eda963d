/*
 * Declares the log message keys of color space loading and color conversion, each with a text
 * whose {0} style placeholders take the arguments. All keys report the same component ID, which is
 * the product ID with ".MODEL.COLOR" appended.
 */
package com.belsatro.jadice.document.internal.model.cs;

import com.belsatro.jadice.document.ProductInformation;
import com.belsatro.util.log.internal.msgrepo.LogMessage;
import com.belsatro.util.log.internal.msgrepo.MessageComponentID;
import com.belsatro.util.log.qualified.MessageID;

/**
 * Log messages of the color spaces and color conversion.
 */
@MessageComponentID("DOCP.MODEL.COLOR")
public enum ColorLogMessages implements MessageID {

  @LogMessage("Not enough information to create a jadice color")
  COLOR_INSUFFICIENT_INFORMATION,

  /**
   * Takes two arguments: the profile that failed to load and the alternate color space used in its
   * place.
   */
  @LogMessage("Unable to load the ICC profile ({0}), using the alternate color space: {1}")
  ICC_PROFILE_LOADING_FAILURE,

  @LogMessage("Unable to sanitize the ICC profile: {0}")
  ICC_PROFILE_SANITIZATION_FAILURE,

  @LogMessage("The ICC profile can''t be used, falling back to {0}")
  ICC_PROFILE_FALLBACK,

  @LogMessage("Caught an IOException while loading profile data")
  IO_EXCEPTION,

  @LogMessage("Unable to emulate the CalRGB color space")
  CANT_EMULATE_CALRGB,

  /**
   * Takes six arguments: {0} to {2} describe the source color space and {3} to {5} the target.
   */
  @LogMessage("No color converter from {0} ({1}, {2}) to {3} ({4}, {5})")
  NO_COLOR_CONVERTER;

  public static final String COMPONENT_ID = ProductInformation.getProductId() + ".MODEL.COLOR";

  @Override
  public String getComponentID() {
    return COMPONENT_ID;
  }
}
