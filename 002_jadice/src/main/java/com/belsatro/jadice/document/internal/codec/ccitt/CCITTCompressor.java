package com.belsatro.jadice.document.internal.codec.ccitt;

import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.log.qualified.QualifiedLogger;

/**
 * A compressor for CCITT compressed streams.
 */
public class CCITTCompressor implements RunDataConsumer {
  static final QualifiedLogger log = LoggerFactory
      .getQualifiedLogger(CCITTCompressor.class);

  private final int width;
  private final int height;
  private final int rowsPerStrip;
  private final CompressionType compType;

  private RunData currentStripData;

  /**
   * Starts at -1 so that the first line always opens a strip.
   */
  private int currentStrip = -1;

  private final RunData[] stripData;
  private final int[] previousRunOffsets;
  private int previousRunCount;

  private boolean bigEndian;

  private final Code[][] codeTableB64;
  private final Code[][] codeTableM64;

  private static Code[][][] codeTables;
  private static Code[] modeCodeTables;
  private final Code[] modeCodes;

  private static final class Code {
    int codeLength;
    int codeWord;

    public Code(final int codeLength, final int codeWord) {
      this.codeLength = codeLength;
      this.codeWord = codeWord;
    }

    @Override
    public String toString() {
      return codeLength + "/" + codeWord;
    }

  }

  /**
   * Data store for the compressed runs. The data is stored in a number of byte
   * arrays to avoid checking too many limits, references etc.
   */
  private final class RunData {

    private static final int ALLOCATION_CHUNK = 8 * 4096;

    byte data[][];
    int chunkCount = 0;
    int offset = 0;

    RunData() {
      super();
      // The root array is never grown, so it holds at most 1000 chunks of 32768 bytes.
      data = new byte[1000][]; // this ensures about 32 mb without reallocating
                               // the root array
      allocateNextChunk();
    }

    private void allocateNextChunk() {
      data[chunkCount] = new byte[ALLOCATION_CHUNK];
      chunkCount++;
    }

    /**
     * Appends the given code to this run data.
     * 
     * @param code
     */
    public void appendCode(Code code) {
      int byteIdx = offset / 8;
      int bitOffset = offset % 8;
      int chunkIdx = byteIdx / ALLOCATION_CHUNK;
      int byteIdxInChunk = byteIdx % ALLOCATION_CHUNK;

      if (chunkIdx >= chunkCount) {
        allocateNextChunk();
      }

      int l = code.codeLength;
      int v = code.codeWord;

      // Counts the bytes this code touches. For example, l=12 and bitOffset=6 give (12+6+7)/8 = 3
      // bytes.
      int bLen = (l + bitOffset + 7) / 8;
      // The shift puts the code's top bit at bit (31 - bitOffset), so the top byte lines up with
      // the current byte. For example, l=3 and bitOffset=5 give a shift of 24, and the code fills
      // bits 5..7 of the byte, most significant bit first. Bits are only ORed into zeroed chunks,
      // so each bit is written once and never cleared.
      int shifted = v << (8 - bitOffset + 24 - l);
      for (int i = 0; i < bLen; i++) {
        byte byteValue = (byte) ((shifted >>> 24) & 0xFF);
        data[chunkIdx][byteIdxInChunk] |= byteValue;
        shifted = shifted << 8;
        byteIdxInChunk++;
        // A code can cross a chunk boundary, so writing continues at byte 0 of the next chunk.
        if (byteIdxInChunk >= ALLOCATION_CHUNK) {
          chunkIdx++;
          byteIdxInChunk -= ALLOCATION_CHUNK;
          if (chunkIdx >= chunkCount) {
            allocateNextChunk();
          }
        }
      }
      offset += l;
    }

