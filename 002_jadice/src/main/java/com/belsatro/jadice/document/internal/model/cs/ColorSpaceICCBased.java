package com.belsatro.jadice.document.internal.model.cs;

import com.belsatro.jadice.document.JadiceException;
import com.belsatro.jadice.document.internal.cms.icc.ICCProfile;
import com.belsatro.jadice.document.internal.model.Color;
import com.belsatro.jadice.document.io.SeekableInputStream;
import com.belsatro.util.log.LoggerFactory;
import com.belsatro.util.log.qualified.QualifiedLogger;

import java.awt.color.ColorSpace;
import java.awt.color.ICC_ColorSpace;
import java.awt.color.ICC_Profile;
import java.io.ByteArrayOutputStream;

import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.MemoryCacheImageOutputStream;

public class ColorSpaceICCBased extends JadiceColorSpace {
  private static final long serialVersionUID = 1L;

  private static final QualifiedLogger log = LoggerFactory.getQualifiedLogger(ColorSpaceICCBased.class);

  private static final JadiceColorSpace FAILOVER_COLORSPACE = ColorSpaceDeviceGray.INSTANCE;

  private final ColorSpace effectiveColorSpace;

  /**
   * Creates an {@link JadiceColorSpace} from an file based ICC Profile if possible.
   * 
   * @param in
   *          the stream with the ICC data
   */
  public ColorSpaceICCBased(SeekableInputStream in, final JadiceColorSpace alternativeColorSpace) {
    // The component count passed here is 0; getNumComponents is overridden to report the effective
    // space's count.
    super(Type.ICCBased, 0);

    ICC_ColorSpace iccColorSpace = null;
    ICC_Profile iccProfile = null;
    try {
      // Rewinding makes sure the profile is read from its first byte even if the stream was
      // positioned elsewhere.
      in.seek(0);
      iccProfile = ICC_Profile.getInstance(in);

      iccColorSpace = new ICC_ColorSpace(iccProfile);

      /*
       * try to convert some black color with the created color space to see if the profiles seems to be functional. It
       * might not be possible to sanitize the header (e.g. by ICCProfile) but the profile header might still be
       * corrupted and needs sanitization
       */
      iccColorSpace.toRGB(new float[iccColorSpace.getNumComponents()]);
    } catch (Exception e) {
      if (log.isErrorEnabled())
        log.error(ColorLogMessages.ICC_PROFILE_LOADING_FAILURE,
            e.getMessage(),
            (alternativeColorSpace == null) ? "no alternate color space" : alternativeColorSpace.getJadiceType());

      // Any half-built space is discarded, so only a space that passes the probe below, or none,
      // remains.
      iccColorSpace = null;

      /*
       * Alternative for broken ICC profiles which cannot be read within the ICC_ColorSpace implementation.
       */
      try {
        // The sanitized profile is rebuilt in memory and handed to ICC_Profile again, so a success
        // still yields a builtin ICC_ColorSpace.
        final ByteArrayOutputStream bos = new ByteArrayOutputStream();
        final MemoryCacheImageOutputStream os = new MemoryCacheImageOutputStream(bos);

        // seek(0) and read the ICC profile
        in.seek(0);
        // The first attempt may have consumed part of the stream, so it must be rewound before
        // this lenient parse.
        ICCProfile profile = ICCProfile.read((ImageInputStream) in);
        profile.sanitize(true);
        profile.write(os);

        // Closing flushes the cached bytes into bos before toByteArray reads them.
        os.close();

        iccProfile = ICC_Profile.getInstance(bos.toByteArray());
        iccColorSpace = new ICC_ColorSpace(iccProfile);

        /*
         * Try to convert some black value to RGB in order to check if the sanitized profile is useful.
         */
        iccColorSpace.toRGB(new float[iccColorSpace.getNumComponents()]);

        log.info("Broken ICC profile successfully sanitized");
      } catch (Exception e1) {
        log.warn(ColorLogMessages.ICC_PROFILE_SANITIZATION_FAILURE, e1.getMessage());
        iccColorSpace = null;
      }
    }

    // Fallback order is the given alternative, then a device space matching the profile's declared
    // type, then DeviceGray. A profile that was read but failed the probe still leads to the
    // second choice.
    if (null == iccColorSpace) {
      // If ICC profile is broken/not parseable -> try to fall back to associated color space
      if (null != alternativeColorSpace) {
        this.effectiveColorSpace = alternativeColorSpace;
        log.info("Falling back to alternative color space {0}", alternativeColorSpace.getClass().getSimpleName());
      } else if (null != iccProfile) {
        this.effectiveColorSpace = findDeviceAlternative(iccProfile);
        log.info("Falling back to device alternative color space {0}", this.effectiveColorSpace.getClass()
            .getSimpleName());
      } else {
        this.effectiveColorSpace = FAILOVER_COLORSPACE;
        log.warn(ColorLogMessages.ICC_PROFILE_FALLBACK, this.effectiveColorSpace.getClass()
            .getSimpleName());
      }
    } else {
      this.effectiveColorSpace = iccColorSpace;
    }
  }

