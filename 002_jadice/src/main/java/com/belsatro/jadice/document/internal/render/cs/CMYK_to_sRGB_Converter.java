package com.belsatro.jadice.document.internal.render.cs;

import com.belsatro.jadice.document.internal.Qualification;
import com.belsatro.jadice.document.internal.model.cs.ColorSpaceDeviceCMYK;
import com.belsatro.jadice.document.internal.model.cs.ColorSpaceICCBased;
import com.belsatro.jadice.document.internal.model.cs.JadiceColorSpace;
import com.belsatro.jadice.document.internal.model.cs.JadiceColorSpace.Type;
import com.belsatro.jadice.document.internal.render.ColorRenderSettings;
import com.belsatro.util.log.Logger;
import com.belsatro.util.log.LoggerFactory;

import java.awt.RenderingHints;
import java.awt.color.ColorSpace;
import java.awt.color.ICC_ColorSpace;
import java.awt.color.ICC_Profile;
import java.awt.image.ColorConvertOp;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.PixelInterleavedSampleModel;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.io.IOException;
import java.io.InputStream;

/**
 * Specialized converter for converting CMYK images with optional Alpha to sRGB
 * (including Alpha).
 */
public class CMYK_to_sRGB_Converter extends ColorConvertOpBasedConverter {

  // FIXME this should be configurable by preferences
  private static final String DEFAULT_ICC_PROFILE_NAME = "/com/belsatro/jadice/document/internal/render/Fogra27L.icm";

  private static final Logger LOGGER = LoggerFactory
      .getLogger(CMYK_to_sRGB_Converter.class);

  /**
   * Accepts DeviceCMYK sources, or ICCBased sources whose effective space is DeviceCMYK,
   * converting to sRGB with equal transfer types. Byte data interleaved on both sides rates BEST,
   * anything else BETTER.
   */
  @Override
  public Qualification getQualification(ColorModel srcCM,
      ColorModel dstColorModel, SampleModel srcSampleModel,
      SampleModel dstSampleModel)
  {
    // source must be CMYK with optional ALPHA
    final ColorSpace csSrc = srcCM.getColorSpace();

    // only Jadice color spaces are supported
    if (!(csSrc instanceof JadiceColorSpace))
      return Qualification.NONE;

    // treat DeviceCMYK and ICCBased with an effective DeviceCMYK space as CMYK
    final JadiceColorSpace jcs = (JadiceColorSpace) csSrc;

    final Type srcType = jcs.getJadiceType();

    if (srcType != Type.DeviceCMYK)
    {
      if (srcType != Type.ICCBased)
        return Qualification.NONE;

      // .. we got ICCBasedCS with an alternate of DeviceCMYK?
      if (!(((ColorSpaceICCBased) jcs).getEffectiveColorSpace() instanceof ColorSpaceDeviceCMYK))
        return Qualification.NONE;
    }

    // destination must be sRGB (optional ALPHA)
    if (!dstColorModel.getColorSpace().isCS_sRGB())
      return Qualification.NONE;

    // transfer type must match
    if (srcCM.getTransferType() != dstColorModel.getTransferType())
      return Qualification.NONE;

    // in the best case both the source and the destination sample models store
    // the bands interleaved
    if (srcSampleModel instanceof PixelInterleavedSampleModel
        && dstSampleModel instanceof PixelInterleavedSampleModel
        && srcCM.getTransferType() == DataBuffer.TYPE_BYTE)
      return Qualification.BEST;

    
    return Qualification.BETTER;
  }

  @Override
  public void convert(final Raster srcRaster, final ColorModel srcColorModel,
      final WritableRaster dstRaster, final ColorModel dstColorModel,
      final RenderingHints hints)
  {
    // Sizes, origins and band counts are checked first, because the loops below index both rasters
    // with the same coordinates.
    validateRasters(srcRaster, srcColorModel, dstRaster, dstColorModel);

    // not strictly necessary but ensures that the ColorConvertOp does not throw
    // exceptions
    if (srcColorModel.getTransferType() != dstColorModel.getTransferType())
      throw new IllegalArgumentException("Transfer types do not match");


    try
    {

      ColorConvertOp convertOp = getConversionOp(
          srcColorModel.getColorSpace(), dstColorModel.getColorSpace(), hints);
      // Any exception from the ICC path, including a failure to load the profile, falls back to
      // the formula-based conversion below.
      convertOp.filter(srcRaster, dstRaster);
    }
    catch (Exception e)
    {
      LOGGER
          .warn("Failed to convert from CMYK to sRGB using ICC conversion. Falling back to naive old method.");

      final SampleModel srcSampleModel = srcRaster.getSampleModel();
      final SampleModel dstSampleModel = dstRaster.getSampleModel();

      // perform CMYK conversion
      // if both rasters have bytes stored interleaved and if the src access is
      // within the bounds of the src buffer then avoid getDataElements calls
      if (isSafeToUseOptimizedAccess(srcRaster)
          && srcSampleModel instanceof PixelInterleavedSampleModel
          && dstSampleModel instanceof PixelInterleavedSampleModel
          && srcRaster.getTransferType() == DataBuffer.TYPE_BYTE)
        interleavedBytesLoop(srcRaster, dstRaster);
      else
        genericLoop(srcRaster, dstRaster);

      // copy the alpha band as is
      if (srcColorModel.hasAlpha() && dstColorModel.hasAlpha())
        copyAlphaChannel(srcRaster, dstRaster);
    }
  }

