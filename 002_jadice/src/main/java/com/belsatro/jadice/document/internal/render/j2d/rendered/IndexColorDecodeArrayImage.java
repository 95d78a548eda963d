/*
 * Wraps an index color image and gives it a new palette, resampled from the source palette over
 * the index range named by a two-value Decode array, which getColorModel returns instead of the
 * source's model.
 */
package com.belsatro.jadice.document.internal.render.j2d.rendered;

import com.belsatro.util.base.Numbers;

import java.awt.RenderingHints;
import java.awt.color.ColorSpace;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.awt.image.RenderedImage;

/**
 * Renders index color images that carry a Decode array.
 * <p>
 * The given color model's palette is subsampled as defined by the Decode
 * array.
 */
public class IndexColorDecodeArrayImage extends PointFilteredImage {

  private final ColorModel colorModel;

  public IndexColorDecodeArrayImage (RenderedImage src, float[] decode, RenderingHints hints, ColorSpace sRGB) {
    super(src);

    final ColorModel cm = src.getColorModel();
    if (cm instanceof IndexColorModel) {
      this.colorModel = updateIndexColorModel ((IndexColorModel) cm, decode);
    } else {
      throw new IllegalArgumentException("Only index color images allowed as a source");
    }
  }

  private ColorModel updateIndexColorModel (IndexColorModel icm, float[] decode) {
    final int size = icm.getMapSize();
    final int maxI = size - 1;
    
    int [] oldRGBs = new int[size];
    int [] newRGBs = new int[size];
    
    icm.getRGBs(oldRGBs);
    
     float dStart = decode[0];
     float dEnd   = decode[1];
     
     // Decode values are fractions of the highest index, clamped to it; with 256 entries, Decode
     // [1, 0] gives lo 255 and hi 0.
     int lo = (int) Numbers.clamp(maxI * dStart, 0, maxI);
     int hi = (int) Numbers.clamp(maxI * dEnd, 0, maxI);
     
    
   for (int i = 0; i < size; i++) {
     // Integer interpolation from lo to hi; for Decode [1, 0] entry i takes old entry 255 - i,
     // which inverts the palette.
     newRGBs[i] = oldRGBs[lo + (((hi - lo) * i) / maxI)];
   }
    
    return new IndexColorModel (icm.getPixelSize(), size, newRGBs, 0, icm.getTransferType(), icm.getValidPixels());
  }
  
  @Override
  public ColorModel getColorModel () {
    return colorModel;
  }
}
