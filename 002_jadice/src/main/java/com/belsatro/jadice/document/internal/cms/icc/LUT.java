/*
 * Holds an ICC Lut8 or Lut16 table: one curve per input channel, a 3x3 matrix, a multidimensional
 * colour grid and one curve per output channel. read and write choose the 8-bit or 16-bit layout
 * from the stored TagType. Both layouts start with the same header
 * (readCommonPart/writeCommonPart), followed by input curves, grid values and output curves, in
 * that order. Curve samples are kept normalised to 0..1, while grid values stay as raw unsigned
 * integers. Callers can also build a table with the constructor or setters and fill grid points by
 * coordinate.
 */
package com.belsatro.jadice.document.internal.cms.icc;

import java.io.IOException;
import java.util.Arrays;

import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

/**
 * This class implements a Lut16 or Lut8 lookup table.
 */
public class LUT implements TagData {
  /** Holding the type of this LUT */
  private TagType type = TagType.LUT16;

  /** Amount of input channels of this LUT */
  private int inChannels;

  /** Amount of output channels of this LUT */
  private int outChannels;

  /** Curves for input values. Amount = inChannels. */
  private double[][] inCurves;
  /** Curves for output values. Amount = outChannels. */
  private double[][] outCurves;

  /** Matrix for translating in output values */
  private double[][] matrix;

  /** 1-Dimension of the clut table */
  private int clutPoints;
  /** Colour lookup table with clutPoints^inChannels entries. */
  private int[][] clut;

  /** {@inheritDoc} */
  @Override
  public void read(ICCProfile profile, Tag tag, ImageInputStream iis, TagType type) throws IOException {
    // The type is stored before parsing, so a later write uses the same layout as the data that
    // was read.
    this.type = type;
    switch (type) {
    case LUT8:
      readMFT1(iis);
      break;
    case LUT16:
      readMFT2(iis);
      break;
    default:
      throw new IllegalArgumentException();
    }
  }

  public LUT() {
    // Do nothing
  }

  /**
   * Creates a new Lut
   * 
   * @param type
   *          ICC type of table. (Lut16 or Lut8)
   * @param inChannels
   *          amount of input channels
   * @param outChannels
   *          amount of output channels
   * @param clutPoints
   *          amount of points in lut grid
   */
  public LUT(TagType type, int inChannels, int outChannels, int clutPoints) {
    this.type = type;
    this.inChannels = inChannels;
    this.outChannels = outChannels;
    this.clutPoints = clutPoints;

    // Two samples at 0 and 1 make a linear ramp, so the default curves pass values through
    // unchanged.
    inCurves = new double[inChannels][2]; // Identity function
    for (double[] curve : inCurves) {
      curve[0] = 0.0;
      curve[1] = 1.0;
    }

    outCurves = new double[outChannels][2]; // Identity function
    for (double[] curve : outCurves) {
      curve[0] = 0.0;
      curve[1] = 1.0;
    }

    matrix = new double[][] { { 1, 0, 0 }, { 0, 1, 0 }, { 0, 0, 1 } }; // Identity matrix

    // The grid gets one row per point, clutPoints^inChannels rows, each holding outChannels zeros;
    // for example 17 points and 3 inputs give 4913 rows.
    clut = new int[ (int) Math.pow(clutPoints, inChannels)][outChannels];
  }

  /**
   * Reads Lut16 tag data.
   * 
   * @param iis
   *          input stream to read
   * @throws IOException
   *           if data is not readable
   */
  private void readMFT2(ImageInputStream iis) throws IOException {
    // The header sets inChannels, outChannels and clutPoints, which size every array below, so it
    // must be read first.
    readCommonPart(iis);
    int inCPts = iis.readUnsignedShort();
    int outCPts = iis.readUnsignedShort();

    // The size is computed in double so that a large point count or channel count cannot overflow
    // int before checkAvailable rejects it.
    double clutEntries = Math.pow(clutPoints, inChannels);
    // Every entry is 2 bytes. With 3 inputs, 3 outputs, 17 grid points and 256 samples per curve,
    // this is 2*(768 + 4913*3 + 768) = 32550 bytes.
    checkAvailable(iis, 2.0 * ((double) inChannels * inCPts + clutEntries * Math.max(outChannels, 1)
        + (double) outChannels * outCPts));

    inCurves = new double[inChannels][inCPts];
    outCurves = new double[outChannels][outCPts];
    int clutSize = (int) clutEntries;
    clut = new int[clutSize][outChannels];

    for (int c = 0; c < inChannels; c++) {
      for (int cPt = 0; cPt < inCPts; cPt++) {
        int v = iis.readUnsignedShort();
        // Dividing by 65535 maps the 16-bit range onto 0..1.
        inCurves[c][cPt] = v / (double) 0xFFFF;
      }
    }

    for (int pt = 0; pt < clutSize; pt++) {
      for (int oc = 0; oc < outChannels; oc++) {
        // Grid values are stored without scaling, as 0..65535.
        clut[pt][oc] = iis.readUnsignedShort();
      }
    }

    for (int c = 0; c < outChannels; c++) {
      for (int cPt = 0; cPt < outCPts; cPt++) {
        int v = iis.readUnsignedShort();
        outCurves[c][cPt] = v / (double) 0xFFFF;
      }
    }
  }

