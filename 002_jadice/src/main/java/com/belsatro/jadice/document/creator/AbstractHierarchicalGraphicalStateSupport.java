/*
 * Resolves drawing attributes along a chain of graphical states: each public getter first asks the
 * subclass for a local value and, when none is set, asks the parent GraphicalState, so settings
 * cascade down from ancestors. Subclasses supply only the local accessors and the parent; the
 * final methods here implement the fallback. Colors, font family and font size are overridden by
 * the nearest level that sets them, while transforms are combined by concatenating the parent's
 * effective transform with the local one.
 */
package com.belsatro.jadice.document.creator;

import com.belsatro.jadice.document.internal.model.Color;

import java.awt.geom.AffineTransform;

abstract class AbstractHierarchicalGraphicalStateSupport {

  protected static final int[] colorAsRGBArray(Color color) {
    return new int[] { color.getRed(), color.getGreen(), color.getBlue() };
  }

  protected abstract AffineTransform getLocalTransform();

  protected abstract GraphicalState getParent();

  /**
   * Example: the parent's effective transform translates by (10,0) and the local one scales by 2,
   * so the result maps (1,1) to (12,2). The result is null when no level in the chain has a
   * transform.
   */
  public final AffineTransform getEffectiveTransform() {
    AffineTransform base = null;

    final GraphicalState parent = getParent();

    if (parent != null) {
      base = parent.getEffectiveTransform();
    }

    final AffineTransform local = getLocalTransform();
    if (local != null && base != null) {
      // The parent's result is copied before concatenating because a state without a parent
      // returns its own local transform object (see below), which would otherwise be modified in
      // place.
      base = new AffineTransform(base);
      base.concatenate(local);
      return base;
    } else if (local != null) return local;
    else return base;
  }

  /**
   * Returns the local non stroking color without considering possible
   * parent graphics states.
   * 
   * @return the local non stroking color
   */
  protected abstract Color getLocalNonStrokingColor();

  /**
   * Returns the local stroking color without considering possible
   * parent graphics states.
   * 
   * @return the local stroking color
   */
  protected abstract Color getLocalStrokingColor();

  /**
   * A null local color means "inherit"; the result is null only when no state up the chain sets
   * one.
   */
  public final int[] getStrokingColorRGB() {
    if (getLocalStrokingColor() != null) return colorAsRGBArray(getLocalStrokingColor());

    final GraphicalState parent = getParent();

    if (parent != null) return parent.getStrokingColorRGB();
    else return null;
  }

  public final int[] getNonStrokingColorRGB() {
    Color color = getLocalNonStrokingColor();

    if (color != null) {
      return colorAsRGBArray(color);
    }

    final GraphicalState parent = getParent();

    if (parent != null) return parent.getNonStrokingColorRGB();
    else return null;
  }

  protected abstract String getLocalFontFamilyName();

  public final String getFontFamilyName() {
    String fontFamilyName = getLocalFontFamilyName();

    if (fontFamilyName != null) return fontFamilyName;

    final GraphicalState parent = getParent();

    if (parent != null) return parent.getFontFamilyName();
    else return null;
  }

  protected abstract float getLocalFontSize();

  /**
   * Floats cannot be null, so any non-positive size means "unset"; for example, local -1 with a
   * parent at 12 yields 12, and -1 is returned when no level sets a size.
   */
  public final float getFontSize() {
    final float localFontSize = getLocalFontSize();

    if (localFontSize > 0) {
      return localFontSize;
    }

    final GraphicalState parent = getParent();

    if (parent != null) return parent.getFontSize();
    else return -1;
  }
}
