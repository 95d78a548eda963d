package com.belsatro.jadice.document.internal.codec.ccitt;

import com.belsatro.jadice.document.JadiceException;
import com.belsatro.jadice.document.io.SeekableInputStream;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.log.qualified.MessageID;
import com.belsatro.util.log.qualified.QualifiedLogger;

import java.io.IOException;

import javax.imageio.stream.ImageInputStream;

public abstract class CCITTDecompressor
{
  static final QualifiedLogger log = LoggerFactory.getQualifiedLogger (CCITTDecompressor.class);

  public static final boolean DEBUG = false;

  public static class ValidationData
  {
    int ignoredZeroRuns;
    int invalidCodeCount;
    int overlongLines;
    int skippedBitCount;
    int resyncCount;
    int unexpectedEOLCount;

    public void emitWarnings (QualifiedLogger logger)
    {
      if (invalidCodeCount > 0)
        logger.warn (CCITTLogMessages.CCITT_VALIDATE_INVALID_CODE, Integer.valueOf (invalidCodeCount));

      if (skippedBitCount > 0)
        logger.warn (CCITTLogMessages.CCITT_VALIDATE_SKIP_BITS_FOR_EOL, Integer.valueOf (skippedBitCount));

      if (ignoredZeroRuns > 0)
        logger.warn (CCITTLogMessages.CCITT_VALIDATE_IGNORED_ZERO_RUNS, Integer.valueOf (ignoredZeroRuns));
      
      if(resyncCount > 0) {
        logger.warn (CCITTLogMessages.CCITT_VALIDATE_NEEDED_RESYNC, Integer.valueOf (resyncCount));
      }
      
      if(unexpectedEOLCount > 0) {
        logger.warn (CCITTLogMessages.CCITT_VALIDATE_UNEXPECTED_EOLS, Integer.valueOf (unexpectedEOLCount));
      }
    }

    public void clear ()
    {
      invalidCodeCount = 0;
      skippedBitCount = 0;
      ignoredZeroRuns = 0;
      overlongLines = 0;
      resyncCount = 0;
      unexpectedEOLCount = 0;
    }

    public int getIgnoredZeroRuns ()
    {
      return ignoredZeroRuns;
    }

    public int getInvalidCodeCount ()
    {
      return invalidCodeCount;
    }

    public int getOverlongLines ()
    {
      return overlongLines;
    }

    public int getSkippedBitCount ()
    {
      return skippedBitCount;
    }
  }

  /**
   * An Exception thrown when decoding failed.
   * 
   */
  public static class DecodeException extends JadiceException
  {
    private static final long serialVersionUID = 1L;

    public DecodeException (final MessageID id, final Object ... params)
    {
      super (id, params);
    }

    public DecodeException (final MessageID id, final Throwable cause, final Object ... params)
    {
      super (id, cause, params);
    }
  }
  
  /**
   * An Exception thrown when decoding failed but decoding can continue. 
   * 
   */
  static class RecoverableDecodeException extends DecodeException
  {
    private static final long serialVersionUID = 1L;

    public RecoverableDecodeException (final MessageID id, final Object ... params)
    {
      super (id, params);
    }

    public RecoverableDecodeException (final MessageID id, final Throwable cause, final Object ... params)
    {
      super (id, cause, params);
    }
  }

  /**
   * Whether the several rows are aligned to 8-Bit boundaries.
   */
  private boolean rowsByteAligned = false;

  public abstract void seek (int position) throws DecodeException;

  public abstract RunData decode () throws DecodeException;

  protected int currentStrip;

  protected CodeStream codeStream;

  /**
   * The line currently being decoded.
   */
  protected int currentLine = -1;

  protected void advance ()
  {
    currentLine++;

    if (currentLine >= height)
      return;

    if (currentLine >= (currentStrip * rowsPerStrip + rowsPerStrip))
    {
      currentStrip++;
      codeStream = stripStreams[currentStrip];
      codeStream.seek (0);
    }
  }

  private final ValidationData validationData;

  /**
   * Whether to reverse the byte bit order when reading the image data. If the
   * bit order of the incoming data differs from that of the native platform,
   * set this to <i>true</i>.
   */
  private final boolean reverseBitOrder;

  public CCITTDecompressor (int width, int height, SeekableInputStream[ ] stripStreams, int rowsPerStrip, boolean reverseBitOrder) throws DecodeException
  {
    this.reverseBitOrder = reverseBitOrder;

    initTables ();

    if (reverseBitOrder)
      getBitFlipTable ();

    setSource (width, height, stripStreams, rowsPerStrip);
    seek (0);
    validationData = new ValidationData ();
  }

