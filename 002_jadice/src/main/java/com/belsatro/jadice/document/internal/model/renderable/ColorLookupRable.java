package com.belsatro.jadice.document.internal.model.renderable;

import com.belsatro.jadice.document.internal.render.j2d.rendered.IndexColorLookupImage;
import com.belsatro.jadice.document.internal.render.j2d.rendered.LookupImage;

import java.awt.color.ColorSpace;
import java.awt.image.ByteLookupTable;
import java.awt.image.IndexColorModel;
import java.awt.image.RenderedImage;
import java.awt.image.renderable.RenderContext;

public class ColorLookupRable extends OpRable {
  private final byte[][] lut;
  private final ColorSpace targetColorSpace;

  /**
   * Operation indexed including lookup table for indexed color space result
   * 
   * @param source
   * @param lut
   * @param targetColorSpace
   */
  public ColorLookupRable(Rable source, byte[][] lut, ColorSpace targetColorSpace) {
    super(source);
    // A LUT with at least one table per target component is used as given; extra tables are kept.
    if (lut.length >= targetColorSpace.getNumComponents()) {
      this.lut = lut;
    } else if (targetColorSpace.getNumComponents() > 1 && lut.length == 1) {
      // replicate as necessary
      this.lut = new byte[targetColorSpace.getNumComponents()][];
      // One table for a multi-component space is shared by reference, e.g. three references to the
      // same array for RGB.
      for (int i = 0; i < this.lut.length; i++)
        this.lut[i] = lut[0];
    } else {
      // Anything else, e.g. two tables for three components, is rejected.
      throw new IllegalArgumentException("Not enough components in LUT for target color space " +
                                         targetColorSpace.getClass().getSimpleName());
    }
    this.targetColorSpace = targetColorSpace;
  }

  /**
   * RGB (c != 3) or RGBA (c == 3) version
   * 
   * @param source
   * @param r
   * @param g
   * @param b
   * @param a
   * @param c
   */
  public ColorLookupRable(Rable source, byte[] r, byte[] g, byte[] b, byte[] a, int c) {
    super(source);

    // use the sRGB color space if no one is set
    targetColorSpace = ColorSpace.getInstance(ColorSpace.CS_sRGB);

    // Only c == 3 adds the alpha table a; any other value drops it.
    if (c == 3)
      lut = new byte[][] { r, g, b, a };
    else
      lut = new byte[][] { r, g, b };
  }

  public Rable createSnapshot() {
    return new ColorLookupRable(getFirstSource().createSnapshot(), lut, targetColorSpace);
  }

  public RenderedImage createRendering(RenderContext context) {
    RenderedImage source = getFirstSource().createRendering(context);
    // Offset 0, so a sample value indexes its table directly.
    ByteLookupTable byteLookupTable = new ByteLookupTable(0, lut);
    // Indexed or single-component sources go through the index lookup with the target color space;
    // others get a per-band lookup.
    if (source.getColorModel() instanceof IndexColorModel ||
        source.getColorModel().getNumColorComponents() == 1) {
      return new IndexColorLookupImage(source, byteLookupTable, context.getRenderingHints(), targetColorSpace);
    }

    return new LookupImage(source, byteLookupTable, context.getRenderingHints());
  }
}
