package com.belsatro.jadice.format.truetype.internal.structure;

/**
 * A glyph made of contours of points. The flags are kept per point (repeats expanded) and the
 * coordinates as absolute values; they are written back as 16-bit deltas, so only the on-curve
 * bit (0x01) and the bits 0x40 and 0x80 of a flag are written as they are.
 */
public class GlyfSimple extends Glyf {

  private static final int ON_CURVE = 0x01;
  private static final int X_SHORT_VECTOR = 0x02;
  private static final int Y_SHORT_VECTOR = 0x04;
  private static final int REPEAT = 0x08;
  private static final int X_SAME_OR_POSITIVE = 0x10;
  private static final int Y_SAME_OR_POSITIVE = 0x20;

  /** The bits that describe how a point's coordinates are stored. */
  private static final int ENCODING_BITS = X_SHORT_VECTOR | Y_SHORT_VECTOR | REPEAT | X_SAME_OR_POSITIVE | Y_SAME_OR_POSITIVE;

  private int[] contourEndPoints;
  private short[] instructions;
  private byte[] flags;
  private int[] xCoords;
  private int[] yCoords;

  @Override
  protected void read(TrueTypeDataInput in) {
    contourEndPoints = new int[getNumContours()];
    for (int i = 0; i < contourEndPoints.length; i++) {
      contourEndPoints[i] = in.readUnsignedShort();
    }
    instructions = new short[in.readUnsignedShort()];
    for (int i = 0; i < instructions.length; i++) {
      instructions[i] = in.readUnsignedByte();
    }
    final int numPoints = contourEndPoints.length > 0 ? contourEndPoints[contourEndPoints.length - 1] + 1 : 0;
    flags = new byte[numPoints];
    for (int i = 0; i < numPoints; i++) {
      flags[i] = in.readSignedByte();
      if ((flags[i] & REPEAT) != 0) {
        for (int repeat = in.readUnsignedByte(); repeat > 0 && i + 1 < numPoints; repeat--, i++) {
          flags[i + 1] = flags[i];
        }
      }
    }
    xCoords = readCoordinates(in, X_SHORT_VECTOR, X_SAME_OR_POSITIVE);
    yCoords = readCoordinates(in, Y_SHORT_VECTOR, Y_SAME_OR_POSITIVE);
  }

  /**
   * Reads the deltas of one axis: a short vector is an unsigned byte whose sign is given by the
   * same-or-positive bit, otherwise that bit means "same as before" and its absence a 16-bit delta.
   */
  private int[] readCoordinates(TrueTypeDataInput in, int shortVector, int sameOrPositive) {
    final int[] coords = new int[flags.length];
    int value = 0;
    for (int i = 0; i < flags.length; i++) {
      if ((flags[i] & shortVector) != 0) {
        final int delta = in.readUnsignedByte();
        value += (flags[i] & sameOrPositive) != 0 ? delta : -delta;
      } else if ((flags[i] & sameOrPositive) == 0) {
        value += in.readSignedShort();
      }
      coords[i] = value;
    }
    return coords;
  }

  @Override
  public void write(TrueTypeDataOutput out) {
    for (int endPoint : contourEndPoints) {
      out.writeUnsignedShort(endPoint);
    }
    out.writeUnsignedShort(instructions.length);
    for (short instruction : instructions) {
      out.writeUnsignedByte(instruction);
    }
    for (byte flag : flags) {
      out.writeSignedByte((byte) (flag & ~ENCODING_BITS));
    }
    writeDeltas(out, xCoords);
    writeDeltas(out, yCoords);
    writePadding(out);
  }

  private static void writeDeltas(TrueTypeDataOutput out, int[] coords) {
    int previous = 0;
    for (int coord : coords) {
      out.writeSignedShort((short) (coord - previous));
      previous = coord;
    }
  }

  @Override
  protected int getDataLength() {
    // end points, instruction count and instructions, then a flag and two 16-bit deltas per point
    return 2 * contourEndPoints.length + 2 + instructions.length + 5 * flags.length;
  }

  public int getNumPoints() {
    return flags.length;
  }

  public int getContourEndPoint(int contour) {
    return contourEndPoints[contour];
  }

  public byte getFlag(int point) {
    return flags[point];
  }

  public void setFlag(int point, byte flag) {
    flags[point] = flag;
  }

  public boolean onCurve(int point) {
    return (flags[point] & ON_CURVE) != 0;
  }

  public int getXCoord(int point) {
    return xCoords[point];
  }

  public int getYCoord(int point) {
    return yCoords[point];
  }

  public int getNumInstructions() {
    return instructions.length;
  }

  public short getInstruction(int i) {
    return instructions[i];
  }
}