  public void emitValidationWarnings ()
  {
    validationData.emitWarnings (log);
    validationData.clear ();
  }

  public ValidationData getValidationData ()
  {
    return validationData;
  }

  static enum DecodeResult
  {
    OK, //
    EOL_BEFORE_WIDTH_REACHED, //
    EOF, //
    INVALID_CODE, //
    ERROR
  }

  final class CodeStream
  {
    /**
     * The code offset, i.e. the number of bits held in the code buffer.
     */
    private final static int CODE_OFFSET = 24;

    private final static int EOL = 1;

    private final static int EOL_LENGTH = 12;

    private final ImageInputStream stream;

    private int position;

    private int lastPosition = 0;

    private int lastCode = 0;

    private final boolean bigEndian;

    private boolean atEOF = false;

    private int eofBytesRead = 0;

    CodeStream (SeekableInputStream stream, boolean reverseBitOrder) throws DecodeException
    {
      this.stream = stream;
      bigEndian = reverseBitOrder;
      position = 0;
      lastPosition = 0x7fffffff;
    }

    void seek (int bitPosition)
    {
      if (position != bitPosition)
      {
        this.position = bitPosition;

        this.lastPosition = 0x7fffffff;

        this.atEOF = false;
      }
    }

    int getOffset ()
    {
      return position;
    }

    final Code getCode (Code[ ] table) throws DecodeException
    {
      int code = getCode ();

      Code c = table[code >> 16];

      if (null != c && null != c.subTable) // codes longer than 8 bits continue in a subtable
        c = c.subTable[(code >> (CODE_OFFSET - 13)) & SECOND_LEVEL_TABLE_MASK];

      return c;
    }

    final int getCode () throws DecodeException
    {
      int diff = position - lastPosition;

      if (diff < 0 || diff > CODE_OFFSET)
      {
        // This would mean that we have reset the position
        positionStream ();

        lastCode = (readAndCheckEOF () << (CODE_OFFSET - 8)) // (B0) -----
            | (readAndCheckEOF () << (CODE_OFFSET - 16)) // (B1)
            | (readAndCheckEOF () << (CODE_OFFSET - 24)); // (B2) -----

        int initialShift = position & 7;

        lastCode = lastCode << initialShift;
      } else
      {
        int curBit = lastPosition & 7; // the current bit in B0

        if (diff <= (7 - curBit)) // do we have to shift in bits of B0?
        {
          lastCode = lastCode << diff;
        } else
        {
          int firstShiftAmount = 8 - curBit;

          do
          {
            lastCode = lastCode << firstShiftAmount;
            lastCode |= readAndCheckEOF ();
            diff -= firstShiftAmount;
            firstShiftAmount = 8;
          } while (diff >= 8);

          lastCode = lastCode << diff;
        }

      }
      lastPosition = position;
      lastCode &= 0x00FFFFFF;
      return lastCode;
    }

    private void positionStream () throws DecodeException
    {
      try
      {
        stream.seek (position >> 3);
      } catch (IOException e)
      {
        throw new DecodeException (CCITTLogMessages.CCITT_IO_EXCEPTION, e);
      }
    }

    private int readAndCheckEOF () throws DecodeException
    {
      try
      {
        int result;

        if (atEOF)
        {
          if (eofBytesRead >= EOL_SEQUENCE.length)
            throw new DecodeException (CCITTLogMessages.UNEXPECTED_EOF, Long.valueOf (stream.getStreamPosition () + eofBytesRead));

          result = EOL_SEQUENCE[eofBytesRead++];
        } else
        {
          result = stream.read ();

          if (result < 0)
          {
            atEOF = true;
            result = EOL_SEQUENCE[0];
            eofBytesRead = 1;
          }
        }

        if (bigEndian)
          return bitFlipTable[result] & 0xff;
        else
          return result;

      } catch (IOException e)
      {
        throw new DecodeException (CCITTLogMessages.CCITT_IO_EXCEPTION, e);
      }
    }

    int getNextBit () throws DecodeException
    {
      return getCode () >>> (CODE_OFFSET - 1);
    }

    final boolean findEOL () throws DecodeException
    {
      boolean skippedData = false;
      int startPos = position;
      while (!atEOF)
      {
        if (detectEOL ())
        {
          if(skippedData) {
            validationData.skippedBitCount += position - startPos;
            validationData.resyncCount++;
          }
          advance (EOL_LENGTH);
          
          return true;
        }

        if (!detectFILL ())
          skippedData = true;

        advance ();
      }
      return false;
    }

