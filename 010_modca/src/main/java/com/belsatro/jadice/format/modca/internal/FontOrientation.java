/*
 * Plain data holder of twelve package-private int fields for orientation values, with no methods.
 */
package com.belsatro.jadice.format.modca.internal;

public class FontOrientation {
  int charRot;
  int maxBOset;
  int maxCharInc;
  int spCharInc;
  int maxBExt;
  int orntFlgs;
  int emSpInc;
  int figSpInc;
  int nomCharInc;
  int defBInc;
  int minASp;
  int textOrientation;
}
