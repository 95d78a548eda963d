/*
 * Converts four-component CMYK values to and from CIE XYZ by way of an RGB triple built with
 * simple subtractive formulas, and also offers a JDK ICC_ColorSpace for the same space.
 * toBuiltinColorSpace asks createDefaultCMYKProfile for a synthesized output profile whose lookup
 * table is sampled from toCIEXYZ of the shared INSTANCE. It writes that profile to memory, parses
 * it with ICC_Profile and keeps the result in a static field. Later calls reuse the parsed profile
 * and only wrap it in a new ICC_ColorSpace.
 */
package com.belsatro.jadice.document.internal.model.cs;

import com.belsatro.jadice.document.internal.cms.CIEXYZ;
import com.belsatro.jadice.document.internal.cms.CIExyY;
import com.belsatro.jadice.document.internal.cms.CMS;
import com.belsatro.jadice.document.internal.cms.icc.ColorSpace;
import com.belsatro.jadice.document.internal.cms.icc.ICCProfile;
import com.belsatro.jadice.document.internal.cms.icc.LUT;
import com.belsatro.jadice.document.internal.cms.icc.ParametricCurve;
import com.belsatro.jadice.document.internal.cms.icc.ProfileClass;
import com.belsatro.jadice.document.internal.cms.icc.RenderingIntent;
import com.belsatro.jadice.document.internal.cms.icc.TagSignature;
import com.belsatro.jadice.document.internal.cms.icc.TagType;
import com.belsatro.jadice.document.internal.cms.icc.XYZ;

import java.awt.color.ICC_ColorSpace;
import java.awt.color.ICC_Profile;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.stream.MemoryCacheImageOutputStream;

public class ColorSpaceDeviceCMYK extends JadiceColorSpace {
  /**
   * Sole instance, since the constructor is private; createDefaultCMYKProfile samples its
   * conversions through this object.
   */
  public static final ColorSpaceDeviceCMYK INSTANCE = new ColorSpaceDeviceCMYK();

  private static final long serialVersionUID = 1L;

  /**
   * The default CMYK ICC profile, created lazily on first use.
   */
  private static ICC_Profile iccProfileCMYK;

  private ColorSpaceDeviceCMYK() {
    super(Type.DeviceCMYK, 4);
  }

  /**
   * Creates a default CMYK output profile. Its AToB tables are sampled from {@link #toCIEXYZ(float[])} on a 4x4x4x4
   * grid.
   * 
   * @throws IOException
   */
  static ICCProfile createDefaultCMYKProfile() throws IOException {
    // The white point comes from a 6504 K color temperature and is stored in XYZ form as the media
    // white point tag.
    CIExyY wp = CMS.whitePointFromTemp(6504);

    ICCProfile profile = new ICCProfile();

    profile.setDeviceClass(ProfileClass.OutputDevice);
    profile.setDataColorSpace(ColorSpace.CMYK);
    profile.setConnectionSpace(ColorSpace.XYZ);
    profile.setRenderingIntent(RenderingIntent.Perceptual);

    profile.addTag(TagSignature.Copyright, "cc0");
    profile.addTag(TagSignature.DeviceMfgDesc, "(lcms internal)");
    profile.addTag(TagSignature.ProfileDesc, "lcms default CMYK virtual profile");
    profile.addTag(TagSignature.DeviceModel, "CMYK built-in");

    CIEXYZ d = wp.toXYZ();
    profile.addTag(TagSignature.MediaWhitePoint, new XYZ(d));

    ParametricCurve GrayTRC = CMS.create_sRGBGamma();
    profile.addTag(TagSignature.GrayTRC, GrayTRC);

    LUT AToB0 = new LUT(TagType.LUT16, 4, 3, 4);

    int gridPoints[] = new int[4];
    float inbuf[] = new float[4];

    // Each index runs 0..3 and maps to index / 3, so every channel is sampled at 0, 1/3, 2/3 and
    // 1, giving 4 x 4 x 4 x 4 = 256 points; gridPoints {3, 0, 0, 0}, for instance, holds the XYZ
    // of full cyan with no other ink.
    for (int i = 0; i < 4; i++) {
      gridPoints[0] = i;
      inbuf[0] = i / 3f;
      for (int j = 0; j < 4; j++) {
        gridPoints[1] = j;
        inbuf[1] = j / 3f;
        for (int k = 0; k < 4; k++) {
          gridPoints[2] = k;
          inbuf[2] = k / 3f;
          for (int l = 0; l < 4; l++) {
            gridPoints[3] = l;
            inbuf[3] = l / 3f;

            // CMYK -> XYZ for this grid point
            AToB0.setCLUTPoint(gridPoints, INSTANCE.toCIEXYZ(inbuf));
          }
        }
      }
    }

    // One table object is registered under both tags, so both intents give the same CMYK-to-XYZ
    // mapping.
    profile.addTag(TagSignature.AToB0, AToB0);
    profile.addTag(TagSignature.AToB1, AToB0);

    return profile;
  }

