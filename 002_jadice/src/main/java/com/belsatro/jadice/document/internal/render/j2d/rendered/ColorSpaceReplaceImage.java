/*
 * Relabels a source's pixels with a different color space without changing sample data. The
 * replacement color model copies component sizes or bit masks, alpha, premultiplication,
 * transparency and transfer type from the source model and swaps only the space. Component and
 * direct color models are handled; any other kind is rejected in the constructor.
 */
package com.belsatro.jadice.document.internal.render.j2d.rendered;

import java.awt.RenderingHints;
import java.awt.color.ColorSpace;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DirectColorModel;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;

public class ColorSpaceReplaceImage extends PointFilteredImage {
  private final ColorModel destColorModel;

  public ColorSpaceReplaceImage(RenderedImage src, ColorSpace cs,
      RenderingHints renderingHints) {
    super(src);

    final ColorModel srcCM = src.getColorModel();

    if (srcCM instanceof ComponentColorModel) {
      final ComponentColorModel oldCCM = (ComponentColorModel) srcCM;

      this.destColorModel = new ComponentColorModel(cs, oldCCM
          .getComponentSize(), oldCCM.hasAlpha(), oldCCM.isAlphaPremultiplied(),
          oldCCM.getTransparency(), oldCCM.getTransferType());
    } else if (srcCM instanceof DirectColorModel) {
      final DirectColorModel oldDCM = (DirectColorModel) srcCM;

      this.destColorModel = new DirectColorModel(cs, oldDCM.getPixelSize(),
          oldDCM.getRedMask(), oldDCM.getGreenMask(), oldDCM.getBlueMask(),
          oldDCM.getAlphaMask(), oldDCM.isAlphaPremultiplied(), oldDCM
              .getTransferType());
    } else {
      throw new IllegalArgumentException("The ColorModel " + srcCM.getClass()
          + " is not supported.");
    }
  }

  // ////////////////////////////////////////////////////////////////////////////
  // RenderedImage methods
  // ////////////////////////////////////////////////////////////////////////////

  public ColorModel getColorModel() {
    return destColorModel;
  }

  /**
   * The layout stays the source's because only the interpretation of the samples changes.
   */
  public SampleModel getSampleModel() {
    return getFirstSource().getSampleModel();
  }
}
