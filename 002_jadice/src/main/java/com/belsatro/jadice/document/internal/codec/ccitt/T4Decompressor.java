package com.belsatro.jadice.document.internal.codec.ccitt;

import com.belsatro.jadice.document.io.SeekableInputStream;

/**
 * This class is used to decompress a CCITT image compressed with Group 3 1D compression.
 * 
 */
public class T4Decompressor extends CCITTDecompressor
{
  public enum EOLPolicy
  {
    /**
     * Do not handle EOLs
     */
    NONE,
    /**
     * Skip EOLs specified in the image but do not resync (default).
     */
    SKIP,
    /**
     * Resync always
     */
    RESYNC_ALWAYS,
    /**
     * Resync always, except if this is the first row in a strip.
     */
    RESYNC_AFTER_FIRST_ROW
  }

  /** The policy to use for EOLs */
  private EOLPolicy eolPolicy = EOLPolicy.SKIP;

  /**
   * The data for the current line.
   */
  protected RunData runs;

  /**
   * The offsets of the cached runs, 0 means there is no cached run.
   */
  protected int[] lineOffsetCache;

  /**
   * @param width
   * @param height
   * @param stripStreams
   * @param rowsPerStrip
   * @param is1DEncodedDamaged
   * @throws DecodeException
   */
  public T4Decompressor(int width, int height, SeekableInputStream[] stripStreams, int rowsPerStrip, boolean is1DEncodedDamaged)
      throws DecodeException
  {
    super(width, height, stripStreams, rowsPerStrip, is1DEncodedDamaged);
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

    // check if we are the first line in a strip
    boolean start = currentLine == currentStrip * rowsPerStrip;

    // The offset is recorded before any EOL handling, so after a seek the same EOL policy runs
    // again on that row.
    lineOffsetCache[currentLine] = codeStream.getOffset();

    try {
      switch (eolPolicy) {
      case NONE:
        break;

      case SKIP:
        codeStream.skipEOL();
        break;

      // The first row of a strip may lack a leading EOL, so the search is skipped for it.
      case RESYNC_AFTER_FIRST_ROW:
        if (start) {
          break;
        }
        // fall through
      case RESYNC_ALWAYS:
        // Without a further EOL the row is emitted empty and still counted, so the line position
        // stays in step with height.
        if (!codeStream.findEOL()) {
          runs.count = 0;
          return runs;
        }
        break;
      }

      uncompress1D(codeStream, runs);
    } catch (RecoverableDecodeException e) {
      /*
       * This exceptions are recoverable, which means we hit a dead end in the processing. Most times this
       * means we hit the end of the data.
       */
    } finally {
      // The line always advances, even when decoding stopped early, so one bad row cannot stall
      // the decoder.
      advance();
    }

    return runs;
  }

  @Override
  public void setSource(int width, int height, SeekableInputStream[] stripStreams, int rowsPerStrip) throws DecodeException
  {
    super.setSource(width, height, stripStreams, rowsPerStrip);

    // The buffers are resized for the new source, and offsets cached from the previous source are
    // discarded.
    runs = new RunData(width);
    lineOffsetCache = new int[height];
  }

  /**
   * @return Returns the eolPolicy.
   */
  public EOLPolicy getEOLPolicy()
  {
    return this.eolPolicy;
  }

  /**
   * @param eolPolicy
   *          The eolPolicy to set.
   */
  public void setEOLPolicy(EOLPolicy eolPolicy)
  {
    this.eolPolicy = eolPolicy;
  }
}
