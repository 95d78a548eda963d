/*
 * Palette color space: a single index component selects one column of a byte table that has one
 * row per component of the base space. Each entry is read as unsigned 0..255, divided by divider
 * and handed to the base space for XYZ; conversion from XYZ is unsupported. Equality and the
 * cached hash are taken over size, divider and the table bytes.
 */
package com.belsatro.jadice.document.internal.model.cs;

import com.belsatro.util.base.Numbers;

import java.awt.color.ColorSpace;

public class ColorSpaceIndexed extends JadiceColorSpace {
  private static final long serialVersionUID = 1L;

  private final JadiceColorSpace baseColorSpace;

  private final byte[][] lut;
  private final int divider;
  private final int size;

  private int hashCode;

  /**
   * <code>ColorSpaceIndexed</code> constructor.
   * 
   * @param baseColorSpace
   * @param lut
   * @param divider
   */
  public ColorSpaceIndexed(JadiceColorSpace baseColorSpace, byte[][] lut, int divider) {
    super(Type.Indexed, 1);
    // The table must have exactly one row per base component; the palette size is taken from row
    // 0.
    if (lut.length != baseColorSpace.getNumComponents()) {
      throw new IllegalArgumentException(
          "The color table size must match the number of components of the base color space");
    }
    this.baseColorSpace = baseColorSpace;
    this.lut = lut;
    this.divider = divider;
    this.size = lut[0].length;
  }

  /**
   * @return the baseColorSpace
   */
  public JadiceColorSpace getBaseColorSpace() {
    return baseColorSpace;
  }

  @Override
  public ColorSpace toBuiltinColorSpace() {
    return ColorSpace.getInstance(ColorSpace.CS_sRGB);
  }

  @Override
  public float[] fromCIEXYZ(float[] xyz) {
    throw new UnsupportedOperationException();
  }

  @Override
  public float[] toCIEXYZ(float[] components) {
    // The float index is truncated, so 2.7 selects entry 2; values outside the table are clamped,
    // so -1 gives 0 and 300 in a 256-entry table gives 255.
    int idx = (int) components[0];
    if (idx < 0 || idx >= lut[0].length) {
      idx = Numbers.clamp(idx, 0, lut[0].length - 1);
    }
    float[] converted = new float[baseColorSpace.getNumComponents()];
    for (int i = 0; i < converted.length; i++) {
      // Masking makes the byte unsigned: a stored -1 becomes 255, which with divider 255 gives
      // 1.0.
      converted[i] = (((float) (lut[i][idx] & 0xff)) / divider);
    }
    return baseColorSpace.toCIEXYZ(converted);
  }

  public int getSize() {
    return size;
  }

  /**
   * @return the lut
   */
  public byte[][] getLUT() {
    // The internal table itself is returned, not a copy.
    return lut;
  }

  @Override
  public boolean equals(Object other) {
    if (other.getClass() != this.getClass()) {
      return false;
    }

    ColorSpaceIndexed thatObject = (ColorSpaceIndexed) other;
    if (this.size != thatObject.size) {
      return false;
    }
    if (this.divider != thatObject.divider) {
      return false;
    }
    if (this.lut.length != thatObject.lut.length) {
      return false;
    }
    for (int i = 0; i < lut.length; i++) {
      for (int j = 0; j < lut[i].length; j++) {
        if (this.lut[i][j] != thatObject.lut[i][j]) {
          return false;
        }
      }
    }
    return true;
  }

  @Override
  public int hashCode() {
    // Computed once; 0 means not yet computed, so an XOR result of 0 is stored as 1. Table bytes
    // are sign-extended before the XOR.
    if (hashCode == 0) {
      int tmp = size ^ divider;
      for (byte[] element : lut) {
        for (byte element2 : element) {
          tmp ^= element2;
        }
      }
      if (tmp == 0) {
        tmp = 1;
      }
      hashCode = tmp;
    }

    return hashCode;
  }
}
