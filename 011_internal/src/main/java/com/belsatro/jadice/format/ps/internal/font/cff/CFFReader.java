package com.belsatro.jadice.format.ps.internal.font.cff;

import com.belsatro.jadice.document.io.SeekableInputStream;
import com.belsatro.jadice.document.io.SubfileSeekableInputStream;
import com.belsatro.util.base.Strings;

import java.io.IOException;

/**
 * <p>Parser for Compact Font Format.</p>
 * <p>The Compact Font Format array is a set of structures capable of specifying any
 * number of sets of glyph contours together with all the other data necessary to become
 * a working PostScript font. These structures are itemized here and currently consist
 * of the following.</p>
 * <ul>
 * <li>A header</li>
 * <li>A Name INDEX</li>
 * <li>A Top DICT INDEX</li>
 * <li>A String INDEX</li>
 * <li>A Global Subr INDEX</li>
 * <li>An array of font sets made up of a set of data structures: charstrings,
 * encodings, charsets, private dicts, subrs.</li>
 * </ul>
 * <p>The Name and String INDEX structures consist of arrays of strings.
 * The Global Subr INDEX consists of an array of charstrings.</p>
 * <p>Each INDEX includes an array of offsets into the data for each string or charstring
 * (sometimes known as the object's body).</p>
 * <p>Note: The offset can be thought of as the index and is 1 indexed, and not 0-indexed.
 * See details in the <cite>CFF Specification, section 4.2 INDEX Data, p. 9</cite>.</p>
 */
public class CFFReader {
  private static final String TAG_NAME_CFF = "";
  private static final String TAG_OTTO = "OTTO";
  private static final String TAG_TTCF = "";
  private static final String TAG_TTFONLY = "";

  private final SeekableInputStream src;

  private final Header header;
  private final NameIndex nameIndex = new NameIndex();
  private final StringIndex stringIndex = new StringIndex();
  private final TopDictIndex topDictIndex = new TopDictIndex(this.stringIndex);
  private final SubrIndex globalSubrIndex = new SubrIndex();
  private CFFFont[] fonts;

  public CFFReader(final SeekableInputStream src) throws IOException {
    this.src = findCFFPart(src);

    this.header = new Header(0, this.src);

    long offset = this.header.getHeaderSize();
    offset += this.nameIndex.parse(offset, this.src);
    offset += this.topDictIndex.parse(offset, this.src);
    offset += this.stringIndex.parse(offset, this.src);
    offset += this.globalSubrIndex.parse(offset, this.src);
  }

  private SeekableInputStream findCFFPart(final SeekableInputStream src) throws IOException {
    String tag = readTagName(src);
    if (TAG_OTTO.equalsIgnoreCase(tag)) {
      // in an open-type font the tag OTTO indicates a CFF font...
      int numTables = src.readUnsignedShort();
      /*searchRange = */src.readUnsignedShort();
      /*entrySelector = */src.readUnsignedShort();
      /*rangeShift = */src.readUnsignedShort();

      // walk over tables and search for CFF part (it is optional)
      for (int i=0; i < numTables; i++) {
        String tagName = readTagName(src);
        /*long checkSum = */src.readUnsignedInt();
        long start = src.readUnsignedInt();
        long length = src.readUnsignedInt();
        if (TAG_NAME_CFF.equals(tagName)) {
          return new SubfileSeekableInputStream(src, start, length);
        }
      }

      throw new IOException("CFF tag not found in this OpenType font.");

    } else if (TAG_TTCF.equalsIgnoreCase(tag)) {
      throw new IOException("Tag ttcf is currently not supported.");

    } else if (TAG_TTFONLY.equalsIgnoreCase(tag)) {
      throw new IOException("");
    }

    // the CFF font does not use a wrapper format
    return src;
  }

  private String readTagName(final SeekableInputStream src) throws IOException {
    byte[] bytes = new byte[4];
    src.read(bytes);
    return Strings.utf8String(bytes);
  }

  /**
   * Returns the Header
   * 
   * @return the header of the CFF array.
   */
  public Header getHeader() {
    return this.header;
  }

  /**
   * Returns the NameIndexData
   * 
   * @return the NameIndex Data of the CFF array
   */
  public NameIndex getNameIndex() {
    return this.nameIndex;
  }

  /**
   * Returns the TopDictIndex
   * 
   * @return the TopDictIndex of the CFF array
   */
  public TopDictIndex getTopDictIndex() {
    return this.topDictIndex;
  }

  /**
   * Returns the StringIndex
   * 
   * @return the StringIndex of the CFF array
   */
  public StringIndex getStringIndex() {
    return this.stringIndex;
  }

  /**
   * Returns the global subr index of all topDicts in the CFF array in form of an
   * SubrIndex
   * 
   * @return the globalSubrIndex of the CFF array
   */
  public SubrIndex getGlobalSubrIndex() {
    return this.globalSubrIndex;
  }

  /**
   * Returns the numbers of font data
   * 
   * @return the numbers of font data
   */
  public int getFontDataCount() {
    return this.topDictIndex.getCount();
  }

  /**
   * Returns one type of the FontDataTypes specified by the topDictIndexId.
   * 
   * @param topDictIndexId
   *          the number of the top dict index stored in this font
   * @return the FontData for the given topDictId
   * @throws IOException
   */
  public CFFFont getFontData(final int topDictIndexId) throws IOException {
    if (this.fonts == null) {
      this.fonts = new CFFFont[this.topDictIndex.getCount()];
      
      for (int i = 0; i < this.topDictIndex.getCount(); i++) {
        TopDictIndex.TopDict dict = this.topDictIndex.getDictionary(i);
        this.fonts[i] = new CFFFont(dict, this.src, getStringIndex(), getGlobalSubrIndex());
      }
    }
      
    return this.fonts[topDictIndexId];
  }
}
