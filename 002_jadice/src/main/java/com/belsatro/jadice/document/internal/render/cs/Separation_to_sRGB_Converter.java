/*
 * Converts single-component Separation rasters to sRGB by passing each tint sample through lookup
 * tables built from the color space's own toRGB. getQualification returns BEST only for a
 * Separation source, an sRGB destination and equal transfer types, and NONE otherwise. convert
 * validates the rasters, then picks one of two paths: a direct byte-array path for
 * pixel-interleaved byte data, or a row-by-row getDataElements/setDataElements path for byte or
 * short data. Both paths build three tables (red, green, blue) on each call and index them with
 * the unsigned first sample of each source pixel.
 */
package com.belsatro.jadice.document.internal.render.cs;

import com.belsatro.jadice.document.internal.Qualification;
import com.belsatro.jadice.document.internal.model.cs.ColorSpaceSeparation;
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

public class Separation_to_sRGB_Converter extends ColorSpaceConverter {

  /**
   * Only the source color space's Separation type and the transfer types are checked here; the
   * sample models do not affect the rating.
   */
  @Override
  public Qualification getQualification(ColorModel srcCM, ColorModel dstCM, SampleModel srcSM, SampleModel dstSM) {
    ColorSpace colorSpace = srcCM.getColorSpace();
    if (colorSpace instanceof JadiceColorSpace && ((JadiceColorSpace) colorSpace).getJadiceType() == JadiceColorSpace.Type.Separation)
    {
      if (!dstCM.getColorSpace().isCS_sRGB())
        return Qualification.NONE;

      if (srcCM.getTransferType() != dstCM.getTransferType())
        return Qualification.NONE;

      return Qualification.BEST;
    }

    return Qualification.NONE;
  }

  /**
   * The caller must pass a source ColorModel whose color space is a ColorSpaceSeparation, because
   * both paths cast it to that type. A different class throws ClassCastException.
   */
  @Override
  public void convert(Raster src, ColorModel srcCM, WritableRaster dst, ColorModel dstCM, RenderingHints hints) {
    // Preconditions
    validateRasters(src, srcCM, dst, dstCM);

    if (srcCM.hasAlpha() || dstCM.hasAlpha())
      throw new IllegalArgumentException("YCC with alpha is currently unsupported");

    if (srcCM.getTransferType() != dstCM.getTransferType())
      throw new IllegalArgumentException("Transfer types do not match");

    SampleModel srcSampleModel = src.getSampleModel();
    SampleModel dstSampleModel = dst.getSampleModel();
    // The direct path needs byte buffers, since it casts both data buffers to DataBufferByte.
    // Every other layout, and short data, goes through genericLoop.
    if (srcSampleModel instanceof PixelInterleavedSampleModel && dstSampleModel instanceof PixelInterleavedSampleModel && src.getTransferType() == DataBuffer.TYPE_BYTE)
    {
      interleavedBytesLoop(src, (ColorSpaceSeparation) srcCM.getColorSpace(), dst);
    }
    else
    {
      genericLoop(src, (ColorSpaceSeparation) srcCM.getColorSpace(), dst);
    }
  }

  /**
   * Walks the backing arrays with each sample model's scanline and pixel strides, starting both
   * rows at array index 0. Only the first byte of each source pixel is read. Exactly three bytes
   * are written per destination pixel, so any further bytes in that pixel are left as they were.
   */
  private void interleavedBytesLoop(Raster src, ColorSpaceSeparation colorSpaceSeparation, WritableRaster dst) {
    PixelInterleavedSampleModel srcSM = (PixelInterleavedSampleModel)src.getSampleModel();
    PixelInterleavedSampleModel dstSM = (PixelInterleavedSampleModel)dst.getSampleModel();
    byte[] srcData = ((DataBufferByte)src.getDataBuffer()).getData();
    byte[] dstData = ((DataBufferByte)dst.getDataBuffer()).getData();

    int width = src.getWidth();
    int height = src.getHeight();

    int srcRowStart = 0;
    int srcScanlineStride = srcSM.getScanlineStride();
    int srcPixelStride = srcSM.getPixelStride();

    int dstRowStart = 0;
    int dstScanlineStride = dstSM.getScanlineStride();
    int dstPixelStride = dstSM.getPixelStride();

    byte[][] lut = buildByteLUT(colorSpaceSeparation);

    for (int y = 0; y < height; y++)
    {
      int srcPixelStart = srcRowStart;
      int dstPixelStart = dstRowStart;

      for (int x = 0; x < width; x++)
      {
        // Masking turns the signed byte into an index from 0 to 255, so a byte of -1 reads table
        // entry 255.
        int in = 0xff & srcData[srcPixelStart];

        dstData[dstPixelStart]     = lut[0][in];
        dstData[dstPixelStart + 1] = lut[1][in];
        dstData[dstPixelStart + 2] = lut[2][in];

        srcPixelStart += srcPixelStride;
        dstPixelStart += dstPixelStride;
      }

      srcRowStart += srcScanlineStride;
      dstRowStart += dstScanlineStride;
    }
  }

