/*
 * Plain holder of font-descriptor values that other code in the package sets. dump prints them to
 * standard error, and four predicates each read a single bit of ftDsFlags.
 */
package com.belsatro.jadice.format.modca.internal;

public class FontDescriptor {
  String typeFcDesc;
  int ftWtClass;
  int ftWdClass;
  int maxPtSize;
  int nomPtSize;
  int minPtSize;
  int maxHSize;
  int nomHSize;
  int minHSize;
  int dsnGenCls;
  int dsnSubCls;
  int dsnSpcGrp;
  /**
   * Only four bits of the low byte are tested: 0x80, 0x40, 0x20 and 0x10 feed isItalic,
   * isUnderscored, isSolid and isOverstruck. Any higher bits have no effect.
   */
  int ftDsFlags;
  
  int gcsgid;
  int fgid;
  
  String triplet0x02_FamilyName;
  String triplet0x02_TypefaceName;
  
  /*--- Unbounded-Box ---*/
  int printDirection;
  int secondDoubleByteFontInlineDirection;
  int characterRotation;
  int secondDoubleByteFontCharacterDirection;
  int underscoreWidthNumberPortion;
  int underscoreWidthFractionalPortion;
  int underscorePosition;  

  /**
   * String fields that were never set print as "null" through string concatenation. The block is
   * printed to System.err between dashed lines, and the fields stay unchanged.
   */
  void dump() {
    String s = "=== Font Descriptor ===" + "\n";
    s = s + "typeFcDesc: " + typeFcDesc + "\n";
    s = s + "ftWtClass: " + ftWtClass + "\n";
    s = s + "ftWdClass: " + ftWdClass + "\n";
    s = s + "maxPtSize: " + maxPtSize + "\n";
    s = s + "nomPtSize: " + nomPtSize + "\n";
    s = s + "minPtSize: " + minPtSize + "\n";
    s = s + "maxHSize: " + maxHSize + "\n";
    s = s + "nomHSize: " + nomHSize + "\n";
    s = s + "minHSize: " + minHSize + "\n";
    s = s + "dsnGenCls: " + dsnGenCls + "\n";
    s = s + "dsnSubCls: " + dsnSubCls + "\n";
    s = s + "dsnSpcGrp: " + dsnSpcGrp + "\n";
    s = s + "ftDsFlags: " + ftDsFlags + "\n";

    s = s + "gcsgid: " + gcsgid + "\n";
    s = s + "fgid: " + fgid + "\n";

    s = s + "triplet0x02_FamilyName: " + triplet0x02_FamilyName + "\n";
    s = s + "triplet0x02_TypefaceName: " + triplet0x02_TypefaceName + "\n";
    
    s = s + "=== Unbounded-Box ===" + "\n";
    s = s + "secondDoubleByteFontInlineDirection: " + secondDoubleByteFontInlineDirection + "\n";
    s = s + "characterRotation: " + characterRotation + "\n";
    s = s + "secondDoubleByteFontCharacterDirection: " + secondDoubleByteFontCharacterDirection + "\n";
    s = s + "underscoreWidthNumberPortion: " + underscoreWidthNumberPortion + "\n";
    s = s + "underscoreWidthFractionalPortion: " + underscoreWidthFractionalPortion + "\n";
    s = s + "underscorePosition: " + underscorePosition + "\n";

    System.err.println("--------------------");
    System.err.println(s);
    System.err.println("--------------------");
  }
  
  /**
   * Masks one bit and shifts it down to 0 or 1, and any nonzero result means true. For example,
   * ftDsFlags 0xA0 makes isItalic and isSolid true and isUnderscored and isOverstruck false,
   * because only 0x80 and 0x20 are set.
   */
  boolean isItalic() {
    return ((ftDsFlags & 0x80) >> 7) == 0 ? false : true;
  }
  
  /**
   * Tests bit 0x40 only.
   */
  boolean isUnderscored() {
    return ((ftDsFlags & 0x40) >> 6) == 0 ? false : true;
  }
  
  /**
   * Tests bit 0x20 only.
   */
  boolean isSolid() {
    return ((ftDsFlags & 0x20) >> 5) == 0 ? false : true;
  }
  
  /**
   * Tests bit 0x10 only.
   */
  boolean isOverstruck() {
    return ((ftDsFlags & 0x10) >> 4) == 0 ? false : true;
  }
}