    private boolean detectFILL () throws DecodeException
    {
      int value = getCode () >>> (CODE_OFFSET - 1); // fixme: improve performance
      return value == 0;
    }
    
    final boolean detectEOL () throws DecodeException
    {
      int value = getCode () >>> (CODE_OFFSET - EOL_LENGTH); // fixme: improve performance

      return value == EOL;
    }

    /**
     * Consume 0 or more fill bits plus one EOL code. This consumes an EOL
     * regardless of whether we compress in 1D or 2D. If any other data occurs
     * before the EOL code, nothing is consumed.
     * 
     * @throws DecodeException
     *           If any error occurs while reading the stream.
     */
    final void skipEOL () throws DecodeException
    {
      int startPos = position;
      while (!atEOF)
      {
        if (detectEOL ())
        {
          advance (EOL_LENGTH);
          return;
        } else if (detectFILL ())
        {
          advance ();
        } else
        {
          position = startPos;
          return;
        }
      }
    }

    /**
     * Align to the next 8 bit boundary.
     */
    void align ()
    {
      if ((position & 7) != 0)
        position += ((8 - position) & 7);
    }

    boolean isAtEOF ()
    {
      return atEOF;
    }

    void advance (int bits)
    {
      this.position += bits;
    }

    void advance ()
    {
      this.position++;
    }
  }

  /**
   * The stripStreams is the mechanism for handling multiple strips. Strips
   * consist of rowsPerStrip consecutive raster lines of the image.
   */
  protected CodeStream[] stripStreams;

  public void setSource (int width, int height, SeekableInputStream[ ] stripStreams, int rowsPerStrip) throws DecodeException
  {
    this.width = width;
    this.height = height;
    this.stripStreams = new CodeStream[stripStreams.length];

    for (int i = 0; i < stripStreams.length; i++)
    {
      this.stripStreams[i] = new CodeStream (stripStreams[i], reverseBitOrder);
    }

    if (rowsPerStrip > height)
      rowsPerStrip = height;

    this.rowsPerStrip = rowsPerStrip;
  }

  protected int width;

  protected int height;

  protected int rowsPerStrip;

  public static class RunData
  {
    private static final int PADDING = 5;

    private final int width;

    public final int[ ] runs;

    public int count;

    protected RunData (int width)
    {
      this.width = width;
      this.runs = new int[width + PADDING];
      reset ();
    }

    void reset ()
    {
      runs[0] = width;
      runs[1] = width;

      count = 1;
    }

    @Override
    public String toString ()
    {
      StringBuilder result = new StringBuilder ().append (count).append (" runs: ");

      for (int i = 0; i < count; i++)
      {
        result.append (runs[i]).append (" ");
      }
      return result.toString ();
    }

  }

  static final class Code
  {
    final Code[ ] subTable;

    final int bitLength, codeWord, runLength;

    Code (int[ ] enc)
    {
      this.bitLength = enc[0];

      this.codeWord = enc[1];

      this.runLength = enc[2];

      subTable = null;
    }

    Code (int bitLength, int codeWord, int runLength)
    {
      this.bitLength = bitLength;
      this.codeWord = codeWord;
      this.runLength = runLength;
      subTable = null;
    }

    /**
     * Creates a subtable with the given number of entries.
     */
    public Code (int size)
    {
      bitLength = -1;
      codeWord = -1;
      runLength = -1;
      subTable = new Code[size];
    }

    @Override
    public String toString ()
    {
      if (null != subTable)
        return "[...]";

      return formatBits () + " -> " + this.runLength;
    }

    private String formatBits ()
    {
      char[ ] c = new char[bitLength];

      int mask = 1 << (bitLength - 1);

      for (int i = 0; i < bitLength; i++)
      {
        c[i] = (codeWord & mask) != 0 ? '1' : '0';
        mask = mask >> 1;
      }

      return new String (c);
    }

    @Override
    public int hashCode ()
    {
      final int prime = 31;
      int result = 1;
      result = prime * result + this.bitLength;
      result = prime * result + this.codeWord;
      result = prime * result + this.runLength;
      return result;
    }

    @Override
    public boolean equals (Object obj)
    {
      if (this == obj)
        return true;
      if (obj == null)
        return false;
      if (!(obj instanceof Code))
        return false;
      Code other = (Code) obj;

      return bitLength == other.bitLength && codeWord == other.codeWord && runLength == other.runLength;
    }
  }

