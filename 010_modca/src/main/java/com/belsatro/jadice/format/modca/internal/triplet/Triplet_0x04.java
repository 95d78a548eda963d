/*
 * Reads the triplet's first data byte as a single map value, set once in the constructor and
 * returned by getMapValue.
 */
package com.belsatro.jadice.format.modca.internal.triplet;

import com.belsatro.jadice.format.modca.internal.codec.modca.ModcaStruct;

public class Triplet_0x04 extends AbstractTriplet {
  private int mapValue;

  public Triplet_0x04(ModcaStruct.Triplet t) {
    super(t);
    init(t);
  }
  
  private void init(ModcaStruct.Triplet t) {
    this.mapValue = t.getInt(0, 1);
  }

  public int getMapValue() {
    return mapValue;
  }
}
