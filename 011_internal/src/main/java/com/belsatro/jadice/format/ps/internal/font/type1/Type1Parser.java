package com.belsatro.jadice.format.ps.internal.font.type1;

import com.belsatro.jadice.document.internal.codec.ASCIIHexInputStream;
import com.belsatro.jadice.document.io.ByteUtils;
import com.belsatro.jadice.document.io.ConcatenatedInputStream;
import com.belsatro.jadice.document.io.SeekableInputStream;
import com.belsatro.jadice.document.io.SubfileSeekableInputStream;
import com.belsatro.jadice.format.ps.internal.AbstractPostScriptInterpreterBase;
import com.belsatro.jadice.format.ps.internal.AbstractPostscriptBasedLexer;
import com.belsatro.jadice.format.ps.internal.PSUtils;
import com.belsatro.jadice.format.ps.internal.TokenPSObject;
import com.belsatro.jadice.format.ps.internal.font.type1.msg.Type1FontMessages;
import com.belsatro.jadice.format.ps.internal.objects.PSDictionaryObject;
import com.belsatro.jadice.format.ps.internal.objects.PSFileObject;
import com.belsatro.jadice.format.ps.internal.objects.PSStringObject;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.log.qualified.QualifiedLogger;

import java.io.EOFException;
import java.io.IOException;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * The <code>Type1Parser</code> is the main class for parsing a Type 1 font.
 * 
 */
public class Type1Parser extends AbstractPostScriptInterpreterBase {

  private static final QualifiedLogger LOG = LoggerFactory.getQualifiedLogger(Type1Parser.class);

  /** PFB section index for leading section */
  public static final int PUBLIC_DICT_PFBBLOCK_INDEX = 0;
  /** PFB section index for eexec encrypted font section */
  public static final int EEXEC_PFBBLOCK_INDEX = 1;
  /** PFB section index for trailing section */
  public static final int END_PFBBLOCK_INDEX = 2;
  /** PFB section count */
  public static final int BLOCK_COUNT = 3;

  /** PFA start marker: % */
  public static final int PFA_START_MARKER = 0x25;
  /** PFB start marker */
  public static final int PFB_START_MARKER = 0x80;

  /** ASCII section marker */
  public static final int PFB_SEGMENT_TYPE_ASCII = 1;
  /** Binary section marker */
  public static final int PFB_SEGMENT_TYPE_BINARY = 2;
  /** EOF marker */
  public static final int PFB_SEGMENT_TYPE_EOF = 3;

  /** The length of a single PFB segment header. */
  public static final int SINGLE_PFB_HEADER_LENGTH = 6;

  /**
   * One entry per PFB segment. The type is the byte after the 0x80 marker. The size is the
   * little-endian 32-bit length, read as unsigned. The position is the offset of the segment data
   * just past its header. An EOF segment has no length field, so its size stays 0.
   */
  static final class PFBSegmentHeader {
    int pfbSegmentType;
    long pfbSegmentSize;
    long pfbSegmentPosition;
  }

  /** The font resource. */
  private Type1Font fontResource;

  private final Type1SourceProvider sourceProvider;

  /** Array that keeps the lengths of the three segments. */
  private long[] lengths;

  /** The source stream */
  private final SeekableInputStream sourceStream;

  /** List containing all the parsed PFB segments. */
  private List<PFBSegmentHeader> segmentHeaders;

  /**
   * The array of all type 1 lexers, one per font section.
   */
  private final Type1Lexer[] type1BlockLexer = new Type1Lexer[3];

  /** The index of the active lexer. */
  private int currentLexerIndex = -1;

  /** is the corresponding font in PFA format */
  private boolean isPFA = false;

  /** The global Type 1 font dictionary */
  protected PSDictionaryObject type1Dict;

  /**
   * Create a new Type1Parser and parse the provided source.
   * 
   * @param source
   *          the source to parse.
   */
  public Type1Parser(SeekableInputStream source) {
    // The operator dictionary has to be on the dictionary stack before process() executes the
    // first token.
    dictStackPush(createType1Dict());

    sourceStream = source;

    try {
      // A source that is neither PFA nor PFB, or that cannot be read, ends construction with an
      // IllegalArgumentException.
      initializeParser();
    } catch (IOException ioe) {
      throw new IllegalArgumentException(ioe.getMessage());
    }

    // The whole font is interpreted inside the constructor, so the parser is fully populated when
    // it returns.
    process();

    // final step: wire type1 parser and type1 source provider
    sourceProvider = new Type1SourceDefaultProvider(this);
  }

  @Override
  protected void setupSystemDict(PSDictionaryObject sysDict) {
    super.setupSystemDict(sysDict);
    sysDict.addEntry(PSUtils.getNameFromString("FontDirectory"), new PSDictionaryObject());
  }