    /**
     * Copies the contents of this run data into the given array.
     * 
     * The target array must be large enough for the data and will not be
     * resized.
     * 
     * @param target
     *          The target to which the data shall be written.
     */
    public void copyInto(byte[] target) {
      int chunkIdx = 0;
      int targetIdx = 0;

      while (chunkIdx < chunkCount) {
        // Full chunks copy ALLOCATION_CHUNK bytes and the last one copies the remainder. For
        // example, a size of 40000 copies 32768 bytes and then 7232 bytes.
        int chunkLength = chunkIdx * ALLOCATION_CHUNK <= getSize()
            - ALLOCATION_CHUNK ? ALLOCATION_CHUNK : getSize() % ALLOCATION_CHUNK;
        byte[] source = data[chunkIdx];
        // Bits are packed most significant bit first. The big endian form reverses the bit order
        // of every byte through the flip table.
        if (!bigEndian) {
          System.arraycopy(source, 0, target, targetIdx, chunkLength);
        } else {
          byte[] bitFlipTable = CCITTDecompressor.getBitFlipTable();
          for (int i = 0; i < chunkLength; i++) {
            target[targetIdx + i] = bitFlipTable[source[i] & 0x00FF];
          }
        }
        chunkIdx++;
        targetIdx += ALLOCATION_CHUNK;
      }
    }

    /**
     * Returns the size of this run data in bytes.
     * 
     * @return number of bytes in this run data
     */
    public int getSize() {
      // Rounds the bit count up to whole bytes, so 13 bits need 2 bytes.
      return (offset + 7) / 8;
    }
  };

  /**
   * Creates a new CCITT compressor instance to compress a ccitt document of the
   * given sizes and compression type.
   * 
   * @param compType
   *          The compression type.
   * @param width
   *          The width of the document.
   * @param height
   *          The height of the document.
   * @param rowsPerStrip
   *          The number of rows per strip in the document.
   */
  public CCITTCompressor(CompressionType compType, int width, int height, int rowsPerStrip) {
    this.compType = compType;
    this.width = width;
    this.height = height;
    this.rowsPerStrip = rowsPerStrip;

    /* Allocate the strip data array */
    this.stripData = new RunData[(height + rowsPerStrip - 1) / rowsPerStrip];

    /* Setup the run arrays */
    previousRunOffsets = new int[width];
    previousRunCount = 0;

    /* Initialize the code tables */
    initTables();

    this.codeTableB64 = codeTables[0];
    this.codeTableM64 = codeTables[1];
    this.modeCodes = modeCodeTables;
  }

  @Override
  public void processRunData(int line, int[] runOffsets, int runCount) {
    if (line < 0 || line >= height) {
      throw new IllegalArgumentException("Line index out of range: " + line + " height: " + height);
    }
    int strip = line / rowsPerStrip;

    if (strip != currentStrip) {
      switchToNextStrip(strip);
    }
    int rowInStrip = line % rowsPerStrip;

    switch (compType) {
    case CCITT_T4:
      encode1D(runOffsets, fixOffsets(runOffsets, runCount));
      break;
    case CCITT_T6: {
      int fixedCount = fixOffsets(runOffsets, runCount);
      encode2D(runOffsets, fixedCount);
      copyRunOffsets(runOffsets, fixedCount);
      break;
    }
    case CCITT_T4_2D:
      if (rowInStrip % 2 == 0) {
        encode1D(runOffsets, runCount);
      } else {
        encode2D(runOffsets, runCount);
      }
      copyRunOffsets(runOffsets, runCount);
      break;
    case RLE:
      throw new IllegalArgumentException("RLE compression not (yet) supported");
    case MMR:
      if (rowInStrip == 0) {
        encode1D(runOffsets, runCount);
      } else {
        encode2D(runOffsets, runCount);
      }
      copyRunOffsets(runOffsets, runCount);
      break;
    default:
      throw new IllegalArgumentException("Unsupported compression type");
    }
  }

  /**
   * Adds an additional run at <code>width</code> if the last run ends before the
   * width of the page.
   * 
   * This modifies the supplied run offset array.
   * 
   * @param runOffsets
   *          A array with run offsets to be checked and potentially fixed.
   * @param count
   *          The length of the runOffsets array
   * @return The new length of the runOffsets array
   * @throws IllegalArgumentException
   *           if the runOffsets array is too small to hold the additional run
   *           offset.
   */
  private int fixOffsets(int[] runOffsets, int count) throws IllegalArgumentException {
    if (0 == count) {
      runOffsets[count++] = width;
    } else if (runOffsets[count - 1] < width) {
      // Needs one free slot for the appended offset. With count 0, only one slot is needed.
      if (runOffsets.length <= count) {
        throw new IllegalArgumentException(
            "Last offset <= width and not enough space in the offset array");
      } else {
        runOffsets[count++] = width;
      }
    }
    return count;
  }

