/*
 * Converts between ICC-based color spaces with java.awt's ColorConvertOp. Each side may be an
 * ICC_ColorSpace or a ColorSpaceICCBased, and the latter is reduced to a built-in ICC space via
 * toBuiltinColorSpace. getQualification returns GOOD for such pairs and NONE otherwise. convert
 * obtains the op from the inherited cache and expands indexed sources into direct pixels. When
 * either side has alpha it filters BufferedImages whose color models are rebuilt around the
 * unwrapped spaces; otherwise it filters the plain rasters.
 */
package com.belsatro.jadice.document.internal.render.cs;

import com.belsatro.jadice.document.JadiceRuntimeException;
import com.belsatro.jadice.document.internal.Qualification;
import com.belsatro.jadice.document.internal.model.cs.ColorLogMessages;
import com.belsatro.jadice.document.internal.model.cs.ColorSpaceICCBased;
import com.belsatro.jadice.document.internal.render.ColorRenderSettings;

import java.awt.RenderingHints;
import java.awt.color.ColorSpace;
import java.awt.color.ICC_ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorConvertOp;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DirectColorModel;
import java.awt.image.IndexColorModel;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.io.IOException;

/**
 * {@link ColorSpaceConverter} implementation using Java's internal color management module through {@link ColorConvertOp}.
 * Handles conversions between ICC based color spaces.
 */
public class JDKCMMBasedColorSpaceConverter extends ColorConvertOpBasedConverter {

  /** {@inheritDoc} */
  @Override
  public Qualification getQualification(ColorModel srcColorModel, ColorModel dstColorModel, SampleModel srcSampleModel,
      SampleModel dstSampleModel) {
    ColorSpace srcColorSpace = srcColorModel.getColorSpace();
    ColorSpace dstColorSpace = dstColorModel.getColorSpace();

    if (((srcColorSpace instanceof ICC_ColorSpace) || (srcColorSpace instanceof ColorSpaceICCBased)) //
        && ((dstColorSpace instanceof ICC_ColorSpace) || (dstColorSpace instanceof ColorSpaceICCBased))) {
      return Qualification.GOOD;
    }

    return Qualification.NONE;
  }

  /** {@inheritDoc} */
  @Override
  public void convert(Raster srcRaster, ColorModel srcModel, WritableRaster dstRaster, ColorModel dstModel, RenderingHints hints) {
    try {
      // The op is cached by both spaces and the render settings, and createColorConvertOp builds
      // it on a miss.
      ColorConvertOp cco = getConversionOp( //
          srcModel.getColorSpace(), //
          dstModel.getColorSpace(), //
          hints);

      // expand indexed pixels into a direct color raster before converting
      if (srcModel instanceof IndexColorModel) {
        IndexColorModel indexColorModel = (IndexColorModel) srcModel;

        // The indexed raster is expanded into an image with a direct color model, whose raster
        // starts at 0,0 whatever the source origin was.
        BufferedImage tempBufferedImage = indexColorModel.convertToIntDiscrete(srcRaster, false);

        // create a proper raster
        WritableRaster writableRaster = tempBufferedImage.getRaster();

        // get the raster's colormodel
        srcModel = tempBufferedImage.getColorModel();

        // keep the origin of the source raster
        if ((srcRaster.getMinX() != 0) || (srcRaster.getMinY() != 0)) {
          // A translated child restores the original origin so the rest of the conversion sees the
          // same coordinates.
          srcRaster = writableRaster.createTranslatedChild(srcRaster.getMinX(), srcRaster.getMinY());
        } else {
          srcRaster = writableRaster;
        }
      }

      // with alpha involved, convert via images instead of plain rasters
      if (srcModel.hasAlpha() || dstModel.hasAlpha()) {
        // Converting images lets ColorConvertOp handle the alpha band apart from the color bands;
        // here the source raster must be writable, or the cast fails.
        BufferedImage srcBufferedImage = new BufferedImage(//
            createUnwrappedColorModel(srcModel), //
            (WritableRaster) srcRaster, //
            false, //
            null);

        BufferedImage dstBufferedImage = new BufferedImage(//
            createUnwrappedColorModel(dstModel), //
            dstRaster, //
            false, //
            null);

        cco.filter(srcBufferedImage, dstBufferedImage);
      } else {
        cco.filter(srcRaster, dstRaster);
      }
    } catch (IOException ioException) {
      throw new JadiceRuntimeException(ColorLogMessages.IO_EXCEPTION, ioException);
    }
  }

  /**
   * Rebuilds a ComponentColorModel or DirectColorModel around the unwrapped ICC space with an
   * otherwise identical layout; other model types are returned unchanged.
   */
  private ColorModel createUnwrappedColorModel(ColorModel colorModel) {
    ColorSpace colorSpace = colorModel.getColorSpace();
    ColorSpace unwrappedColorSpace = unwrapColorSpace(colorSpace);

    // The space is already an ICC_ColorSpace, so the model is used as it is.
    if (colorSpace == unwrappedColorSpace)
      return colorModel;

    if (colorModel instanceof ComponentColorModel) {
      ComponentColorModel componentColorModel = (ComponentColorModel) colorModel;

      return new ComponentColorModel( //
          unwrappedColorSpace, //
          componentColorModel.getComponentSize(), //
          componentColorModel.hasAlpha(), //
          componentColorModel.isAlphaPremultiplied(), //
          componentColorModel.getTransparency(), //
          componentColorModel.getTransferType());

    }

    if (colorModel instanceof DirectColorModel) {
      DirectColorModel directColorModel = (DirectColorModel) colorModel;

      return new DirectColorModel( //
          unwrappedColorSpace, //
          directColorModel.getPixelSize(), //
          directColorModel.getRedMask(), //
          directColorModel.getGreenMask(), //
          directColorModel.getBlueMask(), //
          directColorModel.getAlphaMask(), //
          directColorModel.isAlphaPremultiplied(), //
          directColorModel.getTransferType());
    }

    return colorModel;
  }

  /** {@inheritDoc} */
  protected ColorConvertOp createColorConvertOp(ColorSpace srcColorSpace, ColorSpace dstColorSpace, ColorRenderSettings settings,
      RenderingHints hints) {
    ColorSpace wrSrcCS = unwrapColorSpace(srcColorSpace);
    ColorSpace wrDstCS = unwrapColorSpace(dstColorSpace);

    // Both spaces are unwrapped first, so ColorConvertOp is built from built-in ICC spaces.
    return new ColorConvertOp(wrSrcCS, wrDstCS, hints);
  }

  private ColorSpace unwrapColorSpace(ColorSpace colorSpace) {
    // A non-ICC space is assumed to be ColorSpaceICCBased; any other type throws
    // ClassCastException.
    if (!(colorSpace instanceof ICC_ColorSpace)) {
      ColorSpaceICCBased jadiceColorSpace = (ColorSpaceICCBased) colorSpace;
      colorSpace = jadiceColorSpace.toBuiltinColorSpace();
    }

    return colorSpace;
  }

}