  /**
   * Both inner loops read and write whole rows at the source origin. Only TYPE_BYTE and TYPE_SHORT
   * are handled, and any other transfer type throws.
   */
  private void genericLoop(Raster src, ColorSpaceSeparation colorSpaceSeparation, WritableRaster dst) {
    int srcWidth = src.getWidth();
    int srcHeight = src.getHeight();

    int srcMinX = src.getMinX();
    int srcMinY = src.getMinY();

    int srcNumDataElements = src.getNumDataElements();
    int dstNumDataElements = dst.getNumDataElements();

    switch (src.getTransferType())
    {
    case DataBuffer.TYPE_BYTE:
    {
      genericByteLoop(src, colorSpaceSeparation, dst, srcWidth, srcHeight, srcMinX, srcMinY, srcNumDataElements, dstNumDataElements);
      break;
    }

    case DataBuffer.TYPE_SHORT:
    {
      genericShortLoop(src, colorSpaceSeparation, dst, srcWidth, srcHeight, srcMinX, srcMinY, srcNumDataElements, dstNumDataElements);
      break;
    }

    default:
      throw new IllegalArgumentException("Transfer type " + src.getTransferType() + " is not supported");
    }
  }

  /**
   * Sixteen-bit variant. It builds three tables of 65536 shorts each on every call.
   */
  private void genericShortLoop(Raster src, ColorSpaceSeparation colorSpaceSeparation, WritableRaster dst,
      int srcWidth, int srcHeight, int srcMinX, int srcMinY, int srcNumDataElements, int dstNumDataElements) {
    int srcMaxY = srcMinY + srcHeight;
    short[][] lut = buildShortLUT(colorSpaceSeparation);
    short[] srcRow = new short[srcWidth * srcNumDataElements];
    // This buffer is zero when allocated and only its first three elements per pixel are ever
    // written. A destination pixel with more than three data elements therefore gets zeros in the
    // rest, and one with fewer than three overruns the row.
    short[] dstRow = new short[srcWidth * dstNumDataElements];

    for (int y = srcMinY; y < srcMaxY; y++)
    {
      src.getDataElements(srcMinX, y, srcWidth, 1, srcRow);

      // source and destination pixels advance by their own number of data elements
      for (int i = 0, j = 0; i < srcRow.length; i+=srcNumDataElements, j+=dstNumDataElements)
      {
        // The 0xffff mask reads the short as unsigned, so the index always lies in 0..65535.
        int in = 0xffff & srcRow[i];

        dstRow[j]     = lut[0][in];
        dstRow[j + 1] = lut[1][in];
        dstRow[j + 2] = lut[2][in];
      }

      dst.setDataElements(srcMinX, y, srcWidth, 1, dstRow);
    }
  }