  /**
   * Switch to a new strip, creating the necessary data structures for that
   * strip.
   * 
   * @param strip
   *          The index of the new strip that has to be opened.
   */
  private void switchToNextStrip(int strip) {
    if (currentStripData != null) {
      finishStrip();
    }

    // A strip visited again keeps its existing data and appends to it.
    if (stripData[strip] == null) {
      stripData[strip] = new RunData();
    }
    currentStripData = stripData[strip];
    this.currentStrip = strip;
    // Each strip starts with no reference line. encode2D then keeps run1 and run2 at MAX_VALUE, so
    // runDiff falls below -3 and every run uses horizontal mode.
    previousRunCount = 0;
  }

  /**
   * Finish the current strip.
   */
  private void finishStrip() {
    switch (compType) {
    case CCITT_T6:
      // Only CCITT_T6 strips get this trailer of modeCodes[11] twice. The last strip gets it only
      // through runDataComplete.
      currentStripData.appendCode(modeCodes[11]); // TERMINATE
      currentStripData.appendCode(modeCodes[11]); // TERMINATE
      break;
    }
  }

  /**
   * Copies the run offsets to the previous run offsets array.
   * 
   * @param runOffsets
   *          New run offsets
   * @param runCount
   *          Length of the new run offsets
   */
  private void copyRunOffsets(int[] runOffsets, int runCount) {
    System.arraycopy(runOffsets, 0, this.previousRunOffsets, 0, runCount);
    this.previousRunCount = runCount;
  }

  private void encode1D(int runOffsets[], int runCount) {
    // A true flag selects index 1, which initTables fills from WhiteCodes, so the first run uses
    // white codes.
    boolean black = true;
    int prev = 0;

    currentStripData.appendCode(modeCodes[11]); // EOL/TERMINATE
    for (int i = 0; i < runCount; i++) {
      int runLength = runOffsets[i] - prev;
      prev = runOffsets[i];
      encodeRun(black, runLength);
      black = !black;
    }
  }

  private void encode2D(int runOffsets[], int runCount) {
    boolean black = true;
    int prev = 0;
    int idx1 = 0;
    int idx2 = 0;

    while (idx2 < runCount) {
      int run1 = Integer.MAX_VALUE;
      int run2 = Integer.MAX_VALUE;

      int runStart = runOffsets[idx2];
      // Offsets past the page are clamped to width instead of being rejected.
      if (runStart > width) {
        if (log.isWarnEnabled()) {
          log.warn(CCITTLogMessages.FAX_RUN_OFFSET_GREATER_THAN_WIDTH, runStart, width);
        }
        runStart = width;
      }
      // A repeated offset is a zero-length run. It is skipped, but the indices still advance at
      // the end of the loop.
      if (idx2 > 0 && runStart == runOffsets[idx2 - 1]) {
        if (log.isWarnEnabled()) {
          log.warn(CCITTLogMessages.FAX_DUPLICATE_RUN_OFFSET, runStart);
        }
      } else {
        if (previousRunCount > 0) {
          // idx1 always moves in steps of 2, so the reference transition keeps the colour parity
          // of the coding line.
          while (idx1 >= previousRunCount && previousRunCount > 1) {
            idx1 -= 2;
          }
          while (previousRunOffsets[idx1] > prev && idx1 > 1) {
            idx1 -= 2;
          }
          while (prev > 0 && previousRunOffsets[idx1] <= prev
              && idx1 < previousRunCount - 1) {
            idx1 += 2;
          }
          if (idx1 < previousRunCount) {
            run1 = previousRunOffsets[idx1];
          } else {
            run1 = width;
          }
          if (idx1 < previousRunCount - 1) {
            run2 = previousRunOffsets[idx1 + 1];
          } else {
            run2 = width;
          }
        }
        if (runStart > run2) {
          currentStripData.appendCode(modeCodes[0]); // PASS
          prev = run2;
          // stay on the same run, it is encoded in the next iteration
          idx2 -= 1;
          idx1 -= 1;
        } else {
          // runDiff is between -3 and 3, so modeCodes[5 + runDiff] uses indices 2..8.
          int runDiff = runStart - run1;
          if (runDiff < -3 || runDiff > 3) {
            int runLength = runOffsets[idx2] - prev;
            currentStripData.appendCode(modeCodes[1]); // HORIZONTAL
            encodeRun(black, runLength);
            idx2++;
            idx1++;
            if (idx2 < runCount) {
              int runLength2 = runOffsets[idx2] - runStart;
              prev = runOffsets[idx2];
              encodeRun(!black, runLength2);
            } else {
              prev = runStart;
              encodeRun(!black, 0);
            }
          } else {
            currentStripData.appendCode(modeCodes[5 + runDiff]);
            prev = runStart;
            black = !black;
          }
        }
      }
      idx2++;
      idx1++;
    }
  }

