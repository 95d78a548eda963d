/*
 * Fallback converter between arbitrary color spaces that transforms each pixel in floating point
 * through java.awt.color.ColorSpace. getQualification always returns BASIC, so any converter
 * reporting a higher qualification wins over it. convert first checks that the rasters and models
 * agree. It then derives per-band factors that map integer samples into the color space's
 * component range and back. Finally it runs one of two per-pixel loops: toSRGBLoop via
 * ColorSpace.toRGB when the destination is sRGB, otherwise genericLoop via CIEXYZ. Alpha, when
 * present, is the last band and is copied unscaled.
 */
package com.belsatro.jadice.document.internal.render.cs;

import com.belsatro.jadice.document.internal.Qualification;

import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.color.ColorSpace;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;

public class GenericColorSpaceConverter extends ColorSpaceConverter {
  /** {@inheritDoc} */
  @Override
  public Qualification getQualification(ColorModel srcColorModel, ColorModel dstColorModel, SampleModel srcSampleModel,
      SampleModel dstSampleModel) {
    /*
     * This implementation supports conversion between all types of color spaces and bit depths so it is a general fall-back
     * implementation with the lowest assured qualification.
     */
    return Qualification.BASIC;
  }

  /** {@inheritDoc} */
  public void convert(Raster srcRaster, ColorModel srcModel, WritableRaster dstRaster, ColorModel dstModel, RenderingHints hints) {
    final int srcMinX = srcRaster.getMinX();
    final int srcMinY = srcRaster.getMinY();

    // Source and destination must match in size and origin, because both loops read and write at
    // the same x, y coordinates.
    if ((srcRaster.getWidth() != dstRaster.getWidth()) || (srcRaster.getHeight() != dstRaster.getHeight()) || //
        (srcMinX != dstRaster.getMinX()) || (srcMinY != dstRaster.getMinY())) {
      throw new IllegalArgumentException("Raster format mismatch");
    }

    ColorSpace srcCS = srcModel.getColorSpace();
    ColorSpace dstCS = dstModel.getColorSpace();

    // ColorModel component counts include alpha, so these checks require an alpha band exactly
    // when the model has alpha.
    if (srcRaster.getNumBands() != srcModel.getNumComponents())
      throw new IllegalArgumentException("Numbers of source Raster bands and source color space components do not match");
    if ((srcRaster.getHeight() != dstRaster.getHeight()) || (srcRaster.getWidth() != dstRaster.getWidth()))
      throw new IllegalArgumentException("Size of Rasters do not match");
    if ((srcRaster.getMinX() != dstRaster.getMinX()) || (srcRaster.getMinY() != dstRaster.getMinY()))
      throw new IllegalArgumentException("Origins of Rasters do not match");
    if (dstRaster.getNumBands() != dstModel.getNumComponents())
      throw new IllegalArgumentException("Numbers of destination Raster bands and destination color space components do not match");
    // Matching transparency matters because both loops size and fill the destination alpha slot
    // from the source model's hasAlpha flag.
    if (srcModel.getTransparency() != dstModel.getTransparency())
      throw new IllegalArgumentException("Source and destination transperency models do not match");

    float[][] srcMinMax = getMinMaxValsFromColorSpaces(srcModel.getColorSpace());
    float[] srcMinVal = srcMinMax[0];
    float[] srcMaxVal = srcMinMax[1];

    float[][] dstMinMax = getMinMaxValsFromColorSpaces(dstModel.getColorSpace());
    float[] dstMinVal = dstMinMax[0];
    float[] dstMaxVal = dstMinMax[1];

    final SampleModel srcSampleModel = srcRaster.getSampleModel();
    final SampleModel dstSampleModel = dstRaster.getSampleModel();

    final int srcDataType = srcRaster.getTransferType();
    // Float and double samples are used as they stand, as values already in the color space's
    // component range.
    final boolean srcIsFloat = srcDataType == DataBuffer.TYPE_FLOAT || srcDataType == DataBuffer.TYPE_DOUBLE;
    final int dstDataType = dstRaster.getTransferType();
    final boolean dstIsFloat = dstDataType == DataBuffer.TYPE_FLOAT || dstDataType == DataBuffer.TYPE_DOUBLE;

    final int width = srcRaster.getWidth();
    final int height = srcRaster.getHeight();

    // A color model with alpha has an alpha band, which is taken to be the last band; all other
    // bands are color.
    final int srcBands = srcRaster.getNumBands() - (srcModel.hasAlpha() ? 1 : 0);
    // E.g. a four-band raster whose model has alpha gives 4 - 1 = 3 color bands.
    final int dstBands = dstRaster.getNumBands() - (dstModel.hasAlpha() ? 1 : 0);

    float[] srcScale = null;
    float[] dstScale = null;

    if (!srcIsFloat) {
      srcScale = new float[srcBands];
      for (int i = 0; i < srcBands; i += 1) {
        // Scale maps integer samples to component values: for an 8-bit band with range 0 to 1,
        // maxVal is 255 and the scale is 1/255, so sample 255 becomes 1.0. Short data is divided
        // by Short.MAX_VALUE, 32767, instead of by the sample-size maximum.
        float maxVal = (1 << srcSampleModel.getSampleSize(i)) - 1;
        srcScale[i] = (srcMaxVal[i] - srcMinVal[i]) / (srcDataType == DataBuffer.TYPE_SHORT ? Short.MAX_VALUE : maxVal);
      }
    }

    if (!dstIsFloat) {
      dstScale = new float[dstBands];
      for (int i = 0; i < dstBands; i += 1) {
        float maxVal = (1 << dstSampleModel.getSampleSize(i)) - 1;
        // Inverse factor: with range 0 to 1 and 8 bits it is 255, so a component of 0.5 becomes
        // 127.5 before the raster stores it.
        dstScale[i] = (dstDataType == DataBuffer.TYPE_SHORT ? Short.MAX_VALUE : maxVal) / (dstMaxVal[i] - dstMinVal[i]);
      }
    }

    // Exclusive loop bounds in the source's coordinates, which the destination shares.
    final int xBound = width + srcMinX;
    final int yBound = height + srcMinY;

    // An sRGB destination lets the loop use ColorSpace.toRGB directly instead of going through
    // CIEXYZ.
    if (dstModel.getColorSpace().isCS_sRGB()) {
      toSRGBLoop( //
          srcRaster, dstRaster, //
          srcMinX, srcMinY, //
          srcCS, dstCS, //
          srcMinVal, dstMinVal, //
          srcIsFloat, dstIsFloat, //
          srcBands, dstBands, //
          srcScale, dstScale, //
          xBound, yBound, //
          srcModel.hasAlpha());
    } else {
      genericLoop( //
          srcRaster, dstRaster, //
          srcMinX, srcMinY, //
          srcCS, dstCS, //
          srcMinVal, dstMinVal, //
          srcIsFloat, dstIsFloat, //
          srcBands, dstBands, //
          srcScale, dstScale, //
          xBound, yBound, //
          srcModel.hasAlpha());
    }
  }

