/*
 * Decodes uncompressed YCbCr data, stored as subsampled clusters in a seekable stream, into a
 * three-band interleaved raster. Each pixel gets its own Y value, and Cb and Cr are shared by all
 * pixels of a cluster. The constructor derives the cluster layout from the subsampling factors.
 * computeRect reads the clusters covering the requested region one cluster row at a time and
 * writes only the pixels inside the region. setSource lets a tiling pipeline point the image at
 * another stream and size.
 */
package com.belsatro.jadice.document.internal.render.j2d.rendered;

import com.belsatro.jadice.document.internal.model.cs.ColorSpaceYCbCr;
import com.belsatro.jadice.document.internal.model.renderable.UncompressedDataRable;
import com.belsatro.jadice.document.internal.render.RenderLogMessages;
import com.belsatro.jadice.document.internal.render.j2d.ImageRenderException;
import com.belsatro.jadice.document.io.SeekableInputStream;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Transparency;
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

/**
 * Three-band image with JPEG YCC color space and sub sampling.
 */
public class YCCSubsampledRenderedImage extends BaseRenderedImage
        implements SourceSettable {
  private static final int[] BAND_OFFSETS = new int[] { 0, 1, 2 };

  private SeekableInputStream input;

  private final ColorModel colorModel;

  private final UncompressedDataRable.DataType dataType;
  /**
   * Each cluster holds hSubsampling * vSubsampling Y bytes followed by one Cb and one Cr byte; for
   * example, 2x2 subsampling gives 4 + 2 = 6 bytes per cluster.
   */
  private final int clusterStride;
  /**
   * Bytes in one row of clusters, which covers vSubsampling pixel rows. Clusters per row round up,
   * so a width of 101 with hSubsampling 2 gives 51 clusters, which at 6 bytes each is 306 bytes.
   */
  private final int clusterRowStride;

  private final int hSubsampling;
  private final int vSubsampling;
  private final int clusterYcomponents;

  public YCCSubsampledRenderedImage(final SeekableInputStream input,
          final Dimension size, final UncompressedDataRable.DataType dataType,
          final int hSubsampling, final int vSubsampling) {
    this.input = input;
    this.dataType = dataType;
    this.hSubsampling = hSubsampling;
    this.vSubsampling = vSubsampling;

    setSize(size.width, size.height);

    this.clusterYcomponents = hSubsampling * vSubsampling;
    this.clusterStride = clusterYcomponents + 2;
    final int clustersPerRow = (size.width + hSubsampling - 1) / hSubsampling;
    this.clusterRowStride = clusterStride * clustersPerRow;

    this.colorModel = new ComponentColorModel(ColorSpaceYCbCr.INSTANCE,
            new int[] { dataType.bitsPerElement, dataType.bitsPerElement,
                dataType.bitsPerElement }, false, false, Transparency.OPAQUE,
            dataType.awtType);
  }

  private WritableRaster extractROI(final Rectangle roi) {
    // We're cropping to the roi. This is a little trickier, since we
    // have to get through some extra hoops.
    // FIXME solution is working but very dumb (and slow - we don't
    // have to access the stream in a scattered manner at all!!!)
    try {
      // Three interleaved samples per pixel, so a raster row is three times the region width.
      final int rasterWidth = 3 * roi.width;
      final WritableRaster raster = Raster.createInterleavedRaster(makeDataBuffer(rasterWidth, roi.height), roi.width, roi.height,
              rasterWidth, 3, BAND_OFFSETS, roi.getLocation());
      // The cluster range rounds outward so that partial clusters at the region edges are read;
      // for example, x 3, width 4 and hSubsampling 2 give clusters 1 to 3, which cover pixels 2 to
      // 7.
      final int startClusterX = roi.x / hSubsampling;
      final int endClusterX = (roi.x + roi.width + hSubsampling - 1)
              / hSubsampling;
      final int startClusterY = roi.y / vSubsampling;
      final int endClusterY = (roi.y + roi.height + vSubsampling - 1)
              / vSubsampling;
      // Byte offset of the first needed cluster: the whole cluster rows above it plus the clusters
      // to its left.
      int byteOffset = startClusterX * clusterStride + startClusterY
              * clusterRowStride;

      int planeOffset = 0;
      final byte[] clusterValues = new byte[clusterYcomponents];
      final int[] pixel = new int[3]; // Y, Cb, Cr
      synchronized (input) {
        for (int cy = startClusterY, py = startClusterY * vSubsampling; cy < endClusterY; cy++, py += vSubsampling, planeOffset += rasterWidth, byteOffset += clusterRowStride) {
          // Each cluster row starts with a fresh seek, because clusters to the left and right of
          // the region are skipped.
          input.seek(byteOffset);
          for (int cx = startClusterX, px = startClusterX * hSubsampling; cx < endClusterX; cx++, px += hSubsampling) {
            // The Y bytes come first, then Cb and Cr, read one byte each, which every pixel of the
            // cluster shares.
            input.readFully(clusterValues);
            pixel[1] = input.read(); // Cb
            pixel[2] = input.read(); // Cr
            int c = 0;
            // c walks the Y values row by row within the cluster and advances even for pixels
            // outside the region, so each later pixel still gets its own value.
            for (int y = 0; y < vSubsampling; y++) {
              final int ycur = py + y;
              for (int x = 0; x < hSubsampling; x++) {
                final int xcur = px + x;
                // Edge clusters cover pixels outside the region, and those pixels are dropped.
                if (xcur >= roi.x && xcur < roi.x + roi.width) {
                  if (ycur >= roi.y && ycur < roi.y + roi.height) {
                    pixel[0] = clusterValues[c];
                    // setPixel takes image coordinates because the raster was created at the
                    // region's location.
                    raster.setPixel(xcur, ycur, pixel);
                  }
                }
                c++;
              }
            }
          }
        }
      }
      return raster;
    } catch (final IOException e) {
      throw new ImageRenderException(
              RenderLogMessages.IRIF_RASTER_CREATE_ERROR, e);
    }
  }

  private DataBuffer makeDataBuffer(int rasterWidth, int height) {
    int size = rasterWidth * height;
    switch (dataType) {
      case BYTE:
        return new DataBufferByte(size, 1);
      case USHORT:
        return new DataBufferUShort(size, 1);
      case SHORT:
        return new DataBufferShort(size, 1);
      case INT:
        return new DataBufferInt(size, 1);
    }
    throw new UnsupportedOperationException("Data type " + dataType
            + " is not supported");
  }

  @Override
  public ColorModel getColorModel() {
    return colorModel;
  }

  @Override
  public SampleModel getSampleModel() {
    // A pixel stride of 3 with band offsets 0, 1, 2 gives one interleaved Y, Cb, Cr triple per
    // pixel.
    return new PixelInterleavedSampleModel(DataBuffer.TYPE_BYTE, getWidth(),
            getHeight(), 3, getWidth() * 3, BAND_OFFSETS);
  }

  @Override
  protected Raster computeRect(final Rectangle bounds) {
    return extractROI(bounds);
  }

  @Override
  public void setSource(final SeekableInputStream[] segments, final int width,
          final int height) {
    // Only the first segment becomes the new stream.
    this.input = segments[0];
    setSize(width, height);
  }
}
