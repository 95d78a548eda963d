/*
 * Defines the log messages for the MO:DCA format component. Each enum constant is a message key,
 * and its @LogMessage annotation holds the text pattern. In that pattern {0} and {1} are
 * positional arguments, and doubled single quotes stand for one literal quote, as in
 * MessageFormat. Every constant reports the same component ID through getComponentID, so a caller
 * picks a constant and passes arguments in placeholder order. Several entries are only "{0}",
 * which leaves the whole text to the caller, and a few form pairs that read as two consecutive
 * lines.
 */
package com.belsatro.jadice.format.modca.internal.log;

import com.belsatro.jadice.document.ProductInformation;
import com.belsatro.util.log.internal.msgrepo.LogMessage;
import com.belsatro.util.log.internal.msgrepo.MessageComponentID;
import com.belsatro.util.log.qualified.MessageID;

/**
 * This literal is read from the annotation, while getComponentID builds its value separately from
 * ProductInformation, so changing one does not change the other.
 */
@MessageComponentID("DOCP.FORMAT.MODCA")
public enum ModcaLogMessages implements MessageID {

  @LogMessage("Error creating barcode.")
  ERROR_CREATING_BARCODE,
  /**
   * ''{0}'' prints the font name between single quotes; a lone single quote would instead open a
   * quoted section in which {0} is not replaced.
   */
  @LogMessage("Error creating TYPE1 font ''{0}''")
  ERROR_CREATING_TYPE1_FONT,
  @LogMessage("Page size initialisation error")
  PAGE_SIZE_INIT_ERROR,
  @LogMessage("Resolutione initialisation error")
  RESOLUTION_INIT_ERROR,
  @LogMessage("Path not found: {0}")
  PATH_NOT_FOUND,
  /**
   * Pass-through pattern: the caller supplies the complete text as argument 0. ERROR_OCCURRED,
   * IOCA_TILE_IMAGE_DATA_NOT_FOUND, ERROR_CREATING_PTOCA_ELEMENTS and
   * IOCA_UNSUPPORTED_BAND_IMAGE_ENCODING work the same way.
   */
  @LogMessage("{0}")
  ANNOTATION_CREATION_ERROR,

  @LogMessage("Character id for codepoint ''{0}'' not found")
  FOCA_CHAR_ID_NOT_FOUND,
  @LogMessage("Raster for character index ''{0}'' not found")
  FOCA_CHAR_RASTER_NOT_FOUND,

  @LogMessage("Unknown encoding ''{0}''")
  CHAR_ENCODING_ERROR,
  @LogMessage("Character index for codepoint ''{0}'' not found")
  MODCAENCODINGTYPE1_CHAR_INDEX_NOT_FOUND,
  @LogMessage("Outline index for character index ''{0}'' not found")
  MODCAENCODINGTYPE1_OUTLINE_CHAR_INDEX_NOT_FOUND,
  @LogMessage("Outline character for index ''{0}'' not found")
  MODCAENCODINGTYPE1_OUTLINE_CHAR_NOT_FOUND,

  @LogMessage("Character index for codepoint ''{0}'' not found")
  MODCAENCODINGGCGID_CHAR_INDEX_NOT_FOUND,
  @LogMessage("Character for index ''{0}'' not found")
  MODCAENCODINGGCGID_CHAR_NOT_FOUND,

  @LogMessage("Error creating font raster image")
  FOCA_ERROR_CREATING_IMAGE,
  @LogMessage("Error loading ''{0}''")
  ERROR_LOADING,

  @LogMessage("{0}")
  ERROR_OCCURRED,

  /**
   * The 0x prefix is literal text, so argument 0 must already be hex text; for example, the value
   * 255 passed as "FF" prints as 0xFF. UNKNOWN_ENCODING, IOCA_COMMAND_NOT_SUPPORTED and
   * MAPPING_OPTION_NOT_SUPPORTED follow the same rule.
   */
  @LogMessage("Unknown GOCA command: 0x{0}")
  GOCA_UNKNOWN_COMMAND,

  @LogMessage("CCITT decode error for RIDIC rule, fallback will be used")
  IOCA_CCITT_DECODE_ERROR,

  @LogMessage("Error parsing raster data")
  FOCACHARACTERSET_ERROR_PARSING_RASTER,
  @LogMessage("Error creating font stream")
  ERROR_CREATING_FONT,
  @LogMessage("Error creating ioca pagesegment")
  ERROR_CREATING_IOCAPAGESEGMENT,
  @LogMessage("Unknown encoding: 0x{0}")
  UNKNOWN_ENCODING,
  @LogMessage("Bar code object not supported")
  BAR_CODE_OBJECT_NOT_SUPPORTED,
  @LogMessage("Ioca command 0x{0} not supported")
  IOCA_COMMAND_NOT_SUPPORTED,
  @LogMessage("JPEG color fix failed")
  IOCA_JPEG_COLOR_FIX_ERROR,
  @LogMessage("No JPEG image writer found")
  IOCA_JPEG_COLOR_FIX_NO_IMAGE_WRITER,
  @LogMessage("{0} compression unsupported")
  IOCA_UNSUPPORTED_COMPRESSION,
  @LogMessage("{0}")
  IOCA_TILE_IMAGE_DATA_NOT_FOUND,

