package com.belsatro.jadice.document.internal.render.font;

import com.belsatro.jadice.document.JadiceException;
import com.belsatro.jadice.document.internal.model.ModelElement;

/**
 * Callback that lets glyph renderers draw model elements through the renderer currently in use.
 */
public interface EmbeddedRenderer {
  /**
   * Delegates the rendering of a {@link ModelElement} to the currently used renderer.
   * 
   * <p>This method is used by {@link GlyphVectorRenderer Glyph Vector Renderers} in order to translate
   * the {@link RenderElementFont} back to an actual {@link ModelElement} and render that using the
   * current renderer.</p>
   * 
   * @param me the element to render
   * @throws JadiceException
   */
  public void render( ModelElement me )
      throws JadiceException;
}
