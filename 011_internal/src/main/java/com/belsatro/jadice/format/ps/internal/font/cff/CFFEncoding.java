package com.belsatro.jadice.format.ps.internal.font.cff;

import com.belsatro.jadice.document.io.SeekableInputStream;
import com.belsatro.jadice.format.ps.internal.font.cff.msg.CFFFontMessages;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.log.qualified.QualifiedLogger;

import java.io.IOException;

public abstract class CFFEncoding {
  private static final QualifiedLogger log = LoggerFactory.getQualifiedLogger(CFFEncoding.class);
  
  /**
   * The array size is equal to the number of glyphs in font, so that glyph ids could be used for indexing.
   */
  protected final int[] codeByGID;

  /**
   * Glyph IDs indexed by character code; the table always has 256 entries.
   */
  protected final int[] gidByCode;

  public static CFFEncoding create(long offset, SeekableInputStream in, CharStringsIndex charStrings, StringIndex str, CFFCharset charset)
      throws IOException {

    switch ((int)offset) {
    case 0:
      return PredefinedEncoding.getStandardEncoding(charset);
    case 1:
      return PredefinedEncoding.getExpertEncoding(charset);

    default:
      synchronized (in) {
        in.seek(offset);
        int format = in.readUnsignedByte();
        boolean supplement = (format & 0x80) != 0;
        int glyphCount = charStrings.getCount();
        CFFEncoding base;
        switch (format & 0x7F) {
        case 0:
          base = new Format0Encoding(in, glyphCount);
          break;

        case 1:
          base = new Format1Encoding(in, glyphCount);
          break;

        default:
          base = null;
          break;
        }
        if (null == base) {
          log.error(CFFFontMessages.UNKNOWN_CHARSET_FORMAT, new Object[]{format});
          return PredefinedEncoding.getStandardEncoding(charset);
        }
        return !supplement ? base : new SupplementEncoding(in, str, charset, base);

      }
    }
  }

  // CFFEncoding constructor is package private to prevent subclassing outside of this package
  CFFEncoding(int glyphCount, int size) {
    this.codeByGID = new int[glyphCount + 1];
    this.gidByCode = new int[1 << size];
  }

  /**
   * Format 0 :<br>
   * <br>
   * format<br>
   * card8 nCodes<br>
   * card8 code[nCodes]; <br>
   */
  private static class Format0Encoding extends CFFEncoding {

    Format0Encoding(SeekableInputStream in, int glyphCount) throws IOException {
      super(glyphCount, 8);
      int gid = 1, count = in.readUnsignedByte();
      if (gid < this.codeByGID.length) {
        this.codeByGID[gid] = count;
      }
      for (int i = 0; i < count; i++) {
        int code = in.readUnsignedByte();
        if (gid < this.codeByGID.length && code < this.gidByCode.length) {
          this.codeByGID[gid] = code;
          this.gidByCode[code] = gid;
        }
        gid++;
      }
    }

  }

  /**
   * Format1<br>
   * <br>
   * format<br>
   * card8 nRanges<br>
   * struct[nRanges]<br>
   * card8 first<br>
   * card8 nLeft;<br>
   */
  private static class Format1Encoding extends CFFEncoding {

    Format1Encoding(SeekableInputStream in, int glyphCount) throws IOException {
      super(glyphCount, 8);

      int gid = 1, range = in.readUnsignedByte();

      for (int i = 0; i < range; i++) {
        int first = in.readUnsignedByte(), nLeft = in.readUnsignedByte() + 1;
        for (int j = 0; j < nLeft; j++) {
          int code = first + j;
          if (gid < this.codeByGID.length && code < this.gidByCode.length) {
            this.codeByGID[gid] = code;
            this.gidByCode[code] = gid;
          }
          gid++;
        }
      }
    }

  }

  /**
   * The supplementary encodings provides a means for increasing the number of code values that map onto a glyph. Since
   * it uses glyph index(and not SID), the glyphs must first be encoded in the base encoding. The supplemental encoding
   * does not alter the encoding of the associated base encoding. It overloads.<br>
   * <br>
   * supplement format<br>
   * card8 nSups<br>
   * struct[nSups]<br>
   * card8 code<br>
   * SID glyph <br>
   */
  private static class SupplementEncoding extends CFFEncoding {

    private final CFFEncoding baseEnc;

    SupplementEncoding(SeekableInputStream in, StringIndex str, CFFCharset charset, CFFEncoding base) throws IOException {
      super(base.codeByGID.length - 1, 8);
      this.baseEnc = base;
      for (int count = in.readUnsignedByte(), i = 0; i < count; i++) {
        int code = in.readUnsignedByte();
        String name = str.getString(in.readUnsignedShort());
        int gid = charset.getGID(name);
        if (codeByGID.length > gid) {
          this.codeByGID[gid] = code;
        } else {
          log.warn(CFFFontMessages.UNDEFINED_GLYPH_ID, new Object[]{gid});
        }
        this.gidByCode[code] = gid;
      }
    }

    @Override
    public int getGID(int code) {
      int gid = super.getGID(code);
      return 0 != gid ? gid : baseEnc.getGID(code);
    }

    @Override
    public int getCode(int gid) {
      int code = super.getCode(gid);
      return 0 != code ? code : baseEnc.getCode(gid);
    }

  }

  public int getCode(int gid) {
    return gid >= 0 && gid < codeByGID.length ? codeByGID[gid] : 0;
  }

  public int getGID(int code) {
    return code >= 0 && code < gidByCode.length ? gidByCode[code] : 0;
  }

}