  /**
   * Reads Lut8 tag data.
   * 
   * @param iis
   *          input stream to read
   * @throws IOException
   *           if data is not readable
   */
  private void readMFT1(ImageInputStream iis) throws IOException {
    readCommonPart(iis);

    double clutEntries = Math.pow(clutPoints, inChannels);
    // Every Lut8 curve has exactly 256 one-byte samples, so only the grid size depends on the
    // header.
    checkAvailable(iis, 256.0 * inChannels + clutEntries * Math.max(outChannels, 1) + 256.0 * outChannels);

    inCurves = new double[inChannels][256];
    outCurves = new double[outChannels][256];
    int clutSize = (int) clutEntries;
    clut = new int[clutSize][outChannels];

    for (int c = 0; c < inChannels; c++) {
      for (int cPt = 0; cPt < inCurves[c].length; cPt++) {
        int v = iis.readUnsignedByte();
        inCurves[c][cPt] = v / (double) 0xFF;
      }
    }

    for (int pt = 0; pt < clutSize; pt++) {
      for (int oc = 0; oc < outChannels; oc++) {
        clut[pt][oc] = iis.readUnsignedByte();
      }
    }

    for (int c = 0; c < outChannels; c++) {
      for (int cPt = 0; cPt < outCurves[c].length; cPt++) {
        int v = iis.readUnsignedByte();
        outCurves[c][cPt] = v / (double) 0xFF;
      }
    }
  }

  /**
   * Throws before any array is allocated if the count is negative, beyond int range, or larger
   * than the bytes left in the stream. The last check is skipped when the stream reports its
   * length as -1, meaning the length is unknown.
   */
  private static void checkAvailable(ImageInputStream iis, double byteCount) throws IOException {
    long length = iis.length();
    if (byteCount < 0 || byteCount > Integer.MAX_VALUE
        || (length >= 0 && byteCount > length - iis.getStreamPosition())) {
      throw new IOException("Table size exceeds the available data: " + byteCount);
    }
  }

  private void readCommonPart(ImageInputStream iis) throws IOException {
    // The header is 4 reserved bytes, then the input, output and grid-point counts of one byte
    // each, then 1 padding byte, then the 3x3 s15Fixed16 matrix.
    iis.skipBytes(4); // reserved
    // input and output channels
    inChannels = iis.readUnsignedByte();
    outChannels = iis.readUnsignedByte();

    // number of grid points per dimension of the table
    clutPoints = iis.readUnsignedByte();
    iis.skipBytes(1); // Padding byte

    matrix = ICC.read3x3S15Fixed16Matrix(iis);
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
    switch (type) {
    case LUT8:
      writeMFT1(ios);
      break;
    case LUT16:
      writeMFT2(ios);
      break;
    default:
      throw new IllegalArgumentException();
    }
  }

  /**
   * echo method to readMFT1
   */
  private void writeMFT1(ImageOutputStream ios) throws IOException {
    writeCommonPart(ios);

    // For readMFT1 to read this output back, each curve must hold 256 samples, because the reader
    // assumes that count.
    int clutSize = (int) Math.pow(clutPoints, inChannels);

    for (int c = 0; c < inChannels; c++) {
      for (int cPt = 0; cPt < inCurves[c].length; cPt++) {
        // Multiplying by 255 and casting truncates toward zero, so a sample of 1.0 is written as
        // 255.
        ios.write( (int) (inCurves[c][cPt] * 0xFF));
      }
    }

    for (int pt = 0; pt < clutSize; pt++) {
      for (int oc = 0; oc < outChannels; oc++) {
        ios.write(clut[pt][oc]);
      }
    }

    for (int c = 0; c < outChannels; c++) {
      for (int cPt = 0; cPt < outCurves[c].length; cPt++) {
        ios.write( (int) (outCurves[c][cPt] * 0xFF));

      }
    }
  }

  /**
   * echo method to readMFT2
   */
  private void writeMFT2(ImageOutputStream ios) throws IOException {
    writeCommonPart(ios);

    // Only the first curve's length is written for each side, so all curves on that side must have
    // the same length.
    ios.writeShort(inCurves[0].length);
    ios.writeShort(outCurves[0].length);
    int clutSize = (int) Math.pow(clutPoints, inChannels);

    for (int c = 0; c < inChannels; c++) {
      for (int cPt = 0; cPt < inCurves[c].length; cPt++) {
        ios.writeShort( (int) (inCurves[c][cPt] * 0xFFFF));
      }
    }

    for (int pt = 0; pt < clutSize; pt++) {
      for (int oc = 0; oc < outChannels; oc++) {
        ios.writeShort(clut[pt][oc]);
      }
    }

    for (int c = 0; c < outChannels; c++) {
      for (int cPt = 0; cPt < outCurves[c].length; cPt++) {
        ios.writeShort( (int) (outCurves[c][cPt] * 0xFFFF));
      }
    }
  }

