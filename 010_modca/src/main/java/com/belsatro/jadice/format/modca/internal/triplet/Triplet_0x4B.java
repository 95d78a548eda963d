/*
 * Reads a base and a unit value for each of the X and Y axes and derives a resolution from the
 * units.
 */
package com.belsatro.jadice.format.modca.internal.triplet;

import com.belsatro.jadice.document.util.FloatDimension;
import com.belsatro.jadice.format.modca.internal.codec.modca.ModcaStruct;

import java.awt.geom.Dimension2D;

public class Triplet_0x4B extends AbstractTriplet {
  private int xoaBase;

  private int yoaBase;

  private int xoaUnits;

  private int yoaUnits;

  public Triplet_0x4B(ModcaStruct.Triplet t) {
    super(t);
    init(t);
  }

  private void init(ModcaStruct.Triplet t) {
    // Bases are one byte each at offsets 0 and 1, and units are two bytes each at offsets 2 and 4.
    this.xoaBase = t.getInt(0, 1);
    this.yoaBase = t.getInt(1, 1);
    this.xoaUnits = t.getInt(2, 2);
    this.yoaUnits = t.getInt(4, 2);
  }

  public int getXoaBase() {
    return xoaBase;
  }

  public int getYoaBase() {
    return yoaBase;
  }

  public int getXoaUnits() {
    return xoaUnits;
  }

  public int getYoaUnits() {
    return yoaUnits;
  }

  public Dimension2D getResolution() {
    // Only when both bases are 0 are the units divided by 10 in integer math, so 2405 gives 240.
    // Any other base pair sends both axes through the rounded 0.254 scaling.
    if (this.xoaBase == 0 && this.yoaBase == 0) {
      return new FloatDimension(this.xoaUnits / 10, this.yoaUnits / 10);
    } else {
      // Adding 5000 before dividing by 10000 rounds 0.254 × units to a whole number. For example,
      // 1181 units give (5000 + 2999740) / 10000 = 300.
      return new FloatDimension((5000 + 2540 * this.xoaUnits) / 10000, (5000 + 2540 * this.yoaUnits) / 10000);
    }
  }
}
