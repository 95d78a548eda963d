package com.belsatro.jadice.document.internal.render.j2d.rendered;

import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.ByteLookupTable;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.WritableRaster;

/**
 * Applies a byte LUT to an index or one-component source. For sRGB targets the mapping lives in
 * the color model and the raster passes through; other targets are expanded per pixel into a
 * component raster.
 */
public class IndexColorLookupImage extends PointFilteredImage {
  private final ByteLookupTable lut;
  private final ColorSpace      targetColorSpace;
  private final ColorModel      colorModel;

  /**
   * Creates a new IndexColorLookupImage that applies the lookup to the <code>src</code>
   * image
   * 
   * @param src
   *          the source of this image
   * @param p
   *          the lookup to be used
   * @param hints
   *          the rendering hints
   * @param targetColorSpace
   *          the {@link ColorSpace} the lookup table maps to. When this is sRGB
   *          the color model of the image may still be an {@link IndexColorModel}
   *          if the source uses one. When this is <b>not</b> sRGB the generated color
   *          model will always be a {@link ComponentColorModel}.
   * @throws IllegalArgumentException
   *           if the source image is neither an {@link IndexColorModel} image nor
   *           a one-component image, or if the lookup table of a non-index source
   *           has less than 1 or more than 5 components
   */
  public IndexColorLookupImage(final RenderedImage src, final ByteLookupTable p, final RenderingHints hints,
      final ColorSpace targetColorSpace) {
    this(src, p, hints, targetColorSpace, true);
  }

  /**
   * Creates a new IndexColorLookupImage that applies the lookup to the <code>src</code>
   * image
   * 
   * @param src
   *          the source of this image
   * @param p
   *          the lookup to be used
   * @param hints
   *          the rendering hints
   * @param targetColorSpace
   *          the {@link ColorSpace} the lookup table maps to. When this is sRGB
   *          the color model of the image may still be an {@link IndexColorModel}
   *          if the source uses one. When this is <b>not</b> sRGB the generated color
   *          model will always be a {@link ComponentColorModel}.
   * @param replaceModel
   *          only used when the source uses an {@link IndexColorModel} and the
   *          target color space is sRGB: when <code>true</code> the palette is
   *          taken from the lookup table, otherwise the existing palette entries
   *          are mapped through the lookup table.
   * @throws IllegalArgumentException
   *           if the source image is neither an {@link IndexColorModel} image nor
   *           a one-component image, or if the lookup table of a non-index source
   *           has less than 1 or more than 5 components
   */
  public IndexColorLookupImage(final RenderedImage src, final ByteLookupTable p, final RenderingHints hints,
      final ColorSpace targetColorSpace, final boolean replaceModel) {
    super(src);
    this.lut = p;
    this.targetColorSpace = targetColorSpace;

    final ColorModel sourceCM = src.getColorModel();

    // A non-index source must be single-component, and its LUT must have 1 to 5 components.
    if (!(sourceCM instanceof IndexColorModel)) {
      if (sourceCM.getNumColorComponents() != 1)
        throw new IllegalArgumentException("Only index color or one-component images allowed as a source");
      
      if (p.getNumComponents() < 1 || p.getNumComponents() > 5)
        throw new IllegalArgumentException("LUT must have one (grayscale), two (gray, alpha), three (RGB), four (RGBA) or five (CMYKA) components");
    }

    // getTable() returns the LUT's own arrays, so padding done here is seen by every later lookup
    // through lut.
    sanitizeLUTSize(sourceCM, p.getTable());
    
    if (targetColorSpace.isCS_sRGB()) {
      if (sourceCM instanceof IndexColorModel)
        if (replaceModel)
          colorModel = replaceIndexColorModel(sourceCM);
        else
          colorModel = updateIndexColorModel(sourceCM);
      else
        colorModel = buildIndexColorModel(sourceCM);
    } else
      colorModel = buildComponentColorModel(sourceCM);
  }

