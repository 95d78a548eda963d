package com.belsatro.jadice.document.internal.codec.ccitt;

import com.belsatro.jadice.document.io.SeekableInputStream;

/**
 * De-compresses a Group 4 CITT image. This implementation supports seek and uses an intelligent cache 
 * to speed up.
 * 
 */
public final class T6Decompressor extends CCITTDecompressor
{
  /**
   * Snapshot of a reference row together with the stream offset of the row that follows it.
   * Restoring both lets 2D decoding resume mid-strip.
   */
  private static class RunCache extends RunData
  {
    int offset;

    public RunCache(RunData r, CodeStream code)
    {
      // Sized to the run count rather than the width, so restore copies exactly count entries.
      super(r.count);
      count = r.count;
      offset = code.getOffset();

      System.arraycopy(r.runs, 0, this.runs, 0, count);
    }

    public void restore(RunData r, CodeStream code)
    {
      r.count = count;
      System.arraycopy(runs, 0, r.runs, 0, runs.length);

      code.seek(offset);
    }
  }

  /**
   * The interval between cache points  
   */
  private static final int CACHE_INTERVAL = 64;

  /**
   * The runs for the current line.
   */
  private RunData current;

  /**
   * The reference data.
   */
  private RunData reference;

  private RunCache[] cachedRuns;

  /**
   * @param width
   * @param height
   * @param stripStreams
   * @param rowsPerStrip
   * @param is2DEncodedDamaged
   * @throws DecodeException
   */
  public T6Decompressor(int width, int height, SeekableInputStream[] stripStreams, int rowsPerStrip, boolean is2DEncodedDamaged)
      throws DecodeException
  {
    super(width, height, stripStreams, rowsPerStrip, is2DEncodedDamaged);
  }

  @Override
  public void seek(int line) throws DecodeException
  {
    // already there
    if (line == currentLine) {
      return;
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
      int cacheIndex = line / CACHE_INTERVAL;

      // find a line which has already been decoded and look backward
      while (cachedRuns[cacheIndex] == null && cacheIndex > 0 && cacheIndex * CACHE_INTERVAL > currentLine) {
        --cacheIndex;
      }

      int cacheLine = cacheIndex * CACHE_INTERVAL;

      // Only snapshots past the strip start are used. Otherwise decoding restarts from the top of
      // the strip.
      if (cacheLine > currentLine) {
        // seek to the already decoded offset
        currentLine = cacheLine;
        cachedRuns[cacheIndex].restore(reference, codeStream);
      }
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

    // The snapshot is taken before this row is decoded, so it holds the previous row as reference
    // plus this row's offset, which matches the state seek restores.
    if (null != cachedRuns && currentLine % CACHE_INTERVAL == 0) {
      int cacheIndex = currentLine / CACHE_INTERVAL;
      if (null == cachedRuns[cacheIndex]) {
        // The first snapshot for a slot is kept. Later passes over the same line reuse it.
        cachedRuns[cacheIndex] = new RunCache(reference, codeStream);
      }
    }

    // check if we are the first line in a strip. If we are then our reference is empty
    if (currentLine == currentStrip * rowsPerStrip) {
      reference.reset();
    }

    if (codeStream.detectEOL()) {
      if (codeStream.isAtEOF()) {
        throw new DecodeException(CCITTLogMessages.UNEXPECTED_EOF, codeStream.getOffset());
      }

      codeStream.findEOL();

      final int marker = codeStream.getNextBit();
      codeStream.advance();

      // An EOL followed by a 1 bit marks a 1D-coded row. It is decoded straight into reference,
      // with no swap, because the next row uses it as its reference.
      if (marker != 0) {
        try {
          // find next line decompressed by method 1
          uncompress1D(codeStream, reference);
          return reference;
        } finally {
          advance();
        }
      }
    }

    // perform corrections
    if (reference.count < 0) {
      reference.count = 0;
    }

    try {
      uncompress2D(codeStream, reference, current);
    } finally {
      advance();
    }

    // switch buffers
    RunData temp = reference;
    reference = current;
    current = temp;

    return reference;
  }

  @Override
  public void setSource(int width, int height, SeekableInputStream[] stripStreams, int rowsPerStrip) throws DecodeException
  {
    super.setSource(width, height, stripStreams, rowsPerStrip);

    current = new RunData(width);
    reference = new RunData(width);

    // Rounds up, so height 130 gives 3 slots for lines 0, 64 and 128.
    cachedRuns = new RunCache[(height + CACHE_INTERVAL - 1) / CACHE_INTERVAL];
  }
}
