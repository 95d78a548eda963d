package com.belsatro.jadice.document.internal.model.cs;

import com.belsatro.jadice.document.internal.cms.Mat3;
import com.belsatro.jadice.document.internal.cms.Vec3;

import java.awt.color.ColorSpace;

/**
 * The calibrated RGB color space: X, Y and Z are the matrix applied to the components raised to
 * their gamma (A^GR, B^GG, C^GB); the matrix is given column by column (XA YA ZA XB YB ZB XC YC ZC).
 */
public class ColorSpaceCalRGB extends JadiceColorSpace {
  private static final long serialVersionUID = 1L;

  private final float[] whitePoint;
  private final float[] blackPoint;
  private final float[] gamma;
  private final float[] matrix;

  /**
   * @param whitePoint the XYZ of the diffuse white point
   * @param blackPoint the XYZ of the diffuse black point, or <code>null</code>
   * @param gamma the three gammas, or <code>null</code> for 1
   * @param matrix the nine matrix values, or <code>null</code> for the identity
   */
  public ColorSpaceCalRGB(float[] whitePoint, float[] blackPoint, float[] gamma, float[] matrix) {
    super(Type.CalRGB, 3);
    this.whitePoint = whitePoint;
    this.blackPoint = blackPoint;
    this.gamma = gamma;
    this.matrix = matrix;
  }

  public float[] getWhitePoint() {
    return whitePoint;
  }

  public float[] getBlackPoint() {
    return blackPoint;
  }

  public float[] getGamma() {
    return gamma;
  }

  public float[] getMatrix() {
    return matrix;
  }

  private Mat3 getMat3() {
    final float[] m = matrix != null ? matrix : new float[]{1, 0, 0, 0, 1, 0, 0, 0, 1};
    return new Mat3(new Vec3(m[0], m[3], m[6]), new Vec3(m[1], m[4], m[7]), new Vec3(m[2], m[5], m[8]));
  }

  @Override
  public float[] toCIEXYZ(float[] abc) {
    final double[] g = new double[3];
    for (int i = 0; i < 3; i++)
      g[i] = Math.pow(abc[i], gamma != null ? gamma[i] : 1);
    final Vec3 xyz = getMat3().eval(new Vec3(g[0], g[1], g[2]));
    return new float[]{(float) xyz.n[0], (float) xyz.n[1], (float) xyz.n[2]};
  }

  @Override
  public float[] fromCIEXYZ(float[] xyz) {
    final Vec3 v = getMat3().inverse().eval(new Vec3(xyz[0], xyz[1], xyz[2]));
    final float[] abc = new float[3];
    for (int i = 0; i < 3; i++)
      abc[i] = (float) Math.pow(Math.max(0, Math.min(1, v.n[i])), gamma != null ? 1 / gamma[i] : 1);
    return abc;
  }

  /**
   * @return <code>null</code>: the color converters emulate this space with an ad-hoc ICC profile
   */
  @Override
  public ColorSpace toBuiltinColorSpace() {
    return null;
  }
}
