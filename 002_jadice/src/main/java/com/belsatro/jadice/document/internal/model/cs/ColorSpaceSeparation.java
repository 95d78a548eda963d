/*
 * Color space for a single named ink whose one tint value has no conversion of its own: the tint
 * transformation maps it into the alternate space, which builds the Jadice color or the XYZ value.
 * Conversion from XYZ is unsupported and the built-in counterpart is sRGB. Equality and the lazily
 * cached hash both use the name, the alternate space and the tint transformation.
 */
package com.belsatro.jadice.document.internal.model.cs;

import com.belsatro.jadice.document.JadiceException;
import com.belsatro.jadice.document.internal.model.Color;

import java.awt.color.ColorSpace;

/**
 * Represents a single ink component and its intensity.
 */
public class ColorSpaceSeparation extends JadiceColorSpace {

  private static final long serialVersionUID = 1L;

  private final JadiceColorSpace alternateSpace;

  private final TintTransformation tintTransform;

  private final String name;
  private int hashCode;

  /**
   * <code>Separation</code> constructor.
   * 
   * @param name
   * @param alternateSpace
   * @param tintTransform
   */
  public ColorSpaceSeparation(String name, JadiceColorSpace alternateSpace, TintTransformation tintTransform) {
    super(Type.Separation, 1);
    // Both collaborators are required, so a missing one fails here rather than at the first
    // conversion; the name may be null.
    if (null == alternateSpace) {
      throw new NullPointerException("the alternat color space is mandatory");
    }
    if (null == tintTransform) {
      throw new NullPointerException("the tint transform is mandatory");
    }
    this.name = name;
    this.alternateSpace = alternateSpace;
    this.tintTransform = tintTransform;
  }

  @Override
  public Color getJadiceColor(float[] components) throws JadiceException {
    return alternateSpace.getJadiceColor(tintTransform.process(components));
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
    return alternateSpace.toCIEXYZ(tintTransform.process(components));
  }

  /**
   * @return the alternateSpace
   */
  public JadiceColorSpace getAlternateSpace() {
    return alternateSpace;
  }

  /**
   * @return the tintTransform
   */
  public TintTransformation getTintTransform() {
    return tintTransform;
  }

  /**
   * @return the name
   */
  public String getName() {
    return name;
  }

  @Override
  public boolean equals(Object other) {
    // Comparing exact classes means a subclass instance never equals an instance of this class.
    if (other.getClass() != this.getClass()) {
      return false;
    }

    ColorSpaceSeparation thatObject = (ColorSpaceSeparation) other;

    // Null-safe name check: two null names match, while a null and a non-null name do not.
    if (this.name == null ? thatObject.name != null : !this.name.equals(thatObject.name)) {
      return false;
    }

    // A space with an alternate never equals one without; when both have one, the alternate's
    // equals decides.
    if (((alternateSpace != null) ? 1 : 0) != ((thatObject.alternateSpace != null) ? 1 : 0)) {
      return false;
    }

    if (alternateSpace != null && !alternateSpace.equals(thatObject.alternateSpace)) {
      return false;
    }

    if (((tintTransform != null) ? 1 : 0) != ((thatObject.tintTransform != null) ? 1 : 0)) {
      return false;
    }

    if (tintTransform != null && !tintTransform.equals(thatObject.tintTransform)) {
      return false;
    }

    return true;
  }

  @Override
  public int hashCode() {
    // Computed once; 0 marks not yet computed, so an XOR of 0 is stored as 1.
    if (hashCode == 0) {
      int tmp = ((alternateSpace != null) ? alternateSpace.hashCode() : 0) ^ ((name != null) ? name.hashCode() : 0)
          ^ ((tintTransform != null) ? tintTransform.hashCode() : 0);
      if (tmp == 0) {
        tmp = 1;
      }
      hashCode = tmp;
    }

    return hashCode;
  }
}
