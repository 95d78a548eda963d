package com.belsatro.jadice.printer.internal.render;

import java.awt.Graphics2D;

/**
 * A {@link Renderer} is responsible for rendering a {@link PrintRendererRequest}
 */
public interface Renderer {

  /**
   * Render the given request to device space
   */
  public void render(PrintRendererRequest request, Graphics2D deviceSpace);
}
