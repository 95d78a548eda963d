/*
 * Holds a format 6 character map as a start code plus a dense array of glyph ids, one for each
 * code from that start on. loadData begins reading at firstCode, so format, length and language
 * must already have been taken from the input. writeData emits the whole record, with getLength
 * deriving the byte count from the array size. map and reverseMap translate between codes and ids
 * by index arithmetic and a linear search.
 */
package com.belsatro.jadice.format.truetype.internal.structure;

/**
 * Format 6: Trimmed table mapping<br>
 * Maps the dense range of codes from firstCode on: <code>
 * uint16 format, length, language, firstCode, entryCount; uint16 glyphIdArray[entryCount]</code>
 */
public class CMapFormat6 extends AbstractCMap {

  private int firstCode;

  private int[] glyphIDArray = new int[0];

  protected CMapFormat6(int language) {
    super(6 /* format */, language);
  }

  public void setFirstCode(int firstCode) {
    this.firstCode = firstCode;
  }

  public void setGlyphIDArray(int[] glyphIDArray) {
    this.glyphIDArray = glyphIDArray;
  }

  @Override
  public void loadData(TrueTypeDataInput in, int length) {
    firstCode = in.readUnsignedShort();
    glyphIDArray = new int[in.readUnsignedShort()];
    for (int i = 0; i < glyphIDArray.length; i++) {
      glyphIDArray[i] = in.readUnsignedShort();
    }
  }

  @Override
  public void writeData(TrueTypeDataOutput out) {
    out.writeUnsignedShort(getFormat());
    out.writeUnsignedShort(getLength() & 0xFFFF);
    out.writeUnsignedShort(getLanguage());
    out.writeUnsignedShort(firstCode);
    out.writeUnsignedShort(glyphIDArray.length);
    for (int gid : glyphIDArray) {
      out.writeUnsignedShort(gid);
    }
  }

  @Override
  public short getLength() {
    // Ten bytes for the five uint16 header fields plus 2 per id, so 3 ids give 16; the cast wraps
    // lengths of 32768 and above to negative values, which writeData undoes by masking with
    // 0xFFFF.
    return (short) (10 + 2 * glyphIDArray.length);
  }

  @Override
  public int getEntryCount() {
    return glyphIDArray.length;
  }

  @Override
  public int getFirstCode() {
    return firstCode;
  }

  @Override
  public int getLastCode() {
    // For firstCode 32 and 3 ids this gives 34; an empty array yields firstCode - 1.
    return firstCode + glyphIDArray.length - 1;
  }

  @Override
  public int map(int code) {
    // Codes outside firstCode..getLastCode fall back to glyph 0; with firstCode 32, code 33 reads
    // index 1.
    final int index = code - firstCode;
    return index >= 0 && index < glyphIDArray.length ? glyphIDArray[index] : 0;
  }

  @Override
  public char reverseMap(short glyphIndex) {
    for (int i = 0; i < glyphIDArray.length; i++) {
      // The glyph index is masked to compare it as unsigned, so 0x8000 passed as a negative short
      // still matches; the first matching code wins, and '\0' is returned when none does.
      if (glyphIDArray[i] == (glyphIndex & 0xFFFF)) {
        return (char) (firstCode + i);
      }
    }
    return '\0';
  }
}