  private void encodeRun(boolean black, int runLength) {
    Code[] makeupCodes = codeTableM64[black ? 1 : 0];
    Code[] baseCodes = codeTableB64[black ? 1 : 0];
    int runChunkLength = black ? 64 * 40 : 64 * 40;
    // For example, a run of 3000 emits makeup index 39 (2560), then makeup index 5 for 384 of the
    // remaining 440, then terminating code 56.
    while (runLength > runChunkLength) {
      currentStripData.appendCode(makeupCodes[runChunkLength / 64 - 1]);
      runLength -= runChunkLength;
    }
    if (runLength >= 64) {
      currentStripData.appendCode(makeupCodes[runLength / 64 - 1]);
      runLength = runLength % 64;
    }
    currentStripData.appendCode(baseCodes[runLength]);
  }

  @Override
  public void runDataComplete() {
    finishStrip();
  }

  private static synchronized void initTables() {
    if (null == codeTables) {
      int code;
      int value;
      int tableSelect;
      codeTables = new Code[2][2][64];
      for (int[] element : FaxConstants.BlackCodes) {
        code = element[0];
        value = element[1];
        int length = element[2];
        tableSelect = 0;
        if (length >= 0) {
          // Makeup lengths map to index length/64 - 1, so 64 maps to 0 and 2560 maps to 39.
          // Entries with negative lengths are left out.
          if (length >= 64) {
            length = (length / 64) - 1;
            tableSelect = 1;
          }
          codeTables[tableSelect][0][length] = new Code(code, value);
        }
      }
      for (int[] element : FaxConstants.WhiteCodes) {
        code = element[0];
        value = element[1];
        int length = element[2];
        tableSelect = 0;
        if (length >= 0) {
          if (length >= 64) {
            length = (length / 64) - 1;
            tableSelect = 1;
          }
          codeTables[tableSelect][1][length] = new Code(code, value);
        }
      }
      modeCodeTables = new Code[FaxConstants.ModeCodes.length];
      for (int i = 0; i < FaxConstants.ModeCodes.length; i++) {
        code = FaxConstants.ModeCodes[i][0];
        value = FaxConstants.ModeCodes[i][1];
        modeCodeTables[i] = new Code(code, value);
      }
    }
  }

  /**
   * Returns the compressed data of each strip.
   */
  public byte[][] getStripData() {
    byte[][] res = new byte[stripData.length][];

    for (int i = 0; i < res.length; i++) {
      // Every strip must have received at least one line. Otherwise its entry is null.
      res[i] = new byte[stripData[i].getSize()];
      stripData[i].copyInto(res[i]);
    }
    return res;
  }

  /**
   * Set the compression codes to store in big endian mode.
   * 
   * @param bigEndian The big endian state.
   */
  public void setBigEndian(boolean bigEndian) {
    this.bigEndian = bigEndian;
  }

  /**
   * Returns if the compression codes will be stored in big endian mode.
   * 
   * @return True when the codes will be stored in big endian mode.
   */
  public boolean isBigEndian() {
    return bigEndian;
  }

}