  /**
   * Converts every pixel through CIEXYZ: read, scale the color bands into component range,
   * toCIEXYZ, fromCIEXYZ, rescale to sample range, write.
   */
  private void genericLoop( //
      Raster srcRaster, WritableRaster dstRaster, int sx, int sy, //
      ColorSpace srcSpace, ColorSpace dstSpace, //
      float[] srcMin, float[] dstMin, //
      boolean srcIsFloat, boolean dstIsFloat, //
      int srcBands, int dstBands, //
      float[] srcScale, float[] dstScale, //
      int xb, int yb, //
      boolean alpha) {
    int x, y;
    int pixelLen;
    float[] srcPixel;
    float[] cieCEL, dstPixel;

    pixelLen = srcBands + (alpha ? 1 : 0);

    srcPixel = new float[pixelLen];

    pixelLen = dstBands + (alpha ? 1 : 0);
    dstPixel = new float[pixelLen];

    for (y = sy; y < yb; y++) {
      for (x = sx; x < xb; x++) {
        srcRaster.getPixel(x, y, srcPixel);

        if (!srcIsFloat)
          for (int i = 0; i < srcBands; i++)
            srcPixel[i] = srcPixel[i] * srcScale[i] + srcMin[i];

        // Without alpha, the array returned by fromCIEXYZ replaces dstPixel, so its length is the
        // destination space's component count.
        if (!alpha) {
          cieCEL = srcSpace.toCIEXYZ(srcPixel);
          dstPixel = dstSpace.fromCIEXYZ(cieCEL);
        } else {
          // color components go into the buffer that has room for the alpha sample
          cieCEL = srcSpace.toCIEXYZ(srcPixel);
          // With alpha, the converted colors fill the first dstBands slots and the source alpha
          // sample, still unscaled, is appended last.
          System.arraycopy(dstSpace.fromCIEXYZ(cieCEL), 0, dstPixel, 0, dstBands);
          dstPixel[dstBands] = srcPixel[srcBands];
        }

        if (!dstIsFloat) {
          for (int i = 0; i < dstBands; i++)
            dstPixel[i] = (dstPixel[i] - dstMin[i]) * dstScale[i];
        }

        dstRaster.setPixel(x, y, dstPixel);
      }
    }
  }

