package com.belsatro.jadice.document.internal.codec.ccitt;

import com.belsatro.jadice.document.io.SeekableInputStream;

/**
 * This decompressor handles the CCITT RleEncoded format. It can only decode whole lines due to no
 * mode one line has to be decompressed to be able to decode the line.
 * 
 */
public class RLEDecompressor extends T4Decompressor
{
  /**
   * @param width
   * @param height
   * @param stripStreams
   * @param rowsPerStrip
   * @param isRleEncodedDamaged
   * @throws DecodeException
   */
  public RLEDecompressor(int width, int height, SeekableInputStream[] stripStreams, int rowsPerStrip, boolean isRleEncodedDamaged)
      throws DecodeException
  {
    super(width, height, stripStreams, rowsPerStrip, isRleEncodedDamaged);
  }

  @Override
  public RunData decode() throws DecodeException
  {
    // Rows are consumed strictly in order. Going back requires seek.
    if (currentLine >= height) {
      throw new ArrayIndexOutOfBoundsException("No more rows to decode");
    }

    // Rows are coded 1D only and need no reference line. The offset is taken after aligning, so a
    // seek can resume at any cached row.
    codeStream.align();
    lineOffsetCache[currentLine] = codeStream.getOffset();
    uncompress1D(codeStream, runs);
    advance();

    return runs;
  }

}
