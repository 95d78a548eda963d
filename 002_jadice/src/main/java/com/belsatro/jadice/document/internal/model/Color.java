/*
 * Immutable color made of a ColorSpace, its range-checked component values and an alpha in [0,1].
 * Factories build sRGB colors from 0–255 integers or a packed ARGB int, or adopt an AWT color;
 * accessors convert back to 0–255 integers or to AWT, going through the color space when it is not
 * sRGB. darker always builds a new instance, and alpha does too unless the alpha is unchanged.
 */
package com.belsatro.jadice.document.internal.model;

import com.belsatro.util.base.Objects;

import java.awt.color.ColorSpace;
import java.util.Arrays;

public class Color implements Cloneable, Paint {
  public static final Color      WHITE      = create_sRGBA(255, 255, 255, 255);
  public static final Color      BLACK      = create_sRGBA(0, 0, 0, 255);
  public static final Color      RED        = create_sRGBA(255, 0, 0, 255);
  public static final Color      GREEN      = create_sRGBA(0, 255, 0, 255);
  public static final Color      BLUE       = create_sRGBA(0, 0, 255, 255);
  public static final Color      CYAN       = create_sRGBA(0, 255, 255, 255);
  public static final Color      DARK_GRAY  = create_sRGBA(64, 64, 64, 255);
  public static final Color      GRAY       = create_sRGBA(128, 128, 128, 255);
  public static final Color      LIGHT_GRAY = create_sRGBA(192, 192, 192, 255);
  public static final Color      MAGENTA    = create_sRGBA(255, 0, 255, 255);
  public static final Color      ORANGE     = create_sRGBA(255, 200, 0, 255);
  public static final Color      YELLOW     = create_sRGBA(255, 255, 0, 255);
  public static final Color      PINK       = create_sRGBA(255, 175, 175, 255);

  private final ColorSpace colorSpace;
  /**
   * Holds exactly getNumComponents values; the constructor copies them and getComponents returns a
   * clone, so callers never share this array.
   */
  private final float[]    components; // never null
  private final float      alpha;

  public ColorSpace getColorSpace() {
    return colorSpace;
  }

  /**
   * @param colorSpace
   *          the color space
   * @param components
   *          the component values
   */
  public Color(ColorSpace colorSpace, float[] components) {
    this(colorSpace, components, 1);
  }

  public Color(ColorSpace colorSpace, float[] components, float alpha) {
    Objects.assertNotNull("color space", colorSpace);
    Objects.assertNotNull("components", components);

    // Extra trailing values are allowed and ignored: only the first getNumComponents entries are
    // range-checked and copied, e.g. four floats for three-component sRGB keep the first three.
    if (components.length < colorSpace.getNumComponents())
      throw new IllegalArgumentException("Too few components for color space");

    for (int i = 0; i < colorSpace.getNumComponents(); ++i) {
      float val = components[i];
      float min = colorSpace.getMinValue(i);
      float max = colorSpace.getMaxValue(i);

      if ((val < min) || (val > max))
        throw new IllegalArgumentException("Component value " + val + " for " + colorSpace.getName(i)
            + " is out of range [" + min + "," + max + "]");

    }

    if ((alpha < 0) || (alpha > 1))
      throw new IllegalArgumentException("Alpha value " + alpha + " is out of range [0,1]");

    this.colorSpace = colorSpace;
    this.components = new float[colorSpace.getNumComponents()];
    System.arraycopy(components, 0, this.components, 0, this.components.length);
    this.alpha = alpha;
  }

  public int getRGB() {
    float[] rgb = colorSpace.toRGB(components);
    // Packs ARGB into one int with alpha in the top byte; opaque red gives 255<<24 | 255<<16, i.e.
    // 0xFFFF0000.
    return toInt(alpha) << 24 | toInt(rgb[0]) << 16 | toInt(rgb[1]) << 8 | toInt(rgb[2]);
  }

  public int getRed() {
    // sRGB components are used directly; other spaces are converted to RGB on every call.
    return toInt(colorSpace.isCS_sRGB() ? components[0] : colorSpace.toRGB(components)[0]);
  }