  /**
   * Create a <code>ColorConvertOp</code> that converts between the source and
   * destination <code>ColorSpace</code>s.<br/>
   * <br/>
   * The CMYK profile is taken from the {@link ColorRenderSettings} if they
   * supply one; otherwise the default CMYK profile is used.
   * 
   * @param srcCS
   *          source <code>ColorSpace</code>
   * @param dstCS
   *          destination <code>ColorSpace</code>
   * @param csr
   *          the <code>ColorRenderSettings</code>, may be <code>null</code>
   * @param hints
   *          the <code>RenderingHints</code> provided by the controller
   * @return the <code>ColorConvertOp</code> used for colorspace conversion
   */
  @Override
  protected ColorConvertOp createColorConvertOp(ColorSpace srcCS,
      ColorSpace dstCS, ColorRenderSettings csr, RenderingHints hints)
          throws IOException
  {
    // A CMYK device profile from the render settings replaces the bundled default.
    ICC_Profile cmykProfile = getDefaultCMYKProfile();

    if (null != csr)
    {
      final ICC_Profile candidate = csr.getDeviceProfile(Type.DeviceCMYK);
      if (null != candidate)
        cmykProfile = candidate;
    }

    final ICC_Profile sRGBProfile = ICC_Profile
        .getInstance(ColorSpace.CS_sRGB);

    // The op converts through the profile pair CMYK first, then sRGB; the order sets the direction
    // of the conversion.
    return new ColorConvertOp(new ICC_Profile[] { cmykProfile, sRGBProfile },
        hints);
  }

  /** Cached instance - load on demand. */
  private static ICC_Profile defaultCMYKProfile;

  /**
   * Loads the bundled default CMYK profile on first use; without it, the built-in profile of
   * DeviceCMYK is used.
   */
  private ICC_Profile getDefaultCMYKProfile() throws IOException
  {
    // Loaded once and kept in a static field, so all converter instances share one default
    // profile.
    if (null == defaultCMYKProfile) {
      final InputStream bundled = getClass().getResourceAsStream(DEFAULT_ICC_PROFILE_NAME);
      try {
        defaultCMYKProfile = null != bundled ? ICC_Profile.getInstance(bundled)
            : ((ICC_ColorSpace) ColorSpaceDeviceCMYK.INSTANCE.toBuiltinColorSpace()).getProfile();
      } finally {
        if (null != bundled)
          bundled.close();
      }
    }
    return defaultCMYKProfile;
  }

