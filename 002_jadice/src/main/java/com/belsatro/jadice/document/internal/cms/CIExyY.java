package com.belsatro.jadice.document.internal.cms;

@SuppressWarnings("nls")
public class CIExyY {
  /*
   * Coords of the gray this object represents,
   * [x,y] coordinates are expressed within the CIE plane,
   * and the Y component carries the luminance
   */
  public final double x;

  public final double y;

  public final double Y;

  /**
   *
   * @param x
   *            coordinates are expressed within the CIE plane,
   * @param y
   *            coordinates are expressed within the CIE plane,
   * @param Y
   *            the Y component carries the luminance
   */
  public CIExyY(double x, double y, double Y) {
    this.x = x;
    this.y = y;
    this.Y = Y;
  }

  /**
   * Inverse of CIEXYZ.to_xyY: X = x/y·Y, Z = (1−x−y)/y·Y. With x = 0.3127, y = 0.3290 and Y = 1
   * this gives X ≈ 0.9505 and Z ≈ 1.0891. If y = 0, X and Z become infinite or NaN.
   */
  public CIEXYZ toXYZ() {
    double y = this.Y;
    double x = this.x / this.y * y;
    double z = (1.0 - this.x - this.y) / this.y * y;
    return new CIEXYZ(x, y, z);
  }

  @Override
  public String toString() {
    return "x=" + x + ", y=" + y + ", Y=" + Y;
  }
}