  @LogMessage("Error parsing font size correction ''{0}''")
  MAPPEDFONT_ERROR_PARSING_FONTSIZE_CORRECTION,
  @LogMessage("Headless exception occured")
  MAPPEDFONT_HEADLESS_EXCEPTION,
  /**
   * Argument 0 is the code page that was asked for and argument 1 the one used instead, matching
   * the "using {1}" wording.
   */
  @LogMessage("Codepage ''{0}'' not defined in CodePage.properties using {1}")
  MAPPEDFONT_CODEPAGE_NOT_FOUND,
  @LogMessage("Error parsing mapped font codepage name")
  MAPPEDFONT_ERROR_PARSING_CODEPAGE_NAME,
  /**
   * Reads as the first of two lines and quotes the coded font name. The tab-prefixed
   * MAPPEDFONT_CODED_FONT_NOT_FOUND_2 or MAPPEDFONT_CODED_FONT_DEFAULT_NOT_FOUND completes it as
   * an indented second line.
   */
  @LogMessage("Coded font \"{0}\"")
  MAPPEDFONT_CODED_FONT_NOT_FOUND_1,
  @LogMessage("\t not found using default")
  MAPPEDFONT_CODED_FONT_NOT_FOUND_2,
  @LogMessage("\t not found: default undefined")
  MAPPEDFONT_CODED_FONT_DEFAULT_NOT_FOUND,
  @LogMessage("Error parsing font name")
  MAPPEDFONT_ERROR_PARSING_FONTNAME,
  @LogMessage("Error parsing font type")
  MAPPEDFONT_ERROR_PARSING_FONTTYPE,
  @LogMessage("Error parsing font size")
  MAPPEDFONT_ERROR_PARSING_FONTSIZE,
  @LogMessage("Error parsing font codepage")
  MAPPEDFONT_ERROR_PARSING_FONTCODEPAGE,
  /**
   * Same two-line scheme as the coded-font messages, with three arguments in the order code page,
   * face, width. The two tab-prefixed entries below complete it.
   */
  @LogMessage("Mapped Font: CodePage:{0}, Face:{1}, Width:{2}")
  MAPPEDFONT_MAPPED_FONT_NOT_FOUND_1,
  @LogMessage("\tNot found using default")
  MAPPEDFONT_MAPPED_FONT_NOT_FOUND_2,
  @LogMessage("\tNot found: default undefined")
  MAPPEDFONT_MAPPED_FONT_DEFAULT_NOT_FOUND,

  @LogMessage("Creating character mapping [{0}={1}] failed")
  MODCACHARACTERMAPPING_CHAR_MAPPING_FAILED,

  @LogMessage("Error parsing OCA color definitions")
  MODCACOLOR_ERROR_PARSING_OCA_COLORS,
  @LogMessage("Error parsing OCA color definition [{0}]")
  MODCACOLOR_ERROR_PARSING_OCA_COLOR,
  @LogMessage("Highlight color space not supported")
  MODCACOLOR_HIGHLIGHT_COLORSPACE_NOT_SUPPORTED,
  @LogMessage("CIELAB color space not supported")
  MODCACOLOR_CIELAB_COLORSPACE_NOT_SUPPORTED,

  @LogMessage("Mapping option 0x{0} not supported")
  MAPPING_OPTION_NOT_SUPPORTED,
  @LogMessage("{0}")
  ERROR_CREATING_PTOCA_ELEMENTS,

  @LogMessage("Error creating GCGID mappings")
  MODCAENCODINGGCGID_ERROR_CREATING_MAPPING,

  @LogMessage("Error creating Type1 mappings")
  MODCAENCODINGTYPE1_ERROR_CREATING_MAPPING,

  @LogMessage("Error loading document. Invalid / broken modca stream")
  MODCAFILE_ERROR_LOADING_DOCUMENT,
  @LogMessage("Not a ModcaPageSegment at page {0} layer {1}")
  MODCAFILE_NO_MODCAPAGESEGMENT_FOUND,

  @LogMessage("Error creating default font")
  MODCAFONTFACTORY_ERROR_CREATING_DEFAULT_FONT,
  @LogMessage("Could not initialize font")
  MODCAFONTFACTORY_FONT_INITIALIZE_ERROR,
  @LogMessage("Error encoding codepage name")
  MODCAFONTFACTORY_ERROR_ENCODING_CODEPAGE_NAME,
  @LogMessage("Error encoding charset name")
  MODCAFONTFACTORY_ERROR_ENCODING_CHARSET_NAME,
  @LogMessage("Error encoding coded font name")
  MODCAFONTFACTORY_ERROR_ENCODING_CODEDFONT_NAME,

  @LogMessage("Error parsing MDD structure offset > 6")
  MODCAMEDIUMMAP_ERROR_PARSING_MDD_STRUCTURE,

