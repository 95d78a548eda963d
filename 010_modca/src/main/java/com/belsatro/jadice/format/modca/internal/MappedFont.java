package com.belsatro.jadice.format.modca.internal;

import com.belsatro.jadice.document.JadiceException;
import com.belsatro.jadice.document.internal.model.font.FontDescriptor;
import com.belsatro.jadice.format.modca.internal.codec.modca.MODCAConstants;
import com.belsatro.jadice.format.modca.internal.log.ModcaLogMessages;
import com.belsatro.jadice.format.modca.internal.resource.ReferencedResource;
import com.belsatro.jadice.format.modca.internal.resource.ReferencedResources;
import com.belsatro.jadice.format.modca.resource.ResourceLoader;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.log.qualified.QualifiedLogger;

import java.util.NoSuchElementException;
import java.util.StringTokenizer;

/**
 * Wandelt die nicht eindeutig definierte IBM Font Spezifikation CS-AT in eine adaequate Java Font-Definition um.
 */
class MappedFont extends PtocaFont {

  private static final QualifiedLogger LOG = LoggerFactory
      .getQualifiedLogger(MappedFont.class);

  private static final String FONT_MONO = "Monospaced";
  private static final String FONT_SERIF = "Serif";
  private static final String FONT_SANSSERIF = "SansSerif";

  private String mappedName = null;

  private static PtocaFontAdapter fontAdapter = null;

  static {
    fontAdapter = new MappedFontAdapter();
  }

  MappedFont(final ModcaPageSegment pageSegment) {
    super(pageSegment);
  }

  @Override protected PtocaFontAdapter getFontAdapter() {
    return fontAdapter;
  }

  @Override protected boolean isOutlineFont() {
    return true;
  }

  @Override protected boolean isRasterFont() {
    return false;
  }

  @Override public void init() throws JadiceException {

    if (isHasTriplet84()) {
      parseTripletId0x84FontName();
    } else {
      parseMappedFontName();
      parseMappedCodepageName();
    }

    super.init();
    validate();
  }

  @Override protected void validate() throws JadiceException {
    if (mappedName == null) {
      throw new JadiceException(
          ModcaLogMessages.MAPPED_FONT_MISSING_NAME);
    }
    super.validate();
  }

  String getMappedFontName() {
    return mappedName;
  }

  @Override protected String getFontInfo() {
    return new StringBuilder().append(toString()).append("[TripletId0x84=")
        .append(isHasTriplet84()).append("]").append("[MappedFontName=")
        .append(getMappedFontName()).append("]").append("[CodedFontName=")
        .append(getCodedFontName()).append(" ").append("CodepageName=")
        .append(getCodepageName()).append(" ").append("CharsetName=")
        .append(getCharacterSetName()).append("]").append("[Rotation=0x")
        .append(Integer.toHexString(getRotation())).append("]").append(
            "[FontFace=").append(getFontFace()).append(" ").append(
                "FontSize=").append(getFontSize()).append(" ").append(
                    "FontStyle=").append(getFontStyleDescription()).append(
                        " ").append("Codepage=").append(getCodePage())
        .append("]").toString();
  }

  /**
   * Converts the baseline increment with respect to the page resolution.
   *
   * @return baseline_value * ( 7200f / resolution )
   */
  @Override protected float getBaselineIncrement(final PtocaInfoHolder ptocaInfo) {
    return baselineIncrement * (7200f / ptocaInfo.getPageResolution());
  }

