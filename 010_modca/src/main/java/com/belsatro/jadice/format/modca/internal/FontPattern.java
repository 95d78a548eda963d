/*
 * Data holder for pattern bytes, object bytes, a description string, int values and an offset.
 */
package com.belsatro.jadice.format.modca.internal;

public class FontPattern {
  byte[] patternData;
  int oflLen;
  int checksum;
  int tidLen;
  int tidName;
  int oDescLen;
  String objDesc;
  byte[] objData;
  int dataOffset;
}
