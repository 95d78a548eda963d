package com.belsatro.jadice.document.internal.cms;

/**
 * A vector of three doubles.
 */
public class Vec3 {
  public final double[] n;

  public Vec3(double x, double y, double z) {
    n = new double[]{x, y, z};
  }

  /**
   * @return the dot product with the given vector
   */
  double dot(Vec3 o) {
    return n[0] * o.n[0] + n[1] * o.n[1] + n[2] * o.n[2];
  }
}