  private void parseMappedCodepageName() {
    String modcaCpName = getCodepageName();
    if (modcaCpName == null) {
      return;
    }

    String trimmedCpName = modcaCpName.trim();
    String sbrSupportedCpName = Config.getModcaCodepage().getWildcardValue(
        trimmedCpName, null);
    if (sbrSupportedCpName == null) {
      sbrSupportedCpName = Config.getModcaCodepage().getStringValue("Default",
          "Cp037");

      if (LOG.isWarnEnabled())
      	LOG.warn(ModcaLogMessages.MAPPEDFONT_CODEPAGE_NOT_FOUND, modcaCpName, sbrSupportedCpName);
    }

    int codePage;
    try {
      // The codepage number follows a two-character prefix such as "Cp"
      codePage = Integer.parseInt(sbrSupportedCpName.substring(2));
      setCodePage(codePage);
    } catch (NumberFormatException e) {
      if (LOG.isErrorEnabled())
      	LOG.error(ModcaLogMessages.MAPPEDFONT_ERROR_PARSING_CODEPAGE_NAME, e);
    } catch (ArrayIndexOutOfBoundsException e) {
      if (LOG.isErrorEnabled())
      	LOG.error(ModcaLogMessages.MAPPEDFONT_ERROR_PARSING_CODEPAGE_NAME, e);
    }
  }

