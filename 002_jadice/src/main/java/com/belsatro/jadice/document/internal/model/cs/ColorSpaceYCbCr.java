/*
 * YCbCr space built on sRGB: XYZ values are converted to sRGB and then to YCbCr, and back the same
 * way, so all the real work happens in fromRGB and toRGB.
 */
package com.belsatro.jadice.document.internal.model.cs;

import java.awt.color.ColorSpace;

public class ColorSpaceYCbCr extends JadiceColorSpace {
  private static final long serialVersionUID = 1L;

  public static final ColorSpaceYCbCr INSTANCE = new ColorSpaceYCbCr();

  private ColorSpaceYCbCr() {
    super(Type.DeviceYCbCr, 3);
  }

  /**
   * Callers receive null here and must handle it before using the result.
   */
  @Override
  public ColorSpace toBuiltinColorSpace() {
    // This is not possible ...
    return null;
  }

  @Override
  public float[] fromCIEXYZ(float[] xyz) {
    return fromRGB(convert_XYZ_to_sRGB(xyz));
  }

  @Override
  public float[] toCIEXYZ(float[] ycc) {
    return convert_sRGB_to_XYZ(toRGB(ycc));
  }

  /**
   * @see #toRGB(float[])
   */
  @Override
  public float[] fromRGB(final float[] rgb) {
    final float r = rgb[0];
    final float g = rgb[1];
    final float b = rgb[2];

    // Cb and Cr are offset by 0.5; white (1, 1, 1) gives Y 1, Cb 0.5, Cr 0.5, since each chroma
    // row of weights sums to 0.
    final float Y = .299f * r + .587f * g + .114f * b;
    final float Cb = -.1687f * r - .3313f * g + .5f * b + 0.5f;
    final float Cr = .5f * r - .4187f * g - .0813f * b + 0.5f;

    return new float[] { Y, Cb, Cr };
  }

  /**
   * Conversion of an YCbCr color into a RGB color.
   */
  @Override
  public float[] toRGB(float[] ycc) {
    // The 0.5 offset is removed first, so (1, 0.5, 0.5) maps back to white (1, 1, 1).
    float y = ycc[0];
    float cb = ycc[1] - .5f;
    float cr = ycc[2] - .5f;
    return new float[] { y + 1.402f * cr, y - 0.34414f * cb - 0.71414f * cr, y + 1.772f * cb };
  }

  @Override
  public boolean isEquivalentTo(ColorSpace other) {
    // Only other YCbCr spaces count as equivalent.
    return other instanceof ColorSpaceYCbCr;
  }
}