  /**
   * Loop optimized for the case where both the source and the destination store
   * the samples as bytes interleaved.
   */
  private void interleavedBytesLoop(final Raster srcRaster,
      final WritableRaster dstRaster)
  {
    // Reads C, M, Y and K at the first four band offsets of each pixel. The indices start at the
    // raster's first pixel in the data arrays and advance by pixel stride within a row and by
    // scanline stride between rows. Alpha is left untouched here.
    final PixelInterleavedSampleModel srcSampleModel = (PixelInterleavedSampleModel) srcRaster
        .getSampleModel();
    final PixelInterleavedSampleModel dstSampleModel = (PixelInterleavedSampleModel) dstRaster
        .getSampleModel();

    final byte[] srcData = ((DataBufferByte) srcRaster.getDataBuffer())
        .getData();
    final byte[] dstData = ((DataBufferByte) dstRaster.getDataBuffer())
        .getData();

    final int width = srcRaster.getWidth();
    final int height = srcRaster.getHeight();

    final int srcSs = srcSampleModel.getScanlineStride();
    final int srcPs = srcSampleModel.getPixelStride();
    final int[] srcBo = srcSampleModel.getBandOffsets();
    int srcRo = firstPixelIndex(srcRaster, srcSs, srcPs);

    final int dstSs = dstSampleModel.getScanlineStride();
    final int dstPs = dstSampleModel.getPixelStride();
    final int[] dstBo = dstSampleModel.getBandOffsets();
    int dstRo = firstPixelIndex(dstRaster, dstSs, dstPs);

    for (int y = 0; y < height; y++)
    {

      int srcIdx = srcRo;
      int dstIdx = dstRo;

      for (int x = 0; x < width; x++)
      {

        // get CMYK normalized
        final float c = (srcData[srcIdx + srcBo[0]] & 0xFF) / 255f;
        final float m = (srcData[srcIdx + srcBo[1]] & 0xFF) / 255f;
        final float y_ = (srcData[srcIdx + srcBo[2]] & 0xFF) / 255f;
        // K is kept on the 0 to 255 scale while C, M and Y are normalized. As a result, r = 255 -
        // (c * (255 - k) + k). For example, C byte 102 (0.4) with k = 51 gives 0.4 * 204 + 51 =
        // 132.6, truncated to 132, so r = 123. With k = 255, r is always 0.
        final float k = srcData[srcIdx + srcBo[3]] & 0xFF;

        final float kComplement = 255f - k;

        final int r = 255 - ((int) (c * kComplement + k));
        final int g = 255 - ((int) (m * kComplement + k));
        final int b = 255 - ((int) (y_ * kComplement + k));

        // clamp to [0, 255]
        dstData[dstIdx + dstBo[0]] = (byte) (r < 0 ? 0 : r > 255 ? 255 : r);
        dstData[dstIdx + dstBo[1]] = (byte) (g < 0 ? 0 : g > 255 ? 255 : g);
        dstData[dstIdx + dstBo[2]] = (byte) (b < 0 ? 0 : b > 255 ? 255 : b);

        srcIdx += srcPs;
        dstIdx += dstPs;
      }

      srcRo += srcSs;
      dstRo += dstSs;
    }
  }

  /**
   * Generic converter for arbitrary Raster formats.
   */
  private void genericLoop(final Raster srcRaster,
      final WritableRaster dstRaster)
  {
    // The generic paths work on rows via getDataElements. Only byte and short transfer types are
    // supported; any other type throws IllegalArgumentException.
    final int width = srcRaster.getWidth();
    final int height = srcRaster.getHeight();
    final int minX = srcRaster.getMinX();
    final int minY = srcRaster.getMinY();
    final int srcElements = srcRaster.getNumDataElements();
    final int dstElements = dstRaster.getNumDataElements();

    switch (srcRaster.getTransferType())
    {
      case DataBuffer.TYPE_BYTE:
        genericByteLoop(srcRaster, dstRaster, width, height, minX, minY,
            srcElements, dstElements);
        break;
      case DataBuffer.TYPE_USHORT:
      case DataBuffer.TYPE_SHORT:
        genericShortLoop(srcRaster, dstRaster, width, height, minX, minY,
            srcElements, dstElements);
        break;
      default:
        throw new IllegalArgumentException("Transfer type "
            + srcRaster.getTransferType() + " is not supported");
    }
  }

  private void genericShortLoop(final Raster srcRaster,
      final WritableRaster dstRaster, final int width, final int height,
      final int minX, final int minY, final int srcElements,
      final int dstElements)
  {
    // iterate line-wise
    final int maxY = minY + height;

    // The row buffers hold width pixels of srcElements or dstElements entries. The source needs at
    // least four entries per pixel and the destination at least three.
    final short[] srcData = new short[width * srcElements];
    final short[] dstData = new short[width * dstElements];

    for (int y = minY; y < maxY; y++)
    {
      srcRaster.getDataElements(minX, y, width, 1, srcData);

      int srcIdx = 0;
      int dstIdx = 0;

      while (srcIdx < srcData.length)
      {

        // get CMYK normalized - note this relies in the type
        // of the parameter
        final float c = (srcData[srcIdx] & 0xFFFF) / 65535f;
        final float m = (srcData[srcIdx + 1] & 0xFFFF) / 65535f;
        final float y_ = (srcData[srcIdx + 2] & 0xFFFF) / 65535f;
        final float k = srcData[srcIdx + 3] & 0xFFFF;

        final float kComplement = 65535f - k;

        // Same formula as the byte case, on the 0 to 65535 scale. For example, c = 0 with k = 0
        // gives r = 65535.
        final int r = 65535 - ((int) (c * kComplement + k));
        final int g = 65535 - ((int) (m * kComplement + k));
        final int b = 65535 - ((int) (y_ * kComplement + k));

        // clamp to [0, 65535]
        dstData[dstIdx] = (short) (r < 0 ? 0 : r > 65535 ? 65535 : r);
        dstData[dstIdx + 1] = (short) (g < 0 ? 0 : g > 65535 ? 65535 : g);
        dstData[dstIdx + 2] = (short) (b < 0 ? 0 : b > 65535 ? 65535 : b);

        srcIdx += srcElements;
        dstIdx += dstElements;
      }

      dstRaster.setDataElements(minX, y, width, 1, dstData);
    }
  }