  private void parseMappedFontName() {
    String cfn = getCodedFontName();
    if (cfn == null) {
      cfn = getCharacterSetName();
    }

    cfn = cfn.trim();
    int mappedCp = 0;
    FontDescriptor.Style mappedFontStyle = FontDescriptor.Style.PLAIN;
    String mappedFontFace = null;
    float mappedFontSize = 0;
    int mappedRotation = 0;

    // the flag declares wheter there was a mapping found for
    // the specified coded font
    boolean mappingOK = true;

    // extract and map information from the table
    char orientation = cfn.charAt(1);
    char font = cfn.charAt(2);
    char style = cfn.charAt(3);
    char fontSizeIdent = ' ';
    char fontSize = ' ';

    if (cfn.length() == 8) {
      fontSizeIdent = cfn.charAt(6);
      fontSize = cfn.charAt(7);
    }

    // map orientation/rotation
    switch (orientation) {
    case 0x30: // '0'
    case 0x31: // '1'
    case 0x32: // '2'
    case 0x33: // '3'
    case 0x34: // '4'
      mappedRotation = 0;
      break;
    case 0x35: // '5'
    case 0x36: // '6'
    case 0x37: // '7'
    case 0x38: // '8'
      mappedRotation = MODCAConstants.ROTATION_090;
      break;
    case 0x39: // '9'
    case 0x41: // 'A'
    case 0x42: // 'B'
    case 0x43: // 'C'
      mappedRotation = MODCAConstants.ROTATION_180;
      break;
    case 0x44: // 'D'
    case 0x45: // 'E'
    case 0x46: // 'F'
    case 0x47: // 'G'
      mappedRotation = MODCAConstants.ROTATION_270;
      break;
    }

    // map character/font face
    switch (font) {
    case 0x4e: // 'N'
    case 0x54: // 'T'
      mappedFontFace = FONT_SERIF;
      break;
    case 0x48: // 'H'
    case 0x49: // 'I'
    case 65: // 'A'
    case 66: // 'B'
      mappedFontFace = FONT_SANSSERIF;
      break;
    case 52: // '4'
    case 53: // '5'
    case 54: // '6'
    case 55: // '7'
    case 56: // '8'
    case 57: // '9'
      mappedFontFace = FONT_MONO;
      break;
    default:
      mappingOK = false;
    }
    // map font style
    switch (style) {
    case 0x32: // '2'
    case 0x36: // '6'
      mappedFontStyle = FontDescriptor.Style.PLAIN;
      break;
    case 0x34: // '4'
      mappedFontStyle = FontDescriptor.Style.BOLD;
      break;
    case 0x33: // '3'
      mappedFontStyle = FontDescriptor.Style.ITALIC;
      break;
    case 0x35: // '5'
      mappedFontStyle = FontDescriptor.Style.BOLD_ITALIC;
      break;
    default:
      mappingOK = false;
    }
    // map font size
    if (fontSize == 0x31) { // '1'
      switch (fontSizeIdent) {
      case 0x34: // '4'
        mappedFontSize = 40;
        break;
      case 0x38: // '8'
        mappedFontSize = 44;
        break;
      case 66: // 'B'
        mappedFontSize = 48;
        break;
      case 72: // 'H'
        mappedFontSize = 54;
        break;
      case 78: // 'N'
        mappedFontSize = 60;
        break;
      case 90: // 'Z'
        mappedFontSize = 72;
        break;
      default:
        mappingOK = false;
      }
    } else if (fontSizeIdent == 0x30) { // '0'
      mappedFontSize = 10;
    } else if ((fontSizeIdent >= 0x31) && (fontSizeIdent <= 0x39)) { // '1' bis '9'
      mappedFontSize = fontSizeIdent - 0x30;
    } else if ((fontSizeIdent >= 0x41) && (fontSizeIdent <= 0x5a)) { // 'A' bis 'Z'
      mappedFontSize = fontSizeIdent - 0x41 + 11;
    }

    // look into the coded font configuration for custom definitions
    String fpstring = Config.getModcaCodedFonts().getWildcardValue(cfn, null);

    if (mappingOK && (fpstring == null)) {
      setFontFace(mappedFontFace);
      setFontStyle(mappedFontStyle);
      if (mappedFontSize != 0f) {
        setVerticalFontSize(mappedFontSize);
      } else if (getFontSize() == 0f) {
        // Use some default value, if fontSize has not yet been set.
        setVerticalFontSize(12);
      }
      if (getRotation() == -1) {
        setRotation(mappedRotation);
      }

      mappedName = cfn;

      return;
    } else if (fpstring == null) {
      if (LOG.isWarnEnabled()) {
      	LOG.warn(ModcaLogMessages.MAPPEDFONT_CODED_FONT_NOT_FOUND_1, cfn);
      }
      if (LOG.isWarnEnabled()) {
      	LOG.warn(ModcaLogMessages.MAPPEDFONT_CODED_FONT_NOT_FOUND_2);
      }
      fpstring = Config.getModcaCodedFonts().getStringValue("Default", null);

      // rebuild the default entry from its trimmed tokens
      if (mappedFontSize > 0 && fpstring != null) {
        StringTokenizer st = new StringTokenizer(fpstring, ",");

        String fontface = "";
        String fontstyle = "";
        String fontsize = "";
        String fontcodepage = "";
        try {
          fontface = st.nextToken().trim();
        } catch (NoSuchElementException e) {
          // ignored
        }
        try {
          fontstyle = st.nextToken().trim();
        } catch (NoSuchElementException e) {
          // ignored
        }
        try {
          fontsize = st.nextToken().trim();
        } catch (NoSuchElementException e) {
          // ignored
        }
        try {
          fontcodepage = st.nextToken().trim();
        } catch (NoSuchElementException e) {
          // ignored
        }

        fpstring = fontface + "," + fontstyle + "," + fontsize + ","
            + fontcodepage;
      }
    }

    if (fpstring == null) {
      if (LOG.isWarnEnabled()) {
      	LOG.warn(ModcaLogMessages.MAPPEDFONT_CODED_FONT_DEFAULT_NOT_FOUND);
      }
      fpstring = "MONO,PLAIN,10,";
    }
    StringTokenizer st = new StringTokenizer(fpstring, ",");

    String fontface = null;
    String fontstyle = null;
    String fontsize = null;
    String fontcodepage = null;
    try {
      fontface = st.nextToken().trim();
    } catch (NoSuchElementException e) {
      // ignored
    }
    try {
      fontstyle = st.nextToken().trim();
    } catch (NoSuchElementException e) {
      // ignored
    }
    try {
      fontsize = st.nextToken().trim();
    } catch (NoSuchElementException e) {
      // ignored
    }
    try {
      fontcodepage = st.nextToken().trim();
    } catch (NoSuchElementException e) {
      // ignored
    }
    if (mappedCp == 0) {
      if (fontcodepage == null) {
        mappedCp = getCodePage();
      } else {
        try {
          mappedCp = Integer.parseInt(fontcodepage);
        } catch (NumberFormatException e) {
        	LOG.error(ModcaLogMessages.MAPPEDFONT_ERROR_PARSING_FONTCODEPAGE, e);
          mappedCp = getCodePage();
        }
      }
    }

    if ("MONO".equalsIgnoreCase(fontface)) {
      mappedFontFace = FONT_MONO;
    } else if ("SERIF".equalsIgnoreCase(fontface)) {
      mappedFontFace = FONT_SERIF;
    } else if ("SANSSERIF".equalsIgnoreCase(fontface)) {
      mappedFontFace = FONT_SANSSERIF;
    } else if (fontface.length() > 0) {
      mappedFontFace = fontface;
    } else if (mappedFontFace == null) {
      mappedFontFace = FONT_SANSSERIF;
    }

    // check the fontstyle
    if ("PLAIN".equalsIgnoreCase(fontstyle)) {
      mappedFontStyle = FontDescriptor.Style.PLAIN;
    } else if ("BOLD".equalsIgnoreCase(fontstyle)) {
      mappedFontStyle = FontDescriptor.Style.BOLD;
    } else if ("ITALIC".equalsIgnoreCase(fontstyle)) {
      mappedFontStyle = FontDescriptor.Style.ITALIC;
    } else if ("BOLD-ITALIC".equalsIgnoreCase(fontstyle)) {
      mappedFontStyle = FontDescriptor.Style.BOLD_ITALIC;
    }

    if (fontsize != null) {
      try {
        mappedFontSize = Float.valueOf(fontsize).floatValue();
      } catch (NumberFormatException nfe) {
      	LOG.error(ModcaLogMessages.MAPPEDFONT_ERROR_PARSING_FONTSIZE, fontsize);
      }
    }
    if ((mappedFontSize == 0) && (getFontSize() == 0f) && (cfn.length() > 7)) {
      if (fontSizeIdent == 0x30) { // '0'
        mappedFontSize = 10;
      } else if ((fontSizeIdent >= 0x31) && (fontSizeIdent <= 0x39)) { // '1' bis '9'
        mappedFontSize = fontSizeIdent - 0x30;
      } else if ((fontSizeIdent >= 0x41) && (fontSizeIdent <= 0x5a)) { // 'A' bis 'Z'
        mappedFontSize = fontSizeIdent - 0x41 + 11;
      } else {
        mappedFontSize = 12;
      }
    }

    setFontFace(mappedFontFace);
    setFontStyle(mappedFontStyle);
    setCodePage(mappedCp);

    if (mappedFontSize != 0) {
      setVerticalFontSize(mappedFontSize);
    } else if (getFontSize() == 0f) {
      // Use some default value, if fontSize has not yet been set.
      setVerticalFontSize(12);
    }

    if (getRotation() == -1) {
      setRotation(mappedRotation);
    }

    mappedName = cfn;

  }

