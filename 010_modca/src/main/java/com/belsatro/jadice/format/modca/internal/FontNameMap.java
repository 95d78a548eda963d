/*
 * Data holder with two ints, a String map, bytes and an offset.
 */
package com.belsatro.jadice.format.modca.internal;

import java.util.HashMap;

public class FontNameMap {
  int ibmFormat;
  int technologyFormat;
  
  HashMap<String, String> gcgid2charName;
  
  byte[] data;
  int dataOffset;
}
