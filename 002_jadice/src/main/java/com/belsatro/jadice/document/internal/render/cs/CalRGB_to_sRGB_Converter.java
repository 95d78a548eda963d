/*
 * Converts rasters in a CalRGB color space into an ICC-based destination space. It builds an
 * in-memory ICC RGB profile from the CalRGB white point and from the optional gamma, matrix and
 * black point, then runs that profile through java.awt's ColorConvertOp. getQualification reports
 * BEST only for a CalRGB source bound for an ICC_ColorSpace destination with the same transfer
 * type. convert fetches the op through the inherited cached lookup, which calls
 * createColorConvertOp only on a cache miss. It then filters the whole raster, or, for four-band
 * rasters, the first three bands while copying the fourth unchanged.
 */
package com.belsatro.jadice.document.internal.render.cs;

import com.belsatro.jadice.document.JadiceRuntimeException;
import com.belsatro.jadice.document.internal.Qualification;
import com.belsatro.jadice.document.internal.cms.CIEXYZ;
import com.belsatro.jadice.document.internal.cms.CIEXYZTriple;
import com.belsatro.jadice.document.internal.cms.CIExyYTriple;
import com.belsatro.jadice.document.internal.cms.CMS;
import com.belsatro.jadice.document.internal.cms.icc.Curve;
import com.belsatro.jadice.document.internal.cms.icc.ICCProfile;
import com.belsatro.jadice.document.internal.cms.icc.ParametricCurve;
import com.belsatro.jadice.document.internal.cms.icc.TagSignature;
import com.belsatro.jadice.document.internal.cms.icc.XYZ;
import com.belsatro.jadice.document.internal.model.cs.ColorLogMessages;
import com.belsatro.jadice.document.internal.model.cs.ColorSpaceCalRGB;
import com.belsatro.jadice.document.internal.model.cs.ColorSpaceICCBased;
import com.belsatro.jadice.document.internal.model.cs.JadiceColorSpace;
import com.belsatro.jadice.document.internal.render.ColorRenderSettings;

import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.color.ColorSpace;
import java.awt.color.ICC_ColorSpace;
import java.awt.color.ICC_Profile;
import java.awt.image.ColorConvertOp;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.SampleModel;
import java.awt.image.WritableRaster;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.stream.MemoryCacheImageOutputStream;

/**
 * {@link ColorSpaceConverter} implementation for converting the JadiceColorSpace {@link JadiceColorSpace.Type#CalRGB} into
 * <code>sRGB</code>.
 */
public class CalRGB_to_sRGB_Converter extends ColorConvertOpBasedConverter {
  /** {@inheritDoc} */
  @Override
  public Qualification getQualification(ColorModel srcColorModel, ColorModel dstColorModel, SampleModel srcSampleModel,
      SampleModel dstSampleModel) {
    ColorSpace srcColorSpace = srcColorModel.getColorSpace();

    if (srcColorSpace instanceof JadiceColorSpace) {
      JadiceColorSpace src = (JadiceColorSpace) srcColorSpace;

      if (src.getJadiceType() == JadiceColorSpace.Type.CalRGB) {
        // destination color space must be any ICC color space
        if (!(dstColorModel.getColorSpace() instanceof ICC_ColorSpace))
          return Qualification.NONE;

        // source and destination must use the same transfer type
        if (srcColorModel.getTransferType() != dstColorModel.getTransferType()) {
          return Qualification.NONE;
        }

        // Only a CalRGB source bound for an ICC_ColorSpace destination with the same transfer type
        // gets BEST; findConverter keeps whichever registered converter reports the highest
        // qualification.
        return Qualification.BEST;
      }
    }

    return Qualification.NONE;
  }

  /** {@inheritDoc} */
  @Override
  public void convert(Raster srcRaster, ColorModel srcModel, WritableRaster dstRaster, ColorModel dstModel,
      RenderingHints hints) {
    try {
      // The op comes from the shared cache keyed on source space, destination space and the color
      // render settings taken from hints, and createColorConvertOp runs only on a miss; hints must
      // not be null, since the lookup reads from it.
      ColorConvertOp cco = getConversionOp( //
          srcModel.getColorSpace(), //
          dstModel.getColorSpace(), //
          hints);

      // Four bands are taken as RGB plus alpha in band 3; the synthesized profile has three
      // channels, so only bands 0 to 2 go through the op.
      if (srcRaster.getNumBands() == 4) {
        int[] rgb = new int[] { 0, 1, 2 };
        int[] alpha = new int[] { 3 };

        // Each child is re-based to origin 0,0, so source and destination pixels line up even when
        // the two rasters start at different coordinates.
        Rectangle src = srcRaster.getBounds();
        Rectangle dst = dstRaster.getBounds();

        // Color part
        cco.filter( //
            srcRaster.createChild(src.x, src.y, src.width, src.height, 0, 0, rgb), //
            dstRaster.createWritableChild(dst.x, dst.y, dst.width, dst.height, 0, 0, rgb));

        // Alpha part (copy)
        Raster sourceAlphaChild = srcRaster.createChild(src.x, src.y, src.width, src.height, 0, 0, alpha);
        WritableRaster destAlphaChild = dstRaster.createWritableChild(dst.x, dst.y, dst.width, dst.height, 0, 0, alpha);
        // Alpha samples are copied as raw data elements, with no color conversion or rescaling.
        destAlphaChild.setDataElements(0, 0, sourceAlphaChild);

      } else {
        // Any other band count is filtered as a whole, so it must match the component counts of
        // the profiles in the op.
        cco.filter(srcRaster, dstRaster);
      }
    } catch (IOException ioException) {
      // The IOException arises while the ad-hoc profile is built and serialized on a cache miss.
      throw new JadiceRuntimeException(ColorLogMessages.CANT_EMULATE_CALRGB, ioException);
    }
  }

