package com.belsatro.jadice.document.internal.cms.icc;

import com.belsatro.jadice.document.internal.cms.ColorLogMessages;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.log.qualified.QualifiedLogger;

import java.io.IOException;
import java.util.Arrays;

import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

/**
 * Implements an AtoB or BtoA lut, consisting of optional B curves, a matrix, M curves, a CLUT and A
 * curves.
 */
class LUTABBA implements TagData {
  private static final QualifiedLogger  log = LoggerFactory.getQualifiedLogger(LUTABBA.class);

  private Curve[]                       bCurves;
  private Curve[]                       mCurves;
  private Curve[]                       aCurves;

  /** 3x3 matrix */
  private double[][]                    matrix;
  private CLUT                          clut;

  private int                           inChannelCount;
  private int                           outChannelCount;

  private TagType                       type;

  // ---------- SUB CLASSES ----------------
  /**
   * Abstract superclass of multidimensional lookup table.
   * 
   */
  abstract static class CLUT {
    /** Size of LUT or counted channels. */
    public int[] sizes;

    /**
     * Creates a new CLUT with given size. The specific sizes are set by the constructor of extending classes.
     * 
     * @param sizes
     */
    public CLUT(int[] sizes) {
      this.sizes = sizes;
    }
  }

  /**
   * 8bit precision clut table.
   * 
   */
  static class CLUT8 extends CLUT {

    /** Values. Size = product of all sizes times the values per grid point. */
    public byte[] values;

    /**
     * Creates a new clut with given size and values.
     * 
     * @param gridPoints
     *          size of the lut.
     * @param data
     *          values of the lut.
     */
    public CLUT8(int[] gridPoints, byte[] data) {
      super(gridPoints);

      this.values = data;
    }

    /**
     * Reads values from stream.
     * 
     * @param iis
     *          input stream.
     * @param gridPoints
     *          number of gridPoints per color channel.
     * @param channels
     *          the number of color channels.
     * @param outChannels
     *          the number of values per grid point.
     * 
     * @return the read values.
     */
    static CLUT8 read(ImageInputStream iis, int[] gridPoints, int channels, int outChannels) throws IOException {
      // The product is taken as a double so a large grid cannot wrap before checkAvailable. A zero
      // grid size yields an empty table.
      double size = outChannels;
      for (int i = 0; i < channels; i++) {
        size *= gridPoints[i];
      }
      checkAvailable(iis, size);

      byte[] bytes = new byte[(int) size];
      iis.readFully(bytes, 0, bytes.length);
      return new CLUT8(gridPoints, bytes);
    }
  }

  /**
   * 16bit precision clut table.
   * 
   */
  static class CLUT16 extends CLUT {
    /** Values. Size = product of all sizes times the values per grid point. */
    public short[] values;

    /**
     * Creates a new clut with given size and values.
     * 
     * @param gridPoints
     *          size of the lut.
     * @param data
     *          values of the lut.
     */
    public CLUT16(int[] gridPoints, short[] data) {
      super(gridPoints);

      this.values = data;
    }

    /**
     * Reads values from stream.
     * 
     * @param iis
     *          input stream.
     * @param gridPoints
     *          number of gridPoints per color channel.
     * @param channels
     *          the number of color channels.
     * @param outChannels
     *          the number of values per grid point.
     * 
     * @return the read values.
     */
    static CLUT16 read(ImageInputStream iis, int[] gridPoints, int channels, int outChannels) throws IOException {
      double size = outChannels;
      for (int i = 0; i < channels; i++) {
        size *= gridPoints[i];
      }
      // Each entry takes 2 bytes.
      checkAvailable(iis, size * 2);

      short[] shorts = new short[(int) size];
      // Values are read in the stream's current byte order.
      iis.readFully(shorts, 0, shorts.length);
      return new CLUT16(gridPoints, shorts);
    }
  }

  // ----------- INIT STUFF ---------------
  /** {@inheritDoc} */
  @Override
  public void read(ICCProfile profile, Tag tag, ImageInputStream iis, TagType type) throws IOException {
    this.type = type;
    // All offsets in the header count from the tag start, which lies 4 bytes before the current
    // position.
    long base = iis.getStreamPosition() - 4;

    // Reserved bytes.
    iis.skipBytes(4);
    inChannelCount = iis.readUnsignedByte();
    outChannelCount = iis.readUnsignedByte();
    // Two padding bytes follow the channel counts.
    iis.skipBytes(2);

    int offsetToBCurves = iis.readInt();
    int offsetToMatrix = iis.readInt();
    int offsetToMCurves = iis.readInt();
    int offsetToCLUT = iis.readInt();
    int offsetToACurves = iis.readInt();

    // B curves and M curves have one entry per output channel in an AtoB lut and one per input
    // channel in a BtoA lut; A curves have one per channel of the other side.
    boolean bToA = type == TagType.LutBtoA;
    int bmChannels = bToA ? inChannelCount : outChannelCount;
    int aChannels = bToA ? outChannelCount : inChannelCount;

    // An offset of 0 marks an absent element, whose field then stays null.
    if (0 != offsetToBCurves) {
      bCurves = readCurves(iis, base, offsetToBCurves, bmChannels, profile, tag);
    }

    if (0 != offsetToMatrix) {
      iis.seek(base + offsetToMatrix);
      matrix = ICC.read3x3S15Fixed16Matrix(iis);
    }

    if (0 != offsetToMCurves) {
      mCurves = readCurves(iis, base, offsetToMCurves, bmChannels, profile, tag);
    }

    if (0 != offsetToCLUT) {
      iis.seek(base + offsetToCLUT);
      clut = readCLUT(iis, inChannelCount, outChannelCount);
    }

    if (0 != offsetToACurves) {
      aCurves = readCurves(iis, base, offsetToACurves, aChannels, profile, tag);
    }
  }

