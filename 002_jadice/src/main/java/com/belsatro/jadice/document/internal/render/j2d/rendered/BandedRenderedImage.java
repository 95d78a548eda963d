/*
 * Reads rectangles of an uncompressed image whose bands are stored in separate seekable streams,
 * one stream per band. The constructor takes the band count from bitsPerComponent and builds a
 * ComponentColorModel. computeRect allocates a data buffer with one bank per band, then, band by
 * band, seeks to the start of each row and reads rect.width elements into that band's bank. Each
 * stream is locked while its rows are read, so that another user of the same stream cannot move it
 * between a seek and its read. The result is a banded raster with stride rect.width, placed at the
 * rectangle's origin.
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
import java.awt.image.BandedSampleModel;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferShort;
import java.awt.image.DataBufferUShort;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.io.IOException;

/**
 * Reads uncompressed samples stored band by band, one stream per band, one sample per data
 * element.
 */
public class BandedRenderedImage extends BaseRenderedImage {
  private final SeekableInputStream[] streams;
  private final int scanlineStride;
  private final UncompressedDataRable.DataType dataType;
  private final ColorModel colorModel;
  private final int numBands;

  /**
   * @param scanlineStride the data elements from one row to the next, the same in every band
   */
  public BandedRenderedImage(SeekableInputStream[] streams, Dimension size, int scanlineStride,
      int[] bitsPerComponent, ColorSpace cs, int transparency, boolean alphaPremultiplied,
      UncompressedDataRable.DataType dataType) {
    this.streams = streams;
    this.scanlineStride = scanlineStride;
    this.dataType = dataType;
    this.numBands = bitsPerComponent.length;
    setSize(size.width, size.height);

    // The model has alpha whenever transparency is not OPAQUE.
    colorModel = new ComponentColorModel(cs, bitsPerComponent, transparency != Transparency.OPAQUE, alphaPremultiplied,
        transparency, dataType.awtType);
  }

  @Override
  public ColorModel getColorModel() {
    return colorModel;
  }

  @Override
  public SampleModel getSampleModel() {
    // Describes the source layout: stride scanlineStride and every band offset 0, since the new
    // int array starts zero-filled.
    return new BandedSampleModel(dataType.awtType, getWidth(), getHeight(), scanlineStride, bankIndices(),
        new int[numBands]);
  }

  /**
   * Band i lies in bank i.
   */
  private int[] bankIndices() {
    final int[] banks = new int[numBands];
    for (int i = 0; i < numBands; i++) {
      banks[i] = i;
    }
    return banks;
  }

  @Override
  protected Raster computeRect(Rectangle rect) {
    // Elements per bank, one element per sample; a 100 by 20 rectangle gives 2000 elements in each
    // of numBands banks.
    final int size = rect.width * rect.height;
    final DataBuffer buffer;
    switch (dataType) {
      case BYTE:
        buffer = new DataBufferByte(size, numBands);
        break;
      case USHORT:
        buffer = new DataBufferUShort(size, numBands);
        break;
      case SHORT:
        buffer = new DataBufferShort(size, numBands);
        break;
      case INT:
        buffer = new DataBufferInt(size, numBands);
        break;
      default:
        throw new UnsupportedOperationException("Data type " + dataType + " is not supported");
    }

    try {
      for (int band = 0; band < numBands; band++) {
        final SeekableInputStream in = streams[band];
        synchronized (in) {
          for (int y = 0; y < rect.height; y++) {
            // Byte offset of the row's first sample. For rect.y 10, row y 2, stride 500, rect.x 30
            // and 2-byte elements, this is (12 * 500 + 30) * 2 = 12060. The long cast keeps large
            // offsets from overflowing int.
            in.seek(((long) (rect.y + y) * scanlineStride + rect.x) * dataType.bytesPerElement);
            // Rows are packed tightly in the bank, with rect.width elements per row.
            final int off = y * rect.width;
            switch (dataType) {
              case BYTE:
                // Short and int arrays are decoded element by element in the stream's byte order.
                in.readFully(((DataBufferByte) buffer).getData(band), off, rect.width);
                break;
              case USHORT:
                in.readFully(((DataBufferUShort) buffer).getData(band), off, rect.width);
                break;
              case SHORT:
                in.readFully(((DataBufferShort) buffer).getData(band), off, rect.width);
                break;
              // Only INT reaches here, since the first switch rejects any other type.
              default:
                in.readFully(((DataBufferInt) buffer).getData(band), off, rect.width);
            }
          }
        }
      }
    } catch (IOException e) {
      // I/O failures become an unchecked ImageRenderException.
      throw new ImageRenderException(RenderLogMessages.IRIF_RASTER_CREATE_ERROR, e);
    }

    // Stride rect.width matches the packed rows written above, and the location maps element 0 to
    // the rectangle's top-left pixel.
    return Raster.createWritableRaster(new BandedSampleModel(buffer.getDataType(), rect.width, rect.height, rect.width,
        bankIndices(), new int[numBands]), buffer, rect.getLocation());
  }
}