  /** {@inheritDoc} */
  @Override
  protected ColorConvertOp createColorConvertOp(ColorSpace srcColorSpace, ColorSpace dstColorSpace,
      ColorRenderSettings settings, RenderingHints hints) throws IOException {

    ColorSpaceCalRGB srcColorSpaceCalRGB = (ColorSpaceCalRGB) srcColorSpace;

    Curve[] curves = null;
    float[] gamma = srcColorSpaceCalRGB.getGamma();
    if (null != gamma) {
      // One parametric curve per channel, each of type YexpGamma with gamma[i] as its single
      // nonzero parameter; without gamma the curves stay null.
      curves = new Curve[] { new ParametricCurve(ParametricCurve.FunctionType.YexpGamma, gamma[0], 0, 0, 0, 0, 0, 0), //
          new ParametricCurve(ParametricCurve.FunctionType.YexpGamma, gamma[1], 0, 0, 0, 0, 0, 0), //
          new ParametricCurve(ParametricCurve.FunctionType.YexpGamma, gamma[2], 0, 0, 0, 0, 0, 0) //
      };
    }

    CIExyYTriple triple = null;
    float[] matrix = srcColorSpaceCalRGB.getMatrix();
    // The nine matrix values are read in order as three XYZ triples, e.g. matrix[3..5] forms the
    // second one, and the triple is converted to xyY for the profile builder.
    if (null != matrix) {
      CIEXYZ m = new CIEXYZ(matrix[0], matrix[1], matrix[2]);
      CIEXYZ mR = new CIEXYZ(matrix[3], matrix[4], matrix[5]);
      CIEXYZ mG = new CIEXYZ(matrix[6], matrix[7], matrix[8]);

      CIEXYZTriple triple1 = new CIEXYZTriple(m, mR, mG);
      triple = triple1.to_xyYTriple();
    }

    CIEXYZ wtPt = new CIEXYZ(srcColorSpaceCalRGB.getWhitePoint());
    ICCProfile iccProfileRGB = CMS.createRGBProfile(wtPt.to_xyY(), triple, curves);

    // The profile version is set to a fixed value and descriptive tags are added before
    // serialization.
    iccProfileRGB.setVersion(0x04200000);
    iccProfileRGB.addTag(TagSignature.DeviceMfgDesc, "jadice document platform"); //$NON-NLS-1$
    iccProfileRGB.addTag(TagSignature.ProfileDesc, "CalRGB ad-hoc"); //$NON-NLS-1$
    iccProfileRGB.addTag(TagSignature.DeviceModel, "CalRGB ad-hoc"); //$NON-NLS-1$

    // The media black point tag is written only when the CalRGB space has a black point.
    float[] blackPoint = srcColorSpaceCalRGB.getBlackPoint();
    if (blackPoint != null) {
      iccProfileRGB.addTag(TagSignature.MediaBlackPoint, new XYZ(new CIEXYZ(blackPoint)));
    }

    ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

    MemoryCacheImageOutputStream imageOutputStream = new MemoryCacheImageOutputStream(byteArrayOutputStream);
    iccProfileRGB.write(imageOutputStream);
    // Flushing pushes the cached bytes into byteArrayOutputStream; calling toByteArray before this
    // could yield an incomplete profile.
    imageOutputStream.flush();
    ICC_Profile srcICCProfile = ICC_Profile.getInstance(byteArrayOutputStream.toByteArray());

    ICC_ColorSpace dstICCColorSpace;
    // The destination may be an ICC_ColorSpace or a ColorSpaceICCBased; any other type fails with
    // ClassCastException.
    if (dstColorSpace instanceof ICC_ColorSpace) {
      dstICCColorSpace = (ICC_ColorSpace) dstColorSpace;
    } else {
      ColorSpaceICCBased dstJadiceColorSpace = (ColorSpaceICCBased) dstColorSpace;
      dstICCColorSpace = (ICC_ColorSpace) dstJadiceColorSpace.toBuiltinColorSpace();
    }

    return new ColorConvertOp(new ICC_Profile[] { srcICCProfile, dstICCColorSpace.getProfile() },
        hints);
  }
}