  @Override
  public java.awt.color.ColorSpace toBuiltinColorSpace() {
    // Built on the first call only; if writing or parsing fails, the IOException is rethrown
    // unchecked and the field stays null, so the next call tries again.
    if (null == iccProfileCMYK) {
      try {
        ICCProfile defaultCMYKProfile = createDefaultCMYKProfile();

        ByteArrayOutputStream baos = new ByteArrayOutputStream(10000);
        defaultCMYKProfile.write(new MemoryCacheImageOutputStream(baos));

        iccProfileCMYK = ICC_Profile.getInstance(baos.toByteArray());
      } catch (IOException e) {
        throw new RuntimeException("Could not create defaut CMYK profile", e);
      }
    }
    // Each call gets its own ICC_ColorSpace, but all of them share the one cached profile.
    return new ICC_ColorSpace(iccProfileCMYK);
  }

  /**
   * K is one minus the largest of the three converted components, and the other three are rescaled by 1 -
   * K.
   */
  @Override
  public float[] fromCIEXYZ(float[] xyz) {
    // Example: RGB (0.8, 0.4, 0.2) gives K = 1 - 0.8 = 0.2 and divisor 0.8, so C = (1 - 0.8 - 0.2)
    // / 0.8 = 0, M = (1 - 0.4 - 0.2) / 0.8 = 0.5 and Y = (1 - 0.2 - 0.2) / 0.8 = 0.75.
    final float rgb[] = convert_XYZ_to_RGB(xyz);

    float convertedCyan = rgb[0], convertedMagenta = rgb[1], convertedYellow = rgb[2];

    // black generation using lightness scheme
    float convertedK = convertedCyan > convertedMagenta ? convertedCyan : convertedMagenta;
    convertedK = 1 - (convertedK > convertedYellow ? convertedK : convertedYellow);
    // K reaches 1 when the largest RGB value is 0 or less; the divisor then falls back to 1 to
    // avoid dividing by zero, and black yields C = M = Y = 0, K = 1.
    final float divisor = convertedK < 1 ? (1 - convertedK) : 1;

    // CMY adjustment range to 0..1 for ColorSpace
    convertedCyan = (1 - convertedCyan - convertedK) / divisor;
    convertedMagenta = (1 - convertedMagenta - convertedK) / divisor;
    convertedYellow = (1 - convertedYellow - convertedK) / divisor;

    return new float[] { convertedCyan, convertedMagenta, convertedYellow, convertedK };
  }

  @Override
  public float[] toCIEXYZ(float[] cmyk) {
    final float cyan = cmyk[0], magenta = cmyk[1], yellow = cmyk[2], k = cmyk[3];
    // Each channel equals (1 - ink) * (1 - K), which undoes fromCIEXYZ: C 0, M 0.5, Y 0.75, K 0.2
    // gives RGB (0.8, 0.4, 0.2) again.
    float convertedRed = (1 - ((cyan * (1 - k)) + k));
    float convertedGreen = (1 - ((magenta * (1 - k)) + k));
    float convertedBlue = (1 - ((yellow * (1 - k)) + k));

    // Inputs outside 0..1 can push a channel past either end, so each is clamped before the
    // RGB-to-XYZ step.
    convertedRed = convertedRed < 0f ? 0f : convertedRed > 1f ? 1f : convertedRed;
    convertedGreen = convertedGreen < 0f ? 0f : convertedGreen > 1f ? 1f : convertedGreen;
    convertedBlue = convertedBlue < 0f ? 0f : convertedBlue > 1f ? 1f : convertedBlue;

    return convert_RGB_to_XYZ(new float[] { convertedRed, convertedGreen, convertedBlue });
  }

  @Override
  public String getName(int idx) {
    // Index 3 is the black channel; any index other than 0 to 3 throws IllegalArgumentException.
    switch (idx) {
    case 0:
      return "cyan";
    case 1:
      return "magenta";
    case 2:
      return "yellow";
    case 3:
      return "K (contrast)";
    default:
      throw new IllegalArgumentException("Index out of range: " + idx + " > 2");
    }
  }
}
