/*
 * Plain holder of integer font-control values that other code in the package sets. It has a debug
 * dump to standard error and a decoder that turns the pattern-alignment code into a size.
 */
package com.belsatro.jadice.format.modca.internal;

public class FontControl {
  int patTech;
  int fntFlags;
  int xUnitBase;
  int yUnitBase;
  int xftUnits;
  int yftUnits;
  int maxBoxWd;
  int maxBoxHt;
  int fnoRGLen;
  int fniRGLen;
  
  /**
   * Starting at -1 keeps an unset value from passing as code 0, so getPatterAlignmentSize throws
   * for it instead of returning 1.
   */
  int patAlign = -1;
  
  int rPatDCnt;
  int fnpRGLen;
  int fnmRGLen;
  
  int resXUBase;
  int resYUBase;
  int xfrUnits;
  int yfrUnits;
  int oPatDCnt;
  int fnnRGLen;
  int fnnDCnt;
  int fnnMapCnt;
  
  /*--- Unbounded-Box ---*/
  int compAlgorithmID;
  int uniformInlineOffset;

  /**
   * Builds one string of "name: value" lines under a header, with the last two fields under an
   * Unbounded-Box heading. It prints that string to System.err between dashed separator lines and
   * leaves the fields unchanged.
   */
  void dump() {
    String s = "=== Font Control ===" + "\n";
    s = s + "patTech: " + patTech + "\n";
    s = s + "fntFlags: " + fntFlags + "\n";
    s = s + "xUnitBase: " + xUnitBase + "\n";
    s = s + "yUnitBase: " + yUnitBase + "\n";
    s = s + "xftUnits: " + xftUnits + "\n";
    s = s + "yftUnits: " + yftUnits + "\n";
    s = s + "maxBoxWd: " + maxBoxWd + "\n";
    s = s + "maxBoxHt: " + maxBoxHt + "\n";

    s = s + "fnoRGLen: " + fnoRGLen + "\n";
    s = s + "fniRGLen: " + fniRGLen + "\n";

    /* PATTERN ALIGNMENT */

    s = s + "patAlign: " + patAlign + "\n";

    s = s + "rPatDCnt: " + rPatDCnt + "\n";
    s = s + "fnpRGLen: " + fnpRGLen + "\n";
    s = s + "fnmRGLen: " + fnmRGLen + "\n";

    s = s + "resXUBase: " + resXUBase + "\n";
    s = s + "resYUBase: " + resYUBase + "\n";
    s = s + "xfrUnits: " + xfrUnits + "\n";
    s = s + "yfrUnits: " + yfrUnits + "\n";
    s = s + "oPatDCnt: " + oPatDCnt + "\n";
    s = s + "fnnRGLen: " + fnnRGLen + "\n";
    s = s + "fnnDCnt: " + fnnDCnt + "\n";
    s = s + "fnnMapCnt: " + fnnMapCnt + "\n";
    
    s = s + "=== Unbounded-Box ===" + "\n";
    s = s + "compAlgorithmID: " + compAlgorithmID + "\n";
    s = s + "uniformInlineOffset: " + uniformInlineOffset + "\n";

    System.err.println("--------------------");
    System.err.println(s);
    System.err.println("--------------------");
  }
  
  int getPatterAlignmentSize()
  {
    // Maps code 0 to 1, 2 to 4 and 3 to 8; for example, patAlign 2 yields 4. Code 1, any negative
    // value and the -1 default all throw IllegalArgumentException, so callers must set patAlign
    // before calling this.
    switch (this.patAlign) {
      case 0: return 1;
      case 2: return 4;
      case 3: return 8;
      default: 
        throw new IllegalArgumentException("Pattern alignment invalid / not set");
    }
  }
}
