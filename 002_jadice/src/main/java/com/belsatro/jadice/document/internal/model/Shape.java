package com.belsatro.jadice.document.internal.model;

import java.awt.geom.AffineTransform;
import java.awt.geom.PathIterator;

/**
 * A path of the model that is filled, stroked or both, as its {@link RenderMode} says. Filling
 * uses the non-stroking paint, stroking the stroking paint and stroke of the graphics state.
 */
public abstract class Shape implements RenderElement {
  /**
   * How a shape is painted.
   */
  public enum RenderMode {
    FILL_PATH, DRAW_PATH, DRAW_AND_FILL_PATH
  }

  private RenderMode mode;

  /**
   * Creates a filled shape.
   */
  public Shape() {
    this(RenderMode.FILL_PATH);
  }

  public Shape(RenderMode mode) {
    this.mode = mode;
  }

  public RenderMode getMode() {
    return mode;
  }

  public void setMode(RenderMode mode) {
    this.mode = mode;
  }

  /**
   * Returns the path as a Java2D shape.
   */
  public abstract java.awt.Shape getAWTShape();

  public abstract PathIterator getPathIterator(AffineTransform at);
}
