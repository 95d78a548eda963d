/*
 * Describes YCbCr image data with three 8-bit components and subsampled chroma. The constructor
 * hands fixed component widths and a derived scan stride to UncompressedDataRable, which validates
 * them and may reclassify the layout. Rendering passes the single stream and the subsampling
 * factors to YCCSubsampledRenderedImage.
 */
package com.belsatro.jadice.document.internal.model.renderable;

import com.belsatro.jadice.document.internal.model.cs.ColorSpaceYCbCr;
import com.belsatro.jadice.document.internal.render.j2d.rendered.YCCSubsampledRenderedImage;
import com.belsatro.jadice.document.io.SeekableInputStream;

import java.awt.Dimension;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.image.RenderedImage;

public class YCCSubsampledDataRable extends UncompressedDataRable {

  private final int hSubsampling;
  private final int vSubsampling;

  /**
   * The scan stride is width times both subsampling factors, e.g. width 100 with 2x2 subsampling
   * gives 400 data elements per scanline.
   */
  public YCCSubsampledDataRable(Dimension size, DataType dataType, SampleLayout sampleLayout,
      SeekableInputStream input, int hSubsampling, int vSubsampling) {
    // each YCC "pixel" (ignoring the subsampling above) has three components
    super(size, dataType, sampleLayout, null, new int[] { 8, 8, 8 },
        size.width * vSubsampling * hSubsampling, input, ColorSpaceYCbCr.INSTANCE,
        Transparency.OPAQUE, false);

    this.hSubsampling = hSubsampling;
    this.vSubsampling = vSubsampling;
  }

  @Override
  public Rable createSnapshot() {
    // The constructor runs again, so the parent re-derives the stride; the layout passed in is the
    // already reclassified one.
    return new YCCSubsampledDataRable(size, getDataType(), getSampleLayout(), input, hSubsampling,
        vSubsampling);
  }

  @Override
  public RenderedImage createRendering(RenderingHints hints) {
    // Only PIXEL_INTERLEAVED renders. PACKED_TIGHTLY_ROW_ALIGNED byte input arrives here as
    // PIXEL_INTERLEAVED because the parent reclassifies equal 8-bit widths; every other layout
    // throws below.
    switch (getSampleLayout()) {
      case PIXEL_INTERLEAVED: {
        switch (getDataType()) {
          case BYTE:
          case SHORT:
          case USHORT:
          case INT:
            return new YCCSubsampledRenderedImage(getStreams()[0], getSize(), getDataType(),
                hSubsampling, vSubsampling);
        }
        break;
      }
    }

    throw new UnsupportedOperationException(
        getSampleLayout() + " data of type " + getDataType() + " not yet supported");
  }
}
