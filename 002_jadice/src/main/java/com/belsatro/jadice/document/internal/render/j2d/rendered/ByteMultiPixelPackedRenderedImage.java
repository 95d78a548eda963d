package com.belsatro.jadice.document.internal.render.j2d.rendered;

import com.belsatro.jadice.document.internal.render.RenderLogMessages;
import com.belsatro.jadice.document.internal.render.j2d.ImageRenderException;
import com.belsatro.jadice.document.io.SeekableInputStream;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.color.ColorSpace;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.IndexColorModel;
import java.awt.image.MultiPixelPackedSampleModel;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.io.IOException;

/**
 * A single band image with 1, 2, 4 or 8 bits per pixel, packed into bytes with the leftmost pixel
 * in the high bits, read row by row from a stream. The levels map linearly onto the component
 * range of a one-component color space.
 */
public class ByteMultiPixelPackedRenderedImage extends BaseRenderedImage {
  private final SeekableInputStream input;
  private final int scanlineStride;
  private final int bitsPerPixel;
  private final ColorModel colorModel;

  /**
   * @param scanlineStride the bytes from one row to the next
   */
  public ByteMultiPixelPackedRenderedImage(SeekableInputStream input, Dimension size, int scanlineStride,
      int bitsPerPixel, ColorSpace colorSpace) {
    this(input, size, scanlineStride, bitsPerPixel, createColorModel(bitsPerPixel, colorSpace));
  }

  protected ByteMultiPixelPackedRenderedImage(SeekableInputStream input, Dimension size, int scanlineStride,
      int bitsPerPixel, ColorModel colorModel) {
    this.input = input;
    this.scanlineStride = scanlineStride;
    this.bitsPerPixel = bitsPerPixel;
    this.colorModel = colorModel;
    setSize(size.width, size.height);
  }

  private static ColorModel createColorModel(int bitsPerPixel, ColorSpace cs) {
    final int n = 1 << bitsPerPixel;
    final byte[] r = new byte[n];
    final byte[] g = new byte[n];
    final byte[] b = new byte[n];
    for (int i = 0; i < n; i++) {
      final float v = cs.getMinValue(0) + (cs.getMaxValue(0) - cs.getMinValue(0)) * i / (n - 1);
      final float[] rgb = cs.toRGB(new float[]{v});
      r[i] = (byte) Math.round(rgb[0] * 255);
      g[i] = (byte) Math.round(rgb[1] * 255);
      b[i] = (byte) Math.round(rgb[2] * 255);
    }
    return new IndexColorModel(bitsPerPixel, n, r, g, b);
  }

  @Override
  public ColorModel getColorModel() {
    return colorModel;
  }

  @Override
  public SampleModel getSampleModel() {
    return new MultiPixelPackedSampleModel(DataBuffer.TYPE_BYTE, getWidth(), getHeight(), bitsPerPixel, scanlineStride, 0);
  }

  /**
   * Reads the whole rows of the rectangle and returns the part the rectangle covers.
   */
  @Override
  protected Raster computeRect(Rectangle rect) {
    final byte[] data = new byte[scanlineStride * rect.height];
    try {
      synchronized (input) {
        input.seek((long) rect.y * scanlineStride);
        // the last row may be shorter than the stride
        for (int off = 0, n = 0; off < data.length && n >= 0; off += n) {
          n = input.read(data, off, data.length - off);
        }
      }
    } catch (IOException e) {
      throw new ImageRenderException(RenderLogMessages.IRIF_RASTER_CREATE_ERROR, e);
    }
    final Raster rows = Raster.createWritableRaster(
        new MultiPixelPackedSampleModel(DataBuffer.TYPE_BYTE, getWidth(), rect.height, bitsPerPixel, scanlineStride, 0),
        new DataBufferByte(data, data.length), new Point(getMinX(), rect.y));
    return rows.createChild(rect.x, rect.y, rect.width, rect.height, rect.x, rect.y, null);
  }
}
