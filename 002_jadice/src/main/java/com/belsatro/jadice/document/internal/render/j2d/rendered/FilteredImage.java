/*
 * Base for images with a single source: the constructor registers the source and takes its bounds.
 * By default the color and sample models pass through unchanged, so subclasses override only what
 * they alter.
 */
package com.belsatro.jadice.document.internal.render.j2d.rendered;

import java.awt.image.ColorModel;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;

public abstract class FilteredImage extends BaseRenderedImage {
  /**
   * Creates a new filtered image for the given source image.
   */
  public FilteredImage(RenderedImage src) {
    // bind the source
    getSources().add(src);

    // Bounds are copied once at construction, giving the image the source's size and origin.
    setBounds(getBounds(getFirstSource()));
  }

  // ////////////////////////////////////////////////////////////////////////////
  // helper methods
  // ////////////////////////////////////////////////////////////////////////////

  protected RenderedImage getFirstSource() {
    return sources.get(0);
  }

  // ////////////////////////////////////////////////////////////////////////////
  // RenderedImage methods
  // ////////////////////////////////////////////////////////////////////////////

  public ColorModel getColorModel() {
    return getFirstSource().getColorModel();
  }

  public SampleModel getSampleModel() {
    return getFirstSource().getSampleModel();
  }
}
