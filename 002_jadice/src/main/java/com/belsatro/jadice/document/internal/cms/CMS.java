package com.belsatro.jadice.document.internal.cms;

import com.belsatro.jadice.document.internal.cms.icc.Chromaticity;
import com.belsatro.jadice.document.internal.cms.icc.ColorSpace;
import com.belsatro.jadice.document.internal.cms.icc.Curve;
import com.belsatro.jadice.document.internal.cms.icc.ICCProfile;
import com.belsatro.jadice.document.internal.cms.icc.LUT;
import com.belsatro.jadice.document.internal.cms.icc.ParametricCurve;
import com.belsatro.jadice.document.internal.cms.icc.ProfileClass;
import com.belsatro.jadice.document.internal.cms.icc.RenderingIntent;
import com.belsatro.jadice.document.internal.cms.icc.TagSignature;
import com.belsatro.jadice.document.internal.cms.icc.XYZ;

import java.io.IOException;

/**
 * Flag values are single bits meant to be OR-ed together. FLAGS_MATRIXONLY combines two of them,
 * and FLAGS_BLACKPOINTCOMPENSATION is the same bit as FLAGS_WHITEBLACKCOMPENSATION.
 */
@SuppressWarnings("nls")
public class CMS {
  /**
   * Matrix input tags exist
   */
  public final static int FLAGS_MATRIXINPUT = 1;

  /**
   * Matrix output tags exist
   */
  public final static int FLAGS_MATRIXOUTPUT = 2;

  /**
   * Both matrix input and output tags exist
   */
  public final static int FLAGS_MATRIXONLY = (FLAGS_MATRIXINPUT | FLAGS_MATRIXOUTPUT);

  /**
   * Don't fix scum dot
   */
  public final static int FLAGS_NOWHITEONWHITEFIXUP = 4;

  /**
   * Don't created prelinearization tables on CLUT profiles
   */
  public final static int FLAGS_NOPRELINEARIZATION = 16;

  /**
   * Create output CLUT based on input profile
   */
  public final static int FLAGS_GUESSDEVICECLASS = 32;

  /**
   * Inhibit search in cache
   */
  public final static int FLAGS_NOTCACHE = 64;

  /**
   * Don't create a precalculated transform
   */
  public final static int FLAGS_NOTPRECALC = 256;

  /**
   * Don't perform any transform, only check gamut
   */
  public final static int FLAGS_NULLTRANSFORM = 512;

  /**
   * Create precalculated transform of high precision
   */
  public final static int FLAGS_HIGHRESPRECALC = 1024;

  /**
   * Create precalculated transform of low precision
   */
  public final static int FLAGS_LOWRESPRECALC = 2048;

  /**
   * Black point compensation
   */
  public final static int FLAGS_WHITEBLACKCOMPENSATION = 8192;

  /**
   * Alias of FLAGS_WHITEBLACKCOMPENSATION
   */
  public final static int FLAGS_BLACKPOINTCOMPENSATION = FLAGS_WHITEBLACKCOMPENSATION;

  /**
   * Check if the output chann is in gamut
   */
  public final static int FLAGS_GAMUTCHECK = 4096;

  /**
   * Simulate profile on soft proofing
   */
  public final static int FLAGS_SOFTPROOFING = 16384;

  /**
   * Black point preservation
   */
  public final static int FLAGS_PRESERVEBLACK = 32768;

  /**
   * Don't check and catch resource Defaults
   */
  public final static int FLAGS_NODEFAULTRESOURCEDEF = 0x01000000;

  /**
   * Create a base profile (without adaptation), that holds the sRGB color space.<br>
   * It uses the Default WhitePoint as 6504K and the sRGB tone curve.
   *
   * @return the ICC profile
   * @throws IOException
   */
  public static ICCProfile create_sRGBProfile() throws IOException {
    // Default white point and rgb primaries
    CIExyYTriple xyprimaries = new CIExyYTriple(new CIExyY(0.6400, 0.3300, 1.0), new CIExyY(0.3000, 0.6000, 1.0),
        new CIExyY(0.1500, 0.0600, 1.0));
    // 6504 K lies in the 4000..7000 K branch of whitePointFromTemp and gives x ≈ 0.3127, y ≈
    // 0.3291.
    CIExyY wtpt = whitePointFromTemp(6504);
    ParametricCurve gamma22 = create_sRGBGamma();
    // The same curve instance serves all three channels.
    Curve[] rgb = new Curve[] { gamma22, gamma22, gamma22 };
    ICCProfile profile = createRGBProfile(wtpt, xyprimaries, rgb);

    // Add the meta data
    profile.addTag(TagSignature.DeviceMfgDesc, "(lcms internal)");
    profile.addTag(TagSignature.ProfileDesc, "sRGB built-in");
    profile.addTag(TagSignature.DeviceModel, "sRGB built-in");
    return profile;
  }

