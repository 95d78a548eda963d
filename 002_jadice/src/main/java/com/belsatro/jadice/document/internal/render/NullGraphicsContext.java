package com.belsatro.jadice.document.internal.render;

import com.belsatro.jadice.document.internal.render.j2d.Graphics2DBridge;

import java.awt.image.BufferedImage;

/**
 * A graphics context whose drawing is thrown away: it draws onto a single pixel. Rendering into it
 * still runs every step up to the drawing, so it serves to prefetch and cache what a page needs.
 * Transform, clip and the other state work as usual.
 */
public class NullGraphicsContext extends Graphics2DBridge {
  public NullGraphicsContext() {
    super(new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics());
  }
}