  /**
   * Common part of write methods
   */
  private void writeCommonPart(ImageOutputStream ios) throws IOException {
    // The reserved and padding bytes are skipped, not written, so the header keeps the same byte
    // layout as the one the reader parses.
    ios.skipBytes(4); // reserved
    ios.write(inChannels);
    ios.write(outChannels);
    ios.write(clutPoints);

    ios.skipBytes(1); // padding byte

    ICC.write3x3S15Fixed16Matrix(ios, matrix);
  }

  // /////////// SETTER METHODS ///////////////
  /**
   * Creates an empty LUT with default values.
   */
  public static LUT create3x3EmptyLUT() {
    // The no-argument constructor leaves the counts at zero and all arrays null, and the type
    // stays LUT16 until the arrays are set.
    return new LUT();
  }

  public void setMatrix(double[][] matrix) {
    this.matrix = matrix;
  }

  public int getInChannels() {
    // These setters do not resize the arrays. After changing a channel count or clutPoints, set a
    // clut, curves and matrix that match the new sizes.
    return inChannels;
  }

  public void setInChannels(int inChannels) {
    this.inChannels = inChannels;
  }

  public int getOutChannels() {
    return outChannels;
  }

  public void setOutChannels(int outChannels) {
    this.outChannels = outChannels;
  }

  public double[][] getInCurve() {
    // The stored array itself is returned, so changes made through it alter this table.
    return inCurves;
  }

  public void setInCurve(double[][] inCurves) {
    this.inCurves = inCurves;
  }

  public double[][] getOutCurve() {
    return outCurves;
  }

  public void setOutCurve(double[][] outCurves) {
    this.outCurves = outCurves;
  }

  public int[][] getCLUTTable() {
    return clut;
  }

  public void setCLUTTable(int[][] clut) {
    this.clut = clut;
  }

  public int getCLUTPoints() {
    return clutPoints;
  }

  public void setCLUTPoints(int clutPoints) {
    this.clutPoints = clutPoints;
  }

  public void setCLUTPoint(int[] pt, double[] values) {
    // Each value in 0..1 is scaled to 16 bits and rounded, so 0.5 becomes floor(32767.5 + 0.5) =
    // 32768. Masking to 16 bits makes out-of-range results wrap instead of clamp.
    int[] COORD = clut[pointToOffset(pt)];

    for (int i = 0; i < outChannels; i++) {
      COORD[i] = ( (int) Math.floor(0xFFFF * values[i] + 0.5)) & 0xFFFF;
    }
  }

  public void setCLUTPoint(int[] pt, float[] values) {
    int[] COORD = clut[pointToOffset(pt)];

    for (int i = 0; i < outChannels; i++) {
      // This variant scales by 0x8000, so 1.0f becomes 32768.
      COORD[i] = ( (int) Math.floor(0x8000 * values[i] + 0.5f)) & 0xFFFF;
    }
  }

  /**
   * The last coordinate varies fastest. With 3 inputs and 17 points, the point {1,2,3} maps to 3 +
   * 2*17 + 1*289 = 326.
   */
  private int pointToOffset(int[] pt) {
    int offset = 0;
    int factor = 1;

    for (int i = inChannels - 1; i >= 0; i--) {
      offset += factor * pt[i];
      factor *= clutPoints;
    }

    return offset;
  }

  public double[][] getMatrix() {
    return matrix;
  }

  public void setType(TagType type) {
    this.type = type;
  }

  @Override  
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    // Deep hashing of the nested arrays matches the deepEquals checks in equals, so equal tables
    // produce equal hashes.
    result = prime * result + Arrays.deepHashCode(clut);
    result = prime * result + clutPoints;
    result = prime * result + inChannels;
    result = prime * result + Arrays.deepHashCode(inCurves);
    result = prime * result + Arrays.deepHashCode(matrix);
    result = prime * result + outChannels;
    result = prime * result + Arrays.deepHashCode(outCurves);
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
    LUT other = (LUT) obj;
    if (!Arrays.deepEquals(clut, other.clut)) {
      return false;
    }
    if (clutPoints != other.clutPoints) {
      return false;
    }
    if (inChannels != other.inChannels) {
      return false;
    }
    if (!Arrays.deepEquals(inCurves, other.inCurves)) {
      return false;
    }
    if (!Arrays.deepEquals(matrix, other.matrix)) {
      return false;
    }
    if (outChannels != other.outChannels) {
      return false;
    }
    if (!Arrays.deepEquals(outCurves, other.outCurves)) {
      return false;
    }
    if (type != other.type) {
      return false;
    }
    return true;
  }

}
