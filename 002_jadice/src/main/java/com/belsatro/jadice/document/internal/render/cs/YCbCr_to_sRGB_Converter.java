/*
 * Converts image rasters from the device YCbCr Jadice color space to sRGB using fixed linear
 * formulas instead of a color profile. getQualification rates how well a pair of color and sample
 * models fits this converter. convert validates the rasters and then picks one of two paths: a
 * direct byte-array loop for interleaved 8-bit data without alpha, or a per-scanline loop through
 * the Raster API for 8-bit or 16-bit samples. Every path centres Cb and Cr on half the sample
 * range, applies the same coefficients, truncates toward zero and clamps to the sample range.
 */
package com.belsatro.jadice.document.internal.render.cs;

import com.belsatro.jadice.document.internal.Qualification;
import com.belsatro.jadice.document.internal.model.cs.JadiceColorSpace;

import java.awt.RenderingHints;
import java.awt.color.ColorSpace;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;

/**
 * A {@code YCbCr_to_sRGB_Converter} converts Rasters from the JCS YCbCr to
 * sRGB. Since this JCS is device dependent, the conversion is done using a
 * fixed decoding function.
 */
public class YCbCr_to_sRGB_Converter extends ColorSpaceConverter {
  
  @Override
  public Qualification getQualification(ColorModel srcColorModel, ColorModel dstColorModel, SampleModel srcSampleModel, SampleModel dstSampleModel) {
    final ColorSpace srcColorSpace = srcColorModel.getColorSpace();
    if (!(srcColorSpace instanceof JadiceColorSpace)) {
      return Qualification.NONE;
    }
    if (((JadiceColorSpace) srcColorSpace).getJadiceType() != JadiceColorSpace.Type.DeviceYCbCr) {
      return Qualification.NONE;
    }
    
    if (!dstColorModel.getColorSpace().isCS_sRGB()) {
      return Qualification.NONE;
    }
    
    if (srcColorModel.getTransferType() != dstColorModel.getTransferType()) {
      return Qualification.NONE;
    }
    
    // from BYTE to BYTE we can use optimized access, so our qualification is better now
    if (srcSampleModel instanceof PixelInterleavedSampleModel && dstSampleModel instanceof PixelInterleavedSampleModel //
        && (srcColorModel.getTransferType() == DataBuffer.TYPE_BYTE)) {
      // A BEST rating does not guarantee the direct loop, because convert also requires no alpha
      // and passes the isSafeToUseOptimizedAccess check.
      return Qualification.BEST;
    }
    
    return Qualification.BETTER;
  }
  
  /**
   * Converts between two color spaces using fixed decoding functions.
   */
  @Override
  public void convert(Raster srcRaster, ColorModel srcColorModel, WritableRaster dstRaster, ColorModel dstColorModel, RenderingHints hints) {
    // Equal size and origin let every loop below address both rasters with the same coordinates
    // and the source's width and height.
    validateRasters(srcRaster, srcColorModel, dstRaster, dstColorModel);
    
    if (srcColorModel.hasAlpha() != dstColorModel.hasAlpha()) {
      throw new IllegalArgumentException("Source and destination alpha availability does not match");
    }
    
    if (srcColorModel.getTransferType() != dstColorModel.getTransferType()) {
      throw new IllegalArgumentException("Transfer types do not match");
    }
    
    final SampleModel srcSampleModel = srcRaster.getSampleModel();
    final SampleModel dstSampleModel = dstRaster.getSampleModel();
    
    // The direct array loop assumes exactly three byte samples per pixel. Any other layout, such
    // as data with alpha or 16-bit samples, falls through to genericLoop.
    if (isSafeToUseOptimizedAccess(srcRaster) && srcSampleModel instanceof PixelInterleavedSampleModel && //
        dstSampleModel instanceof PixelInterleavedSampleModel && srcRaster.getTransferType() == DataBuffer.TYPE_BYTE && !srcColorModel.hasAlpha()) {
      interleavedBytesLoop(srcRaster, dstRaster);
    } else {
      genericLoop(srcRaster, dstRaster);
    }
  }
  
