/*
 * Single-component gray space: the gray value is copied into R, G and B, scaled per axis into XYZ,
 * and recovered from RGB or XYZ by weighted sums.
 */
package com.belsatro.jadice.document.internal.model.cs;

import com.belsatro.jadice.document.JadiceRuntimeException;

import java.awt.color.ColorSpace;

public class ColorSpaceDeviceGray extends JadiceColorSpace {
  private static final long serialVersionUID = 1L;

  public static final ColorSpaceDeviceGray INSTANCE = new ColorSpaceDeviceGray();

  private ColorSpaceDeviceGray() {
    super(Type.DeviceGray, 1);
  }

  @Override
  public ColorSpace toBuiltinColorSpace() {
    return ColorSpace.getInstance(ColorSpace.CS_GRAY);
  }

  /**
   * @see #toCIEXYZ(float[])
   */
  @Override
  public float[] fromCIEXYZ(float[] xyz) {
    // The three XYZ values are weighted, summed and scaled by one third to give one gray value.
    float avg = (xyz[0] * 2.3268712f + xyz[1] * 0.13479891f + xyz[2] * 0.600332f) * (1f / 3f);
    return new float[] { avg };
  }

  /**
   * @see #toRGB(float[])
   */
  @Override
  public float[] fromRGB(float[] rgb) {
    // The weights sum to 1, so RGB white (1, 1, 1) gives gray 1 and black gives 0.
    float avg = rgb[0] * .299f + rgb[1] * .587f + rgb[2] * .114f;
    return new float[] { avg };
  }

  @Override
  public float[] toRGB(float[] cmyk) {
    final float v = cmyk[0];
    return new float[] { v, v, v };
  }

  @Override
  public float[] toCIEXYZ(float[] cmyk) {
    // An empty array is rejected; v = 1 yields (0.950456, 1, 1.088754), and each axis scales
    // linearly with v.
    if (cmyk.length < 1) {
      throw new JadiceRuntimeException(ColorLogMessages.COLOR_INSUFFICIENT_INFORMATION);
    }
    final float v = cmyk[0];
    return new float[] { 0.950456f * v, 1f * v, 1.088754f * v };
  }
}
