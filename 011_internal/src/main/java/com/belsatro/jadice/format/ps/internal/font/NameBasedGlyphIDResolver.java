package com.belsatro.jadice.format.ps.internal.font;

import com.belsatro.jadice.document.internal.model.font.GlyphIDResolver;
import com.belsatro.jadice.format.ps.internal.font.type1.msg.Type1FontMessages;
import com.belsatro.util.base.Objects;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.log.qualified.QualifiedLogger;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * <p>
 * Implementation of the {@link GlyphIDResolver} interface, that maps the glyph
 * names of a font to their respective unicode code point.
 * </p>
 * After initializing a resolver with a list of glyph names for all glyphs
 * of the respective font, it can be used to return the list of glyphs IDs
 * corresponding to a string of unicode code points.
 * 
 */
public class NameBasedGlyphIDResolver implements GlyphIDResolver {

  private static final QualifiedLogger LOG = LoggerFactory.getQualifiedLogger(NameBasedGlyphIDResolver.class);

  private final static Pattern UNI_PATTERN = Pattern.compile("uni([0-9a-fA-F]{4})");
  private final static Pattern U_PATTERN = Pattern.compile("u([0-9a-fA-F]{4,6})");

  private final static int INVALID_MAPPING = -1;

  /**
   * The Unicode code points for each glyph ID. Dimension: #number of glyphs
   */
  private final int[] unicodeCodePointsByID;

  /**
   * The glyphID of the {@code .notdef} Glyph with no code point.
   */
  private final int notdefGlyphID;

  public NameBasedGlyphIDResolver(String[] glyphNamesByGlyphID) {
    Objects.assertNotNull("glyphNamesByGlyphID", glyphNamesByGlyphID);

    this.unicodeCodePointsByID = new int[glyphNamesByGlyphID.length];
    this.notdefGlyphID = findNotdefGlyphID(glyphNamesByGlyphID);
    buildUnicodesByGlyphIDMapping(glyphNamesByGlyphID);
  }

  private int findNotdefGlyphID(String[] glyphNamesByGlyphID) {
    for (int i = 0; i < glyphNamesByGlyphID.length; i++) {
      if (".notdef".equalsIgnoreCase(glyphNamesByGlyphID[i])) {
        return i;
      }
    }
    LOG.warn(Type1FontMessages.NOTDEF_GLYPH_NOT_AVAILABLE);
    return 0;
  }

  /**
   * Loops through all glyph names and maps them to their unicode code point to fill
   * {@link #unicodeCodePointsByID} array.
   *
   * @param glyphNamesByGlyphID the glyph names indexed by glyph ID
   */
  private void buildUnicodesByGlyphIDMapping(String[] glyphNamesByGlyphID) {
    // loop through glyph Names
    for (int idx = 0; idx < glyphNamesByGlyphID.length; ++idx) {
      String glyphName = glyphNamesByGlyphID[idx];
      if (glyphName == null) {
        continue;
      }

      // check if glyph name uses the variant subscript format
      String baseName = removeVariantsSubstring(glyphName);
      if (baseName.isEmpty()) {
        continue;
      }
      // try to resolve glyph
      int unicodeCodePoint = mapGlyphNameToUnicodeCodePoint(baseName);

      if (LOG.isDebugEnabled()) {
        LOG.debug(buildDebugOutput(idx, glyphName, unicodeCodePoint));
      }

      // store unicode code point to array (even if it is marked as
      // invalid)
      unicodeCodePointsByID[idx] = unicodeCodePoint;
    }
  }

  /**
   * Removes the Variants Substring (.Sub) for mapping, if available.<br>
   * 
   * Example:
   * <ul>
   * <li>SwashGlyphName.swsh -> SwashGlyphName</li>
   * <li>onethird.numr -> onethird</li>
   * <li>zero.dnom -> zero</li>
   * <li>h.male -> h</li>
   * <li>a.imped -> a</li>
   * <li>e.imped -> e</li>
   * <li>o.imped -> o</li>
   * <li>i.imped -> i</li>
   * <li>l.imped -> l</li>
   * </ul>
   * 
   * @param glyphName the glyph name
   * @return the glyph name up to the first '.'
   */
  private String removeVariantsSubstring(String glyphName) {
    int idx = glyphName.indexOf(".");
    if (idx >= 0) {
      glyphName = glyphName.substring(0, idx);
    }
    return glyphName;
  }

