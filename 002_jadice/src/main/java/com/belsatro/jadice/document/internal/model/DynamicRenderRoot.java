package com.belsatro.jadice.document.internal.model;

import com.belsatro.jadice.document.render.RenderControls;

/**
 * A render root whose rendering depends on the render controls in effect (annotations, for
 * example). Traversals ask it through {@link #createRendering(RenderControls)}.
 */
public interface DynamicRenderRoot extends RenderRoot {
  /**
   * Returns the render tree for the given controls.
   */
  public RenderElement createRendering(RenderControls renderControls);
}
