/*
 * Catalogue of log message identifiers for TrueType font reading, table loading and subsetting.
 * Each constant is a MessageID whose @LogMessage text serves as its template, with {n}
 * placeholders filled from the caller's arguments by index, and getComponentID ties every constant
 * to one component string.
 */
package com.belsatro.jadice.format.truetype.internal.msg;

import com.belsatro.util.log.internal.msgrepo.LogMessage;
import com.belsatro.util.log.internal.msgrepo.MessageComponentID;
import com.belsatro.util.log.qualified.MessageID;

@MessageComponentID("DOCP.FORMAT.PDF.TTF")
public enum TTFMessages implements MessageID
{
  @LogMessage("no true type table creator has been found for the table type {0}.")
  NO_CREATOR_REGISTERED_FOR_TABLE_TYPE,

  @LogMessage("the requested true type character mapping table has an unsupported format: {0}")
  UNSUPPORTED_CMAP_FORMAT,

  @LogMessage("unable to read name out of the true type name table")
  UNABLE_TO_READ_NAME,

  /**
   * Takes two arguments: {0} is the encoding that failed to decode the name entry and {1} is the
   * encoding used in its place.
   */
  @LogMessage("unable to decode true type name entry using encoding: {0}. Using default instead: {1}")
  NAME_ENCODING_NOT_AVAILABLE_USING_DEFAULT,

  @LogMessage("unable to load the requested true type glyph with id {0}")
  GLYPH_READ_FAILED,

  @LogMessage("failed to initilaize the true type table hmtx. Glyph widths may be broken")
  HMTX_TABLE_INIT_FAILED,

  @LogMessage("hmtx table length incorrect.")
  HMTX_TABLE_LENGTH_INCORRECT,

  /**
   * Only {0}, the length actually found, is a parameter; the expected 262 is fixed in the text.
   */
  @LogMessage("cmap format 0 has incorrect length. Must be 262 but is {0}")
  CMAP_F0_BAD_LENGTH,
  
  @LogMessage("Broken True Type font: missing glyf table.")
  TT_GLYF_MISSING,
  
  @LogMessage("Expected flag for SimpleGlyph missin.")
  TT_SIMPLEGLYF_FLAG_MISSING,

  @LogMessage("Broken True Type font: missing head table.")
  TT_HEAD_MISSING,

  @LogMessage("Broken True Type font: missing hmtx table.")
  TT_HMTX_MISSING,

  @LogMessage("Broken True Type font: missing maxp table.")
  TT_MAXP_MISSING,

  /**
   * The placeholders appear out of order in the text, so callers still pass the compound glyph,
   * the index and the nested glyph as arguments 0, 1 and 2.
   */
  @LogMessage("The compound glyph {0} is missing the nested glyph {2} (index: {1})")
  COMPOUND_GLYF_MISSING_NESTED,
  
  // Subsetting
  @LogMessage("Missing {0}! Cannot proceed with subsetting")
  SUBSETTING_MISSING_TABLE,

  @LogMessage("Unable to load {0}.")
  UNABLE_TO_LOAD_TABLE,

  @LogMessage("CID/GID must not be negative.")
  SUBSETTING_MAPPING_CID_GID_NEGATIVE,
  
  /**
   * {1} is the upper end of the valid glyph ID range and {0} is the rejected ID.
   */
  @LogMessage("Mapping for GlyphID {0} out of range. (valid range: 0 - {1})")
  SUBSETTING_MAPPING_GLYPHID_OUT_OF_RANGE,
  
  @LogMessage("Differing GID {0} for existing CID {1} for Mapping ({2}, {3}).")
  SUBSETTING_MAPPING_DIFFERING_GID_EXISTING_CID,
  
  @LogMessage("Glyph for Unicode {0} does not exist in input font")
  SUBSETTING_MAPPING_UNICODE_NOT_FOUND_IN_INPUT,
  
  @LogMessage("No mappings provided for Subsetter (empty mapping list).")
  SUBSETTING_SUBSET_NO_MAPPINGS_PROVIDED
  ;

  public static final String COMPONENT_ID = "DOCP.MODULE.FONTMANAGER.TTF";

  @Override
  public String getComponentID()
  {
    return COMPONENT_ID;
  }
}
