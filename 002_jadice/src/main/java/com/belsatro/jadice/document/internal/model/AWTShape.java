package com.belsatro.jadice.document.internal.model;

import java.awt.geom.AffineTransform;
import java.awt.geom.PathIterator;
import java.awt.geom.Rectangle2D;

/**
 * Implementation of {@link Shape} that internally uses an AWT shape
 */
public class AWTShape extends Shape {
  private java.awt.Shape       shape;
  /**
   * Computed once by init(); changing the wrapped shape must go through setShape so the bounds are
   * recomputed.
   */
  private Rectangle2D bounds = null;

  /**
   * Create an AWTShape out of the given shape
   * 
   * @param shape
   */
  public AWTShape(java.awt.Shape shape) {
    setShape(shape);
  }

  /**
   * Create an AWTShape out of the given shape and a specified render mode
   * 
   * @param shape
   * @param renderQuality
   */
  public AWTShape(java.awt.Shape shape, RenderMode renderQuality) {
    super(renderQuality);
    setShape(shape);
  }

  protected void setShape(java.awt.Shape shape) {
    this.shape = shape;
    init();
  }

  protected void init() {
    // The rectangle returned by getBounds2D is widened in place. For example, a horizontal line
    // from (0,5) to (10,5) yields width 10 and height 1 instead of 0.
    bounds = shape.getBounds2D();

    // make sure we have at least a width of 1 / height of 1 (points) if the path
    // describing a horizontal (resp. vertical) line...
    bounds.setRect(bounds.getX(), bounds.getY(), Math.max(1, bounds.getWidth()), Math.max(1, bounds.getHeight()));
  }

  @Override
  public java.awt.Shape getAWTShape() {
    return shape;
  }

  @Override
  public PathIterator getPathIterator(AffineTransform at) {
    return shape.getPathIterator(at);
  }

  @Override
  public Rectangle2D getBoundingBox() {
    return bounds;
  }

  @Override
  public int hashCode() {
    // The hash depends only on the wrapped shape; equals is inherited and not overridden here.
    return shape.hashCode();
  }

  @Override
  public String toString() {
    return "AWTShape(" + shape.toString() + ")";
  }
}