  private void genericByteLoop(Raster src, ColorSpaceSeparation colorSpaceSeparation, WritableRaster dst,
      int srcWidth, int srcHeight, int srcMinX, int srcMinY, int srcNumDataElements, int dstNumDataElements) {
    int srcMaxY = srcMinY + srcHeight;
    byte[][] lut = buildByteLUT(colorSpaceSeparation);
    byte[] srcRow = new byte[srcWidth * srcNumDataElements];
    byte[] dstRow = new byte[srcWidth * dstNumDataElements];

    for (int y = srcMinY; y < srcMaxY; y++)
    {
      src.getDataElements(srcMinX, y, srcWidth, 1, srcRow);

      // source and destination pixels advance by their own number of data elements
      for (int i = 0, j = 0; i < srcRow.length; i+=srcNumDataElements, j+=dstNumDataElements)
      {
        int in = 0xff & srcRow[i];

        dstRow[j]     = lut[0][in];
        dstRow[j + 1] = lut[1][in];
        dstRow[j + 2] = lut[2][in];
      }

      dst.setDataElements(srcMinX, y, srcWidth, 1, dstRow);
    }
  }

  /**
   * Samples toRGB at the 256 tints i/255. For example, i = 128 gives a tint of about 0.502. If
   * toRGB returns 0.6 for red, 255 × 0.6 = 153 after truncation. Results are clamped to 0..255, so
   * an out-of-range 1.01 becomes 255.
   */
  private byte[][] buildByteLUT(ColorSpaceSeparation colorSpaceSeparation) {
    byte[][] lut = new byte[][] { new byte[256], new byte[256], new byte[256] };

    // The tint is passed as a one-element component array and reused for every entry.
    float[] cmyk = new float[1];

    for (int i = 0; i < 256; i++)
    {
      cmyk[0] = i / 255f;
      float[] rgb = colorSpaceSeparation.toRGB(cmyk);

      // The cast truncates toward zero rather than rounding, so 254.9 becomes 254.
      int r = (int)(255f*rgb[0]);
      int g = (int)(255f*rgb[1]);
      int b = (int)(255f*rgb[2]);

      lut[0][i] = (byte) (r < 0 ? 0 : r > 255 ? 255 : r);
      lut[1][i] = (byte) (g < 0 ? 0 : g > 255 ? 255 : g);
      lut[2][i] = (byte) (b < 0 ? 0 : b > 255 ? 255 : b);
    }

    return lut;
  }

  /**
   * Same as buildByteLUT over 65536 tints i/65535, scaled and clamped to 0..65535.
   */
  private short[][] buildShortLUT(ColorSpaceSeparation colorSpaceSeparation) {
    short[][] lut = new short[][] { new short[65536], new short[65536], new short[65536] };

    float[] cmyk = new float[1];

    for (int i = 0; i < 65536; i++)
    {
      cmyk[0] = i / 65535f;
      float[] rgb = colorSpaceSeparation.toRGB(cmyk);

      int r = (int)(65535f*rgb[0]);
      int g = (int)(65535f*rgb[1]);
      int b = (int)(65535f*rgb[2]);

      // The short cast keeps the low 16 bits, so 65535 is stored as the bit pattern 0xFFFF, which
      // is -1 as a Java short.
      lut[0][i] = (short) (r < 0 ? 0 : r > 65535 ? 65535 : r);
      lut[1][i] = (short) (g < 0 ? 0 : g > 65535 ? 65535 : g);
      lut[2][i] = (short) (b < 0 ? 0 : b > 65535 ? 65535 : b);
    }

    return lut;
  }


  /**
   * Requires equal sizes and origins, and requires band counts that match each color model's
   * component count. Any mismatch throws IllegalArgumentException before a pixel is touched.
   */
  private void validateRasters(Raster src, ColorModel srcCM, WritableRaster dst, ColorModel dstCM) {
      if (src.getWidth() != dst.getWidth() || src.getHeight() != dst.getHeight())
        throw new IllegalArgumentException("Raster sizes do not match");

      if (src.getMinX() != dst.getMinX() || src.getMinY() != dst.getMinY())
        throw new IllegalArgumentException("Origins of Rasters do not match");

      if (src.getNumBands() != srcCM.getNumComponents())
        throw new IllegalArgumentException("Numbers of source Raster bands and source color space components do " + "not match");

      if (src.getHeight() != dst.getHeight() || src.getWidth() != dst.getWidth())
        throw new IllegalArgumentException("Size of Rasters do not match");

      if (dst.getNumBands() != dstCM.getNumComponents())
        throw new IllegalArgumentException("Numbers of destination Raster bands and destination color space components do not match");
  }
}