  @LogMessage("Error loading Modca structure")
  MODCANODESPECIFIER_ERROR_LOADING_MODCA_STRUCTURE,

  @LogMessage("Error creating triplet referenced IMM")
  MODCAPAGESEGMENT_ERROR_CREATING_IMM,
  @LogMessage("Error creating Jive2 ioca mode")
  MODCAPAGESEGMENT_ERROR_CREATING_JIVE2_IOCA,
  @LogMessage("Error occured applying page size mapping")
  MODCAPAGESEGMENT_ERROR_APPLYING_PAGESIZE_MAPPING,

  @LogMessage("Error creating resource + [{0}]")
  ERROR_CREATING_RESOURCE,

  /**
   * The two arguments are joined by an underscore inside brackets; for example, "A" and "B" print
   * as [A_B]. The next two entries use the same form.
   */
  @LogMessage("Error creating font stream [{0}_{1}]")
  PTOCAFONT_ERROR_CREATING_FONT_STREAM,
  @LogMessage("Font stream [{0}_{1}] not found")
  PTOCAFONT_FONT_STREAM_NOT_FOUND,
  @LogMessage("Error loading font stream [{0}_{1}]")
  PTOCAFONT_ERROR_LOADING_FONT_STREAM,

  /**
   * Argument 0 opens the sentence and argument 1 is printed in brackets after it.
   */
  @LogMessage("{0} [{1}] not found")
  RESOURCEGROUPLOADER_RESOURCE_STREAM_NOT_FOUND,
  @LogMessage("Error parsing MO:DCA resource object")
  RESOURCEGROUPLOADER_ERROR_PARSING_RESOURCE_OBJECT,
  @LogMessage("Resource \"{0}\" not found.")
  RESOURCEGROUPLOADER_RESOURCE_NOT_FOUND,

  @LogMessage("Error loading image data")
  ERROR_LOADING_DATA,
  @LogMessage("Color encoding {0} is not supported yet")
  UNSUPPORTED_COLOR_ENCODING,
  @LogMessage("{0}")
  IOCA_UNSUPPORTED_BAND_IMAGE_ENCODING,
  @LogMessage("Error decompressing lzw data")
  ERROR_DECOMPRESSING_LZW,
  @LogMessage("Unsupported CCITT compression type {0}")
  UNSUPPORTED_CCITT_COMPRESSION,
  @LogMessage("No image data found")
  NO_IMAGE_DATA,
  
  @LogMessage("No mapping for font {0}")
  NO_MAPPING,
  /**
   * Argument 0 is the resource type, printed bare, and argument 1 the name, printed in quotes.
   */
  @LogMessage("Could not parse resource of type {0}, named ''{1}''")
  CANT_PARSE_RESOURCE,

  @LogMessage("Resource ''{0}'' not found")
  RESOURCE_NOT_FOUND, 
  @LogMessage("PTOCA font missing code page")
  PTOCA_MISSING_CP,
  @LogMessage("PTOCA font missing font face")
  PTOCA_MISSING_FF, 
  @LogMessage("PTOCA font missing rotation")
  PTOCA_MISSING_ROTATION,
  @LogMessage("Illegal value for char map preference given")
  FOCA_ILLEGAL_MAP, 
  @LogMessage("Missing character set name")
  FOCA_MISSING_CHARSET, 
  @LogMessage("Missing code page name")
  FOCA_MISSING_CODEPAGE,
  @LogMessage("Missing resolution information")
  OVERLAY_MISSING_RESOLUTION, 
  @LogMessage("Missing size information")
  OVERLAY_MISSING_SIZE, 
  @LogMessage("Missing mapped font name")
  MAPPED_FONT_MISSING_NAME, 
  @LogMessage("Medium Map page range check caused an error")
  MEDIUM_MAP_PAGE_RANGE_ERROR,   
  
  @LogMessage("Resource path not valid: {0}")
  NO_SUCH_PATH, 
  @LogMessage("Resource path is not a directory.")
  NOT_A_DIRECTORY,
  /**
   * Three arguments, filled in the order codepoint, charset, codepage.
   */
  @LogMessage("No font metrics found for Codepoint={0} Charset={1} Codepage={2}")
  MISSING_FONT_METRICS, 
  @LogMessage("Unexpected font-related resource name: {0}")
  FOCA_UNEXPECTED_RESOURCE_NAME,
  
  @LogMessage("Error reading FontMapper implementation from properties")
  FONT_MAPPER_READ_ERROR, 
  
  @LogMessage("Error while reading BII Element {0}: No IRD or ICP Field found.")
  BII_MISSES_CHILD,
  
  /**
   * Last constant: its semicolon ends the constant list, so a new message goes before it, and the
   * entry ahead of it needs a trailing comma.
   */
  @LogMessage("Meta data error: {0}")
  METADATA_ERROR;

  /**
   * Enum static fields are initialized after all constants are built, so no constant's
   * construction can read this value; it is built once from the product ID.
   */
  public static final String COMPONENT_ID = ProductInformation.getProductId() + ".FORMAT.MODCA";


  @Override
  public String getComponentID () {
    return COMPONENT_ID;
  }
}
