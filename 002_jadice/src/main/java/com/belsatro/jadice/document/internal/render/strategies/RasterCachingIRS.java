package com.belsatro.jadice.document.internal.render.strategies;

import com.belsatro.jadice.document.internal.model.Image;
import com.belsatro.jadice.document.internal.render.ImageTransformation;
import com.belsatro.jadice.document.render.RenderControls;

import java.awt.image.RenderedImage;

/**
 * An {@link ImageRenderStrategy} that will cache the rasterized image, as opposed to 
 * the image model used to render the image.
 *  
 */
public final class RasterCachingIRS extends ImageRenderStrategy {
  /**
   * The wrapping is applied after all renderable decorations and rasterization, so the cached
   * product is the final raster rather than the image model.
   */
  @Override
  public RenderedImage decorateRenderedPipeline(final Image image,
      final ImageTransformation parentIt,
      final RenderedImage original, final RenderControls controls) {
    // cache as raw product
    return new RasterCachingImage(image, original, controls);
  }
}
