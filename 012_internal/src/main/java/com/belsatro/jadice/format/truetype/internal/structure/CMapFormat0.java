package com.belsatro.jadice.format.truetype.internal.structure;

import com.belsatro.jadice.format.truetype.internal.msg.TTFMessages;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.log.qualified.QualifiedLogger;

/** 
 * Format 0: Byte encoding table<br>
 * This is the Apple standard character to glyph index mapping table.<br>
 * <code>
 * Type | Name | Description<br>
 * =============================================
 * uint16 | format | Format number is set to 0.<br>
 * uint16 | length | This is the length in bytes of the subtable.<br>
 * uint16 | language | Please see “Note on the language field in 'cmap' subtables“ in this document.<br>
 * uint8  | glyphIndexArray[256] | An array that maps character codes to glyph index values.
 * </code><br>
 * This is a simple 1 to 1 mapping of character codes to glyph indices. The glyph set is limited to
 * 256. Note that if this format is used to index into a larger glyph set, only the first 256 glyphs
 * will be accessible.
 */
public class CMapFormat0 extends AbstractCMap {

  private static final QualifiedLogger LOG = LoggerFactory.getQualifiedLogger(CMapFormat0.class);

  /** 1 byte encoding */
  private byte[] glyphIndex;

  /** Creates a CMap Format0 table for the given language, initialized to an identity mapping. */
  protected CMapFormat0(int language) {
    // Starts as an identity map, so code n maps to glyph n until setMap replaces it.
    super(0 /* format */, language);

    // initialize to 1:1 mapping
    byte[] map = new byte[256];
    for (int i = 0; i < map.length; i++) {
      map[i] = (byte) i;
    }

    setMap(map);
  }

  @Override
  public short getLength() {
    // format, length and language fields followed by 256 glyph indices
    return (short) (6 + 256);
  }

  @Override
  public int getEntryCount() {
    return 256;
  }

  @Override
  public int getFirstCode() {
    return 0x00;
  }

  @Override
  public int getLastCode() {
    return 255;
  }

  @Override
  public int map(int code) {
    if (code < 0 || code > 255) {
      return 0;
    }
    // Entries are unsigned bytes. Example: stored byte -2 yields glyph 254.
    return 0xff & (int) glyphIndex[code];
  }

  @Override
  public char reverseMap(short glyph) {
    // The lowest matching code wins. '\0' for "not found" cannot be told apart from a match at
    // code 0.
    for (int i = 0; i < glyphIndex.length; i++) {
      if ((0xff & (int) glyphIndex[i]) == glyph) {
        return (char) i;
      }
    }
    return '\0';
  }

  /** Sets the glyphIndices introducing an fixed mapping size constraint. */
  public void setMap(byte[] glyphIndex) {
    // The array is stored by reference, not copied; later changes to it change this map.
    if (glyphIndex.length != 256) {
      throw new IllegalArgumentException("Glyph map must be size 256!");
    }
    this.glyphIndex = glyphIndex;
  }

  /** Sets the {@code index} entry of the mapping to {@code value}. */
  public void setMap(byte index, byte value) {
    glyphIndex[0xff & (int) index] = value;
  }

  /** Returns the internal mapping used to determine the glyph indices for the different codes. */
  protected byte[] getMap() {
    return glyphIndex;
  }

  @Override
  public void loadData(TrueTypeDataInput data, int length) {
    // A length other than 262 is only logged; loading still goes on.
    int readableSubTableLength = 262;
    if (length != readableSubTableLength) {
      LOG.warn(TTFMessages.CMAP_F0_BAD_LENGTH, new Object[] { length });
    }

    // The length counts the 6 header bytes already read, so 262 leaves 256 mapping bytes.
    int maxRead = Math.min(256, Math.max(0, length - 6)); // consider already parsed (format identifier/length/language)
    byte[] mapping = new byte[256];
    int readCount;
    // Short reads are retried until maxRead bytes arrive or the input runs dry.
    for (int read = 0; read < maxRead; read += readCount) {
      readCount = data.read(mapping, 0 + read, maxRead - read);
      // stop at the end of the data
      if (readCount <= 0) {
        // Entries not filled because the data ended stay 0, i.e. glyph 0.
        break;
      }
    }
    setMap(mapping);
  }

  @Override
  public void writeData(TrueTypeDataOutput out) {
    out.writeUnsignedShort(getFormat());
    out.writeUnsignedShort(getLength());
    out.writeUnsignedShort(getLanguage());
    // Always writes all 256 entries, matching the fixed length of 262.
    for (byte m : getMap()) {
      out.writeUnsignedByte(m);
    }
  }

}
