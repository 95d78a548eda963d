/*
 * Recolors an indexed or single-component source by replacing its palette with a linear gradient
 * from one color to another, so value 0 shows the first color and the highest value shows the
 * second. The constructor checks the source color model and builds the replacement model once.
 * Single-component sources get a fresh palette, and indexed ones get a rebuilt palette.
 * getColorModel then reports that model instead of the source's.
 */
package com.belsatro.jadice.document.internal.render.j2d.rendered;

import com.belsatro.jadice.document.internal.model.Color;

import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.awt.image.RenderedImage;

public class ColorGradientImage extends PointFilteredImage {
  /**
   * Palette model built in the constructor; it is reported in place of the source's model.
   */
  private final ColorModel dstCM;

  private final Color min, max;

  public ColorGradientImage(RenderedImage src, Color min, Color max,
      RenderingHints renderingHints) {
    super(src);
    this.min = min;
    this.max = max;

    final ColorModel cm = src.getColorModel();

    // Accepts indexed models of any size and any model with exactly one color component, such as
    // 8-bit gray; everything else is rejected.
    if (!(cm instanceof IndexColorModel)
        && !(cm.getNumColorComponents() == 1)) {
      throw new IllegalArgumentException(
          "Only index color or one-component images allowed as a source");
    }

    if (cm instanceof IndexColorModel) {
      dstCM = updateColorModel(cm);
    } else {
      dstCM = createColorModel(cm);
    }
  }

  @Override
  public ColorModel getColorModel() {
    return dstCM;
  }

  private ColorModel createColorModel(final ColorModel cm) {
    // One palette entry per possible sample value: an 8-bit gray component gives 256 entries, a
    // 1-bit one gives 2.
    final int nentries = 1 << cm.getComponentSize(0);

    final byte[] r = new byte[nentries];
    final byte[] g = new byte[nentries];
    final byte[] b = new byte[nentries];
    final byte[] a = new byte[nentries];

    for (int x = 0; x < nentries; x++) {
      // Linear interpolation per channel with integer division: for red from 10 to 250 over 4
      // entries, the entries are 10, 90, 170 and 250.
      r[x] = (byte) (min.getRed() + (max.getRed() - min.getRed()) * x
          / (nentries - 1));
      g[x] = (byte) (min.getGreen() + (max.getGreen() - min.getGreen()) * x
          / (nentries - 1));
      b[x] = (byte) (min.getBlue() + (max.getBlue() - min.getBlue()) * x
          / (nentries - 1));
      a[x] = (byte) (min.getAlpha() + (max.getAlpha() - min.getAlpha()) * x
          / (nentries - 1));
    }

    // When both ends are fully opaque the palette gets no alpha array.
    if (min.getAlpha() >= 255 && max.getAlpha() >= 255) {
      return new IndexColorModel(cm.getComponentSize(0), nentries, r, g, b);
    } else {
      return new IndexColorModel(cm.getComponentSize(0), nentries, r, g, b, a);
    }
  }

  private ColorModel updateColorModel(final ColorModel cm) {
    final IndexColorModel srcIcm = (IndexColorModel) cm;

    // The gradient spans the whole map, so the source's own palette colors are dropped and only
    // the index order counts.
    final int nentries = srcIcm.getMapSize();

    final byte[] r = new byte[nentries];
    final byte[] g = new byte[nentries];
    final byte[] b = new byte[nentries];
    final byte[] a = new byte[nentries];

    for (int x = 0; x < nentries; x++) {
      r[x] = (byte) (min.getRed() + (max.getRed() - min.getRed()) * x
          / (nentries - 1));
      g[x] = (byte) (min.getGreen() + (max.getGreen() - min.getGreen()) * x
          / (nentries - 1));
      b[x] = (byte) (min.getBlue() + (max.getBlue() - min.getBlue()) * x
          / (nentries - 1));
      a[x] = (byte) (min.getAlpha() + (max.getAlpha() - min.getAlpha()) * x
          / (nentries - 1));
    }

    // With opaque gradient ends the source's transparency is kept: a bitmask model keeps its
    // transparent index, and a translucent one keeps its per-entry alphas.
    if (min.getAlpha() >= 255 && max.getAlpha() >= 255) {
      switch (srcIcm.getTransparency()) {
      case Transparency.BITMASK:
        return new IndexColorModel(srcIcm.getPixelSize(), nentries, r, g, b,
            srcIcm.getTransparentPixel());

      case Transparency.TRANSLUCENT:
        byte[] oldA = new byte[nentries];

        srcIcm.getAlphas(oldA);

        return new IndexColorModel(srcIcm.getPixelSize(), nentries, r, g, b,
            oldA);

      default:
        return new IndexColorModel(srcIcm.getPixelSize(), nentries, r, g, b);
      } // switch
    }

    return new IndexColorModel(srcIcm.getPixelSize(), nentries, r, g, b, a);
  }
}
