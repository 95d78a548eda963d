/*
 * Immutable CIELab colour value with public final components, built from a Vec3, three doubles or
 * a float array, that writes itself into metadata as a Lab node with L, a and b attributes;
 * equality and hashing cover all three components.
 */
package com.belsatro.jadice.document.internal.cms;

import com.belsatro.jadice.document.metadata.MetadataEnricher;
import com.belsatro.jadice.document.metadata.MutableMetadataNode;

@SuppressWarnings("nls")
public class CIELab implements MetadataEnricher {
  public final double L;

  public final double a;

  public final double b;

  CIELab(Vec3 lab) {
    this(lab.n[0], lab.n[1], lab.n[2]);
  }

  public CIELab(double l, double a, double b) {
    L = l;
    this.a = a;
    this.b = b;
  }

  /**
   * Reads only indices 0 to 2, so a shorter array throws ArrayIndexOutOfBoundsException and extra
   * elements are ignored.
   */
  public CIELab(float[] lab) {
    L = lab[0];
    a = lab[1];
    b = lab[2];
  }

  @Override
  public String toString() {
    return "L=" + L + ", a=" + a + ", b=" + b;
  }

  @Override
  public void enrichMetadata(MutableMetadataNode node) {
    node.addNode("Lab") //
        .addAttribute("L", L) //
        .addAttribute("a", a) //
        .addAttribute("b", b);
  }

  @Override
  public int hashCode() {
    final int prime = 31;
    int result = 1;
    long temp;
    // Each double's 64 bits are folded to 32 by xoring the high and low halves, then added to the
    // running result times 31.
    temp = Double.doubleToLongBits(L);
    result = prime * result + (int) (temp ^ (temp >>> 32));
    temp = Double.doubleToLongBits(a);
    result = prime * result + (int) (temp ^ (temp >>> 32));
    temp = Double.doubleToLongBits(b);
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
    CIELab other = (CIELab) obj;
    if (L != other.L)
      return false;
    if (a != other.a)
      return false;
    return b == other.b;
  }

}