  /**
   * Creates the initial dictionary that will be put onto the stack. It contains all the PostScripts operators that will be called
   * during parsing, e.g. as defined in the Type 1 Font format specification.
   * 
   * @return the created dictionary
   */
  protected PSDictionaryObject createType1Dict() {
    type1Dict = new PSDictionaryObject();
    Type1Operators.install(type1Dict);
    Type1GraphicsOperators.install(type1Dict);
    Type1FallbackOperators.install(type1Dict);
    return type1Dict;
  }

  /**
   * Returns the Type 1 font resource represented by this parser.
   * 
   * @return the Type 1 font resource represented by this parser. Note that the <code>Type1Font</code> resulting from this
   *         method is populated as far as possible in the given context. In other words, it usually depends on the underlying
   *         type 1 data to parse all information. So poorly specified fonts will yield to non valid <code>Type1Font</code>
   *         instances.
   */
  public Type1Font getType1Font() {
    // fontResource is only set through setType1Font. The provider is attached on every call.
    fontResource.setType1SourceProvider(this.sourceProvider);
    return fontResource;
  }

  /* Package members. */

  SeekableInputStream getSourceStream() {
    return sourceStream;
  }

  long[] getLengths( ) {
    return this.lengths;
  }

  List<PFBSegmentHeader> getSegmentHeaders( ) {
    return this.segmentHeaders;
  }

  /* Protected members. */

  /** Parses the PFA and PFB type 1 font files and fills the lexers accordingly. */
  protected void initializeParser( ) throws IOException {
    this.sourceStream.seek( 0 );
    // At end of stream read() gives -1, which masks to 0xFF. That matches neither marker and falls
    // to the error case.
    int firstByte = this.sourceStream.read() & 0xFF;

    switch (firstByte) {
    case PFA_START_MARKER:
      this.isPFA = true;
      // For PFA only the clear-text lexer exists at this point. The eexec lexer is built in
      // setLexerIndex once the clear-text part has been read and its end is known.
      this.type1BlockLexer[PUBLIC_DICT_PFBBLOCK_INDEX] = new Type1Lexer(this.sourceStream);
      this.lengths = new long[BLOCK_COUNT];
      setLexerIndex(PUBLIC_DICT_PFBBLOCK_INDEX);
      break;
    case PFB_START_MARKER:
      initializePFB();
      break;
    default:
      throw new IOException("Wrong File Type: Not Type1 PFA or PFB File.");
    }

    // Rewind after peeking at the marker, since the PFA lexer reads this stream from its start.
    this.sourceStream.seek( 0 );
    // The lexer is looked up on every access, so switching the lexer index redirects what this
    // file object reads.
    execStackPush(new PSFileObject() {
      @Override
      protected AbstractPostscriptBasedLexer getLexer( ) {
        return Type1Parser.this.getCurrentLexer();
      }
    });
  }

  /** Parses the PFB file and fills the lexers accordingly. */
  protected void initializePFB( ) throws IOException {
    readPFBSegments();
    prepareLexers(this.segmentHeaders);
    preparePFBLengthArray(this.segmentHeaders);
  }

  /**
   * Reads the PFB type 1 font file and creates a list of the PFB memory segments. While reading, the stream is temporarily set
   * to little endian byte order, because PFB segment headers are little endian.
   */
  private void readPFBSegments( ) throws IOException {
    ByteOrder originalByteOrder = this.sourceStream.getByteOrder();
    this.sourceStream.setByteOrder(ByteOrder.LITTLE_ENDIAN);
    this.segmentHeaders = new ArrayList<PFBSegmentHeader>();

    try {
      long pfbSegmentSumLength = 0;
      long lastSegmentSumLength = 0;

      boolean eofReached = false;

      do {
        // Each header starts where the previous segment's data ends. Example: an ASCII segment of
        // 4096 bytes with its header at 0 has its data at 6, so the next header is at 6 + 4096 =
        // 4102.
        this.sourceStream.seek(pfbSegmentSumLength);

        PFBSegmentHeader pfbHeader = new PFBSegmentHeader();

        int segmentStart = this.sourceStream.read() & 0xff;

        // A truncated file without an EOF segment also ends here, since read() at end of stream
        // masks to 0xFF.
        if (segmentStart != PFB_START_MARKER) {
          throw new IOException("Corrupt PFB segment segment, wrong segment start(" + segmentStart + ")");
        }

        pfbHeader.pfbSegmentType = this.sourceStream.read() & 0xff;

        // The first segment has to be the clear-text one.
        if (this.segmentHeaders.isEmpty() && pfbHeader.pfbSegmentType != PFB_SEGMENT_TYPE_ASCII) {
          throw new IOException("Missing PFB ASCII start segment. Start segment type(" + pfbHeader.pfbSegmentType + ")");
        }
        eofReached = pfbHeader.pfbSegmentType == PFB_SEGMENT_TYPE_EOF;
        if (!eofReached) {
          pfbHeader.pfbSegmentSize = ByteUtils.signedIntToUnsignedLong(this.sourceStream.readInt());
        }

        // This is 6 bytes past the header start for typed segments and 2 bytes for the EOF
        // segment.
        pfbHeader.pfbSegmentPosition = this.sourceStream.getStreamPosition();

        lastSegmentSumLength = pfbSegmentSumLength;
        pfbSegmentSumLength = pfbHeader.pfbSegmentPosition + pfbHeader.pfbSegmentSize;

        this.segmentHeaders.add(pfbHeader);
      } while (!eofReached || lastSegmentSumLength == pfbSegmentSumLength);
    } finally {
      // Restore original byte order
      this.sourceStream.setByteOrder(originalByteOrder);
    }
  }