  static Code[ ] modeTable;

  private static Code[ ] whiteTable, blackTable;

  static final Code INVALID = new Code (1, 0, -12);

  private static final byte[ ] EOL_SEQUENCE = new byte[ ] { 0, (byte) 0x10, (byte) 0x01 };

  private static final int FIRST_LEVEL_TABLE_SIZE = 8;

  private static final int FIRST_LEVEL_TABLE_MASK = (1 << FIRST_LEVEL_TABLE_SIZE) - 1;

  private static final int SECOND_LEVEL_TABLE_SIZE = 5;

  private static final int SECOND_LEVEL_TABLE_MASK = (1 << SECOND_LEVEL_TABLE_SIZE) - 1;

  private static synchronized void initTables ()
  {
    if (null != whiteTable)
      return;

    whiteTable = createHuffmanTable (FaxConstants.WhiteCodes);
    blackTable = createHuffmanTable (FaxConstants.BlackCodes);
    modeTable = createHuffmanTable (FaxConstants.ModeCodes);
  }

  static byte[ ] bitFlipTable = null;

  /**
   * The table for bit order inversion.
   * 
   * @return A map, mapping the value of a byte to its bit order inverted
   *         counterpart.
   */
  static synchronized byte[ ] getBitFlipTable ()
  {
    if (null == bitFlipTable)
    {
      bitFlipTable = new byte[256];

      for (int i = 0; i < bitFlipTable.length; i++)
      {
        byte bF = 0;

        byte oldByte = (byte) i;

        for (int j = 0; j < 8; j++)
        {
          bF = (byte) (bF << 1);

          bF |= (oldByte & 1);

          oldByte >>= 1;
        }
        bitFlipTable[i] = bF;
      }
    }

    return bitFlipTable;
  }

  private static Code[ ] createHuffmanTable (int[ ][ ] encoding)
  {
    Code[ ] table = new Code[1 << FIRST_LEVEL_TABLE_SIZE];

    for (int[ ] cEnc : encoding)
    {
      Code c = new Code (cEnc);

      if (c.bitLength <= FIRST_LEVEL_TABLE_SIZE)
      // table fits into level 1
      {
        int shift = FIRST_LEVEL_TABLE_SIZE - c.bitLength;
        int codeword = c.codeWord << shift;

        int chunk = (1 << shift) - 1;

        for (int i = chunk; i >= 0; i--)
        {
          int index = codeword | i;
          table[index] = c;
        }

        continue; // next code
      }

      int byteIter = c.codeWord >>> (c.bitLength - FIRST_LEVEL_TABLE_SIZE);

      if (table[byteIter] == null)
      {
        table[byteIter] = new Code (1 << SECOND_LEVEL_TABLE_SIZE);
      }

      if (c.bitLength > (FIRST_LEVEL_TABLE_SIZE + SECOND_LEVEL_TABLE_SIZE))
      {
        throw new IllegalArgumentException ("Code table overflow in FaxDecompressor");
      }

      Code[ ] subTable = table[byteIter].subTable;

      int shift = (FIRST_LEVEL_TABLE_SIZE + SECOND_LEVEL_TABLE_SIZE) - c.bitLength;

      int offset = c.codeWord << shift & SECOND_LEVEL_TABLE_MASK;

      int chunk = (1 << shift) - 1;

      for (int i = chunk; i >= 0; i--)
      {
        int index = offset | i;
        subTable[index] = c;
      }
    }

    for (int i = 0; i < table.length; i++)
    {
      if (null == table[i])
        table[i] = INVALID;
      else if (table[i].subTable != null) for (int j = 0; j < table[i].subTable.length; j++)
      {
        if (table[i].subTable[j] == null)
        {
          table[i].subTable[j] = INVALID;
        }
      }
    }

    return table;
  }

