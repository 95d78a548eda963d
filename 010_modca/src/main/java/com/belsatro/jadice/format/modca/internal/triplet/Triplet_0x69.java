/*
 * Reads a two-byte descriptor ID and, when more data follows, nine further values into public int
 * fields.
 */
package com.belsatro.jadice.format.modca.internal.triplet;

import com.belsatro.jadice.format.modca.internal.codec.modca.ModcaStruct;

public class Triplet_0x69 extends AbstractTriplet {
  public int DescID;

  public int SymbFlgs;

  public int BCType;

  public int BCMod;

  public int FntLID;

  public int Color;

  public int ModWdth;

  public int ElmtHt;

  public int Mult;

  public int WE_NE;

  public Triplet_0x69(ModcaStruct.Triplet t) {
    super(t);
    init(t);
  }

  private void init(ModcaStruct.Triplet t) {
    this.DescID = t.getInt(0, 2);

    // Data of exactly two bytes holds only DescID, so every other field keeps its default of 0.
    if (t.data.length == 2) {
      return;
    }

    this.SymbFlgs = t.getInt(2, 1);
    // Offsets 3 and 4 are skipped; reading resumes at offset 5.
    this.BCType = t.getInt(5, 1);
    this.BCMod = t.getInt(6, 1);
    this.FntLID = t.getInt(7, 1);
    this.Color = t.getInt(8, 2);
    this.ModWdth = t.getInt(10, 1);
    this.ElmtHt = t.getInt(11, 2);
    this.Mult = t.getInt(13, 1);
    this.WE_NE = t.getInt(14, 2);
  }
}
