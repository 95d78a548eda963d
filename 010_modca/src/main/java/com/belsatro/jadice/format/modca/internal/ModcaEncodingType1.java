/*
 * Decodes FOCA font code points to glyph numbers from a Type 1 encoding table and returns one char
 * per input code point. The static initializer loads the table once from the EncodingType1
 * resource, mapping hash codes of glyph names to numbers. For each code point the font supplies a
 * character ID, or its default, which the font maps to an outline character ID. If that mapping
 * fails, the ID is turned into a Unicode value through ModcaEncodingGCGID, rebuilt as a "UNICxxxx"
 * ID and looked up in the font again. Code points left unresolved are converted through the font's
 * code page.
 */
package com.belsatro.jadice.format.modca.internal;

import com.belsatro.jadice.document.internal.model.FontEncoding;
import com.belsatro.jadice.format.modca.internal.log.ModcaLogMessages;
import com.belsatro.util.base.collections.IntHashtable;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.log.qualified.QualifiedLogger;

import java.io.IOException;
import java.util.Iterator;
import java.util.Properties;

public class ModcaEncodingType1 extends FontEncoding {
   private final static QualifiedLogger log = LoggerFactory.getQualifiedLogger(ModcaEncodingType1.class);
  
  /**
   * Keys are String.hashCode() values of glyph names; values are numbers parsed from each resource
   * entry; shared by all instances.
   */
  private static IntHashtable<Integer> encoding = null;

  private FocaFont focaFont = null;

  static {
    init();
  }

  ModcaEncodingType1(FocaFont f) {
    focaFont = f;
  }

  private static void init() {
    try {
      Properties properties = ModcaEncoding.loadProperties("/com/belsatro/jadice/format/modca/resources/", "EncodingType1");
      encoding = new IntHashtable<Integer>();
      Iterator<?> iterator = properties.keySet().iterator();
      while (iterator.hasNext()) {
        String glyphName = (String) iterator.next();
        String lineEntry = properties.getProperty(glyphName, "0x0000");
        // Only "0x" plus four hex digits are decoded, e.g. "0x0041" -> Integer.decode -> 65.
        lineEntry = lineEntry.substring(0, 6);
        if (lineEntry != null) {
          int glyphNumber = Integer.decode(lineEntry).intValue();
          encoding.put(glyphName.hashCode(), new Integer(glyphNumber));
        }
      }
      // The table alone is kept, so the properties are emptied after it is built.
      properties.clear();

    }
    catch (IOException iox) {
      if (log.isErrorEnabled()) {
        log.error(ModcaLogMessages.MODCAENCODINGTYPE1_ERROR_CREATING_MAPPING, iox);
      }
    }
  }

  /**
   * Three-step chain: code point -> character ID -> outline ID -> glyph number; returns null when
   * any step finds nothing.
   */
  private Integer getCharacterIndex(char code) {
    String characterIndex = focaFont.getCharacterID(code);
    if (characterIndex == null) {
      log.debug("Character index for codepoint '" + ModcaUtils.toHexString(code, 4) + "' not found");
      characterIndex = focaFont.getDefaultCharacterID();
      if (characterIndex == null) {
        return null;
      }
    }

    String outlineCharacterIndex = focaFont.getOutlineCharacterID(characterIndex);
    if (outlineCharacterIndex == null) {
      log.debug("Outline index for character index '" + characterIndex + "' not found");

      // Outline-Index nicht gefunden -> versuchen über den GCGID und dessen Unicode-Bezeichner zu arbeiten
      Character unicodeEquivalent = ModcaEncodingGCGID.getCharacterForGCGID(characterIndex);
      if (unicodeEquivalent == null) {
        log.debug("Fallback failed -> No GCGID found for character id '" + characterIndex + "'");
        return null;
      }

      // E.g. a GCGID mapped to 'A' becomes "UNIC0041", which the font is asked to map to an
      // outline ID.
      String xxxxGCGID = ModcaEncodingGCGID.createUnicodeGCGID(unicodeEquivalent.charValue());
      outlineCharacterIndex = focaFont.getOutlineCharacterID(xxxxGCGID);
    }

    // The fallback above can also return null, so the outline ID is checked again here.
    if (outlineCharacterIndex == null) {
      return null;
    }

    Integer character = encoding.get(outlineCharacterIndex.hashCode());
    if (character == null) {
      if (outlineCharacterIndex.toUpperCase().startsWith("UNI")) {
        // The prefix check is case-insensitive, e.g. "uni0041" -> "0X0041" -> 65.
        character = Integer.decode("0X" + outlineCharacterIndex.substring(3)).intValue();
      }
      else if (outlineCharacterIndex.toUpperCase().startsWith("UNIC")) {
        character = Integer.decode("0X" + outlineCharacterIndex.substring(4)).intValue();
      }
    }

    if (character == null) {
      log.debug("Outline character for index '" + outlineCharacterIndex + "' not found");
    }

    return character;
  }

  @Override
  public char[] decode(char codepoint[]) {
    char[] unicode = new char[codepoint.length];
    
    for(int i=0; i < codepoint.length; i++) {
      Integer value = getCharacterIndex(codepoint[i]);
      if (value != null) {
        // Narrowing to char keeps the low 16 bits of the glyph number.
        unicode[i] = (char)value.intValue();
      } else {
        // überhaupt kein Eintrag gefunden -> Konvertieren gemäss CodePage des Fonts
        unicode[i] = ModcaEncoding.decodeWithCpSupport(focaFont.getCodePage(), new char[]{codepoint[i]})[0];
      }
    }

    return unicode;
  }

  /**
   * Same result as decode.
   */
  public char[] toUnicode(char codepoint[]) {
    return decode(codepoint);
  }

  @Override
  public String toString() {
    return "ModcaEncodingType1";
  }
}