  private void genericByteLoop(final Raster srcRaster,
      final WritableRaster dstRaster, final int width, final int height,
      final int minX, final int minY, final int srcElements,
      final int dstElements)
  {
    // iterate line-wise
    final int maxY = minY + height;

    // The row buffers are allocated once and reused for every row, and the loop covers all width
    // pixels of each row.
    final byte[] srcData = new byte[width * srcElements];
    final byte[] dstData = new byte[width * dstElements];

    for (int y = minY; y < maxY; y++)
    {
      srcRaster.getDataElements(minX, y, width, 1, srcData);

      int srcIdx = 0;
      int dstIdx = 0;

      while (srcIdx < srcData.length)
      {

        // get CMYK normalized - note this relies in the type
        // of the parameter
        final float c = (srcData[srcIdx] & 0xFF) / 255f;
        final float m = (srcData[srcIdx + 1] & 0xFF) / 255f;
        final float y_ = (srcData[srcIdx + 2] & 0xFF) / 255f;
        final float k = srcData[srcIdx + 3] & 0xFF;

        final float kComplement = 255f - k;

        final int r = 255 - ((int) (c * kComplement + k));
        final int g = 255 - ((int) (m * kComplement + k));
        final int b = 255 - ((int) (y_ * kComplement + k));

        // clamp to [0, 255]
        dstData[dstIdx] = (byte) (r < 0 ? 0 : r > 255 ? 255 : r);
        dstData[dstIdx + 1] = (byte) (g < 0 ? 0 : g > 255 ? 255 : g);
        dstData[dstIdx + 2] = (byte) (b < 0 ? 0 : b > 255 ? 255 : b);

        srcIdx += srcElements;
        dstIdx += dstElements;
      }

      dstRaster.setDataElements(minX, y, width, 1, dstData);
    }
  }

  private void copyAlphaChannel(final Raster srcRaster,
      final WritableRaster dstRaster)
  {

    // Alpha is taken to be the last band of both rasters. The sample buffer is allocated by the
    // first getSamples call and reused for the remaining rows.
    final int minX = srcRaster.getMinX();
    final int minY = srcRaster.getMinY();
    final int maxY = minY + srcRaster.getHeight();
    int[] alphaData = null;

    final int width = srcRaster.getWidth();
    final int srcAlphaBandIndex = srcRaster.getNumBands() - 1;
    final int dstAlphaBandIndex = dstRaster.getNumBands() - 1;

    for (int y = minY; y < maxY; y++)
    {
      alphaData = srcRaster.getSamples(minX, y, width, 1, srcAlphaBandIndex,
          alphaData);
      dstRaster.setSamples(minX, y, width, 1, dstAlphaBandIndex, alphaData);
    }
  }

  private void validateRasters(final Raster src,
      final ColorModel srcColorModel, final WritableRaster dst,
      final ColorModel dstColorModel)
  {
    // Equal size and equal origin let the conversion loops use the same x and y for both rasters.
    if (src.getWidth() != dst.getWidth() || src.getHeight() != dst.getHeight())
      throw new IllegalArgumentException("Raster sizes do not match");

    if (src.getMinX() != dst.getMinX() || src.getMinY() != dst.getMinY())
      throw new IllegalArgumentException("Origins of Rasters do not match");

    // Band counts must equal the color model's component counts, which include alpha when the
    // model has one.
    if (src.getNumBands() != srcColorModel.getNumComponents())
      throw new IllegalArgumentException(
          "Numbers of source Raster bands and source color space components do not match");

    if (src.getHeight() != dst.getHeight() || src.getWidth() != dst.getWidth())
      throw new IllegalArgumentException("Size of Rasters do not match");

    if (dst.getNumBands() != dstColorModel.getNumComponents())
      throw new IllegalArgumentException(
          "Numbers of destination Raster bands and destination color space components do not match");
  }
}
