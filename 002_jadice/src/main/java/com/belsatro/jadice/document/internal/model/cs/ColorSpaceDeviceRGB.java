/*
 * Device RGB space treated as sRGB: XYZ conversions go through the inherited sRGB helpers, the
 * built-in counterpart is CS_sRGB, and channels are named red, green and blue.
 */
package com.belsatro.jadice.document.internal.model.cs;

import java.awt.color.ColorSpace;

public class ColorSpaceDeviceRGB extends JadiceColorSpace {
  private static final long serialVersionUID = 1L;

  public static final ColorSpaceDeviceRGB INSTANCE = new ColorSpaceDeviceRGB();

  private ColorSpaceDeviceRGB() {
    super(Type.DeviceRGB, 3);
  }

  @Override
  public ColorSpace toBuiltinColorSpace() {
    return ColorSpace.getInstance(ColorSpace.CS_sRGB);
  }

  @Override
  public float[] fromCIEXYZ(float[] xyz) {
    return convert_XYZ_to_sRGB(xyz);
  }

  @Override
  public float[] toCIEXYZ(float[] rgb) {
    return convert_sRGB_to_XYZ(rgb);
  }

  @Override
  public float[] toRGB(float[] rgb) {
    // Returns the argument array itself, so a caller changing the result also changes its input.
    return rgb;
  }

  @Override
  public boolean isEquivalentTo(ColorSpace other) {
    // Any other DeviceRGB object, or any JDK space that reports itself as sRGB, counts as
    // equivalent.
    return other instanceof ColorSpaceDeviceRGB || other.isCS_sRGB();
  }

  @Override
  public String getName(int idx) {
    switch (idx) {
    case 0:
      return "red";
    case 1:
      return "green";
    case 2:
      return "blue";
    default:
      throw new IllegalArgumentException("Index out of range: " + idx + " > 2");
    }
  }
}