  /**
   * Do optimized access directly on the internal arrays
   */
  private void interleavedBytesLoop(Raster srcRaster, WritableRaster dstRaster) {
    final PixelInterleavedSampleModel srcSampleModel = (PixelInterleavedSampleModel) srcRaster.getSampleModel();
    final PixelInterleavedSampleModel dstSampleModel = (PixelInterleavedSampleModel) dstRaster.getSampleModel();
    
    final byte[] srcData = ((DataBufferByte) srcRaster.getDataBuffer()).getData();
    final byte[] dstData = ((DataBufferByte) dstRaster.getDataBuffer()).getData();
    
    final int width = srcRaster.getWidth();
    final int height = srcRaster.getHeight();
    final int srcSy = srcSampleModel.getScanlineStride();
    final int srcSx = srcSampleModel.getPixelStride();
    final int dstSy = dstSampleModel.getScanlineStride();
    final int dstSx = dstSampleModel.getPixelStride();
    
    // Source indexing starts at element 0, with Y, Cb and Cr at three consecutive bytes per pixel.
    // The destination follows its own buffer offset, translation and band offsets.
    final int[] dstBands = dstSampleModel.getBandOffsets();
    int src = 0;
    int dst = firstPixelIndex(dstRaster, dstSy, dstSx);
    
    // Rows advance by the scanline stride and pixels by the pixel stride, so any padding at the
    // end of a row is skipped rather than read as samples.
    for (int y = 0; y < height; y++, src += srcSy, dst += dstSy) {
      int srcScanline = src;
      int dstScanline = dst;
      
      for (int x = 0; x < width; x++, srcScanline += srcSx, dstScanline += dstSx) {
        // YCbCr to RGB conversion (256 scale)
        
        final float y0 = srcData[srcScanline] & 0xff;
        final float cb = (srcData[srcScanline + 1] & 0xff) - 128;
        final float cr = (srcData[srcScanline + 2] & 0xff) - 128;
        
        // Example: Y=128, Cb=128, Cr=255 gives cb=0 and cr=127. Then r = 128 + 1.402*127 = 306, g
        // = 128 - 0.71414*127 = 37.3, truncated to 37, and b = 128.
        final int r = (int) (y0 + 1.402f * cr);
        final int g = (int) (y0 - 0.34414f * cb - 0.71414f * cr);
        final int b = (int) (y0 + 1.772f * cb);
        
        // Results outside 0..255 are clamped before the byte cast, so the r of 306 in the example
        // is stored as 255 rather than wrapping around.
        dstData[dstScanline + dstBands[0]] = (byte) ((r < 0) ? 0 : ((r > 255) ? 255 : r));
        dstData[dstScanline + dstBands[1]] = (byte) ((g < 0) ? 0 : ((g > 255) ? 255 : g));
        dstData[dstScanline + dstBands[2]] = (byte) ((b < 0) ? 0 : ((b > 255) ? 255 : b));
      }
    }
  }
  
  /**
   * Only byte and unsigned-short transfer types are handled; any other type, for example int or
   * float, throws.
   */
  private void genericLoop(Raster srcRaster, WritableRaster dstRaster) {
    switch (srcRaster.getTransferType()) {
      case DataBuffer.TYPE_BYTE:
        genericByteLoop(srcRaster, dstRaster);
        break;
      
      case DataBuffer.TYPE_USHORT:
        genericShortLoop(srcRaster, dstRaster);
        break;
      
      default:
        throw new IllegalArgumentException("Transfer type " + srcRaster.getTransferType() + " is not supported");
    }
  }
  
