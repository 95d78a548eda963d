/*
 * Renders a single source Rable converted to the built-in gray color space, which removes its
 * color. The source is rendered first with the same render context. The result is wrapped in a
 * ColorSpaceConvertImage that also receives the context's rendering hints.
 */
package com.belsatro.jadice.document.internal.render;

import com.belsatro.jadice.document.internal.model.renderable.OpRable;
import com.belsatro.jadice.document.internal.model.renderable.Rable;
import com.belsatro.jadice.document.internal.render.j2d.rendered.ColorSpaceConvertImage;

import java.awt.color.ColorSpace;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderContext;

public class DesaturateRable extends OpRable {

  public DesaturateRable(Rable source) {
    super(source);
  }

  /**
   * @see com.belsatro.jadice.document.internal.model.renderable.OpRable#createSnapshot()
   */
  @Override
  public Rable createSnapshot() {
    // A snapshot is built over a snapshot of the source rather than over the source itself.
    return new DesaturateRable(getFirstSource().createSnapshot());
  }

  /**
   * @see com.belsatro.jadice.document.internal.model.renderable.Rable#createRendering(java.awt.image.renderable.RenderContext)
   */
  public RenderedImage createRendering(RenderContext renderContext) {
    ColorSpace grayColorSpace = ColorSpace.getInstance(ColorSpace.CS_GRAY);
    RenderedImage sourceImage = getFirstSource().createRendering(renderContext);

    return new ColorSpaceConvertImage(sourceImage, grayColorSpace, renderContext.getRenderingHints());
  }
}