  public static ICCProfile createXYZProfile() throws IOException {
    // Only a white point is passed, so only MediaWhitePoint is added: no colorant, TRC or
    // chromaticity tags. Class and spaces are then changed to an abstract XYZ-to-XYZ profile.
    ICCProfile profile = CMS.createRGBProfile(CIEXYZ.D50.to_xyY(), null, null);
    profile.setDeviceClass(ProfileClass.Abstract);
    profile.setDataColorSpace(ColorSpace.XYZ);
    profile.setConnectionSpace(ColorSpace.XYZ);

    // Add the meta data
    profile.addTag(TagSignature.DeviceMfgDesc, "(lcms internal)");
    profile.addTag(TagSignature.ProfileDesc, "lcms XYZ identity");
    profile.addTag(TagSignature.DeviceModel, "XYZ built-in");

    // Write the identity LUT
    LUT identityMat = LUT.create3x3EmptyLUT();
    profile.addTag(TagSignature.AToB0, identityMat);
    profile.addTag(TagSignature.BToA0, identityMat);
    profile.addTag(TagSignature.Preview0, identityMat);

    return profile;
  }

  /**
   * Create a base profile (without adaptation) holding an RGB space.<br>
   *
   * @param wtpt - CIExyY [x,y,Y] coords are expressed within the CIE plane,
   *            and the Y component carries the luminance
   * @param xyYprimaries - CIExyYTriple [R,G,B] CIExy coords of the Red, Green and Blue primaries
   * @param rgb Curve[3] R-G-B tone curves
   * @return ICCProfile - the ICC profile
   * @throws IOException
   */
  public static ICCProfile createRGBProfile(CIExyY wtpt, CIExyYTriple xyYprimaries, Curve[] rgb) throws IOException {
    // Tags depend on which arguments are non-null. MediaWhitePoint needs wtpt, colorants need wtpt
    // and primaries, TRCs need rgb with at least three entries, and Chromaticity needs primaries.
    ICCProfile profile = new ICCProfile();
    profile.setDeviceClass(ProfileClass.ColorSpaceConversion);
    profile.setDataColorSpace(ColorSpace.RGB);
    profile.setConnectionSpace(ColorSpace.XYZ);
    profile.setRenderingIntent(RenderingIntent.Perceptual);

    profile.addTag(TagSignature.DeviceMfgDesc, "(lcms internal)");
    profile.addTag(TagSignature.ProfileDesc, "lcms RGB virtual profile");
    profile.addTag(TagSignature.DeviceModel, "rgb built-in");

    // Media white point
    if (wtpt != null)
      profile.addTag(TagSignature.MediaWhitePoint, new XYZ(wtpt.toXYZ()));

    if (wtpt != null && xyYprimaries != null) {
      // Luminance is forced to 1.0 whatever wtpt.Y holds, so RGB (1,1,1) maps to a white with Y =
      // 1.
      CIExyY adaptedWhite = new CIExyY(wtpt.x, wtpt.y, 1.0);
      // RGB matrix, which transforms linear RGB (0..1) to XYZ relative to the white point.
      // It also holds the colorants.
      Mat3 m = buildRGB2XYZtransferMatrix(adaptedWhite, xyYprimaries);
      // Adapt the matrix to D50
      Mat3 mAdapted = adaptMatrixToD50(m, adaptedWhite);
      // Column j of the adapted matrix is the XYZ of primary j (RGB with only channel j at 1),
      // read down rows v[0..2].
      CIEXYZTriple rgbPrimaries = new CIEXYZTriple(new CIEXYZ(mAdapted.v[0].n[0], mAdapted.v[1].n[0], mAdapted.v[2].n[0]),
          new CIEXYZ(mAdapted.v[0].n[1], mAdapted.v[1].n[1], mAdapted.v[2].n[1]),
          new CIEXYZ(mAdapted.v[0].n[2], mAdapted.v[1].n[2], mAdapted.v[2].n[2]));
      profile.addTag(TagSignature.RedXYZ, new XYZ(rgbPrimaries.red));
      profile.addTag(TagSignature.GreenXYZ, new XYZ(rgbPrimaries.green));
      profile.addTag(TagSignature.BlueXYZ, new XYZ(rgbPrimaries.blue));
    }
    // Insert the given tone curves
    if (rgb != null) {
      profile.addTag(TagSignature.RedTRC, rgb[0]);
      profile.addTag(TagSignature.GreenTRC, rgb[1]);
      profile.addTag(TagSignature.BlueTRC, rgb[2]);
    }
    if (xyYprimaries != null)
      profile.addTag(TagSignature.Chromaticity, new Chromaticity(xyYprimaries));
    return profile;
  }

