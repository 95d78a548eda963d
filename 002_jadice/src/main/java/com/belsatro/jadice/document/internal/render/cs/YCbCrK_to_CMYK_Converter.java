/*
 * Converts four-band YCbCrK rasters into four-band output whose first three bands hold inverted
 * color values and whose fourth band copies K unchanged. Each sample is inverted before the usual
 * YCbCr-to-RGB coefficients are applied, so every output channel comes out as the maximum value
 * minus the usual RGB result: 255 − R for bytes, 65535 − R for shorts. getQualification returns
 * BEST for pixel-interleaved byte data and BETTER for other layouts with equal transfer types.
 * convert then dispatches to a direct byte-array loop or to row-wise loops for byte and short
 * data.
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

public class YCbCrK_to_CMYK_Converter extends ColorSpaceConverter {

  /**
   * The destination color space is not inspected; only the source type and the transfer types
   * matter.
   */
  @Override
  public Qualification getQualification(ColorModel srcCM, ColorModel dstCM, SampleModel srcSM, SampleModel dstSM) {
    ColorSpace colorSpace = srcCM.getColorSpace();
    if (colorSpace instanceof JadiceColorSpace && ((JadiceColorSpace) colorSpace).getJadiceType() == JadiceColorSpace.Type.DeviceYCbCrK)
    {
      if (srcCM.getTransferType() != dstCM.getTransferType())
        return Qualification.NONE;

      if (srcSM instanceof PixelInterleavedSampleModel && dstSM instanceof PixelInterleavedSampleModel
          && srcCM.getTransferType() == DataBuffer.TYPE_BYTE)
        return Qualification.BEST;

      return Qualification.BETTER;
    }

    return Qualification.NONE;
  }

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

    // This test matches the BEST condition in getQualification, so a converter rated BEST always
    // takes the direct path.
    if (srcSampleModel instanceof PixelInterleavedSampleModel && dstSampleModel instanceof PixelInterleavedSampleModel
        && src.getTransferType() == DataBuffer.TYPE_BYTE)
    {
      interleavedBytesLoop(src, dst);
    }
    else
    {
      genericLoop(src, dst);
    }
  }

  /**
   * Reads and writes four bytes per pixel at offsets 0 to 3. It steps through the arrays with each
   * sample model's pixel and scanline strides, beginning at index 0.
   */
  private void interleavedBytesLoop(Raster src, WritableRaster dst) {
    PixelInterleavedSampleModel srcSM = (PixelInterleavedSampleModel) src.getSampleModel();
    PixelInterleavedSampleModel dstSM = (PixelInterleavedSampleModel) dst.getSampleModel();

    byte[] srcData = ((DataBufferByte) src.getDataBuffer()).getData();
    byte[] dstData = ((DataBufferByte) dst.getDataBuffer()).getData();

    int width = src.getWidth();
    int height = src.getHeight();

    int srcRowStart = 0;
    int srcScanlineStride = srcSM.getScanlineStride();
    int srcPixelStride = srcSM.getPixelStride();

    int dstRowStart = 0;
    int dstScanlineStride = dstSM.getScanlineStride();
    int dstPixelStride = dstSM.getPixelStride();

    for (int y = 0; y < height; y++)
    {
      int srcPixelStart = srcRowStart;
      int dstPixelStart = dstRowStart;

      for (int x = 0; x < width; x++)
      {
        // Inverting Y and chroma makes r = 255 − Y − 1.402·(Cr − 128), which is 255 minus the
        // usual red. Neutral chroma with Y = 0 gives 255 on all three channels, and Y = 255 gives
        // 0.
        float Y = 255 - (srcData[srcPixelStart] & 0xff);
        float cb = 128 - (srcData[srcPixelStart + 1] & 0xff);
        float cr = 128 - (srcData[srcPixelStart + 2] & 0xff);
        // K is copied bit for bit without conversion.
        int K = (srcData[srcPixelStart + 3] & 0xff);

        // The int casts truncate toward zero, and the clamps that follow keep results from leaving
        // 0..255.
        int r = (int) ((Y + 1.402f * cr));
        int g = (int) ((Y - 0.34414f * cb - 0.71414f * cr));
        int b = (int) ((Y + 1.772f * cb));

        dstData[dstPixelStart] = (byte) (r < 0 ? 0 : r > 255 ? 255 : r);
        dstData[dstPixelStart + 1] = (byte) (g < 0 ? 0 : g > 255 ? 255 : g);
        dstData[dstPixelStart + 2] = (byte) (b < 0 ? 0 : b > 255 ? 255 : b);
        dstData[dstPixelStart + 3] = (byte) (K);

        srcPixelStart += srcPixelStride;
        dstPixelStart += dstPixelStride;
      }

      srcRowStart += srcScanlineStride;
      dstRowStart += dstScanlineStride;
    }
  }

  /**
   * Destination layout is not read here. The byte and short loops write back a row sized from the
   * source's data element count.
   */
  private void genericLoop(Raster src, WritableRaster dst) {
    int width = src.getWidth();
    int height = src.getHeight();

    int minX = src.getMinX();
    int minY = src.getMinY();

    int srcNumDataElements = src.getNumDataElements();

    switch (src.getTransferType())
    {
    case DataBuffer.TYPE_BYTE:
    {
      genericByteLoop(src, dst, width, height, minX, minY, srcNumDataElements);
      break;
    }

    case DataBuffer.TYPE_SHORT:
    {
      genericShortLoop(src, dst, width, height, minX, minY, srcNumDataElements);
      break;
    }

    default:
      throw new IllegalArgumentException("Transfer type " + src.getTransferType() + " is not supported");
    }
  }

  /**
   * Converts each row in place in one reused buffer, overwriting each pixel's four samples with
   * the result. The destination must therefore accept a row with the source's data element layout.
   */
  private void genericShortLoop(Raster src, WritableRaster dst, int width, int height, int minX, int minY,
      int srcNumDataElements) {
    int maxY = minY + height;
    short[] row = new short[width * srcNumDataElements];
    for (int y = minY; y < maxY; y++)
    {
      src.getDataElements(minX, y, width, 1, row);

      for (int i = 0; i < row.length; i += srcNumDataElements)
      {
        // Y is inverted over the full 16-bit range, so a sample of 0 gives 65535.
        int Y = 0xffff - (0xffff & (row[i]));
        // Chroma is centered at 0x8000 and taken inverted, so a sample of 32768 yields 0 and 0xFFFF
        // yields -32767.
        int Cb = 0x8000 - (0xffff & (row[i + 1]));
        int Cr = 0x8000 - (0xffff & (row[i + 2]));
        short K = row[i + 3];

        // Uses double arithmetic. Y = 65535 with Cb = Cr = 0 gives 65535 on all three channels.
        int r = (int) ((Y + 1.402 * Cr));
        int g = (int) ((Y - 0.34414 * Cb - 0.71414 * Cr));
        int b = (int) ((Y + 1.772 * Cb));

        // Values are clamped to 0..65535, and the short cast keeps the low 16 bits, so 65535 is
        // stored as 0xFFFF.
        row[i] = (short) (r < 0 ? 0 : r > 65535 ? 65535 : r);
        row[i + 1] = (short) (g < 0 ? 0 : g > 65535 ? 65535 : g);
        row[i + 2] = (short) (b < 0 ? 0 : b > 65535 ? 65535 : b);
        row[i + 3] = K;
      }

      dst.setDataElements(minX, y, width, 1, row);
    }
  }

  /**
   * Byte variant of genericShortLoop. It converts in place in one row buffer and writes the row
   * back at the same origin.
   */
  private void genericByteLoop(Raster src, WritableRaster dst, int width, int height, int minX, int minY,
      int srcNumDataElements) {

    int maxY = minY + height;
    byte[] row = new byte[width * srcNumDataElements];
    for (int y = minY; y < maxY; y++)
    {
      src.getDataElements(minX, y, width, 1, row);

      for (int i = 0; i < row.length; i += srcNumDataElements)
      {
        float Y = 255 - (row[i] & 0xff);
        // Chroma is centered at 128 and taken inverted: a sample of 200 gives cb = -72, and so
        // b is about Y - 127 before clamping.
        float cb = 128 - (row[i + 1] & 0xff);
        float cr = 128 - (row[i + 2] & 0xff);
        // Kept as the raw signed byte, so it is written back unchanged.
        byte K = row[i + 3];

        int r = (int) ((Y + 1.402 * cr));
        int g = (int) ((Y - 0.34414 * cb - 0.71414 * cr));
        int b = (int) ((Y + 1.772 * cb));

        row[i] = (byte) (r < 0 ? 0 : r > 255 ? 255 : r);
        row[i + 1] = (byte) (g < 0 ? 0 : g > 255 ? 255 : g);
        row[i + 2] = (byte) (b < 0 ? 0 : b > 255 ? 255 : b);
        row[i + 3] = K;
      }

      dst.setDataElements(minX, y, width, 1, row);
    }
  }

  /**
   * Checks that sizes and origins are equal and that each raster's band count equals its color
   * model's component count. A failure throws IllegalArgumentException before any sample is read.
   */
  private void validateRasters(Raster src, ColorModel srcCM, WritableRaster dst, ColorModel dstCM) {
    if (src.getWidth() != dst.getWidth() || src.getHeight() != dst.getHeight())
      throw new IllegalArgumentException("Raster sizes do not match");

    if (src.getMinX() != dst.getMinX() || src.getMinY() != dst.getMinY())
      throw new IllegalArgumentException("Origins of Rasters do not match");

    if (src.getNumBands() != srcCM.getNumComponents())
      throw new IllegalArgumentException("Numbers of source Raster bands and source color space components do "
          + "not match");

    if (src.getHeight() != dst.getHeight() || src.getWidth() != dst.getWidth())
      throw new IllegalArgumentException("Size of Rasters do not match");

    if (dst.getNumBands() != dstCM.getNumComponents())
      throw new IllegalArgumentException(
          "Numbers of destination Raster bands and destination color space components do not match");
  }
}