  /**
   * Reads a clut table.
   */
  private CLUT readCLUT(ImageInputStream iis, int inChannels, int outChannels) throws IOException {
    // The grid-size array has 16 slots, so more input channels could not be indexed.
    if (inChannels > 16) {
      throw new IOException("Invalid number of input channels: " + inChannels);
    }
    // All 16 grid bytes are always read so that the precision byte is found at a fixed position.
    // Entries beyond inChannels are ignored.
    int[] gridPoints = new int[16];
    for (int i = 0; i < 16; i++) {
      gridPoints[i] = iis.readUnsignedByte();
    }

    int bytePrecision = iis.readUnsignedByte();

    iis.skipBytes(3);

    // data consists of 1 byte precision per entry
    if (1 == bytePrecision) {
      return CLUT8.read(iis, gridPoints, inChannels, outChannels);
    }
    // data consists of 2 bytes precision per entry
    else {
      return CLUT16.read(iis, gridPoints, inChannels, outChannels);
    }
  }

  private static void checkAvailable(ImageInputStream iis, double byteCount) throws IOException {
    long length = iis.length();
    if (byteCount < 0 || byteCount > Integer.MAX_VALUE
        || (length >= 0 && byteCount > length - iis.getStreamPosition())) {
      throw new IOException("Table size exceeds the available data: " + byteCount);
    }
  }

  /**
   * Reads a curves table.
   */
  private Curve[] readCurves(ImageInputStream iis, long base, int offsetToCurves, int channels,
      ICCProfile profile, Tag tag) throws IOException {
    // Curves follow one another from this position, one per channel.
    final long offsetToCurves0 = base + offsetToCurves;
    iis.seek(offsetToCurves0);

    Curve[] result = new Curve[channels];

    for (int i = 0; i < channels; i++) {
      // align it to 4 bytes. the first curve starts per definition
      // directly at offsetToCurves0
      long alignt = (iis.getStreamPosition() - offsetToCurves0) % 4L;
      if (alignt != 0) {
        iis.skipBytes(4 - alignt);
      }

      // read the tag-type which will be either parametric or simple curve
      int typeCode = iis.readInt();
      TagType curveType = TagType.byCode(typeCode);
      if (null == curveType) {
        // code does not exist, report error (see definitions in TagType)
        log.warn(ColorLogMessages.ICC_INVALID_TAG_TYPE_CODE, new Object[]{curveType, ICC.intToSignature(typeCode)});
      }
      // A curve of an incompatible type is only logged, which leaves its slot in the result null.
      if (!Curve.class.isAssignableFrom(curveType.dataClass)) {
        // code exists but has different tagtype thats incompatible with this
        // function.
        log.error(ColorLogMessages.ICC_INVALID_TAG_TYPE, new Object[]{curveType + "-curve", curveType, "["
            + TagType.Curve + "," + TagType.ParametricCurve + "]"});
      } else {
        // we now know this is a correct curve-tagtype, just continue
        try {
          // The curve class must have an accessible no-argument constructor.
          result[i] = (Curve) curveType.dataClass.newInstance();
          result[i].read(profile, tag, iis, curveType);
        } catch (InstantiationException e) {
          throw new RuntimeException("Should not happen", e);
        } catch (IllegalAccessException e) {
          throw new RuntimeException("Should not happen", e);
        }
      }
    }

    return result;
  }

  /**
   * {@inheritDoc}
   * 
   * @see com.belsatro.jadice.document.internal.cms.icc.TagData#getType()
   */
  @Override
  public TagType getType() {
    return type;
  }

  /** {@inheritDoc} */
  @Override
  public void write(ICCProfile profile, Tag tag, ImageOutputStream ios) throws IOException {
    // TODO: Implement me
  }

  // ------------ GETTER STUFF ---------------
  public Curve[] getBCurves() {
    return bCurves;
  }

  public Curve[] getMCurves() {
    return mCurves;
  }

  public Curve[] getACurves() {
    return aCurves;
  }

  public double[][] getMatrix() {
    return matrix;
  }

  public CLUT getClut() {
    return clut;
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    result = prime * result + Arrays.hashCode(aCurves);
    result = prime * result + Arrays.hashCode(bCurves);
    result = prime * result + ( (clut == null) ? 0 : clut.hashCode());
    result = prime * result + inChannelCount;
    result = prime * result + Arrays.hashCode(mCurves);
    result = prime * result + Arrays.deepHashCode(matrix);
    result = prime * result + outChannelCount;
    result = prime * result + ( (type == null) ? 0 : type.hashCode());
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    LUTABBA other = (LUTABBA) obj;
    if (!Arrays.equals(aCurves, other.aCurves)) {
      return false;
    }
    if (!Arrays.equals(bCurves, other.bCurves)) {
      return false;
    }
    if (clut == null) {
      if (other.clut != null) {
        return false;
      }
    } else if (!clut.equals(other.clut)) {
      return false;
    }
    if (inChannelCount != other.inChannelCount) {
      return false;
    }
    if (!Arrays.equals(mCurves, other.mCurves)) {
      return false;
    }
    if (!Arrays.deepEquals(matrix, other.matrix)) {
      return false;
    }
    if (outChannelCount != other.outChannelCount) {
      return false;
    }
    if (type != other.type) {
      return false;
    }
    return true;
  }
  
}
