/*
 * Scales bilevel CCITT-compressed images into an 8-bit gray raster, producing intermediate gray
 * levels by filtering. createScanline hands the inherited resize machinery RLEScanline objects
 * that hold one row as ints. fetch decodes a source row into 255/0 values. filter applies
 * per-pixel fixed-point weight tables horizontally, accumulate and shift build and normalize
 * weighted sums, and store writes bytes into the destination raster. resize locks the decompressor
 * for the whole pass.
 */
package com.belsatro.jadice.document.internal.render.j2d.op;

import com.belsatro.jadice.document.JadiceException;
import com.belsatro.jadice.document.internal.codec.ccitt.CCITTDecompressor;
import com.belsatro.jadice.document.render.FilterType;

import java.awt.Rectangle;
import java.awt.image.DataBufferByte;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;

/**
 * <p>
 * Run-length encoded CCITT data scaling handler for {@link Raster}s.
 * </p>
 *
 * <p>
 * To enhance the image quality, this class produces anti-aliased (gray level) pixel information by filtering the
 * decoded runs of each scanline.
 * </p>
 * 
 */
public class RLEResize extends Resize {
  
  /**
   * Used for both the horizontal and vertical pass; replaced by setFilterType.
   */
  private Filter filter;
  
  private final Rectangle sourceBounds;
  
  private static class RLEScanline extends Scanline {
    private final Raster dstRaster;
    private final int[] data;
    private final PixelInterleavedSampleModel dstSM;
    private final CCITTDecompressor decompressor;
    
    public RLEScanline(CCITTDecompressor decompressor, Raster dstRaster, int length) {
      super(length);
      this.decompressor = decompressor;
      this.dstRaster = dstRaster;
      // One int per pixel of this row: 0..255 after fetch or shift, wider fixed-point sums in
      // between.
      this.data = new int[length];
      
      this.dstSM = (PixelInterleavedSampleModel) this.dstRaster.getSampleModel();
    }
    
    @Override
    protected void accumulate(int weight, Scanline other) {
      // Adds weight times this row into other, not the reverse; the loop runs over other's length.
      RLEScanline o = (RLEScanline) other;
      int[] thisData = this.data;
      int[] otherData = o.data;
      for (int x = 0; x < otherData.length; x++) {
        otherData[x] += weight * thisData[x];
      }
    }
    
    @Override
    protected void clear() {
      int[] sdata = this.data;
      for (int i = 0; i < sdata.length; i++) {
        sdata[i] = 0;
      }
    }
    
    @Override
    protected void fetch(final int x, final int y) {
      int[] idata = this.data;
      int f = 0; // filled pixels
      
      try {
        // seek and decode move the decompressor's shared position, which is why resize holds its
        // lock.
        decompressor.seek(y);
        CCITTDecompressor.RunData rd = decompressor.decode();
        
        int border;
        // Runs come in pairs: runs[i] ends a stretch filled with 255 and runs[i+1] ends one filled
        // with 0, shifted by x and cut at length. With x = 0, length 10 and runs {3, 5}, pixels
        // 0..2 become 255, pixels 3..4 become 0, and pixels 5..9 are left as they were.
        for (int startRun = 0; startRun < rd.count; startRun += 2) {
          border = rd.runs[startRun] - x;
          if (border > this.length)
            border = this.length;
          
          // fill to border
          while (f < border) {
            idata[f++] = 255;
          }
          
          // fill after border
          border = rd.runs[startRun + 1] - x;
          if (border > this.length)
            border = this.length;
          
          while (f < border) {
            idata[f++] = 0;
          }
        }
      } catch (JadiceException ex) {
        // A decode failure fills the rest of the row with mid-gray 128.
        while (f < length) {
          idata[f++] = 128;
        }
      }
    }
    
