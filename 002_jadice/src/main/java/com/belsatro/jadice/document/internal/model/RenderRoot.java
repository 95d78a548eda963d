package com.belsatro.jadice.document.internal.model;

import java.awt.geom.Rectangle2D;

/**
 * The root of a render tree, usually a page segment. The tree is built (or fetched from a cache)
 * by {@link #createRendering()}.
 */
public interface RenderRoot {
  /**
   * Returns the render tree of this root.
   */
  public RenderElement createRendering();

  /**
   * Returns whether the rendering is available without building it.
   */
  public boolean isInitialized();

  /**
   * Returns the area covered by this root.
   */
  public Rectangle2D getBounds();
}
