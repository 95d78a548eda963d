package com.belsatro.jadice.document.internal.codec.tiff;

import com.belsatro.util.base.collections.IntHashtable;

public class TIFF {
  /**
   * Each directory entry takes 12 bytes: 2 + 2 + 4 + 4.
   */
  public static final int TAG_LENGTH =  2 // Tag
                                     +  2 // Type
                                     +  4 // Count
                                     +  4;// 4 byte value field

  ////////////////////////////////////////////////////////////////////////////
  // PredictorInfo

  public static final int PREDICTOR_NO_PREDICTION_SCHEME = 1;

  public static final int PREDICTOR_HORIZONTAL_DIFFERENCING = 2;

  public static final int PREDICTOR_FLOATINGPOINT = 3;

  ////////////////////////////////////////////////////////////////////////////
  // Orientation

  public static enum Orientation {
    /**
     * Default: row 0 at top, col 0 at left side
     */
    Default(1),
    /**
     * row 0 at bottom, col 0 at left side
     */
    VerticallyFlipped(2),
    /**
     * row 0 at bottom, col 0 at right side
     */
    Rotated180(3),
    /**
     * row 0 at top, col 0 at right side
     */
    Rotated180VerticallyFlipped(4),
    /**
     * row 0 at left side, col 0 at top
     */
    Rotated270HorizontallyFlipped(5),
    /**
     * row 0 at right side, col 0 at top
     */
    Rotated90(6),
    /**
     * row 0 at right side, col 0 at bottom
     */
    Rotated90HorizontallyFlipped(7),
    /**
     * row 0 at left side, col 0 at bottom
     */
    Rotated270(8);

    /**
     * This is the numeric value as stored in the Orientation tag, 1 to 8.
     */
    public final int code;

    /**
     * An enum's static fields are set up after its constants, so values() is already complete when
     * this map is filled.
     */
    private static final IntHashtable<Orientation> tagMap = new IntHashtable<Orientation>(values().length);
    static {
      for (Orientation t : values()) {
        // Two constants with the same code fail class initialisation, so lookups by code can never
        // be ambiguous.
        if (tagMap.put(t.code, t) != null) {
          throw new IllegalArgumentException("duplicate entry: " + t.name() + " (0x" + Integer.toHexString(t.code & 0xff)
              + ")");
        }
      }
    }

    /** Obtain an Orientation by mapping from its tag code */
    public static Orientation byCode(int code) {
      // Codes outside 1 to 8 fall back to Default, so this method never returns null.
      Orientation t = tagMap.get(code);
      return (t != null) ? t : Orientation.Default;
    }

    private Orientation(int code) {
      this.code = code;
    }
  }

  ////////////////////////////////////////////////////////////////////////////
  // CompressionType

  /**
   * <ul>
   * <li>BaseLine - Individual tiff decoders may support optional formats, but must support all baseline tiff formats
   * <li>Extension - This tiff format is part of an extension to baseline tiff, not required of baseline decoders
   * <li>Proprietary - This tiff format utilizes proprietary compression algorithms and/or is not openly documented
   * <li>Draft - tiff format proposed in draft metadata, not yet finalized
   * </ul>
   */
  public static enum CompressionType {
    /**
     * BaseLine.
     */
    Uncompressed(1),

    /**
     * BaseLine. 1-bit per pixel, CCITT Group 3. Modified Huffman run length encoding is the default encoding scheme used for tiff
     * compression type 2.
     */
    CCITT_1D(2),

    /**
     * BaseLine. Modified Huffman run length encoding is the default encoding scheme used for tiff compression type 2.
     */
    Group3Fax(3),

    /**
     * BaseLine.
     */
    Group4Fax(4),

    /**
     * BaseLine
     */
    LZW(5),

    /**
     * Extension. Older JPEG format which is no longer recommended, superseded by type 7 "Modern JPEG".
     */
    JPEG6(6),

    /**
     * BaseLine. Modern JPEG is more efficient to implement than "Old JPEG" and allows the use of precompressed JPEG data.
     */
    JPEG7(7),

    /**
     * BaseLine.
     */
    Deflate_Adobe(8),

    /**
     * Draft.
     */
    Kodak(0x106),

    /**
     * Extension. Byte-oriented run-length encoding technique used by facsimile systems.
     */
    CCIRLEW(0x8003),

    /**
     * Extension. Byte-oriented run-length encoding technique used by facsimile systems.
     */
    PackBits(0x8005),

    /**
     * Proprietary.
     */
    NeXT(0x7ffe),

    /**
     * Proprietary.
     */
    ThunderScanRLE(0x8029),

    /**
     * Proprietary.
     */
    RasterPadding(0x807f),

    /**
     * Proprietary.
     */
    RLEforLW(0x8080),

    /**
     * Proprietary.
     */
    RLEforHC(0x8081),

    /**
     * Proprietary.
     */
    RLEforBL(0x8082),

    /**
     * Proprietary.
     */
    PixarFilm(0x808c),

    /**
     * Proprietary.
     */
    PixarLog(0x808d),

    /**
     * Proprietary.
     */
    Deflate(0x80b2),

    /**
     * Draft.
     */
    KodakDCS(0x80b3),

    /**
     * Proprietary.
     */
    JBIG(0x8765),

    /**
     * Proprietary.
     */
    SGILog(0x8774),

    /**
     * Proprietary.
     */
    SGILog24(0x8775),

    /**
     * Proprietary.
     */
    LDFLurawave(0x8784),

    /**
     * Proprietary
     */
    JPEG2000(0x8798),

    /**
     * Proprietary
     */
    NikonNEF(0x8799),

    /**
     * Unknown, this can be used to detect missing compression type tag.
     */
    UNKNOWN(0);

    /**
     * This is the value stored in the Compression tag. Most codes are above 0xff.
     */
    public final int code;

    private static final IntHashtable<CompressionType> tagMap = new IntHashtable<CompressionType>(values().length);
    static {
      for (CompressionType t : values()) {
        // The message shows only the low byte of the code, so 0x8005 appears as 0x5.
        if (tagMap.put(t.code, t) != null) {
          throw new IllegalArgumentException("duplicate entry: " + t.name() + " (0x" + Integer.toHexString(t.code & 0xff)
              + ")");
        }
      }
    }

    /**
     * Obtain an CompressionType by mapping from its tag code.
     * 
     * @param code
     *          the tag code to get the CompressionType for.
     */
    public static CompressionType byCode(int code) {
      // Both code 0 and any code without a constant yield UNKNOWN, never null.
      CompressionType t = tagMap.get(code);
      return (t != null) ? t : CompressionType.UNKNOWN;
    }

    private CompressionType(int code) {
      this.code = code;
    }
  }
}