  /**
   * Pads each of the given tables to (1 << sourceCM.getComponentSize(i))
   * entries and drops the lookup table's offset from them.
   * 
   * @param sourceCM
   *          the color model of the source image
   * @param tables
   *          the tables to be adjusted in place
   */
  private void sanitizeLUTSize(ColorModel sourceCM, byte[][] tables) {
    // For an index source only components present in both the LUT and the source are padded; a
    // one-component source indexes every table with its single sample.
    final boolean oneComponentSource = !(sourceCM instanceof IndexColorModel);
    final int componentCount = oneComponentSource ? lut.getNumComponents() : Math.min(lut.getNumComponents(), sourceCM.getNumColorComponents());
    
    for (int i = 0; i < componentCount; i++) {
      // E.g. an 8-bit component needs 256 entries; a shorter table is zero-padded so any sample
      // value can index it.
      final int paletteComponentSize = (1 << sourceCM.getComponentSize(oneComponentSource ? 0 : i));
      final int tableComponentSize = lut.getTable()[i].length - lut.getOffset();
      
      if (tableComponentSize < paletteComponentSize || lut.getOffset() != 0) {
        final byte[] newColorTable = new byte[paletteComponentSize];
        System.arraycopy(tables[i], lut.getOffset(), newColorTable, 0, tableComponentSize);
        tables[i] = newColorTable;
      }
    }
  }

  private ColorModel buildComponentColorModel(final ColorModel sourceCM) {
    // A LUT with more components than the target space carries alpha, e.g. five components on a
    // four-component space give a translucent model.
    if (lut.getNumComponents() > targetColorSpace.getNumComponents())
      return new ComponentColorModel(targetColorSpace, true, false, Transparency.TRANSLUCENT, DataBuffer.TYPE_BYTE);
    else
      return new ComponentColorModel(targetColorSpace, false, false, Transparency.OPAQUE, DataBuffer.TYPE_BYTE);
  }

  /**
   * A one-component LUT is replicated to red, green and blue; two components are gray plus alpha.
   */
  private ColorModel buildIndexColorModel(final ColorModel sourceCM) {
    // Only used for one-component sources that are not index color images.
    final int componentSize = sourceCM.getComponentSize(0);
    final int mapSize = (1 << componentSize);
    final byte[][] table = lut.getTable();

    switch (lut.getNumComponents()) {
    case 1 :
      return new IndexColorModel(componentSize, mapSize, table[0], table[0], table[0]);
    case 2 :
      return new IndexColorModel(componentSize, mapSize, table[0], table[0], table[0], table[1]);
    case 3 :
      return new IndexColorModel(componentSize, mapSize, table[0], table[1], table[2]);
    case 4 :
      return new IndexColorModel(componentSize, mapSize, table[0], table[1], table[2], table[3]);

    default :
      return null;
    }
  }

  /**
   * Builds a new index color model whose palette is taken from the lookup
   * table.
   * 
   * @param sourceCM
   *          the index color model of the source image
   */
  private ColorModel replaceIndexColorModel(final ColorModel sourceCM) {
    IndexColorModel icm = (IndexColorModel) sourceCM;

    final int size = icm.getMapSize();

    byte[][] table = lut.getTable();
    
    // The LUT must supply at least three tables here.
    byte[] reds = table[0];
    byte[] greens = table[1];
    byte[] blues = table[2];
    
    // The new palette keeps the transparency kind of the source palette.
    switch (icm.getTransparency()) {
    case Transparency.BITMASK:
      return new IndexColorModel(icm.getPixelSize(), size, reds, greens, blues, icm.getTransparentPixel());
    case Transparency.TRANSLUCENT:
      {
        byte[] alpha = new byte[size];
        icm.getAlphas(alpha);
        
        for (int i = 0; i < size && table.length >= 4; i++) {
          // Source alpha values are mapped through the fourth table, if present; otherwise kept.
          alpha[i] = table[3][alpha[i] & 0xFF];
        }
        
        return new IndexColorModel(icm.getPixelSize(), size, reds, greens, blues, alpha);
      }
    default:
      return new IndexColorModel(icm.getPixelSize(), size, reds, greens, blues);
    }
   
  }