  /**
   * Uncompress a 1D run
   * 
   * @param s
   *          the stream to decompress
   * @param res
   *          the run data receiving the decoded runs
   * 
   * @throws DecodeException
   *           If decoding fails.
   */
  protected final void uncompress1D (CodeStream s, RunData res) throws DecodeException
  {
    boolean white = true;

    int run = 0;

    int bitsNeeded = 0;

    int resPos = 0;

    int[ ] runs = res.runs;

    try
    {
      lineLoop: while (run < width) // fixme: refactor to protected method
      {

        int startRun = run;

        colorLoop: while (true)
        {
          Code code = s.getCode (white ? whiteTable : blackTable);

          if (code.runLength == -12)
          {
            validationData.invalidCodeCount++;
            throw new RecoverableDecodeException (CCITTLogMessages.CCITT_INVALID_CODE, Integer.valueOf (s.getOffset ()));
          }

          bitsNeeded += code.bitLength;

          s.advance (bitsNeeded);

          bitsNeeded = 0;

          if (code.runLength < 0) // EOL or invalid
          {
            switch (code.runLength)
            {
              case -11:// padding -> seek EOL
                continue colorLoop;

              case -10: // eol
                validationData.unexpectedEOLCount++;
                throw new RecoverableDecodeException (CCITTLogMessages.CCITT_PREMATURE_EOL, Integer.valueOf (s.getOffset ()));

              default:
                throw new RecoverableDecodeException (CCITTLogMessages.CCITT_INVALID_CODE, Integer.valueOf (s.getOffset ()));
            }
          }

          run += code.runLength;

          if (code.runLength < 64) // termination code (advance color)
          {
            white = !white; // fixme: store as int and flip bits

            // do not write [0,0]:
            if (!(run == startRun && startRun != 0))
              runs[resPos++] = run;
            else
              validationData.ignoredZeroRuns++;

            break colorLoop;
          }
        } // colorloop
      } // lineloop

      if (run > width)
        validationData.overlongLines++;

      if (runs[resPos] != width)
      {
        runs[resPos] = width;
      }

      if (rowsByteAligned)
      {
        s.align (); // fixme: align after next?
      }

    } finally
    {
      res.count = resPos;
    }

  } // method uncompress1D

