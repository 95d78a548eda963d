package com.belsatro.jadice.document.internal.model.renderable;

import com.belsatro.jadice.document.internal.model.Color;
import com.belsatro.jadice.document.internal.render.j2d.rendered.ColorGradientImage;

import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderContext;

/**
 * This renderable can be used to achieve a negative 1-bit or
 * sepia 1-bit image rendering.
 */
public class ColorGradientRable extends OpRable {
  /**
   * Final, so snapshots can share the same color objects.
   */
  private final Color min;
  private final Color max;

  /**
   * Create a ColorGradientRable.   
   * 
   * @param source the 1-bit source image.
   * @param min the color for black pixels
   * @param max the color for white pixels
   */
  public ColorGradientRable(Rable source, Color min, Color max) {
    super(source);
    this.min = min;
    this.max = max;
  }

  public Rable createSnapshot() {
    // The source chain is snapshotted; the colors are reused.
    return new ColorGradientRable(getFirstSource().createSnapshot(), min, max);
  }

  public RenderedImage createRendering(RenderContext context) {
    // The source is rendered with the full context first, so the gradient is applied to the
    // already transformed image.
    return new ColorGradientImage(getSources().get(0).createRendering(context), min, max,
        context.getRenderingHints());
  }

}