  /**
   * Maps the palette entries of the source index color model through the
   * lookup table.
   * 
   * @param sourceCM
   *          the index color model of the source image
   */
  private ColorModel updateIndexColorModel(final ColorModel sourceCM) {
    IndexColorModel icm = (IndexColorModel) sourceCM;

    final int size = icm.getMapSize();

    byte[][] table = lut.getTable();

    final byte[] reds = new byte[size];
    final byte[] greens = new byte[size];
    final byte[] blues = new byte[size];

    icm.getReds(reds);
    icm.getGreens(greens);
    icm.getBlues(blues);

    // Handle less than 3 component LUTs entries as gray lookups and replicate the
    // first component to all color
    // entries.
    final byte[] lut0 = table[0];
    // LUTs with fewer than three tables act as gray lookups on all three channels.
    final byte[] lut1 = table[table.length >= 3 ? 1 : 0];
    final byte[] lut2 = table[table.length >= 3 ? 2 : 0];
    
    // Palette values past a table's end use its last entry, e.g. a 16-entry table maps value 200
    // to entry 15.
    final int lut0Limit = lut0.length - 1;
    final int lut1Limit = lut1.length - 1;
    final int lut2Limit = lut2.length - 1;

    for (int i = 0; i < size; i++) {
      reds[i] = lut0[Math.min((reds[i] & 0xFF), lut0Limit)];
      greens[i] = lut1[Math.min((greens[i] & 0xFF), lut1Limit)];
      blues[i] = lut2[Math.min((blues[i] & 0xFF), lut2Limit)];
    }

    switch (icm.getTransparency()) {
    case Transparency.BITMASK:
      return new IndexColorModel(icm.getPixelSize(), size, reds, greens, blues, icm.getTransparentPixel());
    case Transparency.TRANSLUCENT:
      {
      byte[] alpha = new byte[size];
      icm.getAlphas(alpha);
      
      // Alpha is mapped only when the LUT has a fourth table; otherwise the source alpha is kept.
      if (table.length >= 4) {
        byte[] lut3 = table[3];

        for (int i = 0; i < size; i++)
          alpha[i] = lut3[alpha[i] & 0xFF];
      }
      
      return new IndexColorModel(icm.getPixelSize(), size, reds, greens, blues, alpha);
      }
    default:
      return new IndexColorModel(icm.getPixelSize(), size, reds, greens, blues);
    }
    
  }

  @Override
  public ColorModel getColorModel() {
    return colorModel;
  }

  @Override
  protected Raster computeRect(final Rectangle rect) {
    Raster sourceRaster = getFirstSource().getData(rect);

    // For sRGB the palette holds the mapping, so source indices pass through unchanged.
    if (targetColorSpace.isCS_sRGB())
      return sourceRaster;
    else {
      final int width = rect.width;
      final int height = rect.height;

      // Built at origin 0,0 and translated to the tile's location on return.
      final WritableRaster newRaster = colorModel.createCompatibleWritableRaster(width, height);

      // colorModel here is a TYPE_BYTE ComponentColorModel, so the buffer holds bytes.
      final byte[] dest = ((DataBufferByte) newRaster.getDataBuffer()).getData();

      final int x0 = rect.x;
      final int y0 = rect.y;
      final int x1 = rect.x + width;
      final int y1 = rect.y + height;

      // The samples are written directly into the output data buffer.
      int dp = 0;
      final int numBands = newRaster.getNumBands();
      // The compatible raster has no row padding, e.g. width 100 with 4 bands gives 400 bytes per
      // row.
      final int dpDelta = width * numBands;

      final byte[][] table = lut.getTable();

      int[] sampleBuffer = null;

      for (int y = y0; y < y1; y++) { 
        // The source has one sample per pixel; the buffer is reused for each row.
        sampleBuffer = sourceRaster.getPixels(x0, y, width, 1, sampleBuffer);

        int dpOffset = dp;
        
        for (int x = x0; x < x1; x++) {          
          final int idx = sampleBuffer[x - x0];  
          
          for (int b = 0; b < numBands; b++)
            dest[dpOffset++] = table[b][idx];
        }
        
        // Move offset by a complete row.
        dp += dpDelta;
      }      

      return newRaster.createTranslatedChild(rect.x, rect.y);
    }
  }
}
