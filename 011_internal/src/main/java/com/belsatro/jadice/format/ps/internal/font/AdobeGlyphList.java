/*
 * Loads a bundled glyph-name table into a single lazily created instance, mapping each name to one
 * or more UTF-16 chars and keeping the names in file order. The private constructor opens the
 * resource and hands it to parseGlyphList, which fills the map and returns the names. If loading
 * throws, the error is logged and the name list is empty, but the map keeps any entries parsed
 * before the failure.
 */
package com.belsatro.jadice.format.ps.internal.font;

import com.belsatro.jadice.document.internal.LogMessages;
import com.belsatro.jadice.document.io.MemoryInputStream;
import com.belsatro.jadice.document.io.SeekableInputStream;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.log.qualified.QualifiedLogger;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class AdobeGlyphList {
  private static final QualifiedLogger LOG = LoggerFactory
      .getQualifiedLogger(AdobeGlyphList.class);

  /**
   * Filled only by parseGlyphList; getCodePointsForName returns the stored arrays themselves, so
   * callers share them.
   */
  private final Map<String, char[]> glyphList = new HashMap<>();
  private final String[] glyphNames;

  private static AdobeGlyphList instance;

  private AdobeGlyphList() {
    InputStream resourceStream = null;
    String[] names = null;
    try {
      resourceStream = getClass().getResourceAsStream(
          "/com/belsatro/jadice/format/ps/resources/glyphlist.txt");
      names = parseGlyphList(new MemoryInputStream(resourceStream));

    } catch (Exception e) {
      LOG.fatal(FontMessages.ADOBE_GLYPHLIST_LOAD_FAILED, e);
    } finally {
      if (resourceStream != null) {
        try {
          resourceStream.close();
        } catch (IOException e) {
          LOG.warn(LogMessages.IO_EXCEPTION, e);
        }
      }
    }

    // names stays null when reading or parsing throws, so glyphNames becomes an empty array rather
    // than null.
    if (null == names) {
      glyphNames = new String[0];
    } else {
      glyphNames = names;
    }
  }

  private String[] parseGlyphList(SeekableInputStream in) throws IOException {
    List<String> names = new ArrayList<>();
    String line = null;
    while ((line = in.readLine()) != null) {
      // Lines that are blank or whose first non-blank char is '#' are skipped. Each other line
      // must have the form "name;hex codes"; if the part after ';' is missing, nextToken throws
      // and the constructor's catch logs the failure.
      if (line.trim().length() > 0 && line.trim().charAt(0) != '#') {
        StringTokenizer st = new StringTokenizer(line, ";");
        String glyphName = st.nextToken().trim();
        String unicodeCodePoints = st.nextToken().trim();
        char[] glyph;
        // The string is already trimmed, so a space can never be at index 0. For example, "0041
        // 030A" yields {0x0041, 0x030A}.
        if (unicodeCodePoints.indexOf(' ') > 0) {
          // Multiple values available?
          StringTokenizer sto = new StringTokenizer(unicodeCodePoints, " ");
          glyph = new char[sto.countTokens()];
          for (int i = 0; i < glyph.length; i++) {
            int ucode = Integer.parseInt(sto.nextToken(), 16);
            // The cast keeps only the low 16 bits of the code.
            glyph[i] = (char) ucode;
          }
        } else {
          int ucode = Integer.parseInt(unicodeCodePoints, 16);
          glyph = new char[] { (char) ucode };
        }
        names.add(glyphName);
        // A repeated name replaces its earlier map entry but still appears twice in the returned
        // names.
        glyphList.put(glyphName, glyph);
      }
    }
    return names.toArray(new String[names.size()]);
  }

  /**
   * Synchronized so that concurrent first calls build only one instance.
   */
  public static synchronized AdobeGlyphList getInstance() {
    if (null == instance) {
      instance = new AdobeGlyphList();
    }
    return instance;
  }

  public char[] getCodePointsForName(String glyphName) {
    return glyphList.get(glyphName);
  }

  /**
   * Returns the internal array itself, not a copy.
   */
  public String[] getGlyphNames() {
    return glyphNames;
  }
}
