/*
 * Wraps caller-supplied text bytes, held by reference and written verbatim regardless of chaining.
 */
package com.belsatro.jadice.format.modca.internal.ptoca.writer;

public class PTOCA_Text implements PTOCA_Part {

  private final byte[] text;

  public PTOCA_Text(byte[] b) {
    text = b;
  }

  @Override
  public Type getType() {
    return Type.TEXT;
  }

  @Override
  public byte[] getData(boolean chained) {
    return text;
  }
}
