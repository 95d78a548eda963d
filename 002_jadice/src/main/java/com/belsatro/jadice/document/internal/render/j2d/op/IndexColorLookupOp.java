/*
 * Applies a byte lookup table to the palette of an indexed image rather than to its pixels. filter
 * checks both color models and builds a new IndexColorModel whose red, green and blue entries have
 * passed through the table. It then wraps the source raster in a new image with that palette.
 * Pixel indices are therefore shared with the source, and dst is only validated, never written.
 */
package com.belsatro.jadice.document.internal.render.j2d.op;

import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ByteLookupTable;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.util.Hashtable;

/**
 * BufferedImageOp to apply a ByteLookupTable to an IndexedColorModel
 * 
 */
class IndexColorLookupOp implements BufferedImageOp {
  /**
   * Applied in turn to the red, green and blue palette arrays, each of mapSize entries.
   */
  private final ByteLookupTable table;

  IndexColorLookupOp(ByteLookupTable table) {
    this.table = table;
  }

  
  @Override
  public BufferedImage filter(BufferedImage src, BufferedImage dst) {
    if (!(src.getColorModel() instanceof IndexColorModel)) {
      throw new IllegalArgumentException("Only IndexColorModels allowed for this op"); //$NON-NLS-1$
    }
    
    if (dst != null) {
      if (!(dst.getColorModel() instanceof IndexColorModel)) {
        throw new IllegalArgumentException("Only IndexColorModels allowed for this op"); //$NON-NLS-1$      
      }
    }
    
    IndexColorModel icm = filterColorModel((IndexColorModel) src.getColorModel());
    
    // The new image uses the source raster itself, so changes to either image's pixels show in
    // both.
    return new BufferedImage(icm, src.getRaster(), src.isAlphaPremultiplied(), new Hashtable<Object, Object>());
  }
  
  private IndexColorModel filterColorModel(IndexColorModel icm) {
    int mapSize = icm.getMapSize();
    byte[] reds = new byte[mapSize];
    // getReds copies the palette's red entries; lookupPixel then overwrites the same array in
    // place with the mapped values.
    icm.getReds(reds);
    table.lookupPixel(reds, reds);

    byte[] greens = new byte[mapSize];
    icm.getGreens(greens);
    table.lookupPixel(greens, greens);

    byte[] blues = new byte[mapSize];
    icm.getBlues(blues);
    table.lookupPixel(blues, blues);
    
    // Keeping the pixel size and transparent index means existing raster samples keep their
    // meaning; per-entry alpha is not passed on.
    return new IndexColorModel(icm.getPixelSize(), mapSize, reds, greens, blues, icm.getTransparentPixel());
  }
  
  
  @Override
  public Rectangle2D getBounds2D(BufferedImage src) {    
    // The rectangle starts at (0,0) whatever the raster's offset.
    return new Rectangle(src.getWidth(), src.getHeight());
  }
  
  
  @Override
  public BufferedImage createCompatibleDestImage(BufferedImage src, ColorModel destCM) {
    if (null != destCM) {
      if (!(destCM instanceof IndexColorModel)) {
        throw new IllegalArgumentException("Only IndexColorModels allowed for this op"); //$NON-NLS-1$
      }
    }
    
    if (!(src.getColorModel() instanceof IndexColorModel)) {
      throw new IllegalArgumentException("Only IndexColorModels allowed for this op"); //$NON-NLS-1$
    }
    
    ColorModel toUse = destCM != null ? destCM : src.getColorModel();
    
    // Like filter, this shares the source raster rather than allocating a new one.
    return new BufferedImage(toUse, src.getRaster(), src.isAlphaPremultiplied(), new Hashtable<Object, Object>());
  }
  
  
  @Override
  public Point2D getPoint2D(Point2D srcPt, Point2D dstPt) {
    if (null != dstPt) {
      dstPt.setLocation(srcPt);
    }
    
    // Returns srcPt itself rather than dstPt; a given dstPt is also set to the same location.
    return srcPt;
  }
  
  
  @Override
  public RenderingHints getRenderingHints() {    
    return null;
  }
  
}
