/*
 * Builds one encoded control command. The constructor takes the code and the total length, which
 * counts the length and code bytes themselves, so the parameter buffer gets length minus two
 * bytes. storeInt fills that buffer, and getData emits the length, then the code (plus one when
 * chained), then the parameters.
 */
package com.belsatro.jadice.format.modca.internal.ptoca.writer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class PTOCA_Command implements PTOCA_Part {

  private int code;
  private int size;
  private byte[] data;

  public PTOCA_Command(int c, int s) {
    code = c;
    size = s;
    data = new byte[size - 2];
  }

  @Override
  public Type getType() {
    return Type.COMMAND;
  }

  /**
   * Writes value big-endian into the given number of bytes starting at offset, filling from the
   * last byte backwards; storeInt(0, 2, 0x0123) gives data[0]=0x01 and data[1]=0x23, and bits
   * beyond the field width are dropped.
   */
  public void storeInt(int offset, int bytes, int value) {
    while (bytes-- > 0) {
      data[offset + bytes] = (byte) (value & 0xFF);
      value >>= 8;
    }
  }

  @Override
  public byte[] getData(boolean chained) {
    ByteArrayOutputStream bas = new ByteArrayOutputStream();
    try {
      bas.write(new byte[] { (byte) (0xFF & size) });
      bas.write(new byte[] { (byte) (0xFF & (chained ? code + 1 : code)) });
      bas.write(data);
      bas.close();
    } catch (IOException ex) {
      // ignore
    }
    return bas.toByteArray();
  }
}
