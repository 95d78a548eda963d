/*
 * Plain data holder with a gcgid string and integer metric fields, all package-private, and no
 * methods.
 */
package com.belsatro.jadice.format.modca.internal;

public class FontIndex {
  String gcgid;
  
  int charInc;
  int ascendHt;
  int descendDp;
  int fnmCnt;

  int aSpace;
  int bSpace;
  int cSpace;
  int baseOset;
  int charBoxWidth;
  int charBoxHeight;
  int patternDataAddress;
}