  /**
   * Build a RGB matrix in which media white matches Y=1.0<br>
   * xyYprimaries are the coords of the Red, Green and Blue primaries
   *
   * @param xyY - CIExyY [x,y,Y] coords are expressed within the CIE plane,
   *          and the Y component carries the luminance
   * @param xyYprimaries - CIExyYTriple [R,G,B] CIExy coords of the Red, Green and Blue primaries
   * @return Mat3, the RGB to XYZ matrix
   */
  private static Mat3 buildRGB2XYZtransferMatrix(CIExyY xyY, CIExyYTriple xyYprimaries) {
    double xn = xyY.x;
    double yn = xyY.y;
    double xr = xyYprimaries.Red.x;
    double yr = xyYprimaries.Red.y;
    double xg = xyYprimaries.Green.x;
    double yg = xyYprimaries.Green.y;
    double xb = xyYprimaries.Blue.x;
    double yb = xyYprimaries.Blue.y;
    Mat3 m;
    m = new Mat3();
    // Columns hold each primary's x, y and z = 1−x−y.
    m.v[0] = new Vec3(xr, xg, xb);
    m.v[1] = new Vec3(yr, yg, yb);
    m.v[2] = new Vec3(1 - xr - yr, 1 - xg - yg, 1 - xb - yb);

    // Solves M·S = white XYZ at Y = 1, that is (xn/yn, 1, (1−xn−yn)/yn). For x = 0.3127 and y =
    // 0.3290 the target is about (0.9505, 1, 1.0891). yn = 0 makes it infinite.
    m = m.inverse();
    Vec3 xyz = m.eval(new Vec3(xn / yn, 1.0, (1.0 - xn - yn) / yn));

    Mat3 mOut = new Mat3();
    // Scaling each column by its factor in S makes RGB (1,1,1) land exactly on the white point.
    mOut.v[0] = new Vec3(xyz.n[0] * xr, xyz.n[1] * xg, xyz.n[2] * xb);
    mOut.v[1] = new Vec3(xyz.n[0] * yr, xyz.n[1] * yg, xyz.n[2] * yb);
    mOut.v[2] = new Vec3(xyz.n[0] * (1 - xr - yr), xyz.n[1] * (1 - xg - yg), xyz.n[2] * (1 - xb - yb));

    return mOut;
  }

  /**
   * uses sRGB Parametrics.<br>
   *
   * IEC 61966-2-1 sRGB TRC<br>
   * param g = 2.4, a = 1 / 1.055, b = 0.055 / 1.055, c = 1 / 12.92, d = 0.04045, e = 0, f = 0<br>
   * parameters are as follows:
   *
   * Y = (a * X + b) ^ g | X >= d
   * Y = c * X           | X < d
   *
   * @return the sRGBGamma curve
   */
  public static ParametricCurve create_sRGBGamma() {
    // Breakpoint d = 0.04045. Below it Y = X/12.92, so X = 0.04045 gives about 0.003131; the power
    // segment gives the same value there, and at X = 1 it gives exactly 1.
    double g = 2.4;
    double a = 1 / 1.055;
    double b = 0.055 / 1.055;
    double c = (double) 1 / 12.92;
    double d = 0.04045;

    // e and f are zero, so neither segment gets an added offset.
    return new ParametricCurve(ParametricCurve.FunctionType.IEC61966_2_1, g, a, b, c, d, 0, 0);
  }

  /**
   * Computes a chromatic adaptation matrix<br>
   *
   * With C being the given cone response matrix, the white points are mapped into
   * the cone response domain:<br>
   * s1 = C * srcWhite, s2 = C * destWhite<br>
   *
   * The diagonal matrix D scales each cone response:
   *
   * [Xd / Xs  0           0      ]
   * [0        Yd / Ys     0      ]
   * [0        0           Zd / Zs]
   *
   * where (Xs, Ys, Zs) = s1 and (Xd, Yd, Zd) = s2.
   *
   * The result is inverse(C) * D * C.
   *
   * @return Mat3 matrix to chromatic adaptation
   */
  static Mat3 computeChromaticAdaptation(CIEXYZ srcWhite, CIEXYZ destWhite, Mat3 chromaticAdaptMatrix) {
    // The result maps srcWhite exactly onto destWhite: C·srcWhite = s1, D·s1 = s2, and
    // inverse(C)·s2 = destWhite. A zero component in s1 yields infinite or NaN entries.
    Mat3 m;
    Mat3 mInverse = chromaticAdaptMatrix.clone();
    mInverse = mInverse.inverse();
    Vec3 s1 = chromaticAdaptMatrix.eval(new Vec3(srcWhite.X, srcWhite.Y, srcWhite.Z));
    Vec3 s2 = chromaticAdaptMatrix.eval(new Vec3(destWhite.X, destWhite.Y, destWhite.Z));

    Vec3 a = new Vec3(s2.n[0] / s1.n[0], 0.0, 0.0);
    Vec3 b = new Vec3(0.0, s2.n[1] / s1.n[1], 0.0);
    Vec3 c = new Vec3(0.0, 0.0, s2.n[2] / s1.n[2]);
    m = new Mat3(a, b, c);
    // Order matters, because matrix products don't commute: D·C first, then inverse(C) on the
    // left.
    m = m.multiply(chromaticAdaptMatrix);
    m = mInverse.multiply(m);
    return m;
  }