    @Override
    protected void filter(int[] sshift, int[] dshift, Weighttab[] weights,
                          Scanline other) {
      
      RLEScanline o = (RLEScanline) other;
      int dlength = other.length;
      
      // filter in a loop to dest array
      int shift = dshift[0];
      // Half of 1 << shift is added before the right shift so results round to nearest. With shift
      // 14, weights summing to 16384 and all-255 input, (4177920 + 8192) >> 14 = 255.
      int shift_delta = 1 << (shift - 1);
      
      int[] idata = this.data;
      int[] odata = o.data;
      
      int dpos = 0;
      
      int sshift0 = sshift[0];
      // A nonzero source shift first scales down inputs that still carry fraction bits; only this
      // branch clamps to 0..255.
      if (sshift0 != 0) {
        for (int x = 0; x < dlength; x++) {
          Weighttab wt = weights[x];
          int[] w = wt.weights;
          int len = w.length;
          int count = shift_delta;
          int spos = wt.i0;
          
          // Weights reaching past the end of the row are dropped.
          for (int k = 0; k < len && spos < idata.length; k++) {
            count += w[k] * (idata[spos++] >> sshift0);
          }
          int idx = count >> shift;
          idx = idx < 0 ? 0 : (idx > 255 ? 255 : idx);
          odata[dpos++] = idx;
        }
      } else {
        for (int x = 0; x < dlength; x++) {
          Weighttab wt = weights[x];
          int[] w = wt.weights;
          int len = w.length;
          int count = shift_delta;
          int spos = wt.i0;
          
          for (int k = 0; k < len && spos < idata.length; k++) {
            count += w[k] * idata[spos++];
          }
          odata[dpos++] = count >> shift;
        }
      }
    }
    
    @Override
    protected void shift(int[] shifta) {
      int shift = shifta[0];
      // Rounding division by 2^shift, for shift >= 1, followed by a clamp to 0..255.
      int ashift = 1 << (shift - 1);
      
      int[] sdata = this.data;
      for (int x = 0; x < sdata.length; x++) {
        int v = (sdata[x] + ashift) >> shift;
        
        v = v < 0 ? 0 : (v > 255 ? 255 : v);
        
        sdata[x] = v;
      }
    }
    
    @Override
    protected void store(final int x, final int y) {
      // Converts (x, y) to a buffer offset, allowing for the raster's sample model translation.
      // Bytes are then written consecutively, one per pixel.
      int pos = dstSM.getOffset(x - dstRaster.getSampleModelTranslateX(), y
          - dstRaster.getSampleModelTranslateY());
      
      int[] idata = this.data;
      byte[] dstData = ((DataBufferByte) dstRaster.getDataBuffer()).getData();
      
      for (int i = 0; i < idata.length; i++) {
        dstData[pos++] = (byte) idata[i];
      }
    }
  }
  
  public RLEResize(Rectangle source, Rectangle dest) {
    // getWidth and getHeight return doubles, so each factor is a real ratio: a source width of
    // 2000 and a dest width of 500 give 4.0.
    super(source.getWidth() / dest.getWidth(),
          source.getHeight() / dest.getHeight());
    
    this.sourceBounds = source;
    this.filter = Filter.byType(FilterType.getDefaultFilterType());
  }
  
  /**
   * Creates a new RLE scaler for a source image of the given width and height.
   * 
   * @param width
   *          the width of the source image
   * @param height
   *          the height of the source image
   * @param xScale
   *          the scale factor in x direction
   * @param yScale
   *          the scale factor in y direction
   */
  public RLEResize(int width, int height, double xScale, double yScale) {
    super(xScale, yScale);
    this.sourceBounds = new Rectangle(0, 0, width, height);
    this.filter = Filter.byType(FilterType.getDefaultFilterType());
  }
  
  public void setFilterType(FilterType type) {
    try {
      this.filter = Filter.byType(type);
    } catch (Exception e) {
      // Any failure from Filter.byType is rethrown as IllegalArgumentException; the old filter
      // stays in place.
      throw new IllegalArgumentException("Unsupported filter", e);
    }
  }
  
  @Override
  protected Scanline createScanline(Object source, Object dest, int width) {
    // The source must be a CCITTDecompressor and the destination a Raster, or the casts throw.
    return new RLEScanline((CCITTDecompressor) source, (Raster) dest, width);
  }
  
  public void resize(CCITTDecompressor src, Raster dst) {
    // Holding the decompressor's lock keeps concurrent resizes on it from interleaving their seek
    // and decode calls.
    synchronized (src) {
      resize(src, sourceBounds, dst, dst.getBounds(), filter, filter);
    }
  }
  
}
