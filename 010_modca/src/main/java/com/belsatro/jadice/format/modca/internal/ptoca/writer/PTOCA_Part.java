/*
 * Common shape of writer items: a kind, plus their bytes given chaining.
 */
package com.belsatro.jadice.format.modca.internal.ptoca.writer;

public interface PTOCA_Part {

  public static enum Type {
    COMMAND, HEADER, TEXT;
  }

  public Type getType();

  public byte[] getData(boolean chained);

}