  /**
   * Only gray and CMYK get their own device space; RGB and every other type map to DeviceRGB.
   */
  private ColorSpace findDeviceAlternative(ICC_Profile iccProfile) {
    JadiceColorSpace cs;
    switch (iccProfile.getColorSpaceType()) {
    case ColorSpace.TYPE_GRAY:
      cs = ColorSpaceDeviceGray.INSTANCE;
      break;
    case ColorSpace.TYPE_CMYK:
      cs = ColorSpaceDeviceCMYK.INSTANCE;
      break;
    case ColorSpace.TYPE_RGB:
    default:
      cs = ColorSpaceDeviceRGB.INSTANCE;
    }
    return cs;
  }

  @Override
  public Color getJadiceColor(float[] colorvalue) throws JadiceException {
    // A JadiceColorSpace fallback builds the colour itself; a builtin ICC space goes through the
    // base-class path.
    if (effectiveColorSpace instanceof JadiceColorSpace) {
      return ((JadiceColorSpace) effectiveColorSpace).getJadiceColor(colorvalue);
    } else {
      return super.getJadiceColor(colorvalue);
    }
  }

  @Override
  public ColorSpace toBuiltinColorSpace() {
    ColorSpace cs = effectiveColorSpace;
    // Unwraps nested JadiceColorSpace results until a builtin space is reached; YCbCr yields null,
    // which ends the loop and is returned.
    while (cs instanceof JadiceColorSpace) {
      cs = ((JadiceColorSpace) cs).toBuiltinColorSpace();
    }
    return cs;
  }

  @Override
  public float[] fromCIEXYZ(float[] xyz) {
    return effectiveColorSpace.fromCIEXYZ(xyz);
  }

  @Override
  public float[] toCIEXYZ(float[] cs) {
    return effectiveColorSpace.toCIEXYZ(cs);
  }

  @Override
  public float[] fromRGB(float[] rgb) {
    return effectiveColorSpace.fromRGB(rgb);
  }

  @Override
  public float getMaxValue(int component) {
    return effectiveColorSpace.getMaxValue(component);
  }

  @Override
  public float getMinValue(int component) {
    return effectiveColorSpace.getMinValue(component);
  }

  @Override
  public String getName(int idx) {
    return effectiveColorSpace.getName(idx);
  }

  @Override
  public int getNumComponents() {
    return effectiveColorSpace.getNumComponents();
  }

  @Override
  public boolean isCS_sRGB() {
    return effectiveColorSpace.isCS_sRGB();
  }

  @Override
  public float[] toRGB(float[] colorvalue) {
    return effectiveColorSpace.toRGB(colorvalue);
  }

  public ColorSpace getEffectiveColorSpace() {
    return effectiveColorSpace;
  }

  /**
   * True only when the profile, possibly after sanitizing, loaded and passed the black probe.
   */
  public boolean isICCSpaceValid() {
    return effectiveColorSpace instanceof ICC_ColorSpace;
  }
}
