package com.belsatro.jadice.format.ps.internal.font.cff;

import com.belsatro.jadice.document.internal.model.font.GlyphIDResolver;
import com.belsatro.jadice.document.io.SeekableInputStream;
import com.belsatro.jadice.format.ps.internal.font.NameBasedGlyphIDResolver;
import com.belsatro.jadice.format.ps.internal.font.cff.msg.CFFFontMessages;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.log.qualified.QualifiedLogger;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Charset of the CFF Fonts
 */
public abstract class CFFCharset {

  private static final QualifiedLogger LOG = LoggerFactory.getQualifiedLogger(CFFCharset.class);

  private final int size;
  protected final int[] sidsByGID;
  protected int[] gidsBySID;
  protected GlyphIDResolver glyphIDResolver;
  protected final Map<String, Integer> gidByName;

  /**
   * Create the CFF charset based on offset.
   * 
   * @throws IOException
   */
  public static CFFCharset create(long offset, SeekableInputStream in, CharStringsIndex charStrings, StringIndex str) throws IOException {

    switch ((int)offset) {
    case 0:
      return PredefinedCharset.ISO_ADOBE;

    case 1:
      return PredefinedCharset.EXPERT;

    case 2:
      return PredefinedCharset.EXPERT_SUBSET;

    default:
      synchronized (in) {
        in.seek(offset);
        int format = in.read();
        int glyphCount = charStrings.getCount();
        switch (format) {
        case 0:
          return new Format0Charset(in, str, glyphCount);

        case 1:
          return new Format1Charset(in, str, glyphCount);

        case 2:
          return new Format2Charset(in, str, glyphCount);

        default:
          LOG.error(CFFFontMessages.UNKNOWN_CHARSET_FORMAT, new Object[]{format});
          return PredefinedCharset.ISO_ADOBE;
        }
      }
    }
  }

  // CFFCharset constructor is package private to prevent subclassing outside of this package
  CFFCharset(int glyphCount) {
    size = glyphCount + 1;
    this.sidsByGID = new int[size];
    this.gidByName = new HashMap<>();
    gidByName.put(".notdef", 0);
    this.sidsByGID[0] = 0;
  }

  /**
   * Charset defined by uniSID lists.
   */
  private abstract static class CustomCharset extends CFFCharset {

    private final StringIndex str;

    CustomCharset(int glyphCount, StringIndex str) {
      super(glyphCount);
      this.str = str;
    }

    @Override
    public String getNameByGID(int gid) {
      return str.getString(sidsByGID[gid]);
    }

  }

  /**
   * The sidsByGID is the format 0 charset :<br>
   * format<br>
   * uni16 (SID)[nGlyphs]<br>
   * Sidsbygid does not contain the first element glyph 0 ".notdef" since it is not specified in the format 0.
   */
  private static class Format0Charset extends CustomCharset {

    Format0Charset(SeekableInputStream in, StringIndex str, int glyphCount) throws IOException {
      super(glyphCount, str);

      String[] glyphNames = new String[glyphCount + 1];
      glyphNames[0] = ".notdef";

      int gid = 1;
      while (gid < glyphCount) {
        int sid = in.readUnsignedShort();
        sidsByGID[gid] = sid;
        String name = str.getString(sid);
        glyphNames[gid] = name;
        // check for duplicates, the first name wins
        if (!gidByName.containsKey(name)) {
          gidByName.put(name, gid);
        }
        gid++;
      }
      glyphIDResolver = new NameBasedGlyphIDResolver(glyphNames);
    }

  }

  /**
   * Format1 :<br>
   * <br>
   * format<br>
   * struct<br>
   * uni16 first (SID)<br>
   * uni8 nLeft<br>
   * first SID, nLeft+1 glyphs follow it in the charset, nLeft ranges from 0 to 255<br>
   * <br>
   * struct[nRanges]<br>
   */
  private static class Format1Charset extends CustomCharset {

    Format1Charset(SeekableInputStream in, StringIndex str, int glyphCount) throws IOException {
      super(glyphCount, str);
      String[] glyphNames = new String[glyphCount + 1];
      glyphNames[0] = ".notdef";
      int gid = 1;
      int next = 1;
      while (next < glyphCount) {
        int first = in.readUnsignedShort();
        int range = in.readUnsignedByte() + 1;
        next += range;
        for (int i = 0; i < range && gid < sidsByGID.length; i++) {
          int sid = first + i;
          sidsByGID[gid] = sid;
          String name = str.getString(sid);
          // check for duplicates, the first name wins
          if (!gidByName.containsKey(name)) {
            gidByName.put(name, gid);
          }
          glyphNames[gid] = name;
          gid++;
        }
      }
      glyphIDResolver = new NameBasedGlyphIDResolver(glyphNames);
    }

  }

  /**
   * Format2:<br>
   * <br>
   * format<br>
   * struct<br>
   * uni16 first (SID)<br>
   * uni16 nLeft<br>
   * first SID, nLeft+1 glyphs follow it in the charset<br>
   * <br>
   * struct[nRanges]<br>
   */
  private static class Format2Charset extends CustomCharset {

    Format2Charset(SeekableInputStream in, StringIndex str, int glyphCount) throws IOException {
      super(glyphCount, str);

      String[] glyphNames = new String[glyphCount + 1];
      glyphNames[0] = ".notdef";

      int gid = 1, next = 1;
      while (next < glyphCount) {
        int first = in.readUnsignedShort(), range = in.readUnsignedShort() + 1;
        next += range;
        for (int i = 0; i < range && gid < sidsByGID.length; i++) {
          int sid = first + i;
          sidsByGID[gid] = sid;
          String name = str.getString(sid);
          // check for duplicates, the first name wins
          if (!gidByName.containsKey(name)) {
            gidByName.put(name, gid);
          }
          glyphNames[gid] = name;
          gid++;
        }
      }
      glyphIDResolver = new NameBasedGlyphIDResolver(glyphNames);
    }

  }

  public int getSID(int gid) {
    return gid < sidsByGID.length ? sidsByGID[gid] : -1;
  }

  /**
   * Returns the glyph name of the glyph as specified in the font. Note that the string returned may not be the same as
   * the Unicode string representing the glyph if the font contains special glyphs.
   */
  public abstract String getNameByGID(int gid);

  public int getGID(String name) {
    Integer gid = gidByName.get(name);
    return gid != null ? gid : 0;
  }

  public int getGID(int sid) {
    if (null == gidsBySID) {
      int maxSID = 0;
      for (int s : sidsByGID) {
        if (s > maxSID) {
          maxSID = s;
        }
      }
      gidsBySID = new int[maxSID + 1];
      int gid = 0;
      for (int s : sidsByGID) {
        gidsBySID[s] = gid++;
      }
    }
    return sid >= 0 && sid < gidsBySID.length ? gidsBySID[sid] : 0;
  }

  public int getSize() {
    return size;
  }

  public GlyphIDResolver getGlyphIDResolver() {
    return glyphIDResolver;
  }

}
