/*
 * Converts pixels stored as three interleaved bytes in the order Cb, Cr, Y into blue, green, red
 * bytes, using the JFIF YCbCr-to-RGB coefficients. The image entry point creates a 3-byte BGR
 * destination when none is given and passes both rasters to the raster filter. That filter walks
 * the source byte array in steps of three and writes each result to the same offsets in the
 * destination. Geometry is unchanged, so bounds and points map one to one.
 */
package com.belsatro.jadice.document.internal.render.j2d.op;

import java.awt.Point;
import java.awt.RenderingHints;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.Raster;
import java.awt.image.RasterOp;
import java.awt.image.WritableRaster;

public class CCYToBGROp implements BufferedImageOp, RasterOp {
  
  private final RenderingHints hints;
    
    public CCYToBGROp(RenderingHints hints) {
    this.hints = hints;
  }
  
  @Override
  public BufferedImage createCompatibleDestImage(BufferedImage src, ColorModel destCM) {    
    // destCM is ignored: the result is always a TYPE_3BYTE_BGR image of the source size, whose
    // byte order matches what the raster filter writes.
    return new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_3BYTE_BGR);
  }
  
  @Override
  public BufferedImage filter(BufferedImage src, BufferedImage dst) {
    if (null == dst)
      dst = createCompatibleDestImage(src, src.getColorModel());
    
    filter(src.getRaster(), dst.getRaster());
    return dst;
  }
  
  @Override
  public Rectangle2D getBounds2D(BufferedImage src) {
    return getBounds2D(src.getRaster());
  }
  
  @Override
  public Rectangle2D getBounds2D(Raster src) {
    return src.getBounds();
  }
  
  @Override
  public Point2D getPoint2D(Point2D srcPt, Point2D dstPt) {
    if (null != dstPt) {
      dstPt.setLocation(srcPt);
    } else {
      // Returns a copy, so later changes to the result leave srcPt untouched.
      dstPt = (Point2D) srcPt.clone();
    }

    return dstPt;
  }
  
  @Override
  public RenderingHints getRenderingHints() {
    return hints;
  }

  @Override
  public WritableRaster createCompatibleDestRaster(Raster src) {
    // Three interleaved byte bands per pixel at origin (0,0); the pixel stride of 3 matches the
    // loop's step.
    return WritableRaster.createInterleavedRaster(
        DataBuffer.TYPE_BYTE,
        src.getWidth(), src.getHeight(),
        3,  new Point());
  }

  @Override
  public WritableRaster filter(Raster src, WritableRaster dst) {
    if (null == dst)
      dst = createCompatibleDestRaster(src);
    
    // Both rasters must be backed by byte buffers, or the casts throw ClassCastException. Index i
    // addresses the same pixel in both arrays, so source and destination need the same layout and
    // size.
    final byte [] srcData = ((DataBufferByte)src.getDataBuffer()).getData();    
    final byte [] dstData = ((DataBufferByte)dst.getDataBuffer()).getData();
    
    for (int i = 0; i < srcData.length; i += 3) {
      // Chroma bytes are stored offset by 128; subtracting gives signed values in -128..127, so a
      // byte of 128 means no chroma.
      int cb = (srcData[i] & 0xff) - 128;
      int cr = (srcData[i+1] & 0xff) - 128;
      int y  = (srcData[i+2] & 0xff);
      
      // With Cb = Cr = 0 all three sums equal Y, giving gray; Y = 100 yields r = g = b = 100. The
      // cast truncates toward zero.
      int r = (int) (y + 1.402 * cr);
      int g = (int) (y - 0.34414 * cb - 0.71414 * cr);
      int b = (int) (y + 1.772 * cb);
      
      // Clamping is needed because the sums can leave 0..255. For example, Y = 255 with a Cr byte
      // of 255 gives r = 255 + 1.402 * 127, which is about 433.
      dstData[i] = (byte) (b < 0 ? 0 : (b > 0xff ? 0xff : b));
      dstData[i + 1] = (byte) (g < 0 ? 0 : (g > 0xff ? 0xff : g));
      dstData[i + 2] = (byte) (r < 0 ? 0 : (r > 0xff ? 0xff : r));
    }
    
    return dst;
  }
}
