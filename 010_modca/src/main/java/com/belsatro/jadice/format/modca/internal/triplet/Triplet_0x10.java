/*
 * Parses a triplet into an object class, structure flags, a 16-byte identifier and up to three
 * code-page strings, all read once in the constructor.
 */
package com.belsatro.jadice.format.modca.internal.triplet;

import com.belsatro.jadice.format.modca.internal.codec.modca.ModcaStruct;

public class Triplet_0x10 extends AbstractTriplet {
  private int objClass;

  private int strucFlgs;

  private byte[] regObjId;

  private String objTpName;

  private String objLev;

  private String compName;

  public Triplet_0x10(ModcaStruct.Triplet t) {
    super(t);
    init(t);
  }

  private void init(ModcaStruct.Triplet t) {
    objClass = t.getInt(1, 1);
    strucFlgs = t.getInt(4, 2);
    regObjId = new byte[16];
    // Copies bytes 6 to 21, so data must hold at least 22 bytes or System.arraycopy throws.
    System.arraycopy(t.data, 6, regObjId, 0, regObjId.length);

    // Each string is decoded only when data reaches past its start offset; otherwise that field
    // stays null.
    if (t.data.length > 22) {
      objTpName = encode(t.getCodepage(), 22, 32, t.data);
    }

    if (t.data.length > 54) {
      objLev = encode(t.getCodepage(), 54, 8, t.data);
    }

    if (t.data.length > 62) {
      compName = encode(t.getCodepage(), 62, 32, t.data);
    }
  }

  public int getObjClass() {
    return objClass;
  }

  public int getStrucFlgs() {
    return strucFlgs;
  }

  public byte[] getRegObjId() {
    return regObjId;
  }

  public String getObjTpName() {
    return objTpName;
  }

  public String getObjLev() {
    return objLev;
  }

  public String getCompName() {
    return compName;
  }
}
