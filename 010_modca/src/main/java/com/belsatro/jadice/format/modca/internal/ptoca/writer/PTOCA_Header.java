/*
 * Fixed two-byte prefix 0x2B 0xD3, emitted unchanged whatever the chained flag.
 */
package com.belsatro.jadice.format.modca.internal.ptoca.writer;

public class PTOCA_Header implements PTOCA_Part {

  private static byte[] HEADER = new byte[] { 0x2b, (byte) 0xD3 };

  @Override
  public Type getType() {
    return Type.HEADER;
  }

  @Override
  public byte[] getData(boolean chained) {
    return HEADER;
  }

}
