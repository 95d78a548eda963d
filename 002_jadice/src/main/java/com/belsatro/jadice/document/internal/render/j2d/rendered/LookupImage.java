package com.belsatro.jadice.document.internal.render.j2d.rendered;

import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.image.ByteLookupTable;
import java.awt.image.LookupTable;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.ShortLookupTable;
import java.awt.image.WritableRaster;

/**
 * Applies a byte or short LUT to each color band of the source; an alpha band is left as read.
 */
public class LookupImage extends PointFilteredImage {
  private final LookupTable lut;

  public LookupImage(final RenderedImage src, final LookupTable p, RenderingHints hints) {
    super(src);
    lut = p;
  }

  @Override
  protected Raster computeRect(final Rectangle rect) {
    final RenderedImage source = getFirstSource();
    // Alpha is taken to be the last band and is excluded from the lookup.
    final boolean hasAlpha = source.getColorModel().hasAlpha();

    final Raster sourceRaster = source.getData(rect);

    if (lut instanceof ByteLookupTable)
      return filterByteLUT(sourceRaster, rect, (ByteLookupTable) lut, hasAlpha);
    else if (lut instanceof ShortLookupTable)
      return filterShortLUT(sourceRaster, rect, (ShortLookupTable) lut, hasAlpha);

    throw new IllegalArgumentException("Unsupported LUT type: " + lut.getClass());
  }

  private Raster filterShortLUT(final Raster sourceRaster, final Rectangle rect, final ShortLookupTable lut, final boolean hasAlpha) {

    final int width = rect.width;
    final int height = rect.height;

    // The new raster sits at the tile's origin, so setPixels takes absolute coordinates.
    final WritableRaster newRaster = sourceRaster.createCompatibleWritableRaster(rect.x, rect.y, width, height);

    int row, col;
    final int x0 = rect.x;
    final int x1 = rect.x + width;
    final int y0 = rect.y;
    final int y1 = rect.y + height;

    final int numBands = sourceRaster.getNumBands() - (hasAlpha ? 1 : 0);

    // Create an array of lookup tables with one element
    // for each band in the source image.
    final short[][] srcTables = lut.getTable();
    final int lutOffset = lut.getOffset();
    final short[][] tables;
    // With fewer tables than color bands, the first table serves every band, e.g. one gray table
    // for R, G and B.
    if (srcTables.length >= numBands)
      tables = srcTables;
    else {
      // If number of bands in source exceeds number of banks
      // in lut, we apply the first lut to all bands.
      tables = new short[numBands][];
      for (int b = 0; b < tables.length; b++)
        tables[b] = srcTables[0];
    }

    // The pixel array is reused for every row
    int[] elements = null;
    for (row = y0; row < y1; row++) {
      // Row samples are mapped in place and then written back.
      elements = sourceRaster.getPixels(x0, row, width, 1, elements);

      int rowOffset = 0;
      for (col = x0; col < x1; col++) {
        for (int b = 0; b < numBands; b++) {
          // The sample minus the offset indexes the table, e.g. offset 16 and sample 20 use entry
          // 4.
          elements[rowOffset] = tables[b][elements[rowOffset] - lutOffset];
          rowOffset++;
        }
        // Skips the alpha sample, leaving its value unchanged.
        rowOffset += (hasAlpha ? 1 : 0);
      }
      newRaster.setPixels(x0, row, width, 1, elements);
    }

    return newRaster;
  }

  /**
   * Same as filterShortLUT but with byte tables.
   */
  private Raster filterByteLUT(final Raster sourceRaster, final Rectangle rect, final ByteLookupTable lut, final boolean hasAlpha) {

    final int width = rect.width;
    final int height = rect.height;

    final WritableRaster newRaster = sourceRaster.createCompatibleWritableRaster(rect.x, rect.y, width, height);

    int row, col;
    final int x0 = rect.x;
    final int x1 = rect.x + width;
    final int y0 = rect.y;
    final int y1 = rect.y + height;

    final int numBands = sourceRaster.getNumBands() - (hasAlpha ? 1 : 0);

    // Create an array of lookup tables with one element
    // for each band in the source image.
    final byte[][] srcTables = lut.getTable();
    final int lutOffset = lut.getOffset();
    final byte[][] tables;
    if (srcTables.length >= numBands)
      tables = srcTables;
    else {
      // If number of bands in source exceeds number of banks
      // in lut, we apply the first lut to all bands.
      tables = new byte[numBands][];
      for (int b = 0; b < tables.length; b++)
        tables[b] = srcTables[0];
    }

    // The pixel array is reused for every row
    int[] elements = null;
    for (row = y0; row < y1; row++) {
      elements = sourceRaster.getPixels(x0, row, width, 1, elements);

      int rowOffset = 0;
      for (col = x0; col < x1; col++) {
        for (int b = 0; b < numBands; b++) {
          elements[rowOffset] = tables[b][elements[rowOffset] - lutOffset];
          rowOffset++;
        }
        rowOffset += (hasAlpha ? 1 : 0);
      }
      newRaster.setPixels(x0, row, width, 1, elements);
    }

    return newRaster;
  }
}