  /**
   * Uncompress a CCITT MHR or MMR compressed raster line.
   * 
   * @param s
   *          the stream to decompress
   * 
   * @param ref
   *          the reference runs
   * 
   * @param coding
   *          the run data receiving the decoded runs
   * 
   * @throws DecodeException
   *           If decoding fails.
   */
  protected final void uncompress2D (CodeStream s, // stream to decompress
      RunData ref, // reference runs
      RunData coding // coding runs
      ) throws DecodeException
  {
    int[ ] refRuns = ref.runs;

    int refCount = ref.count;

    if (refCount < 0 || refCount + 3 >= refRuns.length)
      throw new DecodeException (CCITTLogMessages.CCITT_INVALID_CODE, Integer.valueOf (s.getOffset ()));

    int a0;
    {
      a0 = 0;

      refRuns[refCount + 1] = width;
      refRuns[refCount] = width;

      int b14 = width + 1;

      refRuns[refCount + 3] = b14;
      refRuns[refCount + 2] = b14;
    }

    int[ ] runs = coding.runs;

    boolean whiteRun = true;

    int rI = 0;

    int resPos = 0;

    int codeRun = -1; // store currently unused code-runs

    int bitsNeeded = 0;

    try
    {
      outer: while (a0 < width)
      {
        Code code = s.getCode (modeTable);

        if (DEBUG)
          System.out.println (code);

        s.advance (bitsNeeded = code.bitLength);

        bitsNeeded = 0;

        int b1 = refRuns[rI];

        int a1;

        switch (code.runLength)
        {
        case -10: // EOL
          validationData.unexpectedEOLCount++;
          throw new DecodeException (CCITTLogMessages.CCITT_PREMATURE_EOL, Integer.valueOf (s.getOffset ()));

          // NOTREACHED

        case -8:
        case -7:
          throw new DecodeException (CCITTLogMessages.CCITT_UNSUPPORTED_2D_EXTENSION, Integer.valueOf (s.getOffset ()));

        case -6: // horizontal mode

          int offset = a0;
          int colorRun = 0;

          colorLoop: while (true)
          {
            if (codeRun < 0)
            {
              Code[ ] table = whiteRun ? whiteTable : blackTable;

              code = s.getCode (table);

              if (DEBUG)
                System.out.println ("-6: " + code);

              // EOL or invalid code: stop decoding the line
              if (code.runLength < 0)
                break outer;

              bitsNeeded += code.bitLength; // what u got will not be discarded

              colorRun += code.runLength;

              s.advance (bitsNeeded);

              bitsNeeded = 0;

              if (code.runLength < 0)
              {
                switch (code.runLength)
                {
                case -10:
                  validationData.unexpectedEOLCount++;
                  throw new DecodeException (CCITTLogMessages.CCITT_PREMATURE_EOL, Integer.valueOf (s.getOffset ()));

                default:
                  throw new DecodeException (CCITTLogMessages.CCITT_INVALID_CODE, Integer.valueOf (s.getOffset ()));
                }
              }

              if (code.runLength >= 64)
                continue colorLoop;
            }

            int whiteOffset = offset + colorRun;

            int bY = whiteOffset;

            codeRun = -1;

            while (true) // second loop
            {
              Code[ ] table = !whiteRun ? whiteTable : blackTable;

              code = s.getCode (table);

              if (DEBUG)
                System.out.println ("-6b: " + code);

              if (null == code)
              {
                // no code found: stop decoding the line
                break outer;
              }

              bitsNeeded += code.bitLength; // what u got will not be discarded

              if (bitsNeeded > 0) // fixme: call code
              {
                s.advance (bitsNeeded); // Todo: only if(bitsNeeded>=8)?
              }

              bitsNeeded = 0; // zero out on success

              if (code.runLength < 0)
              {
                switch (code.runLength)
                {
                case -10:
                  validationData.unexpectedEOLCount++;
                  throw new DecodeException (CCITTLogMessages.CCITT_PREMATURE_EOL, Integer.valueOf (s.getOffset ()));

                default:
                  throw new DecodeException (CCITTLogMessages.CCITT_INVALID_CODE, Integer.valueOf (s.getOffset ()));
                }
              }

              bY += code.runLength;

              if (code.runLength < 64) // if we get a termination code, our run
              // is done.
                break;
            }

            // Now the two runs are known - so we can store them.

            int next = bY;

            if (next == a0) // [0/0]-run
            {
              validationData.ignoredZeroRuns++;
              continue outer; // Start all over, looking for the next run, don't
              // change colors
            }

            if (!(whiteOffset == a0 && a0 != 0)) // a0 is not set: Only store if
            // we're past pos 0!
            {
              checkRunCapacity (resPos, runs, s);
              runs[resPos++] = whiteOffset;
            } else if (whiteOffset < width)
              // we did not write the white run, ignore it but warn if it was not
              // alright to ignore it.
              validationData.ignoredZeroRuns++;

            if (next != whiteOffset)
            {
              checkRunCapacity (resPos, runs, s);
              runs[resPos++] = next;
            } else
            {
              if (next < width)
                validationData.ignoredZeroRuns++;
            }

            a0 = next;

            while (a0 < width && refRuns[rI] <= a0)
            {
              rI += 2;
            }

            continue outer;
          } // end-loop of "white_loop"

        case -5: // pass mode
          rI++;
          a0 = refRuns[rI++];
          continue outer;

        case -3:
        case -2:
        case -1:
        case 0:
        case 1:
        case 2:
        case 3: // vertical mode
          int a1b1 = b1 + code.runLength;

          a1 = a1b1;

          whiteRun = !whiteRun;

          checkRunCapacity (resPos, runs, s);
          runs[resPos++] = a1;

          // VerticalMode
          if (rI > 0)
          {
            rI--;
          } else
          {
            rI++;
          }
          a0 = a1;

          while (a1 < width && refRuns[rI] <= a0)
          {
            rI += 2;
          }

          continue outer;
        default:
          validationData.invalidCodeCount++;

          throw new DecodeException (CCITTLogMessages.CCITT_INVALID_CODE, Integer.valueOf (s.getOffset ()));
        }
      } // outer

      if (a0 > width)
        validationData.overlongLines++;

      if (runs[resPos] != width)
      {
        runs[resPos] = width;
      }

      if (rowsByteAligned)
      {
        s.align (); // fixme: align after next?
      }

    } finally
    {
      coding.count = resPos;
    }

  }

  /**
   * Ensures that another run can be stored while leaving room for the
   * terminating entries appended when the line serves as a reference line.
   */
  private static void checkRunCapacity (int resPos, int[ ] runs, CodeStream s) throws DecodeException
  {
    if (resPos < 0 || resPos >= runs.length - 4)
      throw new DecodeException (CCITTLogMessages.CCITT_INVALID_CODE, Integer.valueOf (s.getOffset ()));
  }

  /**
   * If <code>true</code> the rows of the image are aligned to 8-Bit-Boundaries.
   * 
   * @param rowsByteAligned
   *          whether the rows are byte aligned
   */
  public void setRowsByteAligned (boolean rowsByteAligned)
  {
    this.rowsByteAligned = rowsByteAligned;
  }

  public boolean isRowsByteAligned ()
  {
    return rowsByteAligned;
  }
}
