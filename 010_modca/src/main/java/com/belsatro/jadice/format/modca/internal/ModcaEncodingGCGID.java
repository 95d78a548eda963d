/*
 * Decodes FOCA font code points to Unicode characters through one class-wide table keyed by hash
 * codes of GCGID strings. The static initializer loads the table once from the EncodingGCGID
 * resource. Entries with a "0x" value map directly, and entries that name another GCGID are
 * resolved in a second pass against the direct entries. For each code point, decode asks the font
 * for a character ID, or the font's default ID, and tries the table, then "UNIC" and "CHAR" style
 * IDs, and finally the font's code page. ModcaEncodingType1 uses the two static helpers for its
 * own fallback.
 */
package com.belsatro.jadice.format.modca.internal;

import com.belsatro.jadice.document.internal.model.FontEncoding;
import com.belsatro.jadice.format.modca.internal.log.ModcaLogMessages;
import com.belsatro.util.base.collections.IntHashtable;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.log.qualified.QualifiedLogger;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

class ModcaEncodingGCGID extends FontEncoding {
   private final static QualifiedLogger log = LoggerFactory.getQualifiedLogger(ModcaEncodingGCGID.class);
  
  /**
   * Keys are String.hashCode() values of GCGIDs, not the strings themselves; filled once by init
   * and shared by every instance.
   */
  private static IntHashtable<Character> gcgid2char = null;

  private FocaFont focaFont = null;

  static {
    init();
  }

  ModcaEncodingGCGID(FocaFont f) {
    focaFont = f;
  }

  private static void init() {
    // Guard so that a second call does not rebuild the table.
    if (gcgid2char != null) {
      return;
    }

    try {
      // Viele Einträge haben Namen statt Unicode-Werten -> diese müssen gegen Unicode aufgelöst werden
      HashMap<String, Integer> fontNames2Hash = new HashMap<String, Integer>();

      Properties encoding = ModcaEncoding.loadProperties("/com/belsatro/jadice/format/modca/resources/", "EncodingGCGID");

      gcgid2char = new IntHashtable<Character>();

      Iterator<?> iterator = encoding.keySet().iterator();
      while (iterator.hasNext()) {
        String gcgid = (String) iterator.next();
        // Values are cut to their first eight characters; a value starting with "0x" is a hex
        // code, anything else is read as the name of another GCGID.
        String unicodeEntry = encoding.getProperty(gcgid, "0x0000").substring(0, 8);
        if (unicodeEntry.startsWith("0x")) {
          // nur "0x" und die ersten vier Hex-Ziffern auswerten
          char unicode = (char) Integer.decode(unicodeEntry.substring(0, 6)).intValue();
          Character character = new Character(unicode);
          gcgid2char.put(gcgid.hashCode(), character);
        }
        else {
          // Named entries are kept with the hash of the name they point to and resolved only after
          // the loop, because Properties key order is undefined and the target may not be in the
          // table yet.
          fontNames2Hash.put(gcgid, new Integer(unicodeEntry.hashCode()));
        }
      }

      // GCGID's mit Namenseintrag auf Unicode auflösen
      Iterator<String> iterName = fontNames2Hash.keySet().iterator();
      while (iterName.hasNext()) {
        String gcgID = iterName.next();
        Integer hashCode = fontNames2Hash.get(gcgID);
        // Only one level of indirection is resolved; a name whose target is itself a named entry
        // finds nothing here and gets no table entry.
        Character character = gcgid2char.get(hashCode);
        if (character != null) {
          gcgid2char.put(gcgID.hashCode(), character);
        }
      }

      // Only the hash table is kept, so the parsed properties are dropped once it is built.
      encoding.clear();
    }
    catch (IOException iox) {
      if (log.isErrorEnabled()) {
        log.error(ModcaLogMessages.MODCAENCODINGGCGID_ERROR_CREATING_MAPPING, iox);
      }
    }
  }

  /**
   * Returns null when the font has neither an ID for the code point nor a default ID, or when no
   * lookup rule yields a character.
   */
  private Character getCharacter(char code) {
    String characterIndex = focaFont.getCharacterID(code);
    if (characterIndex == null) {
      log.debug("Character index for codepoint '" + ModcaUtils.toHexString(code, 4) + "' not found");
      characterIndex = focaFont.getDefaultCharacterID();
      if (characterIndex == null) {
        return null;
      }
    }
    Character unicode = gcgid2char.get(characterIndex.hashCode());
    if (unicode == null && characterIndex.startsWith("UNIC")) {
      // Format: "UNICxxxx" -> xxxx ist der Unicode-Char hexcodiert als String, bspw. "0041" -> 'A'
      unicode = new Character((char) (Integer.decode("0X" + characterIndex.substring(4)) & 0xFFFF));
    }
    if (unicode == null && characterIndex.startsWith("CHAR")) {
      // "CHAR" IDs carry a decimal number, e.g. "CHAR65" -> 65 -> 'A'; the mask keeps the low 16
      // bits.
      unicode = new Character((char) (Integer.parseInt(characterIndex.substring(4)) & 0xFFFF));
    }

    if (unicode == null) {
      log.debug("Character for index '" + characterIndex + "' not found");
    }
    
    return unicode;
  }

  @Override
  public char[] decode(char codepoint[]) {
    // Result has exactly one char per input code point, at the same index.
    char[] unicode = new char[codepoint.length];
    
    for(int i=0; i < codepoint.length; i++) {
      Character value = getCharacter(codepoint[i]);
      if (value != null) {
        unicode[i] = value.charValue();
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
    return "ModcaEncodingGCGID";
  }

  static Character getCharacterForGCGID(String gcgid) {
    return gcgid2char.get(gcgid.hashCode());
  }

  /**
   * Builds the "UNICxxxx" form read back by getCharacter, e.g. 'a' (0x61) -> "61" -> "0061" ->
   * "UNIC0061"; upper-casing also turns hex letters into capitals.
   */
  static String createUnicodeGCGID(char unicode) {
    String unc = Integer.toHexString(unicode);
    while (unc.length() < 4) {
      unc = "0" + unc;
    }
    unc = "UNIC" + unc;
    return unc.toUpperCase();
  }
}
