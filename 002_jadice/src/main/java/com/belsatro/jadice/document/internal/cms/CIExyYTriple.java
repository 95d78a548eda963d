/*
 * Holds xyY chromaticities of red, green and blue primaries, as passed to CMS profile builders.
 */
package com.belsatro.jadice.document.internal.cms;

public class CIExyYTriple {

  public final CIExyY Red;
  public final CIExyY Green;
  public final CIExyY Blue;

  public CIExyYTriple(CIExyY Red, CIExyY Green, CIExyY Blue) {
    this.Red = Red;
    this.Green = Green;
    this.Blue = Blue;
  }
}
