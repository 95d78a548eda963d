/*
 * Shape with no area and no segments, used for glyphs that have no charstring. Every containment
 * and intersection test answers false, and its bounds are an empty rectangle at the origin. Its
 * path iterator reports done at once and throws NoSuchElementException if a caller still asks for
 * a segment, so iteration loops end without touching coordinates.
 */
package com.belsatro.jadice.format.ps.internal.font.cff;

import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.geom.AffineTransform;
import java.awt.geom.PathIterator;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.NoSuchElementException;

/**
 * Shape without elements.
 */
public class EmptyShape implements Shape {

  /**
   * Both getPathIterator variants return a new instance and ignore the transform and flatness,
   * since there are no points to transform.
   */
  public static final class EmptyPathIterator implements PathIterator {
    @Override
    public int getWindingRule() {
      return PathIterator.WIND_EVEN_ODD;
    }

    @Override
    public boolean isDone() {
      return true;
    }

    @Override
    public void next() {
      throw new NoSuchElementException("empty path");
    }

    @Override
    public int currentSegment(float[] coords) {
      throw new NoSuchElementException("empty path");
    }

    @Override
    public int currentSegment(double[] coords) {
      throw new NoSuchElementException("empty path");
    }
  }

  /**
   * The same mutable instance is handed out by both bounds getters, so callers that change it must
   * copy it first, as CFFFont.getMaximumBounds does.
   */
  private final Rectangle bounds = new Rectangle();

  @Override
  public Rectangle getBounds() {
    return this.bounds;
  }

  @Override
  public Rectangle2D getBounds2D() {
    return this.bounds;
  }

  @Override
  public boolean contains(double x, double y) {
    return false;
  }

  @Override
  public boolean contains(Point2D p) {
    return false;
  }

  @Override
  public boolean intersects(double x, double y, double w, double h) {
    return false;
  }

  @Override
  public boolean intersects(Rectangle2D r) {
    return false;
  }

  @Override
  public boolean contains(double x, double y, double w, double h) {
    return false;
  }

  @Override
  public boolean contains(Rectangle2D r) {
    return false;
  }

  @Override
  public PathIterator getPathIterator(AffineTransform at) {
    return new EmptyPathIterator();
  }

  @Override
  public PathIterator getPathIterator(AffineTransform at, double flatness) {
    return new EmptyPathIterator();
  }
}
