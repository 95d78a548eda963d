package com.belsatro.jadice.document.creator;

import java.awt.geom.AffineTransform;

/**
 * A factory to create new {@link GraphicalState} instances.
 * <p>
 * When creating any <code>GraphicalState</code> instance, its initial state will
 * inherit certain attributes (such as the current non stroking color) from an
 * existing <code>GraphicalState</code>. Note that the attributes are only copied
 * to the new <code>GraphicalState</code> instance; if the attributes of this
 * factory are changed at a later time, the previously created instances remain
 * unchanged.
 * </p>
 */
public interface GraphicalStateFactory {

  /**
   * Sets the stroking color to be used to render the contours of shapes.
   * 
   * @param red the red component of the stroking color to use (range 0..255)
   * @param green the green component of the stroking color to use (range 0..255)
   * @param blue the blue component of the stroking color to use (range 0..255)
   * @see #getStrokingColorRGB()
   */
  public GraphicalStateFactory setStrokingColorRGB(int red, int green, int blue);

  /**
   * Sets the non stroking color to be used to render the bodies of the shapes.
   * 
   * @param red the red component of the non stroking color to use (range 0..255)
   * @param green the green component of the non stroking color to use (range 0..255)
   * @param blue the blue component of the non stroking color to use (range 0..255)
   * @see #getNonStrokingColorRGB()
   */
  public GraphicalStateFactory setNonStrokingColorRGB(int red, int green, int blue);

  /**
   * Sets the stroking color to be used to render the contours of shapes.
   * 
   * @param red the red component of the stroking color to use (range 0..255)
   * @param green the green component of the stroking color to use (range 0..255)
   * @param blue the blue component of the stroking color to use (range 0..255)
   * @param alpha the alpha component of the stroking color to use (range 0..255)
   * @see #getStrokingColorRGB()
   */
  public GraphicalStateFactory setStrokingColorRGBA(int red, int green, int blue, int alpha);

  /**
   * Sets the non stroking color to be used to render the bodies of the shapes.
   * 
   * @param red the red component of the non stroking color to use (range 0..255)
   * @param green the green component of the non stroking color to use (range 0..255)
   * @param blue the blue component of the non stroking color to use (range 0..255)
   * @param alpha the alpha component of the non stroking color to use (range 0..255)
   * @see #getNonStrokingColorRGB()
   */
  public GraphicalStateFactory setNonStrokingColorRGBA(int red, int green, int blue, int alpha);

  /**
   * Creates a new GraphicalState using the previously set attributes.
   *
   * @return the newly created GraphicalState
   */
  public GraphicalState create();

  /**
   * Sets the font family for use with the created <code>GraphicalState</code>s.
   * 
   * @param fontFamily the family of the font to use for drawing text.
   */
  public GraphicalStateFactory setFontFamilyName(String fontFamily);

  /**
   * Returns the family set on this factory, otherwise the one resolved through the parent chain,
   * or null if none is set anywhere.
   */
  public String getFontFamilyName();

  /**
   * Sets the local transformation that will be applied to shapes that are
   * rendered. The specified transformation is transformed by the transformations
   * of the parent (if any).
   * 
   * @param transform the local transformation to use
   * @return this factory
   */
  public GraphicalStateFactory setLocalTransform(AffineTransform transform);

  /**
   * Returns the stroking color to be used to render the contours of shapes. This
   * method might return <code>null</code> if no stroking color is explicitly
   * set.
   * 
   * @return the stroking color to use for rendering the contours of shapes.
   * @see #setStrokingColorRGB(int, int, int)
   */
  public int[] getStrokingColorRGB();

  /**
   * Returns the non stroking color to be used to render the bodies of shapes. This
   * method might return <code>null</code> if no non stroking color is explicitly
   * set.
   * 
   * @return the non stroking color to be used for rendering the bodies of shape.
   * @see #setNonStrokingColorRGB(int, int, int)
   */
  public int[] getNonStrokingColorRGB();

  /**
   * Returns the local transformation that will be applied to shapes that are
   * rendered.
   * 
   * @return the local transformation that is applied to shapes (before any page
   *         related transformation is applied)
   */
  public AffineTransform getLocalTransform();

  /**
   * Returns the local transform concatenated after the parent's effective transform. This may be
   * the local or parent instance itself, and is null when no transform is set anywhere in the
   * chain.
   */
  public AffineTransform getEffectiveTransform();

  /**
   * The size must be greater than zero. Once set, it cannot be reset to unset. Returns this
   * factory for chaining.
   */
  public GraphicalStateFactory setFontSize(float fontSize);

  /**
   * Returns the size set on this factory, otherwise the parent's resolved size, or -1 when none is
   * set in the chain.
   */
  public float getFontSize();
}
