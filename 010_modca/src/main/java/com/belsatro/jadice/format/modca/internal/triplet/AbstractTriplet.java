/*
 * Base for triplet views that store the triplet's bId as their ID and provide encode. Subclasses
 * call encode from their init code to turn a slice of triplet data into a String under a given
 * code page.
 */
package com.belsatro.jadice.format.modca.internal.triplet;

import com.belsatro.jadice.format.modca.internal.ModcaEncoding;
import com.belsatro.jadice.format.modca.internal.codec.modca.ModcaStruct;

public abstract class AbstractTriplet {
  protected int id;
  
  public AbstractTriplet(ModcaStruct.Triplet t) {
    id = t.bId;
  }
  
  public int getID() {
    return id;
  }
  
  @SuppressWarnings("unused")
  public String encode(int codepage, int start, int len, byte[] data) {
    // System.arraycopy throws if start plus len runs past the end of data.
    byte[] encoded = new byte[len];
    System.arraycopy(data, start, encoded, 0, len);
    char[] cp850 = null;
    
    // double-byte code pages: combine high and low byte into one char
    if ((codepage >= 1400 && codepage <= 1449) || (codepage == 65520)) {
      // Two bytes make one char, high byte first; an odd trailing byte is dropped, so 5 bytes give
      // 2 chars.
      cp850 = new char[encoded.length / 2];
      for (int i = 0; i < cp850.length; i++) {
        cp850[i] = (char) (0xFFFF & ((0xFF & encoded[i * 2]) << 8) + (0xFF & encoded[(i * 2) + 1]));
      }
    } else {
      char[] str = new char[encoded.length];
      for (int i = 0; i < str.length; i++) {
        str[i] = (char) encoded[i];
      }
      
      cp850 = ModcaEncoding.decodeWithCpSupport(codepage, str);
    }
    
    return new String(cp850);
  }
}
