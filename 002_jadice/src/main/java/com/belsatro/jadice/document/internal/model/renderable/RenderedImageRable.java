package com.belsatro.jadice.document.internal.model.renderable;

import java.awt.Dimension;
import java.awt.RenderingHints;
import java.awt.image.RenderedImage;

/**
 * A rable over an image that is already in memory, such as a {@link java.awt.image.BufferedImage}.
 */
public class RenderedImageRable extends BaseFactoryRable {
  private final RenderedImage image;

  public RenderedImageRable(RenderedImage image) {
    super(new Dimension(image.getWidth(), image.getHeight()));
    this.image = image;
  }

  @Override
  public Rable createSnapshot() {
    return new RenderedImageRable(image);
  }

  @Override
  public RenderedImage createRendering(RenderingHints renderingHints) {
    return image;
  }
}