  /**
   * For the PFB type 1 font file configures the lexers for this font: one for the leading clear text segment and one for the
   * concatenation of all remaining segments. Each segment is defined from here on by its position and length on the stream.
   * These lexers are used later on this parser to load section for further processing.
   */
  private void prepareLexers(List<PFBSegmentHeader> headers) throws IOException {
    // Fewer than three segments cannot hold the clear-text, eexec and end sections.
    if (headers.size() < BLOCK_COUNT) {
      throw new IOException("Not enough defining PFB segments in type 1 font. Found " + headers.size() + " segments.");
    }

    /* Process the leading segment that is expected in clear text. */
    PFBSegmentHeader pfbHeader = headers.get(PUBLIC_DICT_PFBBLOCK_INDEX);
    SubfileSeekableInputStream memIS = new SubfileSeekableInputStream(this.sourceStream, pfbHeader.pfbSegmentPosition,
        pfbHeader.pfbSegmentSize);

    this.type1BlockLexer[PUBLIC_DICT_PFBBLOCK_INDEX] = new Type1Lexer(memIS);

    /*
     * Process the remaining segments. Those segments are expected to be either in clear text or eexec encrypted. The segments
     * are now scanned from left to right, meaning the succeeding segments will be added to the concatenation.
     */
    ConcatenatedInputStream streamConcatenation = new ConcatenatedInputStream();

    // All segments after the first feed a single lexer. ASCII segments pass through unchanged and
    // binary ones go through eexec decoding. EOF and unknown types are skipped, so the END slot
    // stays null for PFB.
    for (int segmentPartsIndex = 1; segmentPartsIndex < headers.size(); segmentPartsIndex++) {
      pfbHeader = headers.get(segmentPartsIndex);

      switch (pfbHeader.pfbSegmentType) {
      case PFB_SEGMENT_TYPE_ASCII:
        streamConcatenation.appendInputStream(new SubfileSeekableInputStream(this.sourceStream,
            pfbHeader.pfbSegmentPosition, pfbHeader.pfbSegmentSize));
        break;
      case PFB_SEGMENT_TYPE_BINARY:
        // Consecutive binary segments form one eexec section, so decryption runs on across them.
        // All are appended before the section, as the concatenation takes a part's length then.
        ConcatenatedInputStream binarySegments = new ConcatenatedInputStream();
        binarySegments.appendInputStream(new SubfileSeekableInputStream(this.sourceStream,
            pfbHeader.pfbSegmentPosition, pfbHeader.pfbSegmentSize));
        while (segmentPartsIndex + 1 < headers.size()
            && headers.get(segmentPartsIndex + 1).pfbSegmentType == PFB_SEGMENT_TYPE_BINARY) {
          pfbHeader = headers.get(++segmentPartsIndex);
          binarySegments.appendInputStream(new SubfileSeekableInputStream(this.sourceStream,
              pfbHeader.pfbSegmentPosition, pfbHeader.pfbSegmentSize));
        }
        streamConcatenation.appendInputStream(new EEXECDecodeInputStream(binarySegments));
        break;
      default:
      }
    }

    this.type1BlockLexer[EEXEC_PFBBLOCK_INDEX] = new Type1Lexer(streamConcatenation);
    // The random lead bytes are skipped on the concatenation, so they are taken from the start of
    // segment 1.
    this.type1BlockLexer[EEXEC_PFBBLOCK_INDEX].skipLeadingRandomEncryptionBytes();

    setLexerIndex(PUBLIC_DICT_PFBBLOCK_INDEX);
  }