  private String getFontMapMapping (String key) {
    String value = null;
    String keys[] = new String[4];
    keys[0] = key.toLowerCase();
    keys[1] = key.toUpperCase();
    while(key.length() < 4) {
      key = "0" + key;
    }
    keys[2] = key.toLowerCase();
    keys[3] = key.toUpperCase();
    for (String k : keys) {
      value = Config.getModcaFontMap().getStringValue(k, null);
      if (value != null) {
        break;
      }
    }
    return value;
  }

  private boolean isMonoFont (String fontface){
    String monoFontFaceList = Config.getModcaFontMap().getStringValue("MONO_FONTS", null);
    if (monoFontFaceList == null) {
      return false;
    }
    StringTokenizer st = new StringTokenizer (monoFontFaceList,",");
    while (st.hasMoreElements()) {
      String nextToken = st.nextToken().trim();
      if (nextToken.equals(fontface))  {
        return true;
      }
    }
    return false;
  }

  private void parseTripletId0x84FontName() {
    String fontface = null;
    String fontstyle = null;
    float mappedFontSize = -1;
    int mappedCp = 0;
    FontDescriptor.Style mappedFontStyle = FontDescriptor.Style.PLAIN;
    int indicatedFontSize = (int) getFontSize();
    String codePageName = getCodepageName();
    String charSetName = getCharacterSetName();
    String fontSizeAttribute = null;
    FontDescriptor.Style style = FontDescriptor.Style.PLAIN;
    boolean isMono = false;

    // Build mapped name.
    String mappedFontName = charSetName + ","
        + Integer.toHexString(indicatedFontSize);

    // look into the font map for custom definitions
    String mappedFont = getFontMapMapping(charSetName);
    if (mappedFont == null) {
      if (LOG.isWarnEnabled()) {
      	LOG.warn(ModcaLogMessages.MAPPEDFONT_MAPPED_FONT_NOT_FOUND_1,	codePageName, charSetName, Integer.toHexString(indicatedFontSize));
      }
      if (LOG.isWarnEnabled()) {
      	LOG.warn(ModcaLogMessages.MAPPEDFONT_MAPPED_FONT_NOT_FOUND_2);
      }
      mappedFont = Config.getModcaFontMap().getStringValue("Default", null);
    }

    if (mappedFont == null) {
      if (LOG.isWarnEnabled()) {
      	LOG.warn(ModcaLogMessages.MAPPEDFONT_MAPPED_FONT_DEFAULT_NOT_FOUND);
      }

      mappedFont = "SANSSERIF,PLAIN,-1";
    }

    StringTokenizer st = new StringTokenizer(mappedFont, ",");

    fontface = null;
    fontstyle = null;
    mappedFontSize = -1;
    String sizeCorrection = null;

    try {
      fontface = st.nextToken().trim();
    } catch (NoSuchElementException e) {
      // ignored
    }
    try {
      fontstyle = st.nextToken().trim();
    } catch (NoSuchElementException e) {
      // ignored
    }
    try {
      fontSizeAttribute = st.nextToken().trim();
    } catch (NoSuchElementException e) {
      // ignored
    }
    try {
      sizeCorrection = st.nextToken().trim();
    } catch (NoSuchElementException e) {
      // ignored
    }

    if (mappedCp == 0) {
      try {
        mappedCp = Integer.parseInt(codePageName);
      } catch (Exception fe) {
        parseMappedCodepageName();
        mappedCp = getCodePage();
      }
    }

    // check the fontface
    if ("MONO".equalsIgnoreCase(fontface)) {
      fontface = FONT_MONO;
      isMono = true;
    } else if ("SERIF".equalsIgnoreCase(fontface)) {
      fontface = FONT_SERIF;
    } else if ("SANSSERIF".equalsIgnoreCase(fontface)) {
      fontface = FONT_SANSSERIF;
    } else {
      isMono = isMonoFont(fontface);
    }

    // check the fontstyle
    if ("BOLD".equalsIgnoreCase(fontstyle)) {
      style = FontDescriptor.Style.BOLD;
    } else if ("ITALIC".equalsIgnoreCase(fontstyle)) {
      style = FontDescriptor.Style.ITALIC;
    } else if ("BOLD-ITALIC".equalsIgnoreCase(fontstyle)) {
      style = FontDescriptor.Style.BOLD_ITALIC;
    }

    if ((mappedFontSize == -1) && (null != fontSizeAttribute)) {
      try {
        mappedFontSize = Float.parseFloat(fontSizeAttribute);
      } catch (NumberFormatException e) {
      	LOG.error(ModcaLogMessages.MAPPEDFONT_ERROR_PARSING_FONTSIZE, e);
      }
    }

    // check the fontSize
    if (mappedFontSize == -1) {
      if (isMono) {
        switch (indicatedFontSize) {
        case 168:
          mappedFontSize = 14;
          break;
        case 240:
          mappedFontSize = 20;
          break;
        case 144:
          mappedFontSize = 12;
          break;
        case 120:
          mappedFontSize = 10;
          break;
        case 115:
          mappedFontSize = 9;
          break;
        case 96:
          mappedFontSize = 8;
          break;
        case 84:
          mappedFontSize = 7;
          break;
        default:
          mappedFontSize = 0.08333f * indicatedFontSize;
        }

      } else {
        switch (indicatedFontSize) {
        case 40:
          mappedFontSize = 6;
          break;
        case 47:
          mappedFontSize = 7;
          break;
        case 53:
          mappedFontSize = 8;
          break;
        case 60:
          mappedFontSize = 9;
          break;
        case 67:
          mappedFontSize = 10;
          break;
        case 73:
          mappedFontSize = 11;
          break;
        case 80:
          mappedFontSize = 12;
          break;
        case 93:
          mappedFontSize = 14;
          break;
        case 107:
          mappedFontSize = 16;
          break;
        case 120:
          mappedFontSize = 18;
          break;
        case 133:
          mappedFontSize = 20;
          break;
        case 144:
          mappedFontSize = 22;
          break;
        case 160:
          mappedFontSize = 24;
          break;
        case 200:
          mappedFontSize = 30;
          break;
        case 240:
          mappedFontSize = 36;
          break;
        default:
          mappedFontSize = 0.15f * indicatedFontSize;
        }
      }
    }

    if (mappedFontSize == -1) {
      // default fallback
      mappedFontSize = 12;
    }

    // apply a size correction factor from the mapping, if any
    if (null != sizeCorrection) {
      try {
        mappedFontSize *= Float.valueOf(sizeCorrection).floatValue();
      } catch (NumberFormatException nfe) {
      	LOG.error(ModcaLogMessages.MAPPEDFONT_ERROR_PARSING_FONTSIZE_CORRECTION, sizeCorrection);
      }
    }
    mappedName = mappedFontName;
    setFontFace(fontface);
    setVerticalFontSize(mappedFontSize);
    setCodePage(mappedCp);
    setFontStyle(style);

    if (getRotation() == -1) {
      setRotation(0);
    }
  }

