package com.belsatro.jadice.format.truetype.internal.structure;

import java.awt.Rectangle;

/**
 * A glyph of the glyf table: the header (contour count and bounding box) common to
 * {@link GlyfSimple} and {@link GlyfCompound}. A plain instance has no outline and marks an
 * undefined glyph.
 */
public class Glyf {

  private short numContours;
  private short minX;
  private short minY;
  private short maxX;
  private short maxY;

  /**
   * Reads a glyph from the current position: a negative contour count marks a compound glyph.
   */
  public static Glyf getGlyf(TrueTypeDataInput in) {
    final short numContours = in.readSignedShort();
    final Glyf glyf = numContours >= 0 ? new GlyfSimple() : new GlyfCompound();
    glyf.numContours = numContours;
    glyf.minX = in.readSignedShort();
    glyf.minY = in.readSignedShort();
    glyf.maxX = in.readSignedShort();
    glyf.maxY = in.readSignedShort();
    glyf.read(in);
    return glyf;
  }

  /** Reads the glyph data after the header. */
  protected void read(TrueTypeDataInput in) {
  }

  /** Writes the glyph data after the header, padding included. */
  public void write(TrueTypeDataOutput out) {
    writePadding(out);
  }

  /** @return the length of the glyph data after the header, before padding */
  protected int getDataLength() {
    return 0;
  }

  /**
   * @return the length of the glyph: the 10-byte header and the data, padded to a multiple of 4
   *         so that loca offsets stay aligned (and even, as the short loca format needs)
   */
  public int getLength() {
    return (10 + getDataLength() + 3) & ~3;
  }

  /** Writes the zero bytes that fill the glyph up to {@link #getLength()}. */
  protected void writePadding(TrueTypeDataOutput out) {
    for (int i = 10 + getDataLength(); i < getLength(); i++) {
      out.writeUnsignedByte((short) 0);
    }
  }

  public short getNumContours() {
    return numContours;
  }

  public short getMinX() {
    return minX;
  }

  public short getMinY() {
    return minY;
  }

  public short getMaxX() {
    return maxX;
  }

  public short getMaxY() {
    return maxY;
  }

  public Rectangle getBounds() {
    return new Rectangle(minX, minY, maxX - minX, maxY - minY);
  }
}
