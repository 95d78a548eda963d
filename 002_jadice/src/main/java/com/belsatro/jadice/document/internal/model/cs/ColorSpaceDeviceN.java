/*
 * Color space with a caller-given number of colorants that have no conversion of their own: the
 * tint transformation maps them into the alternate space, which then builds the Jadice color or
 * the XYZ value. Conversion from XYZ is unsupported, and the built-in counterpart is always sRGB
 * whatever the alternate space.
 */
package com.belsatro.jadice.document.internal.model.cs;

import com.belsatro.jadice.document.JadiceException;
import com.belsatro.jadice.document.internal.model.Color;

import java.awt.color.ColorSpace;

public class ColorSpaceDeviceN extends JadiceColorSpace {
  private static final long serialVersionUID = 1L;

  private final TintTransformation tintTransformation;
  private final JadiceColorSpace alternateColorSpace;

  public ColorSpaceDeviceN(JadiceColorSpace alternateSpace, int numberOfColorants, TintTransformation tintTransform) {
    super(Type.DeviceN, numberOfColorants);
    this.alternateColorSpace = alternateSpace;
    this.tintTransformation = tintTransform;
  }

  @Override
  public Color getJadiceColor(float[] components) throws JadiceException {
    // The array passed on is the tint transformation's output, so its length must suit the
    // alternate space rather than this one.
    return alternateColorSpace.getJadiceColor(tintTransformation.process(components));
  }

  @Override
  public float[] fromCIEXYZ(float[] xyz) {
    throw new UnsupportedOperationException();
  }

  @Override
  public float[] toCIEXYZ(float[] components) {
    return alternateColorSpace.toCIEXYZ(tintTransformation.process(components));
  }

  @Override
  public ColorSpace toBuiltinColorSpace() {
    return ColorSpace.getInstance(ColorSpace.CS_sRGB);
  }
}
