/*
 * Immutable CIE XYZ tristimulus value that can project itself to xyY, write itself into metadata,
 * and move through ICC image streams as three s15Fixed16 numbers. CMS uses the D50 constant as the
 * white that RGB matrices are adapted to and as the white point of the XYZ identity profile.
 * Equality and hashing cover X, Y and Z.
 */
package com.belsatro.jadice.document.internal.cms;

import com.belsatro.jadice.document.internal.cms.icc.ICC;
import com.belsatro.jadice.document.metadata.MetadataEnricher;
import com.belsatro.jadice.document.metadata.MutableMetadataNode;

import java.io.IOException;

import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

@SuppressWarnings("nls")
public class CIEXYZ implements MetadataEnricher {
  public final double X;

  public final double Y;

  public final double Z;

  public static final CIEXYZ D50 = new CIEXYZ(0.9642, 1.0, 0.8249);

  public static final CIEXYZ PERCEPTUAL_BLACK = new CIEXYZ(0.00336, 0.0034731, 0.00287);

  CIEXYZ(Vec3 xyz) {
    this(xyz.n[0], xyz.n[1], xyz.n[2]);
  }

  public CIEXYZ(double x, double y, double z) {
    X = x;
    Y = y;
    Z = z;
  }

  public CIEXYZ(float[] xyz) {
    X = xyz[0];
    Y = xyz[1];
    Z = xyz[2];
  }

  /**
   * @return Project a XYZ color into a XYY color.
   */
  public CIExyY to_xyY() {
    // Dividing by the sum makes x and y chromaticity fractions, while Y keeps the luminance; for
    // D50 the sum is 2.7891, giving x ≈ 0.3457, y ≈ 0.3585 and Y 1.0. A zero sum gives an infinite
    // factor, so black yields NaN for x and y.
    double f = 1.0 / (X + Y + Z);

    return new CIExyY(X * f, Y * f, Y);
  }

  @Override
  public String toString() {
    return "X=" + X + ", Y=" + Y + ", Z=" + Z;
  }

  @Override
  public void enrichMetadata(MutableMetadataNode node) {
    // Attribute names are lower case here, unlike the X, Y and Z fields.
    node.addNode("xyz") //
        .addAttribute("x", X) //
        .addAttribute("y", Y) //
        .addAttribute("z", Z);
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    long temp;
    temp = Double.doubleToLongBits(X);
    result = prime * result + (int) (temp ^ (temp >>> 32));
    temp = Double.doubleToLongBits(Y);
    result = prime * result + (int) (temp ^ (temp >>> 32));
    temp = Double.doubleToLongBits(Z);
    result = prime * result + (int) (temp ^ (temp >>> 32));
    return result;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true;
    if (obj == null)
      return false;
    if (getClass() != obj.getClass())
      return false;
    CIEXYZ other = (CIEXYZ) obj;
    if (X != other.X)
      return false;
    if (Y != other.Y)
      return false;
    return Z == other.Z;
  }

  public void write(ImageOutputStream os) throws IOException {
    ICC.writeS15Fixed16(os, X);
    ICC.writeS15Fixed16(os, Y);
    ICC.writeS15Fixed16(os, Z);
  }

  /**
   * Must read in the same X, Y, Z order that write emits.
   */
  public static CIEXYZ read(ImageInputStream is) throws IOException {
    double x = ICC.readS15Fixed16(is);
    double y = ICC.readS15Fixed16(is);
    double z = ICC.readS15Fixed16(is);

    return new CIEXYZ(x, y, z);
  }
}
