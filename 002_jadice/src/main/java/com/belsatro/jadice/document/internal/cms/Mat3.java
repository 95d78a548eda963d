package com.belsatro.jadice.document.internal.cms;

/**
 * A 3x3 matrix of three row vectors.
 */
public class Mat3 implements Cloneable {
  public final Vec3[] v;

  /**
   * Creates the zero matrix.
   */
  public Mat3() {
    this(new Vec3(0, 0, 0), new Vec3(0, 0, 0), new Vec3(0, 0, 0));
  }

  public Mat3(Vec3 row0, Vec3 row1, Vec3 row2) {
    v = new Vec3[]{row0, row1, row2};
  }

  private double get(int row, int col) {
    return v[row].n[col];
  }

  /**
   * @return this matrix times the vector
   */
  public Vec3 eval(Vec3 a) {
    return new Vec3(v[0].dot(a), v[1].dot(a), v[2].dot(a));
  }

  /**
   * @return this matrix times b
   */
  public Mat3 multiply(Mat3 b) {
    final Mat3 r = new Mat3();
    for (int i = 0; i < 3; i++)
      for (int j = 0; j < 3; j++)
        r.v[i].n[j] = get(i, 0) * b.get(0, j) + get(i, 1) * b.get(1, j) + get(i, 2) * b.get(2, j);
    return r;
  }

  /**
   * @return the inverse (infinite or NaN entries if the matrix is singular)
   */
  public Mat3 inverse() {
    final Mat3 r = new Mat3();
    // the adjugate (transposed cofactors) over the determinant
    for (int i = 0; i < 3; i++)
      for (int j = 0; j < 3; j++)
        r.v[j].n[i] = get((i + 1) % 3, (j + 1) % 3) * get((i + 2) % 3, (j + 2) % 3)
            - get((i + 1) % 3, (j + 2) % 3) * get((i + 2) % 3, (j + 1) % 3);
    final double det = get(0, 0) * r.get(0, 0) + get(0, 1) * r.get(1, 0) + get(0, 2) * r.get(2, 0);
    for (final Vec3 row : r.v)
      for (int j = 0; j < 3; j++)
        row.n[j] /= det;
    return r;
  }

  @Override
  public Mat3 clone() {
    return new Mat3(new Vec3(get(0, 0), get(0, 1), get(0, 2)), new Vec3(get(1, 0), get(1, 1), get(1, 2)),
        new Vec3(get(2, 0), get(2, 1), get(2, 2)));
  }
}
