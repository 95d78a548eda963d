package com.belsatro.jadice.document.creator;

import java.awt.Shape;
import java.awt.geom.AffineTransform;

/**
 * A GraphicalState object encapsulates the current drawing context's graphical
 * state, including a current color, a current transform and a current font.
 */
public interface GraphicalState {

  /**
   * Returns the stroking color to be used to render the contours of shapes. This
   * method might return <code>null</code> if no stroking color is explicitly
   * set.
   * 
   * @return the stroking color to use for rendering the contours of shapes.
   */
  public int[] getStrokingColorRGB();

  /**
   * Returns the non-stroking color to be used to render the bodies of shapes.
   * This method might return <code>null</code> if no non stroking color is
   * explicitly set.
   * 
   * @return the non stroking color to be used for rendering the bodies of shape.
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
   * @return returns the local transformation transformed with all transforms of
   *         the parent's graphic state.
   */
  public AffineTransform getEffectiveTransform();

  /**
   * Fills a shape using the non-stroking color.
   *
   * @param shape the shape to fill
   */
  public void fillShape(Shape shape);

  /**
   * Strokes a shape using the stroking color.
   * 
   * @param shape the path to stroke.
   */
  public void strokeShape(Shape shape);

  /**
   * Strokes and fills a shape using the stroking and non stroking color.
   * 
   * @param shape the shape to stroke and fill
   */
  public void strokeAndFillShape(Shape shape);

  /**
   * Renders the given text as filled glyphs using the current font.
   * 
   * @param x the X position of the lower-left corner of the text to render
   * @param y the Y position of the lower-left corner of the text to render
   * @param text the text string to render
   */
  public void fillText(float x, float y, String text);

  /**
   * Creates a new sub graphical state factory that can be used to create (sibling)
   * graphical states with this graphical state as their parent.
   * 
   * @return a SubGraphicalStateFactory instance.
   */
  public GraphicalStateFactory createSubGraphicalStateFactory();

  /**
   * Gets the parent of this graphical state.
   * 
   * @return {@link GraphicalState} representing the parent state.
   */
  public GraphicalState getParent();

  /**
   * @return the actual font family name of the current font.
   */
  public String getFontFamilyName();

  /**
   * @return the actual font size of the current font.
   */
  public float getFontSize();
}
