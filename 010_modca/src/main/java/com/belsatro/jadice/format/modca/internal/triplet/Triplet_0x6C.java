/*
 * Reads an object type, an eight-byte name decoded with the triplet's code page, two three-byte
 * offsets and an optional two-byte value.
 */
package com.belsatro.jadice.format.modca.internal.triplet;

import com.belsatro.jadice.format.modca.internal.codec.modca.ModcaStruct;

public class Triplet_0x6C extends AbstractTriplet {
  public int ObjType;

  public String ObjName;

  public int IobjOset;

  public int BobjOset;

  public int ObOrent;

  public Triplet_0x6C(ModcaStruct.Triplet t) {
    super(t);
    init(t);
  }

  private void init(ModcaStruct.Triplet t) {
    this.ObjType = t.getInt(0, 1);
    this.ObjName = encode(t.getCodepage(), 1, 8, t.data);
    // The offsets follow the name, in bytes 9 to 11 and 12 to 14.
    this.IobjOset = t.getInt(9, 3);
    this.BobjOset = t.getInt(12, 3);

    // ObOrent stays 0 unless data has more than 16 bytes.
    if (t.data.length > 16) {
      this.ObOrent = t.getInt(15, 2);
    }
  }
}