  /**
   * Same pixel pipeline as genericLoop, but converts with the source space's toRGB, whose result
   * supplies the sRGB components.
   */
  private void toSRGBLoop( //
      Raster srcRaster, WritableRaster dstRaster, int sx, int sy, //
      ColorSpace srcSpace, ColorSpace dstSpace, //
      float[] srcMin, float[] dstMin, //
      boolean srcIsFloat, boolean dstIsFloat, //
      int srcBands, int dstBands, //
      float[] srcScale, float[] dstScale, //
      int xb, int yb, //
      boolean alpha) {
    int x, y;
    int pixelLen;
    float[] srcPixel;
    float[] dstPixel;

    pixelLen = (alpha ? srcBands + 1 : srcBands);
    srcPixel = new float[pixelLen];

    pixelLen = (alpha ? dstBands + 1 : dstBands);
    dstPixel = new float[pixelLen];

    for (y = sy; y < yb; y++) {
      for (x = sx; x < xb; x++) {
        srcRaster.getPixel(x, y, srcPixel);

        if (!srcIsFloat)
          for (int i = 0; i < srcBands; i++)
            srcPixel[i] = srcPixel[i] * srcScale[i] + srcMin[i];

        if (!alpha) {
          dstPixel = srcSpace.toRGB(srcPixel);
        } else {
          System.arraycopy(srcSpace.toRGB(srcPixel), 0, dstPixel, 0, dstBands);
          dstPixel[dstBands] = srcPixel[srcBands];
        }

        if (!dstIsFloat) {
          for (int i = 0; i < dstBands; i++)
            dstPixel[i] = (dstPixel[i] - dstMin[i]) * dstScale[i];
        }

        dstRaster.setPixel(x, y, dstPixel);
      }
    }
  }

  /**
   * Returns the space's per-component minimum and maximum as the pair {min, max}.
   */
  private float[][] getMinMaxValsFromColorSpaces(ColorSpace colorSpace) {
    int numComponents = colorSpace.getNumComponents();

    float[] minVal = new float[numComponents];
    float[] maxVal = new float[numComponents];

    for (int i = 0; i < numComponents; i++) {
      minVal[i] = colorSpace.getMinValue(i);
      maxVal[i] = colorSpace.getMaxValue(i);
    }

    return new float[][] { minVal, maxVal };
  }

}
