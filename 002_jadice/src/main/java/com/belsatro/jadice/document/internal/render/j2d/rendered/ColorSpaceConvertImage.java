/*
 * Converts a source image into another color space tile by tile, producing 8-bit interleaved byte
 * pixels. The first constructor derives the destination color model from the target space and the
 * source's alpha, then looks up a ColorSpaceConverter for that pair of models. The second
 * constructor takes both ready made. computeRect fetches the matching source area and has the
 * converter fill a fresh destination raster, passing the stored rendering hints along.
 */
package com.belsatro.jadice.document.internal.render.j2d.rendered;

import com.belsatro.jadice.document.internal.render.cs.ColorSpaceConverter;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.log.qualified.QualifiedLogger;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.color.ColorSpace;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.RenderedImage;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;

public class ColorSpaceConvertImage extends PointFilteredImage {
  private final static QualifiedLogger log = LoggerFactory
      .getQualifiedLogger(ColorSpaceConvertImage.class);

  private final RenderingHints renderingHints;

  private final ColorModel destColorModel;

  private final ColorSpaceConverter converter;

  /**
   * Created at 1x1, so it carries the band layout rather than the image size.
   */
  private final SampleModel destSampleModel;

  public ColorSpaceConvertImage(RenderedImage src, ColorSpace cs,
      RenderingHints renderingHints) {
    super(src);
    
    this.renderingHints = renderingHints;
    final ColorModel colorModel = src.getColorModel();

    this.destColorModel = createDestColorModel(colorModel, cs);
    this.destSampleModel = destColorModel.createCompatibleSampleModel(1, 1);

    this.converter = ColorSpaceConverter.findConverter(
        getFirstSource().getSampleModel(), colorModel, destSampleModel,
        destColorModel);

    if (log.isDebugEnabled()) {
      log.debug("Converter from "
          + colorModel.getColorSpace().getClass().getSimpleName() + " to "
          + destColorModel.getColorSpace().getClass().getSimpleName() + ": "
          + converter.getClass().getSimpleName());
    }
  }

  public ColorSpaceConvertImage(RenderedImage src,
      ColorSpaceConverter converter, ColorModel destColorModel,
      RenderingHints renderingHints) {
    super(src);

    this.renderingHints = renderingHints;
    this.destColorModel = destColorModel;
    this.destSampleModel = destColorModel.createCompatibleSampleModel(1, 1);
    this.converter = converter;
  }

  private ColorModel createDestColorModel(ColorModel origCM,
      ColorSpace targetSpace) {
    // One band per target color component, plus one if the source has alpha: a CMYK target with an
    // alpha source gives five 8-bit bands.
    final int dstNumBands = targetSpace.getNumComponents()
        + (origCM.hasAlpha() ? 1 : 0);

    final int[] bits = new int[dstNumBands];

    for (int i = 0; i < dstNumBands; i++) {
      bits[i] = 8;
    }

    // Alpha, premultiplication and transparency follow the source model; only the space and the
    // sample size change.
    return new ComponentColorModel(targetSpace, bits, origCM.hasAlpha(),
        origCM.isAlphaPremultiplied(), origCM.getTransparency(),
        DataBuffer.TYPE_BYTE);
  }

  @Override
  public ColorModel getColorModel() {
    return destColorModel;
  }

  @Override
  public SampleModel getSampleModel() {
    return destSampleModel;
  }

  @Override
  protected Raster computeRect(Rectangle destRect) {
    final Raster srcRaster = getFirstSource().getData(destRect);
    final ColorModel srcColorModel = getFirstSource().getColorModel();

    // The destination raster has the same size and origin as the fetched source data, with one
    // byte band per component of the destination model.
    final WritableRaster destRaster = Raster.createInterleavedRaster(
        DataBuffer.TYPE_BYTE, srcRaster.getWidth(), srcRaster.getHeight(),
        destColorModel.getNumComponents(), new Point(srcRaster.getMinX(),
            srcRaster.getMinY()));

    converter.convert(srcRaster, srcColorModel, destRaster, destColorModel,
        renderingHints);

    return destRaster;
  }
}