  private void replaceCodepoint(final char[] chars, final char old, final char new_) {
    for (int i = 0; i < chars.length; i++) {
      if (chars[i] == old) {
        chars[i] = new_;
      }
    }
  }

  @Override
  protected void createGlyphVector(PtocaInfoHolder ptocaInfo, char[] cp) throws JadiceException {
    replaceCodepoint(cp, '\u0000', getSpaceCharacterCodepoint());
    super.createGlyphVector(ptocaInfo, cp);
  }

  @Override protected char getSpaceCharacterCodepoint() {

    switch (getCodePage()) {
    case 437:
    case 850:
    case 858:
    case 1250:
    case 1251:
    case 1252:
    case 1253:
    case 1254:
    case 1256:
    case 1257:
    case 1258:
      return ' ';
    default:
      return '@';
    }

  }

  public void setReferencedResources(final ReferencedResources referencedResources) {
    this.referencedResources = referencedResources;
  }

  @Override public void addReferencedResources(final ReferencedResources otherReferencedResources) {
    if (referencedResources != null) {
      ReferencedResources.apply(otherReferencedResources, referencedResources);
    } else if (!isHasTriplet84() && getCodedFontName() != null) {
      final ReferencedResource resource = new ReferencedResource(ModcaUtils
          .createResourceRequest(getCodedFontName(), ResourceLoader.Type.CodedFont), false);

      ReferencedResources.apply(otherReferencedResources, resource);
    } else if (!isHasTriplet84() && getCharacterSetName() != null && getCodepageName() != null) {

      final ReferencedResource fontCharSetRes = new ReferencedResource(ModcaUtils
          .createResourceRequest(getCharacterSetName(), ResourceLoader.Type.CharacterSet), false);

      final ReferencedResource codePageRes = new ReferencedResource(ModcaUtils
          .createResourceRequest(getCodepageName(), ResourceLoader.Type.CodePage), false);

      ReferencedResources.apply(otherReferencedResources, fontCharSetRes);
      ReferencedResources.apply(otherReferencedResources, codePageRes);
    }
  }

}