  public int getGreen() {
    return toInt(colorSpace.isCS_sRGB() ? components[1] : colorSpace.toRGB(components)[1]);
  }

  public int getBlue() {
    return toInt(colorSpace.isCS_sRGB() ? components[2] : colorSpace.toRGB(components)[2]);
  }

  public int getAlpha() {
    return toInt(alpha);
  }

  public float getAlphaF() {
    return alpha;
  }

  @Override
  public String toString() {
    StringBuilder buf = new StringBuilder();
    buf.append("Color(").append(colorSpace.getClass().getSimpleName()).append("):\n  ");
    for (int i = 0; i < colorSpace.getNumComponents(); ++i) {
      if (i > 0)
        buf.append("\n  ");
      buf.append(colorSpace.getName(i)).append("=").append(this.components[i]);
    }
    buf.append("\n  alpha=").append(alpha);
    return buf.toString();
  }

  public static Color create_sRGB(int red, int green, int blue) {
    return new Color(ColorSpace.getInstance(ColorSpace.CS_sRGB), new float[] { toFloat(red), toFloat(green),
        toFloat(blue) });
  }

  public static Color create_sRGBA(int red, int green, int blue, int alpha) {
    return new Color(ColorSpace.getInstance(ColorSpace.CS_sRGB), new float[] { toFloat(red), toFloat(green),
        toFloat(blue) }, toFloat(alpha));
  }

  /**
   * Reads the int as ARGB, not RGBA: 0x80FF0000 yields alpha 128, red 255, green 0, blue 0.
   * Masking with 0xff removes the sign extension the shift brings for negative values.
   */
  public static Color create_sRGBA(int rgba) {
    int red = 0xff & (rgba >> 16);
    int green = 0xff & (rgba >> 8);
    int blue = 0xff & (rgba);
    int alpha = 0xff & (rgba >> 24);
    return create_sRGBA(red, green, blue, alpha);
  }

  public static Color create(java.awt.Color src) {
    float alpha = src.getAlpha() / 255.0f;
    return new Color(src.getColorSpace(), src.getColorComponents(null), alpha);
  }

  /**
   * Truncates rather than rounds, so 0.5f gives 127 (127.5 cut down).
   */
  private static int toInt(float val) {
    return (int) (val * 255);
  }

  private static float toFloat(int val) {
    return val / 255f;
  }

  public Color darker() {
    float[] rgb = colorSpace.toRGB(components);
    for (int i = 0; i < rgb.length; i++) {
      rgb[i] = (rgb[i] * 0.7f);
    }

    // The 0.7 scaling is done in RGB and mapped back, so the color space is kept; a red of 1.0
    // becomes 0.7, which toInt reports as 178.
    float[] myComps = colorSpace.fromRGB(rgb);
    return new Color(colorSpace, myComps, alpha);
  }

  @Override
  public Color clone() {
    return new Color(colorSpace, Arrays.copyOf(components, components.length), alpha);
  }

  public Color alpha(int alpha) {
    return alpha(toFloat(alpha));
  }

  public Color alpha(float alpha) {
    if (alpha == this.alpha) {
      return this;
    }
    // The constructor copies components, so the new color gets its own array.
    return new Color(colorSpace, components, alpha);
  }

  @Override
  public int hashCode() {
    return colorSpace.hashCode() ^ (Arrays.hashCode(components) ^ Float.floatToIntBits(alpha));
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;

    if (obj == null)
      return false;

    if (!(obj instanceof Color))
      return false;

    Color other = (Color) obj;
    // Colors with the same appearance in different color spaces are unequal, since the space
    // itself must match.
    return Objects.equals(colorSpace, other.colorSpace) && alpha == other.alpha
        && Arrays.equals(components, other.components);
  }

  public java.awt.Color toAWTColor() {
    if (colorSpace.isCS_sRGB()) {
      // For sRGB the float constructor takes the components directly; other spaces go through the
      // ColorSpace-aware constructor.
      return new java.awt.Color(components[0], components[1], components[2], alpha);
    }
    return new java.awt.Color(colorSpace, components, alpha);
  }

  public float[] getComponents() {
    return components.clone();
  }
}
