/*
 * Reads two three-byte sizes, X from offset 1 and Y from offset 4, skipping the first data byte;
 * both are fixed at construction.
 */
package com.belsatro.jadice.format.modca.internal.triplet;

import com.belsatro.jadice.format.modca.internal.codec.modca.ModcaStruct;

public class Triplet_0x4C extends AbstractTriplet {
  private int xoaSize;

  private int yoaSize;

  public Triplet_0x4C(ModcaStruct.Triplet t) {
    super(t);
    init(t);
  }

  private void init(ModcaStruct.Triplet t) {
    this.xoaSize = t.getInt(1, 3);
    this.yoaSize = t.getInt(4, 3);
  }

  public int getXoaSize() {
    return xoaSize;
  }

  public int getYoaSize() {
    return yoaSize;
  }
}
