package com.belsatro.jadice.document.internal.render.font;

import com.belsatro.jadice.document.internal.model.font.JadiceGlyphVector;
import com.belsatro.jadice.document.render.RenderControls;

/**
 * Chooses the renderer for the glyph vectors drawn onto a device.
 * 
 * @param <D> the device type
 */
public interface TextRenderStrategy<D> {
  /**
   * Returns the renderer for the given glyph vector and device.
   */
  public GlyphVectorRenderer<D> getGlyphVectorRenderer(JadiceGlyphVector gv, D device, RenderControls controls);
}
