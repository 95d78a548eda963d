/*
 * Reads uncompressed pixels from a seekable stream and exposes them as a packed-pixel raster, with
 * each pixel packed into one element of a byte, short or int array. The constructor checks the
 * band masks against the color space and builds a DirectColorModel from them. computeRect reads
 * the whole stream in one pass for the full bounds, or seeks to each row of a sub-region and reads
 * it. Each seek-and-read sequence is synchronized on the stream, and setSource swaps the stream
 * and the size.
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
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferShort;
import java.awt.image.DataBufferUShort;
import java.awt.image.DirectColorModel;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.awt.image.SinglePixelPackedSampleModel;
import java.awt.image.WritableRaster;
import java.io.IOException;

public class SinglePixelPackedRenderedImage extends BaseRenderedImage {
  /**
   * Not final, so setSource can redirect the image to another stream; it is also the lock for
   * every seek-and-read sequence.
   */
  protected SeekableInputStream input;
  /**
   * Row length in elements, not bytes; extractROI multiplies it by the element size to get stream
   * offsets.
   */
  protected final int scanlineStride;
  /**
   * Masks in red, green, blue order, followed by alpha when the image is not opaque; the sample
   * model and every raster use these same masks.
   */
  protected final int[] bandMasks;
  protected final ColorModel colorModel;
  protected final UncompressedDataRable.DataType dataType;

  public SinglePixelPackedRenderedImage(final SeekableInputStream input,
          final Dimension size, final int scanlineStride, final int[] bandMasks,
          final ColorSpace colorSpace, final int transparency,
          final boolean isAlphaPremultiplied, final UncompressedDataRable.DataType dataType) {
    this.input = input;
    this.scanlineStride = scanlineStride;
    this.bandMasks = bandMasks;
    this.dataType = dataType;

    setSize(size.width, size.height);

    // Alpha needs a fourth mask, so a non-opaque 3-component image needs at least four entries in
    // bandMasks.
    int numBands = colorSpace.getNumComponents();
    if (transparency != Transparency.OPAQUE) {
      numBands++; // one more for alpha
    }
    if (bandMasks.length < numBands) {
      throw new IllegalArgumentException(
              "Not enough components for the selected ColorSpace and transparency");
    }
    if (colorSpace.getNumComponents() != 3) {
      throw new IllegalArgumentException(
              "Pixel packing does only support 3-component color");
    }

    // The alpha mask is bandMasks[3] only when transparency is not OPAQUE; otherwise 0 tells
    // DirectColorModel that there is no alpha.
    this.colorModel = new DirectColorModel(colorSpace, dataType.bitsPerElement,
            bandMasks[0], bandMasks[1], bandMasks[2], transparency != Transparency.OPAQUE
                    ? bandMasks[3]
                    : 0, isAlphaPremultiplied,
            dataType.awtType);
  }

  @Override
  public ColorModel getColorModel() {
    return colorModel;
  }

  @Override
  public SampleModel getSampleModel() {
    return new SinglePixelPackedSampleModel(dataType.awtType, getWidth(),
            getHeight(), scanlineStride, bandMasks);
  }

  @Override
  protected Raster computeRect(final Rectangle bounds) {
    // A request for exactly the full bounds is read in one sequential pass; any other request goes
    // through the row-by-row path.
    if (bounds.equals(getBounds())) {
      return extractAll();
    } else {
      return extractROI(bounds);
    }
  }

  private WritableRaster extractROI(final Rectangle roi) {
    // We're cropping to the roi. This is a little trickier, since we
    // have to get through some extra hoops.
    // FIXME solution is working but very dumb and slow - we don't
    // have to access the stream in a scattered manner at all!
    try {
      // The region's rows are packed tightly, so the destination row length is just the region
      // width.
      final int planeScanlineStride = roi.width;
      final DataBuffer dBuf = makeDataBuffer(planeScanlineStride);
      // Stream position of the region's first element. For example, a roi at x 10, y 2 with
      // scanlineStride 100 and 2 bytes per element gives (10 + 2 * 100) * 2 = 420, and each
      // following row is byteStride = 200 bytes further on.
      int byteOffset = (roi.x + roi.y * scanlineStride) * dataType.bytesPerElement;
      final int roiY = roi.y + roi.height;
      final int byteStride = scanlineStride * dataType.bytesPerElement;
      int planeOffset = 0;
      synchronized (input) {
        for (int y = roi.y; y < roiY; y++) {
          // Each row needs its own seek, because the stream bytes between the region's rows are
          // skipped.
          input.seek(byteOffset);
          switch (dataType) {
            case BYTE:
              final byte[] bBuf = ((DataBufferByte) dBuf).getData();
              input.readFully(bBuf, planeOffset, planeScanlineStride);
              break;
            case USHORT:
              final short[] usBuf = ((DataBufferUShort) dBuf).getData();
              input.readFully(usBuf, planeOffset, planeScanlineStride);
              break;
            case SHORT:
              final short[] sBuf = ((DataBufferShort) dBuf).getData();
              input.readFully(sBuf, planeOffset, planeScanlineStride);
              break;
            case INT:
              final int[] iBuf = ((DataBufferInt) dBuf).getData();
              input.readFully(iBuf, planeOffset, planeScanlineStride);
              break;
          }
          planeOffset += planeScanlineStride;
          byteOffset += byteStride;
        }
      }
      return Raster.createPackedRaster(dBuf, roi.width, roi.height,
              planeScanlineStride, bandMasks, roi.getLocation());
    } catch (final IOException e) {
      throw new ImageRenderException(
              RenderLogMessages.IRIF_RASTER_CREATE_ERROR, e);
    }
  }

  /**
   * Allocates a single bank of the array type matching dataType, sized to the given row length
   * times the full image height; any other type throws UnsupportedOperationException.
   */
  private DataBuffer makeDataBuffer(int planeScanlineStride) {
    final DataBuffer dBuf;
    switch (dataType) {
      case BYTE:
        dBuf = new DataBufferByte(planeScanlineStride * getHeight(), 1);
        break;
      case USHORT:
        dBuf = new DataBufferUShort(planeScanlineStride * getHeight(), 1);
        break;
      case SHORT:
        dBuf = new DataBufferShort(planeScanlineStride * getHeight(), 1);
        break;
      case INT:
        dBuf = new DataBufferInt(planeScanlineStride * getHeight(), 1);
        break;
      default:
        throw new UnsupportedOperationException("Data type " + dataType
                + " is not supported");
    }
    return dBuf;
  }

  private WritableRaster extractAll() {
    try {
      final DataBuffer dBuf = makeDataBuffer(scanlineStride);
      synchronized (input) {
        // The full image is read from stream position 0 as one contiguous block of scanlineStride
        // * height elements.
        input.seek(0);
        switch (dataType) {
          case BYTE:
            final byte[] bBuf = ((DataBufferByte) dBuf).getData();
            input.readFully(bBuf, 0, bBuf.length);
            break;
          case USHORT:
            final short[] usBuf = ((DataBufferUShort) dBuf).getData();
            input.readFully(usBuf, 0, usBuf.length);
            break;
          case SHORT:
            final short[] sBuf = ((DataBufferShort) dBuf).getData();
            input.readFully(sBuf, 0, sBuf.length);
            break;
          case INT:
            final int[] iBuf = ((DataBufferInt) dBuf).getData();
            input.readFully(iBuf, 0, iBuf.length);
            break;
        }
      }
      return Raster.createPackedRaster(dBuf, getWidth(), getHeight(),
              scanlineStride, bandMasks, getBounds().getLocation());
    } catch (final IOException e) {
      throw new ImageRenderException(
              RenderLogMessages.IRIF_RASTER_CREATE_ERROR, e);
    }
  }

  /**
   * Replaces the stream and the image size only; scanlineStride, the masks and the color model
   * stay as they were, so the new data must have the same layout.
   */
  public void setSource(final SeekableInputStream input, final int width,
          final int height) {
    this.input = input;
    setSize(width, height);
  }
}