  /**
   * Converts the first three 16 bit components of each pixel from YCbCr to RGB.
   */
  private void genericShortLoop(Raster srcRaster, WritableRaster dstRaster) {
    // The buffer holds one full row of data elements and is converted in place. Only the first
    // three elements of each pixel are rewritten, so any further band, such as alpha, is copied to
    // the destination unchanged.
    final int numBands = srcRaster.getNumDataElements();
    final int startX = srcRaster.getMinX();
    final int startY = srcRaster.getMinY();
    final int width = srcRaster.getWidth();
    final int endY = startY + srcRaster.getHeight();
    final short[] data = new short[width * numBands];
    
    for (int y = startY; y < endY; y++) {
      srcRaster.getDataElements(startX, y, width, 1, data);
      for (int bufOffset = 0; bufOffset < data.length; bufOffset += numBands) {
        final int y0 = data[bufOffset] & 0xffff;
        // 16-bit chroma is centred on 32768. For example, Y=32768, Cb=32768, Cr=65535 gives
        // cr=32767 and r = 32768 + 1.402*32767, about 78707, which is clamped to 65535.
        final int cb = (data[bufOffset + 1] & 0xffff) - 32768;
        final int cr = (data[bufOffset + 2] & 0xffff) - 32768;
        
        // The largest unclamped result is about 65535 + 1.772*32767, roughly 123600, so the int
        // cast cannot overflow.
        final int r = (int) (y0 + 1.402d * cr);
        final int g = (int) (y0 - 0.34414d * cb - 0.71414d * cr);
        final int b = (int) (y0 + 1.772d * cb);
        
        data[bufOffset] = (short) ((r < 0) ? 0 : ((r > 65535) ? 65535 : r));
        data[bufOffset + 1] = (short) ((g < 0) ? 0 : ((g > 65535) ? 65535 : g));
        data[bufOffset + 2] = (short) ((b < 0) ? 0 : ((b > 65535) ? 65535 : b));
      }
      // The row is written back at the same x and y, which relies on the equal origins checked in
      // validateRasters.
      dstRaster.setDataElements(startX, y, width, 1, data);
    }
  }
  
  /**
   * Converts the first three 8 bit components of each pixel from YCbCr to RGB.
   */
  private void genericByteLoop(Raster srcRaster, WritableRaster dstRaster) {
    final int numBands = srcRaster.getNumDataElements();
    final int startX = srcRaster.getMinX();
    final int startY = srcRaster.getMinY();
    final int width = srcRaster.getWidth();
    final int endY = startY + srcRaster.getHeight();
    final byte[] data = new byte[width * numBands];
    
    for (int y = startY; y < endY; y++) {
      srcRaster.getDataElements(startX, y, width, 1, data);
      for (int bufOffset = 0; bufOffset < data.length; bufOffset += numBands) {
        // YCbCr to RGB conversion (256 scale)
        final float y0 = data[bufOffset] & 0xff;
        final float cb = (data[bufOffset + 1] & 0xff) - 128;
        final float cr = (data[bufOffset + 2] & 0xff) - 128;
        
        final int r = (int) (y0 + 1.402d * cr);
        final int g = (int) (y0 - 0.34414d * cb - 0.71414d * cr);
        final int b = (int) (y0 + 1.772d * cb);
        
        // As in the 16-bit loop, bands after the third keep their source values when the row is
        // written out.
        data[bufOffset] = (byte) ((r < 0) ? 0 : ((r > 255) ? 255 : r));
        data[bufOffset + 1] = (byte) ((g < 0) ? 0 : ((g > 255) ? 255 : g));
        data[bufOffset + 2] = (byte) ((b < 0) ? 0 : ((b > 255) ? 255 : b));
      }
      dstRaster.setDataElements(startX, y, width, 1, data);
    }
  }
  
  /**
   * Throws IllegalArgumentException on the first mismatch found: size, origin, or a band count
   * that differs from its color model's component count.
   */
  private void validateRasters(Raster srcRaster, ColorModel srcColorModel, WritableRaster dstRaster, ColorModel dstColorModel) {
    if (srcRaster.getWidth() != dstRaster.getWidth() || srcRaster.getHeight() != dstRaster.getHeight()) {
      throw new IllegalArgumentException("Raster sizes do not match");
    }
    
    if (srcRaster.getMinX() != dstRaster.getMinX() || srcRaster.getMinY() != dstRaster.getMinY()) {
      throw new IllegalArgumentException("Origins of Rasters do not match");
    }
    
    if (srcRaster.getNumBands() != srcColorModel.getNumComponents()) {
      throw new IllegalArgumentException("Numbers of source Raster bands and source color space components do not match");
    }
    
    if (dstRaster.getNumBands() != dstColorModel.getNumComponents()) {
      throw new IllegalArgumentException("Numbers of destination Raster bands and destination color space components do not match");
    }
  }
}
