package com.belsatro.jadice.format.ps.internal.font.cff;

import com.belsatro.jadice.document.io.SeekableInputStream;

import java.io.IOException;

/**
 * <p>Header</p>
 * <p>The fixed-sized Header contains size information and offsets to the other structures in the font.</p>
 * <p>The first four bytes of the header are standardized and further entries of the header
 * should be considered as private to the implementation of this Compact Font Format.</p>
 */
public class Header {
  private short versionMajor;
  private short versionMinor;
  private short hdrSize;
  private OffsetReader offSize;

  /**
   * Creates a new Header
   * 
   * @param offset
   *          offset to the start of CFF Data
   * @param src
   * @throws IOException
   */
  public Header(final long offset, final SeekableInputStream src) throws IOException {
    synchronized (src) {
      src.seek(offset);
      this.versionMajor = (short) src.read();
      this.versionMinor = (short) src.read();
      this.hdrSize = (short) src.read();
      this.offSize = new OffsetReader((byte) src.read());
    }
  }

  /**
   * Get major version
   * 
   * @return the major version of the cff table
   */
  public short getVersionMajor() {
    return this.versionMajor;
  }

  /**
   * Get minor version
   * 
   * @return the minor version of the cff table
   */
  public short getVersionMinor() {
    return this.versionMinor;
  }

  /**
   * Get header size
   * 
   * @return returns the size of the header in bytes
   */
  public short getHeaderSize() {
    return this.hdrSize;
  }

  /**
   * Get the offset reader for all offsets in the CFF array
   * 
   * @return the offset reader
   */
  public OffsetReader getAbsoluteOffsetReader() {
    return this.offSize;
  }

  @Override
  public String toString() {
    String result = "";
    result += "### Header (00000000-00000003)" + "\n";
    result += "major  =" + this.versionMajor;
    result += "\n";
    result += "minor  =" + this.versionMinor;
    result += "\n";
    result += "" + this.hdrSize;
    result += "\n";
    result += "offSize=" + this.offSize.getSize();
    result += "\n";

    return result;
  }

}