  /**
   * Standard chromatic adaptation, using the Bradford matrix if no matrix is given.
   *
   * @param mTocAT
   * @param xyYFrom
   * @param xyYTo
   *
   * @return Mat3 matrix to chromatic adaptation
   */
  static Mat3 adaptationMatrix(Mat3 mTocAT, CIEXYZ xyYFrom, CIEXYZ xyYTo) {
    // Bradford matrix
    Mat3 bradford = new Mat3(
        new Vec3(.8951000, 0.2664000, -.1614000),
        new Vec3(-.7502000, 1.7135000, .0367000),
        new Vec3(.0389000, -.0685000, 1.0296000));

    // Null selects Bradford; a new Bradford matrix is built on each call.
    if (mTocAT == null) {
      mTocAT = bradford;
    }

    return computeChromaticAdaptation(xyYFrom, xyYTo, mTocAT);
  }

  /**
   * Build a standard chromatic adaptation matrix to transform between PCS.
   *
   * @param xyY
   * @return Mat3 matrix to chromatic adaptation
   */
  static Mat3 adaptMatrixToD50(Mat3 r, CIExyY xyY) {
    Mat3 result;
    CIEXYZ to = CIEXYZ.D50;
    CIEXYZ from = xyY.toXYZ();

    result = CMS.adaptationMatrix(null, from, to);
    // Adaptation is applied after r (A·r): RGB goes to XYZ under its own white and is then moved
    // to D50. If r maps (1,1,1) to that white, it ends at D50.
    result = result.multiply(r);
    return result;
  }

  /**
   * Build a standard chromatic adaptation matrix from PCS to a different illumination.
   *
   * @param xyY
   * @return Mat3 matrix to chromatic adaptation
   */
  Mat3 adaptMatrixFromD50(Mat3 r, CIExyY xyY) {

    CIEXYZ from = CIEXYZ.D50;
    CIEXYZ to = xyY.toXYZ();

    // Same composition as adaptMatrixToD50, with D50 as source and the given white as target.
    r = CMS.adaptationMatrix(null, from, to).multiply(r);
    return r;
  }

  /**
   * Re-expresses value, given under sourceWhitePt, under illuminant using Bradford adaptation; the
   * incoming result argument is replaced.
   */
  CIEXYZ adaptToIlluminant(CIEXYZ result, CIEXYZ sourceWhitePt, CIEXYZ illuminant, CIEXYZ value) {

    Mat3 chad = null;
    Vec3 vTemp = new Vec3(value.X, value.Y, value.Z);

    chad = adaptationMatrix(chad, sourceWhitePt, illuminant);

    vTemp = chad.eval(vTemp);

    result = new CIEXYZ(vTemp.n[0], vTemp.n[1], vTemp.n[2]);

    return result;
  }

  /**
   * @param tempK - colour empiric temperature
   * @return to a CIE x, y, Y assuming that Y is 1.0
   */
  public static CIExyY whitePointFromTemp(int tempK) {
    // x is a cubic in 1/T with separate coefficients for 4000..7000 K and above 7000..25000 K
    // (exactly 7000 uses the first). Any other temperature throws IllegalArgumentException.
    double x;
    // temp to one of 2 formulas
    double T = tempK;
    double T2 = T * T; // Square
    double T3 = T2 * T; // Cube

    // For correlated color temperature (T) between 4000K and 7000K:
    if (T >= 4000 && T <= 7000)
      x = -4.6070 * 1E9 / T3 + 2.9678 * 1E6 / T2 + 0.09911 * 1E3 / T + 0.244063;
    else {
      // or for correlated color temperature (T) between 7000K and 25000K:
      if (T > 7000 && T <= 25000)
        x = -2.0064 * 1E9 / T3 + 1.9018 * 1E6 / T2 + 0.24748 * 1E3 / T + 0.237040;
      else
        // or for correlated color temperature (T)
        // lower than 4000K or higher than 25000K:
        throw new IllegalArgumentException("invalid temp");
    }
    // Obtain y(x)
    double y = -3.000 * x * x + 2.87 * x - 0.275;

    // Luminance is always 1.
    return new CIExyY(x, y, 1);
  }
}
