package com.belsatro.jadice.document.internal.model;

import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;

/**
 * A model element that covers an area of its parent's user space.
 */
public interface RenderElement extends ModelElement {
  /**
   * Shared identity transform; never modify it.
   */
  public static final AffineTransform IDENTITY_TRANSFORM = new AffineTransform();

  /**
   * Returns the bounds of this element in its parent's user space.
   */
  public Rectangle2D getBoundingBox();
}