  /** See {@link #lengths} */
  private void preparePFBLengthArray(List<PFBSegmentHeader> headers) throws IOException {
    if (headers.size() < BLOCK_COUNT) {
      throw new IOException("Not enough defining PFB segments in type 1 font. Found " + headers.size() + " segments.");
    }

    this.lengths = new long[BLOCK_COUNT];

    PFBSegmentHeader header = headers.get(0);
    this.lengths[PUBLIC_DICT_PFBBLOCK_INDEX] = header.pfbSegmentSize;

    // A final EOF segment is not counted. The last data segment becomes the end section and
    // everything in between goes into the eexec length. Example: ASCII 100, BINARY 2000, BINARY
    // 500, ASCII 532, EOF gives {100, 2500, 532}.
    int endIndex = headers.size() - 1;

    header = headers.get(endIndex);

    if (header.pfbSegmentType == PFB_SEGMENT_TYPE_EOF) {
      header = headers.get(--endIndex);
    }

    this.lengths[END_PFBBLOCK_INDEX] = header.pfbSegmentSize;

    for (int i = 1; i < endIndex; i++) {
      header = headers.get(i);
      this.lengths[EEXEC_PFBBLOCK_INDEX] += header.pfbSegmentSize;
    }
  }

  /** Parses the whole Type 1 font file file. */
  protected void process( ) {
    TokenPSObject psObject;

    // Each lexer is read until it yields no token, then the next index is taken. The END slot is
    // never filled in either format, so reaching index 2 ends the loop.
    while (getCurrentLexer() != null) {
      // The lexer is checked again per token because the index can change while a token executes.
      while (getCurrentLexer() != null && (psObject = getCurrentLexer().getNextTokenPSObject()) != null) {
        if (psObject.isLiteral()) {
          operandStackPush(psObject.getObj());
        } else {
          executeString((PSStringObject) psObject.getObj());
        }
      }

      setLexerIndex(this.currentLexerIndex + 1);
    }
  }

  /** Does nothing. */
  @Override
  public void quit( ) {
    /* nope */
  }

  public Type1Lexer getCurrentLexer( ) {
    // This is only valid after initializeParser has set the index to 0; the initial -1 would index
    // outside the array.
    return this.currentLexerIndex <= 2 ? this.type1BlockLexer[this.currentLexerIndex] : null;
  }

  /** Switches the current lexer to the lexer defined by the specified index */
  void setLexerIndex(int index) {
    // For PFA the eexec lexer is created here, while the index still points at the clear-text
    // lexer. That lexer's file pointer marks where the eexec part begins and becomes lengths[0].
    if (index == EEXEC_PFBBLOCK_INDEX && this.isPFA) {
      try {
        long pos = getCurrentLexer().getFilePointer();

        this.lengths[PUBLIC_DICT_PFBBLOCK_INDEX] = pos;

        SeekableInputStream inputStream = new SubfileSeekableInputStream(this.sourceStream, pos, Long.MAX_VALUE);

        // If the first four bytes are all hex digits, the data are hex-decoded before eexec
        // decoding.
        if (checkASCII(inputStream, 4)) {
          inputStream = new ASCIIHexInputStream(inputStream);
        }

        this.type1BlockLexer[index] = new Type1Lexer(new EEXECDecodeInputStream(inputStream));
        this.type1BlockLexer[index].skipLeadingRandomEncryptionBytes();
      } catch (IOException e) {
        // On failure the slot stays null, so process() stops after the clear-text part.
        LOG.error(Type1FontMessages.IO_ERROR, e);
      }
    }
    this.currentLexerIndex = index;
  }

  /* Protected static methods. */

  protected static boolean checkASCII(SeekableInputStream inputStream, int numBytes) throws IOException {
    // Rewinds to 0 before and after, so the caller reads the stream from its start.
    inputStream.seek(0);

    byte[] buf = new byte[numBytes];
    int i = 0;
    int c;

    while (i < buf.length && (c = inputStream.read()) > -1) {
      buf[i++] = (byte) c;
    }

    if (i != buf.length) {
      throw new EOFException("Insufficient length of data.");
    }

    boolean isASCIIHex = true;

    // True only if all numBytes bytes are hex digits.
    for (byte b : buf) {
      isASCIIHex &= isASCIIHex(b & 0xFF);
    }

    inputStream.seek(0);

    return isASCIIHex;
  }

  /**
   * Expects an unsigned byte value from 0 to 255.
   */
  protected static boolean isASCIIHex(int _byte) {
    return (_byte >= '0' && _byte <= '9') || (_byte >= 'A' && _byte <= 'F') || (_byte >= 'a' && _byte <= 'f');
  }

  /* Package members. */

  void setType1Font(PSDictionaryObject fontDict) {
    // Built from the given font dictionary together with this interpreter's userdict.
    this.fontResource = new Type1Font(fontDict, this.userdict);
  }
}
