package com.belsatro.jadice.document.internal.codec.ccitt;

import com.belsatro.jadice.document.io.SeekableInputStream;

/**
 * This class is used to decompress a CCITT image compressed with Group 3 2D compression.
 * 
 */
public class T42DDecompressor extends CCITTDecompressor
{
  /**
   * The reference data (used by 2D decompressors
   */
  private RunData reference;

  /**
   * The current data (used by 2D decompressors
   */
  private RunData current;

  /**
   * The offsets of the cached runs, 0 means there is no cached run.
   */
  private int[] lineOffsetCache;

  /**
   * @param width
   * @param height
   * @param stripStreams
   * @param rowsPerStrip
   * @param is2DEncodedDamaged
   * @throws DecodeException
   */
  public T42DDecompressor(int width, int height, SeekableInputStream[] stripStreams, int rowsPerStrip, boolean is2DEncodedDamaged)
      throws DecodeException
  {
    super(width, height, stripStreams, rowsPerStrip, is2DEncodedDamaged);

    current = new RunData(width);
    reference = new RunData(width);

    // Holds one stream offset per row. A value of 0 means not cached, which is unambiguous because
    // each strip stream begins at 0 and seek(0) already reaches it.
    lineOffsetCache = new int[height];
  }

  @Override
  public void seek(int line) throws DecodeException
  {
    // already there
    if (line == currentLine) {
      return;
    }

    if (log.isDebugEnabled()) {
      log.debug("seek: " + line); //$NON-NLS-1$
    }

    // switch to the correct strip
    currentStrip = line / rowsPerStrip;

    // check if the codeStream is set
    if (currentStrip >= stripStreams.length) {
      throw new IllegalArgumentException("Line " + line + " is outside the available rows");
    }

    codeStream = stripStreams[currentStrip];
    codeStream.seek(0);
    currentLine = currentStrip * rowsPerStrip;

    if (line != currentLine) {
      // beyond the current line
      int i = line;

      // find a line which has already been decoded and look backward
      while (lineOffsetCache[i] == 0 && i > currentLine) {
        --i;
      }

      if (i > currentLine) {
        // seek to the already decoded offset
        currentLine = i;
        codeStream.seek(lineOffsetCache[i]);
      }
    }

    if (log.isDebugEnabled()) {
      log.debug("start: " + currentLine); //$NON-NLS-1$
    }

    while (currentLine < line) {
      decode();
    }
  }
  
  @Override
  public RunData decode() throws DecodeException
  {
    if (currentLine >= height) {
      throw new ArrayIndexOutOfBoundsException("No more rows to decode");
    }

    // check if we are the first line in a strip. If we are then our reference is empty
    if (currentLine == currentStrip * rowsPerStrip) {
      // The first row of every strip is coded against an empty reference, so rows from the
      // previous strip must not leak in.
      current.reset();
    }

    // The offset is taken before findEOL, so a cached seek lands on the EOL again, as decode
    // expects.
    int line = codeStream.getOffset();

    // If no EOL is found, the row still counts as decoded, but with zero runs, so callers keep
    // advancing.
    if (!codeStream.findEOL()) {
      advance();
      current.count = 0;
      return current;
    }

    final int marker = codeStream.getNextBit();
    codeStream.advance();

    try {
      if (marker != 0) {
        // Only 1D rows are cached. A 2D row depends on the previous row's runs, which are not
        // stored, so it cannot be resumed from its offset alone.
        lineOffsetCache[currentLine] = line;

        uncompress1D(codeStream, current);
      } else {
        // switch buffers
        RunData temp = reference;
        reference = current;
        current = temp;

        uncompress2D(codeStream, reference, current);
      }
    } finally {
      advance();
    }

    return current;
  }

  @Override
  public void setSource(int width, int height, SeekableInputStream[] stripStreams, int rowsPerStrip) throws DecodeException
  {
    super.setSource(width, height, stripStreams, rowsPerStrip);
    lineOffsetCache = new int[height];
  }

}
