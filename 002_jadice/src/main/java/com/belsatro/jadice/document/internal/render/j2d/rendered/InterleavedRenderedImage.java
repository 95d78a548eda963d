/*
 * Decodes rectangles of uncompressed pixel-interleaved samples directly from a seekable stream.
 * The stream holds rows of scanlineStride elements of the given data type, each pixel taking
 * pixelStride elements with its bands at bandOffsets. computeRect reads the whole image in one
 * pass when the full bounds are requested, and otherwise copies only the needed row segments into
 * a tightly packed buffer. Both paths lock the stream because they seek and read its shared
 * position, and setSource can swap in another stream and size.
 */
package com.belsatro.jadice.document.internal.render.j2d.rendered;

import com.belsatro.jadice.document.internal.model.renderable.UncompressedDataRable;
import com.belsatro.jadice.document.internal.render.RenderLogMessages;
import com.belsatro.jadice.document.internal.render.j2d.ImageRenderException;
import com.belsatro.jadice.document.io.SeekableInputStream;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferShort;
import java.awt.image.DataBufferUShort;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.io.IOException;

public class InterleavedRenderedImage extends BaseRenderedImage implements SourceSettable {

  private final UncompressedDataRable.DataType dataType;
  private final int[]                          bandOffsets;
  /**
   * Strides count array elements, not bytes, in the stream's layout.
   */
  private final int                            pixelStride;
  private final int                            scanlineStride;
  private SeekableInputStream                  input;
  private final ColorModel                     colorModel;

  public InterleavedRenderedImage(final SeekableInputStream input, final Dimension size, final int pixelStride,
      final int scanlineStride, final int[] bitsPerSample, final ColorSpace cs, final int transparency,
      final boolean alphaPremultiplied, final int[] bandOffsets, final UncompressedDataRable.DataType dataType) {

    this.input = input;
    this.scanlineStride = scanlineStride;
    this.pixelStride = pixelStride;
    this.bandOffsets = bandOffsets;
    this.dataType = dataType;

    setSize(size.width, size.height);

    // One sample per color component, plus one for alpha unless opaque; RGB with translucency
    // needs at least four bitsPerSample entries.
    int samplesPerPixel = cs.getNumComponents();
    if (transparency != Transparency.OPAQUE)
      samplesPerPixel++;
    if (bitsPerSample.length < samplesPerPixel)
      throw new IllegalArgumentException("Not enough components for the selected ColorSpace and transparency");

    colorModel = new ComponentColorModel(cs, bitsPerSample, transparency != Transparency.OPAQUE, alphaPremultiplied, transparency, dataType.awtType);
  }

  private WritableRaster extractROI(final Rectangle rect) {
    try {
      // Destination rows are packed without padding, so the raster's scanline stride is rowLen
      // rather than scanlineStride.
      final int rowLen = rect.width * pixelStride;
      final DataBuffer buffer = makeDataBuffer(rowLen, rect.height);

      // Element index of the rectangle's first sample in the stream; it advances by scanlineStride
      // for each row.
      int sourceOffset = rect.x * pixelStride + rect.y * scanlineStride;
      final int yEnd = rect.y + rect.height;
      int row = 0;
      synchronized (input) {
        for (int y = rect.y; y < yEnd; ++y) {
          // The seek position is in bytes, so the element offset is multiplied by the element
          // size; for USHORT, element 1000 lies at byte 2000.
          input.seek(sourceOffset * (DataBuffer.getDataTypeSize(dataType.awtType) / 8));
          switch (dataType) {
          case BYTE:
            final byte[] bdb = ((DataBufferByte) buffer).getData();
            input.readFully(bdb, row, rowLen);
            break;
          case USHORT:
            final short[] usdb = ((DataBufferUShort) buffer).getData();
            input.readFully(usdb, row, rowLen);
            break;
          case SHORT:
            final short[] sdb = ((DataBufferShort) buffer).getData();
            input.readFully(sdb, row, rowLen);
            break;
          case INT:
            final int[] idb = ((DataBufferInt) buffer).getData();
            input.readFully(idb, row, rowLen);
            break;
          }
          row += rowLen;
          sourceOffset += scanlineStride;
        }
      }
      // The raster is placed at the rectangle's location so its coordinates match the image's.
      return Raster.createInterleavedRaster(buffer, rect.width, rect.height, rowLen, pixelStride, bandOffsets,
                                            rect.getLocation());
    } catch (final IOException e) {
      throw new ImageRenderException(RenderLogMessages.IRIF_RASTER_CREATE_ERROR, e);
    }
  }

  private DataBuffer makeDataBuffer(final int rowLen, final int rows) {
    switch (dataType) {
    case BYTE:
      // A single bank holding all rows, sized in elements of the data type.
      return new DataBufferByte(rowLen * rows, 1);
    case USHORT:
      return new DataBufferUShort(rowLen * rows, 1);
    case SHORT:
      return new DataBufferShort(rowLen * rows, 1);
    case INT:
      return new DataBufferInt(rowLen * rows, 1);
    }
    // Reached only if dataType is none of the four handled cases.
    throw new UnsupportedOperationException("Data type " + dataType + " is not supported");
}

  private WritableRaster extractAll() {
    try {
      // The buffer holds height full stream rows, including any padding past the pixel data, and
      // is filled by one read from offset zero.
      final DataBuffer buffer = makeDataBuffer(scanlineStride, getHeight());
      synchronized (input) {
        input.seek(0);
        switch (dataType) {
        case BYTE:
          final byte[] bdb = ((DataBufferByte) buffer).getData();
          input.readFully(bdb, 0, bdb.length);
          break;
        case USHORT:
          final short[] usdb = ((DataBufferUShort) buffer).getData();
          input.readFully(usdb, 0, usdb.length);
          break;
        case SHORT:
          final short[] sdb = ((DataBufferShort) buffer).getData();
          input.readFully(sdb, 0, sdb.length);
          break;
        case INT:
          final int[] idb = ((DataBufferInt) buffer).getData();
          input.readFully(idb, 0, idb.length);
          break;
        }
      }
      return Raster.createInterleavedRaster(buffer, getWidth(), getHeight(), scanlineStride, pixelStride, bandOffsets, getBounds().getLocation());
    } catch (final IOException e) {
      throw new ImageRenderException(RenderLogMessages.IRIF_RASTER_CREATE_ERROR, e);
    }
  }

  @Override
  public ColorModel getColorModel() {
    return colorModel;
  }

  @Override
  public SampleModel getSampleModel() {
    // Built anew on each call from the stream's strides and band offsets.
    return new PixelInterleavedSampleModel(dataType.awtType, getWidth(), getHeight(), pixelStride, scanlineStride, bandOffsets);
  }

  @Override
  protected Raster computeRect(final Rectangle rect) {
    // Only an exact match of the full bounds takes the one-read path; any other rectangle is read
    // row by row.
    if (rect.equals(getBounds()))
      return extractAll();
    else
      return extractROI(rect);
  }

  @Override
  public void setSource(final SeekableInputStream[] in, final int width, final int height) {
    // Only the first stream is taken; the color model stays the one built in the constructor.
    input = in[0];
    setSize(width, height);
  }

}