  /**
   * Maps a glyph name to it unicode code point, if available.
   * 
   * @param glyphName the glyph name
   * @return the respective unicode code point or value smaller than 0, if no
   *         mapping has been found or glyph name has no respective unicode.
   */
  private int mapGlyphNameToUnicodeCodePoint(String glyphName) {
    // names with an underscore are not mapped
    if (glyphName.contains("_")) {
      return INVALID_MAPPING;
    }

    // try to resolved glyph name via AdobeGlyphList interface
    char[] adobeGlyphEquivalents = AdobeGlyphList.getInstance().getCodePointsForName(glyphName);
    if (adobeGlyphEquivalents != null) {
      // return the code point as a valid mapping if the equivalent does
      // only contain
      // one code pointer, else mark the resolving as invalid
      if (adobeGlyphEquivalents.length == 1) {
        return adobeGlyphEquivalents[0];
      } else {
        return INVALID_MAPPING;
      }
    }

    // try to resolve based on the 'uniXXXX' glyph naming convention
    Matcher m = UNI_PATTERN.matcher(glyphName);
    if (m.matches()) {
      int unicode = Integer.parseInt(m.group(1), 16);
      // check if the unicode code point is a valid one and return it (or
      // mark the mapping as invalid)
      if (Character.isValidCodePoint(unicode)) {
        return unicode;
      } else {
        return INVALID_MAPPING;
      }
    }

    // try to resolve based on the  'uXXXXXX' glyph naming convention
    m = U_PATTERN.matcher(glyphName);
    if (m.matches()) {
      int unicode = Integer.parseInt(m.group(1), 16);
      // check if the unicode code point is a valid one and return it (or
      // mark the mapping as invalid)
      if (Character.isValidCodePoint(unicode)) {
        return unicode;
      } else {
        return INVALID_MAPPING;
      }
    }

    return INVALID_MAPPING;
  }

  /**
   * Creates the log message for a single glyph name to unicode mapping.
   * 
   * @param glyphID the glyph ID
   * @param glyphName the glyph name
   * @param unicodeCodePoint the mapped code point
   * @return the log message
   */
  private String buildDebugOutput(int glyphID, String glyphName, int unicodeCodePoint) {
    StringBuilder debugLogEntry = new StringBuilder(120);

    debugLogEntry.append("GlyphID ");
    debugLogEntry.append(glyphID);
    debugLogEntry.append(" (0x");
    debugLogEntry.append(Integer.toHexString(glyphID));
    debugLogEntry.append("), Glyph Name '");
    debugLogEntry.append(glyphName);
    debugLogEntry.append("', mapped to unicode code point ");
    if (unicodeCodePoint == INVALID_MAPPING) {
      debugLogEntry.append("INVALID");
    } else {
      debugLogEntry.append(unicodeCodePoint);

      debugLogEntry.append(" (0x");
      debugLogEntry.append(Integer.toHexString(unicodeCodePoint));

      debugLogEntry.append("), unicode character: ");
      if (Character.isValidCodePoint(unicodeCodePoint)) {
        debugLogEntry.appendCodePoint(unicodeCodePoint);
      } else {
        debugLogEntry.append("INVALID");
      }
    }
    return debugLogEntry.toString();
  }

  /**
   * Resolves the glyph ID of each code point of the given string; code points
   * without a matching glyph are mapped to the {@code .notdef} glyph.
   */
  @Override
  public int[] resolveGlyphIDs(String s) {
    int[] glyphIDs = new int[s.codePointCount(0, s.length())];

    int glyphIDIndex = 0;
    for (int i = 0; i < s.length();) {
      int codePoint = s.codePointAt(i);
      int glyphID = resolveGlyphID(codePoint);

      if (glyphID != -1) {
        glyphIDs[glyphIDIndex++] = glyphID;
      } else { // use .notdef glyph
        glyphIDs[glyphIDIndex++] = notdefGlyphID;
      }

      i += Character.charCount(codePoint);
    }
    return glyphIDs;
  }

  /**
   * Resolve the glyph ID for the given {@link Integer} Unicode code point.
   *
   * @param unicodeCodePoint Unicode code point
   * @return the first glyph ID matching the given Unicode or -1 if no glyph is available for the requested unicode
   * code point
   */
  public int resolveGlyphID(int unicodeCodePoint) {
    int glyphID = -1;

    // search glyph id for unicode code point
    for (int gID = 0; gID < unicodeCodePointsByID.length; gID++) {
      int uCodePoint = unicodeCodePointsByID[gID];
      if (uCodePoint == unicodeCodePoint) {
        glyphID = gID;
        break;
      }
    }

    return glyphID;
  }
}
