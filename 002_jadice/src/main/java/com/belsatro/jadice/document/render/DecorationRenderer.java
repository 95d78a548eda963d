package com.belsatro.jadice.document.render;

/**
 * Renders decorations onto a page, for example stamps or watermarks.
 */
public interface DecorationRenderer {

  /**
   * Render the decorations needed by this renderer.
   * @param params - Object with the needed parameter for the rendering.
   */
  public <T extends BasicRenderParameters> void decorate(T params);

}
